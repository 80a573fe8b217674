/*
 * Tests how audio behaves in an established application call, using the GatewayTest base. It
 * covers muting and the gateway message it sends, talking-while-muted detection from a PCM file
 * read as microphone input, speakerphone and device switching, audio focus, bitrates for each
 * quality mode, and DTMF. Most tests start from establishedCall with the shared listener. They
 * then read the call's RtpSender by reflection to check the track and encoding state. Device
 * changes are driven by broadcasts followed by draining the main looper, and the microphone
 * property is cleared after each test so no later call reads a stale file.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;
import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;
import com.brarotro.webrtc.sdk.api.event.device.ActiveAudioDeviceChangedEvent;
import com.brarotro.webrtc.sdk.api.event.device.AvailableAudioDevicesChangedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.AudioDeviceEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;
import com.brarotro.webrtc.sdk.api.model.device.AudioDeviceType;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.AudioOptions.AudioQualityMode;
import com.brarotro.webrtc.sdk.impl.call.DefaultApplicationCall;
import com.brarotro.webrtc.sdk.impl.device.DefaultAudioDeviceManager;
import com.brarotro.webrtc.sdk.impl.stats.MonitoredPeerConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Audio in an established application call: mute, talking while muted, devices, quality, DTMF. */
public class AudioTest extends GatewayTest {

    /**
     * System property holding the path of a raw PCM file; a test sets it before establishing a
     * call so that call reads its microphone input from the file.
     */
    private static final String MICROPHONE = "brarotro.stub.microphone";

    /**
     * Adds talking-while-muted to the inherited events as a plain string, so listener.next()
     * returns it in order with the "hangup ..." and "established" entries.
     */
    private final RecordingListener listener = new RecordingListener() {
        @Override
        public void onTalkingWhileMuted(TalkingWhileMutedEvent event) {
            events.add("talking while muted");
        }
    };

    /**
     * With the telephony feature declared, the tests below expect EARPIECE as a built-in device
     * next to SPEAKER.
     */
    @Before
    public void deviceWithEarpiece() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @After
    public void unsetMicrophone() {
        // Cleared after each test; otherwise a later establishedCall in the same JVM would read
        // the file chosen here.
        System.clearProperty(MICROPHONE);
    }

    private ApplicationCall establishedCall() throws Exception {
        // Default options; the two-argument overload is inherited from GatewayTest.
        return establishedCall(listener, ApplicationCallOptions.builder().build());
    }

