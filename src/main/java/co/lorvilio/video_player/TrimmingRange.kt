/*
 * Mutable trim bounds of one media item; hasTrim needs both bounds set.
 */
package co.lorvilio.video_player

class TrimmingRange(var startPosition: Int, var endPosition: Int) {
  val duration
    get() = endPosition - startPosition

  val hasTrim
    get() = startPosition != INVALID_TRIMMING_POSITION && endPosition != INVALID_TRIMMING_POSITION
}
