package com.syrinex.zaghloul2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * The floating "belly pet" overlay: window management, the hide engine,
 * roaming, throwing and touch handling. No Activity coupling; everything
 * the Activity must do goes through {@link Host}.
 *
 * Coordinates are relative to the inset-adjusted usable area (status bar,
 * nav bar, cutout) and are recomputed on configuration changes / rotation.
 * All shared state is touched on the main thread only.
 */
public final class OverlayController {

    /** The Activity-facing contract. Methods are called on the main thread. */
    public interface Host {
        void onSpeakRequested();
        void onSleepFromBelly();
        void onMicFromBelly();
        /** The kill button of the long-press menu. */
        void onQuickKill();
        /** Single tap on the pet. */
        void onTap();
        /** Usage access is off but hidden apps exist. Called once per controller. */
        void onUsageAccessNeeded();
        /** Run a script in the avatar scene; the scripts are self-guarded (try{...}catch{}). */
        void runJs(String script);
        /** True while a phone call is in progress. Must not throw; called
         *  from the watchdog on the main thread. */
        default boolean inCall() { return false; }
        /** The overlay permission was taken away. */
        void onPermissionLost();
        /** The overlay permission is back; the pet re-evaluates visibility. */
        void onPermissionRestored();
    }

    /** Where the pet is parked when pinned. */
    public enum Place { TOP_LEFT, TOP_CENTER, TOP_RIGHT, LEFT, RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, HERE }

    private static final String PREFS = "zag_overlay";
    private static final long CLING_PEEK_PCT = 35;   // % of the pet width allowed past the screen edge

    /**
     * Hide-reason bits. The pet is shown iff the mask is 0 (and the overlay
     * permission is granted). Reasons can coexist; every producer sets or
     * clears only its own bit.
     */
    public static final int R_USER = 1;       // the master toggle
    public static final int R_APP = 2;        // a hidden app is in front
    public static final int R_LOCK = 4;       // screen off / keyguard
    public static final int R_CALL = 8;       // phone call in progress
    public static final int R_ACTIVITY = 16;  // the app's Activity is in front
    public static final int R_PERM = 32;      // overlay permission lapsed

    // ---- Hiding engine --------------------------------------------------
    /** Usage-poll cadence. */
    private static final long USAGE_POLL_MS = 700;
    /** The watchdog: re-sync visibility from ground truth even if an event
     *  was missed. */
    private static final long WATCHDOG_MS = 2500;

    private final Context ctx;           // application context
    private final Host host;
    private final SharedPreferences prefs;
    private Art art;

    private PetFrame frame;
    private BellyView belly;
    private BubbleView bubble;
    private WebView web;                 // optional, the shared avatar scene
    private WindowManager wm;
    private WindowManager.LayoutParams lp;    // frame
    private WindowManager.LayoutParams blp;   // bubble

    private float density = 1f;
    private int pw;                      // pet width, px (normal/expanded)
    private int ph;
    private boolean expanded;
    private float x, y;                  // top-left, px, current
    private Rect safe = new Rect();      // usable area (inset adjusted)
    private int sw, sh;                  // full display size

    private boolean frameAdded;
    private boolean bubbleAdded;
    private boolean started;
    private boolean destroyed;

    // motion state
    private boolean dragging;
    private ValueAnimator glide;
    private FlingRunner fling;
    private final Handler h = new Handler(Looper.getMainLooper()); // ALL debounces/timers

    private boolean visibleNow;          // the frame is actually on screen

    // ---- Hiding engine state (main thread only) ---------------------------
    private int hideMask;                // the Rxxx bits above
    private boolean permLost;
    private Runnable showDebounce;       // show only after a short dwell
    private ComponentCallbacks cfgCb;
    private BroadcastReceiver screenRx;
    private final Runnable expandOff = new Runnable() { @Override public void run() {
        try { setExpanded(false); } catch (Throwable ignored) {}
    }};
    private final Runnable watchdog = new Runnable() { @Override public void run() {
        try {
            if (!started || destroyed) return;
            // Ground-truth resync: a dropped broadcast or a missed call
            // transition must never leave the pet on the wrong side.
            android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as interactive.
            boolean interactive = pm == null || pm.isInteractive();
            // Call detection has two sources: the host's inCall(), or the default dialer in front
            // (and not also the home app). A throw from either counts as no call, so a failing
            // probe clears R_CALL rather than keeping the pet hidden.
            boolean callNow; try { callNow = host.inCall() || (curPkg.length() > 0 && curPkg.equals(dialerPkg) && !curPkg.equals(homePkg)); } catch (Throwable t) { callNow = false; }
            int before = hideMask;
            if (callNow) hideMask |= R_CALL; else hideMask &= ~R_CALL;
            int rot = ctx.getResources().getConfiguration().orientation;
            // Rotation is also detected here, in case the configuration callback was missed.
            if (rot != lastRotation) { lastRotation = rot; recomputeBounds(true); applyPos(true); }
            boolean detached = hideMask == 0 && (frame == null || !frameAdded || !frame.isAttachedToWindow());
            // Evaluate runs only when something changed: the call bit flipped, the pet should show
            // but its window is gone, or the permission state differs from the cached permLost.
            // Otherwise the watchdog stays passive.
            if (before != hideMask || detached || permLost != !safeCanDraw()) evaluate("watchdog");
            // keep the visible pet inside the usable area
            if (visibleNow && interactive && lp != null && frame != null) {
                // The frame is forced back to VISIBLE whenever the pet counts as shown, and the
                // position is re-clamped to the current bounds.
                if (frame.getVisibility() != View.VISIBLE) frame.setVisibility(View.VISIBLE);
                float ox = x, oy = y;
                clampPosition();
                if (ox != x || oy != y) applyPos(true);
            }
        } catch (Throwable ignored) {}
        // Re-armed outside the try, so an exception in one pass never stops the watchdog. After
        // destroy() started is false and the loop ends.
        if (started && !destroyed) h.postDelayed(this, WATCHDOG_MS);
    }};
    private final Runnable usagePoll = new Runnable() { @Override public void run() {
        try { pollForeground(); } catch (Throwable ignored) {}
        if (started && !destroyed) h.postDelayed(this, USAGE_POLL_MS);
    }};
    private final Set<String> hiddenApps = new HashSet<>();
    private String curPkg = "";          // current foreground package (poll state)
    private long lastUsageQuery;
    private int lastRotation = -1;
    private String homePkg = "", dialerPkg = "";
    private boolean usageNagged;         // one offer per controller

    private boolean wantShown = true;    // master user preference (R_USER)
    private Place pinPlace = Place.RIGHT;
    private boolean roamEnabled = true;
    private final Random rnd = new Random();
    // state mirrors pushed from JS
    private String asmState = "idle";
    private String mood = "";            // e.g. "" | "calm" | "jealous"
    /**
     * Example: pw = 275 px (100 dp at density 2.75) gives 96.25 px of the pet allowed past the
     * screen edge.
     */
    private float peekPx() { return pw * CLING_PEEK_PCT / 100f; }

    private long pauseRoamUntil;
    private boolean clingSide;
    private int clingDir;                // -1 left, 1 right

    // ---------------------------------------------------------------- API

    public OverlayController(Context appCtx, Host host) {
        this.ctx = appCtx.getApplicationContext();
        this.host = host;
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.density = ctx.getResources().getDisplayMetrics().density;
        this.art = new Art(density);
        loadPrefs();
    }

    /** Install the one shared WebView (the avatar scene) into the pet. */
    public void attachWebView(final WebView w) {
        post(new Runnable() { @Override public void run() {
            web = w;
            // The view is added at index 0, under the belly view, so the buttons draw on top of
            // the scene. An already parented view is left where it is.
            if (frame != null && web != null && web.getParent() == null)
                frame.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }});
    }

    /** Take the shared WebView out of the pet. */
    public void detachWebView() {
        post(new Runnable() { @Override public void run() {
            try { if (frame != null && web != null && web.getParent() == frame) frame.removeView(web); } catch (Throwable ignored) {}
            web = null;
        }});
    }

    /** Begin: build geometry, register receivers, start the timers.
     *  Visibility itself is decided and applied by evaluate(). Idempotent. */
    public void start() {
        post(new Runnable() { @Override public void run() {
            // started is set at once, so a second start() is a no-op.
            if (started || destroyed) return;
            started = true;
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            resolveHomeAndDialer();
            registerReceivers();
            recomputeBounds(true);
            // The timers are staggered, and the first roam decision comes 4 s after start.
            h.postDelayed(watchdog, WATCHDOG_MS);
            h.postDelayed(usagePoll, USAGE_POLL_MS);
            h.postDelayed(roamTick, 4000L);
            evaluate("start");
        }});
    }

    /** Reset the pet after an error: collapse, back to idle/calm, and ask the
     *  scene to repair itself. */
    public void repair() {
        post(new Runnable() { @Override public void run() {
            // Each step that can fail has its own try so one failure does not skip the rest.
            try { h.removeCallbacks(expandOff); } catch (Throwable ignored) {}
            try { if (expanded) setExpanded(false); } catch (Throwable ignored) {}
            asmState = "idle";
            mood = "calm";
            // ask the scene to reset; its reset is self-guarded
            try { host.runJs("try{window.__repair&&window.__repair()}catch(e){}"); } catch (Throwable ignored) {}
        }});
    }

    /** Tear down: timers, motion, receivers, windows. */
    public void destroy() {
        post(new Runnable() { @Override public void run() {
            destroyed = true;
            started = false;
            // All pending callbacks go, including the watchdog and poll; started = false keeps
            // them from re-arming.
            h.removeCallbacksAndMessages(null);
            cancelMotion();
            unregisterReceivers();
            removeWindows();
        }});
    }

