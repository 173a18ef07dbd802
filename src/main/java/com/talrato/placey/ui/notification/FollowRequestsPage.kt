/*
 * Shows a paged list of follow requests that the user can confirm or delete. The caller opens it
 * with show(), which sets the request status that every later method reads. Pages load through
 * FollowApi when the swipe layout asks for more. Confirm and delete clicks go from the adapter to
 * an action delegate, which calls the server and then updates the list and the status count.
 * Closing the page reports the status timestamp back to the caller as the fragment result.
 */
package com.talrato.placey.ui.notification

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talrato.app.function.Callback
import com.talrato.app.util.RequestCode
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.FollowRequest
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.UserIconView
import com.talrato.placey.widget.WarningView
import com.talrato.placey.widget.color.BizColorIcon
import com.talrato.placey.widget.styled.FollowButton
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.FollowApi
import kotlinx.android.synthetic.main.follow_requests_page.*

class FollowRequestsPage : LayerFragment(R.layout.follow_requests_page) {
    companion object {

        private val TAG = FollowRequestsPage::class.java.simpleName
        /**
         * Generated once for the class and passed as the request code, so the opener can match the
         * result from this page.
         */
        val pageKey = RequestCode.generate()

        fun show(from: LayerFragment, status: FollowRequestStatus) {
            // mFollowRequestStatus is lateinit, so a page built any other way fails when
            // onBackPressed or queryMore reads it.
            FollowRequestsPage().apply {
                mFollowRequestStatus = status
            }.let {
                from.startFragmentForResult(it, pageKey, null)
            }
        }
    }

    private lateinit var mAdapter: FollowRequestAdapter
    private lateinit var mFollowRequestStatus : FollowRequestStatus

