/*
 * Pairs a media id with its video type. Both setters are private, so the values are fixed once the
 * constructor has run.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.impl.model.VideoType;

public class MidLabel {
    private String mid;
    private VideoType description;

    public MidLabel(String mid, VideoType description) {
        setMid(mid);
        setDescription(description);
    }

    public String getMid() {
        return mid;
    }

    private void setMid(String mid) {
        this.mid = mid;
    }

    public VideoType getDescription() {
        return description;
    }

    private void setDescription(VideoType description) {
        this.description = description;
    }

}