    /** Master toggle. Stored; visibility follows the whole hide engine. */
    public void setShown(final boolean shown) {
        post(new Runnable() { @Override public void run() {
            wantShown = shown;
            prefs.edit().putBoolean("shown", shown).apply();
            if (shown) hideMask &= ~R_USER; else hideMask |= R_USER;
            evaluate("setShown");
        }});
    }

    public boolean isVisible() { return visibleNow; }

    /** The Activity came to front (hides the pet) or left it (clears only
     *  the Activity bit and forgets the foreground package). */
    public void setActivityInFront(final boolean inFront) {
        post(new Runnable() { @Override public void run() {
            if (inFront) hideMask |= R_ACTIVITY; else hideMask &= ~R_ACTIVITY;
            if (!inFront) curPkg = "";   // force a fresh event diff
            evaluate("activity");
        }});
    }

    /** State push from the Activity (idle/playing/sleeping/...). "sleeping"
     *  shows the sleep badge; "playing" shows the belly buttons and stops
     *  roaming and the bubble. */
    public void setAsmState(final String state) {
        post(new Runnable() { @Override public void run() {
            String s = state == null ? "idle" : state;
            // A repeated state is ignored entirely, with no emit and no evaluate.
            if (s.equals(asmState)) return;
            asmState = s;
            if (belly != null) belly.setSleep("sleeping".equals(s));
            boolean playing = "playing".equals(s);
            if (belly != null) belly.setShown(playing);
            if (playing) { cancelRoamMotion(); closeBubble(); }
            emit("state", "{\"asm\":" + JSONObject.quote(s) + "}");
            evaluate("asm");
        }});
    }

    /** Mood pushed from the Activity; "jealous" changes how taps, drags and
     *  long-presses are handled. */
    public void setMood(final String m) { post(new Runnable() { @Override public void run() { mood = m == null ? "" : m; } }); }

    /** Pin the pet to a slot on screen and stop it from wandering.
     *  `place` null = right edge; HERE keeps the current spot. */
    public void pin(final Place place) {
        post(new Runnable() { @Override public void run() {
            pinned = true;
            pinPlace = place == null ? Place.RIGHT : place;
            cancelMotion();
            // A named slot is reached by a 900 ms glide that saves the position at its end.
            if (pinPlace == Place.HERE) savePos(); else glideTo(pinTarget(pinPlace), 900, true);  // HERE keeps the user's chosen spot exactly
            prefs.edit().putBoolean("pinned", true).putString("place", pinPlace.name()).apply();
            emit("pinned", "{\"pinned\":true,\"place\":" + JSONObject.quote(pinPlace.name()) + "}");
        }});
    }
    public void unpin() { post(new Runnable() { @Override public void run() {
        pinned = false;
        prefs.edit().putBoolean("pinned", false).apply();
        // Clearing the pause lets roaming resume on the next tick.
        pauseRoamUntil = 0;
        emit("pinned", "{\"pinned\":false}");
    }}); }
    public boolean isPinned() { return pinned; }
    private boolean pinned;
    public static Place placeFromName(String n) {
        if (n == null) return Place.RIGHT;
        // Matching ignores case, surrounding space and '_' versus '-'. "top" and "bottom" are
        // accepted as aliases, and anything unknown means RIGHT.
        String s = n.trim().toLowerCase().replace('_', '-');
        if (s.equals("top-left")) return Place.TOP_LEFT;
        if (s.equals("top-right")) return Place.TOP_RIGHT;
        if (s.equals("top-center") || s.equals("top")) return Place.TOP_CENTER;
        if (s.equals("bottom-left")) return Place.BOTTOM_LEFT;
        if (s.equals("bottom-right") || s.equals("bottom")) return Place.BOTTOM_RIGHT;
        if (s.equals("left")) return Place.LEFT;
        if (s.equals("here")) return Place.HERE;
        return Place.RIGHT;
    }

    /** Allow/forbid roaming entirely. */
    public void setRoaming(final boolean on) {
        post(new Runnable() { @Override public void run() {
            roamEnabled = on;
            prefs.edit().putBoolean("roam", on).apply();
        }});
    }

    /** Replace the set of apps in front of which the pet hides. */
    public void setHiddenApps(final Set<String> pkgs) {
        post(new Runnable() { @Override public void run() {
            hiddenApps.clear();
            if (pkgs != null) {
                for (String p : pkgs) if (p != null && p.length() > 0) hiddenApps.add(p);
            }
            saveHiddenApps();
            // Clearing the poll state makes the next poll re-read the last 30 minutes and reapply
            // the new set.
            curPkg = ""; lastUsageQuery = 0;
        }});
    }

    public void addHiddenApp(final String pkg) {
        post(new Runnable() { @Override public void run() {
            if (pkg != null && pkg.length() > 0) {
                hiddenApps.add(pkg);
                saveHiddenApps();
                curPkg = ""; lastUsageQuery = 0;
            }
        }});
    }

    public void removeHiddenApp(final String pkg) {
        post(new Runnable() { @Override public void run() {
            // A null or absent package is tolerated; the set is saved and the poll reset anyway.
            hiddenApps.remove(pkg);
            saveHiddenApps();
            curPkg = ""; lastUsageQuery = 0;
        }});
    }

    /**
     * This reads the saved prefs, not the live set, and returns a sorted copy.
     */
    public Set<String> getHiddenApps() { return new TreeSet<>(prefs.getStringSet("hidden_apps", Collections.<String>emptySet())); }

    public String currentForegroundPackage() { return curPkg; }

    /** Caption bubble above the pet; hides after ttlMs (default 4 s, max 15 s). */
    public void showCaption(final String text, final long ttlMs) {
        post(new Runnable() { @Override public void run() {
            // Captions are dropped while the pet is hidden.
            if (text == null || text.trim().length() == 0 || !visibleNow) return;
            if (bubble != null && bubble.menuOpen) return;   // never talk over the menu
            ensureBubble();
            bubble.setCaption(text.trim());
            bubble.setVisibility(View.VISIBLE);
            layoutBubble();
            h.removeCallbacks(captionOff);
            // A non-positive ttl means 4 s, and any ttl is capped at 15 s. A new caption restarts
            // the timer.
            h.postDelayed(captionOff, ttlMs <= 0 ? 4000 : Math.min(ttlMs, 15000));
        }});
    }

    /** Belly button layout measured by the Activity: x of the mic and sleep
     *  buttons and their y as fractions of the view, radius as a fraction of
     *  its width. */
    public void setBellyLive(final float micXf, final float sleepXf, final float yf, final float radiusWf) {
        post(new Runnable() { @Override public void run() { if (belly != null) belly.setLive(micXf, sleepXf, yf, radiusWf); } });
    }

    /** Normal/expanded window size. A true argument only collapses an
     *  already expanded pet. */
    public void setExpanded(final boolean on) {
        if (on) {
            if (expanded) setExpanded(false);
            return;
        }
        post(new Runnable() { @Override public void run() {
            if (expanded == on) return;
            expanded = on;
            // Normal size is 100 × 145 dp, expanded 220 × 352 dp.
            pw = dp(on ? 220 : 100);
            ph = dp(on ? 352 : 145);
            // auto-collapse after 25 s
            h.removeCallbacks(expandOff);
            if (on) h.postDelayed(expandOff, 25000);
            if (lp != null) { lp.width = pw; lp.height = ph; }
            // A new size moves maxX and maxY, so the position is clamped again and pushed.
            clampPosition();
            applyPos(true);
        }});
    }

    // -------------------------------------------------------- looper guard

    private void post(Runnable r) {
        // On the main thread the runnable runs inline, right now; from any other thread it is
        // queued on the main handler. Either way a throw is swallowed, so every public API call is
        // fire-and-forget.
        if (Looper.myLooper() == Looper.getMainLooper()) { try { r.run(); } catch (Throwable ignored) {} }
        else h.post(guarded(r));
    }
    private Runnable guarded(final Runnable r) {
        return new Runnable() { @Override public void run() { try { r.run(); } catch (Throwable ignored) {} } };
    }

    /**
     * The result is rounded to whole pixels.
     */
    private int dp(float v) { return Math.round(v * density); }

    /** 15sp-like text size, font scale limited to 0.85..1.3. */
    private float textPx() {
        float scale = 1f;
        try { scale = ctx.getResources().getConfiguration().fontScale; } catch (Throwable ignored) {}
        // Example: density 2.75 and font scale 1.5, limited to 1.3, give 2.75 × 15 × 1.3 ≈ 53.6
        // px.
        return density * 15f * Math.max(0.85f, Math.min(1.3f, scale));
    }

    // ---- Widget & pet art ----------

    static final class Art {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        Art(float density) { this.density = density; label.setColor(0xFF1B1B1F); label.setTextAlign(Paint.Align.CENTER); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeJoin(Paint.Join.ROUND); glyph.setStyle(Paint.Style.FILL); }
        float dp(float v) { return v * density; }

        /**
         * The crescent is a circle minus a smaller circle offset up and to the right.
         */
        Path crescent(float cx,float cy,float s){ Path a=new Path(),b=new Path(),r=new Path(); a.addCircle(cx,cy,s,Path.Direction.CW); b.addCircle(cx+0.55f*s,cy-0.35f*s,s*0.85f,Path.Direction.CW); r.op(a,b,Path.Op.DIFFERENCE); return r; }

