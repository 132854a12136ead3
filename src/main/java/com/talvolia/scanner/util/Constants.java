/*
 * Shared constants. They hold the Android log tag and SharedPreferences name that LogUtil uses,
 * the log and exception paths under external storage, trigger-key and command codes, and the
 * scanner's serial device path and baud rate.
 */
package com.talvolia.scanner.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	// log tag
	public static final String LOG_MAIN_TAG = "Barcoder";

	// shared preference key
	public static final String LOG_SHARED_PREFERENCES_KEY = "com.android.isu.LogSharedPreferences";

	/**
	 * The path is resolved once, when the class loads, from the external storage directory at that
	 * moment.
	 */
	public static final String LOG_FILE_NAME = Environment.getExternalStorageDirectory() + File.separator
			+ "com.android.isu" + File.separator + "Log" + File.separator + "main.log";

	public static final String EXCEPTION_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator
			+ "com.android.isu" + File.separator + "Exception";
	
	public static final int TRIGERKEY_ON = 0x01;
	public static final int TRIGERKEY_OFF = 0x02;
	public static final int SEND_CMD_START = 0x05;
	public static final int SEND_CMD_STOP = 0x06;
	public static final String SCANNER_SERIAL_PATH = "/dev/ttyMT2";
	public static final int SCANNER_SERIAL_BAUDRATE = 9600;
}
