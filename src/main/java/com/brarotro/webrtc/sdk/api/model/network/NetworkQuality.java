package com.brarotro.webrtc.sdk.api.model.network;

/**
 * Each constant carries a fixed score from 1 to 5, and fromScore maps a score back to its
 * constant.
 */
public enum NetworkQuality {
    BAD(1),
    POOR(2),
    FAIR(3),
    GOOD(4),
    EXCELLENT(5);

    private final int score;

    NetworkQuality(int score) {
        this.score = score;
    }

    /**
     * @param score connection network quality in range: 1 to 5
     * BAD = 1, POOR = 2, FAIR = 3, GOOD = 4, EXCELLENT = 5
     */
    public static NetworkQuality fromScore(int score) {
        for (NetworkQuality value : values()) {
            if (value.score == score)
                return value;
        }
        // Any score outside 1 to 5 gets null, not an exception, so callers must check for null.
        return null;
    }

    public int getScore() {
        return score;
    }
}