        void sleepBadge(Canvas c,float w,float hgt){ float cx=w*0.5f,cy=hgt*0.58f,s=dp(30); fill.setColor(0x55000000); c.drawCircle(cx,cy+dp(2),s+dp(2),fill); fill.setColor(0xFF2B2F6B); c.drawCircle(cx,cy,s,fill); stroke.setColor(0xFFFFFFFF); stroke.setStrokeWidth(dp(2)); c.drawCircle(cx,cy,s-dp(1.5f),stroke); glyph.setColor(0xFFFFE08A); c.drawPath(crescent(cx-dp(3),cy+dp(2),dp(16)),glyph); stroke.setColor(0xFFFFFFFF); stroke.setStrokeWidth(dp(1.8f)); float zx=cx+dp(8),zy=cy-dp(14); c.drawLine(zx,zy,zx+dp(8),zy,stroke); c.drawLine(zx+dp(8),zy,zx,zy+dp(8),stroke); c.drawLine(zx,zy+dp(8),zx+dp(8),zy+dp(8),stroke); }

        void bellyButton(Canvas c,int i,float cx,float cy,float d){ fill.setColor(0x44000000); c.drawCircle(cx,cy+dp(1.5f),d+dp(1),fill); fill.setColor(i==0?0xFFFFC93C:0xFF6C63FF); c.drawCircle(cx,cy,d,fill); stroke.setColor(0x33000000); stroke.setStrokeWidth(dp(1)); c.drawCircle(cx,cy,d+dp(.5f),stroke); stroke.setColor(0xFFFFFFFF); stroke.setStrokeWidth(dp(1.6f)); c.drawCircle(cx,cy,d-dp(1),stroke); float s=d/dp(17); if(i==0) mic(c,cx,cy,s,0xFF3A2A00); else moon(c,cx,cy,s); }
        void mic(Canvas c,float cx,float cy,float s,int color){ glyph.setColor(color); c.drawRoundRect(new RectF(cx-dp(3.2f)*s,cy-dp(8)*s,cx+dp(3.2f)*s,cy+dp(2.5f)*s),dp(3.2f)*s,dp(3.2f)*s,glyph); stroke.setColor(color); stroke.setStrokeWidth(dp(1.8f)*s); c.drawArc(new RectF(cx-dp(6)*s,cy-dp(5)*s,cx+dp(6)*s,cy+dp(6)*s),20,140,false,stroke); c.drawLine(cx,cy+dp(6)*s,cx,cy+dp(9)*s,stroke); c.drawLine(cx-dp(3)*s,cy+dp(9)*s,cx+dp(3)*s,cy+dp(9)*s,stroke); }
        void moon(Canvas c,float cx,float cy,float s){ glyph.setColor(0xFFFFFFFF); c.drawPath(crescent(cx-dp(1.5f)*s,cy+dp(1)*s,dp(9)*s),glyph); }

        static final String[] LABELS = {"كلّمه","نوّمه","ثبّته","اقفل"};
        static final String UNPIN_LABEL = "حرّره";
        static final float MENU_W_DP = 204, MENU_H_DP = 82;

        /**
         * Button centres are at 33, 79, 125 and 171 dp. The last reaches 194 dp, leaving 10 dp
         * inside the 204 dp menu.
         */
        float menuBx(int i){ return dp(10)+dp(23)+i*dp(46); }
        /**
         * When the tail is on top, the 10 dp tail strip pushes the row down by the same amount.
         */
        float menuBy(boolean tailUp){ return (tailUp?dp(10):0)+dp(27); }

        /**
         * The tail tip stays at least 20 dp from either side so it never lands on the 18 dp
         * rounded corners.
         */
        void bubbleShape(Canvas c,float w,float hgt,boolean tailUp,float tipX){ float top=tailUp?dp(10):0,bot=hgt-(tailUp?0:dp(10)); RectF r=new RectF(0,top,w,bot); fill.setColor(0xF5FFFFFF); c.drawRoundRect(r,dp(18),dp(18),fill); stroke.setColor(0x2E000000); stroke.setStrokeWidth(dp(1)); c.drawRoundRect(r,dp(18),dp(18),stroke); float tx=Math.max(dp(20),Math.min(w-dp(20),tipX)); Path p=new Path(); if(tailUp){ p.moveTo(tx-dp(8),top+1); p.lineTo(tx,0); p.lineTo(tx+dp(8),top+1); } else { p.moveTo(tx-dp(8),bot-1); p.lineTo(tx,hgt); p.lineTo(tx+dp(8),bot-1); } p.close(); c.drawPath(p,fill); }

        void menuButton(Canvas c,int i,float cx,float cy,float scale,boolean pinned,float textPx){
            float d=dp(19)*scale;
            // label under the button
            label.setTextSize(textPx);
            // Button 2 shows the unpin label while pinned, and its pin glyph is slashed.
            String txt = (i==2 && pinned) ? UNPIN_LABEL : LABELS[i];
            c.drawText(txt, cx, cy+dp(19)+dp(14), label);
            int col = i==0?0xFFFFC93C : i==1?0xFF6C63FF : i==2?0xFF2BB673 : 0xFFE0405A;
            fill.setColor(col); c.drawCircle(cx,cy,d,fill);
            int icol = i==0?0xFF3A2A00 : 0xFFFFFFFF;
            stroke.setColor(icol); stroke.setStrokeWidth(dp(2)); glyph.setColor(icol);
            if(i==0) mic(c,cx,cy,scale*1.05f,icol);
            else if(i==1) moon(c,cx,cy,scale*1.1f);
            else if(i==2){ // pin; slashed when pinned (click again to unpin)
                Path pen=new Path(),head=new Path(); head.addCircle(cx,cy-dp(3),dp(6),Path.Direction.CW);
                pen.moveTo(cx-dp(5),cy); pen.lineTo(cx+dp(5),cy); pen.lineTo(cx,cy+dp(9)); pen.close();
                Path pin=new Path(); pin.op(head,pen,Path.Op.UNION); c.drawPath(pin,glyph);
                fill.setColor(col); c.drawCircle(cx,cy-dp(3),dp(2.2f),fill);
                if(pinned){ stroke.setStrokeWidth(dp(2.2f)); stroke.setColor(0xFF2BB673); c.drawLine(cx-dp(9),cy+dp(8),cx+dp(9),cy-dp(10),stroke);
                    stroke.setColor(0xFFFFFFFF); stroke.setStrokeWidth(dp(1.4f)); c.drawLine(cx-dp(9),cy+dp(8),cx+dp(9),cy-dp(10),stroke); } }
            else { c.drawLine(cx-dp(6),cy-dp(6),cx+dp(6),cy+dp(6),stroke); c.drawLine(cx+dp(6),cy-dp(6),cx-dp(6),cy+dp(6),stroke); }
        }
    }

    // ------------------------------------------------------------- internals

    private void emit(String kind, String extra) {
        try {
            String js = "try{window.ovGesture&&ovGesture(" + JSONObject.quote(kind) + "," + (extra == null ? "null" : extra) + ")}catch(e){}";
            host.runJs(js);
        } catch (Throwable ignored) {}
    }

