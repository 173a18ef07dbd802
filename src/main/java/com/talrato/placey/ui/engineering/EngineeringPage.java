/*
 * Builds an engineering screen whose checkboxes and buttons read and write debug and test settings
 * held in AppConfig, UserPrefs and Environment2. onFragmentCreated first sets each control from
 * its stored value, then attaches a listener that forwards to a private handler. Most handlers
 * write the new value and show a toast naming the new state. AppConfig and UserPrefs are fetched
 * once there and captured by the listener lambdas, so every handler writes to those same
 * instances. The map-sort and avatar-controller buttons open a ListDialog, and the picked label is
 * stored and echoed in the button text.
 */
package com.talrato.placey.ui.engineering;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.AppConfig;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.Device;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.dialog.ListDialog;
import com.talrato.sdk.DeviceManager;
import com.talrato.sdk.Environment2;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.google.common.collect.Lists;

import java.util.List;

public class EngineeringPage extends LayerFragment {

	@BindView(R.id.engineering_button_update_device) Button updateDeviceButton;
	@BindView(R.id.engineering_button_reset_biz_tutorial) Button resetBizTutorialButton;
	@BindView(R.id.engineering_button_delete_posts) Button deletePostsTextButton;
	@BindView(R.id.engineering_button_show_debug_text) Button showDebugTextButton;
	@BindView(R.id.engineering_button_enable_me_avatar_controller) Button enableMeAvatarControllerButton;
	@BindView(R.id.engineering_button_choose_map_sort_type) Button chooseMapSortButton;
	@BindView(R.id.engineering_textview_userid) TextView userIdTextView;
	@BindView(R.id.engineering_checkbox_share_link) CheckBox shareLinkCheckbox;
	@BindView(R.id.engineering_checkbox_app_log) CheckBox appLogCheckbox;
	@BindView(R.id.engineering_checkbox_production_api) CheckBox productionApiCheckbox;
	@BindView(R.id.engineering_checkbox_api_debug) CheckBox apiDebugCheckbox;
	@BindView(R.id.engineering_checkbox_interest_debug) CheckBox interestDebugCheckbox;
	@BindView(R.id.engineering_checkbox_dump_user_stats) CheckBox  dumpUserStatsCheckbox;
	@BindView(R.id.engineering_checkbox_dump_map_viewport) CheckBox  dumpMapViewportCheckbox;
	@BindView(R.id.engineering_checkbox_iap_test) CheckBox iapTestCheckbox;
	@BindView(R.id.engineering_checkbox_ads_test) CheckBox adsTestCheckbox;
	@BindView(R.id.engineering_checkbox_share_test) CheckBox shareTestCheckbox;
	@BindView(R.id.engineering_checkbox_currency_selector) CheckBox currencyCheckbox;
	@BindView(R.id.engineering_checkbox_god_mode) CheckBox godModeCheckbox;

