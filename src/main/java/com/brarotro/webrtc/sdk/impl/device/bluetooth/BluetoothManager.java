/*
 * Tracks a Bluetooth headset and its SCO audio link, and reports changes to a
 * BluetoothHeadsetReceiverListener. start() gets the default adapter, requests the headset profile
 * proxy and registers a receiver for connection and audio state broadcasts; stop() undoes these
 * and returns to UNINITIALIZED. One bluetoothState field is read and written by the public
 * methods, the profile service listener, the broadcast receiver and the timeout runnable.
 * HEADSET_AVAILABLE is reached only when updateDevice finds a connected device or a connection
 * broadcast goes from connecting to connected, and startScoAudio requires it. startScoAudio then
 * arms a 4000 ms timer; an audio-connected broadcast or the timer's own check settles
 * SCO_CONNECTED, otherwise SCO audio is stopped.
 */
package com.brarotro.webrtc.sdk.impl.device.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;
import com.brarotro.webrtc.sdk.api.model.device.AudioDeviceType;
import com.brarotro.webrtc.sdk.impl.util.PermissionUtil;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.List;

@SuppressLint("MissingPermission")
public class BluetoothManager {

    private static final Logger LOGGER = Logger.getLogger(BluetoothManager.class.getName());
    /**
     * SCO connect timeout in milliseconds; the warning in bluetoothTimeout repeats the 4-second
     * figure, so change both together.
     */
    private static final int BLUETOOTH_SCO_TIMEOUT_MS = 4000;

    private final Context context;
    private final BluetoothHeadsetReceiverListener listener;
    private final AudioManager audioManager;
    private final BluetoothProfile.ServiceListener bluetoothServiceListener;
    private final BroadcastReceiver bluetoothHeadsetReceiver;
    private final Handler handler;
    /**
     * One stored instance, so removeCallbacks in cancelTimer matches the exact Runnable that
     * startTimer posted; a new method reference per call would not be removed.
     */
    private final Runnable bluetoothTimeoutRunnable = this::bluetoothTimeout;

    /**
     * UNINITIALIZED means not started or already stopped, and every callback in this class ignores
     * events while in it.
     */
    public enum State {
        UNINITIALIZED,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_CONNECTING,
        SCO_CONNECTED,
        SCO_DISCONNECTING,
        SCO_DISCONNECTED,
    }

    private State bluetoothState = State.UNINITIALIZED;
    /**
     * Null until start finds an adapter; stop treats null as nothing to tear down.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Headset profile proxy from onServiceConnected; updateDevice and bluetoothTimeout do nothing
     * without it.
     */
    private BluetoothHeadset bluetoothHeadset;
    /**
     * First connected device chosen by updateDevice or bluetoothTimeout; here it is only read for
     * its display name.
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * The Handler is bound to the main looper, so the SCO timeout runs there whatever thread calls
     * startScoAudio. The permission check comes last and throws MissingPermissionsException, so no
     * instance reaches the caller.
     */
    public BluetoothManager(Context context, BluetoothHeadsetReceiverListener listener) throws MissingPermissionsException {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothServiceListener = new BluetoothServiceListener();
        bluetoothHeadsetReceiver = new BluetoothHeadsetBroadcastReceiver();
        handler = new Handler(Looper.getMainLooper());
        PermissionUtil.assertHasBluetoothPermission(context);
    }

