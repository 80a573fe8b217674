/*
 * Robolectric tests of outgoing application and phone calls against the test gateway. Each test
 * starts a call through BrarotroRTC, then checks what the gateway received for alice, the events
 * the listener recorded and the call's status, timestamps and active-call slot. Refusal cases are
 * checked before any message reaches the gateway, and a silent socket stands in for a gateway that
 * never answers.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.exception.CallInProgressException;
import com.brarotro.webrtc.sdk.api.exception.ExpiredTokenException;
import com.brarotro.webrtc.sdk.api.exception.InvalidCustomDataException;
import com.brarotro.webrtc.sdk.api.exception.InvalidTokenException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.exception.NoInternetConnectionException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallPhoneRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

public class ApplicationCallTest extends GatewayTest {

    /**
     * Receives the events of every call a test starts; tests read them with next() as text such as
     * "hangup BUSY".
     */
    private final RecordingListener listener = new RecordingListener();

    /**
     * Calls the "conference-app" configuration with the shared listener, so tests vary only the
     * token and the options.
     */
    private ApplicationCall callApplication(String token, ApplicationCallOptions options) throws Exception {
        return BrarotroRTC.getInstance().callApplication(new CallApplicationRequest(token, context, "conference-app", listener), options);
    }

    /**
     * The custom data ticket=42 and entity id crm-7 set here are what the first test later finds
     * in the application_call message.
     */
    private ApplicationCall establishedCall() throws Exception {
        return establishedCall(listener, ApplicationCallOptions.builder().customData(Collections.singletonMap("ticket", "42"))
                .entityId("crm-7").build());
    }

    @Test
    public void callRingsIsEstablishedAndTellsItsState() throws Exception {
        ApplicationCall call = establishedCall();

        // The request must carry the options given in establishedCall, plus an SDP offer in its
        // description.
        JSONObject request = awaitMessage("alice", "application_call");
        assertEquals("conference-app", request.getString("callsConfigurationId"));
        assertEquals("42", request.getJSONObject("customData").getString("ticket"));
        assertEquals("crm-7", request.getJSONObject("platform").getString("entityId"));
        assertEquals("offer", request.getJSONObject("description").getString("type"));
        // The id the call reports is the one the SDK sent to the gateway.
        assertEquals(request.getString("callId"), call.id());
        assertSame(call, BrarotroRTC.getInstance().getActiveApplicationCall());
        assertEquals(CallStatus.ESTABLISHED, call.status());
        assertEquals("conference-app", call.callsConfigurationId());
        // An established call has start and establish times but no end time until it ends.
        assertNotNull(call.startTime());
        assertNotNull(call.establishTime());
        assertNull(call.endTime());
    }

    @Test
    public void phoneCallTellsItsSourceAndDestination() throws Exception {
        // Passes a null listener, so this test reads state only from the call object.
        PhoneCall call = BrarotroRTC.getInstance().callPhone(new CallPhoneRequest(gateway.token("alice"), context, "+38761000111", null));
        await("the phone call established", () -> call.status() == CallStatus.ESTABLISHED);

        assertSame(call, BrarotroRTC.getInstance().getActiveCall());
        assertEquals(awaitMessage("alice", "application_call").getString("callId"), call.id());
        // The source is the token's identity and the destination is the dialed number.
        assertEquals("alice", call.source().identifier());
        assertEquals("+38761000111", call.destination().identifier());
        assertNotNull(call.establishTime());
    }

    @Test
    public void localHangupIsSentAndEndsTheCall() throws Exception {
        ApplicationCall call = establishedCall();

        call.hangup();

        // A local hangup is reported to the listener as NORMAL_HANGUP before the gateway's hangup
        // message is checked.
        assertEquals("hangup NORMAL_HANGUP", listener.next());
        JSONObject hangup = awaitMessage("alice", "hangup");
        assertEquals(call.id(), hangup.getString("callId"));
        assertEquals("Normal call clearing", hangup.getString("reason"));
        assertEquals(CallStatus.FINISHED, call.status());
        assertNotNull(call.endTime());
        // Ending the call also clears the SDK's active application call.
        assertNull(BrarotroRTC.getInstance().getActiveApplicationCall());
    }

    @Test
    public void applicationHangupTellsItsReason() throws Exception {
        ApplicationCall call = establishedCall();

        // The gateway hangs up with code 10201 and name BUSY; the listener sees the name, not the
        // description text.
        gateway.hangup(call.id(), 10201, "BUSY", "The end user is currently busy.");

        assertEquals("hangup BUSY", listener.next());
        assertNull(BrarotroRTC.getInstance().getActiveApplicationCall());
    }

    @Test
    public void callWhoseGatewayNeverAnswersIsAbandoned() throws Exception {
        // Port 0 picks a free loopback port. The socket never accepts or answers, so the SDK's
        // WebSocket handshake to it never completes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Claims for alice that expire 60 seconds from now, with portunusUrl pointing the SDK
            // at the silent socket.
            String claims = new JSONObject().put("identity", "alice").put("exp", System.currentTimeMillis() / 1000 + 60)
                    .put("portunusUrl", "127.0.0.1:" + silent.getLocalPort()).toString();
            // Only the middle part is decoded by AccessToken, as URL-safe Base64 without padding,
            // so the claims are encoded that way. The signature part is not checked.
            String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".x";

            callApplication(token, ApplicationCallOptions.builder().build());

            // Even with no answer from the gateway, the call ends with NORMAL_HANGUP and the
            // active call is cleared.
            assertEquals("hangup NORMAL_HANGUP", listener.next());
            assertNull(BrarotroRTC.getInstance().getActiveApplicationCall());
        }
    }

    @Test
    public void callIsRefusedBeforeAnythingIsSent() throws Exception {
        ApplicationCallOptions plain = ApplicationCallOptions.builder().build();
        assertThrows(InvalidTokenException.class, () -> callApplication("not-a-token", plain));
        // A token the SDK judges expired is refused with its own exception, distinct from one that
        // cannot be parsed.
        assertThrows(ExpiredTokenException.class, () -> callApplication(gateway.token("alice", "Alice", 1), plain));
        // A null custom data value fails ValidationUtil's null check.
        assertThrows(InvalidCustomDataException.class, () -> callApplication(gateway.token("alice"),
                ApplicationCallOptions.builder().customData(Collections.singletonMap("ticket", null)).build()));

        // A denied camera fails only a video call. Camera stays denied afterwards, which is
        // harmless because the remaining calls are audio-only.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        assertThrows(MissingPermissionsException.class, () -> callApplication(gateway.token("alice"),
                ApplicationCallOptions.builder().video(true).build()));
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without microphone permission even a plain audio call is refused. The permission is
        // granted back so the later calls can proceed.
        assertThrows(MissingPermissionsException.class, () -> callApplication(gateway.token("alice"), plain));
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active default network the call is refused; the network is restored right after.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertThrows(NoInternetConnectionException.class, () -> callApplication(gateway.token("alice"), plain));
        shadowOf(connectivity).setDefaultNetworkActive(true);

        // None of the refused calls reached the gateway, checked before the one real call is made.
        assertTrue(gateway.received("alice").isEmpty());
        establishedCall();
        // While a call is established, starting another is refused with CallInProgressException.
        assertThrows(CallInProgressException.class, () -> callApplication(gateway.token("alice"), plain));
    }
}
