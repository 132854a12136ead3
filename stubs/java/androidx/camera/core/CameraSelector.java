// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core is not served here).
// The stand-in camera is the only camera, so the selector picks nothing.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
