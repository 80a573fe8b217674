/*
 * Builds one local microphone track inside a local stream and hands it to a single peer
 * connection, either through addTrack, through a new transceiver, or by adopting an audio
 * transceiver already on the connection. createAudio must run first, since every other method
 * returns early or throws while the stream or localAudio is null. Muting never removes the track:
 * localAudio keeps an active flag, and setAudioEnabled copies that flag onto the track.
 * disableAudio detaches the track from the sender and disposes the stream and source.
 */
package com.brarotro.webrtc.sdk.impl.call.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.impl.model.LocalMedia;
import com.brarotro.webrtc.sdk.impl.util.RTCFactory;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;

public class AudioMediaHandler {

    @Nullable
    private MediaStream localAudioStream;
    @Nullable
    private LocalMedia localAudio;
    @Nullable
    private AudioSource audioSource;
    @NonNull
    private final PeerConnectionFactory peerConnectionFactory;
    @NonNull
    private final PeerConnection peerConnection;

    public AudioMediaHandler(@NonNull PeerConnection peerConnection,
                             @NonNull PeerConnectionFactory peerConnectionFactory) {
        this.peerConnection = peerConnection;
        this.peerConnectionFactory = peerConnectionFactory;
    }

    /**
     * No-op until createAudio has run. Every track goes under stream id "BRAROTRO", the same id the
     * local stream is created with.
     */
    public void addTracks() {
        if (localAudioStream == null) return;

        // createAudioStream puts exactly one track in the stream, so this normally makes one
        // addTrack call; a new id list is built for each track.
        for (final AudioTrack audioTrack : localAudioStream.audioTracks) {
            List<String> streamIds = new ArrayList<>();
            streamIds.add("BRAROTRO");
            peerConnection.addTrack(audioTrack, streamIds);
        }
    }

    /**
     * The flag only sets the starting state, so createAudio(false) builds a track that is already
     * disabled. No transceiver is attached here; addTracks, addTransceiver or setTransceiver must
     * follow.
     */
    public void createAudio(boolean enableAudio) {
        localAudio = new LocalMedia(enableAudio);
        createAudioStream();
        setAudioEnabled();
    }

    /**
     * setActive(false) comes first so that setAudioEnabled disables the track. All state is then
     * cleared, the stream with its track and the source disposed, so isMuted returns false and
     * mute throws until createAudio runs again.
     */
    public void disableAudio() {
        if (localAudio == null) return;
        localAudio.setActive(false);

        RtpTransceiver localRtpTransceiver = localAudio.getTransceiver();
        if (localRtpTransceiver != null) {
            RtpSender localRtpSender = localRtpTransceiver.getSender();
            peerConnection.removeTrack(localRtpSender);
            setAudioEnabled();
            // Clears the sender's track after removeTrack, so the transceiver can no longer send
            // the disposed track that is released just below.
            localRtpSender.setTrack(null, true);
            localRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }

        localAudio.setTransceiver(null);
        localAudio = null;
        if (localAudioStream != null) localAudioStream.dispose();
        localAudioStream = null;
        if (audioSource != null) audioSource.dispose();
        audioSource = null;
    }

    public void mute(boolean mute) throws ActionFailedException {
        // Both checks mean mute fails with MEDIA_ERROR before createAudio and again after
        // disableAudio.
        if (localAudioStream == null || localAudio == null) throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        if (localAudioStream.audioTracks.isEmpty()) throw new ActionFailedException(ErrorCode.MEDIA_ERROR);

        // For example, mute(true) sets active to false, which disables the track; the track is
        // then set on the sender again.
        localAudio.setActive(!mute);
        setAudioEnabled();
        updateTransceiverSenderTrack();
    }

    public boolean isMuted() {
        // Also false when no audio exists at all, so false does not mean audio is present.
        return localAudio != null && !localAudio.isActive();
    }

    public void addTransceiver() {
        if (localAudioStream == null || localAudio == null) return;
        // Index 0 is the single track that createAudioStream added.
        AudioTrack audioTrack = localAudioStream.audioTracks.get(0);
        localAudio.setTransceiver(peerConnection.addTransceiver(audioTrack));
        localAudio.getTransceiver().setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
    }

    public void setTransceiver() {
        if (localAudio == null) return;
        // Adopts the first audio transceiver the connection already holds, for example one made
        // while applying a remote description. If there is none, the stored transceiver stays as
        // it was.
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            if (transceiver.getMediaType().equals(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) {
                localAudio.setTransceiver(transceiver);
                localAudio.getTransceiver().setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                break;
            }
        }
    }

    public void updateTransceiverSenderTrack() {
        if (localAudioStream == null || localAudio == null) return;
        AudioTrack audioTrack = localAudioStream.audioTracks.get(0);
        RtpSender rtpSender = localAudio.getTransceiver().getSender();
        // Passing false leaves the track with the stream that created it, and the stream's dispose
        // releases it later.
        rtpSender.setTrack(audioTrack, false);
    }

    private void createAudioStream() {
        MediaConstraints audioMediaConstraints = RTCFactory.audioOnlyMediaConstraints();
        audioSource = peerConnectionFactory.createAudioSource(audioMediaConstraints);
        AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack("INFOBIPa0", audioSource);
        localAudioStream = peerConnectionFactory.createLocalMediaStream("BRAROTRO");
        localAudioStream.addTrack(localAudioTrack);
    }

    private void setAudioEnabled() {
        if (localAudioStream == null || localAudio == null) return;
        AudioTrack audioTrack = localAudioStream.audioTracks.get(0);
        audioTrack.setEnabled(localAudio.isActive());
    }

}
