package com.easemob.chat;

/**
 * Runs rejectCall on its own thread; a null receiver makes this a no-op.
 */
class EMVoiceCallManager$5 extends Thread {
	final EMVoiceCallManager manager;
	private final EMReceiverJingleSession receiver;

	EMVoiceCallManager$5(EMVoiceCallManager paramEMVoiceCallManager,
			EMReceiverJingleSession receiver) {
		this.manager = paramEMVoiceCallManager;
		this.receiver = receiver;
	}

	public void run() {
		if (this.receiver != null)
			this.receiver.rejectCall();
	}
}
