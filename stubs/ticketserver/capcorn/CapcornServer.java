/*
 * Stand-in for the Capcorn SOAP ticket server (ccLogin, ccKeepAlive, ccTicketCheck), written only
 * from the requests the app sends (loader/*Context getBody) and the answer elements it parses.
 * Answer elements carry no namespace prefix, because the app reads them with a non-namespace-aware
 * parser by getElementsByTagName. Runs on loopback only.
 *
 * Command line: java stubs/ticketserver/capcorn/CapcornServer.java PORT [CCID:PIN[:ZSPR] ...]
 */
package capcorn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Answers SOAP-style XML posted over HTTP on loopback at /cccard, with one lock guarding accounts,
 * sessions and recorded checks. A login checks ccid and pinc against accounts from addAccount and
 * opens a session under a random 32-hex-digit seid. Keep-alive and ticket-check calls need that
 * seid, and fail with an error code in three cases: the session is unknown, its account was
 * replaced, or it has gone unused for more than 30 minutes or was expired by expireSessions. Each
 * check is recorded. A code that the same account already passed within its zspr minutes gets -10
 * and the earlier time.
 */
public class CapcornServer {

	public static final String PATH = "/cccard";
	public static final int INVALID_LOGIN_PARAM = -20010;
	public static final int INVALID_SESSION_ID = -20011;
	public static final int SESSION_ID_EXPIRED = -20012;
	/** Ticket already used within the account's re-use interval (above -1000, as the app expects). */
	public static final int TICKET_ALREADY_USED = -10;
	static final Duration SESSION_LIFETIME = Duration.ofMinutes(30);
	static final DateTimeFormatter TDAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	/** The app stores tdat as it comes and compares it with its own "yyyy-MM-dd HH:mm:ss" dates. */
	static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	record Account(String ccid, String pin, String name, int zspr, int bclen, String start) {}

	static final class Session {
		final Account account;
		LocalDateTime lastUse = LocalDateTime.now();
		boolean expired;

		Session(Account account) {
			this.account = account;
		}
	}

	private final int port;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<Map<String, String>> checks = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public CapcornServer(int port) {
		this.port = port;
	}

	public synchronized CapcornServer addAccount(String ccid, String pin, String name, int zspr, int bclen, String start) {
		accounts.put(ccid, new Account(ccid, pin, name, zspr, bclen, start));
		return this;
	}

	public CapcornServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Marks every current session as expired, as if its lifetime had run out. */
	public synchronized void expireSessions() {
		sessions.values().forEach(s -> s.expired = true);
	}

