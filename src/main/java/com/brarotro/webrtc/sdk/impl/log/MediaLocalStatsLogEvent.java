/*
 * Log event that bundles local media stats, pcPurpose and conference id into one data object; the
 * caller gives the event name and timestamp.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.LocalMediaStats;

public class MediaLocalStatsLogEvent extends LogEvent {

    private final LocalStatsData data;

    public MediaLocalStatsLogEvent(String event, String callId, LocalMediaStats localMediaStats, String pcPurpose, String conferenceId, Long timestamp) {
        super(event, callId, timestamp);
        data = new LocalStatsData(localMediaStats, pcPurpose, conferenceId);
    }
}
