/*
 * Checks local camera and screen share, remote video, renderers, incoming-video pausing and video
 * filters through the SDK's call objects, with the test gateway acting as the far end. Callbacks
 * from the call listener and from the generic recorders all land as strings in one VideoListener
 * queue, and expect() claims them by prefix in whatever order they came. Recorders also keep the
 * last event per callback name in received, so tests can compare tracks from events with the
 * tracks the call reports. Media changes are retried through whenMediaIdle while an earlier
 * publication is still under way, and filter checks run the main looper through awaitOnMain.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.model.video.VideoRenderer;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.videofilter.ImageReaderFrameProvider;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;
import com.brarotro.webrtc.sdk.videofilter.VideoFilterException;
import com.brarotro.webrtc.sdk.videofilter.VideoFilterManager;
import com.brarotro.webrtc.sdk.stub.gateway.FarEnds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.VideoFrame;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Logger;

/** Jobs 27-33: local camera and screen share, remote video, rendering, pausing and the video filter. */
public class VideoTest extends GatewayTest {

    /**
     * Serves both as the application call listener and as the sink for every recorder's callback
     * names.
     */
    private final VideoListener listener = new VideoListener();
    /**
     * Recorder callbacks write this map while the test thread reads it; ConcurrentHashMap refuses
     * null values, which is why recorder skips null events.
     */
    private final Map<String, Object> received = new ConcurrentHashMap<>();

    /**
     * Returns only after an event starting with "established" is claimed, so tests begin with the
     * call up.
     */
    private ApplicationCall call(ApplicationCallOptions options) throws Exception {
        ApplicationCall call = BrarotroRTC.getInstance().callApplication(
                new CallApplicationRequest(gateway.token("alice"), context, "conference-app", listener), options);
        listener.expect("established");
        return call;
    }

    private static ApplicationCallOptions withVideo(VideoOptions videoOptions) {
        return ApplicationCallOptions.builder().video(true).videoOptions(videoOptions).build();
    }

    /** A media change is refused while the previous one is still being published; an app tries again. */
    private static void whenMediaIdle(String what, MediaAction action) throws InterruptedException {
        await(what, () -> {
            try {
                action.run();
                return true;
            } catch (ActionFailedException e) {
                return false;
            }
        });
    }

    /**
     * Each label describes one published video by kind, such as "CAMERA" or "SCREENSHARE",
     * together with its media section id.
     */
    private static JSONArray labels(JSONObject publish) throws Exception {
        return publish.getJSONArray("labels");
    }

    @Test
    public void cameraIsPublishedAndTurnedOff() throws Exception {
        // Snapshot of the capture threads already running, so the final check looks only at
        // threads this call started.
        Set<Thread> before = threads("VideoCaptureThread");
        ApplicationCall call = call(withVideo(VideoOptions.builder().build()));

        assertNotNull(listener.expect("camera added"));
        JSONObject publish = awaitMessage("alice", "publish_video_call");
        assertEquals(call.id(), publish.getString("callId"));
        assertEquals("CAMERA", labels(publish).getJSONObject(0).getString("description"));
        // The label's mid must name a media section in the SDP sent with it.
        assertTrue(publish.getJSONObject("description").getString("sdp").contains("a=mid:" + labels(publish).getJSONObject(0).getString("mid")));
        assertTrue(call.hasCameraVideo());
        assertNotNull(call.localCameraTrack());

        whenMediaIdle("the camera turned off", () -> call.cameraVideo(false));
        // The removal callback carries its reason; turning the camera off on request gives
        // USER_REQUEST.
        assertEquals("camera removed USER_REQUEST", listener.expect("camera removed"));
        assertEquals(call.id(), awaitMessage("alice", "unpublish_video_call").getString("callId"));
        assertFalse(call.hasCameraVideo());
        assertNull(call.localCameraTrack());
        // Passes once every thread with that name was already running before the call, meaning the
        // camera's capture thread has ended.
        await("the capture thread ends", () -> before.containsAll(threads("VideoCaptureThread")));
    }

    @Test
    public void cameraJoinsAnAudioCallAndIsRefusedWithoutPermission() throws Exception {
        // With CAMERA denied, a video call is refused up front; the permission is granted again
        // before the audio call below.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        assertThrows(MissingPermissionsException.class, () -> call(withVideo(VideoOptions.builder().build())));
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);

        ApplicationCall call = call(ApplicationCallOptions.builder().build());
        assertFalse(call.hasCameraVideo());
        // Camera video can be added to a call that started with audio only, and it is published
        // the same way.
        call.cameraVideo(true);

