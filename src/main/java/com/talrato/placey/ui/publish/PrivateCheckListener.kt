/*
 * Do-nothing listener put on the private box while PublishPage unchecks it.
 */
package com.talrato.placey.ui.publish

import android.widget.CompoundButton

object PrivateCheckListener : CompoundButton.OnCheckedChangeListener
{
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {}
}
