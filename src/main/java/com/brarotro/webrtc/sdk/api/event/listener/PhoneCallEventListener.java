package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFinishedEvent;

/**
 * Defines callbacks for additional events triggered for PSTN (phone) calls.
 */
public interface PhoneCallEventListener extends CallEventListener {


    /**
     * Triggered when the phone call autodetection finished with a detection result.
     *
     * @param event structured {@link MachineDetectionFinishedEvent} event's data.
     */
    void onMachineDetectionFinished(MachineDetectionFinishedEvent event);

    /**
     * Triggered when the phone call autodetection failed to process.
     *
     * @param event structured {@link MachineDetectionFailedEvent} event's data.
     */
    void onMachineDetectionFailed(MachineDetectionFailedEvent event);

}