        listener.expect("camera added");
        assertEquals("CAMERA", labels(awaitMessage("alice", "publish_video_call")).getJSONObject(0).getString("description"));
        assertTrue(call.hasCameraVideo());
    }

    @Test
    public void cameraTurnsToTheBack() throws Exception {
        ApplicationCall call = call(withVideo(VideoOptions.builder().build()));
        listener.expect("camera added");
        assertEquals(VideoOptions.CameraOrientation.FRONT, call.cameraOrientation());

        call.cameraOrientation(VideoOptions.CameraOrientation.BACK);

        listener.expect("camera updated");
        assertEquals(VideoOptions.CameraOrientation.BACK, call.cameraOrientation());
        FrameCounter renderer = new FrameCounter(context);
        call.localCameraTrack().addSink(renderer);
        // Frames still arrive after the switch, so the back camera is capturing.
        renderer.awaitFrame();
    }

    @Test
    public void screenIsSharedAndStopped() throws Exception {
        Set<Thread> before = threads("ScreenShareCaptureThread");
        ApplicationCall call = call(ApplicationCallOptions.builder().build());

        // A cancelled capture result starts no share, and no callback is expected for it.
        call.startScreenShare(new ScreenCapturer(Activity.RESULT_CANCELED, new Intent()));
        assertFalse(call.hasScreenShare());

        call.startScreenShare(new ScreenCapturer(Activity.RESULT_OK, new Intent()));
        listener.expect("screen share added");
        assertTrue(call.hasScreenShare());
        assertNotNull(call.localScreenShareTrack());
        assertEquals("SCREENSHARE", labels(awaitMessage("alice", "publish_video_call")).getJSONObject(0).getString("description"));

        whenMediaIdle("the screen share stopped", call::stopScreenShare);
        assertEquals("screen share removed USER_REQUEST", listener.expect("screen share removed"));
        awaitMessage("alice", "unpublish_video_call");
        assertFalse(call.hasScreenShare());
        await("the capture thread ends", () -> before.containsAll(threads("ScreenShareCaptureThread")));
    }

    @Test
    public void farEndCameraIsReceivedUntilItStops() throws Exception {
        // The far end "bob" answers, so the WEBRTC call gets established; the recorder feeds
        // callback names into listener.events, which is why listener.expect sees onEstablished.
        gateway.farEnds().webrtc("bob", FarEnds.Behaviour.ANSWERS);
        WebrtcCall call = BrarotroRTC.getInstance().callWebrtc(new CallWebrtcRequest(gateway.token("alice"), context, "bob",
                recorder(WebrtcCallEventListener.class)), WebrtcCallOptions.builder().build());
        listener.expect("onEstablished");

        gateway.video().publish(call.id(), "bob", "CAMERA");

        listener.expect("onRemoteCameraVideoAdded");
        // The far end's video arrives as an offer, and the SDK replies with start_video_conference
        // carrying an answer.
        assertEquals("answer", awaitMessage("alice", "start_video_conference").getJSONObject("description").getString("type"));
        assertTrue(call.hasRemoteCameraVideo());
        // The call's remote track is the same object the callback delivered.
        assertSame(call.remoteCameraTrack(), this.<CameraVideoAddedEvent>received("onRemoteCameraVideoAdded").getTrack());

        gateway.video().unpublish(call.id(), "bob", "CAMERA");
        listener.expect("onRemoteCameraVideoRemoved");
        assertFalse(call.hasRemoteCameraVideo());
    }

    @Test
    public void participantCameraAndScreenShareAreHeldUntilTheyStop() throws Exception {
        gateway.rooms().join("room-1", "bob");
        RoomCall room = BrarotroRTC.getInstance().joinRoom(new RoomRequest(gateway.token("alice"), context,
                recorder(RoomCallEventListener.class), "room-1"), RoomCallOptions.builder().build());
        listener.expect("onRoomJoined");

        gateway.video().publish(room.id(), "bob", "CAMERA");
        listener.expect("onParticipantCameraVideoAdded");
        gateway.video().publish(room.id(), "bob", "SCREENSHARE");
        listener.expect("onParticipantScreenShareAdded");

        ParticipantScreenShareAddedEvent share = received("onParticipantScreenShareAdded");
        assertEquals("bob", share.getParticipant().getEndpoint().identifier());
        // remoteVideos is keyed by identity and holds each participant's camera and screen-share
        // tracks, the same objects the callbacks carried.
        assertSame(share.getTrack(), room.remoteVideos().get("bob").getScreenShare());
        assertSame(this.<ParticipantCameraVideoAddedEvent>received("onParticipantCameraVideoAdded").getTrack(),
                room.remoteVideos().get("bob").getCamera());

        gateway.video().unpublish(room.id(), "bob", "CAMERA");
        listener.expect("onParticipantCameraVideoRemoved");
        // Dropping the camera clears only that track; the entry stays while the screen share is
        // live.
        assertNull(room.remoteVideos().get("bob").getCamera());
        gateway.video().unpublish(room.id(), "bob", "SCREENSHARE");
        listener.expect("onParticipantScreenShareRemoved");
        // With both tracks gone, the participant's entry is removed.
        assertTrue(room.remoteVideos().isEmpty());
    }

    @Test
    public void rendererDrawsTheCameraUntilRemoved() throws Exception {
        ApplicationCall call = call(withVideo(VideoOptions.builder().build()));
        listener.expect("camera added");
        FrameCounter renderer = new FrameCounter(context);
        renderer.init();

        call.localCameraTrack().addSink(renderer);
        renderer.awaitFrame();

        // After removeSink the renderer must get no more frames; a second sink shows that the
        // camera keeps producing.
        call.localCameraTrack().removeSink(renderer);
        FrameCounter probe = new FrameCounter(context);
        call.localCameraTrack().addSink(probe);
        probe.awaitFrame();
        // Read after the probe's first frame, so any delivery still running into the renderer has
        // finished, as awaitFrame's own comment explains.
        int seen = renderer.frames.get();
        // Three or more frames to the probe with no change in the renderer's count show that the
        // removal held.
        await("more camera frames", () -> probe.frames.get() > 2);
        assertEquals(seen, renderer.frames.get());
    }

    @Test
    public void incomingVideoIsPausedAndResumedUntilHangup() throws Exception {
        ApplicationCall call = call(ApplicationCallOptions.builder().build());

        call.pauseIncomingVideo();
        awaitMessage("alice", "pause_incoming_video");
        call.resumeIncomingVideo();
        awaitMessage("alice", "resume_incoming_video");

        // After hangup, pausing and resuming neither throw nor send anything; only the hangup goes
        // out.
        call.hangup();
        call.pauseIncomingVideo();
        call.resumeIncomingVideo();
        awaitMessage("alice", "hangup");
        // A 200 ms wait per message type, since an absent message can only be shown by not seeing
        // it within a window.
        assertNull(gateway.awaitMessage("alice", "pause_incoming_video", 200));
        assertNull(gateway.awaitMessage("alice", "resume_incoming_video", 200));
    }

    @Test
    public void filterProcessesTheCameraUntilCleared() throws Exception {
        ApplicationCall call = call(withVideo(VideoOptions.builder().build()));
        listener.expect("camera added");
        // It asks for 7 frames a second of the camera's 24: every third frame.
        UpsideDown filter = new UpsideDown(false, 7);
        // The frame provider logs under its class name, and the handler collects those messages.
        Logger frameLog = Logger.getLogger(ImageReaderFrameProvider.class.getName());
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler imageLog = logTo(logged);
        frameLog.addHandler(imageLog);

        call.setVideoFilter(filter);

        listener.expect("camera updated");
        assertSame(filter, call.getVideoFilter());
        // Robolectric's ImageReader images have no hardware buffer, so no image reaches applyFilter here: the
        // filter's reader logs each image it takes as such, then waits for the next.
        try {
            // manager is set in start, so a non-null value means the SDK started the filter.
            awaitOnMain("the filter started", () -> filter.manager != null);
            // More than two failure messages show that the reader kept taking images after the
            // first.
            awaitOnMain("camera images after the first",
                    () -> logged.stream().filter("Failed to acquire hardware buffer!"::equals).count() > 2);
        } finally {
            // Removed in finally because loggers outlive the test.
            frameLog.removeHandler(imageLog);
        }

        // Clearing is reported as camera updated as well, and it calls the filter's stop.
        call.clearVideoFilter();
        listener.expect("camera updated");
        assertNull(call.getVideoFilter());
        assertTrue(filter.stopped);
    }

    @Test
    public void failingFilterIsClearedAndAcceptOptionsApplyOne() throws Exception {
        ApplicationCall call = call(withVideo(VideoOptions.builder().build()));
        listener.expect("camera added");

        // start throws, so the SDK reports MEDIA_ERROR, drops the filter and keeps delivering
        // camera frames.
        call.setVideoFilter(new UpsideDown(true));

        listener.expect("error MEDIA_ERROR");
        assertNull(call.getVideoFilter());
        FrameCounter renderer = new FrameCounter(context);
        call.localCameraTrack().addSink(renderer);
        renderer.awaitFrame();
        call.hangup();

        BlockingQueue<IncomingApplicationCallEvent> incoming = new LinkedBlockingQueue<>();
        // The cast gives the method reference its listener type for registration.
        BrarotroRTC.getInstance().registerForActiveConnection(gateway.token("bob"), context,
                (IncomingApplicationCallEventListener) incoming::add);
        assertTrue(gateway.awaitConnected("bob", TIMEOUT));
        // The gateway places an application call to the now-connected "bob".
        gateway.callIdentity("bob", "support-line", null);
        IncomingApplicationCall incomingCall = incoming.poll(TIMEOUT, TimeUnit.MILLISECONDS).getIncomingApplicationCall();
        UpsideDown filter = new UpsideDown(false);

        // A filter in the accept options is applied as the call starts, without a setVideoFilter
        // call.
        incomingCall.accept(withVideo(VideoOptions.builder().videoFilter(filter).build()));

        assertSame(filter, incomingCall.getVideoFilter());
        awaitOnMain("the filter started", () -> filter.manager != null);
    }

    /** Waits while running the main looper, where the filter sets up its rendering. */
    private static void awaitOnMain(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /** A listener of this type, as an app writes it: each callback goes to the events by name, its event is kept. */
    private <T> T recorder(Class<T> type) {
        // The event is stored only when non-null, since ConcurrentHashMap refuses null values; the
        // name always goes to listener.events so that expect can claim it.
        return recorder(type, (name, event) -> {
            if (event != null) {
                received.put(name, event);
            }
            listener.events.add(name);
        });
    }

    /** The last event a recorder's callback of this name got. */
    @SuppressWarnings("unchecked")
    private <T> T received(String callback) {
        // Null if no recorder callback of that name has received an event.
        return (T) received.get(callback);
    }

    /**
     * Like Runnable, but run may throw ActionFailedException, which whenMediaIdle catches.
     */
    private interface MediaAction {
        void run() throws ActionFailedException;
    }

    /** An app's renderer that also counts the frames it gets. */
    private static final class FrameCounter extends VideoRenderer {
        final AtomicInteger frames = new AtomicInteger();

        FrameCounter(Context context) {
            super(context);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            super.onFrame(frame);
            frames.incrementAndGet();
        }

        /** Frames come one after another from the camera, so once this one has one, earlier deliveries are done. */
        void awaitFrame() throws InterruptedException {
            await("a frame", () -> frames.get() > 0);
        }
    }

    /** Turns each image upside down (a real filter would draw on it); or fails to start. */
    private static final class UpsideDown implements VideoFilter {
        /**
         * failing makes start throw; an fps of 0 means start requests no framerate.
         */
        final boolean failing;
        final int fps;
        /**
         * Volatile because the SDK sets these through start and stop while the test thread polls
         * them.
         */
        volatile boolean stopped;
        volatile VideoFilterManager manager;

        UpsideDown(boolean failing) {
            this(failing, 0);
        }

        /** A filter that asks for this many frames a second when it starts. */
        UpsideDown(boolean failing, int fps) {
            this.failing = failing;
            this.fps = fps;
        }

        @Override
        public void start(int width, int height, int sourceFps, Context context, VideoFilterManager manager) throws VideoFilterException {
            if (failing) {
                throw new VideoFilterException("no model for this filter");
            }
            this.manager = manager;
            if (fps > 0) {
                // Called only for a positive fps, so the one-argument constructor keeps the source
                // rate.
                manager.configureFramerate(fps);
            }
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public void applyFilter(Bitmap image, int rotation, long timestampNs) {
            // Adds half a turn to the rotation and wraps it: 0 becomes 180, and 270 becomes 90.
            manager.notifyFrameProcessed(image, (rotation + 180) % 360, timestampNs);
        }
    }

    /**
     * Turns the local video callbacks into short strings on the shared queue; removals append
     * their reason, and "camera removed" still prefix-matches them.
     */
    private static final class VideoListener extends RecordingListener {
        @Override
        public void onCameraVideoAdded(CameraVideoAddedEvent event) {
            events.add("camera added");
        }

        @Override
        public void onCameraVideoUpdated(CameraVideoUpdatedEvent event) {
            events.add("camera updated");
        }

        @Override
        public void onCameraVideoRemoved(CameraVideoRemovedEvent event) {
            events.add("camera removed " + event.getReason());
        }

        @Override
        public void onScreenShareAdded(ScreenShareAddedEvent event) {
            events.add("screen share added");
        }

        @Override
        public void onScreenShareRemoved(ScreenShareRemovedEvent event) {
            events.add("screen share removed " + event.getReason());
        }

        /**
         * Events taken off the queue but not yet claimed; only the test thread uses this list.
         */
        private final java.util.List<String> unclaimed = new java.util.ArrayList<>();

        /** The earliest event starting with this name not claimed yet, in whatever order the events came. */
        String expect(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + TIMEOUT;
            for (int i = 0; System.currentTimeMillis() < end; ) {
                if (i < unclaimed.size()) {
                    if (unclaimed.get(i).startsWith(name)) {
                        return unclaimed.remove(i);
                    }
                    i++;
                    continue;
                }
                // Near the deadline the wait is zero or negative and poll returns at once; the
                // loop condition then ends the search.
                String event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (event != null) {
                    unclaimed.add(event);
                }
            }
            // Reached only after TIMEOUT milliseconds pass without a matching event.
            throw new AssertionError("no " + name + " event");
        }
    }
}
