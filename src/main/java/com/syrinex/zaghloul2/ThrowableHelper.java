/*
 * Attaches one exception to another as suppressed by looking up Throwable.addSuppressed
 * reflectively; any lookup or call failure is ignored.
 */
package com.syrinex.zaghloul2;

public final class ThrowableHelper {
    public static void addSuppressed(Throwable target, Throwable suppressed) {
        try {
            java.lang.reflect.Method m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            m.invoke(target, suppressed);
        } catch (Exception e) { // if missing, just ignore
        }
    }
}
