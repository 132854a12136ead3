/*
 * Logging helpers. Each d/i/w/e call builds one line with a timestamp, the thread id and the
 * caller's tag, sends it to Android Log, and hands it to writeLog. Separately, readLog, clearLog
 * and clearAllLog work on a private SharedPreferences store whose keys are either a caller's tag
 * or, when the tag is empty, a key based on the current ten-minute period.
 */
package com.talvolia.scanner.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	
	/**
	 * Removes every key in the store. commit writes synchronously, and its success result is
	 * ignored.
	 */
	public static void clearAllLog(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Constants.LOG_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void clearLog(Context context, String tag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Constants.LOG_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The time-derived key is computed on every call but used only when the tag is empty.
		String date = getTagString();
		// The tag must not be null. The entry is overwritten with an empty string rather than
		// removed.
		if (tag.equals("")) {
			editor.putString(date, "");
		} else {
			editor.putString(tag, "");
		}
		editor.commit();
	}

	public static void d(String tag, String message) {
		 String logString = getLogString(tag, message);
		 // The Android Log tag is always LOG_MAIN_TAG; the caller's tag appears only inside the
		 // message text.
		 Log.d(Constants.LOG_MAIN_TAG, logString);
		 writeLog(logString);
	}

	public static void d(String tag, String message, String exception) {
		String logString = getLogString(tag, message, exception);
		Log.d(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	public static void e(Exception e) {
		// A null exception is ignored. Otherwise the block holds toString and one line per stack
		// frame, framed by marker lines. The cause chain is not included, because only this
		// exception's own trace is read.
		if (e == null) {
			return;
		}
		StackTraceElement[] element = e.getStackTrace();
		String logString = "";
		logString += "\nXXXXX--XXXXX--XXXXX--XXXXX--XXXXX\n";
		logString += "e.toString() = " + e.toString() + "\n";
		logString += "element[" + element.length + "] = " + "\n";
		for (int i = 0; i < element.length; i++) {
			logString += element[i].toString() + "\n";
		}
		logString += "XXXXX--XXXXX--XXXXX--XXXXX--XXXXX\n";
		Log.e(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	public static void e(String tag, String message) {
		 String logString = getLogString(tag, message);
		 Log.e(Constants.LOG_MAIN_TAG, logString);
		 writeLog(logString);
	}

	public static void e(String tag, String message, String exception) {
		String logString = getLogString(tag, message, exception);
		Log.e(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	@SuppressLint("SimpleDateFormat")
	private static String getLogString(String tag, String message) {
		String logString = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		Date currentDate = new Date();
		logString += "[" + simpleDateFormat.format(currentDate) + "] ";
		logString += "[" + Thread.currentThread().getId() + "] ";
		logString += "[" + tag + "] ";
		logString += "--" + message;
		return logString;
	}

	@SuppressLint("SimpleDateFormat")
	private static String getLogString(String tag, String message, String exception) {
		String logString = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		Date currentDate = new Date();
		logString += "[" + simpleDateFormat.format(currentDate) + "] ";
		logString += "[" + Thread.currentThread().getId() + "] ";
		logString += "[" + tag + "] ";
		logString += message;
		logString += "--" + exception;
		return logString;
	}

	@SuppressLint("SimpleDateFormat")
	private static String getTagString() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		Date currentDate = new Date();
		return simpleDateFormat.format(currentDate).substring(0, 11);
	}

	public static void i(String tag, String message) {
		String logString = getLogString(tag, message);
		Log.i(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	public static void i(String tag, String message, String exception) {
		String logString = getLogString(tag, message, exception);
		Log.i(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	public static String readLog(Context context, String tag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Constants.LOG_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		String date = getTagString();
		if (tag.equals("")) {
			// A missing key yields an empty string. With an empty tag, only the current ten-minute
			// key is read.
			return sharedPreferences.getString(date, "");
		} else {
			return sharedPreferences.getString(tag, "");
		}
	}

	public static void w(String tag, String message) {
		String logString = getLogString(tag, message);
		Log.w(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	public static void w(String tag, String message, String exception) {
		String logString = getLogString(tag, message, exception);
		Log.w(Constants.LOG_MAIN_TAG, logString);
		writeLog(logString);
	}

	private static void writeLog(String logString) {
	}
}
