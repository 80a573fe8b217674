package com.brarotro.webrtc.sdk.impl.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.device.ActiveAudioDeviceChangedEvent;
import com.brarotro.webrtc.sdk.api.event.device.AvailableAudioDevicesChangedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.AudioDeviceEventListener;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;
import com.brarotro.webrtc.sdk.api.model.device.AudioDeviceType;
import com.brarotro.webrtc.sdk.impl.device.bluetooth.BluetoothHeadsetReceiverListener;
import com.brarotro.webrtc.sdk.impl.device.bluetooth.BluetoothManager;
import com.brarotro.webrtc.sdk.impl.device.wired.WiredHeadsetReceiver;
import com.brarotro.webrtc.sdk.impl.device.wired.WiredHeadsetReceiverListener;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handles logic for audio i/o. Makes sure proper audio device is chosen based on current audio output conditions and user interaction.
 *
 */
public class DefaultAudioDeviceManager implements AudioDeviceManager, WiredHeadsetReceiverListener, BluetoothHeadsetReceiverListener {
    private static final Logger LOGGER = Logger.getLogger(DefaultAudioDeviceManager.class.getName());

    @NonNull
    private final Context context;

    @NonNull
    private final AudioManager audioManager;

    @NonNull
    private final AudioDevice defaultAudioDevice;

    /**
     * Cached available audio device callback defined by client.
     */
    @Nullable
    private AudioDeviceEventListener audioDeviceEventListener;

    /**
     * Cached available audio devices.
     */
    @NonNull
    private Set<AudioDevice> availableAudioDevices = createDeviceSet();

    /**
     * Cached active audio device.
     */
    @Nullable
    private AudioDevice activeAudioDevice = null;

    /**
     * Helper variable for determining a new active audio device. Gets cleared after an active audio device is set.
     */
    @Nullable
    private AudioDevice userSelectedAudioDevice = null;

    /**
     * Helper variable for determining a new active audio device.
     */
    @Nullable
    private AudioDevice previouslyUserSelectedAudioDevice = null;

    @Nullable
    private WiredHeadsetReceiver wiredHeadsetReceiver;

    /**
     * Null before start(), and when bluetooth permissions are missing.
     */
    @Nullable
    private BluetoothManager bluetoothManager;

    /**
     * Caching original state to restore it when SDK is stopped.
     */
    private int savedAudioMode = 0;

    /**
     * Caching original state to restore it when SDK is stopped.
     */
    private boolean savedIsSpeakerphoneOn = false;

    /**
     * Caching original state to restore it when SDK is stopped.
     */
    private boolean savedIsMicrophoneMute = false;

    /**
     * Cached presence of wired headset in order to automatically switch to it when new input arrives.
     */
    @Nullable
    private AudioDevice wiredHeadset = null;

    /**
     * Audio focus change handler.
     */
    @NonNull
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * Flag indicating if the audio device manager has been started or not.
     */
    private boolean started = false;

    /**
     * Construction of audio device manager.
     */
    public DefaultAudioDeviceManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A device without telephony is treated as having no earpiece, so the speaker becomes the
        // default.
        this.defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER;

        // Must run before the mode, speaker and mute changes below, or stop() would restore the
        // values this constructor set instead of the ones found on the device.
        savePreviousState();

