package com.syrinex.zaghloul2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MainActivity extends Activity implements PetBridge.Host {
    WebView web; PetBridge bridge;
    static MainActivity inst; // the live activity; cleared in onDestroy
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        inst = this;
        // Volume keys control the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Clear the dead flag set by quit(), and delete leftover update APKs
        // from the cache.
        getSharedPreferences("zag", MODE_PRIVATE).edit().putBoolean("dead", false).commit();
        // listFiles() can return null for an unreadable cache dir. The catch covers that as well
        // as failed deletes.
        try { for (java.io.File f : getCacheDir().listFiles())
            if (f.getName().endsWith(".apk")) f.delete(); } catch (Exception e) {}
        // Keep the screen on.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // One web view hosts the pet; the bridge is exposed to the page as "Android".
        PetBridge.setup(web = new WebView(this));
        bridge = new PetBridge(this, web, this);
        // The bridge is registered before loadPet, so the page can reach "Android" from its first
        // load.
        web.addJavascriptInterface(bridge, "Android");
        // Stop the overlay service if it is still sleeping or running.
        if (PetService.sleeping || PetService.running)
            try { stopService(new Intent(this, PetService.class)); } catch (Exception e) {}
        setContentView(web);
        loadPet(web, "full");
        // Request codes: 1 is the startup batch, 2 is a mic retry, 3 is contacts and 4 is call
        // log. The result handler ignores the code and reads each permission name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO}, 1);
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }
    int micDeniedCount = 0;
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // A mic denial raises the count and a mic grant resets it to 0. Permissions missing from
        // the result leave it unchanged.
        for (int i = 0; i < perms.length; i++)
            if (Manifest.permission.RECORD_AUDIO.equals(perms[i]) && res[i] != PackageManager.PERMISSION_GRANTED) micDeniedCount++;
            else if (Manifest.permission.RECORD_AUDIO.equals(perms[i])) micDeniedCount = 0;
        web.evaluateJavascript("window.onPerm&&onPerm()", null); // let the page react to permission changes
    }
    @Override public void requestMic() {
        // Once denied without a rationale the dialog no longer shows: go to settings instead.
        if (micDeniedCount >= 1 && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) { openAppSettings(); return; }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
    }
    public void openAppSettings() { // escape hatch for a permanently denied mic
        try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName()))); } catch (Exception e) {}
    }
    @Override public void openUsage() { // open the usage-access settings
        try { startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)); } catch (Exception e) {}
    }
    /**
     * wantOverlay is cleared before startOverlay, so a return from settings starts the overlay
     * only once. If permission is still missing, the flag stays set.
     */
    @Override protected void onResume() { super.onResume(); bridge.js("window.onPerm&&onPerm()"); PetService.hide(true); web.evaluateJavascript("window.setActive&&setActive(true)", null); if (wantOverlay && android.provider.Settings.canDrawOverlays(this)) { wantOverlay = false; startOverlay(); } }
    @Override protected void onPause() { super.onPause(); web.evaluateJavascript("window.setActive&&setActive(false)", null); if (PetService.running) PetService.hide(false); }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Clear inst only if it still points here, since a newer activity may already have
        // replaced it.
        if (inst == this) inst = null;
        bridge.destroy();
        killWeb();
    }
    // Stop the page's live session and tear down the web view.
    void killWeb() {
        try {
            // Ask the page to stop its live session before pausing and blanking the view.
            // destroy() comes last because the view must not be used after it.
            web.evaluateJavascript("try{liveStop()}catch(e){}", null);
            web.onPause(); web.pauseTimers();
            web.loadUrl("about:blank");
            web.removeAllViews(); web.destroy();
        } catch (Exception e) {}
    }
    @Override public void sleep() {
        // Start the service in sleep mode first; only finish if that succeeded.
        try { startForegroundService(new Intent(this, PetService.class).setAction("SLEEP")); } catch (Exception e) { return; }
        try { bridge.destroy(); } catch (Exception e) {}
        killWeb();
        finishAndRemoveTask();
    }
    @Override public void quit() {
        // Blank the webview before dying.
        try { web.setVisibility(android.view.View.INVISIBLE); } catch (Exception e) {}
        try { overridePendingTransition(0, 0); } catch (Exception e) {}
        // Mark the app dead synchronously.
        getSharedPreferences("zag", MODE_PRIVATE).edit().putBoolean("dead", true).commit();
        try { stopService(new Intent(this, PetService.class)); } catch (Exception e) {}
        // Cancel all of our notifications.
        try { ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll(); } catch (Exception e) {}
        finishAndRemoveTask();
        // Kill the process shortly after the task is removed.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            () -> android.os.Process.killProcess(android.os.Process.myPid()), 700);
    }
    // Host overlay callbacks; the activity itself is never the overlay.
    @Override public void stopOverlay() { stopService(new Intent(this, PetService.class)); }
    /**
     * The activity always reports that it is not the overlay, and dragBy does nothing here.
     */
    @Override public boolean overlay() { return false; }
    @Override public void dragBy(int dx, int dy) {}
    boolean wantOverlay;
    @Override public void startOverlay() {
        // Without overlay permission, send the user to settings and remember the request. onResume
        // starts the overlay on return.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            wantOverlay = true;
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:" + getPackageName())));
            return;
        }
        startForegroundService(new Intent(this, PetService.class));
        // This moves the whole task back without finishing the activity.
        moveTaskToBack(true);
    }
    /**
     * These calls are forwarded only while the service instance exists. Otherwise they are
     * dropped.
     */
    @Override public void setPark(boolean p) { if (PetService.inst != null) PetService.inst.setPark(p); }
    @Override public void goPlace(String name) { if (PetService.inst != null) PetService.inst.goPlace(name); }
    // Runtime permission requests; results land in onRequestPermissionsResult -> onPerm.
    @Override public void requestContacts() { requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3); }
    @Override public void requestCallLog() { requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 4); }
    // Extras are one-shot: consume them before requesting.
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (i != null && i.getBooleanExtra("contacts", false)) { i.removeExtra("contacts"); requestContacts(); }
        if (i != null && i.getBooleanExtra("calllog", false)) { i.removeExtra("calllog"); requestCallLog(); }
    }
    public static void loadPet(WebView w, String mode) {
        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(android.webkit.PermissionRequest r) {
                String origin = String.valueOf(r.getOrigin());
                // Only file: origins, here the bundled pet.html, are granted the requested
                // resources. A null origin becomes "null" and is denied.
                if (origin.startsWith("file:")) r.grant(r.getResources()); else r.deny();
            }
        });
        w.loadUrl("file:///android_asset/pet.html?mode=" + mode);
    }
}
