// Stand-in for CameraX's androidx.camera.core.ImageInfo (camera-core is not served here).
package androidx.camera.core;

public interface ImageInfo {
    /** Degrees clockwise that the frame must be turned to be upright. */
    int getRotationDegrees();
}