    /** The sender of the call's audio connection, as the org.webrtc stand-in keeps it. */
    private static RtpSender audioSender(ApplicationCall call) {
        try {
            // Reads the private field "audioPeerConnection"; if that field is renamed, this throws
            // and surfaces as an AssertionError.
            Field field = DefaultApplicationCall.class.getDeclaredField("audioPeerConnection");
            field.setAccessible(true);
            // Takes the first sender as the audio sender, so each check below depends on the audio
            // connection holding its audio sender at index 0.
            return ((MonitoredPeerConnection) field.get(call)).getPeerConnection().getSenders().get(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void muteDisablesTheTrackAndTellsTheGateway() throws Exception {
        ApplicationCall call = establishedCall();

        call.mute(true);

        assertTrue(call.muted());
        assertFalse(audioSender(call).track().enabled());
        // Each mute change sends a "mute" message from alice's connection carrying the call id and
        // the new state.
        JSONObject mute = awaitMessage("alice", "mute");
        assertEquals(call.id(), mute.getString("callId"));
        assertTrue(mute.getBoolean("muted"));

        call.mute(false);

        assertFalse(call.muted());
        assertTrue(audioSender(call).track().enabled());
        assertFalse(awaitMessage("alice", "mute").getBoolean("muted"));

        // The first call is hung up before the second is placed; a call built with audio(false)
        // starts muted with its track disabled, without any mute call.
        call.hangup();
        assertEquals("hangup NORMAL_HANGUP", listener.next());
        ApplicationCall silent = establishedCall(listener, ApplicationCallOptions.builder().audio(false).build());
        assertTrue(silent.muted());
        assertFalse(audioSender(silent).track().enabled());
    }

    @Test
    public void talkingWhileMutedIsToldOnlyForLoudSamplesWhileMuted() throws Exception {
        ApplicationCallOptions detecting = ApplicationCallOptions.builder()
                .audioOptions(AudioOptions.builder().detectTalkingWhileMuted(true).build()).build();
        // A second of microphone input is five times what detection needs (32 chunks to warm up, then 16 loud ones).
        System.setProperty(MICROPHONE, microphone(0).getPath());
        ApplicationCall silent = establishedCall(listener, detecting);
        // Silent input while muted must raise nothing for a full second; the hangup being the
        // listener's next entry shows no talking event came before it.
        silent.mute(true);
        Thread.sleep(1000);
        silent.hangup();
        assertEquals("hangup NORMAL_HANGUP", listener.next());

        System.setProperty(MICROPHONE, microphone(10_000).getPath());
        ApplicationCall loud = establishedCall(listener, detecting);
        // Loud input while unmuted raises nothing, so the events are still empty.
        Thread.sleep(1000);
        assertTrue(listener.events.isEmpty());

        loud.mute(true);
        // Muting the same loud call is what raises the event.
        assertEquals("talking while muted", listener.next());
    }

    /** One second of a 440 Hz tone of the given amplitude, 16-bit PCM at 48 kHz. */
    private static File microphone(int amplitude) throws Exception {
        // 48,000 samples of 2 bytes each fill exactly 96,000 bytes; little-endian order gives
        // signed 16-bit PCM.
        ByteBuffer samples = ByteBuffer.allocate(96_000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48_000; i++) {
            // Example: amplitude 10,000 gives samples between -10,000 and 10,000, while amplitude
            // 0 gives a file of silence.
            samples.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48_000)));
        }
        File file = File.createTempFile("microphone", ".pcm");
        // The temporary file is deleted when the JVM exits, so repeated runs do not pile up files.
        file.deleteOnExit();
        Files.write(file.toPath(), samples.array());
        return file;
    }

