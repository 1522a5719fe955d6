/*
 * Tests voice wake with its engine gone. A START request is honoured only as far as stopping: the
 * service stops itself and the page is told listening failed. Asking to download reports the state
 * "removed", a HIT broadcast still reaches the page, and killNative stops WakeService. Any other
 * start, STOP or a null intent, also stops the service and sends no broadcast.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Voice wake's engine is removed: the page learns that listening fails and that the engine is gone.
@RunWith(RobolectricTestRunner.class)
public class VoiceWakeTest extends PetTestBase {
    @Test public void listeningFailsAndTheEngineReportsRemoved() {
        MainActivity a = launch();
        a.bridge.wakeListen(true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START", start.getAction());
        // The START intent must resolve to a service declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        WakeService w = Robolectric.buildService(WakeService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(w).isStoppedBySelf());
        idle(0);
        assertEquals("window.onWakeFail&&onWakeFail()", js(a.web));

        a.bridge.wakeDownload();
        // The JSON is passed as a JS string literal, so its quotes are escaped twice in the Java
        // source. The page receives onWakeState("{\"state\":\"removed\"}").
        assertEquals("window.onWakeState&&onWakeState(\"{\\\"state\\\":\\\"removed\\\"}\")", js(a.web));

        // setPackage confines the broadcast to receivers in this app.
        app.sendBroadcast(new Intent(WakeService.HIT).setPackage(app.getPackageName()));
        idle(0);
        assertEquals("window.onWakeHit&&onWakeHit()", js(a.web));

        PetBridge.killNative();
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void anyOtherStartOnlyStops() {
        MainActivity a = launch();
        a.bridge.wakeListen(false);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        // Covers both an explicit STOP and a null intent, such as a restart by the system.
        for (Intent i : new Intent[]{stop, null}) {
            WakeService w = Robolectric.buildService(WakeService.class).create().get();
            w.onStartCommand(i, 0, 1);
            assertTrue(shadowOf(w).isStoppedBySelf());
        }
        // Neither stop sends any broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
