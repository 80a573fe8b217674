package com.brarotro.webrtc.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.PhoneCallEventListener;
import com.brarotro.webrtc.sdk.api.request.CallPhoneRequest;
import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, hosted by Robolectric: get the client, call a phone number through the gateway
 * stand-in, print the call's events, hang up.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallExample {

    @Test
    public void callAPhoneNumber() throws Exception {
        // Try-with-resources closes the gateway only after the hangup wait, and also when any step
        // inside throws.
        try (GatewayStandIn gateway = new GatewayStandIn().start()) {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric's shadow of the application grants the microphone permission, so a
            // permission check made through this context reports it as granted.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // Each latch opens on its first countDown, and any later count changes nothing.
            CountDownLatch established = new CountDownLatch(1);
            CountDownLatch ended = new CountDownLatch(1);

            // The request carries a token the gateway issues for the name alice, the application
            // context, the dialled number and the listener. The returned call is used below for
            // its endpoints and for hanging up.
            PhoneCall call = BrarotroRTC.getInstance().callPhone(new CallPhoneRequest(
                    gateway.token("alice"), app, "+38761000111", new PhoneCallEventListener() {
                        public void onRinging(CallRingingEvent event) { print("ringing"); }
                        public void onEarlyMedia(CallEarlyMediaEvent event) { print("early media"); }
                        public void onEstablished(CallEstablishedEvent event) { print("established"); established.countDown(); }
                        // Prints the name of the hangup event's error code, then opens the second
                        // wait below.
                        public void onHangup(CallHangupEvent event) { print("hangup: " + event.getErrorCode().getName()); ended.countDown(); }
                        public void onError(ErrorEvent event) { print("error: " + event.getErrorCode().getName()); }
                        public void onCallRecordingStarted(CallRecordingStartedEvent event) { print("recording started"); }
                        public void onReconnecting(ReconnectingEvent event) { print("reconnecting"); }
                        public void onReconnected(ReconnectedEvent event) { print("reconnected"); }
                        public void onTalkingWhileMuted(TalkingWhileMutedEvent event) { print("talking while muted"); }
                        public void onMachineDetectionFinished(MachineDetectionFinishedEvent event) { print("machine detection finished"); }
                        public void onMachineDetectionFailed(MachineDetectionFailedEvent event) { print("machine detection failed"); }
                    }));
            print("calling " + call.destination().identifier() + " as " + call.source().identifier());

            // await returns false after 10 seconds without establishment, but the result is not
            // checked, so hangup runs either way and the example does not fail.
            established.await(10, TimeUnit.SECONDS);
            call.hangup();
            // Waiting for onHangup keeps the gateway open until the hangup is reported or 10
            // seconds pass.
            ended.await(10, TimeUnit.SECONDS);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
