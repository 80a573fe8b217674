// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

/**
 * Negotiates plain SDP (one m-section per transceiver or data channel, with mid and direction)
 * and carries no media. Once both descriptions are set it gathers one host candidate on
 * 127.0.0.1 and reports itself connected. Data channels travel over a TCP link to the host
 * candidate that the remote description names in an application m-section (when this side has
 * created a data channel), one UTF-8 line per message. All callbacks arrive in order on the
 * connection's own signalling thread.
 */
public class PeerConnection {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final String TRANSPORT = "RTCTransport_0_1";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final ThreadPoolExecutor signaling;
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final List<Object> sections = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final AtomicLong linkBytesSent = new AtomicLong();
    private final AtomicLong linkBytesReceived = new AtomicLong();
    private final Map<Object, NetworkLink.Counter> rtpCounters = new java.util.IdentityHashMap<>();
    private List<Section> remoteOffer;
    private boolean haveLocal;
    private boolean haveRemote;
    private boolean iceDone;
    private boolean closed;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private DatagramSocket hostSocket;
    private String[] remoteCandidate;
    private String linkTarget;
    private String linkedTo;
    private Socket link;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        String name = "pc-signaling-" + COUNT.incrementAndGet();
        signaling = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        signaling.allowCoreThreadTimeOut(true);
    }

    /**
     * Unlike the library, this stub puts each new transceiver straight into the m-section list and
     * never calls onRenegotiationNeeded.
     */
    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track) {
        RtpTransceiver transceiver = new RtpTransceiver(track instanceof AudioTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, track, RtpTransceiverDirection.SEND_RECV);
        sections.add(transceiver);
        return transceiver;
    }

    /** Reuses a transceiver of the same kind that does not send yet, else adds one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        for (RtpTransceiver transceiver : getTransceivers()) {
            if (transceiver.kind().equals(track.kind()) && transceiver.getSender().track() == null && !transceiver.direction.sends()) {
                transceiver.getSender().setTrack(track, false);
                transceiver.direction = RtpTransceiverDirection.of(true, transceiver.direction.receives());
                return transceiver.getSender();
            }
        }
        return addTransceiver(track).getSender();
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver transceiver : getTransceivers()) {
            if (transceiver.getSender() == sender) {
                sender.setTrack(null, false);
                transceiver.direction = RtpTransceiverDirection.of(false, transceiver.direction.receives());
                return true;
            }
        }
        return false;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        List<RtpTransceiver> transceivers = new ArrayList<>();
        for (Object section : sections) {
            if (section instanceof RtpTransceiver) {
                transceivers.add((RtpTransceiver) section);
            }
        }
        return transceivers;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : getTransceivers()) {
            senders.add(transceiver.getSender());
        }
        return senders;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : getTransceivers()) {
            receivers.add(transceiver.getReceiver());
        }
        return receivers;
    }

    /**
     * The Init argument is ignored here: the channel's id is its position in the list, and
     * ordered, negotiated and id settings have no effect, as they do in the library.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label, channels.size(), DataChannel.State.CONNECTING);
        sections.add(channel);
        channels.add(channel);
        return channel;
    }

    /**
     * The constraints are ignored here, so options such as OfferToReceiveAudio or IceRestart
     * change nothing, unlike the library. The offer has no codecs list, ICE credentials or
     * fingerprint.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            StringBuilder sdp = header();
            synchronized (this) {
                for (Object section : sections) {
                    if (midOf(section) == null) {
                        String mid = nextMid();
                        if (section instanceof RtpTransceiver) {
                            ((RtpTransceiver) section).mid = mid;
                        } else {
                            ((DataChannel) section).mid = mid;
                        }
                    }
                    appendSection(sdp, kindOf(section), midOf(section),
                            section instanceof RtpTransceiver ? ((RtpTransceiver) section).direction : null);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /** Repeats the remote offer's m-sections; each direction is what both sides agree to. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            StringBuilder sdp = header();
            synchronized (this) {
                if (remoteOffer == null) {
                    sdp = null;
                } else {
                    for (Section offered : remoteOffer) {
                        Object local = find(offered.mid);
                        RtpTransceiverDirection direction = null;
                        if (local instanceof RtpTransceiver) {
                            RtpTransceiverDirection own = ((RtpTransceiver) local).direction;
                            direction = RtpTransceiverDirection.of(own.sends() && offered.direction.receives(), own.receives() && offered.direction.sends());
                        }
                        appendSection(sdp, offered.kind, offered.mid, direction);
                    }
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            synchronized (this) {
                haveLocal = true;
            }
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    /** A remote offer adds a receiving transceiver for each audio/video m-section whose mid is new. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            // Only the leading "v=0" is checked, unlike the library's full SDP parser; any other
            // text is accepted and read line by line in parse.
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            List<RtpTransceiver> added = new ArrayList<>();
            synchronized (this) {
                List<Section> parsed = parse(sdp.description);
                if (sdp.type == SessionDescription.Type.OFFER) {
                    remoteOffer = parsed;
                    List<String> order = new ArrayList<>();
                    for (Section offered : parsed) {
                        order.add(offered.mid);
                        if (find(offered.mid) != null) {
                            continue;
                        }
                        if (offered.kind.equals("application")) {
                            for (DataChannel channel : channels) {
                                if (channel.mid == null && sections.contains(channel)) {
                                    channel.mid = offered.mid;
                                    break;
                                }
                            }
                        } else if (offered.kind.equals("audio") || offered.kind.equals("video")) {
                            RtpTransceiver transceiver = new RtpTransceiver(offered.kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                                    : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, null, RtpTransceiverDirection.RECV_ONLY);
                            transceiver.mid = offered.mid;
                            sections.add(transceiver);
                            added.add(transceiver);
                        }
                    }
                    // Keep the sections in the offer's m-line order (the rest after them).
                    sections.sort(Comparator.comparingInt(section -> order.contains(midOf(section)) ? order.indexOf(midOf(section)) : order.size()));
                }
                haveRemote = true;
            }
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (RtpTransceiver transceiver : added) {
                observer.onTrack(transceiver);
            }
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    /**
     * Unlike the library, this always returns true and never rejects a candidate. An unreadable
     * candidate is skipped, and a readable one replaces the single remote candidate that is kept.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] parsed = candidate(candidate.sdp);
        synchronized (this) {
            if (parsed != null) {
                remoteCandidate = parsed;
            }
        }
        return true;
    }

    /** Gathers and connects again once the next offer/answer exchange is done. */
    public synchronized void restartIce() {
        iceDone = false;
        haveLocal = false;
        haveRemote = false;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    /**
     * Unlike the library, these figures are made up from counters and the NetworkLink property
     * rather than measured.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> callback.onStatsDelivered(report(null, null)));
    }

    public void getStats(RtpSender sender, RTCStatsCollectorCallback callback) {
        signaling.execute(() -> callback.onStatsDelivered(report(sender, null)));
    }

    public void getStats(RtpReceiver receiver, RTCStatsCollectorCallback callback) {
        signaling.execute(() -> callback.onStatsDelivered(report(null, receiver)));
    }

    public void close() {
        List<DataChannel> closing;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
            closeQuietly(link);
            link = null;
            closeQuietly(hostSocket);
            closing = new ArrayList<>(channels);
        }
        factory.setConnectedWithAudio(this, false);
        signaling.execute(() -> {
            for (DataChannel channel : closing) {
                channel.setState(DataChannel.State.CLOSED);
            }
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    /**
     * Unlike the library, no native object is freed and senders, receivers and transceivers stay
     * usable; dispose only closes.
     */
    public void dispose() {
        close();
    }

    /** Counts one packet of recorded microphone samples as sent by each audio sender that sends a track. */
    synchronized void audioRecorded(int bytes) {
        for (RtpTransceiver transceiver : getTransceivers()) {
            if (transceiver.kind().equals("audio") && transceiver.direction.sends() && transceiver.getSender().track() != null) {
                rtpCounter(transceiver.getSender()).count(bytes);
            }
        }
    }

    private NetworkLink.Counter rtpCounter(Object senderOrReceiver) {
        return rtpCounters.computeIfAbsent(senderOrReceiver, k -> new NetworkLink.Counter());
    }

    /** Writes one message as one line on the data-channel link; false when there is no link. */
    boolean writeLine(byte[] bytes) {
        Socket socket;
        synchronized (this) {
            socket = link;
        }
        if (socket == null) {
            return false;
        }
        byte[] line = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, line, 0, bytes.length);
        line[bytes.length] = '\n';
        synchronized (socket) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                return false;
            }
        }
        linkBytesSent.addAndGet(line.length);
        return true;
    }

    /**
     * Unlike the library, there are no connectivity checks. As soon as both descriptions are set,
     * this jumps from NEW to CONNECTED, skipping CHECKING, and the state never becomes FAILED or
     * DISCONNECTED.
     */
    private void connect() {
        String mid = "0";
        String target = null;
        boolean gather;
        int port;
        synchronized (this) {
            if (closed || !haveLocal || !haveRemote) {
                return;
            }
            gather = !iceDone;
            iceDone = true;
            if (hostSocket == null) {
                try {
                    hostSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                } catch (SocketException e) {
                    throw new IllegalStateException(e);
                }
            }
            port = hostSocket.getLocalPort();
            for (Object section : sections) {
                if (midOf(section) != null) {
                    mid = midOf(section);
                    break;
                }
            }
            if (linkTarget != null && !linkTarget.equals(linkedTo) && !channels.isEmpty()) {
                target = linkTarget;
                linkedTo = target;
            }
        }
        if (gather) {
            // Unlike the library, which gathers on every interface and through configured
            // STUN/TURN servers, this gives only one loopback host candidate, and always with mid
            // "0" as a fallback and line index 0.
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            synchronized (this) {
                if (closed) {
                    return;
                }
                iceState = IceConnectionState.CONNECTED;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            boolean sendsAudio = false;
            for (RtpSender sender : getSenders()) {
                sendsAudio |= sender.track() instanceof AudioTrack;
            }
            synchronized (this) {
                // A connection closed meanwhile must not start the microphone again.
                factory.setConnectedWithAudio(this, sendsAudio && !closed);
            }
        }
        if (target != null) {
            openLink(target.split(" "));
        }
    }

    /** Opens the data-channel link; the far end's channel is handed to onDataChannel and local channels open. */
    private void openLink(String[] hostPort) {
        Thread reader = new Thread(() -> {
            Socket socket;
            try {
                socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            } catch (IOException e) {
                PeerConnectionFactory.logError("Data channel link to " + hostPort[0] + ":" + hostPort[1] + " failed: " + e);
                return;
            }
            DataChannel remote;
            List<DataChannel> local = new ArrayList<>();
            synchronized (this) {
                if (closed) {
                    closeQuietly(socket);
                    return;
                }
                closeQuietly(link);
                link = socket;
                for (Object section : sections) {
                    if (section instanceof DataChannel) {
                        local.add((DataChannel) section);
                    }
                }
                remote = new DataChannel(this, local.isEmpty() ? "" : local.get(0).label, channels.size(), DataChannel.State.OPEN);
                channels.add(remote);
            }
            signaling.execute(() -> {
                observer.onDataChannel(remote);
                for (DataChannel channel : local) {
                    channel.setState(DataChannel.State.OPEN);
                }
            });
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                    linkBytesReceived.addAndGet(bytes.length + 1);
                    signaling.execute(() -> remote.receive(bytes));
                }
            } catch (IOException ignored) {
                // The link is gone: its channels close below.
            }
            signaling.execute(() -> {
                remote.setState(DataChannel.State.CLOSED);
                synchronized (this) {
                    if (link != socket) {
                        return;
                    }
                }
                for (DataChannel channel : local) {
                    channel.setState(DataChannel.State.CLOSED);
                }
            });
        }, "pc-data-channel-link");
        reader.setDaemon(true);
        reader.start();
    }

    /** Entries for each transceiver (or the one of the given sender/receiver), the data channels and the transport. */
    private synchronized RTCStatsReport report(RtpSender onlySender, RtpReceiver onlyReceiver) {
        // The rtt, jitter and loss values come from NetworkLink.current(), so they follow the
        // system property rather than any real traffic. For example, loss=8 with 100 packets sent
        // reports 8 lost.
        long now = System.currentTimeMillis() * 1000;
        NetworkLink network = NetworkLink.current();
        long mediaSent = 0;
        long mediaReceived = 0;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        boolean all = onlySender == null && onlyReceiver == null;
        for (int i = 0; i < sections.size(); i++) {
            if (!(sections.get(i) instanceof RtpTransceiver)) {
                continue;
            }
            RtpTransceiver transceiver = (RtpTransceiver) sections.get(i);
            boolean send = all || transceiver.getSender() == onlySender;
            boolean receive = all || transceiver.getReceiver() == onlyReceiver;
            if (!send && !receive) {
                continue;
            }
            String kind = transceiver.kind();
            boolean audio = kind.equals("audio");
            String codec = "RTCCodec_" + i;
            // Each transceiver is given one fixed codec here, Opus 111 or VP8 96, whatever was
            // negotiated.
            put(stats, now, "codec", codec, "mimeType", audio ? "audio/opus" : "video/VP8", "payloadType", audio ? 111L : 96L,
                    "clockRate", audio ? 48000L : 90000L);
            MediaStreamTrack track = transceiver.getSender().track();
            NetworkLink.Counter sent = rtpCounter(transceiver.getSender());
            NetworkLink.Counter received = rtpCounter(transceiver.getReceiver());
            mediaSent += sent.bytes.get();
            mediaReceived += received.bytes.get();
            if (send && track != null) {
                String source = "RTCMediaSource_" + i;
                VideoSource video = track instanceof VideoTrack ? ((VideoTrack) track).source : null;
                put(stats, now, "media-source", source, "kind", kind, "trackIdentifier", track.id(),
                        "frames", video == null ? null : video.frames, "width", video == null ? null : (long) video.width,
                        "height", video == null ? null : (long) video.height);
                put(stats, now, "outbound-rtp", "RTCOutboundRTP" + i, "kind", kind, "mid", transceiver.mid, "codecId", codec,
                        "mediaSourceId", source, "transportId", TRANSPORT, "packetsSent", sent.packets.get(), "bytesSent", BigInteger.valueOf(sent.bytes.get()));
                put(stats, now, "remote-inbound-rtp", "RTCRemoteInboundRtp" + i, "kind", kind, "codecId", codec, "transportId", TRANSPORT,
                        "localId", "RTCOutboundRTP" + i, "packetsLost", network.lostOfSent(sent.packets.get()), "fractionLost", network.loss,
                        "jitter", network.jitterSeconds, "roundTripTime", network.rttSeconds);
            }
            if (receive) {
                String trackStats = "RTCMediaStreamTrack_receiver_" + i;
                put(stats, now, "track", trackStats, "kind", kind, "trackIdentifier", transceiver.getReceiver().track().id(), "remoteSource", true);
                put(stats, now, "inbound-rtp", "RTCInboundRTP" + i, "kind", kind, "mid", transceiver.mid, "codecId", codec,
                        "trackId", trackStats, "transportId", TRANSPORT, "packetsReceived", received.packets.get(),
                        "packetsLost", network.lostBeside(received.packets.get()), "bytesReceived", BigInteger.valueOf(received.bytes.get()),
                        "jitter", network.jitterSeconds);
            }
        }
        for (DataChannel channel : all ? channels : Collections.<DataChannel>emptyList()) {
            put(stats, now, "data-channel", "RTCDataChannel_" + channel.id, "label", channel.label, "protocol", "",
                    "dataChannelIdentifier", channel.id, "state", channel.state().name().toLowerCase(java.util.Locale.US),
                    "messagesSent", channel.messagesSent.get(), "bytesSent", BigInteger.valueOf(channel.bytesSent.get()),
                    "messagesReceived", channel.messagesReceived.get(), "bytesReceived", BigInteger.valueOf(channel.bytesReceived.get()));
        }
        BigInteger sent = BigInteger.valueOf(linkBytesSent.get() + mediaSent);
        BigInteger received = BigInteger.valueOf(linkBytesReceived.get() + mediaReceived);
        String pair = null;
        if (hostSocket != null && iceState == IceConnectionState.CONNECTED) {
            String localId = "RTCIceCandidate_L" + hostSocket.getLocalPort();
            put(stats, now, "local-candidate", localId, "transportId", TRANSPORT, "address", "127.0.0.1", "ip", "127.0.0.1",
                    "port", hostSocket.getLocalPort(), "protocol", "udp", "candidateType", "host", "priority", 2122260223L);
            if (remoteCandidate != null) {
                String remoteId = "RTCIceCandidate_R" + remoteCandidate[5];
                put(stats, now, "remote-candidate", remoteId, "transportId", TRANSPORT, "address", remoteCandidate[4], "ip", remoteCandidate[4],
                        "port", Integer.valueOf(remoteCandidate[5]), "protocol", remoteCandidate[2], "candidateType", remoteCandidate[7]);
                pair = "RTCIceCandidatePair_" + localId + "_" + remoteId;
                put(stats, now, "candidate-pair", pair, "transportId", TRANSPORT, "localCandidateId", localId, "remoteCandidateId", remoteId,
                        "state", "succeeded", "nominated", true, "bytesSent", sent, "bytesReceived", received, "requestsSent", BigInteger.ZERO,
                        "currentRoundTripTime", network.rttSeconds);
            }
        }
        put(stats, now, "transport", TRANSPORT, "bytesSent", sent, "bytesReceived", received,
                "dtlsState", iceState == IceConnectionState.CONNECTED ? "connected" : "new", "selectedCandidatePairId", pair);
        return new RTCStatsReport(stats);
    }

    private static void put(Map<String, RTCStats> stats, long timestampUs, String type, String id, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            if (members[i + 1] != null) {
                map.put((String) members[i], members[i + 1]);
            }
        }
        stats.put(id, new RTCStats(timestampUs, type, id, map));
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void appendSection(StringBuilder sdp, String kind, String mid, RtpTransceiverDirection direction) {
        sdp.append("m=").append(kind).append(" 9 ").append(kind.equals("audio") ? "UDP/TLS/RTP/SAVPF 111"
                : kind.equals("video") ? "UDP/TLS/RTP/SAVPF 96" : "UDP/DTLS/SCTP webrtc-datachannel").append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        if (direction != null) {
            sdp.append("a=").append(direction.attribute()).append("\r\n");
        }
    }

    /** Reads the m-sections; a candidate line updates the remote candidate and, in an application section, the link target. */
    private List<Section> parse(String sdp) {
        List<Section> result = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section(line.substring(2).split(" ")[0]);
                result.add(section);
            } else if (section != null && line.startsWith("a=mid:")) {
                section.mid = line.substring(6).trim();
            } else if (section != null && line.startsWith("a=candidate:")) {
                String[] candidate = candidate(line.substring(2));
                if (candidate != null) {
                    remoteCandidate = candidate;
                    if (section.kind.equals("application") && candidate[7].equals("host")) {
                        linkTarget = candidate[4] + " " + candidate[5];
                    }
                }
            } else if (section != null) {
                for (RtpTransceiverDirection direction : RtpTransceiverDirection.values()) {
                    if (line.trim().equals("a=" + direction.attribute())) {
                        section.direction = direction;
                    }
                }
            }
        }
        return result;
    }

    /** "candidate:foundation component protocol priority address port typ type ..." split into words, or null. */
    private static String[] candidate(String sdp) {
        String[] words = sdp.substring(sdp.indexOf(':') + 1).trim().split("\\s+");
        return words.length >= 8 && words[5].matches("\\d{1,5}") && words[6].equals("typ") ? words : null;
    }

    private Object find(String mid) {
        for (Object section : sections) {
            if (mid != null && mid.equals(midOf(section))) {
                return section;
            }
        }
        return null;
    }

    private String nextMid() {
        int i = 0;
        while (find(String.valueOf(i)) != null) {
            i++;
        }
        return String.valueOf(i);
    }

    private static String midOf(Object section) {
        return section instanceof RtpTransceiver ? ((RtpTransceiver) section).mid : ((DataChannel) section).mid;
    }

    private static String kindOf(Object section) {
        return section instanceof RtpTransceiver ? ((RtpTransceiver) section).kind() : "application";
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing left to do.
            }
        }
    }

    private static final class Section {
        final String kind;
        String mid;
        RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;

        Section(String kind) {
            this.kind = kind;
        }
    }

    /**
     * This stub never calls onIceConnectionReceivingChange, onIceCandidatesRemoved, onAddStream,
     * onRemoveStream, onRenegotiationNeeded or onAddTrack.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * The ICE servers and other settings are stored but never used here; the library uses them for
     * gathering and transport.
     */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean enableDscp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /**
     * This stub has fewer states than the library: there is no CHECKING or DISCONNECTED here, and
     * the same is true of the other state enums below.
     */
    public enum IceConnectionState { NEW, CONNECTED, COMPLETED, FAILED, CLOSED }

    public enum IceGatheringState { COMPLETE }

    public enum PeerConnectionState { CONNECTED, FAILED, CLOSED }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum SdpSemantics { UNIFIED_PLAN }
}
