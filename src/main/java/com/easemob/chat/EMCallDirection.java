/*
 * Which side placed a voice call; the caller's session reports OUTGOING.
 */
package com.easemob.chat;

public enum EMCallDirection {
	OUTGOING, INCOMING
}
