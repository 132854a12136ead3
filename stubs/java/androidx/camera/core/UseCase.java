// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core is not served here): the base of
// the use cases that ProcessCameraProvider binds to the stand-in camera.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;

public abstract class UseCase {
    /**
     * Stand-in glue, not CameraX API: ProcessCameraProvider calls this when it binds the use case
     * to the given lifecycle.
     */
    public void attach(Lifecycle lifecycle) {
    }

    /** Stand-in glue, not CameraX API: ProcessCameraProvider calls this when it unbinds the use case. */
    public void detach() {
    }
}
