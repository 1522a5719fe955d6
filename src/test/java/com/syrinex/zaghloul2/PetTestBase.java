/*
 * Holds what the Robolectric tests share. Before each test, static fields of PetService,
 * MainActivity and PetBridge go back to their defaults, so no earlier test's state carries over.
 * Overlay permission is granted by default. Helpers build services and activities, move the main
 * looper, and read state back from shadows: the page's last script, the windows added and
 * notification titles.
 */
package com.syrinex.zaghloul2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// What the tests share: the app's statics reset, the main looper, the page's last script, the
// windows on screen.
abstract class PetTestBase {
    /**
     * Set anew in resetApp before every test.
     */
    Application app;

    @Before public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        PetService.inst = null; PetService.running = false; PetService.sleeping = false; PetService.hereMp = null;
        MainActivity.inst = null; PetBridge.woke = false; PetBridge.ytAt = 0; PetBridge.app = null;
        // Tests that need the plain window turn this off before starting the service.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then. idle(0) runs only
     * what is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * A null action gives a plain start. idle(0) runs whatever create and the first start posted,
     * with start id 1.
     */
    PetService startPet(String action) {
        PetService s = Robolectric.buildService(PetService.class, new Intent(app, PetService.class).setAction(action))
            .create().startCommand(0, 1).get();
        idle(0);
        return s;
    }

    /**
     * setup runs the activity through create, start and resume, so its page and bridge exist.
     */
    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * The last script passed to evaluateJavascript, as recorded by the shadow, or null if none was
     * passed.
     */
    static String js(WebView w) { return shadowOf(w).getLastEvaluatedJavascript(); }

    /**
     * Every view added through the window manager, in the order it was added.
     */
    List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews(); }

    static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
}
