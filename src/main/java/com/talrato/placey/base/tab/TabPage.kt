package com.talrato.placey.base.tab

import com.talrato.placey.base.LayerFragment

/** A page shown as one tab of a pager (base of the search tabs). */
abstract class TabPage : LayerFragment()
