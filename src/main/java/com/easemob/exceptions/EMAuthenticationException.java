/*
 * An EaseMobException subtype that differs only by its type; the message is passed through.
 */
package com.easemob.exceptions;

public class EMAuthenticationException extends EaseMobException {
	public EMAuthenticationException(String message) {
		super(message);
	}
}
