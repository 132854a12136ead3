/*
 * Each test logs in with a barcode type (spinner position) and a foreign prefix, then starts the
 * main screen from the launch intent. It then feeds a code in one way: a filmed picture, typed
 * text, text set directly, key events, or an imager broadcast. assertChecked waits for the
 * server's "Ticket gültig" answer on the status view and compares the code the server received and
 * the one stored. stopCamera undoes the camera picture, the camera binding and the static imager
 * flag after each test, so one test's frames or flags can't reach the next.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;

import at.norrador.capticket.db.Ticketscan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.orm.SugarRecord;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The ways a code reaches the ticket check (camera, typed, text watcher, keyboard wedge, NLS
 * imager) and the camera permission.
 */
public class InputWaysTest extends AppTestBase {

	@After
	public void stopCamera() throws Exception {
		// Clearing the property stops later tests from filming the previous code.
		System.clearProperty(ImageAnalysis.IMAGE_PROPERTY);
		// get() blocks until the camera provider is ready, so the unbind really runs before the
		// test ends.
		ProcessCameraProvider.getInstance(context).get().unbindAll();
		// A frame still being decoded reports to this test, not the next.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is static and lives beyond the test, so it is set back to false here.
		FragmentTicketScan.isImagerConnected = false;
	}

	/** Logs in with the barcode type and foreign prefix, then opens the main screen from the manifest. */
	private ActivityViewPagerMain_ open(int bcType, String prefix) {
		// Logging in first stores a session, so the main screen started next goes straight to the
		// scan page.
		login(s -> {
			s.bcTypeSpinner.setSelection(bcType);
			s.foreignPrefixEdit.setText(prefix);
		});
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(ActivityViewPagerMain_.class, launch).setup().get();
	}

	/** The code was checked by the server and its answer is shown. */
	private void assertChecked(String code) {
		TextView status = ActivityViewPagerMain.fragTicketScan.getView().findViewById(R.id.tv_status);
		idleUntil(() -> "Ticket gültig".contentEquals(status.getText()));
		// Both the code received by the server and the image field of the first stored scan must
		// equal the input exactly.
		assertEquals(code, server.getChecks().get(0).get("code"));
		assertEquals(code, SugarRecord.first(Ticketscan.class).getImag());
	}

