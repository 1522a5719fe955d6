/*
 * Robolectric checks of the assistant wiring. They cover the manifest entries for the voice
 * interaction and recognition services and what a shown assistant session does depending on
 * whether the pet sleeps. They also check that the recognizer answers a listen request with an
 * error.
 */
package com.syrinex.zaghloul2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AssistTest extends PetTestBase {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    VoiceInteractionSession session() {
        // Builds the session service, opens a fresh session from it and runs the shadow's create
        // step, so that onShow can be called on the session.
        VoiceInteractionSession v = Robolectric.buildService(AssistSessionService.class).create().get().onNewSession(new Bundle());
        shadowOf(v).create();
        return v;
    }

    @Test public void theAssistantWakesASleepingPetOrOpensTheApp() throws Exception {
        ServiceInfo si = app.getPackageManager().getServiceInfo(new ComponentName(app, AssistService.class), PackageManager.GET_META_DATA);
        XmlResourceParser x = si.loadXmlMetaData(app.getPackageManager(), "android.voice_interaction");
        // Skips the XML prolog to reach the first start tag, the root element whose attributes are
        // read below.
        while (x.next() != XmlResourceParser.START_TAG) {}
        assertEquals(AssistSessionService.class.getName(), x.getAttributeValue(ANDROID, "sessionService"));
        assertEquals(AssistRecognizer.class.getName(), x.getAttributeValue(ANDROID, "recognitionService"));
        // The session service must require the bind permission, which only the system holds.
        assertEquals("android.permission.BIND_VOICE_INTERACTION", app.getPackageManager().getServiceInfo(
            new ComponentName(app, AssistSessionService.class), 0).permission);
        // With the pet asleep, showing a session wakes it, opens no activity and shows no window.
        startPet("SLEEP");
        VoiceInteractionSession v = session();
        v.onShow(new Bundle(), 0);
        idle(0);
        assertFalse(PetService.sleeping);
        assertNull(shadowOf(v).getLastAssistantActivityIntent());
        assertFalse(shadowOf(v).isWindowShowing());

        // Once the pet is awake, a second session opens MainActivity instead, still without a
        // session window.
        VoiceInteractionSession w = session();
        w.onShow(new Bundle(), 0);
        assertEquals(MainActivity.class.getName(), shadowOf(w).getLastAssistantActivityIntent().getComponent().getClassName());
        assertFalse(shadowOf(w).isWindowShowing());
    }

    @Test public void theRecognizerRefusesEveryRequest() throws Exception {
        Intent listen = new Intent(RecognitionService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveService(listen, PackageManager.GET_META_DATA);
        assertEquals(AssistRecognizer.class.getName(), ri.serviceInfo.name);
        assertNotNull(ri.serviceInfo.loadXmlMetaData(app.getPackageManager(), RecognitionService.SERVICE_META_DATA));

        // An array is used so the anonymous listener can write to it. A value of 0 means no error
        // came back.
        int[] error = {0};
        IRecognitionListener listener = new IRecognitionListener.Default() {
            @Override public void onError(int e) { error[0] = e; }
        };
        AssistRecognizer r = Robolectric.buildService(AssistRecognizer.class).create().get();
        // The Callback constructor is not public, so it is built by reflection around the
        // listener. The protected onStartListening is called the same way.
        RecognitionService.Callback cb = ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
            ClassParameter.from(RecognitionService.class, r),
            ClassParameter.from(IRecognitionListener.class, listener),
            ClassParameter.from(android.content.AttributionSource.class, app.getAttributionSource()));
        ReflectionHelpers.callInstanceMethod(r, "onStartListening", ClassParameter.from(Intent.class, listen),
            ClassParameter.from(RecognitionService.Callback.class, cb));
        // The refusal reaches the listener as error code 5.
        assertEquals(5, error[0]);
    }
}
