package com.syrinex.zaghloul2;

import static org.junit.Assert.*;

import org.junit.Test;

public class ThrowableHelperTest {
    @Test public void theSuppressedThrowableIsAdded() {
        Exception main = new Exception("main"), padding = new Exception("padding");
        ThrowableHelper.addSuppressed(main, padding);
        assertArrayEquals(new Throwable[]{padding}, main.getSuppressed());
    }
}
