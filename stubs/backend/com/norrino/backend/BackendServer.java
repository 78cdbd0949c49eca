package com.norrino.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Norrino backend: the PHP services that the app posts to at the hosts written into its code
 * (server.example, backend.example, api.example, signup-server.example and others), which cannot be reached here.
 * A small HTTP server on 127.0.0.1 (JDK only) that decodes the app's multipart/form-data POSTs, routes them by the
 * URL's path (each area's paths are in their own class, e.g. Account) and answers from what it holds in memory.
 * Uploaded files are kept and served back at GET /files/&lt;id&gt;.jpg.
 * The app is pointed at it with the system property norrino.server (e.g. http://127.0.0.1:8080).
 * On its own: java -cp target/test-classes com.norrino.backend.BackendServer 8080
 */
public class BackendServer {

	/** Answers one path: the JSON text of the reply. */
	public interface Route {
		String answer(Request q);
	}

	/** Answers one path for the signed-in user of the request's token. */
	public interface UserRoute {
		String answer(Request q, User u);
	}

	/** A decoded request: text parts as strings, file parts as bytes, and the server's own base URL. */
	public static class Request {
		public final String base;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Request(HttpExchange x, byte[] body) {
			base = "http://" + x.getRequestHeaders().getFirst("Host");
			String type = x.getRequestHeaders().getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			if (b < 0)
				return;
			String boundary = type.substring(b + 9).split(";")[0].replace("\"", "");
			byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			for (int at = indexOf(data, delimiter, 0), next; at >= 0; at = next) {
				int start = at + delimiter.length + 2;
				next = indexOf(data, delimiter, start);
				if (next < 0)
					break;
				int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
				if (param(head, "filename") != null)
					files.put(param(head, "name"), content);
				else
					fields.put(param(head, "name"), new String(content, StandardCharsets.UTF_8));
			}
		}

		/** A text field, "" when it was not sent. */
		public String get(String name) {
			String value = fields.get(name);
			return value == null ? "" : value;
		}

		static String param(String head, String key) {
			int i = head.indexOf("; " + key + "=\"");
			return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
		}

		static int indexOf(byte[] data, byte[] part, int from) {
			outer: for (int i = from; i <= data.length - part.length; i++) {
				for (int j = 0; j < part.length; j++)
					if (data[i + j] != part[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}

	/** The error code of a request whose token is unknown (signed out or never issued). */
	public static final String BAD_TOKEN = "100007";

	public final Map<String, Route> routes = new HashMap<String, Route>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, User> tokens = new HashMap<String, User>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;

	public BackendServer() {
		Account.routes(this);
		Settings.routes(this);
		MainScreen.routes(this);
		Notifications.routes(this);
		Trophies.routes(this);
		Feeds.routes(this);
		Albums.routes(this);
		Calendar.routes(this);
		Messages.routes(this);
		Friends.routes(this);
		Maps.routes(this);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The port listened on (useful after start(0)). */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BackendServer backend = new BackendServer();
		backend.start(Integer.parseInt(args[0]));
		System.out.println("Norrino backend stand-in on http://127.0.0.1:" + backend.port());
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] reply;
		try {
			if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				reply = files.get(path.substring(7));
				type = URLConnection.guessContentTypeFromName(path);
			} else if (routes.containsKey(path)) {
				reply = routes.get(path).answer(new Request(x, body)).getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				reply = ("No such path: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			reply = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, reply.length);
		x.getResponseBody().write(reply);
		x.close();
	}

	/** Keeps the file part (if sent) and returns the URL it is served at, else null. */
	public String saveFile(Request q, String part) {
		if (!q.files.containsKey(part))
			return null;
		String name = (files.size() + 1) + ".jpg";
		files.put(name, q.files.get(part));
		return q.base + "/files/" + name;
	}

	/** Routes a path that needs a signed-in user: the token is read from tokenField; an unknown one gets BAD_TOKEN. */
	public void signedIn(String path, String tokenField, UserRoute route) {
		routes.put(path, q -> {
			User u = user(q.get(tokenField));
			return u == null ? error(BAD_TOKEN) : route.answer(q, u);
		});
	}

	/** The signed-in user of a token, or null. */
	public User user(String token) {
		return tokens.get(token);
	}

	/** The user of a uid sent as text, or null. */
	public User userById(String uid) {
		for (User user : users.values())
			if (String.valueOf(user.uid).equals(uid))
				return user;
		return null;
	}

	/** The user whose email or username this is (case ignored), or null; e.g. for a test to read a reset code. */
	public synchronized User userByName(String name) {
		for (User user : users.values())
			if (user.email.equalsIgnoreCase(name.trim()) || user.username.equalsIgnoreCase(name.trim()))
				return user;
		return null;
	}

	public String newToken(User user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		return token;
	}

	public static String error(String code) {
		return new Json().put("message", "error").put("error", code).toString();
	}
}
