package com.easemob.chat.http;

import android.content.Context;

/**
 * A plain HTTP client over HttpURLConnection; each get or post starts one request.
 */
public class HttpClient {
	int connectTimeout = 20000;
	int readTimeout = 20000;

	public HttpClient(Context context) {
	}

	public void setConnectTimeout(int millis) {
		this.connectTimeout = millis;
	}

	public void setReadTimeout(int millis) {
		this.readTimeout = millis;
	}

	public HttpRequestBuilder get(String url) {
		return new HttpRequestBuilder(this, "GET", url);
	}

	public HttpRequestBuilder post(String url) {
		return new HttpRequestBuilder(this, "POST", url);
	}
}
