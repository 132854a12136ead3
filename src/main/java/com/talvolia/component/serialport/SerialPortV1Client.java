package com.talvolia.component.serialport;

import com.talvolia.component.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Client on a serial device file such as /dev/ttyMT2. The line itself (speed, raw mode) is the
 * device node's setup; this class reads and writes its bytes.
 */
public abstract class SerialPortV1Client extends Client {

    private static final long POLL_MILLIS = 5;
    private static final int DEFAULT_CHARACTER_TIMEOUT = 20;
    private String mPortName = null;
    /**
     * Character timeout in ms: a received chunk ends once no byte came for this long.
     */
    private int mTime = DEFAULT_CHARACTER_TIMEOUT;
    private FileInputStream mInput = null;
    private FileOutputStream mOutput = null;
    private volatile boolean mOpen = false;

    /**
     * Sets the device path and the character timeout in ms (0 or less: 20 ms) for the next
     * openClient. The baudrate is not applied: the line speed belongs to the device node's setup.
     */
    public void init(String portName, int baudrate, int time) {
        mPortName = portName;
        mTime = time > 0 ? time : DEFAULT_CHARACTER_TIMEOUT;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /**
     * Opens the device for reading and writing; a missing device throws.
     */
    @Override
    protected int doOpen() throws IOException {
        File device = new File(mPortName);
        mInput = new FileInputStream(device);
        mOutput = new FileOutputStream(device);
        mOpen = true;
        return 0;
    }

    @Override
    protected int doClose() throws IOException {
        mOpen = false;
        try {
            if (mInput != null) {
                mInput.close();
            }
        } finally {
            if (mOutput != null) {
                mOutput.close();
            }
            mInput = null;
            mOutput = null;
        }
        return 0;
    }

    /**
     * Waits for data while the port is open and hands each chunk to onReceiveData at once, so a
     * reply is resolved while its request still waits. Returns the bytes read once the port closes.
     */
    @Override
    protected int doReceive() throws IOException {
        FileInputStream input = mInput;
        int total = 0;
        try {
            while (mOpen) {
                if (input.available() == 0) {
                    pause();
                    continue;
                }
                byte[] chunk = readChunk(input);
                total += chunk.length;
                onReceiveData(chunk);
            }
        } catch (IOException e) {
            if (mOpen) {
                throw e;
            }
        }
        return total;
    }

    /**
     * Reads until no byte came for the character timeout.
     */
    private byte[] readChunk(FileInputStream input) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        long last = System.nanoTime();
        while (mOpen && System.nanoTime() - last < mTime * 1000000L) {
            int available = input.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                chunk.write(buffer, 0, input.read(buffer));
                last = System.nanoTime();
            } else {
                pause();
            }
        }
        return chunk.toByteArray();
    }

    private void pause() {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected int doSend(byte[] data) throws IOException {
        FileOutputStream output = mOutput;
        if (!mOpen || output == null) {
            return -1;
        }
        output.write(data);
        output.flush();
        return data.length;
    }
}
