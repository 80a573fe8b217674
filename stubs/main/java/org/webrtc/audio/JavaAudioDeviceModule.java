// Stand-in for the WebRTC library (org.webrtc.audio): a plain engine without media, for running the SDK on the JVM.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.IntConsumer;

/**
 * The microphone: 16-bit PCM, 48 kHz mono, read from the file named by the system property
 * brarotro.stub.microphone (played in a loop; silence when unset) in 10 ms chunks, paced in real
 * time and handed to the SamplesReadyCallback while recording.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHUNK_BYTES = SAMPLE_RATE / 100 * 2;

    private final SamplesReadyCallback samplesReadyCallback;
    private volatile Thread recorder;
    private volatile IntConsumer recordedSink;
    private boolean released;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    /**
     * The context is ignored here, while the library's module uses it to reach the device's audio
     * system.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    /** Called by the engine: recording runs while one of its connections sending audio is connected. */
    public synchronized void setRecording(boolean recording) {
        if (recording && recorder == null && !released) {
            recorder = new Thread(this::record, "AudioRecordJavaThread");
            recorder.setDaemon(true);
            recorder.start();
        } else if (!recording) {
            recorder = null;
        }
    }

    /** Called by the engine: it learns the size of each chunk recorded, to count it as sent audio. */
    public void setRecordedSink(IntConsumer recordedSink) {
        this.recordedSink = recordedSink;
    }

    @Override
    public synchronized void release() {
        setRecording(false);
        released = true;
    }

    private void record() {
        byte[] microphone = new byte[0];
        String file = System.getProperty("brarotro.stub.microphone");
        if (file != null) {
            try {
                microphone = Files.readAllBytes(Paths.get(file));
            } catch (IOException e) {
                System.err.println("Cannot read microphone file " + file + ": " + e);
            }
        }
        int length = microphone.length & ~1;
        long next = System.nanoTime();
        for (int position = 0; recorder == Thread.currentThread(); next += 10_000_000L) {
            byte[] chunk = new byte[CHUNK_BYTES];
            for (int i = 0; i < chunk.length && length > 0; i++, position = (position + 1) % length) {
                chunk[i] = microphone[position];
            }
            if (samplesReadyCallback != null) {
                samplesReadyCallback.onWebRtcAudioRecordSamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, chunk));
            }
            IntConsumer sink = recordedSink;
            if (sink != null) {
                sink.accept(chunk.length);
            }
            long wait = next + 10_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        /**
         * Ignored here; the library's module turns on the platform's echo canceller when the
         * device has one.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        /**
         * Ignored here; the library's module turns on the platform's noise suppressor when the
         * device has one.
         */
        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }
}
