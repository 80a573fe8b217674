/*
 * Splits the SDP into sections at each m= line; the lines before the first m= form a session-level
 * section. Each section is copied out in order, and mungeSection appends the extra simulcast lines
 * to the end of each qualifying video section. copySsrcLines clones the a=ssrc attributes of one
 * SSRC under a new one, and newSsrc draws random SSRC values.
 */
package com.brarotro.webrtc.sdk.impl.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * SDP munging for simulcast in the legacy SSRC form: each video m-section that has a=ssrc lines
 * and no SIM group gets two more layers (with RTX when the section has an FID group) and an
 * a=ssrc-group:SIM line. Sections without a=ssrc lines are left as they are.
 */
public final class SdpUtil {

    private static final int EXTRA_LAYERS = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SdpUtil() {
    }

    public static String mungeForSimulcast(String sdp) {
        // Returns null input unchanged, and also an SDP that already has a SIM group, so munging
        // twice cannot add layers twice.
        if (sdp == null || sdp.contains("a=ssrc-group:SIM")) {
            return sdp;
        }
        List<String> lines = Arrays.asList(sdp.split("\r\n"));
        StringBuilder out = new StringBuilder();
        int start = 0;
        // i runs one past the last index so the final section is flushed when i equals the size.
        // Each m= line closes the previous section and starts the next.
        for (int i = 1; i <= lines.size(); i++) {
            if (i == lines.size() || lines.get(i).startsWith("m=")) {
                mungeSection(lines.subList(start, i), out);
                start = i;
            }
        }
        return out.toString();
    }

    private static void mungeSection(List<String> section, StringBuilder out) {
        String primary = null;
        String rtx = null;
        for (String line : section) {
            if (line.startsWith("a=ssrc-group:FID ")) {
                // Skips the 17 characters of "a=ssrc-group:FID ", leaving the primary SSRC and
                // then the RTX SSRC.
                String[] ssrcs = line.substring(17).split(" ");
                primary = ssrcs[0];
                rtx = ssrcs.length > 1 ? ssrcs[1] : null;
                // A FID group ends the scan and overrides any primary taken earlier from a plain
                // a=ssrc line.
                break;
            }
            // Without a FID group, the first a=ssrc line gives the primary: "a=ssrc:1234 cname:x"
            // yields "1234". The 7 skips "a=ssrc:", and the space check keeps a line with no
            // attribute from being used.
            if (primary == null && line.startsWith("a=ssrc:") && line.indexOf(' ') > 0) {
                primary = line.substring(7, line.indexOf(' '));
            }
        }
        // The original lines are written first, so the new layers come after them within the same
        // section.
        for (String line : section) {
            out.append(line).append("\r\n");
        }
        if (primary == null || !section.get(0).startsWith("m=video")) {
            return;
        }
        // Example: with primary 111 and RTX 222, each of the two rounds adds copies of 111's lines
        // under a new SSRC A and copies of 222's lines under A'. It then adds "a=ssrc-group:FID A
        // A'", and the section ends with "a=ssrc-group:SIM 111 A B".
        StringBuilder simGroup = new StringBuilder("a=ssrc-group:SIM ").append(primary);
        for (int layer = 0; layer < EXTRA_LAYERS; layer++) {
            String ssrc = newSsrc();
            simGroup.append(' ').append(ssrc);
            copySsrcLines(section, primary, ssrc, out);
            if (rtx != null) {
                String rtxSsrc = newSsrc();
                copySsrcLines(section, rtx, rtxSsrc, out);
                out.append("a=ssrc-group:FID ").append(ssrc).append(' ').append(rtxSsrc).append("\r\n");
            }
        }
        out.append(simGroup).append("\r\n");
    }

    private static void copySsrcLines(List<String> section, String from, String to, StringBuilder out) {
        // The trailing space keeps the prefix for SSRC 11 from matching lines of SSRC 111.
        String prefix = "a=ssrc:" + from + " ";
        for (String line : section) {
            if (line.startsWith(prefix)) {
                out.append("a=ssrc:").append(to).append(' ').append(line.substring(prefix.length())).append("\r\n");
            }
        }
    }

    private static String newSsrc() {
        // Masking to the low 32 bits turns the signed int into an unsigned value from 0 to
        // 4294967295, written in decimal.
        return Long.toString(RANDOM.nextInt() & 0xFFFFFFFFL);
    }
}
