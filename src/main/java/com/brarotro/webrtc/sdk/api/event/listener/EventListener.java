package com.brarotro.webrtc.sdk.api.event.listener;

/** Generic callback receiving one event or result. */
public interface EventListener<T> {

    void onEvent(T event);
}
