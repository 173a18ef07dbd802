/*
 * Records a password-change result on the save listener's record; on success it logs an event and
 * saves user config, and in either case releases the barrier.
 */
package com.talrato.placey.base

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.util.Analytics
import com.talrato.sdk.UserConfig
import com.talrato.sdk.callback.BooleanCallback

class PasswordCheckCallback(private val saveListener: SaveClickListener,
                            private val password: String,
                            private val barrier: CompletionBarrier) : BooleanCallback() {

    override fun onSuccess(success: Boolean) {
        saveListener.record.passwordChanged = success

        if (success) {
            Analytics.logEvent("Profile_SettingPW")
            if ("fm_id" == UserConfig.loginInfo.type)
                UserConfig.loginInfo.password = password
            UserConfig.save() }
        // Counted down on failure too, so waiters are not left blocked.
        barrier.countDown() }
}
