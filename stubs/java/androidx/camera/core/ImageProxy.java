// Stand-in for CameraX's androidx.camera.core.ImageProxy (camera-core is not served here): a frame
// that the stand-in camera hands to an ImageAnalysis.Analyzer.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    /** The frame's pixels as an android.media.Image in ImageFormat.YUV_420_888. */
    Image getImage();

    ImageInfo getImageInfo();

    /** Releases the frame; the camera delivers the next frame only after this. */
    @Override
    void close();
}
