/*
 * Fetches a URL's body as bytes with GET, adding URL-encoded query parameters and retrying the
 * whole request up to a given number of times.
 */
package com.zentavex.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Http服务：取得网络资源的字节
 */
public class HttpService {
	private static final int TIMEOUT = 10000;

	/**
	 * 以GET方式取得path的内容，params不为空时作为查询参数附加；tries为尝试次数
	 */
	public byte[] getBytes(String path, Map<String, String> params, int tries) throws IOException {
		StringBuilder url = new StringBuilder(path);
		if (params != null) {
			// Begins with '&' when the path already has a query: "a?x=1" with {k: "v w"} becomes
			// "a?x=1&k=v+w", as URLEncoder writes a space as '+'.
			char sep = path.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, String> e : params.entrySet()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		}
		IOException last = null;
		// Every IOException, including a non-200 reply, uses up one try; the last one is rethrown.
		for (int i = 0; i < tries; i++) {
			try {
				return read(new URL(url.toString()));
			} catch (IOException e) {
				last = e;
			}
		}
		// tries of 0 or less never sends a request and throws "no try".
		throw last != null ? last : new IOException("no try");
	}

	private byte[] read(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// Any status other than 200 fails, even other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// finally disconnects on success and on failure alike.
			conn.disconnect();
		}
	}
}
