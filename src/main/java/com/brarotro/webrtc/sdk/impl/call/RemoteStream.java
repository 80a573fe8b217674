/*
 * Ties a media id and a video type, both final, to a conference user. Only the user can be
 * reassigned, through setUser.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.conference.ConferenceUser;
import com.brarotro.webrtc.sdk.impl.model.VideoType;

public class RemoteStream {
    private final String mid;
    private final VideoType type;
    private ConferenceUser user;

    public RemoteStream(String mid, ConferenceUser user, VideoType type) {
        this.mid = mid;
        this.user = user;
        this.type = type;
    }

    public ConferenceUser getUser() {
        return user;
    }

    public void setUser(ConferenceUser user) {
        this.user = user;
    }

    public String getMid() {
        return mid;
    }

    public VideoType getType() {
        return type;
    }

}