    private void loadPrefs() {
        // one-shot migration: an old "parked" flag becomes a HERE pin
        if (!prefs.contains("migrated")) {
            SharedPreferences old = ctx.getSharedPreferences("zag", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // Runs once: the "migrated" marker keeps the old "parked" flag from being read again.
            if (old.getBoolean("parked", false)) e.putBoolean("pinned", true).putString("place", Place.HERE.name());
            e.putBoolean("migrated", true).apply();
        }
        // master preference lives IN the hide mask (first evaluate shows it)
        wantShown = prefs.getBoolean("shown", true);
        if (!wantShown) hideMask |= R_USER;
        pinned = prefs.getBoolean("pinned", false);
        // An unknown stored place name falls back to RIGHT.
        try { pinPlace = Place.valueOf(prefs.getString("place", Place.RIGHT.name())); }
        catch (Throwable t) { pinPlace = Place.RIGHT; }
        roamEnabled = prefs.getBoolean("roam", true);
        hiddenApps.addAll(prefs.getStringSet("hidden_apps", Collections.<String>emptySet()));
    }

    private void saveHiddenApps() { prefs.edit().putStringSet("hidden_apps", new HashSet<String>(hiddenApps)).apply(); }

    private void savePos() {
        // fractional storage: a parked pet survives rotation (see Geometry)
        float[] fp = Geometry.toFraction(x, y, minX(), maxX(), minY(), maxY());
        prefs.edit().putFloat("fx", fp[0]).putFloat("fy", fp[1]).apply();
    }

    /** The default HOME and the default dialer, resolved once at start. */
    private void resolveHomeAndDialer() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) homePkg = ri.activityInfo.packageName;
        } catch (Throwable ignored) {}
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) { String d = tm.getDefaultDialerPackage(); if (d != null) dialerPkg = d; }
        } catch (Throwable ignored) {}
    }

    /** Recompute the usable area after insets/config change, keep the pet on
     *  screen, and replace its position respecting pin/fraction. Always main. */
    private void recomputeBounds(boolean replace) {
        try {
            density = ctx.getResources().getDisplayMetrics().density;
            pw = dp(expanded ? 220 : 100);
            ph = dp(expanded ? 352 : 145);
            int l = 0, t = 0, r = 0, b = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int[] m = Api30.metrics(wm);   // {left, top, right, bottom, width, height}
                l = m[0]; t = m[1]; r = m[2]; b = m[3]; sw = m[4]; sh = m[5];
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                @SuppressWarnings("deprecation") android.view.Display disp = wm.getDefaultDisplay();
                disp.getRealMetrics(dm);
                sw = dm.widthPixels; sh = dm.heightPixels;
                int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
                t = resId > 0 ? ctx.getResources().getDimensionPixelSize(resId) : 0;
                r = sw; b = sh;
            }
            safe.set(l, t, r, b);
            // If the inset area cannot hold the pet, the full display is used instead.
            if (safe.width() < pw || safe.height() < ph) safe.set(0, 0, sw, sh);
            if (replace) {
                // A pinned pet with a named slot goes back to that slot after rotation. Otherwise
                // the saved fraction is re-applied; the defaults (1, 0.5) put it on the right edge
                // at mid height.
                if (pinned && pinPlace != Place.HERE) {
                    float[] p = pinTarget(pinPlace); x = p[0]; y = p[1];
                } else {
                    float[] fp = Geometry.fromFraction(prefs.getFloat("fx", 1f), prefs.getFloat("fy", 0.5f), minX(), maxX(), minY(), maxY());
                    x = fp[0]; y = fp[1];
                }
            }
            clampPosition();
        } catch (Throwable t) {
            // fallback size when the metrics path fails
            sw = Math.max(sw, 1080); sh = Math.max(sh, 2000);
            safe.set(0, 0, sw, sh);
        }
    }

    private float minX() { return safe.left; }
    /**
     * Math.max keeps maxX ≥ minX when the pet is wider than the area; Geometry.clamp then yields
     * minX.
     */
    private float maxX() { return Math.max(safe.left, safe.right - pw); }
    private float minY() { return safe.top; }
    private float maxY() { return Math.max(safe.top, safe.bottom - ph); }
    private void clampPosition() {
        // x may go past either edge by the peek margin; y is kept fully inside the usable band.
        x = Geometry.clamp(x, minX() - peekPx(), maxX() + peekPx());
        y = Geometry.clamp(y, minY(), maxY());
    }

    // ---------------- pin positions ----------------
    /** Where the pet settles (top-left of the pet window) for a named place. HERE = the current spot. */
    private float[] pinTarget(Place p) {
        float m = dp(6), L = minX() + m, R = maxX() - m, cX = (minX() + maxX()) / 2f;
        // The bottom slots sit 80 dp above the lowest position and the top slots 12 dp below the
        // highest. TOP_CENTER uses the midpoint of the allowed x range, which centres the pet
        // itself.
        float top = minY() + dp(12), bot = maxY() - dp(80), cY = (minY() + maxY()) / 2f;
        switch (p) {
            case TOP_LEFT:     return new float[]{L, top};
            case TOP_CENTER:   return new float[]{cX, top};
            case TOP_RIGHT:    return new float[]{R, top};
            case LEFT:         return new float[]{L, cY};
            case RIGHT:        return new float[]{R, cY};
            case BOTTOM_LEFT:  return new float[]{L, bot};
            case BOTTOM_RIGHT: return new float[]{R, bot};
            case HERE:         return new float[]{x, y};
            default:           return new float[]{R, cY};
        }
    }

    // -------------------------------------- the hiding engine ---------------

    /** THE visibility state machine. Every producer (master toggle, screen,
     *  keyguard, call, app transitions, activity lifecycle, the watchdog)
     *  mutates hideMask and calls this. Main thread only. */
    private void evaluate(String reason) {
        if (!started || destroyed) return;
        boolean hasPerm = false;
        try { hasPerm = Settings.canDrawOverlays(ctx); } catch (Throwable ignored) {}
        if (!hasPerm) {
            if (!permLost) {
                permLost = true; hideMask |= R_PERM;
                // With the permission gone the windows are removed, not hidden. ensureFrame
                // rebuilds them once the permission is back.
                removeWindows();           // the app can no longer draw either
                visibleNow = false;
                try { host.onPermissionLost(); } catch (Throwable ignored) {}
            }
            // While the permission is missing nothing else is evaluated; only a later evaluate
            // that sees it granted can show the pet.
            return;
        }
        if (permLost) { permLost = false; hideMask &= ~R_PERM; try { host.onPermissionRestored(); } catch (Throwable ignored) {} }
        boolean want = hideMask == 0;
        if (want) { ensureFrame(); setFrameVisible(true); }
        else {
            // Hiding also drops any drag and motion, so no animation keeps moving an invisible
            // window.
            closeBubble(); dragging = false; cancelMotion();
            setFrameVisible(false);
        }
    }

    // ------------------------------------------- window construction / show

    private void ensureFrame() {
        if (frame == null) {
            frame = new PetFrame(ctx);
            belly = new BellyView(ctx);
            frame.addView(belly, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (web != null && web.getParent() == null) frame.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            belly.setShown("playing".equals(asmState));
            belly.setSleep("sleeping".equals(asmState));
        }
        if (lp == null) {
            lp = new WindowManager.LayoutParams(pw, ph,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // never focusable, so the pet never takes key input away from the app below
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            lp.setTitle("zaghloul-overlay");
        }
        // An attached frame is left alone; otherwise any stale attachment is removed and the frame
        // is added again at the current x/y.
        if (frameAdded && frame.isAttachedToWindow()) return;
        try {
            if (frame.getParent() != null) try { wm.removeViewImmediate(frame); } catch (Throwable ignored) {}
            lp.width = pw; lp.height = ph;
            lp.x = Math.round(x); lp.y = Math.round(y);
            wm.addView(frame, lp);
            frameAdded = true;
        } catch (Throwable t) { frameAdded = false; }
    }

    /** Show = VISIBLE + touchable; hide = GONE + untouchable. Position lives
     *  in lp untouched, so reveal lands exactly where the pet was parked. */
    private void setFrameVisible(boolean show) {
        if (frame == null) { visibleNow = false; return; }
        if (show) {
            // A frame whose add failed never counts as visible.
            if (!frameAdded) { visibleNow = false; return; }
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            frame.setVisibility(View.VISIBLE);
            frame.setAlpha(1f);
            if (!visibleNow) {
                visibleNow = true;
                if (web != null) { try { web.onResume(); } catch (Throwable ignored) {} }
                emit("visible", "{\"visible\":true}");
                frame.popIn();
            }
            // updateViewLayout carries lp.flags, so the touchable flag goes out together with the
            // position.
            applyPos(true);   // pushes the flags along with the position
        } else {
            if (visibleNow) emit("visible", "{\"visible\":false,\"mask\":" + hideMask + "}");
            visibleNow = false;
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            frame.setVisibility(View.GONE);
            // A failed update marks the frame as not added, so the next evaluate adds it again.
            try { if (frameAdded) wm.updateViewLayout(frame, lp); } catch (Throwable t) { frameAdded = false; }
        }
    }

    private void removeWindows() {
        try { if (frame != null && frame.getParent() != null) wm.removeViewImmediate(frame); } catch (Throwable ignored) {}
        try { if (bubble != null && bubble.getParent() != null) wm.removeViewImmediate(bubble); } catch (Throwable ignored) {}
        frameAdded = false; bubbleAdded = false;
        // The web view is taken out of the old frame so a later frame can adopt it; a view has
        // only one parent.
        try { if (frame != null && web != null && web.getParent() == frame) frame.removeView(web); } catch (Throwable ignored) {}
        frame = null; belly = null; bubble = null; lp = null; blp = null;
    }

    private boolean safeCanDraw() { try { return Settings.canDrawOverlays(ctx); } catch (Throwable t) { return false; } }

    // --------------------------------------------------------- receivers

    private void registerReceivers() {
        screenRx = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent in) {
            try {
                String a = in.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(a)) { hideMask |= R_LOCK; evaluate("screen_off"); }
                else if (Intent.ACTION_USER_PRESENT.equals(a)) { hideMask &= ~R_LOCK; curPkg = ""; lastUsageQuery = 0; evaluate("unlock"); }
                else if (Intent.ACTION_SCREEN_ON.equals(a)) {
                    // still locked -> USER_PRESENT will reveal later
                    KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                    // Screen on while the keyguard is still up leaves R_LOCK set. Clearing curPkg
                    // and the query time forces a full foreground lookup on the next poll.
                    if (km == null || !km.isKeyguardLocked()) { hideMask &= ~R_LOCK; curPkg = ""; lastUsageQuery = 0; evaluate("screen_on"); }
                }
            } catch (Throwable ignored) {}
        }};
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF); f.addAction(Intent.ACTION_SCREEN_ON); f.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // From API 33 the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(screenRx, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(screenRx, f);
        } catch (Throwable t) { screenRx = null; }
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if ((km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive())) hideMask |= R_LOCK;   // starting mid-lock must not flash the pet
        } catch (Throwable ignored) {}
        cfgCb = new ComponentCallbacks() {
            @Override public void onConfigurationChanged(Configuration newConfig) {
                // After a configuration change motion and bubble stop first, so nothing animates
                // toward coordinates from the old bounds.
                post(new Runnable() { @Override public void run() { cancelMotion(); closeBubble(); recomputeBounds(true); applyPos(true); } });
            }
            @Override public void onLowMemory() {}
        };
        try { ctx.registerComponentCallbacks(cfgCb); } catch (Throwable t) { cfgCb = null; }
    }

    private void unregisterReceivers() {
        try { if (screenRx != null) ctx.unregisterReceiver(screenRx); } catch (Throwable ignored) {}
        try { if (cfgCb != null) ctx.unregisterComponentCallbacks(cfgCb); } catch (Throwable ignored) {}
        screenRx = null; cfgCb = null;
    }

    // ---------------------------------------- foreground polling (usage)

    private boolean usageGranted() {
        try {
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) { return false; }
    }

    /** Keyboards and the system UI: their foreground events are never app
     *  switches for us (typing in a hidden app must keep the pet hidden). */
    private static boolean ignorable(String p) {
        return p == null || p.equals("com.android.systemui")
            || p.contains("inputmethod") || p.contains(".ime");
    }

    /** 700ms poll, event-diffed: only MOVE_TO_FOREGROUND of a non-ignorable
     *  package can change the state. */
    private void pollForeground() {
        // cheap early-outs before any UsageStats query
        if ((hideMask & (R_USER | R_LOCK | R_PERM)) != 0) return;
        // With no hidden apps and no dialer there is nothing to detect. A leftover R_APP is
        // cleared so the pet cannot stay stuck hidden.
        if (hiddenApps.isEmpty() && dialerPkg.length() == 0) {
            if ((hideMask & R_APP) != 0) { hideMask &= ~R_APP; evaluate("poll_empty"); }
            return;
        }
        if (!usageGranted()) {
            // waiting for permission: tell the host once
            if (!hiddenApps.isEmpty() && !usageNagged) { usageNagged = true; try { host.onUsageAccessNeeded(); } catch (Throwable ignored) {} }
            // Without usage access the app-based bit cannot be kept current, so it is dropped
            // instead of freezing the pet hidden.
            if ((hideMask & R_APP) != 0) { hideMask &= ~R_APP; evaluate("poll_nousage"); }
            return;
        }
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return;
        long now = System.currentTimeMillis();
        // The first query, or the first after curPkg is cleared, looks back 30 minutes so the
        // current foreground app is known at once. Later queries start 1.5 s before the previous
        // one but never more than 60 s back. Example: previous query at 10 000 ms and now at 10
        // 700 ms give begin = 8 500 ms, so an event logged just before the previous query is still
        // seen.
        long begin = (curPkg.length() != 0 && lastUsageQuery != 0)
                ? Math.max(lastUsageQuery - 1500, now - 60000) : now - 1800000;
        UsageEvents evs = usm.queryEvents(begin, now);
        UsageEvents.Event ev = new UsageEvents.Event();
        String latest = null;
        while (evs != null && evs.hasNextEvent()) {
            evs.getNextEvent(ev);
            if (ev.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) continue;
            if (ignorable(ev.getPackageName())) continue;
            latest = ev.getPackageName();
        }
        lastUsageQuery = now;
        // latest holds the last non-ignorable foreground event in the window. Nothing happens if
        // there was none or it is the package already known, so a steady foreground app costs one
        // query per poll and no evaluate.
        if (latest == null || latest.equals(curPkg)) return;   // unchanged: no-op
        curPkg = latest;
        // This app's own package never hides the pet, even if it is in the hidden set.
        boolean hide = hiddenApps.contains(curPkg) && !curPkg.equals(ctx.getPackageName());
        if (hide) {
            // Entering a hidden app cancels a pending reveal, so leaving one hidden app for
            // another within 300 ms never shows the pet in between.
            if (showDebounce != null) { h.removeCallbacks(showDebounce); showDebounce = null; }
            hideMask |= R_APP;
            evaluate("app_hide");
        } else if ((hideMask & R_APP) != 0) {
            // left the hidden app => debounce 300ms so a second hidden app
            // opening in the same instant can never flash the pet
            if (showDebounce != null) h.removeCallbacks(showDebounce);
            showDebounce = new Runnable() { @Override public void run() {
                showDebounce = null;
                // curPkg is checked again when the debounce fires, because a later poll may have
                // moved to a hidden app in the meantime.
                if (!hiddenApps.contains(curPkg)) { hideMask &= ~R_APP; evaluate("app_show"); }
            }};
            h.postDelayed(showDebounce, 300);
        }
    }

    // ----------------------------------------------------------- motion

    /** Cancel roaming motion, but never while the finger holds the pet. */
    private void cancelRoamMotion() {
        if (dragging) return;
        cancelMotion();
    }

    private void cancelMotion() {
        if (glide != null) { try { glide.cancel(); } catch (Throwable ignored) {} glide = null; }
        if (fling != null) { fling.stop(); fling = null; }
        h.removeCallbacks(clingOff);
    }

    /** Apply current x/y to lp + frame. geometry never ad-hoc: ONE place. */
    private void applyPos(boolean force) {
        if (lp == null || frame == null || !frameAdded) return;
        int nx = Math.round(x), ny = Math.round(y);
        if (!force && nx == lp.x && ny == lp.y) return;
        lp.x = nx; lp.y = ny; lp.width = pw; lp.height = ph;
        try { wm.updateViewLayout(frame, lp); } catch (Throwable t) { frameAdded = false; return; }
        layoutBubble();   // the bubble follows the pet
    }

    // ---- glide (ease-in-out tween) used by walks, pins and landings ----

    private void glideTo(final float[] target, long ms, final boolean save) {
        if (glide != null) try { glide.cancel(); } catch (Throwable ignored) {}
        final float fx = x, fy = y;
        // Targets are clamped to the same bounds as a drag, so a cling target can reach exactly
        // the peek margin and no further.
        final float tx = Geometry.clamp(target[0], minX() - peekPx(), maxX() + peekPx());
        final float ty = Geometry.clamp(target[1], minY(), maxY());
        emit("walk", "{\"dir\":" + (tx > fx ? 1 : -1) + "}");
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // Durations below 200 ms are raised to 200 ms.
        glide = a; a.setDuration(Math.max(200, ms));
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        final boolean[] cancelled = {false};
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator an) {
                if (cancelled[0] || dragging) return;   // never fight the finger
                float f = (float) an.getAnimatedValue();
                x = fx + (tx - fx) * f; y = fy + (ty - fy) * f; applyPos(false);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel() also calls onAnimationEnd. The cancelled flag keeps a
            // cancelled glide from emitting a stop or saving a position it never reached.
            @Override public void onAnimationCancel(Animator an) { cancelled[0] = true; }
            @Override public void onAnimationEnd(Animator an) {
                if (cancelled[0]) return;
                // A newer glide may already have replaced this one, so only the current animator
                // clears the field.
                if (glide == a) glide = null;
                emit("walk", "{\"dir\":0}");
                if (save) savePos();
            }
        });
        a.start();
    }

    // ---- random movement engine ----

    /** One roam decision every 3.5-7 s while nothing else moves or holds
     *  the pet and it is visible, unpinned, not expanded, not playing or
     *  sleeping, and not inside the pause after a landing. */
    private final Runnable roamTick = new Runnable() { @Override public void run() {
        // The next decision comes 3 500 to 6 999 ms later unless roamStep returns a different
        // delay.
        long next = rnd.nextInt(3500) + 3500;
        try {
            boolean blocked = dragging || glide != null || fling != null
                    || (bubble != null && bubble.menuOpen) || pinned || !roamEnabled || !visibleNow
                    || expanded
                    || "playing".equals(asmState) || "sleeping".equals(asmState) || System.currentTimeMillis() < pauseRoamUntil;
            if (!blocked) next = roamStep(next);
        } catch (Throwable ignored) {}
        if (started && !destroyed) h.postDelayed(this, next);   // always re-arm
    }};

    private final Runnable clingOff = new Runnable() { @Override public void run() {
        if (!clingSide) return;
        clingSide = false;
        emit("cling", "{\"dir\":0}");
        // The pet returns to the edge it clung to, and only if nothing else is moving it and it is
        // not pinned.
        if (!dragging && glide == null && fling == null && !pinned) glideTo(new float[]{clingDir < 0 ? minX() : maxX(), y}, 700, false);
    }};

    /** 45% walk to an edge, 20% cross to the far side, 15% hop, 10% cling
     *  past an edge, 10% wave. Returns the delay to the next decision. */
    private long roamStep(long defaultNext) {
        int r = rnd.nextInt(100);
        if (r < 45) {
            // walk to an edge point: side from the cling memory or a coin
            // flip, y random within the usable band
            boolean leftSide = clingSide ? clingDir < 0 : rnd.nextBoolean();
            // The new y lies between 40 dp below the top and 80 dp above the bottom of the band.
            // Math.max(1, …) keeps the random span non-negative when the band is shorter than 120
            // dp.
            float ynew = minY() + dp(40) + rnd.nextFloat() * Math.max(1, (maxY() - minY() - dp(120)));
            glideTo(new float[]{leftSide ? minX() : maxX(), ynew},
                    1600 + rnd.nextInt(1400), false);
        } else if (r < 65) {
            // The far side is picked from the current position: right of centre goes left, and the
            // reverse.
            boolean toLeft = x > (minX() + maxX()) / 2f;
            float ynew = minY() + dp(40) + rnd.nextFloat() * Math.max(1, (maxY() - minY() - dp(120)));
            glideTo(new float[]{toLeft ? minX() : maxX(), ynew}, 2200 + rnd.nextInt(1200), false);
        } else if (r < 80) {
            hop();
        } else if (r < 90) {
            // edge cling: peek from behind the screen edge
            boolean leftSide = rnd.nextBoolean();
            clingSide = true; clingDir = leftSide ? -1 : 1;
            // The pet glides past the edge by the full peek margin; clingOff walks it back after
            // 4.5 s.
            glideTo(new float[]{leftSide ? minX() - peekPx() : maxX() + peekPx(), y}, 1400, false);
            emit("cling", "{\"dir\":" + clingDir + "}");
            h.removeCallbacks(clingOff); h.postDelayed(clingOff, 4500);
            // The next decision is 7 s away so roaming does not interrupt the cling.
            return 7000;
        } else {
            emit("wave", null);
        }
        return defaultNext;
    }

    private void hop() {
        final float y0 = y;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // The hop occupies the glide slot, so roamTick and clingOff treat a hop in progress as
        // motion.
        glide = a; a.setDuration(900);
        final boolean[] cancelled = {false};
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator an) {
                if (cancelled[0] || dragging) return;
                float f = (float) an.getAnimatedValue();
                double s = Math.abs(Math.sin(f * Math.PI * 2));
                // two decaying hops, back to y0 at the end
                y = Geometry.clamp((float) (y0 - s * (1f - f) * dp(60)), minY(), maxY());
                applyPos(false);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator an) { cancelled[0] = true; }
            @Override public void onAnimationEnd(Animator an) {
                // The pet returns exactly to y0 after the last frame so rounding never leaves a
                // drift. A cancelled hop leaves y where it stopped.
                if (!cancelled[0]) { y = y0; applyPos(false); if (glide == a) glide = null; }
            }
        });
        a.start();
        emit("hop", null);
    }

    // ---- physics: inertia + edge bounce, frame-exact (Choreographer) ----

    private void startThrow(float vx, float vy) {
        cancelMotion();
        emit("throw", "{\"vx\":" + Math.round(vx) + ",\"vy\":" + Math.round(vy) + "}");
        fling = new FlingRunner(vx, vy);
        fling.start();
    }

    /** Steps Geometry.Fling once per frame (dt capped at 50ms) and lands
     *  the pet when it stops. */
    private final class FlingRunner implements Choreographer.FrameCallback {
        final Geometry.Fling physics;
        long last;
        boolean stopped;
        int bounceEvents;
        FlingRunner(float vx, float vy) {
            // The throw box is minX..maxX without the peek margin. A pet released while peeking
            // past an edge is therefore pulled back onto the edge on the first step, and that
            // counts as a bounce.
            physics = new Geometry.Fling(x, y, vx, vy,
                    minX(), maxX(), minY(), maxY());
        }
        void start() { last = 0; Choreographer.getInstance().postFrameCallback(this); }
        void stop() { stopped = true; try { Choreographer.getInstance().removeFrameCallback(this); } catch (Throwable ignored) {} }
        @Override public void doFrame(long frameTime) {
            if (stopped) return;
            try {
                float dt;
                // There is no previous timestamp on the first frame, so a nominal 1/60 s is used.
                // Later frames are capped at 50 ms so a stalled frame cannot carry the pet a long
                // way in one step.
                if (last == 0) dt = 1f / 60f;
                else dt = Math.min(0.05f, (frameTime - last) / 1e9f);
                last = frameTime;
                int beforeBounces = physics.bounces;
                physics.step(dt);
                x = physics.x; y = physics.y; applyPos(false);
                // Only the first three bounces emit an event and a haptic; later ones move the pet
                // silently.
                if (physics.bounces > beforeBounces && bounceEvents < 3) {
                    bounceEvents++;
                    emit("bounce", "{\"n\":" + physics.bounces + "}");
                    if (frame != null) frame.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (physics.done) { fling = null; stopped = true; landed(); return; }
                Choreographer.getInstance().postFrameCallback(this);
            } catch (Throwable t) { fling = null; stopped = true; }
        }
    }

    private void landed() {
        // snap to a near side edge, then settle + persist
        float sx = dp(28);
        float tx = x, ty = y;
        if (x - minX() < sx) tx = minX(); else if (maxX() - x < sx) tx = maxX();
        // Within 28 dp of a side the pet snaps to that edge in 220 ms and saves when the glide
        // ends. Otherwise it saves in place at once.
        if (tx != x) glideTo(new float[]{tx, ty}, 220, true); else savePos();
        // a pinned pet that was moved stays pinned where it landed
        if (pinned) { pinPlace = Place.HERE; prefs.edit().putString("place", Place.HERE.name()).apply(); }
        // Roaming holds off for 8 s after every landing, thrown or dropped.
        pauseRoamUntil = System.currentTimeMillis() + 8000;
        emit("land", null);
    }

    // ---------------------------------------------------------- bubble

    private void ensureBubble() {
        if (bubble == null) bubble = new BubbleView(ctx);
        if (blp == null) {
            blp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // starts untouchable (caption only); openMenu() makes it touchable
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            blp.gravity = Gravity.TOP | Gravity.START;
            blp.setTitle("zaghloul-bubble");
        }
        if (bubbleAdded && bubble.getParent() != null) return;
        try {
            // The bubble is added at the origin; layoutBubble moves it next to the pet once it is
            // visible.
            blp.x = 0; blp.y = 0;
            wm.addView(bubble, blp);
            bubbleAdded = true;
        } catch (Throwable t) { bubbleAdded = false; }
    }

    /** Position the speech bubble above the pet (below, if no room). */
    private void layoutBubble() {
        if (bubble == null || !bubbleAdded || blp == null) return;
        if (bubble.getVisibility() != View.VISIBLE) return;   // hidden bubbles never reposition
        int bw = bubble.contentW(), bh = bubble.contentH();
        float cx = x + pw / 2f;
        // The bubble is centred on the pet and kept 4 dp inside the usable area; when too wide it
        // sticks to the left margin.
        int nx = Math.round(Geometry.clamp(cx - bw / 2f, safe.left + dp(4), Math.max(safe.left + dp(4), safe.right - bw - dp(4))));
        // The bubble goes above when it fits with 4 dp to spare; otherwise it goes below. Either
        // way it overlaps the pet by 8 dp.
        boolean above = y - bh - dp(4) >= safe.top;
        int ny = above ? Math.round(y - bh + dp(8)) : Math.round(y + ph - dp(8));
        bubble.setTail(above, cx - nx);
        // The window is updated only when position or size changed, so a glide does not update the
        // bubble every frame for nothing.
        if (nx != blp.x || ny != blp.y || bw != blp.width || bh != blp.height) {
            blp.x = nx; blp.y = ny; blp.width = bw; blp.height = bh;
            try { wm.updateViewLayout(bubble, blp); } catch (Throwable t) { bubbleAdded = false; }
        }
    }

    /** The long-press menu: 4 buttons (كلّمه/نوّمه/ثبّته/اقفل). Closed by a
     *  button, an outside touch (watch-outside) or after 6 s. */
    private void openMenu() {
        ensureBubble();
        // If the bubble window could not be added, no menu opens.
        if (!bubbleAdded) return;
        h.removeCallbacks(captionOff);
        bubble.openMenu(new BubbleListener() {
            @Override public void onSpeak() { closeBubble(); try { host.onSpeakRequested(); } catch (Throwable ignored) {} }
            @Override public void onSleep() { closeBubble(); try { host.onSleepFromBelly(); } catch (Throwable ignored) {} }
            @Override public void onPin() { closeBubble(); if (pinned) unpin(); else pin(Place.HERE); }
            @Override public void onKill() { closeBubble(); try { host.onQuickKill(); } catch (Throwable ignored) {} }
            @Override public void onDismiss() { closeBubble(); }
        }, pinned);
        bubble.setVisibility(View.VISIBLE);
        // touchable while the menu is open; outside touches dismiss it
        blp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        blp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutBubble();
        // The flag change only reaches the window through this update.
        try { wm.updateViewLayout(bubble, blp); } catch (Throwable ignored) {}
        h.removeCallbacks(menuOff);
        h.postDelayed(menuOff, 6000);
    }
    private void closeBubble() {
        // one funnel: stop the menu timer, hide the view, and reset the
        // window flags to inert
        h.removeCallbacks(menuOff);
        if (bubble == null) return;
        boolean wasMenu = bubble.menuOpen;
        bubble.closeMenu();
        bubble.setVisibility(View.GONE);
        // A caption bubble never changed its flags, so only a closing menu needs them restored.
        if (wasMenu && blp != null) {
            blp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            blp.flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            try { if (bubbleAdded) wm.updateViewLayout(bubble, blp); } catch (Throwable ignored) {}
        }
    }

    /**
     * The menu timer and the menu buttons all go through closeBubble.
     */
    private final Runnable menuOff = new Runnable() { @Override public void run() { closeBubble(); } };

    private final Runnable captionOff = new Runnable() { @Override public void run() {
        // caption timer only: never hides an open menu
        if (bubble != null && !bubble.menuOpen) bubble.setVisibility(View.GONE);
    }};

    // ----------------------------------------------------------- touch frame

    private interface BubbleListener { void onSpeak(); void onSleep(); void onPin(); void onKill(); void onDismiss(); }

    /** The pet window's touch model: belly buttons, drag/throw, tap,
     *  double-tap, stroke, and long-press for the menu. */
    private final class PetFrame extends FrameLayout {
        final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        VelocityTracker vt;
        boolean down, held;             // held = the long-press fired
        /**
         * Target 0 exists only before the first DOWN; DOWN always sets 1, 2 or 3.
         */
        int target;                     // 0 frame, 1 belly, 2 pet, 3 expanded children
        float downRawX, downRawY, lastRawX, lastRawY, downWinX, downWinY, path, strokeAcc;
        boolean strokeAny;
        long downT, lastTapT;

        PetFrame(Context c) { super(c); setWillNotDraw(true); setClipChildren(false); }

        void popIn() {
            // grow out of a 0.6 scale with a small overshoot
            setScaleX(0.6f); setScaleY(0.6f); setAlpha(0f);
            // The pop-in grows from 60% scale and transparent to full in 260 ms with a slight
            // overshoot.
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
        }

        // a crash in touch handling must never escape into the window
        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            // Returning true on a throw consumes the event, so a broken gesture cannot reach the
            // window below.
            try { return handle(ev); } catch (Throwable t) { return true; }
        }
        private boolean handle(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                target = 0;
                if (expanded) target = 3;
                else if (belly != null && belly.hit(ev.getX(), ev.getY())) target = 1;
                else target = 2;
                // touching the pet closes an open menu and still handles the touch
                if (bubble != null && bubble.menuOpen && target == 2) closeBubble();
            }
            // The target is fixed at DOWN and every later event of the sequence follows it.
            if (target == 3) return super.dispatchTouchEvent(ev);   // expanded: children get the touch
            if (target == 1) return belly.touch(ev);                // claim the sequence at DOWN
            if (target != 2) return true;
            gesture(ev, action);
            return true;
        }
        private void gesture(MotionEvent ev, int action) {
            float rx = ev.getRawX(), ry = ev.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    down = true; held = false; dragging = false; path = strokeAcc = 0; strokeAny = false;
                    downRawX = lastRawX = rx; downRawY = lastRawY = ry;
                    downWinX = x; downWinY = y; downT = ev.getEventTime();
                    // Any tracker left from an unfinished sequence is recycled before a new one is
                    // obtained.
                    if (vt != null) vt.recycle(); vt = VelocityTracker.obtain(); vt.addMovement(ev);
                    // a touch ends any pending cling
                    h.removeCallbacks(clingOff); clingSide = false;
                    emit("touch", null);
                    h.postDelayed(longPress, 500);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!down) break; if (vt != null) vt.addMovement(ev);
                    float totx = rx - downRawX, toty = ry - downRawY;
                    float seg = (float) Math.hypot(rx - lastRawX, ry - lastRawY);
                    lastRawX = rx; lastRawY = ry;
                    // a jealous pet needs a longer pull before it is grabbed
                    float triggerPx = "jealous".equals(mood) ? dp(36) : dp(10);
                    if (!dragging) {
                        path += seg;
                        // The grab threshold is measured on straight-line displacement from the
                        // down point; path adds up the whole wiggle for stroke detection.
                        if (Math.hypot(totx, toty) > triggerPx) {
                            dragging = true;
                            h.removeCallbacks(longPress); closeBubble();
                            cancelMotion(); downWinX = x; downWinY = y;
                            // rebase the origin to the current finger position so
                            // the pet does not jump by the trigger distance
                            downRawX = rx; downRawY = ry;
                            emit("grab", null); performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                        } else if ((held || path > dp(10)) && (strokeAcc += seg) > dp(60)) {
                            strokeAcc = 0; strokeAny = true; emit("stroke", null);
                        }
                    }
                    if (dragging) {
                        x = Geometry.clamp(downWinX + (rx - downRawX), minX() - peekPx(), maxX() + peekPx());
                        y = Geometry.clamp(downWinY + (ry - downRawY), minY(), maxY());
                        applyPos(false);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!down) break; down = false; h.removeCallbacks(longPress);
                    // a cancelled gesture never throws and never taps
                    boolean cancelled = action == MotionEvent.ACTION_CANCEL;
                    if (vt != null) vt.addMovement(ev);
                    if (dragging) {
                        dragging = false;
                        float vx = 0, vy = 0;
                        // Velocity is in px/s, capped at 6000 dp/s on each axis.
                        if (vt != null) { vt.computeCurrentVelocity(1000, dp(6000)); vx = vt.getXVelocity(); vy = vt.getYVelocity(); }
                        emit("release", null);
                        // A release faster than 520 dp/s throws; slower drops and cancelled
                        // gestures land in place.
                        if (!cancelled && Math.hypot(vx, vy) > dp(520)) startThrow(vx, vy);
                        else landed();
                    } else if (!cancelled && !held) {
                        long now = ev.getEventTime();
                        if (!strokeAny) {
                            // Taps within 320 ms form a double tap. The first tap has already
                            // fired tap and onTap, so a double tap adds an event rather than
                            // replacing one.
                            if (now - lastTapT < 320) {
                                // The timer is reset so a third quick tap starts over as a single
                                // tap.
                                lastTapT = 0;
                                emit("doubletap", null);
                            } else { lastTapT = now;
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            // a jealous pet ignores the tap unless it is sleeping
                            emit("tap", "{\"mood\":" + JSONObject.quote(mood) + "}");
                            if (!"jealous".equals(mood) || "sleeping".equals(asmState)) { try { host.onTap(); } catch (Throwable ignored) {} } }
                        }
                    } else if (held && !strokeAny) {
                        emit("holdend", null);
                    }
                    if (vt != null) { vt.recycle(); vt = null; }
                    break;
                }
            }
        }
        private final Runnable longPress = new Runnable() { @Override public void run() {
            // The long-press fires only if the finger is still down and no drag has begun; a drag
            // removes the pending callback.
            if (down && !dragging) { held = true; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); emit("hold", null);
                // a jealous pet keeps its menu shut
                if (!"jealous".equals(mood)) openMenu();
            }
        }};
    }

    /** The two belly buttons (mic, sleep), shown while playing; the sleep
     *  badge replaces them while sleeping. */
    private final class BellyView extends View {
        private boolean on, sleepMode;
        private float appear;
        /** Live layout pushed by the Activity, fractions of the view. */
        private float liveMic, liveSleep, liveY, liveRadius;  // mic x, sleep x, row y, radius (of the width)
        private long liveAt;   // time of the last live push
        private ValueAnimator anim;
        private int pressed = -1;

        BellyView(Context c) { super(c); setVisibility(View.VISIBLE); }

        void setSleep(boolean s) { if (sleepMode != s) { sleepMode = s; invalidate(); } }

        /** Live layout push; implausible values (NaN, radius <= 0 or > 0.3)
         *  are ignored. */
        void setLive(float mic, float sleep, float yFrac, float radiusWFrac) {
            // A NaN in any of the four values makes the sum NaN, so a single check rejects them
            // all. An infinite radius fails the 0.3 bound.
            if (Float.isNaN(mic + sleep + yFrac + radiusWFrac) || radiusWFrac <= 0f || radiusWFrac > 0.3f) return;
            liveMic = Geometry.clamp(mic, 0f, 1f);
            liveSleep = Geometry.clamp(sleep, 0f, 1f);
            liveY = Geometry.clamp(yFrac, 0f, 1f);
            liveRadius = radiusWFrac;
            liveAt = android.os.SystemClock.uptimeMillis();
            invalidate();
        }

        /** {micX, sleepX, y, r} in view px: a live push younger than 1.5 s
         *  wins over the Geometry.bellyRules estimate. */
        private float[] lay() {
            float vw = getWidth(), vh = getHeight();
            // A push younger than 1.5 s wins; after that the layout falls back to the estimate, so
            // stale pushes expire by themselves.
            if (android.os.SystemClock.uptimeMillis() - liveAt < 1500) return new float[]{liveMic * vw, liveSleep * vw, liveY * vh, liveRadius * vw};
            // bellyRules works in dp, so the view size is converted and its fractions scaled back
            // to px.
            float[] bf = Geometry.bellyRules(vw / density, vh / density);
            return new float[]{bf[0] * vw, bf[1] * vw, bf[2] * vh, bf[3] * vw};
        }

        /** Animate the buttons in or out. */
        void setShown(boolean s) {
            if (on == s) return;
            on = s;
            if (anim != null) anim.cancel();
            // Starting from the current appear value lets a reversal mid-animation continue
            // smoothly instead of jumping.
            anim = ValueAnimator.ofFloat(appear, s ? 1f : 0f);
            anim.setDuration(s ? 320 : 160);
            anim.setInterpolator(s ? new OvershootInterpolator(1.8f) : new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator an) { appear = (float) an.getAnimatedValue(); invalidate(); }
            });
            anim.start();
        }

        private float r() { return lay()[3]; }
        private float cx(int i) { float[] lay = lay(); return i == 0 ? lay[0] : lay[1]; }
        private float cy() { return lay()[2]; }

        boolean hit(float tx, float ty) { if (!on) return false; return which(tx, ty) >= 0; }
        private int which(float tx, float ty) {
            // The hit circle is the button radius plus 8 dp, never under 26 dp. On equal distance
            // the mic wins.
            float d = Math.max(dp(26), r() + dp(8));   // hit radius, at least 26dp
            float da = (float) Math.hypot(tx - cx(0), ty - cy());
            float db = (float) Math.hypot(tx - cx(1), ty - cy());
            if (da > d && db > d) return -1;
            return da <= db ? 0 : 1;
        }

        /** Called from the frame's own dispatchTouchEvent. The belly CLAIMS the
         *  whole sequence at DOWN (returns true) and releases it at UP. */
        boolean touch(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressed = which(ev.getX(), ev.getY());
                if (pressed >= 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Sliding off the pressed button drops the press for the rest of the sequence,
                // even if the finger slides back.
                if (pressed >= 0 && which(ev.getX(), ev.getY()) != pressed) { pressed = -1; invalidate(); }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                int rel = pressed; pressed = -1; invalidate();
                // The action fires only if the lift is over the same button and the buttons are
                // still shown.
                if (rel >= 0 && which(ev.getX(), ev.getY()) == rel && on) {
                    // the haptic already fired at DOWN
                    emit(rel == 0 ? "belly_mic" : "belly_sleep", null);
                    try { if (rel == 0) host.onMicFromBelly(); else host.onSleepFromBelly(); } catch (Throwable ignored) {}
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) { pressed = -1; invalidate(); return true; }
            return true;
        }

        @Override protected void onDraw(Canvas c) {
            if (sleepMode) { art.sleepBadge(c, getWidth(), getHeight()); return; }
            if (appear <= 0.01f) return;
            for (int i = 0; i < 2; i++) {
                // Scale never drops below 5% while visible, and a pressed button draws at 88%.
                float d = r() * (pressed == i ? 0.88f : 1f) * Math.max(0.05f, appear);   // pressed shrink + reveal animation
                art.bellyButton(c, i, cx(i), cy(), d);
            }
        }
    }

    // ----------------------------------------------------- speech bubble

    /** Speech bubble: either a wrapped caption or the 4-button menu
     *  ([كلّمه][نوّمه][ثبّته][اقفل]). */
    private final class BubbleView extends View {
        private StaticLayout layout;
        private int boxWidth, boxHeight;     // measured bubble, SCREEN px
        private boolean tailUp = false, menuOpen, pinnedNow;
        private float tailX;                 // tail tip x, bubble-local px
        private BubbleListener lis;
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private String text = "";
        private int pressed = -1;

        BubbleView(Context c) { super(c); tp.setColor(0xFF1B1B1F); tp.setTextSize(textPx()); setVisibility(View.GONE); }

        int contentW() { return boxWidth; }
        int contentH() { return boxHeight; }
        void setTail(boolean up, float toward) {
            // tailUp is the opposite of up: a bubble above the pet points its tail down at it.
            // Tail moves under half a pixel do not redraw.
            if (tailUp != !up || Math.abs(tailX - toward) > 0.5f) { tailUp = !up; tailX = toward; invalidate(); }
        }

        void setCaption(String t) {
            // a fresh caption replaces any open menu
            menuOpen = false;
            // Captions over 140 characters keep the first 139, trimmed, plus an ellipsis.
            if (t.length() > 140) t = t.substring(0, 139).trim() + "\u2026";
            text = t;
            // the pill width tracks the widest wrapped line, capped at 80% of
            // the usable width and 300dp
            int maxW = Math.min(Math.round(safe.width() * 0.80f), dp(300));
            tp.setTextSize(textPx());
            StaticLayout probe = new StaticLayout(t, tp, maxW - dp(24), Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false);
            int widest = 0;
            for (int i = 0; i < probe.getLineCount(); i++) widest = Math.max(widest, (int) Math.ceil(probe.getLineWidth(i)));
            int contentW = widest < dp(40) ? dp(40) : widest;   // minimum 40dp of text width
            // Text narrower than 40 dp is widened to 40 dp, and the box never exceeds the wrap
            // width.
            int boxW = Math.min(contentW + 2, maxW - dp(24));   // +2 rounding headroom
            layout = new StaticLayout(t, tp, boxW, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false);
            // The 24 dp is 12 dp of padding on each side, which matches the 12 dp offset in
            // onDraw.
            boxWidth = boxW + dp(24);
            // Height is the text plus 8 dp of top and bottom padding and 10 dp reserved for the
            // tail.
            boxHeight = layout.getHeight() + dp(16) + dp(10);
            invalidate();
        }

        void openMenu(BubbleListener l, boolean pinned) { lis = l; pinnedNow = pinned; menuOpen = true; layout = null; pressed = -1;
            boxWidth = dp(Art.MENU_W_DP); boxHeight = dp(Art.MENU_H_DP); invalidate(); }
        void closeMenu() { menuOpen = false; lis = null; pressed = -1; }

        private float bx(int i) { return art.menuBx(i); }
        private float by() { return art.menuBy(tailUp); }
        // hit box: ±23dp around each button column, from 24dp above to 42dp
        // below the button centre (label included)
        private int which(float tx, float ty) {
            for (int i = 0; i < 4; i++)
                if (Math.abs(tx - bx(i)) <= dp(23) && ty >= by() - dp(24) && ty <= by() + dp(42)) return i;
            return -1;
        }

        // exact measured size, never fill-parent
        @Override protected void onMeasure(int wSpec, int hSpec) { setMeasuredDimension(Math.max(1, boxWidth), Math.max(1, boxHeight)); }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            // Outside the menu the bubble never consumes touches; its window is untouchable then
            // anyway.
            if (!menuOpen) return false;
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) { pressed = which(ev.getX(), ev.getY()); invalidate(); return true; }
            if (a == MotionEvent.ACTION_MOVE) return true;
            if (a == MotionEvent.ACTION_UP) {   // fire on lift while still over the button
                int rel = pressed; pressed = -1; invalidate();
                if (lis != null && rel >= 0 && which(ev.getX(), ev.getY()) == rel) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    if (rel == 0) lis.onSpeak();
                    else if (rel == 1) lis.onSleep();
                    else if (rel == 2) lis.onPin();
                    else lis.onKill();
                }
                return true;
            }
            // Outside touches arrive only while FLAG_WATCH_OUTSIDE_TOUCH is set, which happens
            // only while the menu is open.
            if (a == MotionEvent.ACTION_OUTSIDE) { if (lis != null) lis.onDismiss(); return true; }
            if (a == MotionEvent.ACTION_CANCEL) { pressed = -1; invalidate(); return true; }
            return true;
        }

        @Override protected void onDraw(Canvas c) {
            boolean up = tailUp;
            float top = up ? dp(10) : 0;
            art.bubbleShape(c, boxWidth, boxHeight, up, tailX);
            if (menuOpen) {
                for (int i = 0; i < 4; i++) art.menuButton(c, i, bx(i), by(), pressed == i ? 0.9f : 1f, pinnedNow, textPx() * 0.75f);
                return;
            }
            if (layout == null) return;
            c.save();
            c.translate(dp(12), top + dp(8));
            layout.draw(c);
            c.restore();
        }
    }

    // ----------------------------------------------------- geometry

    /** Pure geometry: clamps, fractional positions, belly layout, fling physics. */
    static final class Geometry {
        static final float BELLY_SC_FLOOR = 0.9f, BELLY_SC_CEIL = 1.12f;
        static final float BELLY_SIZE_BASE = 32f, BELLY_SIZE_MIN = 34f, BELLY_SIZE_MAX = 36f;

        /** Clamp v to [lo, hi]; an empty range yields lo. */
        static float clamp(float v, float lo, float hi) { return hi < lo ? lo : Math.max(lo, Math.min(hi, v)); }

        /** Estimated belly layout for a view of w x h dp: {micX, sleepX, y, r}
         *  as fractions (x and r of the width, y of the height). */
        static float[] bellyRules(float w, float h) {
            // A view that is not yet laid out gets a fixed estimate.
            if (w <= 0f || h <= 0f) return new float[]{0.42f, 0.58f, 0.76f, 0.07f};
            // Example for a 100 × 145 dp view: sc = min(0.465, 0.399) × 0.98 ≈ 0.391. Size is 34
            // dp, r = 17, off = 20, which gives mic x = 0.30, sleep x = 0.70, y ≈ 0.76 and r =
            // 0.17 of the width.
            float sc = Math.min(w / 215f, 0.66f * h / 240f) * 0.98f;
            // Floor and ceiling give 28.8..35.84 dp, and the outer clamp raises the low end to 34,
            // so the button size is always 34..35.84 dp.
            float size = clamp(clamp(sc, BELLY_SC_FLOOR, BELLY_SC_CEIL) * BELLY_SIZE_BASE, BELLY_SIZE_MIN, BELLY_SIZE_MAX);
            float mid = w / 2f;
            float r = size / 2f;
            float off = 3f + r;
            return new float[]{(mid - off) / w, (mid + off) / w, (0.62f * h + sc * 52f) / h, r / w};
        }

        static float[] toFraction(float x, float y, float x0, float x1, float y0, float y1) {
            // A zero-height range stores 0.5; results are always within 0..1.
            float fy = y1 > y0 ? (y - y0) / (y1 - y0) : 0.5f;
            return new float[]{clamp(x1 > x0 ? (x - x0) / (x1 - x0) : 0.5f, 0f, 1f), clamp(fy, 0f, 1f)};
        }

        static float[] fromFraction(float fx, float fy, float x0, float x1, float y0, float y1) {
            // Out-of-range fractions are clamped, so a corrupted pref cannot put the pet off
            // screen.
            return new float[]{x0 + clamp(fx, 0f, 1f) * (x1 - x0), y0 + clamp(fy, 0f, 1f) * (y1 - y0)};
        }

        /** Exponential friction with restitution bounces off the box walls;
         *  done when slow or after MAX_TIME seconds. */
        static final class Fling {
            static final float FRICTION = 2.4f;
            static final float MAX_TIME = 4f;
            static final float RESTITUTION = 0.55f;
            static final float STOP_SPEED = 45f;
            int bounces;
            boolean done;
            float t;
            float x, y, vx, vy;
            final float x0, x1, y0, y1;

            Fling(float x, float y, float vx, float vy, float x0, float x1, float y0, float y1) {
                this.x = x; this.y = y; this.vx = vx; this.vy = vy;
                this.x0 = x0; this.x1 = x1; this.y0 = y0; this.y1 = y1;
            }

            void step(float dt) {
                if (done) return;
                // Speed decays by exp(-2.4 dt) per step, about 0.961 per 60 Hz frame, halving
                // roughly every 0.29 s. Example: a 1040 px/s throw falls below STOP_SPEED (45
                // px/s) after about ln(1040/45)/2.4 ≈ 1.3 s, ignoring bounces.
                float decay = (float) Math.exp(-FRICTION * dt);
                vx *= decay;
                vy *= decay;
                x += vx * dt;
                y += vy * dt;
                // Walls clamp the position and reflect the speed at 55%: a 1000 px/s hit on the
                // right wall leaves at -550 px/s. Each wall contact counts one bounce, so a corner
                // hit counts two.
                if (x < x0) { x = x0; vx = Math.abs(vx) * RESTITUTION; bounces++; }
                else if (x > x1) { x = x1; vx = -Math.abs(vx) * RESTITUTION; bounces++; }
                if (y < y0) { y = y0; vy = Math.abs(vy) * RESTITUTION; bounces++; }
                else if (y > y1) { y = y1; vy = -Math.abs(vy) * RESTITUTION; bounces++; }
                t += dt;
                // STOP_SPEED is in px/s, not dp. MAX_TIME ends any throw after 4 s of simulated
                // time, whatever its speed.
                if ((float) Math.hypot(vx, vy) < STOP_SPEED || t > MAX_TIME) {
                    done = true;
                    vx = 0f;
                    vy = 0f;
                }
            }
        }
    }

    /** API 30+ window metrics, kept in its own class. */
    private static final class Api30 {
        /** {left, top, right, bottom} of the area inside system bars and
         *  cutout, then the full width and height. */
        static int[] metrics(WindowManager wm) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets in = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new int[]{in.left, in.top, bounds.width() - in.right, bounds.height() - in.bottom,
                    bounds.width(), bounds.height()};
        }
    }
}
