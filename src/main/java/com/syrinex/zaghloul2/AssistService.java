package com.syrinex.zaghloul2;

import android.service.voice.VoiceInteractionService;

// Assistant entry point; sessions are handled by AssistSessionService.
public class AssistService extends VoiceInteractionService {}