	/** Every ticket check on a valid session: its request attributes plus ccid, used (time of use) and rslt. */
	public synchronized List<Map<String, String>> getChecks() {
		return new ArrayList<>(checks);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try (exchange) {
			try {
				if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().matches(PATH + "/?")) {
					throw new IllegalArgumentException("Nur POST auf " + PATH);
				}
				answer = answer(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			} catch (Exception e) {
				status = 400;
				answer = ("Fehlerhafte Anfrage: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
	}

	/** Parses the SOAP request (its own XML declaration gives the encoding) and builds the answer envelope. */
	synchronized String answer(byte[] body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		for (String method : List.of("ccLogin", "ccKeepAlive", "ccTicketCheck")) {
			Node node = doc.getDocumentElement().getElementsByTagName(method).item(0);
			if (node == null) {
				continue;
			}
			Map<String, String> attrs = new LinkedHashMap<>();
			NamedNodeMap list = ((Element) node).getAttributes();
			for (int i = 0; i < list.getLength(); i++) {
				attrs.put(list.item(i).getNodeName(), list.item(i).getNodeValue());
			}
			Map<String, String> fields = method.equals("ccLogin") ? login(attrs) : session(method, attrs);
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n<"
					+ method + "Response>\n");
			fields.forEach((k, v) -> sb.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append(">\n"));
			return sb.append("</").append(method).append("Response>\n</soap:Body></soap:Envelope>\n").toString();
		}
		throw new IllegalArgumentException("unbekannte Anfrage");
	}

	private Map<String, String> login(Map<String, String> attrs) {
		Account account = accounts.get(attrs.getOrDefault("ccid", ""));
		if (account == null || !account.pin().equals(attrs.get("pinc"))) {
			return result(INVALID_LOGIN_PARAM, "Mitgliedsnummer oder PIN falsch");
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder seid = new StringBuilder();
		for (byte b : bytes) {
			seid.append(String.format("%02x", b));
		}
		sessions.put(seid.toString(), new Session(account));
		Map<String, String> fields = result(0, "Anmeldung erfolgreich");
		fields.put("seid", seid.toString());
		fields.put("name", account.name());
		fields.put("mdgf", "Offline-Betrieb: " + account.name());
		fields.put("zspr", "" + account.zspr());
		fields.put("offl", "1");
		fields.put("bclen", "" + account.bclen());
		fields.put("start", account.start());
		return fields;
	}

	/** ccKeepAlive and ccTicketCheck: both need a known, unexpired session, whose use refreshes it. */
	private Map<String, String> session(String method, Map<String, String> attrs) {
		Session session = sessions.get(attrs.getOrDefault("seid", ""));
		LocalDateTime now = LocalDateTime.now();
		if (session == null) {
			return result(INVALID_SESSION_ID, "Session-ID ungültig");
		}
		if (accounts.get(session.account.ccid()) != session.account) {
			// addAccount replaced the account (new PIN): its sessions' login data are no longer valid.
			return result(INVALID_LOGIN_PARAM, "Anmeldedaten nicht mehr gültig");
		}
		if (session.expired || session.lastUse.plus(SESSION_LIFETIME).isBefore(now)) {
			session.expired = true;
			return result(SESSION_ID_EXPIRED, "Session abgelaufen");
		}
		session.lastUse = now;
		return method.equals("ccKeepAlive") ? result(0, "OK") : check(session.account, attrs, now);
	}

	private Map<String, String> check(Account account, Map<String, String> attrs, LocalDateTime now) {
		String imag = attrs.getOrDefault("imag", "");
		String srnr = attrs.getOrDefault("srnr", "");
		String code = imag.isEmpty() ? srnr : imag;
		if (code.isEmpty()) {
			throw new IllegalArgumentException("imag und srnr leer");
		}
		// A resent offline ticket (kenn 4) carries its time of use in tdat.
		LocalDateTime used = attrs.containsKey("tdat") ? LocalDateTime.parse(attrs.get("tdat"), TDAT) : now;
		Map<String, String> previous = null;
		for (Map<String, String> c : checks) {
			if (c.get("code").equals(code) && c.get("ccid").equals(account.ccid()) && c.get("rslt").equals("0")
					&& Duration.between(LocalDateTime.parse(c.get("used"), TDAT), used).abs().toMinutes() < account.zspr()) {
				previous = c;
			}
		}
		Map<String, String> record = new LinkedHashMap<>(attrs);
		record.put("code", code);
		record.put("ccid", account.ccid());
		record.put("used", TDAT.format(used));
		Map<String, String> fields;
		if (previous != null) {
			fields = result(TICKET_ALREADY_USED, "Doppelverwendung");
			fields.put("dsp1", "Ticket bereits verwendet");
			fields.put("dsp2", "am " + SHOWN.format(LocalDateTime.parse(previous.get("used"), TDAT)));
		} else {
			fields = result(0, "OK");
			fields.put("dsp1", "Ticket gültig");
			fields.put("dsp2", "");
		}
		record.put("rslt", fields.get("rslt"));
		checks.add(record);
		fields.put("srnr", srnr.isEmpty() ? code : srnr);
		fields.put("lfdn", "" + checks.size());
		fields.put("tdat", STORED.format(used));
		fields.put("vmnr", account.ccid());
		return fields;
	}

	private static Map<String, String> result(int rslt, String info) {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("rslt", "" + rslt);
		fields.put("info", info);
		return fields;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/ticketserver/capcorn/CapcornServer.java PORT [CCID:PIN[:ZSPR] ...]");
			System.exit(2);
		}
		CapcornServer server = new CapcornServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] a = args[i].split(":");
			server.addAccount(a[0], a[1], "Kasse " + a[0], a.length > 2 ? Integer.parseInt(a[2]) : 5, 20, "");
		}
		server.start();
		System.out.println("http://127.0.0.1:" + server.getPort() + PATH);
	}
}
