package com.syrinex.zaghloul2;

import android.content.Context;

// Stub: voice wake is removed. ready() is always false and download() only
// reports the "removed" state.
public class WakeEngine {
    public interface CB { void onWake(); void onState(String state); }

    /**
     * This is always false, so WakeService reports FAIL and stops on every START.
     */
    static boolean ready(Context ctx) { return false; }

    static void download(Context ctx, CB l) {
        // The listener gets exactly one "removed" state, and only if it is non-null.
        if (l != null) l.onState("{\"state\":\"removed\"}");
    }

    public WakeEngine(Context ctx, CB listener) {
        // stub: listener is never called
    }

    public void start() {}

    public void stop() {}
}
