package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the update server behind Constants.API_URL, on 127.0.0.1: it answers the app's
 * method=check from the release it holds and the versionCode the app sends, and serves the files
 * it offers (/app.apk, /watchapp.pbw). Point the app at it with the system property api.url.
 */
public class UpdateServer {
	public final String url;
	private final HttpServer server;

	public UpdateServer(final int versionCode, final String versionName, final String notes, final byte[] apk,
			final String watchAppVersion, final String watchAppNotes, final byte[] watchApp) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		server.createContext("/api.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
				if (!"check".equals(params.get("method"))) {
					answer(exchange, 400, "unknown method".getBytes());
					return;
				}
				Map<String, Object> json = new HashMap<String, Object>();
				json.put("update", versionCode > Integer.parseInt(params.get("versionCode")) ? 1 : 0);
				json.put("update_ver", versionName);
				json.put("update_notes", notes);
				json.put("update_url", url + "/app.apk");
				json.put("update_md5", md5);
				json.put("watchapp_update", watchApp != null ? 1 : 0);
				json.put("watchapp_update_ver", watchAppVersion);
				json.put("watchapp_update_notes", watchAppNotes);
				json.put("watchapp_update_url", url + "/watchapp.pbw");
				answer(exchange, 200, new JSONObject(json).toString().getBytes("UTF-8"));
			}
		});
		serve("/app.apk", apk);
		serve("/watchapp.pbw", watchApp);
		server.start();
	}

	private void serve(String path, final byte[] file) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, file != null ? 200 : 404, file != null ? file : new byte[0]);
			}
		});
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
