/*
 * Checks that ThrowableHelper.addSuppressed attaches exactly the given throwable as the only
 * suppressed one.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;

import org.junit.Test;

public class ThrowableHelperTest {
    @Test public void theSuppressedThrowableIsAdded() {
        Exception main = new Exception("main"), suppressed = new Exception("suppressed");
        ThrowableHelper.addSuppressed(main, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, main.getSuppressed());
    }
}
