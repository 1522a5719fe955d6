/*
 * Plain JUnit checks, with worked numbers, of the pure math in OverlayController.Geometry:
 * clamping, conversion to and from screen fractions, belly button layout and the fling simulation.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;

import com.syrinex.zaghloul2.OverlayController.Geometry;

import org.junit.Test;

public class GeometryTest {
    @Test public void clampKeepsTheRangeAndAnEmptyRangeGivesItsLowEnd() {
        assertEquals(5f, Geometry.clamp(5f, 0f, 10f), 0f);
        assertEquals(0f, Geometry.clamp(-3f, 0f, 10f), 0f);
        assertEquals(10f, Geometry.clamp(12f, 0f, 10f), 0f);
        // With a low end of 8 above a high end of 2 the range is empty, so both 3 and 9 give 8.
        assertEquals(8f, Geometry.clamp(3f, 8f, 2f), 0f);
        assertEquals(8f, Geometry.clamp(9f, 8f, 2f), 0f);
    }

    @Test public void fractionsRoundTripAndStayInside() {
        // (60-10)/(110-10) = 0.5 and (250-50)/(450-50) = 0.5. fromFraction then maps them back to
        // 60 and 250.
        float[] f = Geometry.toFraction(60f, 250f, 10f, 110f, 50f, 450f);
        assertEquals(0.5f, f[0], 1e-6f);
        assertEquals(0.5f, f[1], 1e-6f);
        float[] p = Geometry.fromFraction(f[0], f[1], 10f, 110f, 50f, 450f);
        assertEquals(60f, p[0], 1e-4f);
        assertEquals(250f, p[1], 1e-4f);
        // an empty range stores the middle, a point outside stores an edge
        assertArrayEquals(new float[]{0.5f, 1f}, Geometry.toFraction(7f, 999f, 10f, 10f, 50f, 450f), 0f);
        // The fractions -2 and 3 are clamped to 0 and 1, which give the range ends 10 and 450.
        assertArrayEquals(new float[]{10f, 450f}, Geometry.fromFraction(-2f, 3f, 10f, 110f, 50f, 450f), 0f);
    }

    @Test public void bellyRulesPlaceTheButtonsAndEstimateAnEmptyView() {
        // A width of 0 yields a fixed estimate instead of values scaled by the width.
        assertArrayEquals(new float[]{0.42f, 0.58f, 0.76f, 0.07f}, Geometry.bellyRules(0f, 145f), 0f);
        float[] b = Geometry.bellyRules(100f, 145f);
        assertEquals(0.30f, b[0], 1e-4f);
        assertEquals(0.70f, b[1], 1e-4f);
        assertEquals(0.76f, b[2], 0.01f);
        assertEquals(0.17f, b[3], 1e-4f);
        // the button size never goes past its ceiling, 35.84 dp, on a large view
        assertEquals(17.92f / 1000f, Geometry.bellyRules(1000f, 1000f)[3], 1e-6f);
    }

    @Test public void aFlingBouncesOffTheWallsAndStops() {
        // From x 95 at 1000 px/s, a 0.05 s step would carry the fling 45 px past the wall at 100.
        // It stops at the wall and reverses, and the test expects a speed of -550·e^-0.12 ≈ -487.8
        // px/s and one bounce.
        Geometry.Fling f = new Geometry.Fling(95f, 50f, 1000f, 0f, 0f, 100f, 0f, 100f);
        f.step(0.05f);
        assertEquals(100f, f.x, 0f);
        assertEquals(-550f * (float) Math.exp(-0.12), f.vx, 0.01f);
        assertEquals(1, f.bounces);
        assertFalse(f.done);
        // Starting at 99,99 and moving diagonally, the fling hits the right and bottom walls in
        // one step, which counts as two bounces.
        Geometry.Fling corner = new Geometry.Fling(99f, 99f, 1000f, 1000f, 0f, 100f, 0f, 100f);
        corner.step(0.05f);
        assertEquals(2, corner.bounces);

        // At 40 px/s the fling finishes in one step. Its speed is zeroed, and a later step leaves
        // x unchanged.
        Geometry.Fling slow = new Geometry.Fling(50f, 50f, 40f, 0f, 0f, 100f, 0f, 100f);
        slow.step(0.016f);
        assertTrue(slow.done);
        assertEquals(0f, slow.vx, 0f);
        float x = slow.x;
        slow.step(0.016f);
        assertEquals(x, slow.x, 0f);

        // With the walls out of reach, only damping stops the fling. It takes 80 or 81 steps of
        // 0.05 s, about 4 s, with one step of slack for rounding.
        Geometry.Fling endless = new Geometry.Fling(0f, 0f, 1e6f, 0f, 0f, 1e9f, 0f, 1e9f);
        int steps = 0;
        while (!endless.done) { endless.step(0.05f); steps++; }
        assertTrue(steps == 80 || steps == 81);
    }
}
