package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.impl.DefaultBrarotroRTC;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultApplicationCallEventListener;
import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Base of the job tests: the SDK hosted by Robolectric against a fresh gateway stand-in, with the
 * call permissions granted and a new SDK singleton for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {

    protected static final long TIMEOUT = 10_000;

    protected GatewayStandIn gateway;
    protected Application context;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn().start();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        resetSingleton();
    }

    @After
    public void stopGateway() throws Exception {
        BrarotroRTC instance = BrarotroRTC.getInstance();
        if (instance.getActiveApplicationCall() != null) {
            instance.getActiveApplicationCall().hangup();
        }
        if (instance.getActiveCall() != null) {
            instance.getActiveCall().hangup();
        }
        ((DefaultBrarotroRTC) instance).disconnect();
        gateway.close();
    }

    /** The SDK keeps one client per process; each test starts from a new one. */
    protected static void resetSingleton() throws Exception {
        Field instance = DefaultBrarotroRTC.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A log handler that adds the message of each record it gets to the list. */
    protected static Handler logTo(List<String> messages) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    /** The live threads whose name starts so. */
    protected static Set<Thread> threads(String name) {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().startsWith(name));
        return threads;
    }

    protected JSONObject awaitMessage(String identity, String action) throws InterruptedException {
        JSONObject message = gateway.awaitMessage(identity, action, TIMEOUT);
        assertNotNull("the gateway got no " + action + " from " + identity, message);
        return message;
    }

    /** An application call from alice to "conference-app" that rang and was established, as the listener tells it. */
    protected ApplicationCall establishedCall(RecordingListener listener, ApplicationCallOptions options) throws Exception {
        ApplicationCall call = BrarotroRTC.getInstance().callApplication(
                new CallApplicationRequest(gateway.token("alice"), context, "conference-app", listener), options);
        assertEquals("ringing", listener.next());
        assertEquals("established", listener.next());
        return call;
    }

    /** A listener of this type that records each callback, in order, as its name and event, into the queue. */
    protected static <T> T recorder(Class<T> type, BlockingQueue<Object[]> callbacks) {
        return recorder(type, (name, event) -> callbacks.add(new Object[]{name, event}));
    }

    /** A listener of this type, as an app writes it, that hands each callback's name and event to the recorder. */
    protected static <T> T recorder(Class<T> type, BiConsumer<String, Object> recorder) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
            }
            recorder.accept(method.getName(), args == null ? null : args[0]);
            return null;
        }));
    }

    /** Records the call events in the order they arrive, as "name" or "name CODE". */
    protected static class RecordingListener extends DefaultApplicationCallEventListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onRinging(CallRingingEvent event) {
            events.add("ringing");
        }

        @Override
        public void onEstablished(CallEstablishedEvent event) {
            events.add("established");
        }

        @Override
        public void onHangup(CallHangupEvent event) {
            events.add("hangup " + event.getErrorCode().getName());
        }

        @Override
        public void onError(ErrorEvent event) {
            events.add("error " + event.getErrorCode().getName());
        }

        String next() throws InterruptedException {
            String event = events.poll(TIMEOUT, TimeUnit.MILLISECONDS);
            assertNotNull("no call event arrived", event);
            return event;
        }
    }
}
