/*
 * Runs a foreground service that keeps an animated WebView pet floating over other apps. The view
 * is either handed to an OverlayController or added as a plain overlay window that this service
 * moves itself. onStartCommand dispatches STOP, WAKE and SLEEP actions and restarts without an
 * intent. Sleep tears the WebView down and shows a small wake tile; wake and a normal start
 * rebuild it through build(). One main-looper Handler drives three repeating runnables: tick
 * (foreground-app polling), walk (wandering) and guard (watchdog). The page hears about native
 * events through bridge.js calls to global functions, and the "zag" preferences keep the dead flag
 * and parked position across restarts.
 */
package com.syrinex.zaghloul2;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PetService extends Service implements PetBridge.Host {

    /**
     * Set in onStartCommand and cleared in onDestroy; the static helpers wakeNow, hide and
     * pushPrefs reach the live service through it and do nothing while it is null.
     */
    static PetService inst;
    static boolean running = false;

    WindowManager wm;
    WebView web;
    WindowManager.LayoutParams lp;
    /**
     * W and H are the screen size in pixels, read in build; PW and PH are the pet window size in
     * pixels. guard, dragBy, goPlace and walk all use these four as clamping bounds.
     */
    int W, H, PW, PH;
    boolean expanded = false;
    PetBridge bridge;
    OverlayController ov;
    /**
     * Main-looper handler; Host callbacks post their window and animation work here instead of
     * touching views directly, and tick, walk and guard are all scheduled on it.
     */
    Handler h = new Handler(Looper.getMainLooper());
    /**
     * Last foreground package seen by poll; poll only reacts when the package changes. wake sets
     * it to null, so the next poll reports whatever app is in front, because equals(null) is
     * false.
     */
    String lastPkg = "";
    /**
     * Package of the default launcher, resolved in build; it stays empty until then, so no app
     * matches the home branch in poll.
     */
    String home = "";
    java.util.Random rnd = new java.util.Random();

    static boolean sleeping = false;
    WakeEngine eng;

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i){ return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId){

        // stop request (from the notification): mark as deliberately exited
        if(intent!=null && "STOP".equals(intent.getAction())){
            // commit writes synchronously, so the dead flag is stored before stopSelf; later
            // restarts without an intent read it and stay stopped.
            getSharedPreferences("zag",MODE_PRIVATE).edit().putBoolean("dead", true).commit();
            try{ stopForeground(true);}catch(Exception e){}
            stopSelf(); return START_NOT_STICKY;
        }
        if(intent!=null && "WAKE".equals(intent.getAction())){
            // The wake itself is posted to h, like the other window work.
            h.post(()->wake()); return START_NOT_STICKY;
        }
        // restart without an intent while not running: stay stopped when the "zagw" flag is set
        if(intent==null && !running
                && getSharedPreferences("zagw",MODE_PRIVATE).getBoolean("on",false)){
            try{stopSelf();}catch(Exception e){} return START_NOT_STICKY;
        }
        // a restart without an intent after a deliberate exit stays stopped
        if(getSharedPreferences("zag",MODE_PRIVATE).getBoolean("dead",false) && intent==null){
            try{stopSelf();}catch(Exception e){} return START_NOT_STICKY;
        }
        // inst and running are set before the SLEEP branch so enterSleep and the static helpers
        // can reach this instance.
        inst = this; running = true;
        if(intent!=null && "SLEEP".equals(intent.getAction())){
            // START_STICKY lets the system restart the service; such a restart arrives with a null
            // intent and is filtered by the checks above.
            enterSleep(); return START_STICKY;
        }
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The "pet2" channel is created before the notification that uses it is built.
        quietChan(nm);
        // one quiet status notification
        PendingIntent stop=PendingIntent.getService(this,0,new Intent(this,PetService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,"pet2").setOnlyAlertOnce(true)
                .setSmallIcon(iconId())
                .setContentTitle("زغلول معاك على الشاشة")
                .setContentText("دوس عشان تسكته")
                .setContentIntent(stop).build();
        try{
            // If the foreground start is refused, the service stops rather than running without a
            // notification.
            startForeground(1, n, fgsType());
        }catch(Exception e){ stopSelf(); return START_NOT_STICKY; }
        // A start command that arrives while asleep ends the sleep session first, taking the sleep
        // tile away and the controller out of its sleeping state. enterSleep left web null, so
        // build() below recreates the pet.
        if(sleeping){ sleeping=false; removeSleepLabel(); if(ov!=null){ try{ ov.setAsmState("idle"); }catch(Exception e){} }
            WakeStats.end(this); if(eng!=null){eng.stop();eng=null;} }
        // Guarding on web keeps a repeated start command from building a second pet over the
        // first.
        if(web==null) build();
        return START_STICKY;
    }

    // ---------- SLEEP MODE ----------
    void enterSleep(){
        try{
            if(MainActivity.inst!=null){ MainActivity.inst.killWeb();
                MainActivity.inst.finishAndRemoveTask(); }
        }catch(Exception e){}
        h.removeCallbacks(tick); h.removeCallbacks(walk);
        // This clears everything on h, guard and pending JS calls included, which is why guard is
        // posted again at the end of this method.
        h.removeCallbacksAndMessages(null);
        // animation and webviews stop while sleeping
        if(ov!=null){ try{ ov.detachWebView(); ov.setAsmState("sleeping"); }catch(Exception e){} }
        // With a controller, the WebView was handed to it and detached above, so only the
        // plain-window case removes it from WindowManager here.
        try{ if(web!=null && ov==null) wm.removeView(web); }catch(Exception e){}
        try{ if(web!=null) web.destroy(); }catch(Exception e){}
        if(bridge!=null){ bridge.destroy(); bridge=null; }
        web=null;
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        quietChan(nm);
        PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,0,new Intent(this,PetService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);
        // Each action gets its own request code: 0 for STOP, 1 for opening the Activity, 2 for
        // WAKE.
        PendingIntent wake=PendingIntent.getService(this,2,new Intent(this,PetService.class).setAction("WAKE"),PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,"pet2").setOnlyAlertOnce(true)
                .setSmallIcon(iconId())
                .setContentTitle("زغلول نايم (المايك مقفول)")
                .setContentText("دوس هنا أو على 😴 عشان يصحى")
                .setContentIntent(wake)
                .addAction(0,"اقفل خالص",stop).build();
        try{
            // While asleep the foreground type is special use only, without the microphone type
            // that fgsType may add when awake.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }catch(Exception e){ stopSelf(); return; }
        sleeping=true;
        // Opens a sleep session; wake, repair, onDestroy and a start command during sleep close it
        // with WakeStats.end.
        WakeStats.begin(this);
        try{
            if(wm==null) wm=(WindowManager)getSystemService(WINDOW_SERVICE);
            removeSleepLabel();
            // The tile is only shown without a controller; with one, the sleeping state goes to
            // the controller through setAsmState instead.
            if(ov==null && Settings.canDrawOverlays(this)){
            sleepLabel=new TextView(this); sleepLabel.setText("🕊😴\n▶ صحّيه");
            sleepLabel.setTextSize(26); sleepLabel.setGravity(Gravity.CENTER);
            sleepLabel.setBackgroundColor(0xF0FFD24A); sleepLabel.setTextColor(0xFF222222);
            sleepLabel.setPadding(28,18,28,18);
            WindowManager.LayoutParams zl=new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With BOTTOM|END gravity, x and y count inward from the right and bottom edges, so
            // the tile sits 24 px from the right and 240 px up.
            zl.gravity=Gravity.BOTTOM|Gravity.END; zl.x=24; zl.y=240;
            sleepLabel.setOnClickListener(v->wake());
            wm.addView(sleepLabel, zl); }
        }catch(Exception e){ sleepLabel=null; }
        // The watchdog's first run comes 3 s after sleep starts; after that it reschedules itself.
        h.removeCallbacks(guard); h.postDelayed(guard,3000);
        eng=null;
    }
    /**
     * Called before each notification is posted. It drops the older "pet" channel and creates the
     * low-importance "pet2" channel with sound, vibration, lights and badge all off.
     */
    void quietChan(NotificationManager nm){
        try{nm.deleteNotificationChannel("pet");}catch(Exception zz){}
        NotificationChannel c=new NotificationChannel("pet2","زغلول",NotificationManager.IMPORTANCE_LOW);
        c.setSound(null,null); c.enableVibration(false); c.enableLights(false); c.setShowBadge(false);
        nm.createNotificationChannel(c);
    }
    /**
     * sleepLabel is nulled even when removeView throws, so guard sees it as gone and can add a
     * fresh tile.
     */
    void removeSleepLabel(){ try{ if(sleepLabel!=null && wm!=null) wm.removeView(sleepLabel); }catch(Exception e){} sleepLabel=null; }
    // watchdog: restores the sleep label or the pet window and pulls the pet back on screen
    // domains: sleepLabel=sleep exit button, web=normal pet
    Runnable guard=new Runnable(){ public void run(){
        try{
            if(!getSharedPreferences("zag",MODE_PRIVATE).getBoolean("dead",false) && Settings.canDrawOverlays(PetService.this)){
                // Only in plain-window mode; with a controller there is no tile to restore.
                if(sleeping && sleepLabel==null && ov==null){
                    // the sleep label is gone: put it back
                    removeSleepLabel();
                    try{
                        sleepLabel=new TextView(PetService.this); sleepLabel.setText("🕊😴\n▶ صحّيه");
                        sleepLabel.setTextSize(26); sleepLabel.setGravity(Gravity.CENTER);
                        sleepLabel.setBackgroundColor(0xF0FFD24A); sleepLabel.setTextColor(0xFF222222);
                        sleepLabel.setPadding(28,18,28,18);
                        WindowManager.LayoutParams zl=new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        zl.gravity=Gravity.BOTTOM|Gravity.END; zl.x=24; zl.y=240;
                        sleepLabel.setOnClickListener(v->wake());
                        wm.addView(sleepLabel, zl);
                    }catch(Exception e){ sleepLabel=null; }
                } else if(!sleeping && running && (web==null || ov==null && web.getParent()==null)){
                    // the pet window is gone while awake: rebuild it
                    web=null;
                    if(bridge!=null){
                        try{ bridge.destroy(); }catch(Exception e){}
                        bridge=null;
                    }
                    build();
                } else if(ov==null && !sleeping && web!=null && web.getParent()!=null
                        && MainActivity.inst==null && web.getVisibility()!=View.VISIBLE){
                    web.setVisibility(View.VISIBLE);
                }
                // pull the pet back when it drifted off screen
                if(ov==null && !sleeping && web!=null && web.getParent()!=null && lp!=null
                        && (lp.x<-PW/2 || lp.y<0 || lp.x>W-PW/2 || lp.y>H-PH/2)){
                    lp.x=Math.max(0,Math.min(W-PW,lp.x));
                    lp.y=Math.max(0,Math.min(H-PH,lp.y));
                    wm.updateViewLayout(web,lp);
                }
            }
        }catch(Exception e){}
        // Rescheduling sits outside the try, so an exception in one pass does not stop the
        // watchdog.
        h.postDelayed(this,2500);
    }};
    TextView sleepLabel;
    // deep revive: state, UI, mic engine, stale WebView — not only the service
    void repair(){
        try{ if(ov!=null) ov.repair(); }catch(Throwable zz){}
        try{ if(sleeping){sleeping=false; WakeStats.end(this);} }catch(Throwable zz){}
        try{ if(eng!=null){eng.stop();eng=null;} }catch(Throwable zz){}
        try{ if(bridge!=null) bridge.js("try{window.__repair&&window.__repair()}catch(e){}"); }catch(Throwable zz){}
        // If the view is still attached, addView throws and the catch ignores it; it only succeeds
        // when the window had been lost.
        try{ if(web!=null && ov==null) wm.addView(web,lp); }catch(Throwable zz){}
    }
    void wake(){
        // Returning when not sleeping keeps duplicate taps (tile, notification, controller) from
        // building a second pet.
        if(!sleeping) return;
        removeSleepLabel();   // remove the 🕊😴 tile
        lastPkg=null;
        // A static flag on PetBridge; this method only sets it.
        PetBridge.woke=true;
        sleeping=false;
        // count the wake
        WakeStats.woke(this);
        WakeStats.end(this);
        if(eng!=null){eng.stop();eng=null;}

        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        PendingIntent stop=PendingIntent.getService(this,0,new Intent(this,PetService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);
        Notification nn=new Notification.Builder(this,"pet2").setOnlyAlertOnce(true)
                .setSmallIcon(iconId())
                .setContentTitle("زغلول معاك على الشاشة")
                .setContentText("دوس عشان تسكته")
                .setContentIntent(stop).build();
        // The awake notification goes back to fgsType, which restores the microphone type when the
        // permission is granted.
        try{ startForeground(1, nn, fgsType()); }catch(Exception e){}

        // without the overlay permission there is nothing to show
        if(!Settings.canDrawOverlays(this)){ stopSelf(); return; }
        try{ PetBridge.killNative(); }catch(Throwable zz){}
        // voice feedback on waking
        playHere();

        if(ov!=null){ try{ ov.setAsmState("idle"); }catch(Exception e){} }
        // enterSleep left web null, so build() creates a fresh WebView and bridge.
        build();
        try{ ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(60,VibrationEffect.DEFAULT_AMPLITUDE)); }catch(Exception e){}
        // Runs 500 ms after the page starts loading; if onWake is not defined, the && guard skips
        // the call.
        h.postDelayed(()->{ if(bridge!=null) bridge.js("window.onWake&&onWake()"); },500);
    }

    // plays one of the "here" voice clips from assets
    static MediaPlayer hereMp;
    void playHere(){
        try{ if(hereMp!=null) hereMp.release(); }catch(Throwable z){}
        hereMp=null;
        try{
            // Math.random()*3 lies in [0,3), so the cast picks clip 0, 1 or 2.
            final String path="voice/lr_here_"+((int)(Math.random()*3))+".mp3";
            final MediaPlayer mp=new MediaPlayer(); hereMp=mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            try{
                // fast path: direct fd when the asset is not compressed
                AssetFileDescriptor afd=getAssets().openFd(path);
                mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                afd.close();
            }catch(Throwable compressed){
                // if it is compressed (openFd fails): copy from stream to cache, then play
                File out=new File(getCacheDir(),"here.mp3");
                java.io.InputStream is=getAssets().open(path);
                java.io.FileOutputStream fos=new java.io.FileOutputStream(out);
                byte[] buf=new byte[8192]; int n;
                while((n=is.read(buf))>0) fos.write(buf,0,n);
                fos.close(); is.close();
                mp.setDataSource(out.getPath());
            }
            // prepareAsync below returns at once; playback starts only when this listener fires.
            mp.setOnPreparedListener(m->{ try{m.start();}catch(Throwable z){} });
            mp.setOnCompletionListener(m->{ try{m.release();}catch(Throwable z){} if(hereMp==m) hereMp=null; });
            // Returning true marks the error as handled, so the completion listener is not also
            // called for it.
            mp.setOnErrorListener((m,a,b)->{ try{m.release();}catch(Throwable z){} if(hereMp==m) hereMp=null; return true; });
            mp.prepareAsync();
        }catch(Throwable ignore){}
    }
    /**
     * No-op; the overlay is built from onStartCommand instead.
     */
    @Override public void startOverlay(){}
    @Override public void sleep(){ h.post(()->enterSleep()); }

    // microphone FGS type only when recording is permitted
    int fgsType(){
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    }
    int iconId(){
        // getIdentifier returns 0 when no mipmap named "ic" exists.
        return getResources().getIdentifier("ic","mipmap",getPackageName());
    }
    /**
     * Converts dp to pixels, truncating: at density 2.75, dip(100)=275 and dip(145)=398.
     */
    int dip(int v){ return (int)(v * getResources().getDisplayMetrics().density); }

    // hands the WebView to the overlay controller; false when the plain window has to be used
    boolean attachOverlay(){
        try{
            if(!Settings.canDrawOverlays(this)) return false;
            if(ov==null){
                ov=new OverlayController(this, new OverlayController.Host(){
                    @Override public void runJs(String s){
                        if(PetService.this.bridge!=null) PetService.this.bridge.js(s);
                    }
                    // While sleeping, a tap on the controller's pet wakes it instead of reaching
                    // the page.
                    @Override public void onTap(){
                        PetService.this.h.post(()->{
                            if(sleeping){ PetService.this.wake(); return; }
                            if(PetService.this.bridge!=null) PetService.this.bridge.js("window.onOvTap&&onOvTap()");
                        });
                    }
                    @Override public void onSpeakRequested(){ onTap(); }
                    @Override public void onMicFromBelly(){
                        PetService.this.h.post(()->{
                            if(PetService.this.bridge!=null) PetService.this.bridge.js("window.onOvTap&&onOvTap()");
                        });
                    }
                    // Both belly actions route through the service's own sleep and quit, so the
                    // same teardown runs as for the bridge's requests.
                    @Override public void onSleepFromBelly(){ PetService.this.sleep(); }
                    @Override public void onQuickKill(){ PetService.this.quit(); }
                    @Override public void onPermissionLost(){}
                    @Override public void onPermissionRestored(){}
                    @Override public void onUsageAccessNeeded(){}
                });
            }
            ov.attachWebView(web);
            ov.start();
            return true;
        }catch(Throwable e){ ov=null; return false; }
    }

    /**
     * Must run on the main thread. It rebuilds the WebView, bridge and layout, attaches to the
     * controller or a plain window, resolves the launcher, registers the recording callback once
     * and starts the timers.
     */
    void build(){
        wm=(WindowManager)getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm=getResources().getDisplayMetrics();
        W=dm.widthPixels; H=dm.heightPixels;
        PW=dip(100); PH=dip(145);

        web=new WebView(this);
        // PetBridge.setup is applied before the interface is added and the page is loaded.
        PetBridge.setup(web);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        bridge=new PetBridge(this, web, this);
        // The page reaches native code through window.Android, backed by this bridge.
        web.addJavascriptInterface(bridge,"Android");
        MainActivity.loadPet(web,"overlay");

        lp=new WindowManager.LayoutParams(PW,PH,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity=Gravity.TOP|Gravity.START;
        // start at the right edge, halfway down
        lp.x=W-PW; lp.y=H/2;

        // a parked pet wakes exactly where it was left
        SharedPreferences sp=getSharedPreferences("zag",MODE_PRIVATE);
        if(sp.getBoolean("parked",false)){
            parked=true;
            // The saved position is clamped again because the screen size may differ from when it
            // was stored.
            lp.x=Math.max(0,Math.min(W-PW,sp.getInt("px",lp.x)));
            lp.y=Math.max(0,Math.min(H-PH,sp.getInt("py",lp.y)));
        }

        final boolean ovStarted=attachOverlay();
        // Plain-window fallback: the service owns the view and moves it through lp from then on.
        if(!ovStarted) wm.addView(web, lp);

        try{
            Intent mi=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri=getPackageManager().resolveActivity(mi,PackageManager.MATCH_DEFAULT_ONLY);
            if(ri!=null) home=ri.activityInfo.packageName;
        }catch(Exception e){}

        // mic-in-use state via callback: the page gets the number of active recordings
        try{
            // recCb is a field that survives rebuilds, so the callback is registered only once per
            // service.
            if(recCb==null){
                AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
                recCb = new AudioManager.AudioRecordingCallback(){
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> cfgs){
                        final int n=(cfgs==null)?0:cfgs.size();
                        // The count is delivered on h and dropped while sleeping or when no bridge
                        // exists.
                        h.post(()->{ try{ if(!sleeping && bridge!=null) bridge.js("window.onRec&&onRec("+n+")"); }catch(Exception e){} });
                    }
                };
                am.registerAudioRecordingCallback(recCb, h);
            }
        }catch(Exception e){}

        // Polling starts 1.5 s after build and reschedules itself every 1.2 s.
        h.postDelayed(tick, 1500);
        // Wandering only runs in plain-window mode, since the controller positions its own view.
        if(ov==null) h.postDelayed(walk, 4000);
        h.removeCallbacks(guard); h.postDelayed(guard,3000);   // the guard runs even without attachOverlay
    }

    // the pet floats over every app
    @Override public boolean overlay(){ return true; }

    /**
     * Requires a plain window. Example with W=1080, PW=275: x is clamped to -91..897, so up to a
     * third of the pet may hang off either side, and y stays in 0..H-PH/2.
     */
    @Override public void dragBy(int dx,int dy){
        if(ov!=null) return;   // the overlay controller handles dragging itself
        h.post(()->{
            dragging=true; lastDrag=System.currentTimeMillis();
            lp.x=Math.max(-PW/3, Math.min(W-PW*2/3, lp.x+dx));
            lp.y=Math.max(0, Math.min(H-PH/2, lp.y+dy));
            try{ wm.updateViewLayout(web, lp);}catch(Exception e){}
            // return to walking only after the drag really ends
            h.removeCallbacks(endDrag); h.postDelayed(endDrag,400);
        });
    }
    @Override public void requestMic(){}

    // ===== AUTONOMY: he moves around the screen by himself like a desktop pet =====
    boolean dragging=false; long lastDrag=0; ValueAnimator anim;
    Runnable endDrag=()->{
        dragging=false;
        // a parked pet remembers the point where it was dropped
        if(this.parked) savePark();
    };

    boolean parked=false;
    /**
     * The animator of the latest moveTo or goPlace; parking cancels it so the pet stops where it
     * is.
     */
    ValueAnimator curAnim;
    /**
     * Stores the parked flag and current lp position in "zag"; build reads them back.
     */
    void savePark(){ try{ getSharedPreferences("zag",MODE_PRIVATE).edit()
            .putBoolean("parked",parked).putInt("px",lp.x).putInt("py",lp.y).apply(); }catch(Exception e){} }

    // with an overlay controller, pinning is delegated to it; otherwise the window itself is parked
    @Override public void setPark(boolean on){
        if(ov!=null){
            h.post(()->{ try{ if(on) ov.pin(OverlayController.Place.HERE); else ov.unpin(); }catch(Throwable z){}
                if(bridge!=null) bridge.js("window.onParked&&onParked("+on+")"); });
            return;
        }
        // Plain-window path: parking cancels any running move, and walk checks parked before
        // moving again.
        h.post(()->{
            parked=on; if(on && curAnim!=null){ try{curAnim.cancel();}catch(Exception e){} }
            savePark();
            bridge.js("window.onParked&&onParked("+on+")");
        });
    }

    @Override public void goPlace(final String place){
        if(ov!=null){
            h.post(()->{ try{ ov.pin(OverlayController.placeFromName(place)); }catch(Throwable z){}
                if(bridge!=null) bridge.js("window.onParked&&onParked(true)"); });
            return;
        }
        // walk to the named spot and park there
        h.post(()->{
            if(wm==null || web==null) return;
            // A null place means "home": the right edge, vertically centred.
            String p=place==null?"home":place.toLowerCase();
            // G is the edge gap, T the top row and B a row 110 dp above the bottom. With W=1080,
            // PW=275 at density 2.75, "top-right" gives tx=789, ty=99; "left" sets only tx, so ty
            // stays at the middle.
            int G=dip(6), T=dip(36), B=H-PH-dip(110);
            int tx=W-PW, ty=H/2-PH/2;
            if(p.equals("top-left")||p.equals("left")) tx=G;
            else if(p.equals("top-right")) tx=W-PW-G;
            else if(p.equals("top-center")) tx=(W-PW)/2;
            else if(p.equals("bottom-left")) tx=G;
            else if(p.equals("bottom-right")) tx=W-PW-G;
            if(p.startsWith("top")) ty=T; else if(p.startsWith("bottom")) ty=B;
            final int gx=tx, gy=ty;
            parked=true;
            if(curAnim!=null){ try{curAnim.cancel();}catch(Exception e){} }
            final int sx=lp.x, sy=lp.y;
            // The page faces left (-1) when the goal is left of or level with the start, otherwise
            // right.
            bridge.js("walk("+(gx<=sx?-1:1)+")");
            curAnim=ValueAnimator.ofFloat(0,1);
            curAnim.setDuration(900);
            curAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            curAnim.addUpdateListener(a->{
                if(wm==null||web==null) return;
                float f=(float)a.getAnimatedValue();
                // Linear interpolation from start to goal, with f eased by the
                // accelerate-decelerate interpolator.
                lp.x=(int)(sx+(gx-sx)*f); lp.y=(int)(sy+(gy-sy)*f);
                try{wm.updateViewLayout(web,lp);}catch(Exception e){}
            });
            curAnim.addListener(new android.animation.AnimatorListenerAdapter(){
                // The end snaps exactly to the goal, which truncation in the update listener may
                // miss by a pixel, then stores it as the parked spot.
                public void onAnimationEnd(android.animation.Animator an){ bridge.js("walk(0)"); lp.x=gx; lp.y=gy;
                    try{wm.updateViewLayout(web,lp);}catch(Exception e){} savePark(); }
            });
            curAnim.start();
            bridge.js("window.onParked&&onParked(true)");
        });
    }

    @Override public void requestCallLog(){
        try{ Intent i=new Intent(this,MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("calllog",true); startActivity(i); }catch(Exception e){}
    }
    // contacts are requested through the Activity
    @Override public void requestContacts(){
        try{ Intent i=new Intent(this,MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("contacts",true); startActivity(i); }catch(Exception e){}
    }

    // without the overlay controller the window never grows; collapsing shrinks it back to the base size
    @Override public void setExpanded(boolean v){
        if(ov!=null){
            h.post(()->{ try{ ov.setExpanded(v); }catch(Throwable z){} });
            return;
        }
        if(v){
            // expanding is not allowed: shrink back to the base if still large
            if(expanded) setExpanded(false);
            return;
        }
        h.post(()->{
            if(wm==null||web==null) return;
            // Repeated requests for the current size do nothing.
            if(expanded==v) return;
            expanded=v;
            PW=dip(v?220:100); PH=dip(v?352:145);
            lp.width=PW; lp.height=PH;
            lp.x=Math.max(0,Math.min(W-PW,lp.x));
            lp.y=Math.max(0,Math.min(H-PH,lp.y));
            try{wm.updateViewLayout(web,lp);}catch(Exception e){}
        });
    }

    // === hop: two bounces up, landing back on the start height ===
    void hop(){
        final int sy=lp.y;
        ValueAnimator a=ValueAnimator.ofFloat(0,1);
        a.setDuration(900);
        a.addUpdateListener(v->{
            if(dragging||wm==null||web==null) return;
            float f=(float)v.getAnimatedValue();
            double k=Math.abs(Math.sin(f*Math.PI*2));
            lp.y=(int)(sy - k*(1-f)*dip(70));
            try{wm.updateViewLayout(web,lp);}catch(Exception e){}
        });
        // pinned means not drifting; keep position unchanged
        if(parked) return;
        a.start();
        bridge.js("setExpr&&setExpr('wow',1)");
        bridge.js("window.sayHop&&sayHop()");
    }

    /**
     * Both helpers post onto the live service's handler and do nothing when no service is running.
     */
    static void wakeNow(){ PetService s=inst; if(s!=null) s.h.post(()->s.wake()); }
    static void hide(boolean on){ PetService s=inst; if(s!=null) s.h.post(()->s.setHidden(on)); }
    // while the Activity is open, hide the overlay pet so the two bodies do not show simultaneously
    void setHidden(boolean on){
        if(ov!=null){
            ov.setActivityInFront(on);
            if(bridge!=null) bridge.js("window.setActive&&setActive("+(!on)+")");
            // Marking our own package as seen means poll does not send onBack again for it.
            if(!on) lastPkg=getPackageName();
            return;
        }
        if(web!=null){
            web.setVisibility(on?View.GONE:View.VISIBLE);
            bridge.js("window.setActive&&setActive("+(!on)+")");
        }
        if(!on) lastPkg=getPackageName();
    }
    /**
     * Usage access is an app-op grant rather than a runtime permission, so it is checked through
     * AppOpsManager; any failure counts as not granted.
     */
    static boolean usageGranted(Context c){
        try{
            android.app.AppOpsManager ao=(android.app.AppOpsManager)c.getSystemService(APP_OPS_SERVICE);
            return ao.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), c.getPackageName())==android.app.AppOpsManager.MODE_ALLOWED;
        }catch(Exception e){return false;}
    }
    // recording-state callback, registered once
    AudioManager.AudioRecordingCallback recCb;
    /**
     * The page in another WebView, w, changed preferences; the overlay page is told to reapply
     * them, unless w is the overlay's own view.
     */
    static void pushPrefs(WebView w){
        PetService s=inst;
        if(s!=null && s.web!=null && s.web!=w) s.bridge.js("window.applyPrefs&&applyPrefs()");
    }

    // ===== polling for app detection + autonomous movement =====
    Runnable tick=new Runnable(){ public void run(){
        try{ poll(); }catch(Exception e){}
        h.postDelayed(this,1200);
    }};

    /**
     * Returns quietly without usage access. The 6 s window overlaps the 1.2 s period, so a switch
     * shows up in several polls, but lastPkg makes the page hear it once; the last
     * ACTIVITY_RESUMED event in the window counts as the foreground app.
     */
    void poll(){
        if(!usageGranted(this)) return;
        UsageStatsManager usm=(UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
        long now=System.currentTimeMillis();
        UsageEvents ev=usm.queryEvents(now-6000, now);
        UsageEvents.Event e=new UsageEvents.Event();
        String fg=null;
        while(ev.hasNextEvent()){ ev.getNextEvent(e);
            if(e.getEventType()==UsageEvents.Event.ACTIVITY_RESUMED) fg=e.getPackageName(); }
        if(fg==null || fg.equals(lastPkg)) return;
        lastPkg=fg;
        // Our own app or the system UI in front counts as coming back to the pet.
        if(fg.equals(getPackageName())||fg.equals("com.android.systemui")){
            bridge.js("window.onBack&&onBack()");
        } else if(fg.equals(home)){
            bridge.js("window.onBack&&onBack();window.onHome&&onHome()");
        } else {
            // A switch within 10 s of PetBridge.ytAt is treated as started by the pet, so the page
            // is not told it was left.
            boolean fromUs=PetBridge.ytAt>0 && (System.currentTimeMillis()-PetBridge.ytAt)<10000;
            // without the overlay controller the page is told the pet was left alone
            if(ov==null && !fromUs) bridge.js("window.onAway&&onAway('app')");
            // JSONObject.quote escapes the package name into a valid JS string literal.
            if(!fromUs) bridge.js("window.jealous&&jealous("+JSONObject.quote(fg)+")");
        }
    }

    // ===== wandering: walks, hops, waves or clings to a screen edge =====
    Runnable walk=new Runnable(){ public void run(){
        // a pinned pet has no business walking
        long next=3500+rnd.nextInt(3500);   // something every 3.5-7 seconds
        // Nothing happens while parked, expanded, being dragged, within 5 s of the last drag or
        // hidden, but the runnable still reschedules.
        if(!parked && !expanded && !dragging && System.currentTimeMillis()-lastDrag>5000
                && web.getVisibility()==View.VISIBLE){
            // r in 0..99 splits into a 55% move, 15% hop, 15% wave and 15% edge cling.
            int r=rnd.nextInt(100);
            if(r<55){
                // Math.max(1,…) keeps the nextInt bound positive; ty falls between dip(60) and
                // H-PH-dip(100).
                int tx=rnd.nextInt(Math.max(1,W-PW));
                int ty=dip(60)+rnd.nextInt(Math.max(1,H-PH-dip(160)));
                moveTo(tx,ty,false);
            } else if(r<70){
                hop();
            } else if(r<85){
                bridge.js("wave&&wave()");
            } else {
                // cling to the screen edge
                boolean left=rnd.nextBoolean();
                // Either way 35% of the pet hangs off the edge: with W=1080 and PW=275, x is -96
                // on the left and 902 on the right.
                int tx=left? -(PW*35/100) : (W-PW*65/100);
                moveTo(tx, lp.y, true);
                bridge.js("cling&&cling("+(left?-1:1)+")");
                h.postDelayed(()->bridge.js("cling&&cling(0)"),4500);
                // The 7 s wait outlasts the 4.5 s cling release, so no new action starts
                // mid-cling.
                next=7000;
            }
        }
        h.postDelayed(this,next);
    }};

    /**
     * Takes 1.8-3.6 s. It is stored in curAnim, so parking can cancel it, and it yields to a drag
     * by skipping updates while dragging is true.
     */
    void moveTo(final int tx,final int ty,final boolean clinging){
        final int sx=lp.x, sy=lp.y;
        bridge.js("walk("+(tx>sx?1:-1)+")");
        ValueAnimator a=ValueAnimator.ofFloat(0,1);
        a.setDuration(1800+rnd.nextInt(1800));     // not like a machine: sometimes fast, sometimes slow
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.addUpdateListener(v->{
            if(dragging||wm==null||web==null) return;
            float f=(float)v.getAnimatedValue();
            lp.x=(int)(sx+(tx-sx)*f);
            lp.y=(int)(sy+(ty-sy)*f);
            try{wm.updateViewLayout(web,lp);}catch(Exception e){}
        });
        a.addListener(new android.animation.AnimatorListenerAdapter(){
            // walk(0) stops the page's walking animation once the move ends.
            public void onAnimationEnd(android.animation.Animator an){ bridge.js("walk(0)"); }
        });
        curAnim=a; a.start();
    }

    /**
     * onDestroy does the actual teardown.
     */
    @Override public void stopOverlay(){
        stopSelf();
    }

    // "exit" sign: remove the foreground notification first, then the WebView/service, then kill the process.
    @Override public void quit(){
        h.post(()->{
            getSharedPreferences("zag",MODE_PRIVATE).edit().putBoolean("dead", true).commit();
            try{ stopForeground(true);}catch(Exception e){}
            try{ ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();}catch(Exception e){}
            try{ if(ov!=null){ ov.destroy(); ov=null; } }catch(Throwable z){}
            try{ if(web!=null) web.setVisibility(View.GONE);}catch(Exception e){}
            try{ if(MainActivity.inst!=null) MainActivity.inst.finishAndRemoveTask();}catch(Exception e){}
            stopSelf();
            // The 700 ms delay lets stopSelf() reach onDestroy before the process dies. The kill goes
            // on its own handler, as onDestroy clears every callback on h.
            new Handler(Looper.getMainLooper()).postDelayed(()->android.os.Process.killProcess(android.os.Process.myPid()),700);
        });
    }

    /**
     * Releases the controller, recording callback, sleep tile and session, then every callback on
     * h and finally the WebView and bridge.
     */
    @Override public void onDestroy(){
        try{ if(ov!=null){ ov.destroy(); ov=null; } }catch(Throwable z){}
        try{ if(recCb!=null){ ((AudioManager)getSystemService(AUDIO_SERVICE)).unregisterAudioRecordingCallback(recCb); } }catch(Exception e){}
        removeSleepLabel();
        // Clearing inst and running makes the static helpers stop reaching this instance, and a
        // later restart without an intent goes through the "zagw" check again.
        running=false; inst=null; if(sleeping){sleeping=false;WakeStats.end(this);} if(eng!=null){eng.stop();eng=null;}
        // Stops tick, walk, guard and any pending bridge calls before the WebView is removed.
        h.removeCallbacksAndMessages(null);
        try{ if(web!=null) wm.removeView(web);}catch(Exception e){}
        if(bridge!=null) bridge.destroy();
        super.onDestroy();
    }
}
