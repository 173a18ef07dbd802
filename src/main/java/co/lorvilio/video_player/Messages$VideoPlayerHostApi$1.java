package co.lorvilio.video_player;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Messages$VideoPlayerHostApi$1 implements Messages.Result<String> {
   // $FF: synthetic field
   final ArrayList val$wrapped;
   // $FF: synthetic field
   final BasicMessageChannel.Reply val$reply;

   Messages$VideoPlayerHostApi$1(ArrayList wrapped, BasicMessageChannel.Reply reply) {
      this.val$wrapped = wrapped;
      this.val$reply = reply;
   }

   @Override
   public void success(String result) {
      // The result is put at index 0, ahead of anything already in wrapped, before the reply is
      // sent.
      this.val$wrapped.add(0, result);
      this.val$reply.reply(this.val$wrapped);
   }

   @Override
   public void error(Throwable error) {
      // Replies with a new list from wrapError. wrapped is not used.
      ArrayList wrappedError = Messages.wrapError(error);
      this.val$reply.reply(wrappedError);
   }
}
