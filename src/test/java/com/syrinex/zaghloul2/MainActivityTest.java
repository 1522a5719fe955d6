/*
 * Drives MainActivity's permission handling and page plumbing through its bridge and
 * WebChromeClient. It covers runtime requests and their report back to the page, and the switch to
 * app settings after a denied mic. It also covers permission extras sent from the floating pet,
 * media grants by origin, and the overlay permission round trip that starts PetService.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PetTestBase {
    static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * A fake WebView request that always asks for audio capture and records whether it was granted
     * or denied. A null origin stays null instead of being parsed.
     */
    static class Request extends PermissionRequest {
        final Uri origin; String[] granted; boolean denied;
        Request(String origin) { this.origin = origin == null ? null : Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test public void permissionsAreAskedAndTheirResultsReachThePage() {
        MainActivity a = launch();
        // Bridge calls are posted, so idle(0) runs them before the assertions.
        a.bridge.requestContacts();
        idle(0);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Code 3 is the contacts request code. Its result makes the activity tell the page through
        // onPerm.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{GRANTED});
        assertEquals("window.onPerm&&onPerm()", js(a.web));
        assertTrue(a.bridge.perms().contains("\"contacts\":true"));
        assertTrue(a.bridge.perms().contains("\"calllog\":false"));

        a.bridge.openUsage();
        idle(0);
        // openUsage opens the system usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void aDeniedMicWithoutRationaleOpensTheAppSettings() {
        MainActivity a = launch();
        assertTrue(asks(a));
        // One denial of request code 2, the mic request.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{DENIED});
        // While the system reports that a rationale should be shown, the dialog is still
        // requested.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(asks(a));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // Drains the activities started so far, so the next read returns only what requestMic
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {}
        // After a denial with no rationale, requestMic opens this app's details page instead of
        // asking.
        assertFalse(asks(a));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // a grant resets the count: the dialog is asked for again
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED});
        assertTrue(asks(a));
    }

    // True when requestMic asks for the permission rather than opening the settings.
    static boolean asks(MainActivity a) {
        // Compares by identity, so a new request object means a new ask.
        Object before = shadowOf(a).getLastRequestedPermission();
        a.bridge.requestMic();
        idle(0);
        return shadowOf(a).getLastRequestedPermission() != before;
    }

    @Test public void extrasFromTheFloatingPetAskOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A service cannot show the permission dialog, so the floating pet's request comes out as
        // an activity intent, which is handed to MainActivity as a new intent.
        startPet(null).bridge.requestCallLog();
        idle(0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        c.newIntent(sent);
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The extra is removed once used, so re-delivering the same intent does not ask again.
        assertFalse(c.get().getIntent().hasExtra("calllog"));
        c.get().onNewIntent(new Intent(app, MainActivity.class).putExtra("contacts", true));
        assertEquals(3, shadowOf(c.get()).getLastRequestedPermission().requestCode);
        // Neither the re-delivered intent nor a plain one makes a newer request. The last request
        // is still the contacts one, code 3.
        c.get().onNewIntent(c.get().getIntent());
        c.get().onNewIntent(new Intent(app, MainActivity.class));
        assertEquals(3, shadowOf(c.get()).getLastRequestedPermission().requestCode);
    }

    @Test public void thePagesMediaRequestsAreGrantedToItsFileOrigin() {
        MainActivity a = launch();
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Request page = new Request("file:///android_asset/pet.html");
        chrome.onPermissionRequest(page);
        // Only the page's own asset origin is given the mic.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, page.granted);
    }

    @Test public void otherOriginsAreDenied() {
        WebChromeClient chrome = shadowOf(launch().web).getWebChromeClient();
        // A foreign origin and a missing origin are both denied.
        for (String origin : new String[]{"https://example.org/", null}) {
            Request other = new Request(origin);
            chrome.onPermissionRequest(other);
            assertTrue(other.denied);
            assertNull(other.granted);
        }
    }

    @Test public void floatingWaitsForOverlayPermissionThenStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Without overlay permission, startOverlay sends the user to the overlay settings screen.
        assertFalse(c.get().bridge.overlay());
        c.get().bridge.startOverlay();
        idle(0);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // Returning to the activity without the permission starts nothing.
        c.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the next resume starts PetService, and its intent
        // resolves to a declared service.
        c.pause().resume();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PetService.class.getName(), started.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        // The pending start is used once, so a further resume starts nothing.
        c.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        c.get().bridge.stopOverlay();
        idle(0);
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