        /*
          Ensuring stream is routed to telephony (important for sure when sco audio is used but also good in general).
         */
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        /*
          No we do not put speaker on by default but we put it here to clean up any incorrect state for sure. Not necessary on a clean device but useful investment.
         */
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);

        // start() requests focus with this listener and stop() abandons it, so the same instance
        // is kept in a field.
        audioFocusChangeListener = focusChange -> {}; // no-op handler used for requesting and abandoning focus
    }

    @Override
    public void setAudioDeviceEventListener(@Nullable AudioDeviceEventListener audioDeviceEventListener) {
        this.audioDeviceEventListener = audioDeviceEventListener;
    }

    @Override
    @Nullable
    public AudioDeviceEventListener getAudioDeviceEventListener() {
        return audioDeviceEventListener;
    }

    @Override
    @Nullable
    public AudioDevice getActiveDevice() {
        return activeAudioDevice;
    }

    @Override
    @NonNull
    public Set<AudioDevice> getAvailableAudioDevices() {
        // Returns a copy in the same priority order, so callers cannot change the cached set.
        Set<AudioDevice> deviceSet = createDeviceSet();
        deviceSet.addAll(availableAudioDevices);
        return Collections.unmodifiableSet(deviceSet);
    }

    /**
     * Selects audio device if given audio device exists and different than selected active audio device.
     *
     * @param audioDevice device that was selected.
     * @throws MissingPermissionsException In case bluetooth is supported but we have missing permissions for it.
     */
    @Override
    public void selectAudioDevice(@NonNull AudioDevice audioDevice) throws MissingPermissionsException {
        Objects.requireNonNull(audioDevice, "Parameter 'audioDevice' cannot be null");

        if (!availableAudioDevices.contains(audioDevice)) {
            return;
        }

        if (audioDevice.equals(activeAudioDevice)) {
            return;
        }

        // 1. Decide based on user selection
        userSelectedAudioDevice = audioDevice;

        // 2. Refresh available devices
        collectAndEmitAvailableDevices();

        // 3. Override user selection if needed (user chose user selected audio device but it's no longer available because e.g. wired headset has been unplugged)
        userSelectedAudioDevice = overrideSelectionIfNeeded(userSelectedAudioDevice);
        // The earlier selection is checked again too, because getNewAudioDevice falls back to it
        // when the new choice was dropped.
        previouslyUserSelectedAudioDevice = overrideSelectionIfNeeded(previouslyUserSelectedAudioDevice);

        // 4. Override bluetooth preparations if needed
        if (userSelectedAudioDevice == null) {
            // With no valid selection left, SCO is started so a connected bluetooth headset can
            // win in getNewAudioDevice.
            tryStartingBluetooth();
        }
        else if (userSelectedAudioDevice.getAudioDeviceType() != AudioDeviceType.BLUETOOTH) {
            // Choosing anything other than bluetooth releases SCO.
            tryStoppingBluetooth();
        }

        // 5. Set new audio device
        setNewAudioDevice(getNewAudioDevice());

        // 6. Save last user selected device in case we have to restore it
        previouslyUserSelectedAudioDevice = userSelectedAudioDevice;
        // Cleared so a selection only takes effect within this call. Outside selectAudioDevice
        // this field is always null, and getNewAudioDevice falls back to the previous selection.
        userSelectedAudioDevice = null;
    }

    @NonNull
    private AudioDevice getNewAudioDevice() throws MissingPermissionsException {
        if (userSelectedAudioDevice != null) {
            /*
                The audio device selected by user always has priority.
             */
            return userSelectedAudioDevice;
        } else if (previouslyUserSelectedAudioDevice != null) {
            /*
                The previous user selected audio device is reused (a device we have lost bluetooth/wired headset connection to)
             */
            return previouslyUserSelectedAudioDevice;
        } else if (bluetoothManager != null && bluetoothState(BluetoothManager.State.SCO_CONNECTED)) {
            /*
                Bluetooth has priority over wired headset and the default device.
             */
            return bluetoothManager.getAudioDeviceIdentifier();
        } else if (wiredHeadset != null) {
            /*
                Wired headset has priority over the default device but is only used if bluetooth is not connected (active) and user did not override it.
             */
            return wiredHeadset;
        } else {
            /*
                Default device is either earpiece or speaker. Used if possible.
             */
            return defaultAudioDevice;
        }
    }

    /**
     * The listener is told only when the set differs by priority and name. The cache is replaced
     * either way.
     */
    private void collectAndEmitAvailableDevices() throws MissingPermissionsException {
        Set<AudioDevice> audioDevices = collectAudioDevices();
        if (!availableAudioDevices.equals(audioDevices) && audioDeviceEventListener != null) {
            audioDeviceEventListener.onAvailableAudioDevicesChanged(new AvailableAudioDevicesChangedEvent(audioDevices));
        }
        availableAudioDevices = audioDevices;
    }

    /**
     * Reaction to headset plugged in event.
     */
    @Override
    public void onWiredHeadsetConnected(@Nullable String name) {
        try {
            wiredHeadset = new AudioDevice(AudioDeviceType.WIRED_HEADSET, name);
            collectAndEmitAvailableDevices();
            // Plugging in takes over only when nothing is active or the active device ranks lower.
            // A selection of equal or higher priority stays in place.
            if (activeAudioDevice == null || activeAudioDevice.getPriorityLevel() < wiredHeadset.getPriorityLevel()) {
                setNewAudioDevice(wiredHeadset);
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * Reaction to headset unplugged event.
     */
    @Override
    public void onWiredHeadsetDisconnected() {
        try {
            // Cleared before collecting so the earpiece is listed again, because
            // collectAudioDevices lists the earpiece only when no wired headset is cached.
            wiredHeadset = null;
            collectAndEmitAvailableDevices();
            // Routing changes only if the unplugged headset was in use.
            if (active(AudioDeviceType.WIRED_HEADSET)) {
                previouslyUserSelectedAudioDevice = overrideSelectionIfNeeded(previouslyUserSelectedAudioDevice); // In case previous selected audio device is no longer available
                // Without a stored selection, bluetooth gets a chance to take over before falling
                // back to the default device.
                if (previouslyUserSelectedAudioDevice == null) {
                    tryStartingBluetooth();
                }
                setNewAudioDevice(getNewAudioDevice());
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    private void tryStartingBluetooth() {
        if (bluetoothManager != null) {
            bluetoothManager.startScoAudio();
        }
    }

    private void tryStoppingBluetooth() {
        if (bluetoothManager != null) {
            bluetoothManager.stopScoAudio();
        }
    }

    /**
     * Refreshes available devices and tries to connect sco audio. Audio is routed to the headset if sco audio is already connected.
     */
    @Override
    public void onBluetoothHeadsetConnected() {
        try {
            collectAndEmitAvailableDevices();

            // SCO may still be connecting here. Routing then happens in
            // onBluetoothHeadsetAudioConnected.
            tryStartingBluetooth();

            if (bluetoothManager != null && bluetoothState(BluetoothManager.State.SCO_CONNECTED)) {
                setNewAudioDevice(bluetoothManager.getAudioDeviceIdentifier());
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * When bluetooth is connected to audio we can route audio to it.
     */
    @Override public void onBluetoothHeadsetAudioConnected() {
        try {
            collectAndEmitAvailableDevices();

            if (bluetoothManager != null) {
                setNewAudioDevice(bluetoothManager.getAudioDeviceIdentifier());
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * When headset has disconnected we should stop using it.
     */
    @Override public void onBluetoothHeadsetDisconnected() {
        try {
            // SCO is stopped before collecting, so the refreshed list and the stored selection no
            // longer count bluetooth.
            tryStoppingBluetooth();

            collectAndEmitAvailableDevices();

            previouslyUserSelectedAudioDevice = overrideSelectionIfNeeded(previouslyUserSelectedAudioDevice); // In case previous selected audio device is no longer available

            // Audio is moved only when bluetooth was the active route. Otherwise the current
            // device is kept.
            if (active(AudioDeviceType.BLUETOOTH)) {
                setNewAudioDevice(getNewAudioDevice());
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * When sco audio has been disconnected, audio is routed away from bluetooth.
     */
    @Override public void onBluetoothHeadsetAudioDisconnected() {
        try {
            // Same order as onBluetoothHeadsetDisconnected: stop SCO, refresh the list, revalidate
            // the selection, then move away only if bluetooth was active.
            tryStoppingBluetooth();

            collectAndEmitAvailableDevices();

            previouslyUserSelectedAudioDevice = overrideSelectionIfNeeded(previouslyUserSelectedAudioDevice); // In case previous selected audio device is no longer available

            if (active(AudioDeviceType.BLUETOOTH)) {
                setNewAudioDevice(getNewAudioDevice());
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    public void start() {
        // Repeated calls are ignored, so receivers and the bluetooth manager are set up only once
        // per start/stop cycle.
        if (started) {
            return;
        }
        started = true;

        // Requested at each start, as each stop() abandons it.
        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOGGER.error("Audio focus request failed");
        }

        // Read up front so the first routing in initAudioDevices already sees a headset that was
        // plugged in before start.
        if (hasWiredHeadset()) {
            wiredHeadset = new AudioDevice(AudioDeviceType.WIRED_HEADSET, headsetName());
        }

        // A missing bluetooth permission only disables bluetooth. Wired and built-in devices still
        // start.
        try {
            bluetoothManager = new BluetoothManager(context, this);
            bluetoothManager.start();
        } catch (MissingPermissionsException e) {
            LOGGER.warn("Missing permissions for bluetooth! Bluetooth devices will not be supported!");
        }

        wiredHeadsetReceiver = new WiredHeadsetReceiver(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(wiredHeadsetReceiver, intentFilter);

        initAudioDevices();
    }

    private void initAudioDevices() {
        try {
            collectAndEmitAvailableDevices();

            tryStartingBluetooth();

            setNewAudioDevice(getNewAudioDevice());
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    private void emitActiveDeviceChanged() {
        // Nothing is emitted without a listener or before any device has been activated.
        if (audioDeviceEventListener != null && activeAudioDevice != null) {
            audioDeviceEventListener.onActiveAudioDeviceChanged(new ActiveAudioDeviceChangedEvent(activeAudioDevice));
        }
    }

    public void stop() {
        // Does nothing unless start() ran, so the receiver is never unregistered without being
        // registered.
        if (!started) {
            return;
        }
        started = false;

        unregisterReceiver(wiredHeadsetReceiver);
        if (bluetoothManager != null) {
            bluetoothManager.stop();
        }

        // Puts back the mode, speakerphone and mute values captured in the constructor.
        restorePreviousState();

        audioManager.abandonAudioFocus(audioFocusChangeListener);
        // The client's listener is dropped so no events reach it after stop.
        audioDeviceEventListener = null;
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Deprecated
    private boolean hasWiredHeadset() {
        return this.audioManager.isWiredHeadsetOn();
    }

    @NonNull
    private String headsetName() {
        // Before API 23 device info cannot be queried, so a generic name is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return AudioDeviceType.WIRED_HEADSET.getName();
        } else {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            // Outputs are scanned before inputs, and the first wired or USB headset wins. A null
            // product name falls back to the generic name.
            for (AudioDeviceInfo[] audioDevices : Arrays.asList(outputs, inputs)) {
                for (AudioDeviceInfo device : audioDevices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                    ) {
                        CharSequence name = device.getProductName();
                        return name != null ? name.toString() : AudioDeviceType.WIRED_HEADSET.getName();
                    }
                }
            }
            return AudioDeviceType.WIRED_HEADSET.getName();
        }
    }

    /**
     * Sets new audio device if it is available and not already active.
     *
     * @param newAudioDevice The new audio device to be set.
     */
    private void setNewAudioDevice(@NonNull AudioDevice newAudioDevice) throws MissingPermissionsException {
        // Callers may pass a device that is not in the cached list, for example the earpiece while
        // a wired headset is plugged in. Such a call changes nothing and emits nothing, so the
        // cache must be refreshed before routing.
        if (!availableAudioDevices.contains(newAudioDevice)) {
            return;
        }

        // This is an identity check: an equal but distinct instance is applied and announced
        // again.
        if (newAudioDevice == activeAudioDevice) {
            return;
        }

        switch (newAudioDevice.getAudioDeviceType()) {
            case SPEAKER:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                break;
            case WIRED_HEADSET:
            case BLUETOOTH:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                break;
            default:
                LOGGER.error("Invalid audio device selection");
        }
        activeAudioDevice = newAudioDevice;
        emitActiveDeviceChanged();
    }

    private boolean active(AudioDeviceType audioDeviceType) {
        return activeAudioDevice != null && activeAudioDevice.getAudioDeviceType().equals(audioDeviceType);
    }

    private boolean bluetoothState(BluetoothManager.State state) {
        return bluetoothManager != null && bluetoothManager.getBluetoothState().equals(state);
    }

    /**
     * Override selected audio device in case selected audio device is no longer available. I.e. handling removal or unplugging of audio devices while having selected it.
     *
     * @param selection Selected audio device by the user.
     * @return Either selected audio device if still possible to select, the wired headset in place of the earpiece, or null in case it was removed or user never made any selection.
     */
    @Nullable
    private AudioDevice overrideSelectionIfNeeded(@Nullable AudioDevice selection) {
        if (selection == null) {
            return null;
        }
        // A bluetooth choice stays valid only while SCO is connected.
        if (!bluetoothState(BluetoothManager.State.SCO_CONNECTED) && selection.getAudioDeviceType() == AudioDeviceType.BLUETOOTH) {
            return null;
        }
        if (wiredHeadset == null && selection.getAudioDeviceType() == AudioDeviceType.WIRED_HEADSET) {
            return null;
        }
        // The earpiece is never listed while a wired headset is present, so a stored earpiece
        // choice maps to the headset instead of being dropped.
        if (wiredHeadset != null && selection.getAudioDeviceType() == AudioDeviceType.EARPIECE) {
            return wiredHeadset;
        }
        return selection;
    }

    @NonNull
    private Set<AudioDevice> collectAudioDevices() throws MissingPermissionsException {
        Set<AudioDevice> availableDevices = createDeviceSet();

        updateBluetoothDeviceState();

        // Bluetooth is offered once a headset is available or SCO is connecting, not only when SCO
        // is connected. Routing still waits for SCO_CONNECTED in getNewAudioDevice.
        if (bluetoothManager != null && (bluetoothState(BluetoothManager.State.SCO_CONNECTED) || bluetoothState(BluetoothManager.State.SCO_CONNECTING) || bluetoothState(BluetoothManager.State.HEADSET_AVAILABLE))) {
            availableDevices.add(bluetoothManager.getAudioDeviceIdentifier());
        }

        // The wired headset and the earpiece are never listed together. The speaker is always
        // listed.
        if (wiredHeadset != null) {
            availableDevices.add(wiredHeadset);
        } else if (hasEarpiece()) {
            availableDevices.add(AudioDevice.EARPIECE);
        }

        availableDevices.add(AudioDevice.SPEAKER);

        return availableDevices;
    }

    @NonNull
    private TreeSet<AudioDevice> createDeviceSet() {
        // Devices are ordered by descending priority, then by name; for example, priorities 3 and
        // 1 give 1 - 3 = -2, so the priority-3 device sorts first. The set also uses this
        // comparator for contains() and duplicates, so two devices with equal priority and name
        // count as one.
        return new TreeSet<>((o1, o2) -> {
            int priorityComparison = o2.getPriorityLevel() - o1.getPriorityLevel();
            if (priorityComparison == 0) {
                return o1.getName().compareTo(o2.getName());
            } else {
                return priorityComparison;
            }
        });
    }

    private void updateBluetoothDeviceState() throws MissingPermissionsException {
        if (bluetoothManager != null) {
            // The device is refreshed only outside SCO_CONNECTING and SCO_CONNECTED.
            if (bluetoothState(BluetoothManager.State.HEADSET_AVAILABLE) || bluetoothState(BluetoothManager.State.HEADSET_UNAVAILABLE) || bluetoothState(BluetoothManager.State.SCO_DISCONNECTING) || bluetoothState(BluetoothManager.State.SCO_DISCONNECTED)) {
                bluetoothManager.updateDevice();
            }
        }
    }

    private void savePreviousState() {
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
    }

    private void restorePreviousState() {
        audioManager.setMode(savedAudioMode);
        audioManager.setSpeakerphoneOn(savedIsSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
    }
}
