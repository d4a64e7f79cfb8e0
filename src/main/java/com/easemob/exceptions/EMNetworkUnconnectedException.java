/*
 * An EaseMobException subtype that differs only by its type; the message is passed through.
 */
package com.easemob.exceptions;

public class EMNetworkUnconnectedException extends EaseMobException {
	public EMNetworkUnconnectedException(String message) {
		super(message);
	}
}
