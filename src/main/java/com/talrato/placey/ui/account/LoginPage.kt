/*
 * Shows the login view in logout mode as soon as this fragment's view is created, passing an empty
 * close callback. A successful login dismisses that view and opens the main page, and pressing
 * back goes to the main page and reports the press as handled. Activity results are passed on to
 * the social network service so sign-in flows started from here can finish.
 */
package com.talrato.placey.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talrato.placey.MainActivity
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.service.core.ServiceRegistry

class LoginPage : LayerFragment(R.layout.login_page, false) {
    companion object {
        val TAG = LoginPage::class.java.simpleName
    }

    override fun onBackPressed() = (activity!! as MainActivity).showMainPage(true).let { true }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFragmentCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(rootView, savedInstanceState)
        LoginView.showSelf(this, LoginView.MODE_LOGOUT, closeClickCallback = {}, loginSuccessCallback = {
            LoginView.dismissIfShown()
            (activity!! as MainActivity).showMainPage(true)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        ServiceRegistry.getInstance(context).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }
}
