package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.ExtractedStats;

/**
 * Data of a stats log event, serialized by Gson: the stats with the peer connection purpose and
 * the conference id (may be null).
 */
public class ExtractedStatsData {

    private final ExtractedStats stats;
    private final String pcPurpose;
    private final String conferenceId;

    public ExtractedStatsData(ExtractedStats stats, String pcPurpose, String conferenceId) {
        this.stats = stats;
        this.pcPurpose = pcPurpose;
        this.conferenceId = conferenceId;
    }
}
