package com.talvolia.scanner.led;

import android.content.Context;
import android.os.Handler;

import sellefen.ExtrgbLed;

public class LEDControl {
	private ExtrgbLed mLedControl;
	private Context mContext;
	private Handler mHandler;
	public static LEDControl mLEDControl = null;

	public LEDControl(Context context) {
		mContext = context;
		mHandler = new Handler();
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance and
	 * ignore their argument.
	 */
	public static LEDControl getInstance(Context context) {
		if (mLEDControl == null) {
			mLEDControl = new LEDControl(context);
		}
		return mLEDControl;
	}

	/**
	 * All LED calls do nothing until init() has created the ExtrgbLed.
	 */
	public void closeLed() {
		if (mLedControl != null) {
			mLedControl.set(8);
		}
	}

	public void init() {
		try {
			if (mLedControl == null) {
				mLedControl = new ExtrgbLed();
			}
		} catch (Exception e) {
			if (mLedControl != null) {
				mLedControl.close();
			}
		}
	}

	public void release() {
		if (mLedControl != null) {
			mLedControl.close();
			mLedControl = null;
		}
	}

	public synchronized void scanCompleteLedOn() {
		if (mLedControl != null) {
			mLedControl.set(7);
		}
	}

	public synchronized void scanProcessLedOn() {
		if (mLedControl != null) {
			mLedControl.set(5);
		}
	}
}
