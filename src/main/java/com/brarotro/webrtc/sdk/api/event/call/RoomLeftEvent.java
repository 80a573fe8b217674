package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.stats.TotalMediaStats;

/** Event received when the local participant left the room, with the reason and total media stats. */
public class RoomLeftEvent {

    private final ErrorCode errorCode;
    private final TotalMediaStats totalMediaStats;

    public RoomLeftEvent(ErrorCode errorCode, TotalMediaStats totalMediaStats) {
        this.errorCode = errorCode;
        this.totalMediaStats = totalMediaStats;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public TotalMediaStats getTotalMediaStats() {
        return totalMediaStats;
    }
}
