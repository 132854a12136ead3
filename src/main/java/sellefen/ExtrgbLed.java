/*
 * Java side of a native LED device. Loading the class loads the extrgb_led library, and the
 * constructor opens a FileDescriptor through the native open, throwing IOException if it is null.
 * The native set(int) and close() act on that device.
 */
package sellefen;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class ExtrgbLed {
    private static final String TAG = "ExtrgbLed";
    public ExtrgbLed() throws IOException {
        mFd = ExtrgbLed.open();
        if (mFd == null) {
            Log.e(TAG, "native extrgb led open returns null");
            throw new IOException();
        }
    }

    public native void close();

    public native void set(int value);

    private static native FileDescriptor open();

    private FileDescriptor mFd;

    static {
        System.loadLibrary("extrgb_led");
    }
}
