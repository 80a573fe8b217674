package com.brarotro.webrtc.sdk.videofilter.util;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Greatest common divisor (Euclid): gcd(30, 20) is 10.
     */
    public static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
