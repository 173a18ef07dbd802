/*
 * Do-nothing listener put on the mute box while PublishPage unchecks it.
 */
package com.talrato.placey.ui.publish

import android.widget.CompoundButton

object MuteCheckListener : CompoundButton.OnCheckedChangeListener
{
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {}
}
