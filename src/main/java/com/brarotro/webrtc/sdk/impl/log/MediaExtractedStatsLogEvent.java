/*
 * Log event carrying extracted stats, pcPurpose and conference id in one data object; the caller
 * supplies the event name and timestamp.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.ExtractedStats;

public class MediaExtractedStatsLogEvent extends LogEvent {

    private final ExtractedStatsData data;

    public MediaExtractedStatsLogEvent(String event, String callId, ExtractedStats stats, String pcPurpose, String conferenceId, Long timestamp) {
        super(event, callId, timestamp);
        data = new ExtractedStatsData(stats, pcPurpose, conferenceId);
    }
}
