package at.norrador.capticket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import at.norrador.capticket.loader.internetconnection.InternetConnectionCheckContext_;
import at.norrador.capticket.loader.keepalive.KeepaliveContext_;
import at.norrador.capticket.loader.login.LoginContext_;
import at.norrador.capticket.loader.verification.TicketVerificationContext_;
import at.norrador.capticket.tools.Settings;

import capcorn.CapcornServer;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the ticket server stand-in on loopback for each test and points the app's internet probe
 * at it. The app's singletons are dropped between tests, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String CCID = "123456";
	protected static final String PIN = "7654321";

	protected Context context;
	protected CapcornServer server;
	private ScheduledThreadPoolExecutor backgroundExecutor;
	protected org.robolectric.android.controller.ActivityController<ActivityViewPagerMain_> main;

	@Before
	public void startServer() throws Exception {
		for (Class<?> bean : new Class<?>[] {LoginContext_.class, KeepaliveContext_.class,
				TicketVerificationContext_.class, InternetConnectionCheckContext_.class}) {
			java.lang.reflect.Field instance = bean.getDeclaredField("instance_");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		backgroundExecutor = new ScheduledThreadPoolExecutor(4);
		BackgroundExecutor.setExecutor(backgroundExecutor);
		context = ApplicationProvider.getApplicationContext();
		server = new CapcornServer(0).addAccount(CCID, PIN, "Kasse 1", 5, 20, "").start();
		Settings.setInternetProbeHost(context, "127.0.0.1");
		Settings.setInternetProbePort(context, server.getPort());
	}

	/**
	 * Lets the app's background work of this test end, and its results reach the main looper,
	 * before the next test starts.
	 */
	@After
	public void stopServer() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while ((backgroundExecutor.getActiveCount() > 0 || !backgroundExecutor.getQueue().isEmpty()
				|| !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
		backgroundExecutor.shutdownNow();
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds of real time.
	 */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Opens the settings screen, points it at the server stand-in, lets the given step change the
	 * fields, and saves: that logs in.
	 */
	protected ActivitySettings_ saveSettings(java.util.function.Consumer<ActivitySettings_> fields) {
		ActivitySettings_ settings = Robolectric.buildActivity(ActivitySettings_.class).setup().get();
		settings.hostnameEdit.setText("127.0.0.1:" + server.getPort());
		settings.httpsCheckBox.setChecked(false);
		fields.accept(settings);
		settings.saveView.performClick();
		return settings;
	}

	/**
	 * Logs in through the settings screen and waits until it closes.
	 */
	protected void login(java.util.function.Consumer<ActivitySettings_> fields) {
		ActivitySettings_ settings = saveSettings(fields);
		idleUntil(settings::isFinishing);
	}

	/**
	 * Starts the main screen from the manifest and, as it opens the settings screen when no session
	 * is stored, logs in there; the main screen is paused meanwhile. Returns the scan page.
	 */
	protected FragmentTicketScan startAndLogin(java.util.function.Consumer<ActivitySettings_> fields) {
		main = Robolectric.buildActivity(ActivityViewPagerMain_.class).setup();
		return relogin(fields);
	}

	/**
	 * Opens the settings screen over the main screen, saves (logs in) and returns to the scan page.
	 */
	protected FragmentTicketScan relogin(java.util.function.Consumer<ActivitySettings_> fields) {
		main.pause();
		login(fields);
		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		return ActivityViewPagerMain.fragTicketScan;
	}

	/**
	 * Types a code into the ticket field and confirms it with the keyboard's action.
	 */
	protected static void typeTicket(FragmentTicketScan page, String code) {
		page.ticketNumberInput.setText(code);
		page.ticketNumberInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	protected String text(int id) {
		return ((android.widget.TextView) main.get().findViewById(id)).getText().toString();
	}

	/**
	 * A Skidata barcode that expires on 31 December of this year plus yearOffset.
	 */
	protected static String skidataCode(int yearOffset) {
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + yearOffset;
		long expiry = (year % 4) | (12 << 2) | (31 << 6);
		return "5" + String.format("%019d", expiry << 52);
	}
}
