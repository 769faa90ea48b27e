/*
 * Sends one JSON HTTP request and returns its status code and body text as an HttpResponse2. The
 * short overload passes a null body; the long one sets JSON headers and timeouts, serializes any
 * body with ResultSerializer and writes it, then waits for the status and reads the reply.
 */
package com.alvonia.insight.net;

import android.util.Log;

import com.alvonia.insight.util.ResultSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpHelper {

	private static final String TAG = "b";

	public static enum HttpMethod {
		POST, GET, PUT, DELETE
	}
	
	public static HttpResponse2 request(HttpMethod method, String targetUrl)
			throws IOException {
		return HttpHelper.request(method, targetUrl, null);
	}

	public static HttpResponse2 request(HttpMethod method, String targetUrl,
			Object body) throws IOException {

		HttpResponse2 result = new HttpResponse2();

		URL url = new URL(targetUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method.toString());

		connection.setRequestProperty("Content-Type",
				"application/json; charset=UTF-8");
		connection.setRequestProperty("Accept", "application/json");

		// Both limits are in milliseconds, so connecting and each read may take up to 10 seconds.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);

		if (body != null) {
			// A body with GET or DELETE is rejected before anything is sent.
			if (method.equals(HttpMethod.GET) || method.equals(HttpMethod.DELETE)) {
				throw new IOException ("GET and DELETE does not support a body");
			} else {
				connection.setDoOutput(true);
				String jsonString = ResultSerializer.serialize(body);
				OutputStream wr = connection.getOutputStream();
				wr.write(jsonString.getBytes());
				wr.flush();
				wr.close();
			}
		}


		int responseCode = connection.getResponseCode();
		result.statusCode = responseCode;
		StringBuilder content = new StringBuilder();

		// For error statuses getInputStream throws, so the body stays empty while the status code
		// is still returned.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			String inputLine;

			// readLine drops line terminators, so a multi-line reply is joined into one line.
			while ((inputLine = in.readLine()) != null) {
				content.append(inputLine);
			}
			in.close();
		} catch (Exception ex) {
			Log.e(TAG, "read content: " + ex.getMessage());
		}

		connection.disconnect();

		result.body = content.toString();
		return result;
	}

}
