/*
 * Empty event type that carries no data, only its type.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

public class RTCMediaStreamCreated {
}
