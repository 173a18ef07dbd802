/*
 * An abstract fragment page for entering a place's name, location, phone, website and business
 * hours, with a map screenshot view showing the chosen point. onFragmentCreated binds the nested
 * field views first, then sets up the location picker, labels, hints, text watchers and click
 * handlers; the bound fields are lateinit, so nothing may read them before that. Edits and
 * location results re-evaluate the submit button through isSubmittable, and onSubmitClicked reruns
 * the same checks, shows per-field notices and calls the subclass's onSubmit only when name and
 * location both pass. The screenshot view's mask is shared state across these checks: while it is
 * shown the location counts as unconfirmed and submission is blocked. Subclasses supply onSubmit
 * and may override the phone, website and hours click hooks.
 */
package com.talrato.placey.ui.poieditor

import com.talrato.app.util.RequestCode
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.BusinessHours
import com.talrato.placey.ui.poieditor.widget.PoiScreenshotView
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.IconButton
import com.talrato.placey.widget.haptic.HapticActionBar
import com.google.android.gms.maps.model.LatLng
import com.hbb20.CountryCodePicker

/**
 * location is the starting point and may be null; editable decides whether the mask covers that
 * starting point, so an editable page makes the user confirm it before submitting.
 */
abstract class BasePoiPage(var location: LatLng?, private val editable: Boolean)
  : LayerFragment(R.layout.base_poi_page, false) {

  lateinit var nameButton: ImageButton
  lateinit var locationButton: ImageButton
  lateinit var phoneButton: ImageButton
  lateinit var websiteButton: ImageButton
  lateinit var nameEditText: EditText
  lateinit var locationEditText: EditText
  lateinit var phoneEditText: EditText
  lateinit var websiteEditText: EditText
  lateinit var hoursEditText: EditText
  /**
   * Stays null until setBusinessHours is called and is read back by subclasses through
   * getBusinessHours.
   */
  private var businessHours: BusinessHours? = null

  lateinit var hoursContentLayout: LinearLayout
  lateinit var hoursClickView: View
  lateinit var nameNotifyTextView: TextView
  lateinit var locationNotifyTextView: TextView

  /**
   * Read from the picker on every access, so it needs the view to exist and always reflects the
   * current selection.
   */
  val countryCode: String
    get() {
      val ccp = requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
      return ccp.selectedCountryCode
    }

  /**
   * Only the ends are trimmed, so inner spaces stay: code "1" and input " 555 1234 " give "+1555
   * 1234", while blank input gives "" instead of a bare prefix.
   */
  val fullPhoneNumber: String
    get()
    {
      val phone = phoneEditText.text.toString()
      val trimed = phone.trim()
      if (trimed.length == 0) return ""
      return "+" + countryCode + trimed
    }

  /**
   * Shared by the name, phone, website and hours fields so any edit refreshes the submit button's
   * selected state.
   */
  private val submitWatcher = object : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable) {
      updateSubmitButton()
    }
  }

  /**
   * The location field gets its own watcher because its text also decides whether the check-mark
   * button is shown.
   */
  private val locationWatcher = object : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      if (s.isEmpty())
        locationButton.visibility = View.GONE

      // Recomputes visibility from the trimmed text and the mask, so typing spaces alone also
      // hides the button.
      updateLocationButton()
    }

    override fun afterTextChanged(s: Editable) {
      updateSubmitButton()
    }
  }


  protected abstract fun onSubmit()

  /**
   * Filled either from a picker result or from a successful address search; both stay null until
   * one of those happens.
   */
  protected var city: String? = null
  protected var country: String? = null

  /**
   * With a starting location the view is centred on it and masked only when editable; tapping the
   * view always opens the picker seeded with the current text and the view's location.
   */
  private fun setupLocationPicker() {
    val g = location
    if (g != null) {
      locationButton.visibility = View.VISIBLE

      requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setLocation(g)
      requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setMaskVisible(editable)
      updateLocationButton()
    }

    requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setOnClickListener {
      PickLocationPage.showForResult(this@BasePoiPage, getString(R.string.location),
              locationEditText.text.toString(), requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).getLocation(),
              object : LayerFragment.ResultListener {
        override fun onResult(requestCode: Int, resultCode: Int, data: Bundle?) {
          // Cancelled or empty results leave location, city, country and the text untouched.
          if (resultCode != Activity.RESULT_OK)
            return

          if (data == null)
            return

          val location = data.getParcelable<LatLng>("location")
          val address = data.getString("address")
          val overwrite = data.getBoolean("overwrite")
          country = data.getString("country")
          city = data.getString("city")

          this@BasePoiPage.location = location
          requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setLocation(location!!)
          // Clearing the mask marks the location as confirmed, which isSubmittable and
          // onSubmitClicked both require.
          requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setMaskVisible(false)

          // The typed address is replaced only when the picker sets overwrite; otherwise the
          // user's own text is kept.
          if (overwrite)
            locationEditText.setText(address)
          updateLocationButton()
          updateSubmitButton()
        }
      })
    }
  }

  /**
   * Several sections reuse one row layout, so shared ids such as arrowButton and valueEditText are
   * looked up inside each section's container to get that section's copy.
   */
  private fun bindViews() {
    nameButton = requireView().findViewById<View>(R.id.nameLayout).findViewById(R.id.arrowButton)
    locationButton = requireView().findViewById<View>(R.id.locationLayout).findViewById(R.id.arrowButton)
    phoneButton = requireView().findViewById<ConstraintLayout>(R.id.backgroundLayout).findViewById(R.id.phoneButton)
    websiteButton = requireView().findViewById<View>(R.id.websiteLayout).findViewById(R.id.moreButton)
    val hoursButton: ImageButton = requireView().findViewById<View>(R.id.hourLayout).findViewById(R.id.arrowButton)
    nameEditText = requireView().findViewById<View>(R.id.nameLayout).findViewById(R.id.valueEditText)
    locationEditText =  requireView().findViewById<View>(R.id.locationLayout).findViewById(R.id.valueEditText)
    phoneEditText = requireView().findViewById<ConstraintLayout>(R.id.backgroundLayout).findViewById(R.id.phoneEditText)
    websiteEditText = requireView().findViewById<View>(R.id.websiteLayout).findViewById(R.id.valueEditText)
    hoursEditText = requireView().findViewById<View>(R.id.hourLayout).findViewById(R.id.valueEditText)
    hoursContentLayout = requireView().findViewById<View>(R.id.hourLayout).findViewById(R.id.contentLayout)
    hoursClickView = requireView().findViewById<View>(R.id.hourLayout).findViewById(R.id.clickView)
    nameNotifyTextView = requireView().findViewById<View>(R.id.nameLayout).findViewById(R.id.notifiTextView)
    locationNotifyTextView = requireView().findViewById<View>(R.id.locationLayout).findViewById(R.id.notifiTextView)
  }

  /**
   * All three must hold: for example name "Cafe" with address "  " fails on the address, and a
   * filled address still fails while the mask is shown.
   */
  private fun isSubmittable(): Boolean {
    val name = nameEditText.text.toString().trim()
    if (name.isBlank())
      return false

    val address = locationEditText.text.toString().trim()
    if (address.isBlank())
      return false

    if (requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).isMaskShown())
      return false

    return true
  }

  open fun onPhoneClicked() {
  }

  open fun onWebsiteClicked() {
  }

  open fun onHoursClicked() {
  }

  /**
   * A helper for subclasses to report a rejected phone number with a single OK button.
   */
  protected fun showPhoneFormatError() {
    val builder = DialogBuilder.create(context)
    builder.setMessage("Phone Format Error")
    builder.addOkButton()
    builder.show()
  }

  /**
   * The selected state only shows readiness; clicks still reach onSubmitClicked, which does its
   * own checks.
   */
  fun updateSubmitButton() {
    val submitButton = requireView().findViewById<IconButton>(R.id.submitButton)
    submitButton.setSelected(isSubmittable())
  }

  /**
   * Both notices are hidden first and re-shown only for fields that fail, so stale messages clear
   * on each press.
   */
  fun onSubmitClicked() {
    nameNotifyTextView.visibility = View.GONE
    var nameResult = true
    val name = nameEditText.text.toString().trim()
    if (name.isBlank()) {
      nameNotifyTextView.visibility = View.VISIBLE
      nameResult = false
    }

    locationNotifyTextView.visibility = View.GONE
    var locationResult = true
    val address = locationEditText.text.toString().trim()
    if (address.isBlank()) {
      locationNotifyTextView.visibility = View.VISIBLE
      locationResult = false
    }
    // Unlike isSubmittable, this also needs the check-mark button visible, so a typed address
    // whose location was never confirmed is rejected.
    if (locationButton.visibility != View.VISIBLE || requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).isMaskShown()) {
      locationNotifyTextView.visibility = View.VISIBLE
      locationResult = false
    }

    if (nameResult && locationResult) {
      onSubmit()
    }
  }

  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)
    setScreenName("SuggestanEditView")

    // bindViews must come first because setupLocationPicker and everything below use the lateinit
    // fields.
    bindViews()
    setupLocationPicker()

    requireView().findViewById<View>(R.id.nameLayout).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.name) + "*"
    requireView().findViewById<View>(R.id.locationLayout).findViewById<TextView>(R.id.titleTextView).text = getString(R.string.location) + "*"
    requireView().findViewById<ConstraintLayout>(R.id.backgroundLayout).findViewById<TextView>(R.id.phoneTitleTextView).text =
            getString(R.string.phone)
    requireView().findViewById<View>(R.id.websiteLayout).findViewById<TextView>(R.id.titleTextView).text =
            getString(R.string.website)
    requireView().findViewById<View>(R.id.hourLayout).findViewById<TextView>(R.id.titleTextView).text =
            getString(R.string.hours)

    // Hours are never typed; they come through onHoursClicked on hoursClickView and
    // setBusinessHours.
    hoursEditText.isEnabled = false

    nameButton.visibility = View.GONE
    locationButton.visibility = View.GONE
    phoneButton.visibility = View.GONE
    websiteButton.visibility = View.GONE
    // The location row's arrow becomes a check mark, shown only once the location is confirmed.
    locationButton.setImageResource(R.drawable.check_black_20)

    phoneButton.setOnClickListener { onPhoneClicked() }
    websiteButton.setOnClickListener { onWebsiteClicked() }
    hoursClickView.setOnClickListener { onHoursClicked() }
    requireView().findViewById<IconButton>(R.id.submitButton).setOnClickListener { onSubmitClicked() }

    nameEditText.setHint(getString(R.string.add_name))
    locationEditText.setHint(getString(R.string.add_location))
    phoneEditText.setHint(getString(R.string.add_phone))
    websiteEditText.setHint(getString(R.string.add_website))
    hoursEditText.setHint(getString(R.string.add_hours))

    nameNotifyTextView.text = getString(R.string.please_enter_a_valid_name)
    locationNotifyTextView.text = getString(R.string.please_enter_a_valid_location)

    nameEditText.addTextChangedListener(submitWatcher)
    locationEditText.addTextChangedListener(locationWatcher)

    phoneEditText.addTextChangedListener(submitWatcher)
    websiteEditText.addTextChangedListener(submitWatcher)
    hoursEditText.addTextChangedListener(submitWatcher)

    // A search action geocodes the typed address, but only while the mask is shown; on success it
    // stores country and city, shows the check and clears the mask, on failure it hides the check.
    locationEditText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
      override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
         if (actionId == EditorInfo.IME_ACTION_SEARCH) {
           locationEditText.clearFocus()

           if (requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).isMaskShown()) {
            requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setAddress(view.text.toString()) { found, countryCode, cityName ->
              if (found) {
                this@BasePoiPage.country = countryCode
                city = cityName

                locationButton.visibility = View.VISIBLE
                requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).setMaskVisible(false)
              } else {
                locationButton.visibility = View.GONE
              }
            }
          }

           // Returning true consumes the search action; other actions return false and get default
           // handling.
           return true
        } else {
           return false
        }
      }
    })

    // On focus the content scrolls to the field's global top so the website row is brought into
    // view.
    websiteEditText.setOnFocusChangeListener(object : View.OnFocusChangeListener{
      override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
          val rect = Rect()
          v.getGlobalVisibleRect(rect)
          requireView().findViewById<ScrollView>(R.id.contentScrollView).scrollTo(0, rect.top)
        }
      }
    })

    // Button index 0 of the action bar acts as back.
    requireView().findViewById<HapticActionBar>(R.id.actionBar).setButtonClickListener(0) { onBackPressed() }
  }

  /**
   * Both result paths refresh the toolbar after the base class handles the result.
   */
  override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
    super.deliverResult(requestCode, resultCode, data)
    invalidateToolbar()
  }

  /**
   * Returns whether the check is shown: text "12 Main St" with the mask hidden gives true, the
   * same text under the mask gives false.
   */
  fun updateLocationButton(): Boolean {
    val locationText = locationEditText.text.toString().trim()

    if (locationText.isNotEmpty() && !requireView().findViewById<PoiScreenshotView>(R.id.poiScreenshotView).isMaskShown()) {
      locationButton.visibility = View.VISIBLE
      return true
    } else {
      locationButton.visibility = View.GONE
    }

    return false
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    invalidateToolbar()
  }

  /**
   * While the page is started the keyboard starts hidden and the window resizes around it; onStop
   * resets the mode, and a detached fragment skips both.
   */
  override fun onStart() {
    super.onStart()

    val window = activity?.window ?: return
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
  }

  override fun onStop() {
    super.onStop()

    val window = activity?.window ?: return
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
  }

  protected fun getBusinessHours(): BusinessHours? {
    return businessHours
  }

  /**
   * Only the first period of each day is checked: Mon [0000-0000] with Tue [] stays 24-hour and
   * shows the single text field, while Mon [0900-1700] breaks out and shows per-row hours. If
   * every day is empty both flags stay true.
   */
  fun setBusinessHours(businessHours: BusinessHours) {
    // Days whose first period runs 0000-0000 count as open all day
    var is24Hours = true
    var noPeriods = true
    for (periods in businessHours.periods.values) {
      if (periods.isEmpty()) continue

      val hours = periods.get(0)
      if (hours.from != "0000" || hours.to != "0000") {
        is24Hours = false
        noPeriods = false
        break
      }
      noPeriods = false
    }

     this.businessHours = businessHours
     hoursEditText.isEnabled = false

     if (is24Hours || noPeriods) {
       hoursEditText.visibility = View.VISIBLE
       hoursContentLayout.visibility = View.GONE

       // The tag holds the hours' string form in both branches.
       hoursEditText.setTag(this.businessHours.toString())
     } else {
       hoursEditText.visibility = View.GONE
       hoursEditText.setTag(this.businessHours.toString())

       hoursContentLayout.visibility = View.VISIBLE
       // Old rows are removed so repeated calls replace the listing instead of appending to it.
       hoursContentLayout.removeAllViews()
       val foldedPeriods = businessHours.getFoldedBusinessHours()
       for (foldedPeriod in foldedPeriods) {

         val layout = LinearLayout(context)
         layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
         layout.orientation = LinearLayout.HORIZONTAL
         // Two dp of top and bottom padding spaces consecutive rows.
         layout.setPaddingRelative(0, DisplayUtils.dpToPx(2), 0, DisplayUtils.dpToPx(2))

         val keyTextView = TextView(layout.context)
         keyTextView.setTextColor(Color.BLACK)
         keyTextView.textSize = 14f
         keyTextView.gravity = Gravity.START
         var keyString = ""
         // Each folded entry becomes "from:" when from equals to, otherwise "from - to:", followed
         // by its hour text; for example from "A" and to "B" give "A - B:".
         if (foldedPeriod.from == foldedPeriod.to)
           keyString += foldedPeriod.from
         else
           keyString += foldedPeriod.from + " - " + foldedPeriod.to
         keyString += ":"
         keyTextView.text = keyString
         layout.addView(keyTextView)

         val valueTextView = TextView(layout.context)
         valueTextView.setTextColor(Color.BLACK)
         valueTextView.textSize = 14f
         valueTextView.gravity = Gravity.START
         valueTextView.text = foldedPeriod.hour
         layout.addView(valueTextView)

         hoursContentLayout.addView(layout)
       }
    }
  }

  /**
   * pageCode is generated once when the companion is first initialised and is shared by every
   * subclass.
   */
  companion object {
    private val pageCode: Int
    init {
      pageCode = RequestCode.generate()
    }

    fun getPageCode(): Int {
      return pageCode
    }

    /** The hours a new place's editor starts from: none set yet. */
    fun defaultHours(): BusinessHours = BusinessHours()
  }
}
