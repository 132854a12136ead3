/*
 * Robolectric tests that drive the ticket scan page through AppTestBase's helpers against a fake
 * server, whose getChecks() lists each online check as a map of request parameters. capcornCode
 * builds encrypted Capcorn QR codes with the app's own key. checkOnline runs one accepted check
 * end to end and returns its parameters. The tests cover online checks per barcode type, offline
 * refusal without contacting the server, refusal by the server, session expiry, a failed re-login,
 * an answer that carries no result, and decoders rejecting malformed codes. Each scan after the
 * first waits out the 3-second display time so that the next code is taken as a new scan.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.tools.QRCodePrefixTicket;
import at.norrador.capticket.tools.QRCrypt;
import at.norrador.capticket.tools.QRMedaCrypt;
import at.norrador.capticket.tools.S1DTicket;
import at.norrador.capticket.tools.Settings;

import com.orm.SugarRecord;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TicketCheckTest extends AppTestBase {

	/**
	 * Status text the scan page shows for an accepted ticket; checkOnline and the session tests
	 * compare tv_status with it.
	 */
	private static final String VALID = "Ticket gültig";

	/**
	 * A Capcorn QR code valid from..to (epoch seconds), encrypted with the app's key block by block.
	 */
	private static String capcornCode(long from, long to) throws Exception {
		// Reads the private key field from a QRCrypt built from an empty code, so the test
		// encrypts with the same Base64 key the app decrypts with.
		Field keyb = QRCrypt.class.getDeclaredField("keyb");
		keyb.setAccessible(true);
		byte[] key = android.util.Base64.decode((String) keyb.get(new QRCrypt("")), android.util.Base64.DEFAULT);
		// The validity window goes after the 13 and 14 fields; with ten-digit epoch seconds the
		// text is 76 bytes long.
		byte[] plain = ("_7_1_8_1_10_1_11_4711_12_1_13_" + from + "_14_" + to + "_15_1_16_Max_17_Muster")
				.getBytes(StandardCharsets.US_ASCII);
		// NoPadding accepts only whole 16-byte blocks, hence the zero fill below.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		StringBuilder hex = new StringBuilder();
		// Arrays.copyOf pads with zero bytes up to the next multiple of 16: 76 bytes give (76 +
		// 15) / 16 * 16 = 80, so four zero bytes are added.
		for (byte b : cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16))) {
			// Two uppercase hex digits per byte, so 80 encrypted bytes make a 160-character code.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private Ticketscan lastScan() {
		// Callers check the result for null before using it, because no scan may be stored yet.
		return SugarRecord.last(Ticketscan.class);
	}

	/**
	 * Checks a code on the scan page in the given barcode type and waits for the server's answer.
	 */
	private Map<String, String> checkOnline(int bcType, String code) {
		// Spinner positions as these tests use them: 0 Capcorn QR, 1 Skidata barcode, 2 QR with
		// foreign prefix, 3 QR or barcode. Every page gets the foreign prefix AB.
		FragmentTicketScan page = startAndLogin(s -> {
			s.bcTypeSpinner.setSelection(bcType);
			s.foreignPrefixEdit.setText("AB");
		});
		typeTicket(page, code);
		// The send date stays null when the answer has no result, so waiting for it covers the
		// whole online round trip, not just the stored scan.
		idleUntil(() -> lastScan() != null && lastScan().getSendDate() != null);
		assertEquals(VALID, text(R.id.tv_status));
		assertEquals("0", lastScan().getRslt());
		// Exactly one check reached the server; its request parameters come back as a map.
		assertEquals(1, server.getChecks().size());
		return server.getChecks().get(0);
	}

	@Test
	public void capcornQrCodeIsCheckedOnlineWithStatisticsAndDate() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String code = capcornCode(now - 3600, now + 3600);

		assertEquals(code, checkOnline(0, code).get("imag"));
		// chid differs by code kind: 14 for this QR code, 12 for the Skidata barcode below.
		assertEquals("14", server.getChecks().get(0).get("chid"));
		assertEquals("1", text(R.id.tv_heute_total));
		assertEquals("1", text(R.id.tv_heute_ok));
		assertEquals("0", text(R.id.tv_heute_fehler));
		// The last-ticket time has left its placeholder.
		assertNotEquals("- / -", text(R.id.tv_lastticket_datetime));
		assertEquals("Kasse 1", text(R.id.tv_loginname));
	}

	@Test
	public void skidataBarcodeIsCheckedOnline() {
		String code = skidataCode(1);
		Map<String, String> check = checkOnline(1, code);
		assertEquals(code, check.get("imag"));
		assertEquals("12", check.get("chid"));
	}

	@Test
	public void qrCodeWithForeignPrefixIsCheckedOnlineAsSerialNumber() {
		Map<String, String> check = checkOnline(2, "AB4711");
		// A code with the foreign prefix goes out with an empty imag and the whole code, prefix
		// included, as srnr.
		assertEquals("", check.get("imag"));
		assertEquals("AB4711", check.get("srnr"));
	}

	@Test
	public void barcodeInQrOrBarcodeModeIsCheckedOnline() {
		String code = skidataCode(1);
		// Position 3 sends a barcode as imag, the same as position 1.
		assertEquals(code, checkOnline(3, code).get("imag"));
	}

	@Test
	public void codesFailingTheOfflineCheckAreStoredInvalidWithoutAskingTheServer() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// One failing code per spinner position: a Capcorn window that ended an hour ago,
		// skidataCode(-1), then twice a code that lacks the prefix AB.
		String[] codes = {capcornCode(now - 7200, now - 3600), skidataCode(-1), "XY4711", "XY4711"};
		// One activity serves all four rounds; relogin sets the page up again for each position.
		main = org.robolectric.Robolectric.buildActivity(ActivityViewPagerMain_.class).setup();
		for (int type = 0; type < codes.length; type++) {
			int bcType = type;
			FragmentTicketScan page = relogin(s -> {
				s.bcTypeSpinner.setSelection(bcType);
				s.foreignPrefixEdit.setText("AB");
			});
			typeTicket(page, codes[type]);
			// The offline refusal needs no server answer, so running the queued tasks once settles
			// it.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(text(R.id.tv_status).startsWith("Ticket"));
			// Refused codes are stored with a negative result.
			assertTrue(Integer.parseInt(lastScan().getRslt()) < 0);
			// The display duration passes before the next code is taken.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals(4, SugarRecord.count(Ticketscan.class));
		// With ids counted from 1, row 2 is the skidataCode(-1) scan, which is refused as expired.
		assertEquals("Ticket abgelaufen", SugarRecord.findById(Ticketscan.class, 2L).getDsp1());
		assertEquals("4", text(R.id.tv_fehler_total));
		// None of the four codes reached the server.
		assertTrue(server.getChecks().isEmpty());
	}

	@Test
	public void secondUseIsRefusedByTheServer() {
		String code = skidataCode(1);
		FragmentTicketScan page = startAndLogin(s -> s.bcTypeSpinner.setSelection(1));
		typeTicket(page, code);
		// The first use must be accepted and sent, and its display time must pass, before the same
		// code is typed again.
		idleUntil(() -> server.getChecks().size() == 1 && lastScan().getSendDate() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		typeTicket(page, code);
		idleUntil(() -> SugarRecord.count(Ticketscan.class) == 2 && lastScan().getSendDate() != null);
		// The server's -10 answer is shown as already used, followed by a date.
		assertTrue(text(R.id.tv_status).startsWith("Ticket bereits verwendet\nam "));
		assertEquals("-10", lastScan().getRslt());
		// Only the refused second scan counts as an error.
		assertEquals("1", text(R.id.tv_fehler_total));
	}

	@Test
	public void expiredSessionDuringACheckLogsInAgainAndRetries() {
		FragmentTicketScan page = startAndLogin(s -> s.bcTypeSpinner.setSelection(1));
		// The login's session id, kept to prove below that a fresh one replaced it.
		String seid = Settings.getLoginSeid(context);
		// The server now rejects that session, so the check has to log in again and repeat itself.
		server.expireSessions();

		typeTicket(page, skidataCode(1));
		idleUntil(() -> server.getChecks().size() == 1 && lastScan() != null && lastScan().getSendDate() != null);
		assertNotEquals(seid, Settings.getLoginSeid(context));
		List<Ticketscan> scans = SugarRecord.listAll(Ticketscan.class);
		// The retry updates the same scan row instead of storing a second one.
		assertEquals(1, scans.size());
		assertEquals("0", scans.get(0).getRslt());
		assertNotNull(scans.get(0).getSrnr());
		assertEquals(VALID, text(R.id.tv_status));
	}

	@Test
	public void failedLoginDuringACheckEndsItAndTheNextCodeIsChecked() {
		FragmentTicketScan page = startAndLogin(s -> s.bcTypeSpinner.setSelection(1));
		// An unknown session forces a login during the check, and the account's PIN is now 1111,
		// so that login fails.
		Settings.setLoginSeid(context, "unbekannt");
		server.addAccount(CCID, "1111", "Kasse 1", 5, 20, "");

		typeTicket(page, skidataCode(1));
		idleUntil(() -> "Mitgliedsnummer oder PIN falsch".equals(text(R.id.tv_status)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// With the app's PIN restored, the next code must log in and reach the server.
		server.addAccount(CCID, PIN, "Kasse 1", 5, 20, "");
		typeTicket(page, skidataCode(0));
		idleUntil(() -> server.getChecks().size() == 1);
	}

	@Test
	public void answerWithoutAResultIsKeptAsUnsentAndNotValid() throws Exception {
		FragmentTicketScan page = startAndLogin(s -> s.bcTypeSpinner.setSelection(1));
		// A server on a free loopback port (port 0) that answers every path with an info element
		// but no result.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			byte[] answer = "<ccTicketCheckResponse><info>OK</info></ccTicketCheckResponse>".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		broken.start();
		// Points the app at it in place of the fake server.
		Settings.setHostnameOrIp(context, "127.0.0.1:" + broken.getAddress().getPort());
		try {
			typeTicket(page, skidataCode(1));
			idleUntil(() -> lastScan().wasOfflineOnce());
		} finally {
			// Stopped in finally so that a failed wait does not leave it listening.
			broken.stop(0);
		}
		// The answer is not taken as a result: the scan stays unsent, it is marked offline once,
		// and the stop icon shows.
		assertNull(lastScan().getSendDate());
		ImageView icon = main.get().findViewById(R.id.iv_status);
		assertEquals(R.drawable.status_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void codesShorterThanThePrefixOrOfOddLengthAreRefusedOffline() {
		// Code A is shorter than the prefix AB, which gives error -12.
		S1DTicket skidata = new S1DTicket("A", "AB");
		assertEquals(-12, (int) skidata.errorCode);
		assertFalse(new QRCodePrefixTicket(new AtomicReference<>("A"), "AB").isValid());
		// 17 hex digits cannot be split into whole bytes, so neither QR decoder parses them.
		String odd = "0123456789ABCDEF0";
		assertFalse(new QRCrypt(odd).parsedOK);
		assertFalse(new QRMedaCrypt(odd).parsedOK);
	}
}
