/*
 * Creates the WebRTC peer connection factories, the call flow manager and shared media
 * constraints. Both factory builders first run the global PeerConnectionFactory initialization,
 * and the call variant also wires in a custom audio device module and EGL-backed video codecs. A
 * single EGL base and its context are created lazily and kept in static fields, so every factory
 * built later shares one rendering context.
 */
package com.brarotro.webrtc.sdk.impl.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.impl.call.flow.CallFlowManager;
import com.brarotro.webrtc.sdk.impl.call.flow.DefaultCallFlowManager;
import com.brarotro.webrtc.sdk.impl.call.monitor.audio.AudioEnergyMonitor;
import com.brarotro.webrtc.sdk.logging.Logger;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class RTCFactory {

    private static final Logger LOGGER = Logger.getLogger(RTCFactory.class.getName());
    private static EglBase eglBase;
    private static EglBase.Context eglBaseContext;

    private RTCFactory() {
    }

    public static PeerConnectionFactory peerConnectionFactory(Context context, AudioOptions.AudioProcessingMode audioProcessingMode, AudioEnergyMonitor audioEnergyMonitor) {
        initializePeerConnectionFactory(context);

        // SOFTWARE turns off the device's echo canceller and noise suppressor; DEFAULT and
        // HARDWARE use them. The energy monitor receives every recorded sample chunk.
        boolean hardwareProcessing = audioProcessingMode != AudioOptions.AudioProcessingMode.SOFTWARE;
        JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(hardwareProcessing)
                .setUseHardwareNoiseSuppressor(hardwareProcessing)
                .setSamplesReadyCallback(audioEnergyMonitor)
                .createAudioDeviceModule();

        // This is null when neither EGL version could be created, and the codec factories below
        // then receive a null context.
        EglBase.Context eglContext = getEglBaseContext();

        // The two true flags enable the Intel VP8 encoder and H.264 High Profile in the WebRTC
        // default encoder factory.
        VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
        VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        return PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Uses only the builder defaults: no custom audio module, no audio energy monitor and no
     * EGL-backed codec factories.
     */
    public static PeerConnectionFactory conferencePeerConnectionFactory(Context context) {
        initializePeerConnectionFactory(context);

        return PeerConnectionFactory.builder()
                .createPeerConnectionFactory();
    }

    /**
     * Runs each time a factory is created. Native log lines at LS_ERROR and above go to the SDK
     * logger at info level, and the severity is left out of the text.
     */
    private static void initializePeerConnectionFactory(Context context) {
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setInjectableLogger((label, severity, message) -> LOGGER.info(String.format("[PeerConnectionFactory] %s, %s", label, message)), Logging.Severity.LS_ERROR)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
    }

    public static CallFlowManager callFlowManager(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Full high-performance mode keeps Wi-Fi at full power while the lock is held. The lock is
        // only created here and handed to the call flow manager, not acquired.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifi-call-lock");
        // Without reference counting, a single release frees the lock however many times it was
        // acquired.
        wifiLock.setReferenceCounted(false);
        return new DefaultCallFlowManager(wifiLock);
    }

    /**
     * Only OfferToReceiveAudio is set, so no video receive constraint is added.
     */
    public static MediaConstraints audioOnlyMediaConstraints() {

        MediaConstraints audioOnlyConstraints = new MediaConstraints();
        audioOnlyConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        return audioOnlyConstraints;
    }

    private static EglBase getEglBase() {
        // A failed attempt leaves the static field null, so creation is tried again on each call
        // until it succeeds.
        if (RTCFactory.eglBase == null) {
            EglBase eglBase = null;
            int[] eglAttributes = EglBase.CONFIG_PLAIN;
            RuntimeException error = null;

            // Prefer EGL 1.4 and fall back to EGL 1.0
            try {
                eglBase = EglBase.createEgl14(eglAttributes);
            } catch (RuntimeException e) {
                error = e;
            }

            // EGL 1.0 is tried only when the EGL 1.4 attempt gave no base.
            if (eglBase == null) {
                try {
                    eglBase = EglBase.createEgl10(eglAttributes);
                } catch (RuntimeException e) {
                    error = e;
                }
            }

            if (eglBase != null) {
                RTCFactory.eglBase = eglBase;
            } else {
                // When both attempts throw, the logged error is the EGL 1.0 exception and the
                // method returns null.
                LOGGER.error(String.format("Failed to create EglBase: %s", error));
            }
        }

        return RTCFactory.eglBase;
    }

    public static EglBase.Context getEglBaseContext() {
        // The context is taken once from the cached EGL base; if that base could not be made, the
        // context stays null and is retried on the next call.
        if (eglBaseContext == null) {
            EglBase eglBase = RTCFactory.getEglBase();
            if (eglBase != null) {
                eglBaseContext = eglBase.getEglBaseContext();
            }
        }

        return eglBaseContext;
    }
}
