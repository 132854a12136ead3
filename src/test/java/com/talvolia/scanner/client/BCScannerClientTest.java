package com.talvolia.scanner.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talvolia.component.client.IRequestCallback;
import com.talvolia.component.client.ReqeustStatus;
import com.talvolia.scanner.ScannerSession;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher.SCAN_STATE;
import com.talvolia.scanner.dispatcher.IServerResponseListener;
import com.talvolia.scanner.led.LEDControl;
import com.talvolia.scanner.protocol.client.ServerDecoderRevisionRequest;
import com.talvolia.scanner.util.BCDataFormat;

import jalleria.TrigerKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCScannerClientTest {

	private ScannerSession scanner;
	private BCScannerClient client;

	@Before
	public void open() throws Exception {
		// A fresh session per test: its own decoder process, the client opened on its port and the
		// listener registered.
		scanner = new ScannerSession();
		client = BCScannerClient.getInstance();
	}

	@After
	public void close() {
		// Closes the client and unregisters the listener, so the singletons carry nothing into the
		// next test.
		scanner.close();
	}

	@Test
	public void revisionReplyReportsVersion() throws Exception {
		client.handlerServerRevisionRequest();
		assertEquals("PEER-1.0", scanner.await(SCAN_STATE.REPORT_REVERSION_STATE));
	}

	@Test
	public void acknowledgedSettingReportsSuccess() throws Exception {
		client.handlerUsersPreferenceSettingRequest(0x8A, 2);
		assertEquals(Boolean.TRUE, scanner.await(SCAN_STATE.SETTING_STATE));
	}

	@Test
	public void listenerMayUnregisterItselfInItsCallback() throws Exception {
		BCScannerDispatcher dispatcher = BCScannerDispatcher.getInstance();
		// A listener that removes itself during dispatch. The session's listener must still
		// receive the revision, so removal inside the callback may not break the dispatcher's loop
		// over its listeners.
		dispatcher.registerServerResponseListener(new IServerResponseListener() {
			@Override
			public void handlerServerResponse(ReqeustStatus status, Object stateObj, Object dataObj) {
				dispatcher.unregisterServerResponseListener(this);
			}
		});
		client.handlerServerRevisionRequest();
		assertEquals("PEER-1.0", scanner.await(SCAN_STATE.REPORT_REVERSION_STATE));
	}

	@Test
	public void readCodeWithNoRequestWaitingReachesListener() throws Exception {
		client.handlerServerDecoderStartRequest(true);
		assertEquals(Boolean.TRUE, scanner.await(SCAN_STATE.SETTING_STATE));
		// After decoding starts, the decoder sends a code while no request is waiting, and the
		// dispatcher hands it on as SCAN_RESULT_STATE bytes.
		byte[] code = (byte[]) scanner.await(SCAN_STATE.SCAN_RESULT_STATE);
		assertEquals("4006381333931", BCDataFormat.bytesToString(code, "UTF-8"));
	}

	@Test
	public void unansweredRequestTimesOut() throws Exception {
		// Puts the decoder to sleep; it acknowledges this and then answers nothing.
		client.handlerServerDecoderIntoSleepRequest();
		assertEquals(Boolean.TRUE, scanner.await(SCAN_STATE.SETTING_STATE));
		AtomicReference<ReqeustStatus> status = new AtomicReference<>();
		client.sendData(new ServerDecoderRevisionRequest(), (s, request, response) -> status.set(s));
		// The decoder sleeps: the 500 ms window runs out on the looper's clock.
		for (int i = 0; i < 50 && status.get() == null; i++) {
			// Each round moves the looper clock on by 100 ms and gives the reader thread 20 ms of
			// real time; 50 rounds allow up to 5 s of looper time, well past the window.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(ReqeustStatus.TIMEOUT, status.get());
	}

	@Test
	public void closingReleasesACallerWaitingForItsReply() throws Exception {
		client.handlerServerDecoderIntoSleepRequest();
		assertEquals(Boolean.TRUE, scanner.await(SCAN_STATE.SETTING_STATE));
		// sendDataSync blocks this thread until a reply arrives, and the sleeping decoder sends
		// none; the cast picks the overload taking a callback.
		Thread caller = new Thread(() -> client.sendDataSync(new ServerDecoderRevisionRequest(), (IRequestCallback) null));
		caller.start();
		// Gives the caller time to start waiting before the client closes.
		Thread.sleep(200);
		client.closeClient();
		// A thread still alive after 3 s means that closing left it blocked.
		caller.join(3000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void trigerKeyAndLedReachTheirDevices() throws Exception {
		File trigerDevice = device("triger_key.device", "TRIGER_KEY_DEVICE", "target/triger_key.dev");
		File ledDevice = device("extrgb_led.device", "EXTRGB_LED_DEVICE", "target/extrgb_led.dev");
		TrigerKey.getInstance();
		LEDControl led = LEDControl.getInstance(RuntimeEnvironment.getApplication());
		led.init();
		// File ends as they are now, so only lines written from here on are compared.
		long trigerStart = trigerDevice.length();
		long ledStart = ledDevice.length();
		client.handlerServerRevisionRequest();
		client.handlerServerLEDSwitchRequest(true);
		led.scanProcessLedOn();
		// The two client requests and scanProcessLedOn together must leave exactly these four
		// lines.
		assertEquals("triger 5\ntriger 6\ntriger 5\ntriger 6\n", readFrom(trigerDevice, trigerStart));
		led.release();
		led.init();
		led.scanProcessLedOn();
		// In order: scanProcessLedOn writes set 5, release writes close, init writes open, then
		// set 5 again.
		assertEquals("set 5\nclose\nopen\nset 5\n", readFrom(ledDevice, ledStart));
	}

	/**
	 * The stand-in's device file: the system property, else the environment variable, else the
	 * default, as the stand-in libraries look it up.
	 */
	private static File device(String property, String env, String fallback) {
		// A non-empty environment variable beats the default, and a set system property beats
		// both. For example, with EXTRGB_LED_DEVICE unset and no property, target/extrgb_led.dev
		// is used.
		String path = System.getenv(env) != null && !System.getenv(env).isEmpty() ? System.getenv(env) : fallback;
		return new File(System.getProperty(property, path));
	}

	private static String readFrom(File file, long start) throws Exception {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// Reads from start to the current end; the difference is cast to int, so it must stay
			// under 2 GB.
			byte[] bytes = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		}
	}
}
