package com.brarotro.webrtc.sdk.impl.util;

/**
 * Maps a T to an R. The result type comes first: Function&lt;Participant, String&gt; takes a String.
 */
@FunctionalInterface
public interface Function<R, T> {
    R apply(T t);
}
