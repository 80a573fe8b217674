/*
 * Switches the system audio to call settings and restores them afterwards. beforeCall saves the
 * current mode, speakerphone and mute state, then sets communication mode with the speaker off and
 * the mic unmuted. afterCall puts the saved values back.
 */
package com.brarotro.webrtc.sdk.impl.call.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;

public class DefaultRTCAudioHandler implements RTCAudioHandler {
    private AudioManager audioManager;
    /**
     * Stays null until beforeCall runs, so calling afterCall first changes nothing; a second
     * beforeCall replaces the saved state with whatever is current.
     */
    private AudioState previousState;

    public DefaultRTCAudioHandler(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void beforeCall() {
        savePreviousState();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
    }

    @Override
    public void afterCall() {
        revertPreviousState();
    }

    @Override
    public void speakerphone(boolean speakerphone) {
        audioManager.setSpeakerphoneOn(speakerphone);
    }

    @Override
    public boolean speakerphone() {
        return audioManager.isSpeakerphoneOn();
    }

    private void savePreviousState() {
        int mode = audioManager.getMode();
        boolean speakerPhoneOn = audioManager.isSpeakerphoneOn();
        boolean microphoneMute = audioManager.isMicrophoneMute();
        previousState = new AudioState(mode, speakerPhoneOn, microphoneMute);
    }

    @SuppressLint("WrongConstant")
    private void revertPreviousState() {
        if (previousState != null) {
            audioManager.setMode(previousState.getMode());
            audioManager.setSpeakerphoneOn(previousState.isSpeakerPhoneOn());
            audioManager.setMicrophoneMute(previousState.isMicrophoneMute());
        }
    }

}
