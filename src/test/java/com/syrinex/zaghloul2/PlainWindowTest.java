/*
 * Tests the plain-window path. The page window is placed by named places, dragged and clamped to
 * the edges, made to wander, and collapsed. plain() removes the wandering loop's pending walk, so
 * each test runs single steps through wander with a Random whose draws are fixed. Expected
 * positions come from the service's own W, H, PW, PH and dip, so they hold at any screen size.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

// Without overlay permission at the start, PetService shows the page in a plain overlay window.
@RunWith(RobolectricTestRunner.class)
public class PlainWindowTest extends PetTestBase {

    // A Random whose every draw is v (within its bound), so that wandering takes a known branch.
    static class Fixed extends Random {
        final int v;
        Fixed(int v) { this.v = v; }
        /**
         * Clamping keeps each draw valid for its bound. With v 90, a bound of 100 gives 90 and a
         * bound of 50 gives 49.
         */
        @Override public int nextInt(int bound) { return Math.min(v, bound - 1); }
        @Override public boolean nextBoolean() { return true; }
    }

    // One wandering step whose draws are all v.
    static void wander(PetService s, int v) {
        s.rnd = new Fixed(v);
        s.walk.run();
        s.h.removeCallbacks(s.walk);
    }

    PetService plain() {
        // Permission must be off before the start for the service to choose the plain window. ov
        // is then null and the WebView itself is a window.
        ShadowSettings.setCanDrawOverlays(false);
        PetService s = startPet(null);
        s.h.removeCallbacks(s.walk);
        assertNull(s.ov);
        assertTrue(windows().contains(s.web));
        return s;
    }

    @Test public void goingToAPlaceWalksThereAndParks() {
        PetService s = plain();
        s.bridge.goPlace("top-left");
        // the bridge's post, then the service's: the walk has begun
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Once the walk has begun, the page is told it is parked.
        assertEquals("window.onParked&&onParked(true)", js(s.web));
        idle(1000);
        // After a second the walk is over: the page gets walk(0), the pet stands at the top-left
        // gap and the place is saved to "zag".
        assertEquals("walk(0)", js(s.web));
        assertEquals(s.dip(6), s.lp.x);
        assertEquals(s.dip(36), s.lp.y);
        assertTrue(app.getSharedPreferences("zag", 0).getBoolean("parked", false));
        assertEquals(s.dip(6), app.getSharedPreferences("zag", 0).getInt("px", -1));
    }

    @Test public void placesNameTheirTargets() {
        PetService s = plain();
        // g is the edge gap and top the top inset. bottom leaves dip(110) below the pet, right
        // puts it flush with the right edge, and mid centres it vertically. For example,
        // "top-right" goes to x = W - PW - dip(6).
        int g = s.dip(6), top = s.dip(36), bottom = s.H - s.PH - s.dip(110), right = s.W - s.PW, mid = s.H / 2 - s.PH / 2;
        Object[][] cases = {
            {"Top-Center", (s.W - s.PW) / 2, top}, {"top-right", right - g, top}, {"left", g, mid},
            {"bottom-left", g, bottom}, {"bottom-right", right - g, bottom}, {"home", right, mid}, {"nowhere", right, mid}};
        for (Object[] c : cases) {
            s.bridge.goPlace((String) c[0]);
            idle(1000);
            assertEquals(c[0] + " x", c[1], s.lp.x);
            assertEquals(c[0] + " y", c[2], s.lp.y);
        }
    }

    @Test public void thePlainWindowIsDraggedWandersAndCollapses() {
        PetService s = plain();
        int x = s.lp.x, y = s.lp.y;
        s.bridge.dragBy(-20, 15);
        idle(0);
        assertEquals(x - 20, s.lp.x);
        assertEquals(y + 15, s.lp.y);
        // A drag sets dragging, and it clears again by 400 ms of looper time.
        assertTrue(s.dragging);
        idle(400);
        assertFalse(s.dragging);

        s.lastDrag = 0;
        // With lastDrag zeroed and every draw 0, one step starts walk(-1). After 3600 ms the pet
        // stands at x 0, y dip(60).
        wander(s, 0);
        assertEquals("walk(-1)", js(s.web));
        idle(3600);
        assertEquals(0, s.lp.x);
        assertEquals(s.dip(60), s.lp.y);

        // Fakes an expanded pet near the right edge. Collapsing must shrink the window to dip(100)
        // by dip(145) and pull x back to W - dip(100), so the pet stays on screen.
        s.expanded = true; s.PW = s.dip(220); s.PH = s.dip(352); s.lp.x = s.W - s.dip(50);
        s.bridge.setExpanded(false);
        idle(0);
        assertEquals(s.dip(100), s.lp.width);
        assertEquals(s.dip(145), s.lp.height);
        assertEquals(s.W - s.dip(100), s.lp.x);
        s.bridge.setExpanded(true);
        idle(0);
        // Expanding again leaves the window at the collapsed width, at least after idle(0).
        assertEquals(s.dip(100), s.lp.width);
    }

    @Test public void draggingStopsAtTheEdges() {
        PetService s = plain();
        // Offsets far outside the screen must clamp. x stops at -PW/3 and y at 0, then at W -
        // 2*PW/3 and H - PH/2. With PW 300, for example, x ranges from -100 to W - 200.
        s.bridge.dragBy(-10000, -10000);
        idle(0);
        assertEquals(-s.PW / 3, s.lp.x);
        assertEquals(0, s.lp.y);
        s.bridge.dragBy(10000, 10000);
        idle(0);
        assertEquals(s.W - s.PW * 2 / 3, s.lp.x);
        assertEquals(s.H - s.PH / 2, s.lp.y);
    }

    @Test public void wanderingHopsWavesAndClings() {
        PetService s = plain();
        s.lastDrag = 0;
        // Draw 60 picks the hop, 75 the wave and 90 the cling to the left edge.
        wander(s, 60);
        assertEquals("window.sayHop&&sayHop()", js(s.web));
        wander(s, 75);
        assertEquals("wave&&wave()", js(s.web));
        // Lets the wave's posted work run before the next step.
        idle(1000);
        wander(s, 90);
        assertEquals("cling&&cling(-1)", js(s.web));
        idle(4000);
        // Clinging hides 35% of the pet past the left edge. The page is told cling(0) after
        // another 500 ms.
        assertEquals(-(s.PW * 35 / 100), s.lp.x);
        idle(500);
        assertEquals("cling&&cling(0)", js(s.web));
        // a parked pet stays put
        s.parked = true;
        s.bridge.js("none");
        wander(s, 0);
        // The "none" sentinel survives, so a parked pet's step evaluates no script.
        assertEquals("none", js(s.web));
    }
}
