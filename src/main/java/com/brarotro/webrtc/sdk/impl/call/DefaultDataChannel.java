/*
 * Runs a text room over a WebRTC data channel on a peer connection of its own, apart from the
 * call's media. setup builds that peer connection and an outbound channel, answers the remote
 * offer and acknowledges the answer through the gateway, and the outbound channel asks to join the
 * room once it opens. Messages arriving on the channel passed to onDataChannel are JSON objects
 * whose "textroom" field picks a handler. These handlers keep the room's member map and the set of
 * unconfirmed transaction ids, and report to the listeners. Sends are queued on a dedicated looper
 * thread that holds queued tasks until the room confirms the join, then starts at most one task
 * every 20 ms.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarotro.webrtc.sdk.api.call.DataChannel;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.BroadcastTextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextDeliveredEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.DataChannelEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.SendTextListener;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.role.AdvisorRole;
import com.brarotro.webrtc.sdk.api.model.role.Role;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultDataChannelObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.PeerConnectionObserver;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceCandidateEvent;
import com.brarotro.webrtc.sdk.impl.event.datachannel.RTCSetupDataChannelEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.util.Function;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.impl.util.Supplier;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class DefaultDataChannel implements DataChannel {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataChannel.class.getName());

    /**
     * Upper bound on started sends per second; the throttle spaces tasks by 1000 / 50 = 20 ms.
     */
    public static final int MAX_MSGS_PER_SEC = 50;

    /**
     * Pattern for the "date" field of incoming texts and announcements; Z expects a numeric offset
     * such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final Gateway gateway;

    private final EventBus eventBus;

    /**
     * Maps a participant identity to the call's participant, or to null when the call does not
     * know it; used for room members, whisper recipients and the local role.
     */
    private final Function<Participant, String> participantResolver;

    /**
     * Checked on the caller's thread before any send is queued.
     */
    private final Supplier<Boolean> canSendMessage;

    private final String currentParticipantIdentity;

    /**
     * Text-room members keyed by identity. A value is null for a member the call could not resolve
     * when it joined; HashMap allows that, and addParticipant fills it in later.
     */
    private final Map<String, Participant> textRoomParticipants = Collections.synchronizedMap(new HashMap<>());

    /**
     * Created by the first setup and reused with an ICE restart afterwards; destroy closes it and
     * sets it to null, which the asynchronous SDP callbacks check.
     */
    private PeerConnection dataChannelPc;

    /**
     * Channel this side creates and sends on; incoming room messages are read from the channel
     * given to onDataChannel instead.
     */
    private org.webrtc.DataChannel dataChannel;

    /**
     * Label of the outbound channel and the room named in join and text requests; reassigned by
     * every setup.
     */
    private String textRoomId;

    private DataChannelEventListener dataChannelEventListener;

    private final ApplicationCallEventListener applicationCallEventListener;

    private final DataChannelThread dataChannelThread = new DataChannelThread();

    /**
     * Transaction ids of sent texts awaiting a success or error reply from the room; the first
     * reply naming an id removes it.
     */
    private final Queue<String> undeliveredMessages = new ConcurrentLinkedQueue<>();

    /**
     * The thread starts here, so sends can be queued before setup; it runs until destroy is called
     * without a transfer.
     */
    public DefaultDataChannel(Gateway gateway, EventBus eventBus, String currentParticipantIdentity, Function<Participant, String> participantResolver, Supplier<Boolean> canSendMessage, ApplicationCallEventListener applicationCallEventListener) {
        this.gateway = gateway;
        this.eventBus = eventBus;
        this.currentParticipantIdentity = currentParticipantIdentity;
        this.participantResolver = participantResolver;
        this.canSendMessage = canSendMessage;
        this.applicationCallEventListener = applicationCallEventListener;
        dataChannelThread.start();
    }

    /**
     * Both branches end in answering the new offer, unless the peer connection cannot be created,
     * in which case nothing else happens.
     */
    public void setup(RTCSetupDataChannelEvent setupDataChannelEvent, PeerConnectionFactory peerConnectionFactory) {
        this.textRoomId = setupDataChannelEvent.getId();
        if (dataChannelPc == null) {
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(gateway.getConfig().getIceServers());
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

            dataChannelPc = peerConnectionFactory.createPeerConnection(rtcConfig, dataChannelPeerConnectionObserver());
            if (dataChannelPc == null) {
                LOGGER.error("[DATA CHANNEL] Cannot create data channel. Data channel peer connection does not exist.");
                return;
            }

            dataChannel = dataChannelPc.createDataChannel(textRoomId, new org.webrtc.DataChannel.Init());
            // Joining waits for OPEN because sendDataChannelMessage sends straight on the channel.
            // The join reply, a success listing participants, is what releases the send queue.
            dataChannel.registerObserver(new DefaultDataChannelObserver() {
                @Override
                public void onStateChange() {
                    if (dataChannel.state() == org.webrtc.DataChannel.State.OPEN) {
                        sendDataChannelMessage(RequestFactory.joinDataChannel(textRoomId, currentParticipantIdentity));
                    }
                }
            });
        } else {
            // A later setup keeps the existing channel and member map and only restarts ICE before
            // taking the new offer.
            LOGGER.info("[DATA CHANNEL] Restarting ICE of data channel peer connection...");
            dataChannelPc.restartIce();
        }
        setRemoteDescription(setupDataChannelEvent.getSessionDescription());
    }

    /**
     * Broadcasts to the whole room, the same as passing no whisper endpoint.
     */
    @Override
    public void send(String message, SendTextListener sendTextListener) {
        send(message, null, sendTextListener);
    }

    /**
     * Success means the text was handed to the channel under a fresh transaction id; whether it
     * arrived is reported later through onTextDelivered. Every failure here uses code 10103.
     */
    @Override
    public void send(String message, Endpoint whisper, SendTextListener sendTextListener) {
        if (!canSendMessage.get()) {
            sendTextListener.onSendFailure(new ErrorCode(10103, "MEDIA_ERROR", "Not in conference or dialog."));
            return;
        }

        dataChannelThread.perform(() -> {
            // The open check runs inside the task, not before queuing, because the channel's state
            // can change while the task waits for the join or the throttle.
            if (dataChannel == null || !dataChannel.state().equals(org.webrtc.DataChannel.State.OPEN)) {
                sendTextListener.onSendFailure(new ErrorCode(10103, "MEDIA_ERROR", "Data channel not available."));
                return;
            }
            // A whisper needs three things in order: the recipient is known to the call, it is in
            // the room with a resolved participant (a null map value fails like a missing entry),
            // and the local role may write to it.
            if (whisper != null) {
                String recipientIdentity = whisper.identifier();
                Participant recipient = participantResolver.apply(recipientIdentity);
                if (recipient == null) {
                    sendTextListener.onSendFailure(new ErrorCode(10103, "MEDIA_ERROR", "Recipient not found."));
                    return;
                }
                Participant recipientInRoom = textRoomParticipants.get(recipientIdentity);
                if (recipientInRoom == null) {
                    sendTextListener.onSendFailure(new ErrorCode(10103, "MEDIA_ERROR", "Recipient's data channel not available."));
                    return;
                }
                if (!canRoleSendMessage(recipient)) {
                    sendTextListener.onSendFailure(new ErrorCode(10103, "MEDIA_ERROR", "Your current role does not allow sending this type of message!"));
                    return;
                }
            }
            // The id is recorded before sending so that a reply arriving right after the send can
            // find it.
            String transactionId = UUID.randomUUID().toString();
            undeliveredMessages.add(transactionId);
            sendDataChannelMessage(RequestFactory.sendTextMessage(transactionId, whisper, message, textRoomId));
            sendTextListener.onSendSuccess(transactionId);
        });
    }

    @Override
    public void setEventListener(DataChannelEventListener dataChannelEventListener) {
        this.dataChannelEventListener = dataChannelEventListener;
    }

    @Override
    public DataChannelEventListener getEventListener() {
        return dataChannelEventListener;
    }

    /**
     * Once the join has succeeded the thread's wait stays released, so when it is kept for a call
     * transfer, later sends are not held back for the new room's join.
     */
    public void destroy(boolean callTransferInProgress) {
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.close();
        }

        if (dataChannelPc != null) {
            dataChannelPc.close();
            dataChannelPc = null;
        }

        // Pending transaction ids and members belong to the closed room and are dropped with it.
        undeliveredMessages.clear();
        textRoomParticipants.clear();

        if (!callTransferInProgress) {
            dataChannelThread.close();
        }
    }

    /**
     * Resolves a text-room member again once it joins the conference, so one that joined the text
     * room first is held with its participant instead of null. Others stay out of the text room's
     * map.
     */
    protected void addParticipant(String participant) {
        textRoomParticipants.replace(participant, participantResolver.apply(participant));
    }

    protected void removeParticipant(String participant) {
        textRoomParticipants.remove(participant);
    }

    /**
     * ICE candidates of this connection are posted as RTCIceCandidateEvent tagged
     * "ice_candidate_data_channel"; channels opened by the remote side go to onDataChannel.
     */
    private PeerConnection.Observer dataChannelPeerConnectionObserver() {
        return new PeerConnectionObserver(iceCandidate -> {
            eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate_data_channel", null));
        }, this::onDataChannel, eventBus);
    }

    /**
     * Sets the remote offer, creates an answer, sets it as local, then sends it to the gateway as
     * the setup acknowledgement. Each step runs in the previous one's success callback; a failure
     * at any step is only logged and no acknowledgement is sent.
     */
    private void setRemoteDescription(SessionDescription remoteSdp) {
        Runner.runOnBackendThread(() -> {
            // destroy may set dataChannelPc to null between these asynchronous steps, so each step
            // checks it again before using it.
            if (dataChannelPc == null) {
                LOGGER.error("[DATA CHANNEL] Cannot set remote description. Data channel peer connection does not exist.");
                return;
            }

            dataChannelPc.setRemoteDescription(new DefaultSdpObserver() {
                @Override
                public void onSetSuccess() {
                    if (dataChannelPc == null) {
                        LOGGER.error("[DATA CHANNEL] Cannot create answer. Data channel peer connection does not exist.");
                        return;
                    }
                    dataChannelPc.createAnswer(new DefaultSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            if (dataChannelPc == null) {
                                LOGGER.error("[DATA CHANNEL] Cannot set local description. Data channel peer connection does not exist.");
                                return;
                            }
                            dataChannelPc.setLocalDescription(new DefaultSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    gateway.sendMessage(RequestFactory.setupAck(sessionDescription.description, SessionDescription.Type.ANSWER));
                                }

                                @Override
                                public void onSetFailure(String error) {
                                    LOGGER.error("[DATA CHANNEL] Failed to set local description on data channel peer connection.");
                                }
                            }, sessionDescription);
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            LOGGER.error("[DATA CHANNEL] Failed to create answer on data channel peer connection.");
                        }
                    }, new MediaConstraints());
                }

                @Override
                public void onSetFailure(String error) {
                    LOGGER.error("[DATA CHANNEL] Failed to set remote description on data channel peer connection.");
                }
            }, remoteSdp);
        });
    }

    /**
     * Each message is decoded as UTF-8 JSON. One without a "textroom" field, or whose handler
     * misses a field or gets a bad date, is logged and dropped; unknown "textroom" values are
     * ignored.
     */
    private void onDataChannel(org.webrtc.DataChannel dataChannel) {
        dataChannel.registerObserver(new DefaultDataChannelObserver() {
            @Override
            public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
                try {
                    String data = StandardCharsets.UTF_8.decode(buffer.data).toString();
                    LOGGER.info(String.format("[DATA CHANNEL] Received %s", data));

                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.getString("textroom").equals("join")) {
                        handleJoinMessage(jsonObject);
                    } else if (jsonObject.getString("textroom").equals("success")) {
                        handleSuccessMessage(jsonObject);
                    } else if (jsonObject.getString("textroom").equals("message")) {
                        handleDataMessage(jsonObject);
                    } else if (jsonObject.getString("textroom").equals("announcement")) {
                        handleAnnouncementMessage(jsonObject);
                    } else if (jsonObject.getString("textroom").equals("leave")) {
                        handleLeaveMessage(jsonObject);
                    } else if (jsonObject.getString("textroom").equals("error")) {
                        handleErrorMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    LOGGER.error(String.format("[DATA CHANNEL] Error parsing json: %s", e.getMessage()));
                } catch (ParseException e) {
                    LOGGER.error(String.format("[DATA CHANNEL] Error parsing date: %s", e.getMessage()));
                }
            }
        });
    }

    /**
     * The member is stored even if the call cannot resolve it yet, with a null value that
     * addParticipant later replaces.
     */
    private void handleJoinMessage(JSONObject data) throws JSONException {
        String from = data.getString("username");
        textRoomParticipants.put(from, participantResolver.apply(from));
    }

    /**
     * A reply with "participants" answers the join: it loads every listed member and releases the
     * send queue. Any other success confirms one sent text by its "transaction", which must be
     * present or the reply is dropped.
     */
    private void handleSuccessMessage(JSONObject data) throws JSONException {
        if (data.has("participants")) {
            JSONArray participantArray = data.getJSONArray("participants");
            for (int i = 0; i < participantArray.length(); i++) {
                JSONObject participant = (JSONObject) participantArray.get(i);
                String participantIdentity = participant.getString("username");
                textRoomParticipants.put(participantIdentity, participantResolver.apply(participantIdentity));
            }

            dataChannelThread.startProcessing();
        } else {
            String transaction = data.getString("transaction");
            for (Iterator<String> iterator = undeliveredMessages.iterator(); iterator.hasNext(); ) {
                String message = iterator.next();
                if (message.equals(transaction)) {
                    iterator.remove();
                    break;
                }
            }
            // With a "sent" object only its first key is read, and that key's boolean becomes the
            // delivered flag, so {"sent":{"u1":false}} reports delivered false; without "sent" the
            // text counts as delivered. The listener is told even when the id was not pending, and
            // the time given is that of receipt.
            if (data.has("sent")) {
                JSONObject sentObject = data.getJSONObject("sent");
                String participantIdentity = sentObject.keys().next();
                if (dataChannelEventListener != null) {
                    dataChannelEventListener.onTextDelivered(new TextDeliveredEvent(transaction, new Date(), sentObject.getBoolean(participantIdentity)));
                }
            } else {
                if (dataChannelEventListener != null) {
                    dataChannelEventListener.onTextDelivered(new TextDeliveredEvent(transaction, new Date(), true));
                }
            }
        }
    }

    /**
     * The date is parsed before the sender check, so a bad date drops even a text from the local
     * identity through the ParseException handler.
     */
    private void handleDataMessage(JSONObject data) throws JSONException, ParseException {
        String text = data.getString("text");
        String fromIdentity = data.getString("from");
        Participant from = textRoomParticipants.get(fromIdentity);
        // SimpleDateFormat keeps mutable state, so one is built per message rather than shared
        // across threads.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date sentOn = df.parse(data.getString("date"));
        // Texts whose sender is the local identity are skipped. The whisper flag is set by the
        // mere presence of a "whisper" key.
        if (!data.getString("from").equals(currentParticipantIdentity) && dataChannelEventListener != null) {
            // A sender the call does not know (yet) is named by its text-room identity.
            dataChannelEventListener.onTextReceived(new TextReceivedEvent(text, from != null ? from.getEndpoint() : new WebrtcEndpoint(fromIdentity), sentOn, data.has("whisper")));
        }
    }

    /**
     * Announcements carry no sender and are passed on with no check against the local identity.
     */
    private void handleAnnouncementMessage(JSONObject data) throws JSONException, ParseException {
        String text = data.getString("text");
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date sentOn = df.parse(data.getString("date"));
        if (dataChannelEventListener != null) {
            dataChannelEventListener.onBroadcastTextReceived(new BroadcastTextReceivedEvent(text, sentOn));
        }
    }

    /**
     * Only the membership entry is removed; pending transactions are left as they are.
     */
    private void handleLeaveMessage(JSONObject data) throws JSONException {
        String from = data.getString("username");
        textRoomParticipants.remove(from);
    }

    /**
     * An error naming a pending transaction reports that text as not delivered, and one naming an
     * unknown id is ignored. An error without a transaction is raised to the application as
     * SERVICE_UNAVAILABLE.
     */
    private void handleErrorMessage(JSONObject data) throws JSONException {
        if (data.has("transaction")) {
            for (Iterator<String> iterator = undeliveredMessages.iterator(); iterator.hasNext(); ) {
                String message = iterator.next();
                if (message.equals(data.getString("transaction"))) {
                    iterator.remove();
                    if (dataChannelEventListener != null) {
                        dataChannelEventListener.onTextDelivered(new TextDeliveredEvent(message, new Date(), false));
                    }
                    return;
                }
            }
        } else {
            applicationCallEventListener.onError(new ErrorEvent(ErrorCode.SERVICE_UNAVAILABLE));
        }
    }

    /**
     * Sends on the outbound channel, which must already exist; callers reach this from the OPEN
     * callback or after send's open check.
     */
    private void sendDataChannelMessage(String message) {
        // The false flag marks a text frame, not a binary one.
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false);
        dataChannel.send(buffer);
    }

    /**
     * Android looper thread that runs send tasks one at a time, in posting order. Tasks are posted
     * as Runnables, so handleMessage has nothing to do.
     */
    public static class DataChannelThread extends Thread {

        /**
         * One fair permit: a task takes it before running and a timer returns it 20 ms later, so
         * task starts are at least that far apart.
         */
        private final Semaphore timeThrottlingSemaphore = new Semaphore(1, true);

        /**
         * Counted down once by startProcessing after the join or by close; the loop does not start
         * until then.
         */
        private final CountDownLatch joinLatch = new CountDownLatch(1);

        /**
         * Volatile so perform, called from other threads, sees the handler run assigns and the
         * null close sets.
         */
        public volatile Handler handler;

        public DataChannelThread() {
            super("data-channel-thread");
        }

        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                public void handleMessage(Message msg) {
                }
            };

            // Queued work stays blocked until the text room join succeeds
            try {
                joinLatch.await();
            } catch (InterruptedException unused) { }

            // Tasks posted before the latch opened have waited in the queue and now run in order.
            Looper.loop();
        }

        /**
         * The handler is assigned inside run and cleared by close. Without it the task runs on the
         * caller's thread, where it finds no open channel and reports the failure.
         */
        public void perform(Runnable runnable) {
            Handler handler = this.handler;
            if (handler == null) {
                runnable.run();
                return;
            }
            handler.post(() -> {
                // Blocks this thread, so later tasks queue behind it; the timer's own thread
                // releases the permit after 1000 / 50 = 20 ms and then cancels itself.
                timeThrottlingSemaphore.acquireUninterruptibly();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeThrottlingSemaphore.release();
                        timer.cancel();
                    }
                }, 1000 / MAX_MSGS_PER_SEC);
                runnable.run();
            });
        }

        /**
         * Called when the join reply lists participants; later calls change nothing, as the latch
         * is already at zero.
         */
        public void startProcessing() {
            joinLatch.countDown();
        }

        public void close() {
            // Quitting drops any tasks still queued. Their listeners are never called. A thread
            // still waiting for the join is released, and its quit looper returns at once.
            if (handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
            joinLatch.countDown();
        }
    }

    /**
     * Decides whether the local participant may whisper to the recipient. With no role it may;
     * LISTENER and DEFAULT may write to anyone; ADVISOR only to recipients whose call id is in its
     * advise list; any other type is refused.
     */
    private boolean canRoleSendMessage(Participant recipient) {
        Role role = participantResolver.apply(currentParticipantIdentity).getRole();
        if (role == null) {
            return true;
        }

        switch (role.getType()) {
            case LISTENER:
            case DEFAULT:
                return true;
            case ADVISOR:
                return ((AdvisorRole) role).getAdvise().contains(recipient.getCallId());
            default:
                return false;
        }
    }
}
