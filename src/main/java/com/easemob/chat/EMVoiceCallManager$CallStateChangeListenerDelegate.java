package com.easemob.chat;

import com.easemob.util.EMLog;

/**
 * Wraps the user's listener: it logs each change, cancels the pending timeout on accept or
 * disconnect, then forwards the change.
 */
class EMVoiceCallManager$CallStateChangeListenerDelegate implements EMCallStateChangeListener {
   final EMVoiceCallManager this$0;

   private EMVoiceCallManager$CallStateChangeListenerDelegate(EMVoiceCallManager manager) {
      this.this$0 = manager;
   }

   // Accessor constructor used by the enclosing manager.
   EMVoiceCallManager$CallStateChangeListenerDelegate(EMVoiceCallManager manager, EMVoiceCallManager$1 unused) {
      this(manager);
   }

   public void onCallStateChanged(CallState callState, CallError callError) {
      String tag = EMVoiceCallManager._access$1000();
      StringBuilder builder = new StringBuilder("onCallStateChanged with callState = ");
      String stateText = String.valueOf(callState);
      StringBuilder withState = builder.append(stateText).append(" callError = ");
      String errorText = String.valueOf(callError);
      String message = withState.append(errorText).toString();
      EMLog.d(tag, message);
      if(callState == CallState.ACCEPTED) {
         // Once a call is accepted, the pending timeout is cancelled so it cannot end a live call.
         EMVoiceCallManager._access$1100(this.this$0).cancel();
      }

      if(callState == CallState.DISCONNNECTED) {
         // The session is cleared before the user's listener runs, so the listener already sees no
         // current session.
         EMVoiceCallManager._access$402(this.this$0, null);
         EMVoiceCallManager._access$1100(this.this$0).cancel();
      }

      // The user's listener is optional; with none set, state changes are only logged.
      if(EMVoiceCallManager._access$1200(this.this$0) != null) {
         EMVoiceCallManager._access$1200(this.this$0).onCallStateChanged(callState, callError);
      }

   }
}
