/*
 * Runs OverlayController inside a started PetService and drives it with synthetic touches, bridge
 * calls and usage events, reading private state by reflection. The page is replaced by a WebView
 * that records each script, so assertions check which gesture and callback scripts were sent. The
 * shared time t only grows, and most presses begin 400 ms after the last event. Visibility is
 * checked for hidden apps, screen lock and MainActivity in front.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.syrinex.zaghloul2.OverlayController.Place;

// The controller as PetService creates it: its window is the pet frame, the scene is the service's page.
@RunWith(RobolectricTestRunner.class)
public class OverlayControllerTest extends PetTestBase {
    /**
     * Set by pet(). Tests reach the service, its bridge and its controller through it.
     */
    PetService s;
    /**
     * Event time in ms for synthetic touches. The helpers add to it, so event times only increase.
     */
    long t;
    // Every script sent to the page, in order.
    final List<String> page = new ArrayList<>();

    // Roaming animations move Robolectric's clock, so they are off unless a test turns them on.
    OverlayController pet() {
        s = startPet(null);
        // Replacing the bridge's web view captures each script in page instead of running it.
        s.bridge.web = new WebView(app) { @Override public void evaluateJavascript(String js, ValueCallback<String> cb) { page.add(js); } };
        s.ov.setRoaming(false);
        return s.ov;
    }
    /**
     * The pet's window view and its speech bubble, read from private fields.
     */
    View frame() { return ReflectionHelpers.getField(s.ov, "frame"); }
    View bubble() { return ReflectionHelpers.getField(s.ov, "bubble"); }
    <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

    /**
     * Sends a single-pointer event at view coordinates x,y with event time at, then recycles it.
     */
    static void touch(View v, int action, float x, float y, long at) {
        MotionEvent e = MotionEvent.obtain(0, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
    /**
     * A down and an up 50 ms apart at one spot, starting 400 ms after the previous event.
     */
    void tap(float x, float y) { touch(frame(), MotionEvent.ACTION_DOWN, x, y, t += 400); touch(frame(), MotionEvent.ACTION_UP, x, y, t += 50); }
    boolean sent(String kind) {
        // Matching the opening quote keeps kinds that share a suffix apart, so "tap" does not
        // match ovGesture("doubletap".
        for (String js : page) if (js.contains("ovGesture(\"" + kind + "\"")) return true;
        return false;
    }

    // Long-presses the pet, then presses button i of the menu that opens.
    void menu(int i) {
        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 400);
        // Holding for 500 ms lets the long-press fire before release.
        idle(500);
        touch(frame(), MotionEvent.ACTION_UP, 50, 50, t += 600);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        // bx(i) and by() are the bubble's own button coordinates, so the press hits button i
        // whatever the layout.
        float x = ReflectionHelpers.callInstanceMethod(bubble(), "bx", ClassParameter.from(int.class, i));
        float y = ReflectionHelpers.callInstanceMethod(bubble(), "by");
        touch(bubble(), MotionEvent.ACTION_DOWN, x, y, t += 10);
        touch(bubble(), MotionEvent.ACTION_UP, x, y, t += 10);
        idle(0);
    }

    @Test public void thePublicCallsDriveThePet() {
        OverlayController ov = pet();
        ov.setShown(false);
        assertFalse(ov.isVisible());
        assertEquals(View.GONE, frame().getVisibility());
        ov.setShown(true);
        assertTrue(ov.isVisible());
        ov.setRoaming(false);
        // Turning roaming off is saved in the zag_overlay prefs under roam.
        assertFalse(app.getSharedPreferences("zag_overlay", 0).getBoolean("roam", true));
        ov.setHiddenApps(new HashSet<>(Arrays.asList("com.a", "com.b")));
        ov.addHiddenApp("com.c");
        ov.removeHiddenApp("com.a");
        // Removing com.a and adding com.c leaves b and c. Set equality ignores order.
        assertEquals(new TreeSet<>(Arrays.asList("com.b", "com.c")), ov.getHiddenApps());
        ov.setRoaming(true);
        // Ten seconds of roaming must produce at least one movement gesture.
        idle(10000);
        assertTrue(sent("walk") || sent("hop") || sent("wave"));
        ov.setRoaming(false);
        ov.pin(Place.TOP_LEFT);
        idle(1000);
        assertTrue(ov.isPinned());
        // After a second of animation, a pin to TOP_LEFT settles near x 6, y 12.
        assertEquals(6f, (float) field(ov, "x"), 0.5f);
        assertEquals(12f, (float) field(ov, "y"), 0.5f);
        ov.unpin();
        assertFalse(ov.isPinned());
        assertTrue(sent("pinned"));
        ov.setExpanded(true);
        assertFalse(field(ov, "expanded"));
        ov.repair();
        // The repair script is wrapped in try and guarded, so a page without __repair does
        // nothing.
        assertTrue(page.contains("try{window.__repair&&window.__repair()}catch(e){}"));
        ov.destroy();
        // destroy removes every window the controller added.
        assertTrue(windows().isEmpty());
    }

    @Test public void gesturesMoveThrowAndTalkToThePage() {
        OverlayController ov = pet();
        float x0 = field(ov, "x");
        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t = 1000);
        // A 10 px move is enough to start a grab.
        touch(frame(), MotionEvent.ACTION_MOVE, 40, 60, t += 16);
        assertTrue(sent("grab"));
        // The grab began with the finger at 40 and the finger is now at 30, so the pet moves 10
        // px, to x0 - 10.
        touch(frame(), MotionEvent.ACTION_MOVE, 30, 70, t += 16);
        // the pet follows the finger from where the grab began
        assertEquals(x0 - 10, (float) field(ov, "x"), 0.5f);
        // Holding still for 300 ms before release leaves no speed, so the drop lands without a
        // throw.
        touch(frame(), MotionEvent.ACTION_MOVE, 30, 70, t += 300);
        touch(frame(), MotionEvent.ACTION_UP, 30, 70, t += 10);
        assertFalse(sent("throw"));
        assertTrue(sent("land"));

        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 400);
        // Moves of 30, then 60 and 60 px per 10 ms to the left make a throw.
        touch(frame(), MotionEvent.ACTION_MOVE, 20, 50, t += 10);
        touch(frame(), MotionEvent.ACTION_MOVE, -40, 50, t += 10);
        touch(frame(), MotionEvent.ACTION_UP, -100, 50, t += 10);
        assertTrue(sent("throw"));
        idle(5000);
        assertTrue(sent("land"));
        float x = field(ov, "x");
        // After the fling, x stays at or right of the left edge and ends at least 20 px left of
        // where it started.
        assertTrue(x >= 0 && x < x0 - 20);

        tap(50, 50);
        idle(0);
        assertTrue(page.contains("window.onOvTap&&onOvTap()"));
        // A second press 100 ms after the last counts as a double tap.
        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 100);
        touch(frame(), MotionEvent.ACTION_UP, 50, 50, t += 50);
        assertTrue(sent("doubletap"));

        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 400);
        // Twelve back-and-forth moves of 8 px, each smaller than the 10 px move that grabbed
        // earlier, count as stroking.
        for (int i = 1; i <= 12; i++) touch(frame(), MotionEvent.ACTION_MOVE, 50 + 8 * (i % 2), 50, t += 20);
        assertTrue(sent("stroke"));
        touch(frame(), MotionEvent.ACTION_UP, 50, 50, t += 20);
    }

    @Test public void theLongPressMenuTalksPinsSleepsAndQuits() {
        OverlayController ov = pet();
        // Button 0 acts like a tap and closes the bubble.
        menu(0);
        assertTrue(page.contains("window.onOvTap&&onOvTap()"));
        assertEquals(View.GONE, bubble().getVisibility());
        // Button 2 toggles the pin on, then off.
        menu(2);
        assertTrue(ov.isPinned());
        menu(2);
        assertFalse(ov.isPinned());
        // Button 1 puts the pet to sleep.
        menu(1);
        assertTrue(PetService.sleeping);
        // Button 3 quits. It marks the app dead, removes the windows and kills the process after a
        // delay that 700 ms covers.
        menu(3);
        assertTrue(app.getSharedPreferences("zag", 0).getBoolean("dead", false));
        assertTrue(windows().isEmpty());
        idle(700);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test public void placesAreNamedLooselyAndDefaultToTheRight() {
        // Names are trimmed and matched without regard to case. A bare top or bottom picks the
        // centre or the right, and unknown or null names fall back to RIGHT.
        assertEquals(Place.TOP_CENTER, OverlayController.placeFromName("top"));
        assertEquals(Place.BOTTOM_RIGHT, OverlayController.placeFromName(" Bottom_Right "));
        assertEquals(Place.BOTTOM_RIGHT, OverlayController.placeFromName("bottom"));
        assertEquals(Place.LEFT, OverlayController.placeFromName("LEFT"));
        assertEquals(Place.HERE, OverlayController.placeFromName("here"));
        assertEquals(Place.RIGHT, OverlayController.placeFromName("home"));
        assertEquals(Place.RIGHT, OverlayController.placeFromName(null));
    }

    @Test public void parkingAndPlacesPinTheControllersPet() {
        OverlayController ov = pet();
        // goPlace pins the pet, stores the place by its enum name and tells the page it is parked.
        s.bridge.goPlace("bottom-left");
        idle(1000);
        assertTrue(ov.isPinned());
        assertEquals("BOTTOM_LEFT", app.getSharedPreferences("zag_overlay", 0).getString("place", ""));
        assertTrue(page.contains("window.onParked&&onParked(true)"));
        s.bridge.setPark(false);
        idle(0);
        assertFalse(ov.isPinned());
        assertTrue(page.contains("window.onParked&&onParked(false)"));
        // Parking without a place stores HERE.
        s.bridge.setPark(true);
        idle(0);
        assertEquals("HERE", app.getSharedPreferences("zag_overlay", 0).getString("place", ""));
    }

    long at;
    // pkg comes to the front, and the controller polls.
    void front(OverlayController ov, String pkg) {
        // Each event is at least 1 ms after the previous one and about 200 ms before now, so
        // events stay ordered and recent.
        at = Math.max(at + 1, System.currentTimeMillis() - 200);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, at, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The private poll is called directly, so each switch is read at once.
        ReflectionHelpers.callInstanceMethod(ov, "pollForeground");
    }

    @Test public void hiddenAppsLockAndTheActivityHideThePet() {
        // Usage access is granted so the controller can read foreground events.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        OverlayController ov = pet();
        ov.setHiddenApps(new HashSet<>(Arrays.asList("com.bank", "com.game")));
        // A hidden app in front hides the pet at once.
        front(ov, "com.bank");
        assertFalse(ov.isVisible());
        front(ov, "com.notes");
        // Leaving a hidden app shows the pet only after 300 ms: it is still hidden at 299 ms and
        // shown at 300 ms.
        idle(299);
        assertFalse(ov.isVisible());
        idle(1);
        assertTrue(ov.isVisible());
        // a second hidden app within the 300 ms keeps the pet hidden
        front(ov, "com.bank");
        front(ov, "com.notes");
        front(ov, "com.game");
        idle(300);
        assertFalse(ov.isVisible());
        front(ov, "com.notes");
        idle(300);
        assertTrue(ov.isVisible());

        // Screen off hides the pet, and unlocking shows it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertFalse(ov.isVisible());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertTrue(ov.isVisible());

        // With MainActivity in front the floating pet hides, and pausing the activity brings it
        // back.
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        assertFalse(ov.isVisible());
        a.pause();
        idle(0);
        assertTrue(ov.isVisible());
    }

    @Test public void captionsAreCutAndTimed() {
        OverlayController ov = pet();
        // 200 characters are cut to 140, the last of which is an ellipsis.
        char[] longText = new char[200];
        Arrays.fill(longText, 'ب');
        ov.showCaption(new String(longText), 20000);
        String shown = field(bubble(), "text");
        assertEquals(140, shown.length());
        assertTrue(shown.endsWith("\u2026"));
        // A 20 s caption is shown for 15 s: it is still visible at 14999 ms and gone at 15000 ms.
        idle(14999);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        idle(1);
        assertEquals(View.GONE, bubble().getVisibility());
        // A duration of 0 falls back to a default that ends within 4 s.
        ov.showCaption("أهلا", 0);
        idle(4000);
        assertEquals(View.GONE, bubble().getVisibility());
        // While the pet is hidden, a caption is ignored and the old text stays.
        ov.setShown(false);
        ov.showCaption("مش باين", 0);
        assertEquals("أهلا", field(bubble(), "text"));
    }

    @Test public void bellyLayoutsOutOfRangeAreIgnored() {
        OverlayController ov = pet();
        Object belly = field(ov, "belly");
        // A radius of 0.1 is accepted.
        ov.setBellyLive(0.3f, 0.7f, 0.8f, 0.1f);
        assertEquals(0.1f, (float) field(belly, "liveRadius"), 0f);
        // NaN, 0 and 0.31 are each rejected, so the radius stays 0.1.
        ov.setBellyLive(Float.NaN, 0.7f, 0.8f, 0.2f);
        ov.setBellyLive(0.3f, 0.7f, 0.8f, 0f);
        ov.setBellyLive(0.3f, 0.7f, 0.8f, 0.31f);
        assertEquals(0.1f, (float) field(belly, "liveRadius"), 0f);
        // Out-of-range positions are clamped instead: -1 becomes 0 and 2 becomes 1.
        ov.setBellyLive(-1f, 2f, 0.8f, 0.3f);
        assertEquals(0f, (float) field(belly, "liveMic"), 0f);
        assertEquals(1f, (float) field(belly, "liveSleep"), 0f);
    }

    @Test public void playingShowsTheBellyButtonsAndSleepingTheBadge() {
        OverlayController ov = pet();
        idle(1500);
        // The playing state turns the belly buttons on.
        ov.setAsmState("playing");
        Object belly = field(ov, "belly");
        assertTrue(field(belly, "on"));
        // the mic button sits left of the middle, low on the belly
        touch(frame(), MotionEvent.ACTION_DOWN, 30, 110, t += 400);
        touch(frame(), MotionEvent.ACTION_UP, 30, 110, t += 50);
        assertTrue(sent("belly_mic"));
        idle(0);
        assertTrue(page.contains("window.onOvTap&&onOvTap()"));
        // The right-hand button sends the pet to sleep, turning the belly buttons off and sleep
        // mode on.
        touch(frame(), MotionEvent.ACTION_DOWN, 70, 110, t += 400);
        touch(frame(), MotionEvent.ACTION_UP, 70, 110, t += 50);
        idle(0);
        assertTrue(PetService.sleeping);
        assertTrue(field(belly, "sleepMode"));
        assertFalse(field(belly, "on"));
        // a tap on the sleeping pet wakes it
        tap(50, 50);
        idle(0);
        assertFalse(PetService.sleeping);
        // so does a plain start while asleep
        s.sleep();
        idle(0);
        // A start command with a plain intent also wakes the pet.
        s.onStartCommand(new Intent(app, PetService.class), 0, 3);
        idle(0);
        assertFalse(field(belly, "sleepMode"));
    }

    @Test public void aJealousPetIgnoresTapsResistsGrabsAndKeepsItsMenuShut() {
        OverlayController ov = pet();
        // A jealous pet reports a tap but does not act on it.
        ov.setMood("jealous");
        tap(50, 50);
        idle(0);
        assertTrue(sent("tap"));
        assertFalse(page.contains("window.onOvTap&&onOvTap()"));
        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 400);
        // A 20 px move does not start a grab, but the move to 40 px does, so a jealous pet resists
        // small drags.
        touch(frame(), MotionEvent.ACTION_MOVE, 70, 50, t += 16);
        assertFalse(sent("grab"));
        touch(frame(), MotionEvent.ACTION_MOVE, 90, 50, t += 16);
        assertTrue(sent("grab"));
        touch(frame(), MotionEvent.ACTION_UP, 90, 50, t += 500);
        // A long hold reports hold, but the bubble is never created, so no menu opens.
        touch(frame(), MotionEvent.ACTION_DOWN, 50, 50, t += 400);
        idle(500);
        assertTrue(sent("hold"));
        assertNull(bubble());
    }
}
