package com.brarotro.webrtc.sdk.impl.stats;

/**
 * Packet-loss weight of an audio codec in the MOS estimate: opus conceals loss best, so its loss
 * counts half as much as that of the other codecs. Constants are the upper-cased codec names.
 */
public enum CodecWeight {
    OPUS(1.0),
    RED(2.0),
    G722(2.0),
    ISAC(2.0),
    ILBC(2.0),
    PCMU(2.0),
    PCMA(2.0);

    private final double value;

    CodecWeight(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
