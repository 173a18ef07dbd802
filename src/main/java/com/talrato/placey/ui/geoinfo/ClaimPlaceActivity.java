/*
 * Runs a five-step flow for claiming a place, showing one of five step views at a time: upgrade or
 * confirm account, show the place phone, enter the code from a verification call, and done. The
 * place arrives as JSON in the launching Intent, and each step's view visibility is the only step
 * state. advanceStep() moves forward and the overridden finish() moves back a step, both checking
 * which view is shown. Verification uses two server calls in order: requestClaimCall stores a
 * ClaimPlace in phoneVerification, whose clmId validateClaim then needs. The shared DialTimer
 * throttles how often a new call can be requested.
 */
package com.talrato.placey.ui.geoinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.base.DataCache;
import com.talrato.app.log.Logger;
import com.talrato.app.function.Callback;
import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.Profile;
import com.talrato.placey.model.claim.ClaimPlace;
import com.talrato.placey.model.claim.ValidateClaimPlace;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.reward.Subscription;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.store.StoreHelper;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.DialTimer;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.LabelEditText;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.dialog.RoundedAppDialog;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.callback.BooleanCallback;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.Subscriptions;
import com.talrato.sdk.api.Geo;
import com.talrato.sdk.api.ProfileApi;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.hbb20.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimPlaceActivity extends LayerFragmentActivity implements View.OnClickListener {

	/**
	 * Last screen name sent to Analytics; onResume logs it again so returning to the app reports
	 * the current step.
	 */
	private String screenName;

	@BindView(R.id.claim_place_base_layout) RelativeLayout baseLayout;

	// 0 - Claim Upgrade
	@BindView(R.id.place_layout) RelativeLayout placeLayout;

	@BindView(R.id.scrollview) ScrollView scrollView;
	@BindView(R.id.place_map_image) ImageView placeMapImage;

	@BindView(R.id.back_button) AppImageButton backButton;
	@BindView(R.id.activity_title) TextView activityTitle;

	@BindView(R.id.fake_place_map_image) ImageView fakePlaceMapImage;

	// Claim Upgrade
	@BindView(R.id.upgrade_view) View upgradeView;

	@BindView(R.id.upgrade_hint_text) TextView upgradeHintText;
	@BindView(R.id.user_id_labeledit) LabelEditText userIdLabeledit;
	@BindView(R.id.business_title_labeledit) LabelEditText businessTitleLabeledit;
	@BindView(R.id.email_labeledit) LabelEditText emailLabeledit;
	@BindView(R.id.update_continue_hint_text) TextView updateContinueHintText;
	@BindView(R.id.update_continue_button) TextView updateContinueButton;

	// 1 - Claim Confirm
	@BindView(R.id.confirm_view) View confirmView;
	@BindView(R.id.scrollview2) ScrollView scrollView2;

	@BindView(R.id.confirm_user_id_labeledit) LabelEditText confirmUserIdLabeledit;
	@BindView(R.id.confirm_business_title_labeledit) LabelEditText confirmBusinessTitleLabeledit;
	@BindView(R.id.confirm_continue_hint_text) TextView confirmContinueHintText;
	@BindView(R.id.confirm_continue_button) TextView confirmContinueButton;

	// 2 - Claim Phone
	@BindView(R.id.phone_view) View phoneView;

	@BindView(R.id.place_name_text) TextView placeNameText;
	@BindView(R.id.place_address_text) TextView placeAddressText;
	@BindView(R.id.verification_code_view) VerificationCodeView verificationCodeView;
	@BindView(R.id.fake_done_map_circleimage) CircleImageView fakeDoneMapCircleImage;
	@BindView(R.id.measuring_layout) FrameLayout measuringLayout;
	@BindView(R.id.ccp) CountryCodePicker countryCodePicker;
	@BindView(R.id.phone_number_text) TextView phoneNumberText;
	@BindView(R.id.phone_verify_hint_text) TextView phoneVerifyHintText;
	@BindView(R.id.phone_continue_button) TextView phoneContinueButton;

	// 3 - Call continue
	@BindView(R.id.dial_view) View dialView;

	@BindView(R.id.dial_hint_text) TextView dialHintText;
	@BindView(R.id.dial_again_text) TextView dialAgainText;
	@BindView(R.id.dial_need_help_text) TextView dialNeedHelpText;
	@BindView(R.id.dial_wrong_code_text) TextView dialWrongCodeText;
	@BindView(R.id.dial_wrong_code_time_text) TextView dialWrongCodeTimeText;
	@BindView(R.id.dial_continue_button) TextView dialContinueButton;

	// 4 - Claim Done
	@BindView(R.id.done_view) View doneView;

	@BindView(R.id.done_congratulations_text) TextView doneCongratulationsText;
	@BindView(R.id.done_claim_place_text) TextView doneClaimPlaceText;
	@BindView(R.id.done_continue_button) TextView doneContinueButton;

	@BindView(R.id.done_map_circleimage) CircleImageView doneMapCircleImage;
	@BindView(R.id.done_user_id_text) TextView doneUserIdText;

	/**
	 * Number sent with the call request; empty until startPhoneVerification copies the place's
	 * phone into it.
	 */
	private String phoneNumber = "";
	/**
	 * Result of the latest call request. It stays null until the first answer arrives, and
	 * validateClaimCode requests a call instead of validating while it is null.
	 */
	private ClaimPlace phoneVerification;
	private GeoInfo geoInfo;
	/**
	 * Set on the first finish() from the done view so the claim broadcast and preference write
	 * happen once, even if onPause's click and a back press both reach finish().
	 */
	private boolean claimFinished = false;
	/**
	 * Filled asynchronously for non-business users only and handed to the subscription offer after
	 * a successful claim; it stays empty for business users.
	 */
	private List<Subscription> subscriptions = Lists.newArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initLayout binds the views that populateViews and initListeners use. If
		// populateViews closes the activity for lack of data, initListeners still runs on the
		// bound views.
		super.onCreate(savedInstanceState);

		initLayout();
		populateViews();
		initListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the app on the done screen completes the claim as if the user tapped continue:
		// the account is refreshed and finish() records and broadcasts the claim.
		if (doneView.isShown()) {
			doneContinueButton.performClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The code fields lose focus while paused, so the dial step puts the cursor back into the
		// code input.
		if (dialView.isShown())
			verificationCodeView.focusInput();

		Analytics.logScreen(screenName);
	}

	@Override
	protected void onDestroy() {
		// The shared timer outlives this activity, so its listener is replaced by one that holds
		// no reference to it.
		DialTimer.getInstance().setListener(rc -> { });
		super.onDestroy();
	}

	/**
	 * Returns the place decoded from the "data" extra, or null when the extra is absent or its
	 * JSON cannot be parsed.
	 */
	public GeoInfo parseGeoInfoFromIntent() {
		try {
			// The place is passed as JSON in the "data" extra by createIntent(). A missing extra or
			// malformed JSON yields null, and populateViews() then closes the activity.
			String data = getIntent().getStringExtra("data");
			if (data == null)
				return null;
			return GeoInfo.parse(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the launching Intent; the place is serialized to a JSON string so
	 * parseGeoInfoFromIntent can rebuild it.
	 */
	public static Intent createIntent(Context context, GeoInfo geoInfo) {
		Intent intent = new Intent(context, ClaimPlaceActivity.class);
		intent.putExtra("data", geoInfo.toJSONObject().toString());
		return intent;
	}

	@Override
	public void setTitle(int id) {
		// The overrides put titles into the custom title view in the layout instead of the window
		// title.
		this.activityTitle.setText(id);
	}
	/**
	 * Records the screen both as the one to re-log on resume and in Analytics right away.
	 */
	private void trackScreen(String screen) {
		this.screenName = screen;
		Analytics.logScreen(screen);
	}

	public void initLayout() {
		setContentView(R.layout.activity_claim_place);
		ButterKnife.bind(this);
	}

	public void initListeners() {
		backButton.setOnClickListener(this);
		// For upgrade the account
		updateContinueButton.setOnClickListener(this);
		// For confirm page
		confirmContinueButton.setOnClickListener(this);
		// For starting the phone verification call
		phoneContinueButton.setOnClickListener(this);
		dialAgainText.setOnClickListener(this);
		dialNeedHelpText.setOnClickListener(this);
		dialContinueButton.setOnClickListener(this);
		doneContinueButton.setOnClickListener(this);

		// Validates the user id on each edit. An id equal to the current one is accepted without a
		// server check, and only an id that passes every local check is sent to the availability
		// lookup.
		userIdLabeledit.inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String userID = s.toString().trim();
				// Any earlier error is cleared first, so the field shows only the result for the
				// current text.
				userIdLabeledit.clearError();

				User user = UserConfig.getUser();
				if (user == null)
					return;

				if (TextUtils.equals(user.uid, userID))
					return;

				if (TextUtils.isEmpty(userID)) {
					userIdLabeledit.setErrorMessage(getString(R.string.empty_value_not_valid));
					return;
				}
				if (UserUtils.containsReservedWord(ClaimPlaceActivity.this, userID)) {
					userIdLabeledit.setErrorMessage(getString(R.string.illegal_word));
					return;
				}
				if (!Dumps.isValidUserId(userID)) {
					userIdLabeledit.setErrorMessage(getString(R.string.userid_not_valid));
					// Cutting the text edits the Editable, which calls this watcher again with the
					// shorter value. For example, a 30-character id becomes its first 24
					// characters and is checked again.
					if (userID.length() > 24) {
						s.clear();
						s.append(userID.substring(0, 24));
					}
					return;
				}
				// Returning here is enough, because the truncation re-runs the watcher and the
				// shortened id then reaches the availability check.
				if (userID.length() > 24) {
					s.clear();
					s.append(userID.substring(0, 24));
					return;
				}

				AccountApi.checkUserIdAvailable(userID).then(new BooleanCallback() {
					@Override
					public void onSuccess(boolean result) {
						// The answer comes back from the network call, so the error is set on the
						// UI thread. A local error already shown takes precedence over the taken
						// message.
						runOnUiThread(() -> {
							if (!result) {
								if (userIdLabeledit.hasError())
									return;
								userIdLabeledit.setErrorMessage(getString(R.string.user_id_taken));
							}
						});
					}
				});
			}
		});
		// An empty email is allowed and shows no error; only non-empty text that differs from the
		// stored business email is format-checked.
		emailLabeledit.inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String email = s.toString().trim();
				emailLabeledit.clearError();
				if (email.length() == 0)
					return;

				if (TextUtils.equals(UserConfig.getProfile().getBizInfo().getEmail(), email))
					return;

				if (!Dumps.isValidEmail(email)) {
					emailLabeledit.setErrorMessage(getString(R.string.email_not_valid));
				}
			}
		});
		// The business title must be non-empty and free of reserved words. Over 40 characters it
		// is cut to 40, which re-runs the watcher on the shorter text.
		businessTitleLabeledit.inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String businessName = s.toString().trim();
				businessTitleLabeledit.clearError();
				if (TextUtils.equals(UserConfig.getUser().name, businessName))
					return;
				if (TextUtils.isEmpty(businessName)) {
					businessTitleLabeledit.setErrorMessage(getString(R.string.empty_value_not_valid));
					return;
				}
				if (UserUtils.containsReservedWord(ClaimPlaceActivity.this, businessName)) {
					businessTitleLabeledit.setErrorMessage(getString(R.string.illegal_word));
					return;
				}
				if (businessName.length() > 40) {
					s.clear();
					s.append(businessName.substring(0, 40));
					return;
				}
			}
		});

		// The continue button looks active only once at least four code characters are entered;
		// validateClaimCode ignores shorter codes the same way.
		verificationCodeView.setOnCodeChangedListener(code -> {
			if (code.length() < 4)
				dialContinueButton.setBackgroundResource(R.drawable.claim_place_non_action_bg);
			else
				dialContinueButton.setBackgroundResource(R.drawable.claim_place_action_bg);
		});

		// rc is read like getRemainingSeconds(): at zero the call-again link is shown, otherwise
		// the seconds left appear in bold. The update is posted to the UI thread because the
		// timer's calling thread is not fixed here.
		DialTimer.getInstance().setListener(rc -> runOnUiThread(() -> {
			if (rc == 0) {
				String allTheTime = getString(R.string.claim_place_didnt_get_the_call) + "{" + getString(R.string.claim_place_call_again) + "}";
				dialAgainText.setText(Html.fromHtml(TextDecorator.tagFirstPlaceholder(allTheTime, "<font color=\"#6A9EFF\">", "</font>")));
			} else {
				dialAgainText.setText(Html.fromHtml(getString(R.string.claim_place_didnt_get_the_call_call_again, "<b>" + String.valueOf(rc) + "</b>")));
			}
		}));
	}

	public void populateViews() {
		geoInfo = parseGeoInfoFromIntent();
		// Without a place there is nothing to claim. super.finish() is used because the overridden
		// finish() reads step views that have no meaningful state yet.
		if (geoInfo == null) {
			super.finish();
			return;
		}
		setTitle(R.string.claim_place_upgrade_title);
		screenName = "Claim_UpgradeAccount";

		User user = UserConfig.getUser();

		upgradeHintText.setText(Html.fromHtml(getString(R.string.claim_place_to_claim_this_geoinfo, "<font color=\"#000000\">" + user.uid + "</font>")));
		String policyText = getString(R.string.claim_place_by_clicking);
		// The four tagFirstPlaceholder calls are chained on the same string, so the order of the
		// tag pairs here must match the order of placeholders in the policy text.
		policyText = TextDecorator.tagFirstPlaceholder(policyText,	"<font color=\"#000000\">", "</font>");
		policyText = TextDecorator.tagFirstPlaceholder(policyText, "<font color=\"#6A9EFF\"><a href=\"" + getString(R.string.url_user_tos) + "\">", "</a></font>");
		policyText = TextDecorator.tagFirstPlaceholder(policyText, "<font color=\"#6A9EFF\"><a href=\"" + getString(R.string.url_biz_tos) + "\">", "</a></font>");
		policyText = TextDecorator.tagFirstPlaceholder(policyText, "<font color=\"#6A9EFF\"><a href=\"" + getString(R.string.url_privacy_policy) + "\">", "</a></font>");
		updateContinueHintText.setText(Html.fromHtml(policyText));
		// LinkMovementMethod makes the anchor tags produced by Html.fromHtml respond to taps.
		updateContinueHintText.setMovementMethod(LinkMovementMethod.getInstance());
		confirmContinueHintText.setText(Html.fromHtml(policyText));
		confirmContinueHintText.setMovementMethod(LinkMovementMethod.getInstance());

		userIdLabeledit.labelView.setText(R.string.user_id);
		userIdLabeledit.inputField.setText(user.uid);

		businessTitleLabeledit.labelView.setText(R.string.business_title);
		businessTitleLabeledit.inputField.setText(user.name);

		emailLabeledit.labelView.setText(R.string.email);
		emailLabeledit.inputField.setText(UserConfig.getProfile().getBizInfo().getEmail());

		confirmUserIdLabeledit.labelView.setText(R.string.user_id);
		// On the confirm step the values are read-only: the edit field is hidden and contentView
		// shows the text, which is copied in from the upgrade fields when the step is entered.
		confirmUserIdLabeledit.inputField.setVisibility(View.INVISIBLE);
		confirmUserIdLabeledit.contentView.setVisibility(View.VISIBLE);
		confirmUserIdLabeledit.verifiedIcon.setVisibility(View.VISIBLE);
		confirmUserIdLabeledit.inputField.setText(user.uid);

		confirmBusinessTitleLabeledit.labelView.setText(R.string.business_title);
		confirmBusinessTitleLabeledit.inputField.setVisibility(View.INVISIBLE);
		confirmBusinessTitleLabeledit.contentView.setVisibility(View.VISIBLE);
		confirmBusinessTitleLabeledit.inputField.setText(user.name);

		dialContinueButton.setBackgroundResource(R.drawable.claim_place_non_action_bg);

		// Posted so it runs after layout: the map placeholders need their final size, and the
		// confirm copy reads the upgrade fields filled above.
		upgradeView.post(() -> {
			updateMapImages();

			// should go to confirm
			if (UserPrefs.getInstance(this).getBoolean("place_claimed") || user.isBiz()) {
				DisplayUtils.hide(this);
				trackScreen("Claim_ConfirmAccount");
				setTitle(R.string.claim_place_confirm_title);
				upgradeView.setVisibility(View.GONE);
				confirmView.setVisibility(View.VISIBLE);
				// The confirm step takes the values from the upgrade fields, not from the user
				// object, so any text set above is what gets shown.
				confirmUserIdLabeledit.contentView.setText(userIdLabeledit.inputField.getText().toString());
				confirmBusinessTitleLabeledit.contentView.setText(businessTitleLabeledit.inputField.getText().toString());
			}
		});

		subscriptions.clear();
		// Only non-business users are fetched subscriptions. The loading indicator is hidden when
		// the answer or an error comes.
		if (!user.isBiz()) {
			// The indicator is shown before the request and hidden on both success and error, each
			// time on the UI thread.
			LoadingIndicator.show(this);
			Subscriptions.getSubscriptions().then(new ApiCallback<List<Subscription>>() {
				@Override
				public void onCompleted(final List<Subscription> subs) {
					runOnUiThread(() -> {
						LoadingIndicator.hide();
						subscriptions.addAll(subs);
					});
				}

				@Override
				public void onError(ResponseException e) {
					super.onError(e);
					runOnUiThread(LoadingIndicator::hide);
				}
			});
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.activityTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		// One listener serves every button; each branch compares the clicked view with a bound
		// field.
		if (v.equals(backButton)) {
			finish();
		} else if (v.equals(updateContinueButton)) {
			// Leaving the upgrade step is blocked while any of the three fields shows an error.
			// For a private account the same check runs only after the user accepts the switch to
			// public in the dialog.
			Callback confirmed = () -> {
				if (userIdLabeledit.hasError() || businessTitleLabeledit.hasError() || emailLabeledit.hasError())
					return;

				advanceStep();
			};
			if (UserConfig.isPrivate()) {
				RoundedAppDialog dialog = new RoundedAppDialog(this);
				dialog.setDescription(R.string.claim_place_private_to_public);
				dialog.setPositiveButton(R.string.please_proceed, confirmed);
				dialog.show();
			} else {
				confirmed.call();
			}
		} else if (v.equals(confirmContinueButton)) {
			advanceStep();
		} else if (v.equals(phoneContinueButton)) {
			// advanceStep() runs first so the dial view is already shown when the call request's
			// answer updates its texts.
			advanceStep();
			startPhoneVerification();
		} else if (v.equals(dialAgainText)) {
			requestVerificationCode();
		} else if (v.equals(dialNeedHelpText)) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setType("message/rfc822");

			String email = getString(R.string.support_email_for_biz_claim);
			String subject = getString(R.string.claim_place_need_help_email_subject);
			String fmt = buildNeedHelpEmailContent();
			// Subject and body are URL-encoded separately so spaces and line breaks survive in the
			// mailto URI; nothing is started when no app can handle it.
			emailIntent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s", email, Uri.encode(subject), Uri.encode(fmt))));

			if (emailIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(emailIntent);
			}
		} else if (v.equals(dialContinueButton)) {
			validateClaimCode();
		} else if (v.equals(doneContinueButton)) {
			// The account is refreshed before finish(), which on the done view records and
			// broadcasts the claim.
			AccountApi.refresh();
			finish();
		}
	}

	// 0. Upgrade > 1. Confirm > 2. Phone Verify
	// > 3. Call Receive > 4. Claim Done

	private void advanceStep() {
		// Both scroll views return to the top so the next step opens at its start.
		scrollView.scrollTo(0, 0);
		scrollView2.scrollTo(0, 0);
		// 0|1 -> phone
		if (upgradeView.isShown() || confirmView.isShown()) {
			DisplayUtils.hide(this);

			if (upgradeView.isShown()) {
				// Only the upgrade step edits the profile, so the confirm step skips saving.
				saveUserProfile(); // update profile when upgrade -> phone
			}
			trackScreen("GeoinfoClaimPhoneVerificationView_1");

			setTitle(R.string.claim_place_phone_title);
			upgradeView.setVisibility(View.GONE);
			confirmView.setVisibility(View.GONE);
			phoneView.setVisibility(View.VISIBLE);

			placeNameText.setText(geoInfo.place.name);
			placeAddressText.setText(geoInfo.place.address);
			phoneNumberText.setText(geoInfo.detail.phone);

			try {
				// Parsing with an empty region succeeds only when the stored phone carries an
				// international prefix. On failure the country picker keeps its current country.
				Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.createInstance(this).parse(geoInfo.detail.phone, "");
				countryCodePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
			} catch (NumberParseException e) {
				e.printStackTrace();
			}

			// The button position depends on measured view bounds, so it is computed after the
			// phone view has been laid out.
			phoneView.post(this::adjustPhoneContinueButton);
		} else if (phoneView.isShown()) {
			trackScreen("GeoinfoClaimPhoneVerificationView_2");

			setTitle(R.string.claim_place_dial_title);
			phoneView.setVisibility(View.GONE);
			dialView.setVisibility(View.VISIBLE);

			dialHintText.setText(Html.fromHtml(getString(R.string.claim_place_we_are_dialing, "<font color=\"#000000\">" + geoInfo.detail.phone + "</font>")));
			// Shows the same two text states as the DialTimer listener, so the dial view is
			// correct before the timer's next tick.
			if (DialTimer.getInstance().getRemainingSeconds() == 0) {
				String allTheTime = getString(R.string.claim_place_didnt_get_the_call) + "{" + getString(R.string.claim_place_call_again) + "}";
				dialAgainText.setText(Html.fromHtml(TextDecorator.tagFirstPlaceholder(allTheTime, "<font color=\"#6A9EFF\">", "</font>")));
			} else {
				dialAgainText.setText(Html.fromHtml(getString(R.string.claim_place_didnt_get_the_call_call_again, "<b>" + String.valueOf(DialTimer.getInstance().getRemainingSeconds()) + "</b>")));
			}

			// Focus and keyboard go to the first code field so the user can type the code from the
			// call right away.
			verificationCodeView.codeInput1.requestFocus();
			DisplayUtils.showKeyboard(verificationCodeView.codeInput1);

			dialView.post(this::updateMapImages);
		} else if (dialView.isShown()) {
			trackScreen("GeoinfoClaimPhoneVerificationView_3");

			// The back button is hidden on the done step, where going back would undo nothing.
			backButton.setVisibility(View.GONE);
			setTitle("");
			dialView.setVisibility(View.GONE);
			doneView.setVisibility(View.VISIBLE);

			doneUserIdText.setText(UserConfig.getUser().uid);
			doneClaimPlaceText.setText(Html.fromHtml(getString(R.string.claim_place_you_have_successfully_claimed, "<b>" + geoInfo.place.name + "</b>")));

			doneView.post(this::updateMapImages);
		}
	}

	/**
	 * The ten arguments fill the help email template in this order: place name, phone, country,
	 * language, device model, SDK level, app name, user id, place id and today's date.
	 */
	private String buildNeedHelpEmailContent() {
		return getString(R.string.claim_place_need_help_email_content,
				geoInfo.place.name,
				geoInfo.detail.phone,
				Locale.getDefault().getCountry(),
				Locale.getDefault().getLanguage(),
				Build.MODEL,
				String.valueOf(Build.VERSION.SDK_INT),
				getString(R.string.app_name),
				UserConfig.getUser().id,
				geoInfo.getId(),
				new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date()));
	}

	/**
	 * Places the continue button between the hint text and the bottom of the measuring layout. If
	 * the gap exceeds 89dp, the top margin is the gap minus 72dp. For example, at 2 pixels per dp
	 * a 300px gap exceeds 178px and gives a 156px margin; otherwise the margin is a fixed 30dp.
	 */
	private void adjustPhoneContinueButton() {
		final Rect contIrect = new Rect();
		phoneVerifyHintText.getGlobalVisibleRect(contIrect);

		final Rect measureRect = new Rect();
		measuringLayout.getGlobalVisibleRect(measureRect);

		if (measureRect.bottom - contIrect.bottom > DisplayUtils.dpToPx(89)) {
			int marginTop = measureRect.bottom - contIrect.bottom - DisplayUtils.dpToPx(72);
			Logger.debug("[adjustPhoneContinueButton] marginTop: " + marginTop);

			((RelativeLayout.LayoutParams) phoneContinueButton.getLayoutParams()).setMargins(0, marginTop, 0, 0);
		} else {
			((RelativeLayout.LayoutParams) phoneContinueButton.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(30), 0, 0);
		}
		phoneContinueButton.requestLayout();
		// The button is made visible only after the new margin has been laid out.
		phoneContinueButton.post(() -> phoneContinueButton.setVisibility(View.VISIBLE));
	}

	/**
	 * The invisible placeholder images mark where each map should appear. A snapshot of that area
	 * centred on the place at zoom 14.5 is drawn into the visible image views. The placeholders
	 * must already be laid out, or their zero size gives an empty area.
	 */
	private void updateMapImages() {
		LatLng center = geoInfo.getPosition();

		int left = fakePlaceMapImage.getLeft();
		int top = fakePlaceMapImage.getTop();
		int right = fakePlaceMapImage.getWidth() + left;
		int bottom = fakePlaceMapImage.getHeight() + top;
		Rect area = new Rect(left, top, right, bottom);
		MapSnapshotter snapshotter = new MapSnapshotter(area, true);
		snapshotter.setRounded(true);
		snapshotter.snapshot(baseLayout, center, 14.5f, bmp -> placeMapImage.setImageBitmap(bmp));

		// The second snapshot fills the round image on the done step from its own placeholder's
		// bounds.
		left = fakeDoneMapCircleImage.getLeft();
		top = fakeDoneMapCircleImage.getTop();
		right = fakeDoneMapCircleImage.getWidth() + left;
		bottom = fakeDoneMapCircleImage.getHeight() + top;
		area = new Rect(left, top, right, bottom);
		new MapSnapshotter(area, true).snapshot(baseLayout, center, 14.5f, bmp -> doneMapCircleImage.setImageBitmap(bmp));
	}

	private void saveUserProfile() {
		String userID = userIdLabeledit.inputField.getText().toString().trim();
		User user = UserConfig.getUser();

		// The new id is applied locally before the server answers. If the server refuses it, the
		// old id is restored and the user is sent back to the upgrade step with an explanatory
		// dialog.
		if (!TextUtils.equals(user.uid, userID)) {
			final String previousUid = user.uid;
			user.uid = userID;

			ProfileApi.updateUserId(userID).then(new BooleanCallback() {
				@Override
				public void onSuccess(boolean result) {
					if (result) {
						user.uid = userID;
					} else {
						user.uid = previousUid;
						runOnUiThread(() -> {
							setTitle(R.string.claim_place_upgrade_title);
							phoneView.setVisibility(View.GONE);
							confirmView.setVisibility(View.GONE);
							upgradeView.setVisibility(View.VISIBLE);
							new AlertDialog.Builder(ClaimPlaceActivity.this)
									.setMessage(getString(R.string.user_id_taken))
									.setPositiveButton(R.string.ok, (dialog, which) -> { })
									.setCancelable(false)
									.create().show();
						});
					}
				}
			});
		}

		// Name and email are written into the shared user and profile objects only when they
		// changed; the server update below sends the whole objects.
		String businessName = businessTitleLabeledit.inputField.getText().toString().trim();
		if (!TextUtils.equals(user.name, businessName)) {
			user.name = businessName;
		}

		String email = emailLabeledit.inputField.getText().toString().trim();
		Profile profile = UserConfig.getProfile();
		if (!TextUtils.equals(profile.getBizInfo().getEmail(), email)) {
			profile.getBizInfo().setEmail(email);
		}

		// user.uid here already holds the new id from the optimistic assignment above. UserConfig
		// is saved only when the profile update succeeds.
		ServiceRegistry.getInstance(this).getAccountManager().updateUserProfile(user, profile, user.uid, result -> {
			if (result) {
				emailLabeledit.inputField.setText(email);
				UserConfig.save();
			}
		});
	}

	// 3. call back ... 4. claim done

	/**
	 * Requests a verification call for the place's phone number;
	 * skipped while the call-again countdown is still running.
	 */
	private void requestVerificationCode() {
		// Returns at once while the call-again countdown runs, so repeated taps cannot trigger
		// extra calls.
		if (DialTimer.getInstance().getRemainingSeconds() != 0) {
			return;
		}
		dialContinueButton.setBackgroundResource(R.drawable.claim_place_non_action_bg);
		// clear text
		verificationCodeView.clear();
		dialWrongCodeText.setVisibility(View.INVISIBLE);

		// The request uses phoneNumber, so startPhoneVerification must have set it first.
		Geo.requestClaimCall(geoInfo.place.id, phoneNumber).then(new ApiCallback<ClaimPlace>() {
			@Override
			public void onCompleted(final ClaimPlace result) {
				phoneVerification = result;
				runOnUiThread(() -> {
					// A late answer must not overwrite the dial texts once the claim is already
					// done.
					if (doneView.isShown()) {
						return;
					}
					// Attempts are counted against five. For example, clmTry 2 shows 2 tried and 3
					// left.
					if (result.clmTry > 0) {
						dialWrongCodeTimeText.setVisibility(View.VISIBLE);
						dialWrongCodeTimeText.setText(Html.fromHtml(getString(R.string.claim_place_you_have_tried, "<b>" + result.clmTry + "</b>", "<b>" + String.valueOf(5 - result.clmTry) + "</b>")));
					} else {
						dialWrongCodeTimeText.setVisibility(View.INVISIBLE);
					}

					// Status 0 means the call was placed; any other status goes through
					// showErrorDialog().
					switch (result.status) {
						case 0: {
							dialWrongCodeText.setVisibility(View.INVISIBLE);
							dialWrongCodeTimeText.setVisibility(View.INVISIBLE);
							break;
						}
						default: {
							// error
							showErrorDialog();
							break;
						}
					}
				});
			}

			// Status 2 means the limit is reached and 4 means expired; every other non-zero status
			// shows a generic error. Each dialog closes the activity through super.finish(),
			// skipping step-by-step back navigation.
			void showErrorDialog() {
				if (2 == phoneVerification.status || 4 == phoneVerification.status) {
					int info = (2 == phoneVerification.status) ? R.string.geoinfo_you_have_reached_your_phone_verification_limit : R.string.verification_expired;
					new AlertDialog.Builder(ClaimPlaceActivity.this)
							.setMessage(info)
							.setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog, which) -> {
								ClaimPlaceActivity.super.finish();
								DisplayUtils.hide(ClaimPlaceActivity.this);
							})
							.setCancelable(false)
							.create().show();
				} else {
					new AlertDialog.Builder(ClaimPlaceActivity.this)
							.setMessage(R.string.unknown_error)
							.setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog, which) -> {
								DisplayUtils.hide(ClaimPlaceActivity.this);
								ClaimPlaceActivity.super.finish();
							})
							.setCancelable(false)
							.create().show();
				}
			}
		});

		// The countdown starts as soon as the request is sent, not when the answer arrives.
		DialTimer.getInstance().start(true);
	}

	private void startPhoneVerification() {
		phoneNumber = geoInfo.detail.phone;
		requestVerificationCode();
	}

	private void validateClaimCode() {
		// Without a call result there is no claim id to validate against, so a call is requested
		// instead.
		if (phoneVerification == null) {
			startPhoneVerification();
			return;
		}
		String code = verificationCodeView.getVerificationCode();
		if (code.length() < 4)
			return;

		dialWrongCodeText.setVisibility(View.INVISIBLE);
		dialWrongCodeTimeText.setVisibility(View.INVISIBLE);

		// The button stays unclickable until the answer arrives, which prevents a second
		// validation with the same code.
		dialContinueButton.setClickable(false);

		Geo.validateClaim(geoInfo.place.id, phoneVerification.clmId, code).then(new ApiCallback<ValidateClaimPlace>() {
			@Override
			public void onCompleted(final ValidateClaimPlace result) {
				Logger.debug("[validateClaimPlace] validateClaimPlace: " + result.toString());
				runOnUiThread(() -> {
					dialContinueButton.setClickable(true);

					// valTry counts wrong codes against five, shown the same way as clmTry; the
					// counter is left unchanged when valTry is zero.
					if (result.valTry > 0) {
						dialWrongCodeTimeText.setVisibility(View.VISIBLE);
						dialWrongCodeTimeText.setText(Html.fromHtml(getString(R.string.claim_place_you_have_tried, "<b>" + result.valTry + "</b>", "<b>" + String.valueOf(5 - result.valTry) + "</b>")));
					}
					switch (result.status) {
						// On success the subscription offer is shown and the flow moves on to the
						// done step.
						case 0: {
							StoreHelper.showSubscriptionOffer(ClaimPlaceActivity.this, subscriptions);
							advanceStep();
							break;
						}
						case 1: {
							dialWrongCodeText.setVisibility(View.VISIBLE);
							break;
						}
						// Limit reached (2) and expired (4) both end the flow after the dialog.
						case 2:
						case 4: {
							int info = (2 == result.status) ? R.string.geoinfo_you_have_reached_your_phone_verification_limit : R.string.verification_expired;
							new AlertDialog.Builder(ClaimPlaceActivity.this)
									.setMessage(info)
									.setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog, which) -> ClaimPlaceActivity.super.finish())
									.setCancelable(false)
									.create().show();
							break;
						}
						default: {
							// error
							new AlertDialog.Builder(ClaimPlaceActivity.this)
									.setMessage(R.string.unknown_error)
									.setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog, which) -> ClaimPlaceActivity.super.finish())
									.setCancelable(false)
									.create().show();
							break;
						}
					}
				});
			}
		});
	}

	@Override
	public void finish() {
		// Back navigation: the first two steps really close the activity, while later steps return
		// one step.
		if (upgradeView.isShown() || confirmView.isShown()) {
			super.finish();
		} else if (phoneView.isShown()) {
			// Business users came through the confirm step, so they go back there; other users
			// return to the upgrade step.
			if (UserConfig.getUser().isBiz()) {
				setTitle(R.string.claim_place_confirm_title);
				phoneView.setVisibility(View.GONE);
				confirmView.setVisibility(View.VISIBLE);
				upgradeView.setVisibility(View.GONE);
			} else {
				setTitle(R.string.claim_place_upgrade_title);
				phoneView.setVisibility(View.GONE);
				confirmView.setVisibility(View.GONE);
				upgradeView.setVisibility(View.VISIBLE);
			}
		} else if (dialView.isShown()) {
			setTitle(R.string.claim_place_phone_title);
			dialView.setVisibility(View.GONE);
			phoneView.setVisibility(View.VISIBLE);

			DisplayUtils.hide(this);
			// The entered code is cleared so a fresh code is typed after returning to the dial
			// step.
			verificationCodeView.clear();
		} else if (doneView.isShown()) {
			if (claimFinished)
				return;
			claimFinished = true;

			// The preference makes later visits start at the confirm step.
			UserPrefs.getInstance(this).putBoolean("place_claimed", true);
			DisplayUtils.hide(this);

			// The cache entry is removed and the claim is broadcast 500 ms later, while
			// super.finish() runs immediately.
			new Handler().postDelayed(() -> {
				DisplayUtils.hide(this);

				DataCache.getInstance().remove("geoinfo:" + geoInfo.place.id);

				LocalBroadcast.send(this, new Intent("ev.GeoinfoClaimed").putExtra("data", geoInfo.getId()));
			}, 500);
			super.finish();
		}
		// Resets both scroll views after every back step, including the ones that stay in the
		// activity.
		scrollView.scrollTo(0, 0);
		scrollView2.scrollTo(0, 0);
	}
}
