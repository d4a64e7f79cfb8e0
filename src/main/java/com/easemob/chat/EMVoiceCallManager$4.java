package com.easemob.chat;

/**
 * Runs answerCall on its own thread; a null receiver makes this a no-op.
 */
class EMVoiceCallManager$4 extends Thread {
	final EMVoiceCallManager manager;
	private final EMReceiverJingleSession receiver;

	EMVoiceCallManager$4(EMVoiceCallManager paramEMVoiceCallManager,
			EMReceiverJingleSession receiver) {
		this.manager = paramEMVoiceCallManager;
		this.receiver = receiver;
	}

	public void run() {
		if (this.receiver != null)
			this.receiver.answerCall();
	}
}
