/*
 * Gathers the method, URL, headers, query and an optional body for one HttpURLConnection request,
 * with each setter returning this for chaining. execute opens the connection with the client's
 * timeouts, writes the body if there is one, and passes the connection to HttpResponse before it
 * has been read.
 */
package com.easemob.chat.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: headers, query parameters and a body, sent by execute.
 */
public class HttpRequestBuilder {
	private final HttpClient client;
	private final String method;
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Parameters are joined with "&" in the order they were added, e.g. "a=1&b=2".
	 */
	private final StringBuilder query = new StringBuilder();
	private byte[] content;

	HttpRequestBuilder(HttpClient client, String method, String url) {
		this.client = client;
		this.method = method;
		this.url = url;
	}

	public HttpRequestBuilder header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** A query parameter, URL-encoded; a null value is sent empty. */
	public HttpRequestBuilder param(String name, String value) {
		try {
			// For example, param("q", "a b") followed by param("x", null) gives "q=a+b&x=".
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (IOException e) {
			// UTF-8 is supported on every Java platform, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		return this;
	}

	public HttpRequestBuilder content(byte[] content, String contentType) {
		this.content = content;
		// This replaces any Content-Type set earlier through header, and a later header call can
		// replace it in turn.
		headers.put("Content-Type", contentType);
		return this;
	}

	public HttpResponse execute() throws IOException {
		String target = url;
		if (query.length() > 0) {
			target += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		connection.setConnectTimeout(client.connectTimeout);
		connection.setReadTimeout(client.readTimeout);
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		// Output is turned on only when there is a body, so a request without content sends none.
		if (content != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(content);
			out.close();
		}
		// Nothing has been read yet; HttpResponse asks the connection for the status when it first
		// needs it.
		return new HttpResponse(connection);
	}
}
