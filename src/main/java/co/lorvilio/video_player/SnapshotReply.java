/*
 * Adapts a String result callback to a Flutter channel reply that carries either the list or a
 * wrapped error.
 */
package co.lorvilio.video_player;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class SnapshotReply implements Messages.Result<String> {
   final ArrayList wrapped;
   final BasicMessageChannel.Reply reply;

   SnapshotReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
      this.wrapped = wrapped;
      this.reply = reply;
   }

   @Override
   public void success(String result) {
      // Inserting at index 0 shifts earlier entries right, and the caller's list itself is
      // modified.
      this.wrapped.add(0, result);
      this.reply.reply(this.wrapped);
   }

   @Override
   public void error(Throwable error) {
      this.reply.reply(Messages.wrapError(error));
   }
}
