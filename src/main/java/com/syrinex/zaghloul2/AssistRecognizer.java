package com.syrinex.zaghloul2;

import android.content.Intent;
import android.speech.RecognitionService;

public class AssistRecognizer extends RecognitionService {
    /**
     * Every listen request fails at once with the client error, so no recognition ever runs here.
     * The catch covers a callback that can no longer be reached.
     */
    @Override protected void onStartListening(Intent i, Callback cb) {
        try { cb.error(5); } catch (Exception e) {} // ERROR_CLIENT
    }
    @Override protected void onStopListening(Callback cb) {}
    @Override protected void onCancel(Callback cb) {}
}
