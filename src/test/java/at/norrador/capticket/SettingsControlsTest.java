/*
 * Checks the controls of the settings screen and the main screen: the barcode type spinner, the
 * PIN filter, logout, deleting all scans, sending the logs, the sound icon, the beeps, mirroring
 * and the settings icon. Most tests build a screen with openSettings or startMain and act on its
 * views directly. nextStarted skips permission request intents so a test can see the activity the
 * screen really started.
 */
package at.norrador.capticket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.tools.Settings;

import com.orm.SugarRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingsControlsTest extends AppTestBase {

	private static ActivitySettings_ openSettings() {
		return Robolectric.buildActivity(ActivitySettings_.class).setup().get();
	}

	private static ActivityController<ActivityViewPagerMain_> startMain() {
		return Robolectric.buildActivity(ActivityViewPagerMain_.class).setup();
	}

	private static void touch(View view) {
		// Both a down and an up event are sent, because the icons react to touch events rather
		// than to performClick.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The next intent the activity started, past the permission requests. */
	private static Intent nextStarted(Activity activity) {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		return intent;
	}

	@Test
	public void barcodeTypeSpinnerAppliesAtOnceAndIsReadBackAfterSave() {
		ActivitySettings_ settings = saveSettings(s -> {
			s.bcTypeSpinner.setSelection(1);
			// The spinner reports its selection through the main looper, so the looper must run
			// before the application's values can change.
			shadowOf(Looper.getMainLooper()).idle();
			// Example: position 1 must set BARCODE_SKIDATA_1D and chip id 12 right away, before
			// saving.
			assertEquals(BARCODES.BARCODE_SKIDATA_1D, s.app.bcType);
			assertEquals(12, s.app.chipID);
		});
		idleUntil(settings::isFinishing);
		// The in-memory values are overwritten, so the next asserts can only pass if the saved
		// values are read back from storage.
		settings.app.bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
		settings.app.chipID = 14;

		CCTSApplication app = startMain().get().app;
		assertEquals(BARCODES.BARCODE_SKIDATA_1D, app.bcType);
		assertEquals(12, app.chipID);
		// A fresh application start must read the same saved type.
		assertEquals(BARCODES.BARCODE_SKIDATA_1D, AppStartTest.startApp(context).bcType);
	}

	@Test
	public void pinFieldDropsTheQuoteCharactersOfItsFilter() {
		ActivitySettings_ settings = openSettings();
		settings.pinEdit.setText("");
		// The characters ‘ „ “ ' " % are filtered out one by one, so seven digits remain.
		for (char c : "1\u20182\u201e3\u201c4'5\"6%7".toCharArray()) {
			settings.pinEdit.append("" + c);
		}
		assertEquals("1234567", settings.pinEdit.getText().toString());
	}

	@Test
	public void logoutClearsTheSessionSoTheNextStartOpensSettings() {
		login(s -> { });
		openSettings().findViewById(R.id.btn_logout).performClick();

		assertEquals("", Settings.getLoginSeid(context));
		assertEquals("", Settings.getLoginName(context));
		assertEquals("", Settings.getLoginMdgf(context));
		assertEquals(0, Settings.getLoginBclen(context));
		assertEquals("", Settings.getLoginStart(context));
		// With the session cleared, a new main screen must open the settings screen.
		assertEquals(ActivitySettings_.class.getName(), nextStarted(startMain().get()).getComponent().getClassName());
	}

	@Test
	public void truncateDeletesEveryStoredScan() {
		main = startMain();
		typeTicket(ActivityViewPagerMain.fragTicketScan, "abc");
		// With no login, "abc" counts as an error and raises the error total to 1.
		assertEquals("1", text(R.id.tv_fehler_total));

		openSettings().truncateButton.performClick();
		// Pausing and resuming makes the main screen read its counters again after the scans are
		// deleted.
		main.pause().resume();

		assertEquals(0, SugarRecord.count(Ticketscan.class));
		assertEquals("0", text(R.id.tv_fehler_total));
		assertEquals("0", text(R.id.tv_heute_total));
	}

	@Test
	public void sendLogsAsksForStorageThenMailsTheLogThroughTheFileProvider() {
		ActivitySettings_ settings = openSettings();
		settings.sendLogsButton.performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
		// The first click only asks for storage permission; the mail is sent after the grant.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent mail = nextStarted(settings);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The log is shared through the app's file provider authority, not as a plain file URI.
		assertEquals("at.norrador.capticket.provider", log.getAuthority());
		assertTrue(log.getLastPathSegment().matches("logcat.*\\.txt"));
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), log.getLastPathSegment());
		// The log file is written in the background, so the test waits until it has content.
		idleUntil(() -> file.length() > 0);
	}

	@Test
	public void soundIconSwitchesTheSoundSetting() {
		ActivityViewPagerMain_ screen = startMain().get();
		touch(screen.soundIcon);
		assertFalse(Settings.getSoundEnabled(context));
		assertEquals(R.drawable.sound_off, shadowOf(screen.soundIcon.getDrawable()).getCreatedFromResId());
		touch(screen.soundIcon);
		assertTrue(Settings.getSoundEnabled(context));
		assertEquals(R.drawable.sound_on, shadowOf(screen.soundIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void checkedTicketsBeepValidAndInvalid() throws IOException {
		// The player is given a descriptor of the app's package with the asset's offset: keep the
		// bytes from there on, which begin with the asset played.
		List<String> played = new ArrayList<>();
		// The descriptor is read from the asset's offset onward. ISO-8859-1 maps each byte to one
		// character, so startsWith compares bytes. The returned count gives every data source a
		// distinct key.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				FileInputStream in = new FileInputStream(fd);
				in.getChannel().position(offset);
				played.add(new String(in.readAllBytes(), ISO_8859_1));
				return "" + played.size();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// Every source gets default media info, so preparing the player succeeds for any
		// descriptor.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		FragmentTicketScan page = startAndLogin(s -> {
			s.foreignPrefixEdit.setText("X");
			// Position 2 with prefix "X" makes "X1" a valid ticket, while "abc" fails.
			s.bcTypeSpinner.setSelection(2);
		});

		typeTicket(page, "X1");
		idleUntil(() -> played.size() == 1);
		// The page takes the next code after the display duration (3 s).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		typeTicket(page, "abc");
		idleUntil(() -> played.size() == 2);

		// beep1.mp3 must play for the valid ticket and beep2.mp3 for the invalid one.
		assertTrue(played.get(0).startsWith(asset("beep1.mp3")));
		assertTrue(played.get(1).startsWith(asset("beep2.mp3")));
	}

	private String asset(String name) throws IOException {
		return new String(context.getAssets().open(name).readAllBytes(), ISO_8859_1);
	}

	@Test
	public void mirrorTurnsBothScreensToReversePortrait() {
		// Both values are checked, so switching mirroring off must also restore normal portrait on
		// both screens.
		for (boolean mirror : new boolean[] {true, false}) {
			Settings.setMirrorEnabled(context, mirror);
			int expected = mirror ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			assertEquals(expected, startMain().get().getRequestedOrientation());
			assertEquals(expected, openSettings().getRequestedOrientation());
		}
	}

	@Test
	public void settingsIconOpensTheSettings() {
		ActivityViewPagerMain_ screen = startMain().get();
		// Intents started during setup are cleared, so the next one must come from touching the
		// icon.
		shadowOf(screen).clearNextStartedActivities();
		touch(screen.settingsIcon);
		assertEquals(ActivitySettings_.class.getName(), nextStarted(screen).getComponent().getClassName());
	}
}
