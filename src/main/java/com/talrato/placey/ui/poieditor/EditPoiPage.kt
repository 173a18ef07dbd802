/*
 * Lets the user suggest corrections to an existing place, starting from a GeoInfo stored under the
 * "geo_info" argument. The form fields come from the base page; onFragmentCreated fills them from
 * that GeoInfo, and onSubmit sends their trimmed values to Geo.suggestEdit. A field's enabled flag
 * records whether the user marked it incorrect: the popup menu switches the flag together with its
 * strike-through style, and onSubmit reads the flag back to build IncorrectData. launch passes the
 * place's position in as the starting GPS position. hasUnsavedChanges compares that position and
 * every field against the GeoInfo so that back navigation can ask before discarding edits.
 */
package com.talrato.placey.ui.poieditor

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.BusinessHours
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poieditor.IncorrectData
import com.talrato.placey.model.poieditor.PoiInfo
import com.talrato.placey.ui.poieditor.widget.PoiScreenshotView
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.model.LatLng
import com.hbb20.CountryCodePicker
import org.parceler.Parcels

class EditPoiPage(defaultGpsPosition: LatLng) : BasePoiPage(defaultGpsPosition, false) {
    /**
     * Starts at the position given to the constructor and is never reassigned here, so a pin moved
     * away from it counts as an unsaved change.
     */
    private var gpsPosition: LatLng = defaultGpsPosition

    private val mGeoInfo by lazy { Parcels.unwrap<GeoInfo>(arguments?.getParcelable<Parcelable>("geo_info")) }

    /**
     * Stateless and shared; used as the "stay" button, so that button only closes the dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * A disabled field is one the user has marked as incorrect.
     */
    private fun isFieldDisabled(field: EditText): Boolean {
        return !field.isEnabled
    }

