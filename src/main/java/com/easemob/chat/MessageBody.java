/*
 * An empty base type for message bodies; subclasses hold the content.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
