/*
 * Tests the sleep statistics kept in the "zagw" preferences. begin records the start time t0 and
 * CPU time cpu0, json reports the live or last session, end stores the last figures, and woke
 * counts a wake. The tests fake battery capacity through the BatteryManager shadow and back-date
 * t0 and cpu0 to get known numbers.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeStatsTest extends PetTestBase {
    void battery(int percent) { shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent); }
    SharedPreferences zagw() { return app.getSharedPreferences("zagw", 0); }

    /**
     * The pet is exempt from battery optimization and sleeps at 80%. Waking at 74% after ten
     * minutes gives a drop of 6, min 10, one wake and exempt true.
     */
    @Test public void thePageShowsTheLastSleepsFigures() throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        battery(80);
        PetService s = startPet("SLEEP");
        // In Robolectric, idling the main looper also advances SystemClock, so the session lasts
        // exactly ten minutes.
        idle(10 * 60000);
        battery(74);
        s.onStartCommand(new Intent(app, PetService.class).setAction("WAKE"), 0, 2);
        idle(0);
        JSONObject j = new JSONObject(s.bridge.wakeStats());
        assertFalse(j.getBoolean("sleeping"));
        assertEquals(10, j.getInt("min"));
        assertEquals(6, j.getInt("drop"));
        assertEquals(1, j.getInt("wakes"));
        assertFalse(j.getBoolean("ready"));
        assertTrue(j.getBoolean("exempt"));
    }

    @Test public void cpuIsPerMilleOfTheTimeAndAFailedBatteryReadGivesMinus99() throws Exception {
        battery(80);
        WakeStats.begin(app);
        long cpuNow = android.os.Process.getElapsedCpuTime();
        // Back-dates the session by 600000 ms and the CPU by 30000 ms. 30000 / 600000 is 0.05,
        // that is 50 per mille.
        zagw().edit().putLong("t0", SystemClock.elapsedRealtime() - 600000).putLong("cpu0", cpuNow - 30000).commit();
        JSONObject live = new JSONObject(WakeStats.json(app));
        assertTrue(live.getBoolean("sleeping"));
        assertEquals(50, live.getInt("cpu10"));
        // BatteryManager.getIntProperty returns Integer.MIN_VALUE when it cannot read the
        // property. end must then store -99 as the drop.
        battery(Integer.MIN_VALUE);
        WakeStats.end(app);
        assertEquals(50, zagw().getLong("lcpu10", -1));
        assertEquals(10, zagw().getLong("lmin", -1));
        assertEquals(-99, zagw().getInt("ldrop", 0));
        // no time at all gives no CPU figure
        WakeStats.begin(app);
        // t0 equals now, so the elapsed time is zero and the CPU figure must come out as 0.
        zagw().edit().putLong("t0", SystemClock.elapsedRealtime()).putLong("cpu0", cpuNow - 30000).commit();
        WakeStats.end(app);
        assertEquals(0, zagw().getLong("lcpu10", -1));
    }

    @Test public void aWakeIsCountedOnce() throws Exception {
        // With no session recorded, min reads -1.
        assertEquals(-1, new JSONObject(WakeStats.json(app)).getInt("min"));
        WakeStats.begin(app);
        WakeStats.woke(app);
        WakeStats.end(app);
        // A second end must not count the same wake again.
        WakeStats.end(app);
        assertEquals(1, zagw().getInt("wakes", 0));
        WakeStats.begin(app);
        WakeStats.end(app);
        // The count carries across sessions, and a session with no woke call adds nothing.
        assertEquals(1, zagw().getInt("wakes", 0));
    }
}
