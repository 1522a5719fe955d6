/*
 * Leaves a dead flag, a cached apk and a sleeping pet in place, then launches the only launcher
 * activity. It checks the page URL, the bridge, the cleanup, the screen-on flag, the stopped
 * service and the permission requests.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The start command (README): opens the app as the launcher does and prints what the screen holds.
// It is also the launch job's test.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends PetTestBase {
    @Test public void launcherOpensThePetInFullMode() throws Exception {
        // The launch must clear this dead flag in the zag prefs.
        app.getSharedPreferences("zag", 0).edit().putBoolean("dead", true).commit();
        // The launch must delete an apk left in the cache.
        File stale = new File(app.getCacheDir(), "old.apk");
        assertTrue(stale.createNewFile());
        // With the pet marked asleep, the launch is expected to stop PetService.
        PetService.sleeping = true;

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity is declared. Its name comes from the resolve result, so
        // the launch follows the manifest.
        assertEquals(1, found.size());
        Intent start = launcher.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity a = (MainActivity) Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(android.app.Activity.class), start).setup().get();

        WebView web = (WebView) shadowOf(a).getContentView();
        String url = shadowOf(web).getLastLoadedUrl();
        // These two printed lines are the start command's output.
        System.out.println("screen: " + a.getClass().getSimpleName() + " shows " + url);
        System.out.println("bridge: " + (shadowOf(web).getJavascriptInterface("Android") != null ? "Android" : "none"));

        assertEquals("file:///android_asset/pet.html?mode=full", url);
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof PetBridge);
        assertFalse(app.getSharedPreferences("zag", 0).getBoolean("dead", true));
        assertFalse(stale.exists());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // On launch, notifications and the microphone are asked for together, in that order.
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS", "android.permission.RECORD_AUDIO"),
            Arrays.asList(asked.requestedPermissions));
        // what the app asks for, or uses, is declared
        List<String> declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Each name is checked against the manifest's requested permissions, and the assertion
        // message names any that is missing.
        for (String p : new String[]{"SYSTEM_ALERT_WINDOW", "FOREGROUND_SERVICE", "FOREGROUND_SERVICE_SPECIAL_USE", "FOREGROUND_SERVICE_MICROPHONE",
                "POST_NOTIFICATIONS", "RECORD_AUDIO", "READ_CONTACTS", "READ_CALL_LOG", "PACKAGE_USAGE_STATS", "VIBRATE"})
            assertTrue(p, declared.contains("android.permission." + p));
    }
}
