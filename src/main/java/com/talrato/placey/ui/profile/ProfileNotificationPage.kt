/*
 * Shows the user's notification settings as a page of switches and sends each change back through
 * ProfileApi. On creation it fetches the stored NotificationPreference. When that arrives, it
 * copies every flag into its switch and only then attaches the change listeners. Each listener
 * edits one flag on the shared preference field and sends the whole object, so every update
 * carries the current state of all flags. The mute switch also hides or shows the layout that
 * holds the individual switches.
 */
package com.talrato.placey.ui.profile

import android.os.Bundle
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.model.NotificationPreference
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.ApiCallback
import kotlinx.android.synthetic.main.profile_noification_page.*

class ProfileNotificationPage : LayerFragment(R.layout.profile_noification_page, false) {

    companion object {
        /**
         * Opens a fresh page from the given fragment with no arguments, since the page loads its
         * own data.
         */
        fun show(from: LayerFragment) {
            from.startFragment(ProfileNotificationPage())
        }
    }

    // Starts as a default-constructed preference and is replaced by the fetched one. The listeners
    // mutate this object in place, so it must already be the fetched instance when they are
    // attached.
    private var preference = NotificationPreference()

    private fun setupActionBar() {
        actionBar.run {
            setTitle(R.string.notification)
            // The click listener registered for button 0 goes back.
            setButtonClickListener(0) { onBackPressed() }
        }
    }

    private fun setupSwitchListeners() {
        // Muting hides the per-type switches but leaves their flags untouched, so unmuting shows
        // them again with their earlier values.
        mutePushNotificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            notificationItemsLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
            preference.isMute = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        likesSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isLikes = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        commentsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isComments = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        mentionsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isMentions = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        newFollowersSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isNewFollowers = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        acceptedFollowRequestsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isAcceptedFollowRequests = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        messagesSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isMessages = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        messageRequestsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isMessageRequests = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        groupRequestsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isGroupRequests = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
        trendingLocationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preference.isTrendingLocations = isChecked
            ProfileApi.updateNotificationPreference(preference)
        }
    }

    private fun setupView() {
        setupActionBar()

        // The fetch is asynchronous. Until it completes, the switches show their layout defaults
        // and have no listeners, so touching them sends nothing.
        ProfileApi.fetchNotificationPreference().then(object: ApiCallback<NotificationPreference>() {
            override fun onCompleted(notificationPreference: NotificationPreference) {
                runWhenAdded {
                    preference = notificationPreference

                    mutePushNotificationsSwitch.isChecked = notificationPreference.isMute
                    // Visibility follows the switch that was just set: for example, isMute true
                    // checks the switch and hides the items.
                    if (mutePushNotificationsSwitch.isChecked) {
                        notificationItemsLayout.visibility = View.GONE
                    } else {
                        notificationItemsLayout.visibility = View.VISIBLE
                    }

                    likesSwitch.isChecked = notificationPreference.isLikes
                    commentsSwitch.isChecked = notificationPreference.isComments
                    mentionsSwitch.isChecked = notificationPreference.isMentions
                    newFollowersSwitch.isChecked = notificationPreference.isNewFollowers
                    acceptedFollowRequestsSwitch.isChecked = notificationPreference.isAcceptedFollowRequests
                    messagesSwitch.isChecked = notificationPreference.isMessages
                    messageRequestsSwitch.isChecked = notificationPreference.isMessageRequests
                    groupRequestsSwitch.isChecked = notificationPreference.isGroupRequests
                    trendingLocationsSwitch.isChecked = notificationPreference.isTrendingLocations

                    // Listeners are attached after the isChecked assignments above. If they were
                    // attached earlier, each assignment would fire its listener and send an update
                    // echoing the values just fetched.
                    setupSwitchListeners()
                }
            }
        })
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        // Setup starts only after the base class has handled the created view.
        setupView()
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        // The app toolbar is cleared and hidden for this page, whose title and back button are set
        // on actionBar instead.
        toolbar.reset()
        toolbar.hide()
    }

    override fun finish() {
        // Closing plays slide_out_right for this page and the none animation for the other side.
        finishWithAnimation(R.anim.none, R.anim.slide_out_right)
    }
}
