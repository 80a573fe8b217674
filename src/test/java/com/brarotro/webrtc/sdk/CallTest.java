/*
 * Tests outgoing and incoming WebRTC calls, phone and Viber calls, machine detection and recording
 * against far ends scripted through gateway.farEnds(). Every call reports to one proxy listener
 * that turns each callback into a string in events. Each test scripts the far end and then checks
 * the exact callback sequence with awaitEvents, which also clears the list for the next step. The
 * gateway side is checked through messages alice or bob sent, mainly the internalCustomData of
 * application_call. Before a test places another call, hangupAndFree waits until the SDK has no
 * active call.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.IncomingWebrtcCall;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.call.ViberCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.PhoneCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ViberCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.exception.InvalidDestinationException;
import com.brarotro.webrtc.sdk.api.model.endpoint.ViberEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.MachineDetectionOptions;
import com.brarotro.webrtc.sdk.api.options.PhoneCallOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingType;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallPhoneRequest;
import com.brarotro.webrtc.sdk.api.request.CallViberRequest;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.stub.gateway.FarEnds;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** WebRTC calls out and in with far ends the stand-in plays, phone and Viber calls, machine detection, recording. */
public class CallTest extends GatewayTest {

    /** The call events in arrival order, as "onX" or "onX detail". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** One listener for WebRTC, phone, Viber and application calls, as an app would write it. */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebrtcCallEventListener.class, PhoneCallEventListener.class, ViberCallEventListener.class,
                    ApplicationCallEventListener.class},
            (proxy, method, args) -> {
                // Object methods are answered directly and not recorded, so the SDK can compare,
                // hash or print the listener without adding events.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                }
                // Callbacks without an argument have null args, so detail gets null and the entry
                // is just the method name, such as "onRinging".
                events.add(method.getName() + detail(args == null ? null : args[0]));
                return null;
            });

    /**
     * Adds the part of an event a test checks: the hangup error-code name, the recording type, the
     * detection result with its confidence map, or the failure reason. Any other event adds
     * nothing. Example: a finished detection of MACHINE with {MACHINE=0.92} gives " MACHINE
     * {MACHINE=0.92}".
     */
    private static String detail(Object event) {
        if (event instanceof CallHangupEvent) {
            return " " + ((CallHangupEvent) event).getErrorCode().getName();
        } else if (event instanceof CallRecordingStartedEvent) {
            return " " + ((CallRecordingStartedEvent) event).getRecordingType();
        } else if (event instanceof DialogRecordingStartedEvent) {
            return " " + ((DialogRecordingStartedEvent) event).getRecordingType();
        } else if (event instanceof MachineDetectionFinishedEvent) {
            MachineDetectionFinishedEvent finished = (MachineDetectionFinishedEvent) event;
            return " " + finished.getDetectionResult() + " " + finished.getConfidenceRating();
        } else if (event instanceof MachineDetectionFailedEvent) {
            return " " + ((MachineDetectionFailedEvent) event).getReason();
        }
        return "";
    }

    private void awaitEvents(String... expected) throws InterruptedException {
        // Waits only until enough events have arrived, then requires the exact list; any extra or
        // reordered event makes the equality fail.
        await("the events " + Arrays.toString(expected), () -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
        // Clearing the list means the next awaitEvents sees only what happened after this point.
        events.clear();
    }

    private WebrtcCall callWebrtc(String identity, WebrtcCallOptions options) throws Exception {
        // Places the call as alice with the shared listener cast to the WebRTC interface.
        return BrarotroRTC.getInstance().callWebrtc(
                new CallWebrtcRequest(gateway.token("alice"), context, identity, (WebrtcCallEventListener) listener), options);
    }

    private PhoneCall callPhone(String number, PhoneCallOptions options) throws Exception {
        // Places the call as alice with the shared listener cast to the phone interface.
        return BrarotroRTC.getInstance().callPhone(
                new CallPhoneRequest(gateway.token("alice"), context, number, (PhoneCallEventListener) listener), options);
    }

    private void hangupAndFree(String callId) throws InterruptedException {
        // Ends the far end's side, waits for the hangup, then waits for the SDK to release its
        // active call, which a following call needs.
        gateway.farEnds().hangup(callId);
        awaitEvents("onHangup NORMAL_HANGUP");
        await("the call slot to be freed", () -> BrarotroRTC.getInstance().getActiveCall() == null);
    }

    private static IncomingWebrtcCall next(BlockingQueue<IncomingWebrtcCallEvent> incoming) throws InterruptedException {
        // Fails with a message instead of a null pointer when no call arrives within TIMEOUT.
        IncomingWebrtcCallEvent event = incoming.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no incoming WebRTC call", event);
        return event.getIncomingWebrtcCall();
    }

    private static JSONObject internalCustomData(JSONObject request) {
        // optJSONObject gives null when the object is absent, so a missing object fails at the
        // caller's getString.
        return request.optJSONObject("internalCustomData");
    }

    @Test
    public void webrtcCallRingsPlaysEarlyMediaIsEstablishedAndEnds() throws Exception {
        // An EARLY_MEDIA far end rings and plays early media, then waits for the test to answer
        // it.
        gateway.farEnds().webrtc("bob", FarEnds.Behaviour.EARLY_MEDIA);

        WebrtcCall call = callWebrtc("bob", WebrtcCallOptions.builder().build());
        awaitEvents("onRinging", "onEarlyMedia");
        gateway.farEnds().answer(call.id());
        awaitEvents("onEstablished");

        assertEquals("bob", call.counterpart().identifier());
        // The callee's identity travels in internalCustomData as "to".
        assertEquals("bob", internalCustomData(awaitMessage("alice", "application_call")).getString("to"));
        // A mute then an unmute from the far end arrive as two events in that order.
        gateway.farEnds().mute(call.id(), true);
        gateway.farEnds().mute(call.id(), false);
        awaitEvents("onRemoteMuted", "onRemoteUnmuted");
        gateway.farEnds().hangup(call.id());
        awaitEvents("onHangup NORMAL_HANGUP");
    }

    @Test
    public void webrtcCallEndsWhenNobodyAnswersOrTheFarEndDeclines() throws Exception {
        assertThrows(InvalidDestinationException.class, () -> callWebrtc("", WebrtcCallOptions.builder().build()));
        // An empty identity is rejected before anything is sent to the gateway.
        assertTrue(gateway.received("alice").isEmpty());

        // No far end was scripted for "nobody", and the call ends as DESTINATION_UNAVAILABLE
        // without ringing.
        callWebrtc("nobody", WebrtcCallOptions.builder().build());
        awaitEvents("onHangup DESTINATION_UNAVAILABLE");
        await("the call slot to be freed", () -> BrarotroRTC.getInstance().getActiveCall() == null);

        // A DECLINES far end rings first and then rejects.
        gateway.farEnds().webrtc("carol", FarEnds.Behaviour.DECLINES);
        callWebrtc("carol", WebrtcCallOptions.builder().build());
        awaitEvents("onRinging", "onHangup REJECTED");
    }

    @Test
    public void incomingWebrtcCallIsAcceptedOrDeclined() throws Exception {
        BlockingQueue<IncomingWebrtcCallEvent> incoming = new LinkedBlockingQueue<>();
        BrarotroRTC.getInstance().registerForActiveConnection(gateway.token("bob"), context, (IncomingCallEventListener) incoming::add);
        assertTrue(gateway.awaitConnected("bob", TIMEOUT));

        // The id returned for the far end's call is the id the incoming call exposes.
        String first = gateway.farEnds().call("carol", "bob");
        IncomingWebrtcCall call = next(incoming);
        assertEquals(first, call.id());
        assertEquals("carol", call.counterpart().identifier());
        call.setEventListener((WebrtcCallEventListener) listener);
        call.accept();
        awaitEvents("onEstablished");
        hangupAndFree(first);

        String second = gateway.farEnds().call("carol", "bob");
        // Declining sends application_call_decline with the call id, and the far end records the
        // end status REJECTED.
        next(incoming).decline();
        assertEquals(second, awaitMessage("bob", "application_call_decline").getString("callId"));
        await("the far end's call to end REJECTED", () -> "REJECTED".equals(gateway.farEnds().of(second).endStatus));
    }

    @Test
    public void phoneCallCarriesTheNumberAndTheCallerId() throws Exception {
        // The from option becomes the caller id carried in internalCustomData.
        PhoneCall call = callPhone("+38761000111", PhoneCallOptions.builder().from("+38761999000").build());
        awaitEvents("onRinging", "onEstablished");

        JSONObject internal = internalCustomData(awaitMessage("alice", "application_call"));
        assertEquals("+38761000111", internal.getString("to"));
        assertEquals("+38761999000", internal.getString("from"));
        assertEquals("alice", call.source().identifier());
        assertEquals("+38761000111", call.destination().identifier());
    }

    @Test
    public void machineDetectionTellsTheDeclaredResultOrItsFailure() throws Exception {
        // Detection results are scripted per dialled number, one finishing and one failing.
        gateway.farEnds().machineDetection("+38761000222", "MACHINE", Map.of("MACHINE", 0.92));
        gateway.farEnds().machineDetectionFails("+38761000333", "TIMEOUT");
        PhoneCallOptions detect = PhoneCallOptions.builder()
                .machineDetectionOptions(MachineDetectionOptions.builder().enabled(true).build()).build();

        PhoneCall call = callPhone("+38761000222", detect);
        // The detection result arrives after establishment, with its confidence map.
        awaitEvents("onRinging", "onEstablished", "onMachineDetectionFinished MACHINE {MACHINE=0.92}");
        hangupAndFree(call.id());

        callPhone("+38761000333", detect);
        awaitEvents("onRinging", "onEstablished", "onMachineDetectionFailed TIMEOUT");
    }

    @Test
    public void viberCallIsEstablishedWithAViberDestination() throws Exception {
        // The first number is the sender and the second the Viber destination, as the assertions
        // below show.
        ViberCall call = BrarotroRTC.getInstance().callViber(new CallViberRequest(gateway.token("alice"), context,
                "+38761999000", "+38761000444", (ViberCallEventListener) listener));
        awaitEvents("onRinging", "onEstablished");

        assertTrue(call.destination() instanceof ViberEndpoint);
        assertEquals("+38761000444", call.destination().identifier());
        JSONObject internal = internalCustomData(awaitMessage("alice", "application_call"));
        // The Viber flag is sent as the string "true".
        assertEquals("true", internal.getString("viber"));
        assertEquals("+38761999000", internal.getString("from"));
    }

    @Test
    public void recordingStartsAsAskedAndItsStateFollowsThePlatform() throws Exception {
        PhoneCall phone = callPhone("+38761000555", PhoneCallOptions.builder()
                .recordingOptions(RecordingOptions.builder().recordingType(RecordingType.AUDIO_ONLY).build()).build());
        // The order of recording and establishment events is not fixed here, so containsAll is
        // used instead of awaitEvents.
        await("phone recording", () -> events.containsAll(List.of("onEstablished", "onCallRecordingStarted AUDIO_ONLY")));
        events.clear();
        hangupAndFree(phone.id());

        gateway.farEnds().webrtc("bob", FarEnds.Behaviour.ANSWERS);
        WebrtcCall webrtc = callWebrtc("bob", WebrtcCallOptions.builder()
                .recordingOptions(RecordingOptions.builder().recordingType(RecordingType.AUDIO_VIDEO).build()).build());
        await("WebRTC recording", () -> events.containsAll(List.of("onEstablished", "onCallRecordingStarted AUDIO_VIDEO")));
        events.clear();
        hangupAndFree(webrtc.id());

        ApplicationCall call = BrarotroRTC.getInstance().callApplication(new CallApplicationRequest(gateway.token("alice"), context,
                "conference-app", (ApplicationCallEventListener) listener), ApplicationCallOptions.builder().build());
        awaitEvents("onRinging", "onEstablished");
        // A recording started by the far end of an application call raises both a call and a
        // dialog recording event, and getRecordingState follows them.
        gateway.farEnds().record(call.id(), "AUDIO_ONLY");
        awaitEvents("onCallRecordingStarted AUDIO_ONLY", "onDialogRecordingStarted AUDIO_ONLY");
        assertEquals(RecordingType.AUDIO_ONLY, call.getRecordingState().getCallRecording());
        assertEquals(RecordingType.AUDIO_ONLY, call.getRecordingState().getDialogRecording());
        gateway.farEnds().stopRecording(call.id());
        // Stopping the recording raises both stop events and resets both states to UNDEFINED.
        awaitEvents("onCallRecordingStopped", "onDialogRecordingStopped");
        assertEquals(RecordingType.UNDEFINED, call.getRecordingState().getCallRecording());
        assertEquals(RecordingType.UNDEFINED, call.getRecordingState().getDialogRecording());
    }
}