    @Test
    public void speakerphoneSwitchesBetweenSpeakerAndEarpiece() throws Exception {
        ApplicationCall call = establishedCall();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        call.speakerphone(true);

        assertTrue(call.speakerphone());
        assertEquals(AudioDeviceType.SPEAKER, call.audioDeviceManager().getActiveDevice().getAudioDeviceType());
        // The speakerphone flag is checked on the platform AudioManager as well as through the
        // SDK's device manager.
        assertTrue(audioManager.isSpeakerphoneOn());

        call.speakerphone(false);

        assertFalse(call.speakerphone());
        assertEquals(AudioDeviceType.EARPIECE, call.audioDeviceManager().getActiveDevice().getAudioDeviceType());
        assertFalse(audioManager.isSpeakerphoneOn());
        // Turning the speaker off keeps the audio mode at MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void audioFocusIsRequestedAtEachStartAndAbandonedAtItsStop() throws Exception {
        DefaultAudioDeviceManager devices = (DefaultAudioDeviceManager) establishedCall().audioDeviceManager();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Establishing the call already started the device manager, which made this focus request;
        // its listener is the one a stop must abandon.
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();

        devices.stop();
        assertSame(first.listener, audio.getLastAbandonedAudioFocusListener());

        // A restart makes a new request, so the next stop must abandon the new listener and not
        // the first one.
        devices.start();
        ShadowAudioManager.AudioFocusRequest again = audio.getLastAudioFocusRequest();
        assertNotSame(first, again);
        devices.stop();
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
        assertSame(again.listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void wiredHeadsetIsListedSelectedAndUnplugged() throws Exception {
        AudioDeviceManager devices = establishedCall().audioDeviceManager();
        // Events are queued in arrival order, and each device list is copied when its event
        // arrives, so later changes cannot alter what was recorded.
        Queue<Object> events = new ArrayDeque<>();
        devices.setAudioDeviceEventListener(new AudioDeviceEventListener() {
            @Override
            public void onAvailableAudioDevicesChanged(AvailableAudioDevicesChangedEvent event) {
                events.add(List.copyOf(event.getAvailableAudioDevices()));
            }

            @Override
            public void onActiveAudioDeviceChanged(ActiveAudioDeviceChangedEvent event) {
                events.add(event.getActiveAudioDevice());
            }
        });
        // With no headset plugged in, the list is earpiece then speaker.
        List<AudioDevice> builtIn = Arrays.asList(AudioDevice.EARPIECE, AudioDevice.SPEAKER);
        assertEquals(builtIn, List.copyOf(devices.getAvailableAudioDevices()));

        // Plugging in replaces the earpiece with the headset in the list and makes the headset
        // active, with the list event first and the active-device event second.
        headset(1);
        AudioDevice headset = new AudioDevice(AudioDeviceType.WIRED_HEADSET, "Headset");
        assertEquals(Arrays.asList(headset, AudioDevice.SPEAKER), events.poll());
        assertEquals(headset, events.poll());

        // Each selection raises one active-device event, including switching back to the headset.
        devices.selectAudioDevice(AudioDevice.SPEAKER);
        assertEquals(AudioDevice.SPEAKER, events.poll());
        devices.selectAudioDevice(headset);
        assertEquals(headset, events.poll());
        assertEquals(headset, devices.getActiveDevice());

        // Unplugging restores the built-in list and falls back to the earpiece, not to the
        // speaker.
        headset(0);
        assertEquals(builtIn, events.poll());
        assertEquals(AudioDevice.EARPIECE, events.poll());
        assertEquals(builtIn, List.copyOf(devices.getAvailableAudioDevices()));
        assertEquals(AudioDevice.EARPIECE, devices.getActiveDevice());
    }

    @Test
    public void bluetoothHeadsetTakesTheAudioOnceScoIsConnected() throws Exception {
        // Permissions and SCO availability are set before the call is established, so the device
        // manager starts with them.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        AudioDeviceManager devices = establishedCall().audioDeviceManager();
        AudioDevice bluetooth = new AudioDevice(AudioDeviceType.BLUETOOTH);

        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_CONNECTING);
        // After STATE_CONNECTED, Bluetooth heads the list and SCO is turned on, but the earpiece
        // stays active until the audio state reports connected.
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_CONNECTED);
        assertEquals(Arrays.asList(bluetooth, AudioDevice.EARPIECE, AudioDevice.SPEAKER), List.copyOf(devices.getAvailableAudioDevices()));
        assertTrue(audioManager.isBluetoothScoOn());
        // Choosing the earpiece that is already active leaves the connecting SCO alone.
        devices.selectAudioDevice(AudioDevice.EARPIECE);
        assertTrue(audioManager.isBluetoothScoOn());

        bluetooth(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        // Once SCO audio is connected, Bluetooth becomes the active device.
        assertEquals(bluetooth, devices.getActiveDevice());

        // Disconnecting removes Bluetooth from the list, falls back to the earpiece and turns SCO
        // off.
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(AudioDevice.EARPIECE, AudioDevice.SPEAKER), List.copyOf(devices.getAvailableAudioDevices()));
        assertEquals(AudioDevice.EARPIECE, devices.getActiveDevice());
        assertFalse(audioManager.isBluetoothScoOn());

        // A headset lost while its SCO is still connecting leaves the call's mode as it was.
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_CONNECTING);
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_CONNECTED);
        assertTrue(audioManager.isBluetoothScoOn());
        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.STATE_DISCONNECTED);
        assertFalse(audioManager.isBluetoothScoOn());
        assertEquals(AudioDevice.EARPIECE, devices.getActiveDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    private void bluetooth(String action, int state) {
        // The action chooses between a connection-state and an audio-state change; the state goes
        // in EXTRA_STATE.
        broadcast(new Intent(action).putExtra(BluetoothHeadset.EXTRA_STATE, state));
    }

    /** The device's broadcast, delivered on the main looper as the system delivers it. */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before this returns, so the
        // assertions right after see the changed state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void headset(int state) {
        // A state of 1 means plugged in and 0 means unplugged; the name "Headset" becomes the
        // device name, as the expected AudioDevice shows.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Headset"));
    }

    @Test
    public void audioQualityModeSetsTheSenderBitrates() throws Exception {
        ApplicationCall call = establishedCall();

        // HIGH_QUALITY sets a 64,000 bps floor and no ceiling on the first encoding.
        call.audioQualityMode(AudioQualityMode.HIGH_QUALITY);
        assertEquals(AudioQualityMode.HIGH_QUALITY, call.audioQualityMode());
        RtpParameters.Encoding encoding = audioSender(call).getParameters().encodings.get(0);
        assertEquals(Integer.valueOf(64_000), encoding.minBitrateBps);
        assertNull(encoding.maxBitrateBps);

        // LOW_DATA removes the floor, sets a 10,000 bps ceiling and a bitratePriority of 2.0.
        call.audioQualityMode(AudioQualityMode.LOW_DATA);
        encoding = audioSender(call).getParameters().encodings.get(0);
        assertNull(encoding.minBitrateBps);
        assertEquals(Integer.valueOf(10_000), encoding.maxBitrateBps);
        assertEquals(2.0, encoding.bitratePriority, 0);

        // AUTO clears both the floor and the ceiling.
        call.audioQualityMode(AudioQualityMode.AUTO);
        encoding = audioSender(call).getParameters().encodings.get(0);
        assertNull(encoding.minBitrateBps);
        assertNull(encoding.maxBitrateBps);
        assertEquals(AudioQualityMode.AUTO, call.audioQualityMode());
    }

    @Test
    public void acceptAppliesTheOptionsAudioQualityMode() throws Exception {
        IncomingApplicationCall call = ring();

        // Accepting with options applies their quality mode to the call, just as a later
        // audioQualityMode call would.
        call.accept(ApplicationCallOptions.builder()
                .audioOptions(AudioOptions.builder().audioQualityMode(AudioQualityMode.LOW_DATA).build()).build());

        assertEquals("established", listener.next());
        assertEquals(AudioQualityMode.LOW_DATA, call.audioQualityMode());
        // The sender bitrate is checked with await instead of a single assertion, since it need
        // not be set yet when "established" is reported.
        await("the LOW_DATA bitrate on the sender",
                () -> Integer.valueOf(10_000).equals(audioSender(call).getParameters().encodings.get(0).maxBitrateBps));
    }

    /**
     * Registers bob and waits for his connection, then has the gateway call him from
     * "support-line". The listener is attached before the call is returned, so "established" and
     * hangups reach listener.next(). If no call arrives within TIMEOUT, poll returns null and the
     * chained call throws.
     */
    private IncomingApplicationCall ring() throws Exception {
        BlockingQueue<IncomingApplicationCallEvent> incoming = new LinkedBlockingQueue<>();
        BrarotroRTC.getInstance().registerForActiveConnection(gateway.token("bob"), context,
                (IncomingApplicationCallEventListener) incoming::add);
        assertTrue(gateway.awaitConnected("bob", TIMEOUT));
        gateway.callIdentity("bob", "support-line", Collections.emptyMap());
        IncomingApplicationCall call = incoming.poll(TIMEOUT, TimeUnit.MILLISECONDS).getIncomingApplicationCall();
        call.setEventListener(listener);
        return call;
    }

    @Test
    public void dtmfIsSentOnlyInAnEstablishedCall() throws Exception {
        IncomingApplicationCall ringing = ring();
        // DTMF is refused while the call is still ringing.
        assertThrows(ActionFailedException.class, () -> ringing.sendDTMF("1"));
        ringing.accept();
        assertEquals("established", listener.next());

        ringing.sendDTMF("1#");

        // The whole string "1#" goes in one dtmf_info message, with a duration of 500.
        JSONObject dtmf = awaitMessage("bob", "dtmf_info");
        assertEquals(ringing.id(), dtmf.getString("callId"));
        assertEquals("1#", dtmf.getString("digit"));
        assertEquals(500, dtmf.getInt("duration"));
        // "1." is refused, while digits and "#" are accepted.
        assertThrows(ActionFailedException.class, () -> ringing.sendDTMF("1."));
    }
}
