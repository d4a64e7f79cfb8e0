/*
 * Asynchronous result carrying a T on success, or an error code and message.
 */
package com.easemob;

public interface EMValueCallBack<T> {
	void onSuccess(T value);

	void onError(int error, String errorMsg);
}
