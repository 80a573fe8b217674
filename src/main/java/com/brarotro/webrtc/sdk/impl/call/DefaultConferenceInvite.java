/*
 * A conference invitation that stays open for thirty seconds. The constructor starts a one-shot
 * timer; if neither accept nor decline cancels it first, it posts an expired event and tells the
 * current invite listener. Accepting builds a ConferenceRequest and a DefaultConference from the
 * stored gateway, bus, ids and recording options, posts an accepted event and returns the
 * conference. Declining only stops the timer and posts a declined event.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.conference.Conference;
import com.brarotro.webrtc.sdk.api.conference.ConferenceInvite;
import com.brarotro.webrtc.sdk.api.conference.ConferenceRequest;
import com.brarotro.webrtc.sdk.api.conference.ConferenceUser;
import com.brarotro.webrtc.sdk.api.conference.options.ConferenceOptions;
import com.brarotro.webrtc.sdk.api.event.ConferenceEventListener;
import com.brarotro.webrtc.sdk.api.event.ConferenceInviteEventListener;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCConferenceInviteAcceptedEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCConferenceInviteDeclinedEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCConferenceInviteExpiredEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class DefaultConferenceInvite implements ConferenceInvite {

    /**
     * 30 * 1000 = 30000 ms, so an unanswered invite expires 30 seconds after construction.
     */
    public static final int INVITE_EXPIRATION_TIME_IN_MILLIS = 30 * 1000;

    private final Gateway gateway;
    private final EventBus eventBus;
    private final Context context;
    private final String conferenceId;
    private final String token;
    private final String callId;
    private final ConferenceUser currentUser;
    private final ConferenceUser caller;
    /**
     * One timer per invite, each with its own background thread; cancelling it drops the pending
     * expiry and lets that thread end, and repeated cancels have no further effect.
     */
    private final Timer inviteExpirationTimer = new Timer();
    private final RecordingOptions recordingOptions;

    /**
     * Not final because setEventListener may replace it; the expiry task reads the field when it
     * fires, so the listener set last before expiry is the one notified.
     */
    private ConferenceInviteEventListener conferenceInviteEventListener;

    public DefaultConferenceInvite(Gateway gateway,
                                   EventBus eventBus,
                                   Context context,
                                   String conferenceId,
                                   String token,
                                   String callId,
                                   ConferenceUser currentUser,
                                   ConferenceUser caller,
                                   ConferenceInviteEventListener eventListener,
                                   RecordingOptions recordingOptions) {
        this.gateway = gateway;
        this.eventBus = eventBus;
        this.context = context;
        this.conferenceId = conferenceId;
        this.token = token;
        this.callId = callId;
        this.currentUser = currentUser;
        this.caller = caller;
        this.conferenceInviteEventListener = eventListener;
        this.recordingOptions = recordingOptions;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelled as accept and decline do, so the timer's thread ends with the expiry.
                inviteExpirationTimer.cancel();
                eventBus.post(new RTCConferenceInviteExpiredEvent());
                conferenceInviteEventListener.onExpired();
            }
        };
        inviteExpirationTimer.schedule(timerTask, INVITE_EXPIRATION_TIME_IN_MILLIS);
    }

    @Override
    public void setEventListener(ConferenceInviteEventListener eventListener) {
        this.conferenceInviteEventListener = eventListener;
    }

    @Override
    public ConferenceUser caller() {
        return this.caller;
    }

    @Override
    public String id() {
        return conferenceId;
    }

    @Override
    public RecordingOptions recordingOptions() {
        return recordingOptions;
    }

    @Override
    public Conference accept(ConferenceEventListener eventListener) {
        // No options given, so a default-built ConferenceOptions is used.
        return acceptConferenceInvite(ConferenceOptions.builder().build(), eventListener);
    }

    @Override
    public Conference accept(ConferenceEventListener eventListener, ConferenceOptions conferenceOptions) {
        return acceptConferenceInvite(conferenceOptions, eventListener);
    }

    @Override
    public void decline() {
        inviteExpirationTimer.cancel();
        eventBus.post(new RTCConferenceInviteDeclinedEvent());
    }

    private Conference acceptConferenceInvite(ConferenceOptions conferenceOptions, ConferenceEventListener eventListener) {
        // Stopped first so the expiry cannot fire after the invite is answered, unless its task
        // has already begun running.
        inviteExpirationTimer.cancel();
        // Joining without audio marks the local user muted: isAudio() false gives setMuted(true).
        currentUser.setMuted(!conferenceOptions.isAudio());
        ConferenceRequest conferenceRequest = new ConferenceRequest(context, conferenceId, token, eventListener);
        Conference conference = new DefaultConference(gateway, eventBus, conferenceRequest, callId, conferenceOptions, currentUser, recordingOptions);
        // The posted token is the one the request returns, sent together with the new conference.
        eventBus.post(new RTCConferenceInviteAcceptedEvent(conference, conferenceRequest.getToken()));
        return conference;
    }

}
