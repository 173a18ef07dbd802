/*
 * Opens a list dialog of the page's industry types when clicked. Choosing an entry stores the
 * matching id from industryTypeIds and shows the chosen name in the industry field.
 */
package com.talrato.placey.ui.messsage

import android.content.DialogInterface
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import com.talrato.placey.widget.dialog.ListDialog
import java.util.ArrayList

class VerifyPageIndustryClickListener(private val page: VerifyPage) : View.OnClickListener {

    override fun onClick(view: View?) {
        page.focusRoot()
        val dialog = ListDialog(page.requireActivity())

        val items = ArrayList<String>()
        for (i in page.industryTypes)
            items.add(i)

        dialog.setItems(items)
        dialog.setOnItemClickListener(DialogInterface.OnClickListener { _, i ->
            page.industry = page.industryTypeIds[i]
            page.runWhenAdded {
                page.requireView().findViewById<CustomEditText>(R.id.industryTypeEditText).setText(items[i])
            }
        })
        dialog.show()
    }
}
