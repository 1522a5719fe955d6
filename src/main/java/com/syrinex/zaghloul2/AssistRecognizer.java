/*
 * Implements a speech recognition service that refuses every listening request with a client error
 * and ignores stop and cancel.
 */
package com.syrinex.zaghloul2;

import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

public class AssistRecognizer extends RecognitionService {
    @Override protected void onStartListening(Intent i, Callback cb) {
        // The callback can throw if the caller is gone; that is ignored.
        try { cb.error(SpeechRecognizer.ERROR_CLIENT); } catch (Exception e) {}
    }
    @Override protected void onStopListening(Callback cb) {}
    @Override protected void onCancel(Callback cb) {}
}
