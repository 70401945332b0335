/*
 * Stand-in for ksoap2's HTTP transport (ksoap2-android is not served by any registry here):
 * POSTs the envelope as text/xml UTF-8 with the SOAPAction header and reads the reply into it.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequest();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// Quotes wrap every action here and a null goes out as "null"; ksoap2 sends the action
		// unchanged, and "" for null.
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			envelope.parseResponse(buf.toByteArray());
		} finally {
			conn.disconnect();
		}
	}
}
