/*
 * Adds a new point of interest, first checking whether similar locations already exist. onSubmit
 * calls checkSimilarPoi, which queries Geo.searchSimilar behind a loading indicator. With no
 * matches it goes straight to submitPoi; with matches it shows a SimilarLocationDialog whose
 * still-submit choice also leads to submitPoi. submitPoi sends the form through Geo.addPoi and
 * finishes the page with the returned GeoInfo. similarDialog and showDialogOnResume let the dialog
 * reappear after the user returns from PickLocationPage.
 */
package com.talrato.placey.ui.poieditor

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.poi.BusinessHours
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.poieditor.PoiInfo
import com.talrato.placey.ui.poieditor.dialog.SimilarLocationDialog
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Geo
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.base_poi_page.*
import org.parceler.Parcels

class AddPoiPage( gpsPosition: LatLng ) : BasePoiPage( gpsPosition, true )
{
	private var similarDialog: SimilarLocationDialog? = null
	/**
	 * Set when a similar location is picked from the dialog; onFragmentVisible reads it and then
	 * clears it, so the dialog reopens only once after that page closes.
	 */
	private var showDialogOnResume = false

	override fun onHoursClicked()
	{
		HoursEditor.open(
			parentFragment = this,
			hours = getBusinessHours(),
			requestCode = BasePoiPage.getPageCode(),
			defaultHours = BasePoiPage.defaultHours(),
			resultListener = object : ResultListener {
				override fun onResult( requestCode: Int, resultCode: Int, bundle: Bundle? )
				{
					if( bundle != null )
					{
						val hours = bundle[ "hours" ] as BusinessHours
						// The old hour rows are cleared before setBusinessHours lays out the
						// edited hours.
						hoursContentLayout.removeAllViews()
						setBusinessHours( hours )
					}
				}
			}
		)
	}

	// onResult receives true when no similar location exists and the submit may go on
	private fun checkSimilarPoi( onResult: ( canSubmit: Boolean ) -> Unit )
	{
		LoadingIndicator.show( context )

		// Like submitPoi, this sends the longitude and the latitude; a null location
		// is sent as the text "null".
		Geo.searchSimilar( location?.longitude.toString(), location?.latitude.toString(), nameEditText.text.toString() )
			.then( object : ApiCallback<List<GeoInfo>>()
			{
				public override fun onCompleted( locations: List<GeoInfo>? )
				{
					runWhenAdded {
						// A null list and an empty list both count as no similar location.
						if( locations?.isNotEmpty() == true )
						{
							Analytics.logEvent( "AddLocation_Submit_Like" )
							LoadingIndicator.hide()
							// Passing false keeps onSubmit from submitting, so only the dialog's
							// still-submit choice can lead to submitPoi.
							onResult( false )

							// The dialog is kept in a field so that onFragmentVisible can show it
							// again.
							similarDialog = SimilarLocationDialog( context!! ).apply {
								setLocations(
									ArrayList( locations )
								) {
									showDialogOnResume = true
									PickLocationPage.show(
										this@AddPoiPage,
										it.name,
										it.place.address,
										it.position
									)
								}

								setStillSubmitListener {
									if( it ) submitPoi()
								}

								show()
							}
						}
						else
						{
							// The loading indicator stays visible here; the callbacks in submitPoi
							// hide it.
							onResult( true )
						}
					}
				}

				override fun onError( e: ResponseException )
				{
					e.printStackTrace()

					runWhenAdded {
						LoadingIndicator.hide()
						// A failed search blocks the submit rather than sending it unchecked.
						onResult( false )
					}
				}
			} )
	}

	override fun onSubmit()
	{
		Analytics.logEvent( "AddLocation_SubmitClick" )

		checkSimilarPoi {
			if( it ) submitPoi()
		}
	}

	private fun submitPoi()
	{
		Geo.addPoi( PoiInfo(
			x = location?.longitude.toString(),
			y = location?.latitude.toString(),
			name = nameEditText.text.toString().trim(),
			addr = locationEditText.text.toString().trim(),
			phone = fullPhoneNumber,
			website = websiteEditText.text.toString().trim(),
			hours = getBusinessHours()?.toFormattedString(),
			country = country,
			city = city,
		)
		).then( object : ApiCallback<GeoInfo>()
		{
			public override fun onCompleted( source: GeoInfo )
			{
				Analytics.logEvent( "AddLocation_Submit_S" )

				runWhenAdded {
					LoadingIndicator.hide()
					finishFragment(
						Activity.RESULT_OK,
						bundleOf( "geo_info" to Parcels.wrap( source ) )
					)
				}
			}

			override fun onError( e: ResponseException )
			{
				e.printStackTrace()
				Analytics.logEvent( "AddLocation_Submit_F" )

				runWhenAdded {
					LoadingIndicator.hide()
					// Only an ApiError with code 51 shows the phone format error; any other
					// failure just hides the indicator.
					if( e.getEvent<Any?>() is ApiError && (e.getEvent<Any?>() as ApiError).code == 51 )
					{
						showPhoneFormatError()
					}
				}
			}
		} )
	}

	override fun onFragmentCreated( view: View, savedInstanceState: Bundle? )
	{
		super.onFragmentCreated( view, savedInstanceState )
		Analytics.logEvent( "AddLocation_Main" )
		setScreenName( "AddLocationView" )
		// When the address field loses focus while the screenshot mask is shown, the typed address
		// is resolved. On success, while the page is still added, the resolved country, city and
		// location are stored, the mask is hidden and the buttons are refreshed.
		locationEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
			if( !hasFocus && poiScreenshotView.isMaskShown() )
			{
				poiScreenshotView.setAddress( locationEditText.editableText.toString() ) { success, country, city ->
					if( success && isAdded )
					{
						this@AddPoiPage.country = country
						this@AddPoiPage.city = city
						poiScreenshotView?.apply {
							this@AddPoiPage.location = getLocation()
							setMaskVisible( false )
						}
						updateLocationButton()
						updateSubmitButton()
					}
				}
			}
		}
		actionBar.setTitle( R.string.add_new_location )
	}

	override fun onFragmentVisible()
	{
		super.onFragmentVisible()

		if( showDialogOnResume ) similarDialog?.show()
		// The flag is cleared on every visible event, so later returns to this page do not reopen
		// the dialog.
		showDialogOnResume = false
	}

	override fun onInvalidateToolbar( toolbar: AppToolbar )
	{
		super.onInvalidateToolbar( toolbar )
		toolbar.setTitle( getString( R.string.add_new_location ) )
	}

	companion object
	{
		private val TAG = AddPoiPage::class.java.simpleName

		@JvmStatic
		fun launch(
			fragment: LayerFragment,
			requestCode: Int,
			gpsPosition: LatLng,
			onFragmentResult: ResultListener,
		)
		{
			// The result reaches onFragmentResult; after a successful submit its bundle holds the
			// wrapped GeoInfo under "geo_info".
			fragment.startFragmentForCallback(
				AddPoiPage( gpsPosition ),
				requestCode,
				null,
				onFragmentResult
			)
		}
	}
}
