/*
 * Stand-in for the app's REST server (abhayamnew.svc), which cannot be had here. It answers the
 * operations that com.solnenor.rest_webservice.WebService, IIRMain and SOSVideoRecording call, with
 * the JSON shapes the app parses. Uses only the JDK.
 *
 * Start from the repo root (states are read from stubs/states.txt, one "ID<TAB>Name" a line):
 *     java stubs/AbhayamServer.java PORT [UPLOAD_DIR]
 * or from a test: HttpServer s = stubs.AbhayamServer.start(0, dir); s.getAddress().getPort(); s.stop(0);
 *
 * Accounts, benefactors, transactions and incident reports are kept in memory only (lost on exit);
 * uploaded files are written to UPLOAD_DIR under their own (sanitized) file names. Every request is
 * logged to stdout on one line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AbhayamServer implements HttpHandler {
	static final String PREFIX = "/abhayamnew.svc/";
	static final Set<String> GET_OPS = Set.of("GetStates", "CheckUsername", "RegisterMe", "LoginMe",
			"GetPassword", "StakeHoldersInfo", "DeleteStakeHolders", "UpdateTrackStatus", "TrackPassenger",
			"UpdateNavPoint", "TransPoints", "Report");
	/** Account fields sent by RegisterMe besides regid. */
	static final String[] PROFILE = {"fullname", "gender", "city", "alias", "contactno", "imei", "password",
			"stateid", "deviceid", "payment"};
	/** Parameters shown in the log line, when the request has them. */
	static final String[] LOGGED = {"regid", "action", "contactno", "transid", "status", "lat", "long"};

	static final class Account {
		final Map<String, String> fields = new HashMap<>();
		final List<Map<String, Object>> benefactors = new ArrayList<>();
		final List<Trans> transactions = new ArrayList<>();
	}

	static final class Trans {
		final String id, regid;
		String status = "";
		final Map<String, String> info = new HashMap<>();
		final List<Map<String, String>> points = new ArrayList<>();
		Trans(String id, String regid) { this.id = id; this.regid = regid; }
	}

	record Result(String json, String outcome) {}

	record Part(String name, String filename, byte[] data) {
		String text() { return new String(data, StandardCharsets.UTF_8); }
	}

	private final File uploadDir;
	private final List<String[]> states;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Trans> transactions = new HashMap<>();
	private final List<Map<String, String>> reports = new ArrayList<>();
	private final long idBase = System.currentTimeMillis();
	private long sequence;

	private AbhayamServer(File uploadDir, List<String[]> states) {
		this.uploadDir = uploadDir;
		this.states = states;
	}

	/** Starts the stub on localhost; port 0 picks a free port (see getAddress().getPort()). */
	public static HttpServer start(int port, File uploadDir) throws IOException {
		List<String[]> states = readStates(new File("stubs/states.txt"));
		if (!uploadDir.isDirectory() && !uploadDir.mkdirs()) throw new IOException("cannot create " + uploadDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new AbhayamServer(uploadDir, states));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "abhayam-stub");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/AbhayamServer.java PORT [UPLOAD_DIR]");
			System.exit(2);
		}
		File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("abhayam-uploads").toFile();
		HttpServer server = start(Integer.parseInt(args[0]), dir);
		System.out.println("AbhayamServer listening on http://localhost:" + server.getAddress().getPort() + PREFIX
				+ " (uploads in " + dir.getAbsolutePath() + ")");
	}

	static List<String[]> readStates(File file) throws IOException {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			throw new IOException(file + " not found (run from the repo root)", e);
		}
		List<String[]> states = new ArrayList<>();
		for (String line : lines) {
			if (line.isBlank()) continue;
			int tab = line.indexOf('\t');
			if (tab < 0) throw new IOException(file + ": expected ID<TAB>Name, got: " + line);
			states.add(new String[] {line.substring(0, tab).trim(), line.substring(tab + 1).trim()});
		}
		return states;
	}

	// ---------------------------------------------------------------- dispatch

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		String op = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
		try {
			boolean upload = op.equals("upload") || op.equals("uploadsosfile");
			if (!upload && !GET_OPS.contains(op)) {
				send(ex, 404, "text/plain", "Unknown operation: " + path, method + " " + path + " -> 404");
			} else if (!method.equals(upload ? "POST" : "GET")) {
				ex.getResponseHeaders().set("Allow", upload ? "POST" : "GET");
				send(ex, 405, "text/plain", "Use " + (upload ? "POST" : "GET"), method + " " + op + " -> 405");
			} else if (upload) {
				Map<String, String> info = new LinkedHashMap<>();
				Result r = upload(op, ex.getRequestHeaders().getFirst("Content-Type"),
						ex.getRequestBody().readAllBytes(), info);
				StringBuilder log = new StringBuilder(op);
				info.forEach((k, v) -> log.append(' ').append(k).append('=').append(v));
				send(ex, 200, "application/json; charset=utf-8", r.json(), oneLine(log + " -> " + r.outcome()));
			} else {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				Result r = call(op, q);
				StringBuilder log = new StringBuilder(op);
				for (String k : LOGGED) if (q.containsKey(k)) log.append(' ').append(k).append('=').append(q.get(k));
				send(ex, 200, "application/json; charset=utf-8", r.json(), oneLine(log + " -> " + r.outcome()));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", "Bad request: " + e.getMessage(), oneLine(op + " -> 400 " + e.getMessage()));
		} catch (Exception e) {
			send(ex, 500, "text/plain", "Server error: " + e, oneLine(op + " -> 500 " + e));
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body, String log) throws IOException {
		System.out.println(log);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private synchronized Result call(String op, Map<String, String> q) {
		switch (op) {
			case "GetStates": {
				List<Object> list = new ArrayList<>();
				for (String[] s : states) list.add(obj("STATEID", s[0], "STATEDESC", s[1]));
				return new Result(wrap(op + "Result", list), states.size() + " states");
			}
			case "CheckUsername": {
				String regid = p(q, "regid");
				if (regid.isEmpty()) return answer(op, false, "Registration ID is required");
				if (accounts.containsKey(regid)) return answer(op, false, "Registration ID already exists");
				return answer(op, true, "Registration ID is available");
			}
			case "RegisterMe": return registerMe(q);
			case "LoginMe": return loginMe(q);
			case "GetPassword": {
				Account a = accounts.get(p(q, "regid"));
				boolean ok = a != null;
				String msg = ok ? "Password found" : "Registration ID not found";
				return new Result(wrap(op + "Result", List.of(obj("ContactNo", ok ? a.fields.get("contactno") : "",
						"Pwd", ok ? a.fields.get("password") : "", "Response_Bool", ok, "Response_Message", msg))),
						ok + " (" + msg + ")");
			}
			case "StakeHoldersInfo": {
				Account a = accounts.get(p(q, "regid"));
				String digits = digits(p(q, "contactno"));
				if (a == null) return answer(op, false, "Registration ID not found");
				if (digits.isEmpty()) return answer(op, false, "Contact number is required");
				if (findBenefactor(a, digits) != null) return answer(op, false, "Benefactor with this contact number already exists");
				a.benefactors.add(obj("CONTACTNAME", p(q, "contactname"), "CONTACTNO", p(q, "contactno"),
						"EMAILID", p(q, "emailid"), "ORGCONNO", p(q, "orgconno"), "TRACKMESTS", p(q, "trackmests"),
						"RELATION", p(q, "relation")));
				return answer(op, true, "Benefactor added successfully");
			}
			case "DeleteStakeHolders": {
				Account a = accounts.get(p(q, "regid"));
				if (a == null) return answer(op, false, "Registration ID not found");
				Map<String, Object> b = findBenefactor(a, digits(p(q, "contactno")));
				if (b == null) return answer(op, false, "Benefactor not found");
				a.benefactors.remove(b);
				return answer(op, true, "Benefactor deleted successfully");
			}
			case "UpdateTrackStatus": return updateTrackStatus(q);
			case "TrackPassenger":
			case "UpdateNavPoint": {
				Trans t = transactions.get(p(q, "transid"));
				String regid = p(q, "regid");
				if (t == null) return answer(op, false, "Transaction ID not found");
				if (!regid.isEmpty() && !regid.equals(t.regid)) return answer(op, false, "Transaction belongs to another account");
				t.points.add(point(q, "lat", "long", "address", "distance", "city", "destination", "mode", "status"));
				return answer(op, true, "Position recorded (" + t.points.size() + " points)");
			}
			case "TransPoints": {
				// Stand-in only: the points a transaction has recorded, to check what the app sent.
				Trans t = transactions.get(p(q, "transid"));
				if (t == null) return answer(op, false, "Transaction ID not found");
				return new Result(wrap(op + "Result", t.points), t.points.size() + " points");
			}
			case "Report": {
				// Stand-in only: an incident report's fields, to check what the app sent.
				for (Map<String, String> r : reports)
					if (r.get("reportid").equals(p(q, "reportid"))) return new Result(wrap(op + "Result", List.of(r)), "found");
				return answer(op, false, "Report ID not found");
			}
			default: throw new IllegalStateException(op);
		}
	}

	// ---------------------------------------------------------------- operations

	private Result registerMe(Map<String, String> q) {
		String op = "RegisterMe", regid = p(q, "regid"), action = p(q, "action").toUpperCase(Locale.ROOT);
		Account a = accounts.get(regid);
		if (action.equals("INSERT")) {
			if (regid.isEmpty()) return answer(op, false, "Registration ID is required");
			if (a != null) return answer(op, false, "Registration ID already exists");
			a = new Account();
			a.fields.put("regid", regid);
			for (String f : PROFILE) a.fields.put(f, p(q, f));
			accounts.put(regid, a);
			return answer(op, true, regid);
		}
		if (action.equals("UPDATE")) {
			if (a == null) return answer(op, false, "Registration ID not found");
			for (String f : PROFILE) if (!p(q, f).isEmpty()) a.fields.put(f, p(q, f));
			return answer(op, true, "Registration details updated successfully");
		}
		return answer(op, false, "Unknown action '" + p(q, "action") + "' (use INSERT or UPDATE)");
	}

	private Result loginMe(Map<String, String> q) {
		Account a = accounts.get(p(q, "regid"));
		boolean ok = a != null && a.fields.get("password").equals(p(q, "password"));
		String msg = ok ? "Login successful" : "Invalid registration ID or password";
		List<Object> reg = new ArrayList<>(), ben = new ArrayList<>(), trans = new ArrayList<>();
		if (ok) {
			Map<String, String> f = a.fields;
			reg.add(obj("ALIAS", f.get("alias"), "CITY", f.get("city"), "CONTACTNO", f.get("contactno"),
					"FULLNAME", f.get("fullname"), "GENDER", f.get("gender"), "IEMI", f.get("imei"),
					"REGID", f.get("regid"), "SPIN", f.get("password"), "STATEID", f.get("stateid")));
			ben.addAll(a.benefactors);
			for (Trans t : a.transactions) trans.add(obj("STATUS", t.status, "TRANSID", t.id));
		}
		Map<String, Object> result = obj("ResponseDtls", List.of(obj("Response_Bool", ok, "Response_Message", msg)),
				"RegistrationDtls", reg, "StakeHoldersDtls", ben, "TransHistoryDtls", trans);
		return new Result(wrap("LoginMeResult", List.of(result)), ok + " (" + msg + ")"
				+ (ok ? " " + ben.size() + " benefactors, " + trans.size() + " transactions" : ""));
	}

	private Result updateTrackStatus(Map<String, String> q) {
		String op = "UpdateTrackStatus", regid = p(q, "regid"), transid = p(q, "transid");
		Account a = accounts.get(regid);
		if (a == null) return answer(op, false, "Registration ID not found");
		Trans t;
		if (transid.isEmpty()) {
			t = new Trans(newId("TR"), regid);
			transactions.put(t.id, t);
			a.transactions.add(t);
		} else {
			t = transactions.get(transid);
			if (t == null) return answer(op, false, "Transaction ID not found");
			if (!t.regid.equals(regid)) return answer(op, false, "Transaction belongs to another account");
		}
		if (!p(q, "status").isEmpty()) t.status = p(q, "status");
		for (String k : new String[] {"city", "destination", "mode", "imei", "vehicleno", "traveltime"})
			if (!p(q, k).isEmpty()) t.info.put(k, p(q, k));
		t.points.add(point(q, "lat", "long", "address", "distance", "city", "destination", "mode", "status"));
		return answer(op, true, t.id);
	}

	private Result upload(String op, String contentType, byte[] body, Map<String, String> log) throws IOException {
		String key = op.equals("upload") ? "PostImageResult" : "uploadsosfileResult";
		List<Part> parts;
		try {
			parts = parseMultipart(contentType, body);
		} catch (IllegalArgumentException e) {
			return answer(key, false, "Expected multipart/form-data: " + e.getMessage());
		}
		Map<String, String> fields = new LinkedHashMap<>();
		Part file = null;
		for (Part part : parts) {
			if (part.filename() == null) fields.putIfAbsent(part.name(), part.text());
			else if (part.name().equals("fileContents") && !part.filename().isEmpty() && file == null) file = part;
		}
		for (String k : new String[] {"iirtype", "regid", "lat", "long", "iirdesc", "imeino"}) if (fields.containsKey(k)) log.put(k, fields.get(k));
		// An incident report may be text only; an SOS upload needs its clip.
		if (file == null && op.equals("uploadsosfile")) return answer(key, false, "No file received (fileContents part missing)");
		synchronized (this) {
			String name = "";
			if (file != null) {
				name = safeName(file.filename());
				if (name.isEmpty()) name = newId("FILE");
				Files.write(new File(uploadDir, name).toPath(), file.data());
				log.put("file", name + " (" + file.data().length + " bytes)");
				if (op.equals("uploadsosfile")) return answer(key, true, "Received " + name);
			}
			String id = newId("IIR");
			fields.put("reportid", id);
			fields.put("file", name);
			reports.add(fields);
			return answer(key, true, id);
		}
	}

	// ---------------------------------------------------------------- helpers

	private Result answer(String op, boolean ok, String msg) {
		String key = op.endsWith("Result") ? op : op + "Result";
		return new Result(wrap(key, List.of(obj("Response_Bool", ok, "Response_Message", msg))), ok + " (" + msg + ")");
	}

	private String newId(String prefix) {
		return prefix + (idBase + ++sequence);
	}

	private static Map<String, Object> findBenefactor(Account a, String digits) {
		if (digits.isEmpty()) return null;
		for (Map<String, Object> b : a.benefactors) if (digits(b.get("CONTACTNO").toString()).equals(digits)) return b;
		return null;
	}

	private static Map<String, String> point(Map<String, String> q, String... keys) {
		Map<String, String> point = new LinkedHashMap<>();
		for (String k : keys) if (q.containsKey(k)) point.put(k, q.get(k));
		point.put("time", String.valueOf(System.currentTimeMillis()));
		return point;
	}

	static String digits(String s) { return s.replaceAll("\\D", ""); }

	static String p(Map<String, String> q, String name) { return q.getOrDefault(name, ""); }

	static String oneLine(String s) { return s.replaceAll("[\\r\\n]+", " "); }

	/** Last path segment, without control characters, ':' or a bare "." / "..". */
	static String safeName(String filename) {
		String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1)
				.replaceAll("[\\x00-\\x1f\\x7f:]", "_").trim();
		return name.equals(".") || name.equals("..") ? "" : name;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** Parses a multipart/form-data body; text parts have filename null. */
	static List<Part> parseMultipart(String contentType, byte[] body) {
		Matcher m = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType == null ? "" : contentType);
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find())
			throw new IllegalArgumentException("no multipart/form-data boundary in Content-Type " + contentType);
		byte[] delim = ("\r\n--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
		List<Part> parts = new ArrayList<>();
		// The first delimiter may start the body without a preceding CRLF.
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		int next = pos < 0 ? -1 : pos + delim.length - 2;
		while (next >= 0 && next + 1 < body.length && !(body[next] == '-' && body[next + 1] == '-')) {
			int lineEnd = indexOf(body, crlf, next), headerEnd = lineEnd < 0 ? -1 : indexOf(body, blank, lineEnd);
			if (headerEnd < 0) break;
			String headers = new String(body, lineEnd + 2, Math.max(0, headerEnd - lineEnd - 2), StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4, dataEnd = indexOf(body, delim, dataStart);
			if (dataEnd < 0) throw new IllegalArgumentException("unterminated multipart body");
			String name = null, filename = null;
			for (String h : headers.split("\r\n")) {
				if (!h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
				name = param(h, "name");
				filename = param(h, "filename");
			}
			if (name != null) parts.add(new Part(name, filename, Arrays.copyOfRange(body, dataStart, dataEnd)));
			next = dataEnd + delim.length;
		}
		return parts;
	}

	private static String param(String header, String key) {
		Matcher m = Pattern.compile("(?i)[:;]\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- JSON output

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	static String wrap(String key, List<?> items) {
		return json(obj(key, items));
	}

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Boolean || o instanceof Number) return o.toString();
		if (o instanceof Map<?, ?> map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			map.forEach((k, v) -> j.add(quote(k.toString()) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof Collection<?> list) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object v : list) j.add(json(v));
			return j.toString();
		}
		return quote(o.toString());
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