	/**
	 * Each control gets its stored state through setChecked or setText before its listener is
	 * attached. A CheckBox calls its change listener from setChecked, so attaching the listener
	 * first would run the handlers on every page open, writing each value back and showing a
	 * toast.
	 */
	@Override
	public void onFragmentCreated(View v, Bundle savedInstanceState) {
		super.onFragmentCreated(v, savedInstanceState);

		final AppConfig appConfig = AppConfig.getInstance(getContext());

		final UserPrefs userPrefs = UserPrefs.getInstance(getContext());

		// Shows the user id exactly as UserConfig returns it.
		userIdTextView.setText(UserConfig.getUserId());

		shareLinkCheckbox.setChecked(appConfig.isShareLinkProduction());
		shareLinkCheckbox.setOnCheckedChangeListener((btn, checked) -> onShareLinkChanged(appConfig, btn, checked));

		appLogCheckbox.setChecked(appConfig.isDebugEnabled());
		appLogCheckbox.setOnCheckedChangeListener((btn, checked) -> onAppLogChanged(appConfig, btn, checked));

		// An empty suffix selects the production API.
		String suffix = Environment2.getInstance(getContext()).getApiSuffix();
		// Any non-empty suffix leaves the box unchecked, and onProductionApiChanged only ever
		// writes "" or "-s".
		productionApiCheckbox.setChecked("".equals(suffix));
		productionApiCheckbox.setOnCheckedChangeListener((btn, checked) -> onProductionApiChanged(btn, checked));

		apiDebugCheckbox.setChecked(appConfig.isApiDebug());
		apiDebugCheckbox.setOnCheckedChangeListener((btn, checked) -> onApiDebugChanged(appConfig, btn, checked));

		interestDebugCheckbox.setChecked(appConfig.isInterestDebug());
		interestDebugCheckbox.setOnCheckedChangeListener((btn, checked) -> onInterestDebugChanged(appConfig, btn, checked));

		dumpUserStatsCheckbox.setChecked(appConfig.isDumpUserStats());
		dumpUserStatsCheckbox.setOnCheckedChangeListener((btn, checked) -> onDumpUserStatsChanged(appConfig, btn, checked));

		dumpMapViewportCheckbox.setChecked(appConfig.isDumpMapViewport());
		dumpMapViewportCheckbox.setOnCheckedChangeListener((btn, checked) -> onDumpMapViewportChanged(appConfig, btn, checked));

		iapTestCheckbox.setChecked(appConfig.isIapTest());
		iapTestCheckbox.setOnCheckedChangeListener((btn, checked) -> onIapTestChanged(appConfig, btn, checked));

		adsTestCheckbox.setChecked(appConfig.isAdsTest());
		adsTestCheckbox.setOnCheckedChangeListener((btn, checked) -> onAdsTestChanged(appConfig, btn, checked));

		shareTestCheckbox.setChecked(appConfig.isShareTest());
		shareTestCheckbox.setOnCheckedChangeListener((btn, checked) -> onShareTestChanged(appConfig, btn, checked));

		// Button clicks are not triggered by setup, so the order of setText and setOnClickListener
		// does not matter here.
		updateDeviceButton
			.setOnClickListener(view -> onUpdateDeviceClicked(appConfig, view));

		resetBizTutorialButton
			.setOnClickListener(view -> onResetBizTutorialClicked(userPrefs, view));

		currencyCheckbox.setChecked(userPrefs.isCurrencySelectorEnabled());
		currencyCheckbox.setOnCheckedChangeListener((btn, checked) -> onCurrencyChanged(userPrefs, btn, checked));

		// The label format "By " plus the sort type must match the one onMapSortPicked writes, so
		// the text stays the same before and after a pick.
		chooseMapSortButton.setText("By " + AppConfig.getInstance(getContext()).getMapSortType());
		chooseMapSortButton.setOnClickListener(view -> onChooseMapSortClicked(view));

		godModeCheckbox.setChecked(userPrefs.isGodMode());
		godModeCheckbox.setOnCheckedChangeListener((btn, checked) -> onGodModeChanged(userPrefs, btn, checked));

		deletePostsTextButton.setOnClickListener(view -> onDeletePostsClicked(view));

		// The label is derived from MainActivity's static debug-text visibility, reading "Hide"
		// while that text is shown.
		showDebugTextButton.setText(MainActivity.isDebugTextVisible() ? "Hide" : "Show");
		showDebugTextButton.setOnClickListener(view -> onDumpAvatarClicked(view));

		// The label shows the current state, "Enable" while the controller is enabled, which is
		// the same mapping onAvatarControllerPicked uses.
		enableMeAvatarControllerButton.setText(userPrefs.isAvatarControllerEnabled() ? "Enable" : "Disable");
		enableMeAvatarControllerButton.setOnClickListener(view -> onAvatarControllerClicked(userPrefs, view));
	}

