/*
 * A shared scroll callback that does nothing, used to mute carousel scroll positions while an item
 * scrolls into place.
 */
package com.talrato.placey.ui.home

class GoGlobalScrollNoOp : (Int) -> Unit {
  override fun invoke(position: Int) = noOp(position)

  protected fun noOp(position: Int) {}

  companion object {
    @JvmField
    val noOpCallback: GoGlobalScrollNoOp = GoGlobalScrollNoOp()
  }
}
