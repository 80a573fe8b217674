/*
 * Wraps a call between two endpoints. The source and destination given at construction are kept
 * here. Identity, status, timing, mute, speakerphone, DTMF and hangup are passed unchanged to the
 * DefaultApplicationCall in defaultApplicationCall. Those forwarding methods dereference that
 * field, so it has to be assigned before any of them is called.
 */
package com.brarotro.webrtc.sdk.impl;

import com.brarotro.webrtc.sdk.api.application.Endpoint;
import com.brarotro.webrtc.sdk.api.call.BasicCall;
import com.brarotro.webrtc.sdk.api.call.CallStatus;
import com.brarotro.webrtc.sdk.api.call.options.BasicCallOptions;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.impl.call.DefaultApplicationCall;

import java.util.Date;

/**
 * Class representing a basic call.
 * @implNote This class delegates to {@link DefaultApplicationCall}
 */
public class DefaultBasicCall implements BasicCall {

    protected Endpoint source;
    protected Endpoint destination;
    /**
     * Target of every forwarding method below; the constructor leaves it null.
     */
    protected DefaultApplicationCall defaultApplicationCall;

    /**
     * Protected, so instances come from subclasses or code in this package; the endpoints are
     * stored as given, with no checks.
     */
    protected DefaultBasicCall(Endpoint from, Endpoint to) {
        this.source = from;
        this.destination = to;
    }

    @Override
    public BasicCallOptions options() {
        return null;
    }

    @Override
    public Endpoint counterpart() {
        return null;
    }

    @Override
    public String id() {
        return defaultApplicationCall.id();
    }

    @Override
    public CallStatus status() {
        return defaultApplicationCall.status();
    }

    @Override
    public int duration() {
        // Seconds as computed by the application call; no calculation happens here.
        return defaultApplicationCall.duration();
    }

    @Override
    public Date startTime() {
        return defaultApplicationCall.startTime();
    }

    @Override
    public Date establishTime() {
        return defaultApplicationCall.establishTime();
    }

    @Override
    public Date endTime() {
        return defaultApplicationCall.endTime();
    }

    @Override
    public Endpoint source() {
        return this.source;
    }

    @Override
    public Endpoint destination() {
        return this.destination;
    }

    @Override
    public void mute(boolean shouldMute) throws ActionFailedException {
        defaultApplicationCall.mute(shouldMute);
    }

    @Override
    public boolean muted() {
        return defaultApplicationCall.muted();
    }

    @Override
    public void speakerphone(boolean enabled) {
        defaultApplicationCall.speakerphone(enabled);
    }

    @Override
    public boolean speakerphone() {
        return defaultApplicationCall.speakerphone();
    }

    @Override
    public void sendDTMF(String digits) throws ActionFailedException {
        defaultApplicationCall.sendDTMF(digits);
    }

    @Override
    public void hangup() {
        defaultApplicationCall.hangup();
    }
}
