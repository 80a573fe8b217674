package com.brarotro.webrtc.sdk.api.call;

import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.CallOptions;

import java.util.Date;
import java.util.Map;

/**
 * Call interface.
 * Call can be either incoming or outgoing.
 * It will naturally maintain its status value, keep track of the time duration and/or be listener-aware.
 */
public interface Call {

    /**
     * Gets a call ID.
     * WebSocket server will attach a call ID to this call object during the call set up between server and endpoints.
     * For mobile (VoIP) push payload, the call ID will be available after accepting.
     * @return identifier
     */
    String id();

    /**
     * Gets the applied options
     * @return options object
     */
    CallOptions options();

    /**
     * Gets the custom data sent by the caller
     * @return a map of objects
     */
    Map<String, String> customData();

    /**
     * Indicates the call status
     * @return call status
     */
    CallStatus status();

    /**
     * The number of seconds this call has been pending
     * @return number of seconds
     */
    int duration();

    /**
     * Time when the call was initiated
     * @return date
     */
    Date startTime();

    /**
     * Time when the call connection with counterpart had been established
     * @return date
     */
    Date establishTime();

    /**
     * Time when the call had been finished
     * @return date
     */
    Date endTime();

    /**
     * Source endpoint (the caller)
     * @return caller
     */
    Endpoint source();

    /**
     * Destination endpoint (the callee)
     * @return callee
     */
    Endpoint destination();

    /**
     * Counterpart endpoint (the one called by you)
     * @return counterpart
     */
    Endpoint counterpart();

    /**
     * Mute outgoing audio
     * @param mute - true/false
     * @throws  ActionFailedException Executing this action requires being in the state of CONNECTED | TALKING
     */
    void mute(boolean mute) throws ActionFailedException;

    /**
     * Indicates if audio is muted
     * @return true/false
     */
    boolean muted();

    /**
     * Switch audio routing to/from speakerphone.
     * Speakerphone should be turned off to get the signal routed to ear,
     * while speakerphone should be turned on to get the signal routed to external speakers.
     * @param speakerphone on/off
     */
    void speakerphone(boolean speakerphone);


    /**
     * Indicates if speakerphone is turned on or off
     */
    boolean speakerphone();

    /**
     * Send DTMF tones to the counterpart.
     * All data gets sent at once, the method does NOT simulate pauses between letters.
     * @param data tones
     * Allowed data :
     * 1234567890.#*ABCD0
     * requires to be in the state of CONNECTED | TALKING
     * @throws  IllegalArgumentException for invalid input value
     * @throws  ActionFailedException  Executing this action requires being in the state of CONNECTED | TALKING
     */

    void sendDTMF(String data) throws ActionFailedException;

    /**
     * Sets network quality event listener.
     * @param networkQualityEventListener event listener for network quality events
     */
    void setNetworkQualityEventListener(NetworkQualityEventListener networkQualityEventListener);

    /**
     * Gets network quality event listener.
     * @return network quality event listener
     */
    NetworkQualityEventListener getNetworkQualityEventListener();



    /**
     * Hangup the call
     * Requires being in the state of CONNECTED | TALKING
     */
    void hangup();

    /**
     * Gets audio device manager for outgoing call.
     * @return audio device manager
     */
    AudioDeviceManager audioDeviceManager();

    /**
     * Switch preset audio quality mode
     *  STANDARD (default) - first is applied during call creation
     *  HIGH - 42 KHz
     *  LOW - 8 KHz
     *
     * @param audioQualityMode - one of the preset modes
     */
    void audioQualityMode(AudioOptions.AudioQualityMode audioQualityMode);

    /**
     * Returns audio quality mode used on the current call
     * STANDARD, HIGH, LOW
     * @return audio quality mode
     */
    AudioOptions.AudioQualityMode audioQualityMode();
}
