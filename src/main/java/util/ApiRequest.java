/*
 * Builds a query string from the caller's pairs plus the installed versionCode and fetches it on a
 * new thread with HttpURLConnection. The body is parsed as a JSON object, and either the object or
 * an error goes back to the listener through a main-looper Handler.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norbetia.cn.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * GETs the API with the given params and the app's versionCode, off the main thread. The system
 * property api.url names another API than Constants.API_URL.
 */
public class ApiRequest {
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ApiRequest(Context context) {
		this.context = context;
	}

	public void get(List<NameValuePair> params, final ApiRequestListener listener) {
		// The caller's list is copied, so adding versionCode never alters it; if the package
		// lookup throws, the request goes out without versionCode.
		final List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			all.add(new BasicNameValuePair("versionCode", String.valueOf(versionCode)));
		} catch (Exception e) {
		}

		new Thread(new Runnable() {
			public void run() {
				int code = 0;
				try {
					StringBuilder query = new StringBuilder();
					for (NameValuePair pair : all) {
						// The first pair starts with ? and later ones with &, and each name and
						// value is URL-encoded as UTF-8; e.g. q="a b" and versionCode 7 give
						// ?q=a+b&versionCode=7.
						query.append(query.length() == 0 ? "?" : "&");
						query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
								.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
					URL url = new URL(System.getProperty("api.url", Constants.API_URL) + query);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + code);
					}
					final JSONObject data = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
					handler.post(new Runnable() {
						public void run() {
							listener.onData(data);
						}
					});
				} catch (final Exception e) {
					// The code is 0 when the request fails before any response arrives. A non-200
					// answer reports its status, e.g. onError(404, "java.lang.Exception: HTTP
					// 404"), and a body that is not JSON reports 200.
					final int no = code;
					handler.post(new Runnable() {
						public void run() {
							listener.onError(no, e.toString());
						}
					});
				}
			}
		}).start();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read returns -1 at end of stream, then closes the stream; the whole body is
		// held in memory.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