	@Override
	public void onInvalidateToolbar(AppToolbar toolbar) {
		super.onInvalidateToolbar(toolbar);
		// The toolbar title is fixed regardless of which settings are on.
		toolbar.setTitle("Engineering mode");
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_engineering;
	}

	/**
	 * Offers two fixed sort types. The items list is captured by the click lambda so that
	 * onMapSortPicked can turn the clicked index back into its label.
	 */
	private void onChooseMapSortClicked(View view) {
		List<String> items = Lists.newArrayList("Interests", "Cache");

		ListDialog dialog = new ListDialog(getContext());
		dialog.setItems(items);
		dialog.setOnItemClickListener((smDialog, which) -> onMapSortPicked(items, smDialog, which));
		dialog.show();
	}

	/**
	 * Stored in UserPrefs rather than AppConfig, like god mode and the avatar controller.
	 */
	private void onCurrencyChanged(UserPrefs prefs, CompoundButton compoundButton, boolean checked){
		prefs.setCurrencySelectorEnabled(checked);
		ToastUtils.show(getContext(), String.format("Show currency selector %s.", checked
			? "enabled" : "disabled"));
	}

	/**
	 * Sets ten seen flags to false so every tip and the welcome count as unseen again, records
	 * "ads_builder" as the last tutorial source, and then shows a fixed toast.
	 */
	private void onResetBizTutorialClicked(UserPrefs prefs, View view){
		prefs.setSeenWelcome(false);
		prefs.setSeenPostTip(false);
		prefs.setSeenMapTip(false);
		prefs.setSeenFeedTip(false);
		prefs.setSeenProfileTip(false);
		prefs.setSeenSearchTip(false);
		prefs.setSeenInterestTip(false);
		prefs.setSeenShareTip(false);
		prefs.setSeenCurrencyTip(false);
		prefs.setSeenAvatarTip(false);
		prefs.setLastTutorialSource("ads_builder");

		ToastUtils.show(getContext(), "已清除教學紀錄");
	}

	/**
	 * Takes the device from DeviceManager, replaces its token with AppConfig's registration id,
	 * and sends it with AccountApi.updateDevice. Nothing here shows a toast or reacts to the
	 * call's result.
	 */
	private void onUpdateDeviceClicked(AppConfig appConfig, View view){

		Device device = DeviceManager.getDevice(getContext());
		device.setToken(appConfig.registrationId());
		AccountApi.updateDevice(device);
	}

	/**
	 * Like the other checkbox handlers, this writes its own setting first and then toasts, with
	 * String.format choosing "enabled" or "disabled" from checked.
	 */
	private void onAppLogChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setDebugMode(checked);

