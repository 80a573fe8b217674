// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile Loggable loggable;
    private final AudioDeviceModule audioDeviceModule;
    private final Set<PeerConnection> connectedWithAudio = new HashSet<>();

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        if (audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) audioDeviceModule).setRecordedSink(this::audioRecorded);
        }
    }

    public static void initialize(InitializationOptions options) {
        loggable = options.loggable;
    }

    public static Builder builder() {
        return new Builder();
    }

    static void logError(String message) {
        Loggable l = loggable;
        if (l != null) {
            l.onLogMessage(message, Logging.Severity.LS_ERROR, "PeerConnection");
        }
    }

    /**
     * The configuration is ignored here, unlike the library's factory, which applies its ICE
     * servers and other settings to the connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source is ignored here, whereas the library builds the track on the given source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public synchronized void dispose() {
        connectedWithAudio.clear();
        updateRecording();
    }

    /** The microphone records while a connection of this factory that sends a local audio track is connected. */
    synchronized void setConnectedWithAudio(PeerConnection peerConnection, boolean connected) {
        if (connected) {
            connectedWithAudio.add(peerConnection);
        } else {
            connectedWithAudio.remove(peerConnection);
        }
        updateRecording();
    }

    /** Each chunk the microphone records is sent as one audio packet on the connections that send audio. */
    private void audioRecorded(int bytes) {
        List<PeerConnection> sending;
        synchronized (this) {
            sending = new ArrayList<>(connectedWithAudio);
        }
        for (PeerConnection peerConnection : sending) {
            peerConnection.audioRecorded(bytes);
        }
    }

    private void updateRecording() {
        if (audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) audioDeviceModule).setRecording(!connectedWithAudio.isEmpty());
        }
    }

    public static class InitializationOptions {
        final Loggable loggable;

        private InitializationOptions(Loggable loggable) {
            this.loggable = loggable;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;

            /**
             * The severity is ignored here; the library passes the logger only messages at or
             * above it.
             */
            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /**
         * Ignored here, as is the decoder factory; the library chooses its video codecs from them.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }
}
