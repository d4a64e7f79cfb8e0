package com.easemob.chat;

/**
 * A user of the IM service, known by his SDK user name.
 */
public class EMContact {
	protected String username;

	public EMContact(String username) {
		this.username = username;
	}
}