	/** Has the camera film a picture of the code. */
	private static void film(String code, BarcodeFormat format) throws Exception {
		// QR codes are drawn as 400 by 400; ITF is one-dimensional and is drawn as a 400 by 120
		// strip.
		BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, format == BarcodeFormat.ITF ? 120 : 400);
		BufferedImage picture = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Set modules become black (0) and free ones white, giving the decoder a plain
				// high-contrast picture.
				picture.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
			}
		}
		File file = File.createTempFile("frame", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		// From here on, the file at this path is the picture the camera films, until stopCamera
		// clears it.
		System.setProperty(ImageAnalysis.IMAGE_PROPERTY, file.getPath());
	}

	@Test
	public void cameraQrCodeIsChecked() throws Exception {
		// Permission is granted before open, so the scan page starts the camera instead of asking
		// for permission.
		shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
		film("CT-QR-1", BarcodeFormat.QR_CODE);
		// The code starts with the prefix "CT" that is set in the same login.
		open(2, "CT");
		assertChecked("CT-QR-1");
	}

	@Test
	public void cameraItfBarcodeIsCheckedInSkidataMode() throws Exception {
		shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
		String code = skidataCode(0);
		film(code, BarcodeFormat.ITF);
		// Spinner position 1 is the Skidata type, and no prefix is used in this mode.
		open(1, "");
		assertChecked(code);
	}

	@Test
	public void typedCodeIsCheckedOnTheKeyboardAction() {
		open(2, "CT");
		FragmentTicketScan page = ActivityViewPagerMain.fragTicketScan;
		Editable field = page.ticketNumberInput.getText();
		for (char c : "CT47#12".toCharArray()) {
			field.append(c);
		}
		// The field's filter drops "#", so seven typed characters leave the six characters
		// "CT4712".
		assertEquals("CT4712", field.toString());
		// Deleting the last character and appending '1' gives "CT4711", which only the keyboard's
		// done action then confirms.
		field.delete(field.length() - 1, field.length());
		assertEquals("CT471", field.toString());
		field.append('1');
		page.ticketNumberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertChecked("CT4711");
	}

	@Test
	public void skidataCodeOfTheLoginsLengthIsCheckedWithoutConfirming() {
		open(1, "");
		String code = skidataCode(0);
		// skidataCode returns "5" plus 19 digits, which is 20 characters and matches the login's
		// bclen of 20, so setting the text alone starts the check.
		ActivityViewPagerMain.fragTicketScan.ticketNumberInput.setText(code);
		assertChecked(code);
	}

	@Test
	public void codeEndingInCarriageReturnIsCheckedWithoutConfirming() {
		open(2, "CT");
		// The trailing carriage return starts the check and is not part of the checked code
		// "CT4711".
		ActivityViewPagerMain.fragTicketScan.ticketNumberInput.setText("CT4711\r");
		assertChecked("CT4711");
	}

	@Test
	public void wedgeScannerKeysAreCheckedOnTheScanPageOnly() {
		ActivityViewPagerMain_ main = open(2, "CT");
		// Page 1 is the history page, where wedge input must store no scan.
		main.viewPager.setCurrentItem(1);
		type(main, "CT4700");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, SugarRecord.count(Ticketscan.class));

		main.viewPager.setCurrentItem(0);
		type(main, "CT4711");
		assertChecked("CT4711");
	}

	/** Types as a scanner does: shift before each capital letter, then the key with shift held. */
	private static void type(ActivityViewPagerMain_ main, String code) {
		// The trailing newline becomes ENTER, which ends the code. Codes passed here hold only
		// digits and capital letters.
		for (char c : (code + "\n").toCharArray()) {
			int key = c == '\n' ? KeyEvent.KEYCODE_ENTER
					: Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'A';
			int meta = Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
			if (meta != 0) {
				// A separate shift press is sent before each capital letter, and the letter's own
				// events then carry the shift meta state.
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
			}
			main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta));
			main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, meta));
		}
	}

	@Test
	public void nlsImagerBroadcastIsChecked() {
		// The model is set before open, so it is already in place when the main screen starts.
		ShadowBuild.setModel("NLS-NFT10");
		open(2, "CT");
		context.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
				.putExtra("SCAN_BARCODE1", "CT-NLS&1").putExtra("SCAN_STATE", "ok"));
		assertChecked("CT-NLS&1");
	}

	@Test
	public void scanPageAsksForTheCameraPermission() {
		// No camera permission is granted in this test, so opening the scan page must record a
		// camera request with the page's request code.
		ShadowActivity.PermissionsRequest request = shadowOf(open(2, "CT")).getLastRequestedPermission();
		assertEquals(FragmentTicketScan.PERMISSION_REQUESTCODE_CAMERA, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
	}

	@Test
	public void permanentDenialShowsToastAndOpensTheAppSettings() {
		ActivityViewPagerMain_ main = open(2, "CT");
		// When no rationale is to be shown after a denial, the permission counts as permanently
		// denied.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		main.onRequestPermissionsResult(FragmentTicketScan.PERMISSION_REQUESTCODE_CAMERA,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

		assertEquals(context.getString(R.string.toast_please_grant_camera_permission), ShadowToast.getTextOfLatestToast());
		Intent started;
		do {
			// Other started intents, such as permission requests, are skipped until the app
			// details settings intent is found.
			started = shadowOf(main).getNextStartedActivity();
		} while (started != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()));
		// The settings intent must point at this app's own package through a "package:" URI.
		assertEquals("package:" + context.getPackageName(), started.getDataString());
	}
}
