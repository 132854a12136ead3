// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (camera-core is not served here), with
// the stand-in camera itself: while bound and its lifecycle is started, it films the picture file
// that the system property capticket.camera.image names and hands the frames to the analyzer.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /**
     * Stand-in setting, not CameraX API: the system property naming the PNG or JPEG file that the
     * camera films. It is read for every frame; while it is unset no frames come.
     */
    public static final String IMAGE_PROPERTY = "capticket.camera.image";

    private static final long FRAME_INTERVAL_MS = 100;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private final AtomicBoolean frameOpen = new AtomicBoolean();
    private ScheduledExecutorService camera;
    private String unreadablePath;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized void attach(Lifecycle lifecycle) {
        if (camera != null) {
            return;
        }
        ScheduledExecutorService session = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in camera");
            thread.setDaemon(true);
            return thread;
        });
        camera = session;
        frameOpen.set(false);
        session.scheduleWithFixedDelay(() -> nextFrame(session, lifecycle), 0, FRAME_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void detach() {
        if (camera != null) {
            camera.shutdownNow();
            camera = null;
        }
    }

    private synchronized boolean filming(ScheduledExecutorService session) {
        return camera == session;
    }

    private void nextFrame(ScheduledExecutorService session, Lifecycle lifecycle) {
        String path = System.getProperty(IMAGE_PROPERTY);
        Executor executor = this.executor;
        Analyzer analyzer = this.analyzer;
        // Like a real camera, it films only while the lifecycle is started; and as
        // STRATEGY_KEEP_ONLY_LATEST does, the next frame comes only once the last one was closed.
        if (path == null || analyzer == null || !lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                || !frameOpen.compareAndSet(false, true)) {
            return;
        }
        CameraFrame frame;
        try {
            frame = CameraFrame.read(new File(path), () -> frameOpen.set(false));
        } catch (IOException | RuntimeException e) {
            frameOpen.set(false);
            if (!path.equals(unreadablePath)) {
                unreadablePath = path;
                System.err.println("stand-in camera: cannot read " + path + ": " + e);
            }
            return;
        }
        unreadablePath = null;
        executor.execute(() -> {
            if (filming(session)) {
                analyzer.analyze(frame);
            } else {
                frame.close();
            }
        });
    }

    public static final class Builder {
        /** The stand-in camera always keeps only the latest frame, the one strategy the app sets. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
