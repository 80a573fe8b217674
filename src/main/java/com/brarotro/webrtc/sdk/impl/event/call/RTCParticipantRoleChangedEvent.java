/*
 * Lombok event carrying one final participant, which is set by the generated constructor.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import lombok.Data;

@Data
public class RTCParticipantRoleChangedEvent {

    private final Participant participant;

}
