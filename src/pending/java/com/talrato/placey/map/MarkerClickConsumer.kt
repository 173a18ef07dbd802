package com.talrato.placey.map

import com.google.android.gms.maps.c
import com.google.android.gms.maps.model.d

object MarkerClickConsumer : c.e_2 {

  /**
   * Returns true for every marker it receives.
   */
  override fun a(marker: d) = true
}
