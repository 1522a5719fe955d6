/*
 * Runs a WakeEngine as a service. Each start command first stops and drops any current engine. A
 * non-START action then stops the service. START checks readiness, builds a fresh engine whose
 * callbacks report through package-scoped broadcasts, and starts it. Not ready, a thrown error and
 * a mic failure each send FAIL and stop the service.
 */
package com.syrinex.zaghloul2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Runs the wake engine. "START" starts listening, anything else stops.
// Results go out as package-local broadcasts.
public class WakeService extends Service {
    static final String HIT = "com.syrinex.zaghloul2.WAKE_HIT";
    static final String FAIL = "com.syrinex.zaghloul2.WAKE_FAIL";
    WakeEngine eng;

    @Override public IBinder onBind(Intent i) { return null; }

    void say(String act) {
        try { sendBroadcast(new Intent(act).setPackage(getPackageName())); } catch (Throwable e) {}
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        String a = i == null ? null : i.getAction();
        // Stopping the old engine first keeps at most one engine alive across repeated start
        // commands.
        if (eng != null) { try { eng.stop(); } catch (Throwable e) {} eng = null; }
        if (!"START".equals(a)) { stopSelf(); return START_NOT_STICKY; }
        try {
            if (!WakeEngine.ready(this)) { say(FAIL); stopSelf(); return START_NOT_STICKY; }
            eng = new WakeEngine(this, new WakeEngine.CB() {
                public void onWake() {
                    // Report the hit, then stop on the next main-loop turn.
                    say(HIT);
                    // Posting to the main looper runs stopSelf on the main thread, whatever thread
                    // fires the callback.
                    new Handler(Looper.getMainLooper()).post(() -> stopSelf());
                }
                public void onState(String state) {
                    // A mic failure ends the service.
                    if (state.contains("micfail")) {
                        say(FAIL);
                        new Handler(Looper.getMainLooper()).post(() -> stopSelf());
                    }
                }
            });
            eng.start();
        } catch (Throwable e) { say(FAIL); stopSelf(); }
        // The system won't recreate the service after it is killed, so listening resumes only on a
        // new START.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try { if (eng != null) eng.stop(); } catch (Throwable e) {}
        eng = null; super.onDestroy();
    }
}
