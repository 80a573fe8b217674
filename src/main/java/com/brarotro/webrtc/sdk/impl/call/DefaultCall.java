/*
 * Implements the call interface as a thin wrapper. Identity, status, timing, mute, speaker, DTMF,
 * audio and network-quality handling are all forwarded to a wrapped application call, and only
 * source and destination are held here. Custom data is read through options(), and
 * updateCustomData copies the wrapped call's data into that map.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.CallOptions;

import java.util.Date;
import java.util.Map;

public class DefaultCall implements Call {

    /**
     * The constructor does not set this field. Every forwarding method below dereferences it, so
     * it must be assigned before any of them is called.
     */
    protected ApplicationCall applicationCall;
    protected Endpoint source;
    protected Endpoint destination;

    protected DefaultCall(Endpoint source, Endpoint destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public CallOptions options() {
        return null;
    }

    /**
     * Returns the map held by options() itself, so entries merged by updateCustomData appear here.
     */
    @Override
    public Map<String, String> customData() {
        return this.options().getCustomData();
    }

    @Override
    public Endpoint counterpart() {
        return null;
    }

    /**
     * Identity, status and the three timestamps come from the wrapped call, not from fields of
     * this class.
     */
    @Override
    public String id() {
        return this.applicationCall.id();
    }

    @Override
    public CallStatus status() {
        return this.applicationCall.status();
    }

    @Override
    public int duration() {
        return this.applicationCall.duration();
    }

    @Override
    public Date startTime() {
        return this.applicationCall.startTime();
    }

    @Override
    public Date establishTime() {
        return this.applicationCall.establishTime();
    }

    @Override
    public Date endTime() {
        return this.applicationCall.endTime();
    }

    /**
     * Source and destination are the only values this class answers from its own state.
     */
    @Override
    public Endpoint source() {
        return this.source;
    }

    @Override
    public Endpoint destination() {
        return this.destination;
    }

    /**
     * Control calls pass straight through, and ActionFailedException from the wrapped call
     * propagates unchanged.
     */
    @Override
    public void mute(boolean shouldMute) throws ActionFailedException {
        this.applicationCall.mute(shouldMute);
    }

    @Override
    public boolean muted() {
        return this.applicationCall.muted();
    }

    @Override
    public void speakerphone(boolean enabled) {
        this.applicationCall.speakerphone(enabled);
    }

    @Override
    public boolean speakerphone() {
        return this.applicationCall.speakerphone();
    }

    @Override
    public void sendDTMF(String dtmf) throws ActionFailedException {
        this.applicationCall.sendDTMF(dtmf);
    }

    @Override
    public void setNetworkQualityEventListener(NetworkQualityEventListener networkQualityEventListener) {
        this.applicationCall.setNetworkQualityEventListener(networkQualityEventListener);
    }

    @Override
    public NetworkQualityEventListener getNetworkQualityEventListener() {
        return this.applicationCall.getNetworkQualityEventListener();
    }

    @Override
    public void hangup() {
        this.applicationCall.hangup();
    }

    @Override
    public AudioDeviceManager audioDeviceManager() {
        return this.applicationCall.audioDeviceManager();
    }

    @Override
    public void audioQualityMode(AudioOptions.AudioQualityMode audioQualityMode) {
        this.applicationCall.audioQualityMode(audioQualityMode);
    }

    @Override
    public AudioOptions.AudioQualityMode audioQualityMode() {
        return this.applicationCall.audioQualityMode();
    }

    /**
     * Merges the application call's custom data into the options map. Keys already in options but
     * absent from the call stay, and shared keys take the call's value. With options {a:1} and
     * call data {a:2, b:3}, options become {a:2, b:3}. This does nothing when options() is null or
     * the call data is null or empty, or before applicationCall is assigned (over a connected
     * gateway, ringing can arrive before callApplication has returned).
     */
    protected void updateCustomData() {
        if (this.options() == null || this.applicationCall == null) {
            return;
        }

        Map<String, String> customData = this.applicationCall.customData();

        if (customData != null && !customData.isEmpty()) {
            // The merge writes into the map that options() returns, in place, so anyone holding
            // that map sees the new entries.
            this.options().getCustomData().putAll(customData);
        }
    }
}
