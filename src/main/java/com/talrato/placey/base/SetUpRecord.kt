/*
 * Counts user actions in private preferences and, once an action reaches its limit, offers a
 * dialog for setting a user id and password. recordAction raises a counter, capped at its max.
 * showSetUpAlertIfNeeded checks the count, a seven-day timestamp and the profile's needSafegaurd
 * flag, then shows the dialog and resets the counters. The dialog wires three text watchers that
 * share boolean refs to one save button, and its SaveClickListener reads uidChanged and
 * passwordChanged back from this object.
 */
package com.talrato.placey.base

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.AppTextView
import com.talrato.placey.widget.rounded.RoundedButton
import com.talrato.sdk.UserConfig
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import java.util.HashSet
import java.util.concurrent.TimeUnit

class SetUpRecord private constructor(internal val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE)

    /**
     * Maximum count per action; an action must reach exactly its max before the alert can show,
     * for example after five ENGAGING_VIDEO records.
     */
    private val counters = mapOf(
        "SAVING_AVATAR" to ActionCounter(prefs, "SAVING_AVATAR", 1),
        "ENGAGING_VIDEO" to ActionCounter(prefs, "ENGAGING_VIDEO", 5),
        "POST_VIDEO" to ActionCounter(prefs, "POST_VIDEO", 3),
        "PARTICIPATED_CHALLENGE" to ActionCounter(prefs, "PARTICIPATED_CHALLENGE", 1)
    )

    /**
     * During one save, these are written by SaveClickListener and the two check callbacks, then
     * read by SaveFinishedCallback.
     */
    internal var uidChanged = false
    internal var passwordChanged = false

    /**
     * With no stored timestamp, the default is the current time, so the alert is due. After
     * postponeAlert runs on day 0, it becomes due again from day 7.
     */
    private fun isAlertDue() = prefs.getLong("SHOW_TIME_STAMP", System.currentTimeMillis()) <= System.currentTimeMillis()
    private fun postponeAlert() = prefs.edit().putLong("SHOW_TIME_STAMP", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)).apply()

    private fun shouldShowAlert(action: String): Boolean {
        // Throws for an action that is not one of the four counter keys.
        val counter = counters[action]!!

        val user = UserConfig.getUser()
        Logger.debug("AAAA", "count=" + counter.count + " max=" + counter.max)
        Logger.debug("AAAA", "isAppearedTimestampValid=" + isAlertDue())
        Logger.debug("AAAA", "needSafegaurd=" + UserConfig.getProfile().privateInfo.needSafegaurd())
        return counter.count == counter.max && isAlertDue() && UserConfig.getProfile().privateInfo.needSafegaurd() }

    private fun resetCounts() {
        // Only counters above zero are written back.
        val counted = counters.values.filter { it.count > 0 }
        counted.forEach {
            it.count = 0 }
    }

    @JvmOverloads
    fun recordAction(action: String, content: String? = null) = apply {
        // Unknown actions skip counting; known ones stop at max, so a sixth ENGAGING_VIDEO record
        // leaves the count at 5.
        counters[action]?.run {
            if (count < max)
                ++count }

        val actions = prefs.getStringSet("record:" + action, HashSet())
        actions?.run {
            prefs.edit().putStringSet("record:" + action, this).apply() }
    }

    @JvmOverloads
    fun showSetUpAlertIfNeeded(fragment: LayerFragment, action: String, callback: ((Boolean) -> Unit)? = null) {
        // A fragment that is not added, or an action not yet due, reports false to the callback at
        // once.
        if (!fragment.isAdded || !shouldShowAlert(action))
            return callback?.invoke(false) ?: Unit

        Logger.info(tag, "showSetUpAlert.")

        // The timestamp moves seven days ahead and the counters reset right away, not when the
        // dialog closes. Whatever the user picks, no alert is offered for the next seven days.
        postponeAlert()

        fragment.runOnMainThread(Runnable {
            Analytics.logEvent("SetupAccount_Main")
            Analytics.logScreen(screenName = "SetupAccountView")

            val dialog = settingUpDialog(fragment, callback)
            // Cancelling reports false, while Later and the finish dialog's OK report true.
            dialog.setOnCancelListener { callback?.invoke(false) }
            fragment.showDialog(dialog) })

        resetCounts()
    }

    private fun settingUpDialog(fragment: LayerFragment, callback: ((Boolean) -> Unit)?): Dialog {
        val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.account_setting_up_dialog)

        val userIdLayout = dialog.findViewById<View>(R.id.userIdInputLayout) as TextInputLayout
        val passwordLayout = dialog.findViewById<View>(R.id.passwordInputLayout) as TextInputLayout
        val confirmPasswordLayout = dialog.findViewById<View>(R.id.confirmPasswordInputLayout) as TextInputLayout

        val user = UserConfig.getUser()

        userIdLayout.hint = fragment.getString(R.string.user_id) + " (a-z,0-9,._)"
        userIdLayout.visibility = if (!UserConfig.getProfile().privateInfo.uidModified) View.VISIBLE else View.GONE
        passwordLayout.visibility = if (!UserConfig.getProfile().privateInfo.passwordModified) View.VISIBLE else View.GONE
        confirmPasswordLayout.visibility = if (UserConfig.getProfile().privateInfo.passwordModified) View.GONE else View.VISIBLE

        val saveButton = dialog.findViewById<View>(R.id.saveButton) as RoundedButton
        val laterTextView = dialog.findViewById<View>(R.id.laterTextView) as AppTextView
        laterTextView.setOnClickListener(LaterClickListener(callback, dialog))

        // Flags start true for parts already modified, whose fields are hidden above, so those
        // parts never hold the save button back; all three watchers share these refs.
        val userIdChanged = Ref.BooleanRef()
        userIdChanged.element = UserConfig.getProfile().privateInfo.uidModified
        val passwordChanged = Ref.BooleanRef()
        passwordChanged.element = UserConfig.getProfile().privateInfo.passwordModified
        val confirmPasswordChanged = Ref.BooleanRef()
        confirmPasswordChanged.element = UserConfig.getProfile().privateInfo.passwordModified

        userIdLayout.editText?.addTextChangedListener(UserIdWatcher(userIdLayout, user, saveButton, userIdChanged, passwordChanged, confirmPasswordChanged))
        passwordLayout.editText?.addTextChangedListener(PasswordWatcher(passwordLayout, user, saveButton, userIdChanged, passwordChanged, confirmPasswordChanged))
        confirmPasswordLayout.editText?.addTextChangedListener(ConfirmPasswordWatcher(confirmPasswordLayout, user, saveButton, userIdChanged, passwordChanged, confirmPasswordChanged))

        saveButton.setOnClickListener(SaveClickListener(this, userIdLayout, passwordLayout, confirmPasswordLayout, user, fragment, callback, dialog))
        
        return dialog
    }

    internal fun showFinishDialog(callback: ((Boolean) -> Unit)?) {
        val dialog = DialogBuilder.create(context)
        dialog.setMessage(R.string.set_up_finish_message)
        dialog.setPositiveButton(R.string.ok, OkClickListener(callback))
        dialog.build()
        dialog.show()
    }

    companion object {

        private val tag = SetUpRecord::class.java.simpleName

        fun create(context: Context): SetUpRecord {
            return SetUpRecord(context)
        }
    }

    class ActionCounter(private val prefs: SharedPreferences, private val action: String, val max: Int) {
        var count: Int
            get() = prefs.getInt("count:$action", 0)
            set(value) {
                // Each read goes to the preferences, so the value is never cached; writes use
                // apply.
                prefs.edit().putInt("count:$action", value).apply()
            }

        init {
            // reads the stored count once on creation
            count
        }
    }
}
