/*
 * Local-side media statistics for audio, with video() returning false so callers can tell it apart
 * from video.
 */
package com.brarotro.webrtc.sdk.impl.stats.audio;

import com.brarotro.webrtc.sdk.impl.stats.LocalMediaStats;

public class AudioLocalMediaStats extends LocalMediaStats {

    public AudioLocalMediaStats(String id) {
        super(id);
    }

    @Override
    public boolean video() {
        return false;
    }

}
