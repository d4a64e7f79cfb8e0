package com.easemob.chat.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

public class HttpResponse {
	private final HttpURLConnection connection;

	HttpResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	public long getContentLength() {
		return connection.getContentLengthLong();
	}

	/** The body of a 2xx reply, or the error body of another. */
	public InputStream getInputStream() throws IOException {
		return getStatusCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	/** Appends the body, read as UTF-8, to the buffer. */
	public void read(StringBuffer buffer) throws IOException {
		InputStream in = getInputStream();
		if (in == null) {
			return;
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] chars = new char[4096];
		int n;
		while ((n = reader.read(chars)) > 0) {
			buffer.append(chars, 0, n);
		}
		reader.close();
	}
}
