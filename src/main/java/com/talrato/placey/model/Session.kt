/*
 * Records a session's start and end in milliseconds, using -1 when unset, and derives whole-second
 * values from them.
 */
package com.talrato.placey.model

data class Session(
  @Volatile var start: Long = -1,
  @Volatile var end: Long = -1,
  @Volatile var isFirstOpen: Boolean = false,
  @Volatile var isNewAccount: Boolean = false
) {
  val endInSeconds: Long get() = end / 1000L
  val startInSeconds: Long get() = start / 1000L
  /**
   * Truncates before subtracting, so 1999 ms to 3000 ms gives 3 − 1 = 2.
   */
  val duration: Long get() = endInSeconds - startInSeconds
}
