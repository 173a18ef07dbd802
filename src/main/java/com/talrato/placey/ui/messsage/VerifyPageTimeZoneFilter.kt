/*
 * Applies a time zone picked from a dialog. The clicked position selects an entry of timeZoneList,
 * which must be non-null here. That entry's id is stored and resolved through
 * TimeZone.getTimeZone, and the zone's display name fills the time zone field.
 */
package com.talrato.placey.ui.messsage

import android.content.DialogInterface
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import java.util.TimeZone

class VerifyPageTimeZoneFilter(private val page: VerifyPage) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        page.timezoneId = page.timeZoneList!!.get(which).id
        page.timeZone = TimeZone.getTimeZone(page.timeZoneList!![which].id)

        page.runWhenAdded {
            page.requireView().findViewById<CustomEditText>(R.id.timeZoneEditText).setText(page.timeZone?.displayName)
        }
    }
}
