// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle is not
// served here): binds use cases to the one stand-in camera until unbindAll or until their lifecycle
// is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** The process-wide provider, in a future that is already complete. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(INSTANCE);
            return "ProcessCameraProvider";
        });
    }

    /** Binds the use cases to the stand-in camera, the only one, whatever the selector. */
    public synchronized void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        List<UseCase> added = new ArrayList<>();
        for (UseCase useCase : useCases) {
            if (!bound.contains(useCase)) {
                bound.add(useCase);
                added.add(useCase);
                useCase.attach(lifecycle);
            }
        }
        // As in CameraX, the use cases are unbound when their lifecycle is destroyed.
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(added);
            }
        });
    }

    public void unbindAll() {
        unbind(bound);
    }

    private synchronized void unbind(List<UseCase> useCases) {
        for (UseCase useCase : new ArrayList<>(useCases)) {
            if (bound.remove(useCase)) {
                useCase.detach();
            }
        }
    }
}
