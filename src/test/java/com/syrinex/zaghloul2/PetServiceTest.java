/*
 * Robolectric tests drive PetService through its start actions (none, SLEEP, WAKE, STOP) and
 * through the PetBridge calls made by MainActivity's page. They check foreground notifications,
 * the overlay WebView, the "zag" and "zagw" preferences, and the script a page evaluated last.
 * Each test starts from the statics PetTestBase resets and moves the main looper with idle so that
 * posted work runs. A notification's content intent is read back with sent and fed into
 * onStartCommand, just as tapping it would deliver it. Usage events are added one at a time so
 * that each poll sees a newer foreground app.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest extends PetTestBase {

    /**
     * Scans every window view for a TextView whose text contains the fragment and returns the
     * first match. Null means no such label is on screen.
     */
    TextView sleepLabel() {
        for (View v : windows()) if (v instanceof TextView && ((TextView) v).getText().toString().contains("صحّيه")) return (TextView) v;
        return null;
    }

    /**
     * Reads the intent a PendingIntent wraps from its shadow without sending it, so its action can
     * be checked or replayed.
     */
    static Intent sent(PendingIntent p) { return shadowOf(p).getSavedIntent(); }

    @Test public void theFloatingPetRunsInTheForegroundInsideTheController() throws Exception {
        PetService s = startPet(null);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("زغلول معاك على الشاشة", title(n));
        assertEquals("STOP", sent(n.contentIntent).getAction());
        assertEquals("file:///android_asset/pet.html?mode=overlay", shadowOf(s.web).getLastLoadedUrl());
        assertTrue(shadowOf(s.web).getJavascriptInterface("Android") instanceof PetBridge);
        assertTrue(s.bridge.overlay());
        assertNotNull(s.ov);
        // The first view added to the window manager must be the WebView's container, so the page
        // sits inside the overlay.
        assertSame(s.web.getParent(), windows().get(0));
        assertTrue(s.ov.isVisible());
        // Reads the manifest declaration through the package manager, so this checks the declared
        // type bits rather than any runtime call.
        ServiceInfo si = app.getPackageManager().getServiceInfo(new ComponentName(app, PetService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, si.getForegroundServiceType());
    }

    @Test public void sleepFromThePageTearsDownAndLeavesTheSleepNotification() {
        MainActivity a = launch();
        a.bridge.sleep();
        idle(0);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a.web).wasDestroyCalled());
        // Robolectric only records the requested start and does not run the service, so the test
        // then starts it itself with the same action.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals("SLEEP", asked.getAction());

        PetService s = startPet("SLEEP");
        assertTrue(PetService.sleeping);
        assertNull(s.web);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("زغلول نايم (المايك مقفول)", title(n));
        assertEquals("WAKE", sent(n.contentIntent).getAction());
        assertEquals("STOP", sent(n.actions[0].actionIntent).getAction());
        // The "on" flag in "zagw" marks a sleep session as open.
        // restartsWithoutAnIntentFollowTheFlags relies on it.
        assertTrue(app.getSharedPreferences("zagw", 0).getBoolean("on", false));
        assertNotNull(sleepLabel());
        // the watchdog puts a lost label back
        s.wm.removeView(s.sleepLabel); s.sleepLabel = null;
        assertNull(sleepLabel());
        // The assertion relies on the watchdog having checked again within 3000 ms of looper time.
        idle(3000);
        assertNotNull(sleepLabel());
        // a plain start while asleep ends the sleep and takes the label away
        s.onStartCommand(new Intent(app, PetService.class), 0, 2);
        idle(0);
        assertFalse(PetService.sleeping);
        assertNull(sleepLabel());
    }

    @Test public void wakingRebuildsThePetAndGreetsIt() {
        // Every data source gets a 5000 ms duration and no preparation delay, so the greeting
        // sound can prepare and report as playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        PetService s = startPet("SLEEP");
        // Replays the sleep notification's content intent, which carries WAKE, with the next start
        // id.
        s.onStartCommand(sent(shadowOf(s).getLastForegroundNotification().contentIntent), 0, 2);
        idle(600);
        assertFalse(PetService.sleeping);
        assertNull(sleepLabel());
        assertEquals(1, app.getSharedPreferences("zagw", 0).getInt("wakes", 0));
        assertEquals("زغلول معاك على الشاشة", title(shadowOf(s).getLastForegroundNotification()));
        assertTrue(shadowOf(PetService.hereMp).isReallyPlaying());
        assertEquals("file:///android_asset/pet.html?mode=overlay", shadowOf(s.web).getLastLoadedUrl());
        assertEquals("window.onWake&&onWake()", js(s.web));
        // woke() reads as true once and then false, so the flag is used up by the first read.
        assertTrue(s.bridge.woke());
        assertFalse(s.bridge.woke());
    }

    @Test public void stopFromTheNotificationStaysStopped() {
        // Builds the service through a controller rather than startPet, which keeps a handle for
        // destroy() later.
        ServiceController<PetService> c = Robolectric.buildService(PetService.class, new Intent(app, PetService.class)).create().startCommand(0, 1);
        PetService s = c.get();
        s.onStartCommand(sent(shadowOf(s).getLastForegroundNotification().contentIntent), 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(app.getSharedPreferences("zag", 0).getBoolean("dead", false));
        c.destroy();
        PetService again = Robolectric.buildService(PetService.class).create().get();
        // A null intent stands for a restart by the system. The stored "dead" flag must keep this
        // new instance stopped, with no page.
        again.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertNull(again.web);
        assertFalse(PetService.running);
    }

    @Test public void restartsWithoutAnIntentFollowTheFlags() {
        // a sleep session left on: a restart stays stopped
        app.getSharedPreferences("zagw", 0).edit().putBoolean("on", true).commit();
        // Only create has run, so the test itself delivers the null-intent start.
        PetService s = Robolectric.buildService(PetService.class).create().get();
        s.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(s.web);
        // "dead" keeps only a restart without an intent stopped: the user's own start runs
        app.getSharedPreferences("zagw", 0).edit().putBoolean("on", false).commit();
        app.getSharedPreferences("zag", 0).edit().putBoolean("dead", true).commit();
        // startPet passes an explicit intent, so it counts as the user's own start and "dead" does
        // not block it.
        PetService t = startPet(null);
        assertNotNull(t.web);
        assertTrue(PetService.running);
    }

    @Test public void quitFromThePageEndsEverything() {
        PetService s = startPet(null);
        MainActivity a = launch();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification.Builder(app, "pet2").build());
        // The notification posted beforehand, id 7, must also be cleared by quit, along with the
        // service's own.
        a.bridge.quit();
        idle(0);
        assertTrue(app.getSharedPreferences("zag", 0).getBoolean("dead", false));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertTrue(a.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PetService.class.getName(), stopped.getComponent().getClassName());
        // The process kill is deferred. It has not happened after idle(0) but has after 700 ms
        // more. ShadowProcess only records it.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        idle(700);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test public void aPreferenceChangedInOnePageReachesTheOther() {
        PetService s = startPet(null);
        MainActivity a = launch();
        // Leaves "mark()" as the overlay's last script. If it survives the service's own
        // prefsChanged, a page was not told of its own change.
        s.bridge.js("mark()");
        s.bridge.prefsChanged();
        idle(0);
        assertEquals("mark()", js(s.web));
        a.bridge.prefsChanged();
        idle(0);
        assertEquals("window.applyPrefs&&applyPrefs()", js(s.web));
    }

    /**
     * The home intent resolves to a fake launcher and app ops grant usage access, so poll can read
     * usage events. The expected scripts are these: the launcher gives onBack and onHome; this app
     * gives onBack only; another app gives jealous with its name; the same app again adds nothing.
     * With ytAt set to now, a new app gives nothing.
     */
    @Test public void pollReportsTheForegroundApp() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.launcher"; ri.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, ri);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PetService s = startPet(null);
        assertEquals("window.onBack&&onBack();window.onHome&&onHome()", pollAfter(s, "com.launcher"));
        assertEquals("window.onBack&&onBack()", pollAfter(s, app.getPackageName()));
        assertEquals("window.jealous&&jealous(\"com.game\")", pollAfter(s, "com.game"));
        assertEquals("none", pollAfter(s, "com.game"));
        PetBridge.ytAt = System.currentTimeMillis();
        assertEquals("none", pollAfter(s, "com.video"));
    }

    /**
     * Timestamps start five seconds in the past and step 10 ms per event, so each event is newer
     * than the one before.
     */
    long at = System.currentTimeMillis() - 5000;

    // What the page is told when pkg comes to the front.
    String pollAfter(PetService s, String pkg) {
        // Adds the event before polling. The "none" sentinel then shows whether poll evaluated any
        // script.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, at += 10, UsageEvents.Event.ACTIVITY_RESUMED);
        s.bridge.js("none");
        s.poll();
        return js(s.web);
    }
}
