/*
 * Turns wired headset plug broadcasts into listener calls: a state extra of 1 reports a connection
 * with the device name, 0 reports a disconnection, and any other or missing value (read as -1) is
 * ignored.
 */
package com.brarotro.webrtc.sdk.impl.device.wired;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WiredHeadsetReceiver extends BroadcastReceiver {

    private static final int STATE_UNPLUGGED = 0;
    private static final int STATE_PLUGGED = 1;
    public static final String STATE = "state";
    public static final String NAME = "name";
    public static final String PORT_NAME = "portName";
    private final WiredHeadsetReceiverListener listener;

    public WiredHeadsetReceiver(WiredHeadsetReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(STATE, -1);
        String name = intent.getStringExtra(NAME);
        // Falls back to the portName extra; if both are absent, null is passed to
        // onWiredHeadsetConnected.
        if (name == null) {
            name = intent.getStringExtra(PORT_NAME);
        }
        if (state == STATE_PLUGGED) {
            listener.onWiredHeadsetConnected(name);
        } else if (state == STATE_UNPLUGGED) {
            listener.onWiredHeadsetDisconnected();
        }
    }
}