		ToastUtils.show(getContext(), String.format("Debug is %s.", checked
			? "enabled" : "disabled"));
	}

	private void onShareLinkChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setShareLinkProduction(checked);

		// Unchecked means stage in the message; the stored value is only the boolean.
		ToastUtils.show(getContext(), String.format("Share Link is in %s.", checked
			? "production" : "stage"));
	}

	private void onProductionApiChanged(CompoundButton compoundButton, boolean checked){
		// Checked writes the empty suffix, which means production, and unchecked writes "-s".
		// Together with the check in onFragmentCreated, this keeps the box and the stored suffix
		// in agreement.
		String suffix = checked ? "" : "-s";
		Environment2.getInstance(getContext()).setApiSuffix(suffix);

		ToastUtils.show(getContext(), String.format("Using production api: %s",
			checked ? "enabled" : "disabled"));

		// ApiChangeMessages.INSTANCE is not run inline. It is posted on the shared application
		// handler to run 300 ms after the suffix has been written.
		ApplicationLoader.getHandler().postDelayed(ApiChangeMessages.INSTANCE, 300L);
	}

	private void onApiDebugChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setApiDebug(checked);

		ToastUtils.show(getContext(), String.format("Api debug is %s.", checked
			? "enabled" : "disabled"));
	}

	private void onInterestDebugChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setInterestDebug(checked);

		ToastUtils.show(getContext(), String.format("Interest debug is %s.", checked
			? "enabled" : "disabled"));
	}

	private void onDumpUserStatsChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setDumpUserStats(checked);

		ToastUtils.show(getContext(), String.format("Dump user stats %s.", checked
			? "enabled" : "disabled"));
	}

	private void onDumpMapViewportChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setDumpMapViewport(checked);

		ToastUtils.show(getContext(), String.format("Dump map viewport %s.", checked
			? "enabled" : "disabled"));
	}

	private void onIapTestChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setIapTest(checked);

		ToastUtils.show(getContext(), String.format("Set IAP test %s.", checked
			? "enabled" : "disabled"));
	}

	private void onAdsTestChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setAdsTest(checked);

		ToastUtils.show(getContext(), String.format("Set ADS test %s.", checked
			? "enabled" : "disabled"));
	}

	private void onShareTestChanged(AppConfig appConfig, CompoundButton compoundButton, boolean checked){
		appConfig.setShareTest(checked);

		ToastUtils.show(getContext(), String.format("Set Share test %s.", checked
			? "enabled" : "disabled"));
	}

	/**
	 * which indexes the captured list. For example, which 1 gives "Cache", which is stored as the
	 * map sort type, and the button then reads "By Cache".
	 */
	private void onMapSortPicked(List<String> items, DialogInterface dialog, int which) {
		String item = items.get(which);
		AppConfig.getInstance(getContext()).setMapSortType(item);
		chooseMapSortButton.setText("By " + item);
	}

	/**
	 * Opens a two-choice dialog, and the choice is applied in onAvatarControllerPicked with the
	 * same UserPrefs instance.
	 */
	private void onAvatarControllerClicked(UserPrefs prefs, View view) {
		List<String> items = Lists.newArrayList("Enable", "Disable");

		ListDialog dialog = new ListDialog(getContext());
		dialog.setItems(items);
		dialog.setOnItemClickListener((smDialog, which) -> onAvatarControllerPicked(items, prefs, smDialog, which));
		dialog.show();
	}

	private void onAvatarControllerPicked(List<String> items, UserPrefs pr, DialogInterface dialog, int which) {
		// Enabled only when the picked label equals "Enable". For example, which 1 picks
		// "Disable", so false is stored.
		pr.setAvatarControllerEnabled(TextUtils.equals(items.get(which), "Enable"));
		// The label and the branch below read the stored value back from prefs rather than using
		// the picked label.
		enableMeAvatarControllerButton.setText(!pr.isAvatarControllerEnabled() ? "Disable" : "Enable");
		// Turning the controller off stops the location service and resets its offsets. Turning it
		// on does not start the service here.
		if (!pr.isAvatarControllerEnabled()) {
			LocationService.getService(getContext()).stop();
			LocationService.getService(getContext()).resetOffsets();
		}
	}

	private void onDumpAvatarClicked(View view) {
		// Toggles visibility: shown text becomes GONE, anything else becomes VISIBLE.
		MainActivity.setDebugTextVisibility(MainActivity.isDebugTextVisible() ? View.GONE : View.VISIBLE);
		// The marker line is appended both when hiding and when showing.
		MainActivity.appendDebugText(true, "-- Dump Avatar Data --");
		// Visibility is read again after the toggle, so the label names the action the next click
		// will perform.
		showDebugTextButton.setText(MainActivity.isDebugTextVisible() ? "Hide" : "Show");
	}

	private void onDeletePostsClicked(View view) {
		// Opens DeletePostPage with this page as its host.
		DeletePostPage.show(this);
	}

	private void onGodModeChanged(UserPrefs prefs, CompoundButton compoundButton, boolean checked) {
		// Like the other checkbox handlers, this writes its setting and then toasts the new state.
		prefs.setGodMode(checked);

		ToastUtils.show(getContext(), String.format("GOD mode is %s.", checked
			? "enabled" : "disabled"));
	}
}
