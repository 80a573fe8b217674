/*
 * Event type with no fields, so only its class tells it apart.
 */
package com.brarotro.webrtc.sdk.impl.event.rtc;

import lombok.Data;

@Data
public class RTCStartCallEvent {}
