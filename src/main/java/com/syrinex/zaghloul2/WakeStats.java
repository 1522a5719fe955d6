/*
 * Records one listening session in the "zagw" preferences. begin stores the start time, process
 * CPU time and battery percent, and sets "on". woke flags a wake. end turns those values into the
 * last session's minutes, CPU per mille and battery drop, and adds at most one wake per session.
 * json reports live figures while "on" is set and the stored last-session figures otherwise.
 */
package com.syrinex.zaghloul2;

import android.content.Context;
import android.os.SystemClock;

// Measures one listening session, from begin() to end(): minutes, CPU time
// per elapsed time, battery drop and wake count.
public class WakeStats {
    static void begin(Context ctx) {
        ctx.getSharedPreferences("zagw", Context.MODE_PRIVATE).edit()
            .putLong("t0", SystemClock.elapsedRealtime())
            .putLong("cpu0", android.os.Process.getElapsedCpuTime())
            .putInt("b0", bat(ctx))
            .putBoolean("on", true).apply();
    }

    static int bat(Context ctx) {
        // Yields battery percent, or -1 when reading it throws.
        try { return ((android.os.BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE))
            .getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY); }
        catch (Exception e) { return -1; }
    }

    static void end(Context ctx) {
        android.content.SharedPreferences p = ctx.getSharedPreferences("zagw", Context.MODE_PRIVATE);
        // Without a matching begin nothing is recorded, so a second end does nothing.
        if (!p.getBoolean("on", false)) return;
        long ms = SystemClock.elapsedRealtime() - p.getLong("t0", 0);
        long cpu = android.os.Process.getElapsedCpuTime() - p.getLong("cpu0", 0);
        // CPU ms per 1000 elapsed ms: 1200 ms of CPU over 60000 ms gives 20, which is 2%; zero
        // elapsed gives 0.
        long cpuPermille = ms > 0 ? cpu * 1000 / ms : 0;
        int b0 = p.getInt("b0", -1), b1 = bat(ctx);
        // -99 marks an unknown drop when either battery reading failed; the woke flag is cleared
        // so the next session counts afresh.
        p.edit().putBoolean("on", false).putLong("lmin", ms / 60000)
            .putLong("lcpu10", cpuPermille).putInt("ldrop", (b0 < 0 || b1 < 0) ? -99 : b0 - b1)
            .putInt("wakes", p.getInt("wakes", 0) + (p.getBoolean("woke", false) ? 1 : 0))
            .putBoolean("woke", false).apply();
    }

    static void woke(Context ctx) {
        ctx.getSharedPreferences("zagw", Context.MODE_PRIVATE).edit().putBoolean("woke", true).apply();
    }

    static String json(Context ctx) {
        android.content.SharedPreferences p = ctx.getSharedPreferences("zagw", Context.MODE_PRIVATE);
        boolean on = p.getBoolean("on", false);
        long min, cpu10; int drop;
        if (on) {
            long ms = SystemClock.elapsedRealtime() - p.getLong("t0", 0);
            min = ms / 60000;
            long c = android.os.Process.getElapsedCpuTime() - p.getLong("cpu0", 0);
            cpu10 = ms > 0 ? c * 1000 / ms : 0;
            int b0 = p.getInt("b0", -1), b1 = bat(ctx);
            drop = (b0 < 0 || b1 < 0) ? -99 : b0 - b1;
        } else {
            // Before any session has ended, the -1 and -99 defaults mean no data.
            min = p.getLong("lmin", -1); cpu10 = p.getLong("lcpu10", -1); drop = p.getInt("ldrop", -99);
        }
        // Reports whether the app is exempt from battery optimization.
        boolean exempt = ((android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
            .isIgnoringBatteryOptimizations(ctx.getPackageName());
        return "{\"sleeping\":" + on + ",\"min\":" + min + ",\"cpu10\":" + cpu10
            + ",\"drop\":" + drop + ",\"wakes\":" + p.getInt("wakes", 0)
            + ",\"ready\":" + WakeEngine.ready(ctx) + ",\"exempt\":" + exempt + "}";
    }
}
