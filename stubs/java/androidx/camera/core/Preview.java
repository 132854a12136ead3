// Stand-in for CameraX's androidx.camera.core.Preview (camera-core is not served here). The stand-in
// camera draws no preview: the PreviewView stays empty.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where a preview would be drawn; PreviewView hands one out. */
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        // Nothing is drawn, so the provider is not kept.
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
