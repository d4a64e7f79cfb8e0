package com.easemob.chat;

class EMVoiceCallManager$9 extends Thread {
   final EMVoiceCallManager manager;

   EMVoiceCallManager$9(EMVoiceCallManager manager) {
      super();
      this.manager = manager;
   }

   /**
    * Ends the current session if one exists; otherwise does nothing. The session is read once,
    * as the delegate may clear it on another thread.
    */
   public void run() {
      EMCallSession session = EMVoiceCallManager._access$400(this.manager);
      if(session != null) {
         session.endCall();
      }

   }
}
