package com.talrato.placey.ui.messsage

import android.text.Editable
import com.talrato.placey.R
import com.talrato.placey.component.CustomEditText
import com.talrato.sdk.callback.BooleanCallback

class VerifyPageCheckUserNameExist(
    private val page: VerifyPage,
    private val editable: Editable
) : BooleanCallback() {

    /**
     * On a false result, the error text depends on whether the field is empty. On a true result,
     * validateUsername still decides, and its answer overwrites usernameValid.
     */
    override fun onSuccess(result: Boolean) {
        page.runWhenAdded {
            page.usernameValid = result
            if (!result) {
                if (page.requireView().findViewById<CustomEditText>(R.id.userNameEditText).getText().length == 0)
                    page.requireView().findViewById<CustomEditText>(R.id.userNameEditText).setError(page.getString(R.string.invalid_username))
                else
                    page.requireView().findViewById<CustomEditText>(R.id.userNameEditText).setError(page.getString(R.string.user_id_already_exist))
            } else
                page.usernameValid = page.validateUsername(editable)
        }
    }
}
