/*
 * Shows a settings page where the user fills in a profile time zone and currency, and each can
 * only be picked while the value passed in the arguments is empty. onCreate reads the starting
 * values from the arguments, and onFragmentCreated builds the time zone labels and currency list
 * and wires the two rows. Each list dialog stores the pick, sets the changed flag and reveals the
 * save button. Saving logs analytics events, sends only the values that were empty on entry
 * through ProfileApi, and on success closes the page with RESULT_OK. While changed is set, a back
 * press first asks for a discard confirmation.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.ui.biz.timezone.TimeZoneItem
import com.talrato.placey.ui.biz.timezone.TimeZoneRepository
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback
import com.google.common.collect.Lists
import java.util.TimeZone

class TimeZoneCurrencyPage : LayerFragment(R.layout.setting_time_zone_currency) {
    private lateinit var prefs: UserPrefs

    /**
     * Loaded once in onFragmentCreated; its order must match timeZoneNames, because a dialog index
     * is looked up in this list.
     */
    private var timeZoneItems: List<TimeZoneItem>? = null

    private var selectedTimeZone: TimeZone? = null

    /**
     * Dialog labels built from timeZoneItems in the same order, so a label's position equals its
     * item's index.
     */
    private val timeZoneNames = ArrayList<String>()

    /**
     * Filled from the currency string array; the currency dialog's index is read back from this
     * list.
     */
    private var currencies: List<String> = ArrayList()

    /**
     * Set by either dialog and never cleared here, so once a pick differs, the save button stays
     * visible and back presses ask to discard.
     */
    private var changed = false

    /**
     * Values from the arguments; timeZoneId starts equal to initialTimeZoneId and only the time
     * zone dialog changes it, while currency keeps its starting value.
     */
    private var initialTimeZoneId = ""
    private var currency = ""
    private var timeZoneId = ""

    private fun setupActionBar() {
        val actionBar = getView()!!.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.time_zone_currency)
        // Button 0 goes through this page's onBackPressed, so unsaved picks trigger the discard
        // dialog.
        actionBar.setButtonClickListener(0, View.OnClickListener { onBackPressed() })
        actionBar.setTextButton(true, getString(R.string.save).toUpperCase())
        // button 5 is the save button; it stays hidden until something changes
        actionBar.setButtonVisible(5, false)
        actionBar.setButtonClickListener(5, View.OnClickListener { saveProfile() })
    }

    private fun saveProfile() {
        LoadingIndicator.show(context)
        // True when the selection still equals the starting ID, e.g. "" and "" when nothing was
        // picked; the event is logged only when they differ.
        val timezoneFilledAfter = timeZoneId == initialTimeZoneId
        if (!timezoneFilledAfter) {
            Analytics.logEvent("BP_AccountDetails_TimeZoneSet")
        }
        val textCurrency = getView()!!.findViewById<TextView>(R.id.textCurrency)
        // The currency event is logged only when a label is shown and it differs from the starting
        // currency.
        val currencySet = textCurrency.text.toString().length > 0
        if (currencySet) {
            val currencyChanged = textCurrency.text.toString() != currency
            if (currencyChanged) {
                Analytics.logEvent("BP_AccountDetails_CurrencySet")
            }
        }
        // Each field is sent only if it was empty on entry, otherwise an empty string goes out;
        // e.g. a starting zone "" and a pick of "Europe/Paris" sends "Europe/Paris", while a
        // starting zone "Asia/Tokyo" sends "".
        ProfileApi.updateProfile(
          timezone = if (initialTimeZoneId.isEmpty()) timeZoneId else "",
          currency = if (currency.isEmpty()) textCurrency.text.toString() else ""
        ).then(object : BooleanCallback() {
            override fun onSuccess(success: Boolean) {
                LoadingIndicator.hide()
                // On a false result the indicator is hidden and the page stays open with the picks
                // kept.
                if (success) {
                    val data = Bundle()
                    // The result bundle carries "timezone" only when the zone was editable,
                    // mirroring the request.
                    if (initialTimeZoneId.isEmpty()) {
                        data.putString("timezone", timeZoneId)
                    }
                    finishFragment(Activity.RESULT_OK, data)
                }
            }
        })
    }

    /**
     * The banner and the time zone dot are shown or hidden together.
     */
    private fun setProfileIncompleteVisible(incomplete: Boolean) {
        val viewProfileNotComplete = getView()!!.findViewById<LinearLayout>(R.id.viewProfileNotComplete)
        viewProfileNotComplete.visibility = if (incomplete) View.VISIBLE else View.GONE
        val timeZoneDot = getView()!!.findViewById<AppImageView>(R.id.timeZoneDot)
        timeZoneDot.visibility = if (!incomplete) View.GONE else View.VISIBLE
    }

    private fun showCurrencyDialog() {
        ListDialog(requireActivity()).apply {
            setItems(currencies)
            setOnItemClickListener(DialogInterface.OnClickListener { dialog, which ->
                if (currency != currencies[which]) {
                    changed = true
                }
                // The label and save button are updated inside runWhenAdded rather than directly
                // in the dialog callback.
                runWhenAdded {
                    getView()!!.findViewById<TextView>(R.id.textCurrency).text = currencies[which]
                    if (changed) {
                        (getView()!!.findViewById<View>(R.id.actionBar) as HapticActionBar).setButtonVisible(5, true)
                    }
                }
            })
        }.show()
    }

    private fun showDiscardDialog(callback: Consumer<Boolean>) {
        ConfirmDialog.ConfirmDialogBuilder(requireContext()).apply {
            setTitle(getString(R.string.edit_profile_discard_changes))
            setPositiveText(getString(R.string.discard))
            setNegativeText(getString(R.string.edit_profile_keep_editing))
            setCancelable(false)
            setPositiveTextColor(R.color.primary_light_p1)
            setNegativeTextColor(R.color.primary_p2)
            setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    callback.accept(true)
                    dialog?.dismiss()
                }
            })
            setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onClick(dialog: ConfirmDialog?) {
                    callback.accept(false)
                    dialog?.dismiss()
                }
            })
        }.show()
    }

    private fun showTimeZoneDialog() {
        ListDialog(requireActivity()).apply {
            setItems(timeZoneNames)
            setOnItemClickListener(DialogInterface.OnClickListener { dialog, which ->
                timeZoneId = timeZoneItems!![which].id
                // The label then uses TimeZone.getDisplayName for this zone, not the item's own
                // name used on first display.
                selectedTimeZone = TimeZone.getTimeZone(timeZoneItems!![which].id)
                if (timeZoneId != initialTimeZoneId) {
                    changed = true
                }
                runWhenAdded {
                    getView()!!.findViewById<TextView>(R.id.textTimeZone).text = selectedTimeZone?.displayName
                    if (changed) {
                        (getView()!!.findViewById<View>(R.id.actionBar) as HapticActionBar).setButtonVisible(5, true)
                    }
                }
            })
        }.show()
    }

    /**
     * Copies the resource array in order, so dialog positions map straight to currencies.
     */
    private fun loadCurrencies(): List<String> {
        val list = ArrayList<String>()

        resources.getStringArray((R.array.currency)).apply {
            for (c in this) {
                list.add(c)
            }
        }
        return list
    }

    /**
     * Returns true to consume the press while changes are pending; only the discard choice then
     * calls the superclass's back handling, and "keep editing" leaves the page as it is.
     */
    override fun onBackPressed(): Boolean {
        return if (changed) {
            showDiscardDialog(object : Consumer<Boolean> {
                override fun accept(discard: Boolean) {
                    if (discard) {
                        super@TimeZoneCurrencyPage.onBackPressed()
                    }
                }
            })
            true
        } else {
            super.onBackPressed()
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        setupActionBar()
        // Copied into a list so it can be indexed by dialog position.
        timeZoneItems = Lists.newArrayList(TimeZoneRepository.loadTimeZones(context))
        for (c in timeZoneItems!!) {
            timeZoneNames.add(c.displayLabel())
        }
        // TimeZone.getTimeZone returns GMT for an empty or unknown ID, so with no starting zone
        // the loop looks for an item whose id is GMT, matched ignoring case; if none matches, the
        // label is left unset.
        selectedTimeZone = TimeZone.getTimeZone(initialTimeZoneId)
        for (c in timeZoneItems!!) {
            if (c.id.equals(selectedTimeZone!!.id, true)) {
                view.findViewById<TextView>(R.id.textTimeZone).text = c.name
                break
            }
        }

        currencies = loadCurrencies()

        view.findViewById<TextView>(R.id.textCurrency).text = currency

        // Zone and currency rows open their pickers only while the starting value is empty; the
        // arrows below are shown or hidden by the same test.
        view.findViewById<RelativeLayout>(R.id.viewTimeZone).setOnClickListener {
            if (initialTimeZoneId.isEmpty()) {
                showTimeZoneDialog()
            }
        }
        view.findViewById<RelativeLayout>(R.id.viewCurrency).setOnClickListener {
            if (currency.isEmpty()) {
                showCurrencyDialog()
            }
        }
        view.findViewById<ImageView>(R.id.timeZoneArrow).visibility = if (initialTimeZoneId.isEmpty()) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.currencyArrow).visibility = if (currency.isEmpty()) View.VISIBLE else View.GONE
        // Relies on prefs, which onCreate sets before the view exists.
        setProfileIncompleteVisible(!prefs.isProfileComplete)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.hide()
        hideBottomNavigationView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be read here, before onFragmentCreated uses these fields; with no
        // arguments all three stay "".
        arguments?.also {
            initialTimeZoneId = it.getString("timezone", "")
            currency = it.getString("currency", "")
            timeZoneId = initialTimeZoneId
        }
        prefs = UserPrefs.getInstance(requireContext())
        setScreenName("BPSetting_TimeCurrencyView")
    }

    companion object {
        @JvmField
        val REQUEST_CODE = RequestCode.generate()
    }
}
