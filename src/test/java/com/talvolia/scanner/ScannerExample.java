package com.talvolia.scanner;

import android.app.Application;

import com.talvolia.scanner.client.BCScannerClient;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher.SCAN_STATE;
import com.talvolia.scanner.util.BCDataFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example: the scanner library against the stand-in decoder on a pseudo-terminal. Asks for the
 * revision, sets the trigger mode, starts decoding and prints what the dispatcher's listener
 * received. Run: mvn -B test -Dtest=ScannerExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerExample {

	@Test
	public void run() throws Exception {
		try (ScannerSession scanner = new ScannerSession()) {
			BCScannerClient client = BCScannerClient.getInstance();
			System.out.println("Decoder port: " + scanner.port);
			client.handlerServerRevisionRequest();
			System.out.println("Version: " + scanner.await(SCAN_STATE.REPORT_REVERSION_STATE));
			client.handlerServerTriggerModeRequest(0);
			System.out.println("Trigger mode set: " + scanner.await(SCAN_STATE.SETTING_STATE));
			client.handlerServerDecoderStartRequest(true);
			System.out.println("Decoding started: " + scanner.await(SCAN_STATE.SETTING_STATE));
			byte[] code = (byte[]) scanner.await(SCAN_STATE.SCAN_RESULT_STATE);
			System.out.println("Read code: " + BCDataFormat.bytesToString(code, "UTF-8"));
		}
	}
}
