/*
 * Keeps one process-wide holder of an ExtrgbLed: init opens the device, the set calls write fixed
 * values to it, and release closes it so init can reopen it.
 */
package com.talvolia.scanner.led;

import android.content.Context;
import android.os.Handler;

import sellefen.ExtrgbLed;

public class LEDControl {
	private ExtrgbLed mLed;
	private Context mContext;
	private Handler mHandler;
	public static LEDControl mLEDControl = null;

	public LEDControl(Context context) {
		mContext = context;
		mHandler = new Handler();
	}

	/**
	 * Not synchronized; the Context from the first call is kept and later ones are ignored.
	 */
	public static LEDControl getInstance(Context context) {
		if (mLEDControl == null) {
			mLEDControl = new LEDControl(context);
		}
		return mLEDControl;
	}

	public void closeLed() {
		if (mLed != null) {
			mLed.set(8);
		}
	}

	public void init() {
		try {
			if (mLed == null) {
				mLed = new ExtrgbLed();
			}
		} catch (Exception e) {
			if (mLed != null) {
				mLed.close();
			}
		}
	}

	public void release() {
		if (mLed != null) {
			mLed.close();
			mLed = null;
		}
	}

	public synchronized void scanCompleteLedOn() {
		if (mLed != null) {
			mLed.set(7);
		}
	}

	public synchronized void scanProcessLedOn() {
		if (mLed != null) {
			mLed.set(5);
		}
	}
}
