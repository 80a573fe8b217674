// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

/** Delivers frames of one solid colour (real I420 buffers) at the requested size and rate, on its own thread. */
final class FramePump {
    private final int y;
    private final int u;
    private final int v;
    private volatile CapturerObserver observer;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;
    private volatile Thread thread;

    FramePump(int y, int u, int v) {
        this.y = y;
        this.u = u;
        this.v = v;
    }

    synchronized void initialize(CapturerObserver observer) {
        this.observer = observer;
    }

    synchronized void start(int width, int height, int framerate) {
        changeFormat(width, height, framerate);
        if (thread == null) {
            thread = new Thread(this::run, "CameraThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    void changeFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    void stop() throws InterruptedException {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running != null && running != Thread.currentThread()) {
            running.join();
        }
    }

    /** Each event goes to the observer last given to initialize, as a capturer's does. */
    private void run() {
        observer.onCapturerStarted(true);
        for (long next = System.nanoTime(); thread == Thread.currentThread(); ) {
            observer.onFrameCaptured(new VideoFrame(new JavaI420Buffer(width, height, y, u, v), 0, System.nanoTime()));
            next += 1_000_000_000L / Math.max(1, framerate);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        observer.onCapturerStopped();
    }
}
