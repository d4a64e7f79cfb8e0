/*
 * Holds how many messages one load takes: 20 unless a caller sets another number.
 */
package com.easemob.chat;

public class EMChatOptions {
	private int numberOfMessagesLoaded = 20;

	public int getNumberOfMessagesLoaded() {
		return numberOfMessagesLoaded;
	}

	public void setNumberOfMessagesLoaded(int number) {
		this.numberOfMessagesLoaded = number;
	}
}
