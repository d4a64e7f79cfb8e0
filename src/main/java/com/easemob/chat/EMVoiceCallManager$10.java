package com.easemob.chat;

import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.easemob.util.EMLog;

import org.jivesoftware.smack.XMPPConnection;

class EMVoiceCallManager$10 implements EMConnectionListener {
   final EMVoiceCallManager manager;

   EMVoiceCallManager$10(EMVoiceCallManager manager) {
      this.manager = manager;
   }

   /**
    * Removes the old packet listener from the current connection, clears the field even when no
    * connection exists, then calls _access$600.
    */
   public void onConnected() {
      try {
         XMPPConnection connection = EMSessionManager.getInstance().getConnection();
         if(connection != null && EMVoiceCallManager._access$500(this.manager) != null) {
            connection.removePacketListener(EMVoiceCallManager._access$500(this.manager));
         }

         EMVoiceCallManager._access$502(this.manager, null);
         EMVoiceCallManager._access$600(this.manager);
      } catch (EMServiceNotReadyException e) {
         e.printStackTrace();
         EMLog.w(EMVoiceCallManager._access$700(), e.getMessage());
      }

   }

   public void onDisconnected(int error) {
      if(EMVoiceCallManager._access$400(this.manager) != null) {
         ;
      }

   }
}
