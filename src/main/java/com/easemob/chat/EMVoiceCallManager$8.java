package com.easemob.chat;

class EMVoiceCallManager$8 extends Thread {
   final EMVoiceCallManager manager;

   EMVoiceCallManager$8(EMVoiceCallManager manager) {
      super();
      this.manager = manager;
   }

   /**
    * Reports DISCONNNECTED with ERROR_NONE; the listener from _access$100 is not null-checked, so
    * it must be set.
    */
   public void run() {
      EMCallStateChangeListener cListener = EMVoiceCallManager._access$100(this.manager);
      cListener.onCallStateChanged(EMCallStateChangeListener.CallState.DISCONNNECTED, EMCallStateChangeListener.CallError.ERROR_NONE);
   }
}
