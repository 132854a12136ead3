/*
 * Carries scanner results (read codes, version reports, setting results and decoder capabilities)
 * from any calling thread to registered listeners through the Handler of one shared instance. Each
 * public dispatch...Handler method wraps its payload in a Message tagged with a what code.
 * handleMessage maps that code to a private method, which turns the AsyncResult into a status and
 * a SCAN_STATE. dispatchServerResponse then hands both to every listener in registration order.
 */
package com.talvolia.scanner.dispatcher;

import android.os.Handler;
import android.os.Message;

import com.talvolia.component.android.os.AsyncResult;
import com.talvolia.component.client.ReqeustStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BCScannerDispatcher implements BaseDispatcher {
	private static BCScannerDispatcher sInstance = null;
	/**
	 * Copy-on-write, so the delivery loop walks a snapshot: a listener that registers or
	 * unregisters during a callback does not change the current pass.
	 */
	private List<IServerResponseListener> mListeners = new CopyOnWriteArrayList<IServerResponseListener>();
	private static final int REPORT_READCODE_HANDLER = 0;
	private static final int REPORT_VERSION_HANDLER = 1;
	private static final int REPORT_SETTING_HANDLER = 2;
	private static final int REPORT_CAPABLITES_HANDLER = 3;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the instance, so the
	 * first getInstance call must come from a thread with a Looper or construction throws; queued
	 * dispatches run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case REPORT_READCODE_HANDLER:
				dispatchServerScannerReadCode(msg.obj);
				break;
			case REPORT_VERSION_HANDLER:
				dispatchServerReportVersion(msg.obj);
				break;
			case REPORT_SETTING_HANDLER:
				dispatchServerReportUserSettingResult(msg.obj);
				break;
			case REPORT_CAPABLITES_HANDLER:
				dispatchServerReportDecoderCapablitesResult(msg.obj);
				break;
			}
		}
	};

	/**
	 * Each private dispatch method forces FAILED when userObj is null and otherwise keeps the
	 * reported status; e.g. SUCCESSED with a non-null userObj reaches listeners as (SUCCESSED,
	 * CAPABLITES_STATE, userObj).
	 */
	private boolean dispatchServerReportDecoderCapablitesResult(Object obj) {
		AsyncResult ar = (AsyncResult) obj;
		ReqeustStatus status = ar.status;
		status = ar.userObj == null ? ReqeustStatus.FAILED : status;
		return dispatchServerResponse(status, SCAN_STATE.CAPABLITES_STATE,
				ar.userObj);
	}

	private boolean dispatchServerReportUserSettingResult(Object obj) {
		AsyncResult ar = (AsyncResult) obj;
		ReqeustStatus status = ar.status;
		status = ar.userObj == null ? ReqeustStatus.FAILED : status;
		return dispatchServerResponse(status, SCAN_STATE.SETTING_STATE,
				ar.userObj);
	}

	private boolean dispatchServerReportVersion(Object obj) {
		AsyncResult ar = (AsyncResult) obj;
		ReqeustStatus status = ar.status;
		status = ar.userObj == null ? ReqeustStatus.FAILED : status;
		return dispatchServerResponse(status,
				SCAN_STATE.REPORT_REVERSION_STATE, ar.userObj);
	}

	private boolean dispatchServerScannerReadCode(Object obj) {
		AsyncResult ar = (AsyncResult) obj;
		ReqeustStatus status = ar.status;
		status = ar.userObj == null ? ReqeustStatus.FAILED : status;
		return dispatchServerResponse(status, SCAN_STATE.SCAN_RESULT_STATE,
				ar.userObj);
	}

	public enum SCAN_STATE {
		SCAN_RESULT_STATE, REPORT_REVERSION_STATE, SETTING_STATE, CAPABLITES_STATE
	};

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, and with them two
	 * Handlers.
	 */
	public static synchronized BCScannerDispatcher getInstance() {
		if (sInstance == null) {
			sInstance = new BCScannerDispatcher();
		}
		return sInstance;
	}

	public void dispatchServerDecoderCapablitesHandler(String codeString) {
		Message msg = new Message();
		msg.obj = codeString;
		msg.what = REPORT_CAPABLITES_HANDLER;
		// handleMessage casts msg.obj to AsyncResult, so this call must leave an AsyncResult in
		// msg.obj before the message is sent.
		AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, null, null);
		msg.setTarget(mHandler);
		mHandler.sendMessage(msg);
	}

	public void dispatchServerMessageHandler(String codeString) {
		Message msg = new Message();
		msg.obj = codeString;
		msg.what = REPORT_READCODE_HANDLER;
		AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, null, null);
		msg.setTarget(mHandler);
		mHandler.sendMessage(msg);
	}

	public void dispatchServerMessageHandler(byte[] codes) {
		Message msg = new Message();
		msg.obj = codes;
		msg.what = REPORT_READCODE_HANDLER;
		AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, null, null);
		msg.setTarget(mHandler);
		mHandler.sendMessage(msg);
	}

	public void dispatchServerReportVersionHandler(String codeString) {
		Message msg = new Message();
		msg.obj = codeString;
		msg.what = REPORT_VERSION_HANDLER;
		AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, null, null);
		msg.setTarget(mHandler);
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean dispatchServerResponse(ReqeustStatus status, Object stateObj,
			Object dataObj) {
		// Listeners run synchronously on the caller's thread; one that throws stops the rest of
		// the loop, otherwise the result is always true.
		for (IServerResponseListener listener : mListeners) {
			listener.handlerServerResponse(status, stateObj, dataObj);
		}
		return true;
	}

	public void dispatchServerUserSettingResultHandler(boolean result) {
		Message msg = new Message();
		msg.obj = result;
		msg.what = REPORT_SETTING_HANDLER;
		AsyncResult.forMessage(msg, ReqeustStatus.SUCCESSED, null, null);
		msg.setTarget(mHandler);
		mHandler.sendMessage(msg);
	}

	@Override
	public void registerServerResponseListener(IServerResponseListener listener) {
		if (listener == null) {
			return;
		}
		// The lock makes contains-then-add atomic, so concurrent registrations never add the same
		// listener twice.
		synchronized (this) {
			if (!(mListeners.contains(listener))) {
				mListeners.add(listener);
			}
		}
	}

	@Override
	public void unregisterServerResponseListener(
			IServerResponseListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (this) {
			mListeners.remove(listener);
		}
	}
}
