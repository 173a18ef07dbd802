package co.lorvilio.video_player;

class Messages$2 {
   // $FF: synthetic field
   static final boolean $assertionsOff;

   static {
      // Set to false here and never changed in this class.
      $assertionsOff = false;
   }
}
