package com.easemob.chat;

class EMVoiceCallManager$9 extends Thread {
   final EMVoiceCallManager manager;

   EMVoiceCallManager$9(EMVoiceCallManager manager) {
      super();
      this.manager = manager;
   }

   /**
    * Ends the current session if one exists; otherwise does nothing.
    */
   public void run() {
      if(EMVoiceCallManager._access$400(this.manager) != null) {
         EMVoiceCallManager._access$400(this.manager).endCall();
      }

   }
}
