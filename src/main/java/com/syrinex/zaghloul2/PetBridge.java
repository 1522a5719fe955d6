/*
 * Connects the pet page's script to the app in both directions. Page calls arrive off the main
 * thread. Most are posted through one main-looper Handler to the Host, while overlay() and the
 * permission, wake and stats calls run on the calling thread. Events go back to the page through
 * js(), fed by a WakeService broadcast receiver registered in the constructor and by download
 * state callbacks. destroy() releases that receiver and stops any later script from reaching the
 * page.
 */
package com.syrinex.zaghloul2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

// The page's "Android" object. Both hosts (MainActivity, PetService) implement Host; the page's
// calls arrive on the web view's thread and are run on the main thread.
public class PetBridge {
    /**
     * Each page action maps to the Host method of the same name. openUsage and setExpanded have
     * empty defaults, so a host without those features need not implement them.
     */
    public interface Host {
        void startOverlay();
        void stopOverlay();
        void sleep();
        void quit();
        boolean overlay();
        void dragBy(int dx, int dy);
        void setPark(boolean p);
        void goPlace(String name);
        void requestMic();
        void requestContacts();
        void requestCallLog();
        default void openUsage() {}
        default void setExpanded(boolean v) {}
    }

    // Set by PetService.wake(); the page reads and clears it through woke().
    static boolean woke;
    // When the pet last sent the user to another app; poll() does not count a switch soon after.
    static long ytAt;
    /**
     * Set by each constructor so that killNative can stop WakeService without a bridge instance.
     * It is null until the first bridge is built.
     */
    static Context app;

    final Context ctx;
    final Host host;
    /**
     * Cleared by destroy(). js() and prefsChanged read it when their posted work runs, not when it
     * is posted.
     */
    WebView web;
    BroadcastReceiver rx;
    /**
     * Posting every action through this one main-looper Handler keeps the actions on the main
     * thread and in the order the page made them.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Turns on script and DOM storage and lets media play without a user tap.
     */
    static void setup(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
    }

    PetBridge(Context ctx, WebView web, Host host) {
        this.ctx = ctx; this.web = web; this.host = host;
        // The application context is stored rather than the given one, so the static reference
        // does not hold an activity host.
        app = ctx.getApplicationContext();
        // WakeService reports a voice wake or a failure to the page.
        rx = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
            // The filter admits only HIT and FAIL, so any other action is a failure. Each handler
            // name is guarded with &&, so a page that lacks it ignores the event.
            js(WakeService.HIT.equals(i.getAction()) ? "window.onWakeHit&&onWakeHit()" : "window.onWakeFail&&onWakeFail()");
        }};
        IntentFilter f = new IntentFilter(WakeService.HIT);
        f.addAction(WakeService.FAIL);
        // The export flag exists from Android 13, where NOT_EXPORTED keeps other apps from
        // delivering to this receiver. Older releases take the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED);
        else ctx.registerReceiver(rx, f);
    }

    // Runs a script in the page on the main thread; nothing once destroyed.
    void js(final String s) {
        // The null check runs when the script executes, so a script queued before destroy() but
        // run after it is dropped.
        Runnable r = () -> { if (web != null) web.evaluateJavascript(s, null); };
        // WebView must be used on the main thread. On that thread the script runs at once; from
        // any other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else h.post(r);
    }

    // Safe to call twice: the receiver is unregistered once.
    void destroy() {
        // Unregistering a receiver that is not registered throws, so the failure is swallowed.
        // Nulling rx makes a second call skip this step.
        if (rx != null) { try { ctx.unregisterReceiver(rx); } catch (Exception e) {} rx = null; }
        web = null;
    }

    // Stops WakeService, the native wake listener, if one runs.
    static void killNative() {
        if (app != null) app.stopService(new Intent(app, WakeService.class));
    }

    private boolean has(String perm) { return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }

    @JavascriptInterface public void startOverlay() { h.post(host::startOverlay); }
    @JavascriptInterface public void stopOverlay() { h.post(host::stopOverlay); }
    @JavascriptInterface public void sleep() { h.post(host::sleep); }
    @JavascriptInterface public void quit() { h.post(host::quit); }
    /**
     * Unlike the other actions, this runs on the page's thread and returns the host's answer
     * directly.
     */
    @JavascriptInterface public boolean overlay() { return host.overlay(); }
    @JavascriptInterface public void dragBy(int dx, int dy) { h.post(() -> host.dragBy(dx, dy)); }
    @JavascriptInterface public void setPark(boolean p) { h.post(() -> host.setPark(p)); }
    @JavascriptInterface public void goPlace(String name) { h.post(() -> host.goPlace(name)); }
    @JavascriptInterface public void requestMic() { h.post(host::requestMic); }
    @JavascriptInterface public void requestContacts() { h.post(host::requestContacts); }
    @JavascriptInterface public void requestCallLog() { h.post(host::requestCallLog); }
    @JavascriptInterface public void openUsage() { h.post(host::openUsage); }
    @JavascriptInterface public void setExpanded(boolean v) { h.post(() -> host.setExpanded(v)); }

    /**
     * The JSON is built by hand with each value a bare boolean, giving for example
     * {"mic":true,"contacts":false,"calllog":false,"overlay":true,"usage":false}.
     */
    @JavascriptInterface public String perms() {
        return "{\"mic\":" + has(Manifest.permission.RECORD_AUDIO) + ",\"contacts\":" + has(Manifest.permission.READ_CONTACTS)
            + ",\"calllog\":" + has(Manifest.permission.READ_CALL_LOG)
            + ",\"overlay\":" + android.provider.Settings.canDrawOverlays(ctx)
            + ",\"usage\":" + PetService.usageGranted(ctx) + "}";
    }
    /**
     * Reads and clears the flag in one call, so the page sees each wake once.
     */
    @JavascriptInterface public boolean woke() { boolean w = woke; woke = false; return w; }
    @JavascriptInterface public String wakeStats() { return WakeStats.json(ctx); }
    @JavascriptInterface public void wakeListen(boolean on) {
        // START or STOP is sent as the intent action. An exception from starting the service is
        // dropped, and the page gets no result either way.
        try { ctx.startService(new Intent(ctx, WakeService.class).setAction(on ? "START" : "STOP")); } catch (Exception e) {}
    }
    @JavascriptInterface public void wakeDownload() {
        WakeEngine.download(ctx, new WakeEngine.CB() {
            public void onWake() {}
            // JSONObject.quote turns the state into one JavaScript string literal, whatever
            // characters it holds. onWake does nothing here.
            public void onState(String state) { js("window.onWakeState&&onWakeState(" + JSONObject.quote(state) + ")"); }
        });
    }
    /**
     * Runs on the main thread and passes whichever web view is current when it runs.
     */
    @JavascriptInterface public void prefsChanged() { h.post(() -> PetService.pushPrefs(web)); }
}
