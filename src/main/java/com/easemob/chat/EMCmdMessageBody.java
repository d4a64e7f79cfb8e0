/*
 * A message body that carries just an action string, which stays public and mutable.
 */
package com.easemob.chat;

public class EMCmdMessageBody extends MessageBody {
	public String action;

	public EMCmdMessageBody(String action) {
		this.action = action;
	}
}
