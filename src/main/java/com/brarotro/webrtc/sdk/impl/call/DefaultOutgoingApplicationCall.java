package com.brarotro.webrtc.sdk.impl.call;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.InternalApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCStartCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.model.Media;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Outgoing application call: on start it builds the audio offer and sends it as "application_call".
 */
public class DefaultOutgoingApplicationCall extends DefaultApplicationCall {
    private static final Logger LOGGER = Logger.getLogger(DefaultOutgoingApplicationCall.class.getName());

    public DefaultOutgoingApplicationCall(
            @NonNull Gateway gateway,
            @NonNull EventBus eventBus,
            @NonNull CallApplicationRequest callApplicationRequest,
            @NonNull ApplicationCallOptions applicationCallOptions,
            @NonNull String source) {
        super(gateway, eventBus, callApplicationRequest.getContext(), callApplicationRequest.getApplicationCallEventListener(),
                applicationCallOptions, source, callApplicationRequest.getCallsConfigurationId());
    }

    /**
     * Posted once the gateway is connected. Set-up failures end the call locally.
     */
    @Subscribe
    public void onRTCStartCallEvent(RTCStartCallEvent event) {
        LOGGER.info(String.format("[OUTGOING APPLICATION CALL] Received %s", event));
        Runner.runOnBackendThread(() -> {
            try {
                negotiateCall(applicationCallOptions);
            } catch (Exception e) {
                LOGGER.error(String.format("Starting call failed with error: %s", e.getMessage()));
                handleCallFlowError(e.getMessage(), false);
            }
        });
    }

    /**
     * Local audio gets its own send-and-receive transceiver before the offer is made. The camera,
     * when asked for, is published later, once the server reports the video call or conference
     * joined.
     */
    @Override
    protected void negotiateCall(ApplicationCallOptions options) {
        createLocalAudioStream(options);
        audioMediaHandler.addTransceiver();
        if (options.isVideo()) {
            createLocalVideoStream();
        }
        sendLocalAudioDescription(true, false, sdp -> callRequest(options, sdp));
    }

    /**
     * Internal calls (WebRTC, phone, Viber, room) carry their internal custom data separately.
     */
    private String callRequest(ApplicationCallOptions options, String sdp) {
        boolean isInternal = options instanceof InternalApplicationCallOptions;
        Map<String, String> internalCustomData = isInternal ? ((InternalApplicationCallOptions) options).getInternalCustomData() : null;
        return RequestFactory.callApplication(callId, callsConfigurationId, options.getPlatform(),
                options.getVideoOptions().getVideoMode().name(), sdp, options.getCustomData(),
                new Media(!options.isAudio(), options.isVideo()), isInternal, internalCustomData, options.isAutoReconnect());
    }
}
