// Replacement for the app's own HTTP backend (not the original server): a plain JDK HTTP server that
// answers every action the app calls at /api/<action>, keeps what the app creates in memory (Store) and
// serves uploaded and seeded files at /img/m/<name>, /img/o/<name> and /files/<name>.
// seed.json beside this file holds only what no screen can create. See the README.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class FoxBackend {

	/** The port of url_webroot (http://localhost:8765/api/). */
	public static final int DEFAULT_PORT = 8765;

	interface Action {
		Object run(Req r) throws Exception;
	}

	/** One request: query and form fields in p, and the uploaded file of a multipart body. */
	static class Req {
		final Map<String, String> p = new HashMap<String, String>();
		String fileName = "";
		byte[] file;

		boolean has(String key) {
			return p.containsKey(key) && p.get(key).length() > 0;
		}

		String s(String key) {
			return p.containsKey(key) ? p.get(key) : "";
		}

		int i(String key) {
			return Integer.parseInt(s(key).trim());
		}

		double d(String key) {
			return has(key) ? Double.parseDouble(s(key).trim()) : 0;
		}
	}

	private static FoxBackend shared;

	public final Store store;
	public final int port;
	private final HttpServer server;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	private FoxBackend(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		store = new Store(this, readSeed());
		new AccountActions(this).register(actions);
		new CircleActions(this).register(actions);
		new DripActions(this).register(actions);
		new MineActions(this).register(actions);
		new ModelActions(this).register(actions);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("backend: listening on http://localhost:" + port + "/api/");
	}

	/** Starts a new server on the given port and returns it running. */
	public static FoxBackend start(int port) throws IOException {
		return new FoxBackend(port);
	}

	/**
	 * The server on 8765 shared by every test class of one JVM: started on the first call, returned
	 * by the later ones. Returns null when the port is already served from outside this class
	 * (another class loader or process); the app then talks to that server.
	 */
	public static synchronized FoxBackend startOnce() throws IOException {
		if (shared == null) {
			try {
				shared = start(DEFAULT_PORT);
			} catch (BindException e) {
				System.out.println("backend: port " + DEFAULT_PORT + " is already served");
			}
		}
		return shared;
	}

	public void stop() {
		server.stop(0);
		synchronized (FoxBackend.class) {
			if (shared == this) {
				shared = null;
			}
		}
	}

	/** Runs the server until the process ends: port from the first argument or -Dbackend.port. */
	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("backend.port", DEFAULT_PORT);
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		start(port);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String lower = path.toLowerCase();
			if (path.startsWith("/api/")) {
				Req r = readRequest(ex);
				Action action = actions.get(path.substring(5));
				if (action == null) {
					send(ex, 404, "application/json; charset=utf-8", json(fail("no such action")).getBytes(StandardCharsets.UTF_8));
					return;
				}
				Object reply;
				synchronized (store) {
					reply = action.run(r);
				}
				System.out.println("backend: " + ex.getRequestMethod() + " " + path.substring(5));
				send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
			} else if (lower.startsWith("/img/m/") || lower.startsWith("/img/o/")) {
				byte[] bytes = image(lower.substring(7));
				send(ex, bytes == null ? 404 : 200, "image/png", bytes == null ? new byte[0] : bytes);
			} else if (lower.startsWith("/files/")) {
				Object text = ((Map<?, ?>) store.seed.get("files")).get(path.substring(7));
				byte[] bytes = text == null ? new byte[0] : text.toString().getBytes(StandardCharsets.UTF_8);
				send(ex, text == null ? 404 : 200, lower.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", bytes);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Req readRequest(HttpExchange ex) throws IOException {
		Req r = new Req();
		readForm(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
			readMultipart(body, boundary, r);
		} else if (body.length > 0) {
			readForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
		return r;
	}

	/** a=1&b=2, URL-decoded; the app sends GET queries raw, so a value that will not decode stays as it is. */
	private static void readForm(String text, Map<String, String> into) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() == 0) {
				continue;
			}
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Every part: a file part fills fileName and file, any other part becomes a field. */
	private static void readMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, headEnd + 4);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2;
			byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			String name = headerValue(head, "name");
			String fileName = headerValue(head, "filename");
			if (fileName != null) {
				r.fileName = fileName;
				r.file = content;
			} else if (name != null) {
				r.p.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static String headerValue(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** An uploaded file by its lower-case name, else a generated image for a name the seed uses. */
	private byte[] image(String name) {
		synchronized (store) {
			byte[] bytes = store.files.get(name);
			if (bytes == null && store.seedImages.contains(name)) {
				bytes = png(name.hashCode() & 0xffffff);
			}
			return bytes;
		}
	}

	/** A 32x32 PNG of one colour. */
	static byte[] png(int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < 32; y++) {
				raw.write(0);
				for (int x = 0; x < 32; x++) {
					raw.write(rgb >> 16 & 255);
					raw.write(rgb >> 8 & 255);
					raw.write(rgb & 255);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(z);
			d.write(raw.toByteArray());
			d.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** seed.json: beside this class on the class path, else under stubs/server/backend of the working folder. */
	private static Map<String, Object> readSeed() throws IOException {
		InputStream in = FoxBackend.class.getResourceAsStream("seed.json");
		byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(new File("stubs/server/backend/seed.json").toPath());
		if (in != null) {
			in.close();
		}
		return map(parse(new String(bytes, StandardCharsets.UTF_8)));
	}

	// ---------------------------------------------------------------- replies and URLs

	String url(String path) {
		return "http://localhost:" + port + path;
	}

	/** The served URL of a file the app names and uploads, or "" for no name. */
	String img(String name) {
		return name == null || name.length() == 0 ? "" : url("/img/m/" + name.toLowerCase());
	}

	static Map<String, Object> ok(Object data) {
		return obj("hasValue", "true", "data", data);
	}

	static Map<String, Object> ok() {
		return ok(obj());
	}

	/** A paged list: recordCount sits beside data. */
	static Map<String, Object> ok(Object data, int recordCount) {
		return obj("hasValue", "true", "data", data, "recordCount", recordCount);
	}

	static Map<String, Object> fail(String msg) {
		return obj("hasValue", "false", "data", obj("msg", msg));
	}

	/** The failure of the model actions: data is the message itself. */
	static Map<String, Object> failText(String msg) {
		return obj("hasValue", "false", "data", msg);
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** One page of a list, pageIndex counted from 1. */
	static <T> List<T> page(List<T> all, Req r) {
		int index = r.has("pageIndex") ? r.i("pageIndex") : 1;
		int size = r.has("pageSize") ? r.i("pageSize") : 20;
		int from = Math.min(all.size(), Math.max(0, (index - 1) * size));
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static String flag(boolean b) {
		return b ? "true" : "false";
	}

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	// ---------------------------------------------------------------- JSON

	/** Writes Map, Collection, String, Number and Boolean; null is written as "" (the app reads every key). */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			quote(sb, o == null ? "" : o.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Reads JSON into LinkedHashMap, ArrayList, String, Integer/Long/Double, Boolean and null. */
	static Object parse(String text) {
		int[] at = { 0 };
		return value(text, at);
	}

	private static Object value(String t, int[] at) {
		skip(t, at);
		char c = t.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			at[0]++;
			skip(t, at);
			if (t.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			while (true) {
				skip(t, at);
				String key = (String) value(t, at);
				skip(t, at);
				at[0]++; // ':'
				m.put(key, value(t, at));
				skip(t, at);
				if (t.charAt(at[0]++) == '}') {
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			at[0]++;
			skip(t, at);
			if (t.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(t, at));
				skip(t, at);
				if (t.charAt(at[0]++) == ']') {
					return l;
				}
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			at[0]++;
			while (t.charAt(at[0]) != '"') {
				char ch = t.charAt(at[0]++);
				if (ch == '\\') {
					char esc = t.charAt(at[0]++);
					if (esc == 'u') {
						sb.append((char) Integer.parseInt(t.substring(at[0], at[0] + 4), 16));
						at[0] += 4;
					} else {
						sb.append(esc == 'n' ? '\n' : esc == 't' ? '\t' : esc == 'r' ? '\r' : esc == 'b' ? '\b' : esc == 'f' ? '\f' : esc);
					}
				} else {
					sb.append(ch);
				}
			}
			at[0]++;
			return sb.toString();
		}
		int start = at[0];
		while (at[0] < t.length() && ",}] \t\r\n".indexOf(t.charAt(at[0])) < 0) {
			at[0]++;
		}
		String word = t.substring(start, at[0]);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		if (word.equals("null")) {
			return null;
		}
		if (word.contains(".") || word.contains("e") || word.contains("E")) {
			return Double.valueOf(word);
		}
		long n = Long.parseLong(word);
		if (n == (int) n) {
			return Integer.valueOf((int) n);
		}
		return Long.valueOf(n);
	}

	private static void skip(String t, int[] at) {
		while (at[0] < t.length() && Character.isWhitespace(t.charAt(at[0]))) {
			at[0]++;
		}
	}
}
