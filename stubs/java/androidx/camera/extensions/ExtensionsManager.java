// Stand-in for CameraX's androidx.camera.extensions.ExtensionsManager (camera-extensions is not
// served here): only the deinit step that the resolver a hands its completer to.
package androidx.camera.extensions;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ExtensionsManager {
    private ExtensionsManager() {
    }

    /** Completes the deinit future: the stand-in camera has no extensions to release. */
    static void _lambda$deinit$1(CallbackToFutureAdapter.Completer<Void> completer) {
        completer.set(null);
    }
}
