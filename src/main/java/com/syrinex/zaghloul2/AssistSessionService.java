package com.syrinex.zaghloul2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

// The assistant session never draws: onShow either wakes the pet or opens our
// activity, then hides the session.
public class AssistSessionService extends VoiceInteractionSessionService {
    @Override public VoiceInteractionSession onNewSession(Bundle args) {
        return new AssistSession(this);
    }

    static class AssistSession extends VoiceInteractionSession {
        AssistSession(Context ctx) { super(ctx); }

        @Override public void onShow(Bundle args, int flags) {
            super.onShow(args, flags);
            try {
                // If the pet is asleep, wake it in place; otherwise open the app.
                if (PetService.inst != null && PetService.sleeping) {
                    PetService.wakeNow();
                } else {
                    Intent i = new Intent(getContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The session context is not an activity, so NEW_TASK is needed to start one
                    // from it.
                    startAssistantActivity(i);
                }
            } catch (Exception e) {}
            // hide() runs even when waking or launching throws, so the session never stays up on
            // screen.
            hide();
        }
    }
}