    private fun applyEnabledStyle(field: EditText) {
        // Clears only the strike-through bit and keeps any other paint flags.
        field.paintFlags = field.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        field.setTextColor(Color.parseColor("#000000"))
        field.isEnabled = true

        // The phone number's country code lives in a separate picker, so it is enabled or greyed
        // along with the number.
        if (field.id == R.id.phoneEditText) {
            requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker).apply {
                setCcpClickable(true)
                setContentColor(Color.parseColor("#000000"))
            }
        }
    }

    private fun applyDisabledStyle(field: EditText) {
        field.paintFlags = field.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // In ARGB form the 0x66 alpha makes the black text partly transparent.
        field.setTextColor(Color.parseColor("#66000000"))
        field.isEnabled = false

        if (field.id == R.id.phoneEditText) {
            requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker).apply {
                setCcpClickable(false)
                setContentColor(Color.parseColor("#66000000"))
            }
        }
    }

    /**
     * shouldDisable sets both the single menu label and the action; choosing the item applies that
     * style, and returning true marks the click handled.
     */
    private fun showEditMenu(v: View, field: EditText, shouldDisable: Boolean) {
        val popupMenu = PopupMenu(requireContext(), v).apply {
            if (shouldDisable) {
                menu.add(getString(R.string.incorrect))
            } else {
                menu.add(getString(R.string.undo))
            }

            setOnMenuItemClickListener {
                if (shouldDisable) {
                    applyDisabledStyle(field)
                } else {
                    applyEnabledStyle(field)
                }
                true
            }
        }
        popupMenu.show()
    }

    override fun onHoursClicked() {
        // Opens the hours editor with the current hours; a null result bundle leaves the shown
        // hours untouched.
        HoursEditor.open(this, getBusinessHours(), BasePoiPage.getPageCode(), object : LayerFragment.ResultListener {
            override fun onResult(requestCode: Int, resultCode: Int, result: Bundle?) {
                result?.let {
                    val hours = it.get("hours") as BusinessHours
                    hoursContentLayout.removeAllViews()
                    setBusinessHours(hours)
                }
            }
        })
    }

    override fun onPhoneClicked() {
        // An enabled field offers "incorrect", and a disabled one offers "undo", so the menu
        // always reverses the current state.
        if (phoneEditText.isEnabled) {
            showEditMenu(phoneButton, phoneEditText, true)
        } else {
            showEditMenu(phoneButton, phoneEditText, false)
        }
    }

    override fun onWebsiteClicked() {
        if (websiteEditText.isEnabled) {
            showEditMenu(websiteButton, websiteEditText, true)
        } else {
            showEditMenu(websiteButton, websiteEditText, false)
        }
    }

    override fun onSubmit() {
        Analytics.logEvent("SuggestanEdit_SubmitClick")
        LoadingIndicator.show(context)

        // If location is null these become the string "null", not an empty value.
        val latitude = location?.latitude.toString()
        val longitude = location?.longitude.toString()
        // Null when no hours are set.
        val formattedHours = if (getBusinessHours() != null) getBusinessHours()!!.toFormattedString() else null
        // Phone and website go into poiInfo even when they are marked incorrect.
        val poiInfo = PoiInfo(latitude, longitude, nameEditText.text.toString().trim(), locationEditText.text.toString().trim(), fullPhoneNumber, websiteEditText.text.toString().trim(), formattedHours, country, city)

        // Stays null unless at least one field is marked; only the marked fields are filled in,
        // e.g. a struck website alone sets website and leaves phone unset.
        var incorrectData: IncorrectData? = null
        if (isFieldDisabled(phoneEditText) || isFieldDisabled(websiteEditText)) {
            incorrectData = IncorrectData()
            if (isFieldDisabled(phoneEditText)) {
                incorrectData.phone = fullPhoneNumber
            }
            if (isFieldDisabled(websiteEditText)) {
                incorrectData.website = websiteEditText.text.toString()
            }
        }
        Geo.suggestEdit(mGeoInfo.id, poiInfo, incorrectData).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(value: Boolean) {
                runWhenAdded {
                    Analytics.logEvent("SuggestanEdit_SubmitClick_S")
                    LoadingIndicator.dismiss()
                    this@EditPoiPage.finishFragment(Activity.RESULT_OK)
                }
            }

            override fun onError(error: ResponseException) {
                error.printStackTrace()
                Analytics.logEvent("SuggestanEdit_SubmitClick_F")

                runWhenAdded {
                    LoadingIndicator.dismiss()
                    // Error code 51 is reported as a bad phone format; any other failure only
                    // dismisses the loading indicator.
                    if (error.getEvent<Any?>() is ApiError && (error.getEvent<Any?>() as ApiError).code == 51) {
                        showPhoneFormatError()
                    }
                }
            }
        })
    }

    private val hasUnsavedChanges: Boolean
        get() {
            // The stored phone is split at spaces, and the first token is taken as the country
            // code part.
            val temp = mGeoInfo.detail.phone.split(" ")

            // With an empty stored phone, temp[0] is empty and the picker's code is compared with
            // itself, so the country code never counts as changed.
            val countryCodeText = if (temp[0].isEmpty()) "+" + countryCode else temp[0]
            // Drops the first token and its trailing space; with no space in the phone, nothing
            // matches and the whole string stays.
            val numberText = mGeoInfo.detail.phone.replace(temp[0] + " ", "")

            // True if any single field, the picker code or either coordinate differs from the
            // original; a null location never equals a coordinate, so it counts as changed.
            return !((nameEditText.text.toString() == mGeoInfo.name) &&
                    (locationEditText.text.toString() == mGeoInfo.place.address) &&
                    (websiteEditText.text.toString() == mGeoInfo.detail.website) &&
                    (hoursEditText.tag.toString() == mGeoInfo.detail.businessHours.toString()) &&
                    ("+" + countryCode == countryCodeText) &&
                    (phoneEditText.text.toString() == numberText) &&
                    (gpsPosition.latitude == location?.latitude) &&
                    (gpsPosition.longitude == location?.longitude))
        }

    /**
     * Returning true consumes the back press while the dialog is shown; "leave" calls
     * super.onBackPressed directly, so the check is not repeated.
     */
    override fun onBackPressed(): Boolean {
        if (hasUnsavedChanges) {
            with(DialogBuilder.create(context)) {
                setMessage(getString(R.string.you_havent_submitted_your_changes_yet))
                setPositiveButton(R.string.stay, DismissListener)
                setNegativeButton(R.string.leave, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    super.onBackPressed()
                })
                build()
                show()
            }
            return true
        }

        return super.onBackPressed()
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        Analytics.logEvent("SuggestanEdit_Main")
        setScreenName("SuggestanEditView")

        nameEditText.setText(mGeoInfo.name)
        locationEditText.setText(mGeoInfo.place.address)
        websiteEditText.setText(mGeoInfo.detail.website)
        // The tag keeps the original hours as a string for hasUnsavedChanges.
        hoursEditText.tag = mGeoInfo.detail.businessHours.toString()

        updateLocationButton()

        setBusinessHours(mGeoInfo.detail.businessHours)
        // A first space-separated token that is a number picks the country code; any other phone
        // leaves the picker as it is. With no space, the whole phone is shown unchanged.
        if (!TextUtils.isEmpty(mGeoInfo.detail.phone)) {
            val temp = mGeoInfo.detail.phone.split(" ")
            // A non-numeric first token leaves the picker on its current country.
            temp[0].toIntOrNull()?.let { requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(it) }
            phoneEditText.setText(mGeoInfo.detail.phone.replace(temp[0] + " ", ""))
        } else {
            phoneEditText.setText("")
        }

        // The menu buttons appear only for non-empty values, so an empty phone or website can't be
        // marked incorrect.
        if (phoneEditText.text.toString().length > 0) {
            phoneButton.visibility = View.VISIBLE
        }

        if (websiteEditText.text.toString().length > 0) {
            websiteButton.visibility = View.VISIBLE
        }

        requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setMaskVisible(false)
        requireView().findViewById<HapticActionBar>(R.id.actionBar).setTitle(R.string.edit)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)
        toolbar.setTitle(getString(R.string.suggest_an_edit))
        // Toolbar navigation goes through onBackPressed, so the unsaved-changes prompt applies
        // there too.
        toolbar.setNavigationClickListener(View.OnClickListener {
            onBackPressed()
        })
    }

    companion object {
        private val TAG: String = EditPoiPage::class.java.simpleName

        @JvmStatic
        fun launch(fragment: LayerFragment, requestCode: Int, args: Bundle, onFragmentResult: LayerFragment.ResultListener) {
            // The GeoInfo is unwrapped here to get the starting position; the same args are passed
            // on, so mGeoInfo later reads the same entry.
            val geoInfo = Parcels.unwrap<GeoInfo>(args.getParcelable<Parcelable>("geo_info"))
            fragment.startFragmentForCallback(
                EditPoiPage(geoInfo.position),
                requestCode,
                args,
                onFragmentResult
            )
        }
    }
}
