/*
 * An EaseMobException subtype that differs only by its type; the message is passed through.
 */
package com.easemob.exceptions;

public class EMServiceNotReadyException extends EaseMobException {
	public EMServiceNotReadyException(String message) {
		super(message);
	}
}
