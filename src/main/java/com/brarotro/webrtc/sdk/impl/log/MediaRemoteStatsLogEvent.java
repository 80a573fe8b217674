/*
 * Log event that bundles remote media stats, pcPurpose and conference id into one data object; the
 * caller gives the event name and timestamp.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.RemoteMediaStats;

public class MediaRemoteStatsLogEvent extends LogEvent {

    private final RemoteStatsData data;

    public MediaRemoteStatsLogEvent(String event, String callId, RemoteMediaStats remoteMediaStats, String pcPurpose, String conferenceId, Long timestamp) {
        super(event, callId, timestamp);
        data = new RemoteStatsData(remoteMediaStats, pcPurpose, conferenceId);
    }

}
