/*
 * Java side of a native trigger-key device. Loading the class loads the triger_key library, the
 * main constructor opens a FileDescriptor through the native open, and triger(int) sends a command
 * value from Constants: TRIGERKEY_ON or TRIGERKEY_OFF for start and stop, SEND_CMD_START or
 * SEND_CMD_STOP for down and up. getInstance keeps one shared instance. The start, stop, down and
 * up methods check mFd first, so an instance without a descriptor ignores them.
 */
package jalleria;

import com.talvolia.scanner.util.Constants;
import com.talvolia.scanner.util.LogUtil;

import java.io.FileDescriptor;
import java.io.IOException;

public class TrigerKey {
    private static final String TAG = "TrigerKey";


    /**
     * Throws IOException when the native open returns null, so an instance built this way always
     * has a descriptor.
     */
    public TrigerKey() throws IOException {
        mFd = TrigerKey.open();
        if (mFd == null) {
            LogUtil.e(TAG, "native trigerkey open returns null");
            throw new IOException();
        }
    }

    public native void close();


    public void clientTrigerKey() {
        startTrigerKey();
    }

    /**
     * Stops, waits delayMillis milliseconds, then starts again; 0 means 50 ms. If interrupted while
     * waiting, the restart is skipped and the thread's interrupt status is kept.
     */
    public void clientTrigerKey(int delayMillis) {
        // A negative delay makes Thread.sleep throw IllegalArgumentException after the stop has
        // already been sent.
        try {
            if (mFd != null) {
                stopTrigerKey();
                if (delayMillis == 0) {
                    delayMillis = 50;
                }
                Thread.sleep(delayMillis);
                startTrigerKey();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes this instance's descriptor.
     */
    public void poweroff() {
        if (mFd != null) {
            close();
        }
    }

    public void poweron() {
        if (mFd == null) {
            TrigerKey.getInstance();
        }
    }

    public void startTrigerKey() {
        if (mFd != null) {
            triger(Constants.TRIGERKEY_ON);
        }
    }

    public void stopTrigerKey() {
        if (mFd != null) {
            triger(Constants.TRIGERKEY_OFF);
        }
    }

    public void trigerDown() {
        if (mFd != null) {
            triger(Constants.SEND_CMD_START);
        }
    }

    public void trigerUp() {
        if (mFd != null) {
            triger(Constants.SEND_CMD_STOP);
        }
    }

    public native void triger(int value);

    private static native FileDescriptor open();

    /**
     * Only logs; mFd stays null, so every guarded method of this instance does nothing.
     */
    public TrigerKey(String type) {
        LogUtil.e(TAG, "open TrigerKey.so IOException : " + type);
    }

    private FileDescriptor mFd;

    private static TrigerKey mTrigerKey;

    /**
     * Creates the shared instance lazily. An IOException falls back to an instance without a
     * descriptor. A SecurityException leaves the field null, so null is returned and the next call
     * tries again.
     */
    public static TrigerKey getInstance() {
        if (mTrigerKey == null) {
            try {
                mTrigerKey = new TrigerKey();
            } catch (SecurityException e) {
                LogUtil.e(TAG, "SecurityException TrigerKey null");
            } catch (IOException e) {
                LogUtil.e(TAG, "IOException TrigerKey null");
                mTrigerKey = new TrigerKey(TAG);
            }
        }
        return mTrigerKey;
    }

    private static boolean status = false;

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("triger_key");
    }
}