    public State getBluetoothState() {
        return bluetoothState;
    }

    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET || bluetoothState == State.UNINITIALIZED) {
                return;
            }
            // Only the proxy is stored; bluetoothDevice and bluetoothState stay unchanged until
            // updateDevice queries the proxy's connected devices.
            bluetoothHeadset = (BluetoothHeadset) proxy;
            listener.onBluetoothHeadsetConnected();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || bluetoothState == State.UNINITIALIZED) {
                return;
            }
            // Losing the profile service clears the device and proxy and drops to
            // HEADSET_UNAVAILABLE, so startScoAudio is refused until a headset is available again.
            bluetoothHeadset = null;
            bluetoothDevice = null;
            bluetoothState = State.HEADSET_UNAVAILABLE;
            listener.onBluetoothHeadsetDisconnected();
        }
    }


    private class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothState == State.UNINITIALIZED) {
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                    // A missing EXTRA_STATE reads as -1, matches no case and is ignored.
                    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)) {
                        case BluetoothHeadset.STATE_CONNECTING:
                            // SCO_CONNECTING is reused here to mark a headset connection in
                            // progress, which the STATE_CONNECTED case then checks.
                            bluetoothState = State.SCO_CONNECTING;
                            break;
                        case BluetoothHeadset.STATE_CONNECTED:
                            // Only a connecting-then-connected sequence seen by this receiver
                            // promotes to HEADSET_AVAILABLE; a connected broadcast in any other
                            // state is ignored.
                            if (bluetoothState == State.SCO_CONNECTING) {
                                bluetoothState = State.HEADSET_AVAILABLE;
                                listener.onBluetoothHeadsetConnected();
                            }
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTING:
                            bluetoothState = State.SCO_DISCONNECTING;
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            // Only forwarded; state and the stored device are left as they are.
                            listener.onBluetoothHeadsetDisconnected();
                            break;
                    }
                    break;
                }
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: {
                    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                            bluetoothState = State.SCO_CONNECTING;
                            break;
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            handleAudioConnected();
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            // Skips the sticky audio-disconnected intent delivered at
                            // registration, so start does not produce a spurious audio-disconnect
                            // callback.
                            if (isInitialStickyBroadcast()) {
                                return;
                            }
                            handleAudioDisconnected();
                            break;
                    }
                    break;
                }
            }
        }

        private void handleAudioDisconnected() {
            // Repeated disconnect broadcasts after SCO_DISCONNECTED are not reported again. In
            // other states the listener is still notified but the state is kept, e.g.
            // SCO_CONNECTED stays SCO_CONNECTED.
            if (bluetoothState == State.SCO_DISCONNECTED) {
                return;
            }
            if (bluetoothState == State.SCO_DISCONNECTING) {
                bluetoothState = State.SCO_DISCONNECTED;
            }
            listener.onBluetoothHeadsetAudioDisconnected();
        }

        private void handleAudioConnected() {
            // Accepted only while connecting. Cancelling the timer first keeps bluetoothTimeout
            // from later stopping a link that did connect.
            if (bluetoothState != State.SCO_CONNECTING) {
                return;
            }
            cancelTimer();
            bluetoothState = State.SCO_CONNECTED;
            listener.onBluetoothHeadsetAudioConnected();
        }

    }


    public void start() throws MissingPermissionsException {
        // Start is allowed only once per stop; a second call just logs.
        if (bluetoothState != State.UNINITIALIZED) {
            LOGGER.warn("Invalid BT state");
            return;
        }
        bluetoothHeadset = null;
        bluetoothDevice = null;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each early return leaves bluetoothState UNINITIALIZED, so the receiver and proxy
        // callbacks keep ignoring events.
        if (bluetoothAdapter == null) {
            LOGGER.warn("Device does not support Bluetooth");
            return;
        }
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            LOGGER.error("Bluetooth SCO audio is not available off call");
            return;
        }
        if (!getBluetoothProfileHeadsetProxy(context, bluetoothServiceListener)) {
            LOGGER.error("BluetoothAdapter.getProfileProxy(HEADSET) failed");
            return;
        }
        IntentFilter bluetoothHeadsetFilter = getIntentFilter();
        // The receiver is registered before the state leaves UNINITIALIZED, so broadcasts arriving
        // in between are dropped by onReceive.
        registerReceiver(bluetoothHeadsetReceiver, bluetoothHeadsetFilter);
        PermissionUtil.assertHasBluetoothPermission(context);
        bluetoothState = State.HEADSET_UNAVAILABLE;
    }

    @NonNull
    private IntentFilter getIntentFilter() {
        IntentFilter bluetoothHeadsetFilter = new IntentFilter();
        bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        return bluetoothHeadsetFilter;
    }

    @NonNull
    public AudioDevice getAudioDeviceIdentifier() throws MissingPermissionsException {
        PermissionUtil.assertHasBluetoothPermission(context);
        String name;
        // Falls back to the generic Bluetooth type name when no device is chosen or it reports no
        // name.
        if (bluetoothDevice == null || bluetoothDevice.getName() == null) {
            name = AudioDeviceType.BLUETOOTH.getName();
        } else {
            name = bluetoothDevice.getName();
        }
        return new AudioDevice(AudioDeviceType.BLUETOOTH, name);
    }

    public void stop() {
        if (bluetoothAdapter == null) {
            return;
        }
        // Unregistering first stops broadcasts from changing the state during teardown;
        // stopScoAudio then runs while the state can still be connecting or connected.
        unregisterReceiver(bluetoothHeadsetReceiver);
        stopScoAudio();
        // Reached when start returned early after setting the adapter; only the receiver and SCO
        // cleanup above apply.
        if (bluetoothState == State.UNINITIALIZED) {
            return;
        }
        cancelTimer();
        if (bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }
        bluetoothAdapter = null;
        bluetoothDevice = null;
        bluetoothState = State.UNINITIALIZED;
    }

    public void startScoAudio() {
        // Ignored in every other state, including while a connect is already in progress, so no
        // second timer is armed.
        if (bluetoothState != State.HEADSET_AVAILABLE) {
            return;
        }
        bluetoothState = State.SCO_CONNECTING;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // The timeout window starts after the SCO request is issued; handleAudioConnected or
        // stopScoAudio cancels it.
        startTimer();
    }

    public void stopScoAudio() {
        // Only a connecting or connected link is torn down; otherwise nothing happens.
        if (bluetoothState != State.SCO_CONNECTING && bluetoothState != State.SCO_CONNECTED) {
            return;
        }
        cancelTimer();
        // SCO_DISCONNECTING lets handleAudioDisconnected move to SCO_DISCONNECTED on the next
        // audio-disconnected broadcast.
        bluetoothState = State.SCO_DISCONNECTING;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    public void updateDevice() throws MissingPermissionsException {
        // Needs both start and a delivered proxy; before that it returns without checking
        // permission.
        if (bluetoothState == State.UNINITIALIZED || bluetoothHeadset == null) {
            return;
        }
        PermissionUtil.assertHasBluetoothPermission(context);
        List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
        if (devices.isEmpty()) {
            bluetoothDevice = null;
            bluetoothState = State.HEADSET_UNAVAILABLE;
        } else {
            // With several connected devices the first in the list is used, e.g. two headsets
            // gives index 0.
            bluetoothDevice = devices.get(0);
            bluetoothState = State.HEADSET_AVAILABLE;
        }
    }

    /**
     * Protected so a subclass can replace how the receiver is registered with the Context.
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            LOGGER.warn("Failed to unregister bluetooth broadcast receiver: " + ex.getMessage());
        }
    }

    protected boolean getBluetoothProfileHeadsetProxy(Context context, BluetoothProfile.ServiceListener listener) {
        // Called only from start, after bluetoothAdapter has been checked for null.
        return bluetoothAdapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
    }

    private void startTimer() {
        handler.postDelayed(bluetoothTimeoutRunnable, BLUETOOTH_SCO_TIMEOUT_MS);
    }

    private void cancelTimer() {
        handler.removeCallbacks(bluetoothTimeoutRunnable);
    }

    /**
     * Called when start of the BT SCO channel takes too long. Marks SCO as connected
     * if the headset reports connected audio, otherwise stops SCO audio.
     */
    private void bluetoothTimeout() {
        // Also covers a timer that fires after stop or after the proxy was lost.
        if (bluetoothState == State.UNINITIALIZED || bluetoothHeadset == null) {
            return;
        }
        // Any state change since startScoAudio, such as a received audio-connected broadcast,
        // makes the timeout a no-op.
        if (bluetoothState != State.SCO_CONNECTING) {
            return;
        }
        boolean scoConnected = false;
        final List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
        // Only the first connected device is checked, e.g. two devices with audio on the second
        // still counts as not connected.
        if (devices.size() > 0) {
            bluetoothDevice = devices.get(0);
            if (bluetoothHeadset.isAudioConnected(bluetoothDevice)) {
                scoConnected = true;
            }
        }
        if (scoConnected) {
            bluetoothState = State.SCO_CONNECTED;
            listener.onBluetoothHeadsetAudioConnected();
        } else {
            LOGGER.warn("Bluetooth SCO audio failed to connected after 4 seconds.");
            // stopScoAudio accepts SCO_CONNECTING, so this moves the state to SCO_DISCONNECTING
            // and turns SCO off.
            stopScoAudio();
        }
    }
}
