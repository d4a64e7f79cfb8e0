/*
 * One published event: its kind plus the data that goes with it.
 */
package com.easemob;

public class EMNotifierEvent {
	public enum Event {
		EventNewMessage, EventNewCMDMessage, EventReadAck, EventDeliveryAck, EventOfflineMessage,
		EventConversationListChanged, EventMessageChanged, EventLogout
	}

	private Event event;
	/**
	 * Depends on the kind: an EMMessage, a list of offline messages, an ack's packet id, or null
	 * on logout.
	 */
	private Object data;

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public Object getData() {
		return data;
	}

	public void setEventData(Object data) {
		this.data = data;
	}
}
