package com.easemob.chat;

/**
 * An app's cipher for text bodies sent and received over IM.
 */
public interface EncryptProvider {
	String encrypt(String text, String toUsername);

	String decrypt(String text, String fromUsername);
}