    private var warningView: WarningView? = null
    // The same Pagination instance is passed to every queryMore call.
    private val pagination = Pagination.create<Int>(30)
    // Subtracts the confirmed or deleted items still held by the adapter from the count, then
    // returns the status timestamp under "timestamp" with RESULT_OK. Returning true marks the back
    // press as handled here.
    override fun onBackPressed(): Boolean {
        val requestList = mAdapter.items
                .filter { it.confirmed || it.deleted }
                .map { it.user }

        mFollowRequestStatus.count = mFollowRequestStatus.count - requestList.size
        finishFragment(Activity.RESULT_OK, bundleOf("timestamp" to mFollowRequestStatus.timestamp))

        return true
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        setScreenName("Notification_FollowRequestView")
        Analytics.logEvent("Notification_FollowRequestsMain")

        // Toolbar button 0 goes through the same path as the back key, so both ways of leaving
        // report a result.
        actionBar.setButtonClickListener(0) { onBackPressed() }

        mAdapter = FollowRequestAdapter(this, ArrayList())
        mAdapter.actionDelegate = object : FollowRequestActionListener {
            override fun onProfileClick(request: FollowRequest) {
                ProfilePageNew.openUser(this@FollowRequestsPage, request.user)
            }

            override fun deleteRequest(request: FollowRequest, position: Int) {
                // The count drops by one here as soon as the server confirms the delete, and the
                // row is removed at the position captured when the button was clicked.
                executeRequestAction(request.user.id, "d") {
                    mFollowRequestStatus.count = mFollowRequestStatus.count - 1
                    mAdapter.removeItemAt(position)
                }
            }

            override fun confirmRequest(request: FollowRequest) {
                Analytics.logEvent("Notification_FollowRequests_Accept")
                executeRequestAction(request.user.id, "c") {
                    // Setting confirmed makes onBindViewHolder swap the confirm and delete buttons
                    // for the follow button. It also makes onBackPressed count this item.
                    request.confirmed = true
                    // Copies the follow status from the server response so the follow button shows
                    // the new relation.
                    request.user.followStatus = it.followStatus
                    mAdapter.removeItemAndNotify(request)
                }
            }
        }


        warningView = WarningView(context).also {
            it.setContainer(rootView)
            // The condition is checked on each refresh(), which is why refresh() runs again after
            // every page is added.
            it.setShowCondition { mAdapter.isItemListEmpty }
            it.setContent(R.drawable.no_following_framyers_pic_profile, R.string.follow_requests, R.string.no_follow_requests_presented)
        }

        recyclerView.run {
            layoutManager = AppLinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            adapter = mAdapter
        }

        swipeRefreshLayout.run {
            // Pull-to-refresh is disabled, so queryMore runs only from this load listener.
            isEnabled = false
            setOnLoadListener { queryMore() }
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        super.onInvalidateToolbar(toolbar)

        toolbar.setTitle(R.string.follow_requests)
    }

    override fun onLoadData() {
        super.onLoadData()

        warningView?.refresh()

        // Issues no query itself. It only marks the swipe layout as loading and the fragment's
        // data as loaded.
        swipeRefreshLayout.isLoading = true
        setLoadCompleted(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun queryMore() {
        Logger.log(TAG, "queryMore getRequestStatus")
        // Sends the first item's user id, or an empty string while the list is empty.
        val timestamp = mAdapter.items.firstOrNull()?.user?.id ?: ""
        FollowApi.queryFollowRequests(mFollowRequestStatus, timestamp, pagination).then(object : ApiCallback<List<User>>() {
            override fun onCompleted(result: List<User>) {

                // Skips the UI update if the fragment is no longer added when the response
                // arrives.
                runWhenAdded {
                    swipeRefreshLayout.isLoading = false
                    mAdapter.appendItems(result.map { FollowRequest(it) })
                    warningView?.refresh()
                }
            }
        })
    }

    // Holds a blocking loading indicator for the whole call. On success it hides the indicator and
    // runs doneCallback only while the fragment is added. On error it runs the base handling and
    // dismisses the indicator without calling doneCallback, so the list and count stay unchanged.
    private fun executeRequestAction(id : String?, action : String, doneCallback : (User) -> Unit) {
        LoadingIndicator.show(context)

        FollowApi.sendRequestAction(id, action).then(object : ApiCallback<User>() {
            override fun onCompleted(result: User) {
                LoadingIndicator.hide()
                runWhenAdded { doneCallback.invoke(result) }
            }

            override fun onError(e: ResponseException?) {
                super.onError(e)
                LoadingIndicator.dismiss(false)
            }
        })
    }

    interface FollowRequestActionListener {
        fun onProfileClick(request: FollowRequest)
        fun deleteRequest(request: FollowRequest, position : Int)
        fun confirmRequest(request: FollowRequest)
    }

    class FollowRequestAdapter(fragment: Fragment, objects: List<FollowRequest>) : AppRecyclerView.ObjectListAdapter<FollowRequest, FollowRequestViewHolder>(fragment, objects) {
        /**
         * Must be set before any row is clicked. onFragmentCreated sets it right after the adapter
         * is built.
         */
        lateinit var actionDelegate : FollowRequestActionListener

        override fun onBindViewHolder(holder: FollowRequestViewHolder, position: Int) {
            val item = items[position]

            holder.userIconView.setUser(item.user)
            holder.uidTextView.text = item.user.uid
            holder.nameTextView.text = item.user.name
            holder.confirmButton.visibility = if (item.confirmed) View.GONE else View.VISIBLE
            holder.deleteButton.visibility= if (item.confirmed) View.GONE else View.VISIBLE
            holder.followButton.visibility= if (item.confirmed) View.VISIBLE else View.GONE

            holder.followButton.setData(item.user)
            holder.bizColorIcon.setUser(item.user)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowRequestViewHolder {
            val holder = FollowRequestViewHolder(inflateView(parent, R.layout.follow_request_view))
            // Reads holder.adapterPosition when the click happens rather than at bind time, so a
            // click still maps to the right item after earlier rows are removed.
            holder.setOnItemClickListener { _, _ ->
                actionDelegate.onProfileClick(items[holder.adapterPosition])
            }

            holder.confirmButton.setOnClickListener {
                actionDelegate.confirmRequest(items[holder.adapterPosition])
            }

            holder.deleteButton.setOnClickListener {
                // The same position is passed so the delete callback can remove that row.
                actionDelegate.deleteRequest(items[holder.adapterPosition], holder.adapterPosition)
            }

            // The cast needs the adapter's fragment to be a LayerFragment. FollowRequestsPage is
            // one.
            holder.followButton.init(getFragment<Fragment>() as LayerFragment, true)

            // A follow tap shows the loading indicator, and the done callback below hides it.
            holder.followButton.onFollowClickCallback = Callback {
                LoadingIndicator.show(holder.context)
            }

            holder.followButton.onFollowClickDoneCallback = Callback {
                LoadingIndicator.hide()
            }

            return holder
        }
    }

    // Looks up each child view once, when the holder is created, so binding only sets values.
    class FollowRequestViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        val userIconView: UserIconView = itemView.findViewById(R.id.userIconView)
        val uidTextView: TextView = itemView.findViewById(R.id.uidTextView)
        val bizColorIcon: BizColorIcon = itemView.findViewById(R.id.bizColorIcon)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val confirmButton: TextView = itemView.findViewById(R.id.confirmButton)
        val deleteButton: TextView = itemView.findViewById(R.id.deleteButton)
        val followButton: FollowButton = itemView.findViewById(R.id.followButton)
    }
}
