/*
 * Decides when to ask the user to rate the app, and shows that prompt. Callers report user actions
 * through increaseActionCount, which keeps per-action counts, optional sets of already-seen
 * values, the stored version name and rating flags in one private SharedPreferences file; every
 * property reads or writes that file directly. The show methods check that some counter reached
 * its max, the postpone time has passed, the current version is unrated and an action was counted
 * in this process. They then build a ConfirmDialog, and building it marks the version as rated. A
 * version change clears the counters only when the previous version was already rated.
 */
package com.talrato.placey.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.AppInfo
import com.talrato.placey.util.Dumps
import com.talrato.placey.widget.dialog.ConfirmDialog
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Created through newInstance; all state lives in SharedPreferences or in the companion, so
 * separate instances share the same counts and flags.
 */
class AppRater private constructor(private val context: Context) {
    companion object {
        val TAG: String = AppRater::class.java.simpleName

        private val dialogFactory: RatingDialogFactory =
            RatingDialogFactory()

        /**
         * Process-wide and not persisted: it starts false on each launch, so no prompt appears
         * until at least one action has been counted in this process, even if stored counts
         * already meet a max.
         */
        private var hasTrackedAction: Boolean = false

        fun newInstance(context: Context): AppRater = AppRater(context)
    }

    private val prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE)

    /**
     * Thresholds per action key; reaching any one of them is enough. An unknown action key has no
     * counter and is never counted, though increaseActionCount still runs its version bookkeeping
     * for it.
     */
    private val actionCounters = mapOf(
        "FOLLOW" to ActionCounter(
            prefs,
            "FOLLOW",
            20
        ),
        "VIEW_OR_LIKE_VIDEO" to ActionCounter(
            prefs,
            "VIEW_OR_LIKE_VIDEO",
            30
        ),
        "COMMENT_VIDEO" to ActionCounter(
            prefs,
            "COMMENT_VIDEO",
            10
        ),
        "PUBLISH" to ActionCounter(
            prefs,
            "PUBLISH",
            3
        ),
        "SHARE" to ActionCounter(
            prefs,
            "SHARE",
            5
        ),
    )

    /**
     * True when no postpone time is stored, because the default is the current time, or once a
     * stored time has passed.
     */
    private val isTimeToAppear
        get() = appearedTimestamp <= System.currentTimeMillis()
    /** If the rating conditions have been met. */
    private val areRatingConditionsMet: Boolean
        get() {
            // Every counter is visited without stopping early, so each one is logged; e.g. PUBLISH
            // at 3/3 makes maxHit true even if all the others are below their max.
            var actionMaxHit = false
            for (counter in actionCounters.values) {
                val maxHit = counter.count >= counter.max
                actionMaxHit = actionMaxHit || maxHit
                Logger.log(
                    TAG,
                    "ratingConditionsHaveBeenMet > ${counter.action}: ${counter.count}/${counter.max}:${maxHit}"
                )
            }
            return actionMaxHit && isTimeToAppear && !isCurrentVersionRated
        }

    @JvmOverloads
    fun increaseActionCount(action: String, distinct: String? = null): AppRater {
        // With a distinct value, the action counts only if that value is new for the action; e.g.
        // FOLLOW with "u1" counts the first time and not again. Without one, every call counts.
        val shouldCount = distinct?.let {
            val distinctRecord =
                prefs.getStringSet("record:$action", HashSet<String>())?.let { HashSet(it) }
            distinctRecord?.let {
                val added = it.add(distinct)
                if (added) {
                    // Keep the record only while the count has not passed its max
                    val counter = actionCounters[action]
                    // An action without a counter compares 0 <= 0 here, so its value is still
                    // recorded.
                    if ((counter?.count ?: 0) <= (counter?.max ?: 0)) {
                        prefs.edit().putStringSet("record:$action", it).commit()
                    }
                }
                added
            }
        } ?: true

        if (shouldCount) {
            hasTrackedAction = true
            val previousVersion = currentVersionName
            val newVersion = AppInfo.getVersionName(context)
            // A zero result means the stored version name matches the installed one, so only the
            // counter is increased.
            if (Dumps.compareVersions(newVersion, previousVersion, 3) == 0) {
                actionCounters[action]?.let {
                    it.count++
                }
            } else {
                // new version
                if (isCurrentVersionRated) {
                    resetActionCounts()
                    clearActionRecords()
                    clearFirstCompleteAction()
                    actionCounters[action]?.count = 1
                } else {
                    actionCounters[action]?.let {
                        it.count++
                    }
                }

                // The installed version becomes the stored one and starts unrated and not
                // declined, so the prompt can appear again.
                currentVersionName = newVersion
                isCurrentVersionRated = false
                isDeclinedToRate = false
            }
            // Only the first action to reach its max is kept; the show methods use it to pick the
            // analytics event.
            if (isActionMaxReached(action)) {
                if (firstCompleteAction.isEmpty()) {
                    firstCompleteAction = action
                }
            }
            Logger.log(
                TAG,
                "[increaseActionCount] action: $action, value: $distinct, count/max: ${actionCounters[action]?.count ?: -1}/${actionCounters[action]?.max ?: -1}"
            )
        }

        return this
    }

    private fun postponeRatingOneWeek() {
        // Stored as an absolute time; isTimeToAppear stays false until that time passes.
        val timeInOneWeek = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)
        appearedTimestamp = timeInOneWeek
    }

    private fun resetActionCounts() {
        actionCounters.values.forEach { counter ->
            if (counter.count > 0) {
                counter.count = 0
            }
        }
    }

    private fun clearFirstCompleteAction() {
        firstCompleteAction = ""
    }

    private fun clearActionRecords() {
        actionCounters.values.forEach { counter ->
            val distinctRecord =
                prefs.getStringSet("record:${counter.action}", HashSet<String>())
                    ?.let { HashSet(it) }
            distinctRecord?.let {
                it.clear()
                prefs.edit().putStringSet("record:${counter.action}", it).commit()
            }
        }
    }

    /**
     * Each property below reads or writes the prefs file on every access, and commit writes
     * synchronously on the calling thread.
     */
    private var appearedTimestamp: Long
        get() = prefs.getLong("appeared_timestamp", System.currentTimeMillis())
        set(value) {
            prefs.edit().putLong("appeared_timestamp", value).commit()
        }
    private var currentVersionName: String
        get() = prefs.getString("current_version_name", "1.0.0") ?: "1.0.0"
        set(value) {
            prefs.edit().putString("current_version_name", value).commit()
        }
    private var firstCompleteAction: String
        get() = prefs.getString("first_compete_action", "") ?: ""
        set(value) {
            prefs.edit().putString("first_compete_action", value).commit()
        }
    private var isCurrentVersionRated: Boolean
        get() = prefs.getBoolean("current_version_rated", false)
        set(value) {
            prefs.edit().putBoolean("current_version_rated", value).commit()
        }
    private var isDeclinedToRate: Boolean
        get() = prefs.getBoolean("declined_to_rate", false)
        set(value) {
            prefs.edit().putBoolean("declined_to_rate", value).commit()
        }

    @JvmOverloads
    fun showRatingAlertIfNeeded(fragment: LayerFragment, onProcessDecided: ((processed: Boolean) -> Unit)? = null) {
        // The callback gets true as soon as the dialog is decided on and false later, when the
        // dialog is dismissed; when the conditions fail it gets false at once.
        if (fragment.isAdded && areRatingConditionsMet && hasTrackedAction) {
            Logger.log(TAG, "showRatingAlert.")
            onProcessDecided?.invoke(true)
            // An empty firstCompleteAction, as after a reset, logs the unknown event.
            when (firstCompleteAction) {
                "VIEW_OR_LIKE_VIDEO" -> Analytics.logEvent("AppRating_ByViewLikeShow")
                "COMMENT_VIDEO" -> Analytics.logEvent("AppRating_ByCommentShow")
                "SHARE" -> Analytics.logEvent("AppRating_ByShareShow")
                "PUBLISH" -> Analytics.logEvent("AppRating_ByPublishShow")
                "FOLLOW" -> Analytics.logEvent("AppRating_ByFollowShow")
                else -> {
                    Analytics.logEvent("AppRating_ByUnKnown")
                }
            }
            Analytics.logEvent("AppRating_DialogShow")
            // Building the dialog marks the version as rated, so later calls fail
            // areRatingConditionsMet until the version changes.
            fragment.runWhenAdded {
                val prompt =
                    dialogFactory.createRatingDialog(
                        fragment.requireContext(),
                        this
                    ) {
                        onProcessDecided?.invoke(false)
                    }
                prompt.show()
            }
        } else {
            onProcessDecided?.invoke(false)
        }
    }

    fun isActionMaxReached(action: String): Boolean {
        actionCounters.values.forEach { counter ->
            if (counter.action == action && counter.count == counter.max && !isCurrentVersionRated) {
                return true
            }
        }
        return false
    }

    fun resetForNewVersion() {
        val previousVersion = currentVersionName
        // A fixed version string is compared with the stored name; the reset runs only on a
        // positive result, and it then stores the installed version name.
        val newVersion = "8.1.18"
        val result = Dumps.compareVersions(newVersion, previousVersion, 3)
        if (result > 0) {
            // new version
            currentVersionName = AppInfo.getVersionName(context)
            resetActionCounts()
            clearActionRecords()
            clearFirstCompleteAction()
            isCurrentVersionRated = false
            isDeclinedToRate = false
            // Setting the time to now makes isTimeToAppear true immediately.
            appearedTimestamp = System.currentTimeMillis()
        }
    }

    fun postponeRating() {
        postponeRatingOneWeek()
    }

    @JvmOverloads
    fun showRatingAlertForContext(context: Context, action: String, onProcessDecided: ((processed: Boolean) -> Unit)? = null) {
        if (areRatingConditionsMet && hasTrackedAction) {
            Logger.log(TAG, "showRatingAlert.")
            onProcessDecided?.invoke(true)
            when (firstCompleteAction) {
                "VIEW_OR_LIKE_VIDEO" -> Analytics.logEvent("AppRating_ByViewLikeShow")
                "COMMENT_VIDEO" -> Analytics.logEvent("AppRating_ByCommentShow")
                "SHARE" -> Analytics.logEvent("AppRating_ByShareShow")
                "PUBLISH" -> Analytics.logEvent("AppRating_ByPublishShow")
                "FOLLOW" -> Analytics.logEvent("AppRating_ByFollowShow")
                else -> {
                    Analytics.logEvent("AppRating_ByUnKnown")
                }
            }
            Analytics.logEvent("AppRating_DialogShow")
            // Only an Activity or a LayerFragment gets a dialog; for any other context the
            // callback has already received true and no dialog or dismiss callback follows.
            if (context is Activity) {
                context.runOnUiThread {
                    val prompt =
                        dialogFactory.createRatingDialog(
                            context,
                            this
                        ) {
                            onProcessDecided?.invoke(false)
                        }
                    prompt.show()
                }
            } else if (context is LayerFragment) {
                context.runWhenAdded {
                    val prompt =
                        dialogFactory.createRatingDialog(
                            context,
                            this
                        ) {
                            onProcessDecided?.invoke(false)
                        }
                    prompt.show()
                }
            }
        } else {
            onProcessDecided?.invoke(false)
        }
    }

    @JvmOverloads
    fun showRatingAlertForFragment(fragment: LayerFragment, action: String, onProcessDecided: ((processed: Boolean) -> Unit)? = null) {
        // Same checks, analytics events and callback order as showRatingAlertIfNeeded.
        if (fragment.isAdded && areRatingConditionsMet && hasTrackedAction) {
            Logger.log(TAG, "showRatingAlert.")
            onProcessDecided?.invoke(true)
            when (firstCompleteAction) {
                "VIEW_OR_LIKE_VIDEO" -> Analytics.logEvent("AppRating_ByViewLikeShow")
                "COMMENT_VIDEO" -> Analytics.logEvent("AppRating_ByCommentShow")
                "SHARE" -> Analytics.logEvent("AppRating_ByShareShow")
                "PUBLISH" -> Analytics.logEvent("AppRating_ByPublishShow")
                "FOLLOW" -> Analytics.logEvent("AppRating_ByFollowShow")
                else -> {
                    Analytics.logEvent("AppRating_ByUnKnown")
                }
            }
            Analytics.logEvent("AppRating_DialogShow")
            fragment.runWhenAdded {
                val prompt =
                    dialogFactory.createRatingDialog(
                        fragment.requireContext(),
                        this
                    ) {
                        onProcessDecided?.invoke(false)
                    }
                prompt.show()
            }
        } else {
            onProcessDecided?.invoke(false)
        }
    }

    /**
     * Holds no count in memory; each read and write goes to the key "count:<action>" in the shared
     * prefs, so every counter object for an action sees the same value.
     */
    class ActionCounter(
        private val prefs: SharedPreferences,
        val action: String,
        val max: Int
    ) {
        var count: Int
            get() = prefs.getInt("count:$action", 0)
            set(value) {
                prefs.edit().putInt("count:$action", value).commit()
            }
    }

    class RatingDialogFactory {
        fun createRatingDialog(
            context: Context,
            appRater: AppRater,
            onDismissCallback: ConfirmDialog.OnDismissListener
        ): ConfirmDialog {
            // Set when the dialog is built, before it is shown or answered, so a prompt dismissed
            // with either button still leaves this version marked as rated.
            appRater.isCurrentVersionRated = true
            return ConfirmDialog.ConfirmDialogBuilder(context).apply {
                setTitle(R.string.rating_title)
                setTitleColor(R.color.label_l1)
                setMessage(R.string.rating_prompt)
                setMessageColor(R.color.label_l2)
                setPositiveText(R.string.love_rating)
                setPositiveBackgroundColor(R.color.primary_p1)
                setPositiveTextColor(R.color.primary_on_primary)
                setPositiveListener(LoveItClickListener(context))
                setNegativeText(R.string.rating_later)
                setNegativeBackgroundColor(R.color.backgrounds_1st)
                setNegativeTextColor(R.color.label_l2)
                setNegativeListener(LaterClickListener())
                setOnDismissListener(onDismissCallback)
            }.create()
        }

        class LoveItClickListener(private val context: Context) : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                // The market URI needs an installed store app; without one, startActivity throws
                // ActivityNotFoundException, which is logged, and the event and dismiss still run.
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${context.packageName}")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Logger.log(TAG, "No activity to open the store listing.")
                }
                Analytics.logEvent("AppRating_DialogLoveIt")
                dialog?.dismiss()
            }
        }

        class LaterClickListener : ConfirmDialog.ConfirmDialogListener {
            override fun onClick(dialog: ConfirmDialog?) {
                // Changes no stored flag and does not postpone the prompt.
                Analytics.logEvent("AppRating_DialogLater")
                dialog?.dismiss()
            }
        }
    }
}
