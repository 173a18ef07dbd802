/*
 * Shows a paged list of billing transactions: a billing summary row at the top, then one row per
 * transaction with its payment and refund rows nested inside. Pages come from
 * CardApi.transactions, which shares offsetPaginator and the optional searchQuery. Each response
 * advances the offset before the rows are appended on the main thread. Search mode replaces the
 * action bar with a SearchView, and submitting a query resets paging and reloads. Unfiltered
 * results are kept in cachedItems and put back when the action bar is prepared outside search
 * mode. The export button asks for storage permission, downloads the invoice PDF with a progress
 * dialog and offers it to a viewer.
 */
package com.talrato.placey.ui.biz.payment;

import com.talrato.app.util.json.JSONs;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.PermissionRequest2;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.model.biz.payment.PaymentItem;
import com.talrato.placey.model.biz.payment.Transaction;
import com.talrato.placey.service.file.FileDownloadCallback;
import com.talrato.placey.service.file.BackoffPolicy;
import com.talrato.placey.service.file.FileDownloader;
import com.talrato.placey.service.file.TransferTask;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignDetailNavigator;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.haptic.BaseHapticPage;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.widget.haptic.HapticTabFragment;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.CardApi;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TransactionsPage extends BaseHapticPage {
	
	private static final String TAG = TransactionsPage.class.getSimpleName();
	
	/**
	 * Shared paging state for every load. reset() comes before a fresh load, and each response
	 * moves the offset forward by the number of transactions it parsed.
	 */
	private final Pagination<Integer> offsetPaginator = Pagination.create(30, "offset");
	/**
	 * A snapshot of the unfiltered list (summary row plus every transaction loaded so far). It is
	 * rebuilt only after loads with an empty query.
	 */
	private final List<Object> cachedItems = Lists.newArrayList();
	
	@BindView(R.id.swipe_container) AppSwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.list) RecyclerView listView;
	
	/**
	 * searchMode decides which action bar onPrepareActionBar builds. searchQuery goes with every
	 * load, and null or empty means no filter.
	 */
	private boolean searchMode;
	private String searchQuery;
	/**
	 * Created on first use and then reused, so its styling and listener are set only once.
	 */
	SearchView searchView;
	
	private TransactionAdapter adapter;
	
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		
		// Order matters here: the offset returns to its start, and the emptied adapter makes
		// loadTransactions add a fresh summary row as the first item.
		@Override
		public boolean onQueryTextSubmit(String query) {
			searchQuery = query;
			offsetPaginator.reset();
			adapter.clearItems();
			loadTransactions();
			return true;
		}
		
		@Override	
		public boolean onQueryTextChange(String s) {
			// Returning false leaves typing to the SearchView's default handling; only a submit
			// starts a load.
			return false;
		}
	};
	
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only when the boolean extra "data" is true. It uses the same reset, clear
			// and load order as a search submit, so the summary row is rebuilt.
			if (intent.getBooleanExtra("data", false)) {
				offsetPaginator.reset();
				adapter.clearItems();
				loadTransactions();
			}
		}
		
	};

	@Override
	public boolean onBackPressed() {
		// The first back press inside search only leaves search mode and consumes the event.
		// Clearing searchQuery makes the next load unfiltered.
		if (searchMode) {
			searchMode = false;
			searchQuery = null;
			refreshActionBar();
			return true;
		}
		return super.onBackPressed();
	}
	
	@Override
	public void onFragmentVisible() {
		super.onFragmentVisible();
		// The spinner shows only until the first response, which calls setLoadCompleted(true).
		if (!isLoaded())
			swipeRefreshLayout.setLoading(true);
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.transactions_page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate, before any view exists, so the receiver and the query listener always
		// have an adapter. onFragmentCreated attaches it to the list.
		adapter = new TransactionAdapter(this, Lists.newArrayList());
		adapter.setItemActionListener(new TransactionAdapter.ItemActionListener() {
			@Override
			public void onPaymentClicked(PaymentItem item) {
				// Status 2 is the same value PaymentViewHolder shows as an error. Those clicks
				// switch the parent's tab to index 0; any other status opens the campaign detail.
				// The casts require the parent fragment to be of those types.
				if (item.status == 2)
					((HapticTabFragment) getParentFragment()).selectTab(0);
				else
					CampaignDetailNavigator.open((LayerFragment) getParentFragment(), item.campaign, 0);
			}
			
			@Override
			public void onExportClicked(final Transaction transaction) {
				PermissionRequest2 request = new PermissionRequest2(getActivity());
				request.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_rationale, true);
				// The download starts only if the permission is granted. A denial does nothing
				// further here.
				request.request((results, granted) -> {
					if (granted) downloadInvoice(transaction.id);
				});
			}
		});
	}
	
	private void downloadInvoice(String id) {
		// Not cancelable: it stays until onComplete or onFailed dismisses it, and shows progress as
		// a horizontal bar.
		ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.Widget_Dialog);
		
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setMessage(getString(R.string.downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		showDialog(progressDialog);
		
		// Saves to the public Downloads folder as "<id>.pdf", so a transaction id "T42" becomes
		// T42.pdf. Exporting the same transaction again targets the same file. The URL is the
		// url_invoice string formatted with the user id and the transaction id.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), id + ".pdf");
		String url = getString(R.string.url_invoice, UserConfig.getUserId(), id);
		FileDownloader
			.getOrCreate(getContext())
			.enqueueDownload("binary", url, file, new FileDownloadCallback<TransferTask>() {
				@Override
				public void onProgressChanged(TransferTask tx, int progress) {
					super.onProgressChanged(tx, progress);
					// Progress reports move the horizontal bar while the dialog stays up.
					progressDialog.setProgress(progress);
				}
				
				@Override
				public void onComplete(TransferTask tx) {
					progressDialog.dismiss();
					try {
						// The file goes out through FileSystem.getUriForFile with a read grant, so
						// the chosen viewer app can open it. NO_HISTORY keeps the viewer out of
						// the back stack.
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(FileSystem.getUriForFile(getContext(), file), "application/pdf")
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
								.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(TransferTask tx, int code) {
					progressDialog.dismiss();
					// Code 404 shows a file-not-found toast, and -100 runs the connection check
					// with a no-op continuation. Any other code shows the generic toast.
					switch (code) {
						case 404:
							ToastUtils.show(getContext(), R.string.file_not_found);
							break;
						case -100:
							NetworkUtils.checkConnection(getContext(), () -> kotlin.Unit.INSTANCE);
							break;
						default:
							ToastUtils.show(getContext());
					}
				}
			}, null, new BackoffPolicy());
	}

	@Override
	public void onFragmentCreated(View view, Bundle savedInstanceState) {
		super.onFragmentCreated(view, savedInstanceState);
		
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setAdapter(adapter);
		swipeRefreshLayout.setEnabled(false);  // only loads on demand
		// Every load-more request from the swipe layout fetches the next page at the current
		// offset.
		swipeRefreshLayout.setOnLoadListener(() -> loadTransactions());
		
		// The receiver is registered here rather than in onCreate, once the adapter is attached.
		registerReceiver(statusReceiver, true, "ev.PaymentStatusChanged");
	}
	
	@Override
	public void onDestroyFragment(View view) {
		super.onDestroyFragment(view);
		// Detaches the load callback so the swipe layout no longer triggers loadTransactions after
		// the view is destroyed.
		swipeRefreshLayout.setOnLoadListener(null);
	}
	
	@Override
	public void onPrepareActionBar(HapticActionBar actionBar) {
		super.onPrepareActionBar(actionBar);
		
		// The offset resets on every preparation. In search mode it stays at the start until a
		// submit. Outside search it is set again from the cached list.
		offsetPaginator.reset();
		if (searchMode) {
			if (searchView == null) {
				searchView = new SearchView(getContext());
				searchView.setIconified(false);
				searchView.setIconifiedByDefault(false);
				searchView.setMaxWidth(Integer.MAX_VALUE);
				searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				searchView.setQueryHint(getString(R.string.search));
				searchView.onActionViewExpanded();
				searchView.setOnQueryTextListener(queryListener);
				// Paints the query area white, swaps the close icon, and takes the magnifier icon
				// out of its parent if it is attached.
				searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.WHITE);
				((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.cancel_button);
				View search = searchView.findViewById(R.id.search_mag_icon);
				ViewGroup parent = (ViewGroup) search.getParent();
				if (parent != null)
					parent.removeView(search);
			}
			// Runs on every preparation in search mode, so focus and the keyboard return each time
			// the bar is rebuilt.
			actionBar.setCustomView(searchView, true);
			EditText editText = searchView.findViewById(R.id.search_src_text);
			editText.requestFocus();
			DisplayUtils.showKeyboard(editText);
		} else {
			// Button slot 2 holds the search icon. Tapping it only flips the flag and rebuilds the
			// bar, which then takes the search branch above.
			actionBar.setImageButton(2, true, R.drawable.search_icon_navi, null);
			actionBar.setButtonClickListener(2, v -> {
				searchMode = true;
				refreshActionBar();
			});
			
			// Restores the unfiltered list in one step, without a request. The offset and hasMore
			// are derived from cachedItems.size().
			if (adapter != null && !cachedItems.isEmpty()) {
				adapter.clearItems();
				adapter.appendItems(cachedItems);
				offsetPaginator.set(cachedItems.size());
				offsetPaginator.invalidateHasMore(cachedItems.size());
			}
		}
	}
	
	private void loadTransactions() {
		CardApi.transactions(offsetPaginator, searchQuery).then(new ApiCallback<JSONObject>() {
			@Override
			public void onCompleted(JSONObject json) {
				// Each element of the "p" array becomes a Transaction. The copy into a new list
				// keeps it mutable, so the summary can be inserted at index 0.
				List<Object> items = Lists.newArrayList(JSONs.toList(json.optJSONArray("p"), Transaction::parse));
				// The offset moves by the parsed transaction count before the summary row is
				// added, so the summary never counts. For example, offset 30 plus 12 items gives
				// 42.
				offsetPaginator.set(offsetPaginator.get(0) + items.size());
				offsetPaginator.invalidateHasMore(items.size());
				
				// An empty adapter means this is the first page after a reset or clear, so only
				// that page gets a summary row. Amounts are divided by 100, so a threshold of 2500
				// becomes 25.0. A missing "t" or "c" object leaves that field null.
				if (adapter.getItemCount() == 0) {
					BillingSummary summary = new BillingSummary();
					JSONObject t = json.optJSONObject("t");
					if (t != null)
						summary.threshold = new CurrencyFormatter(t.optString("currency"), t.optInt("threshold") / 100d);
					JSONObject c = json.optJSONObject("c");
					if (c != null)
						summary.credit = new CurrencyFormatter(c.optString("currency"), c.optInt("credit") / 100d);
					items.add(0, summary);
				}
				// appendItems runs later on the main thread, so getItems() does not yet hold this
				// page. Adding both gives the full unfiltered list.
				if (TextUtils.isEmpty(searchQuery)) {
					cachedItems.clear();
					cachedItems.addAll(adapter.getItems());
					cachedItems.addAll(items);
				}
				runOnMainThread(() -> {
					swipeRefreshLayout.setLoading(false);
					adapter.appendItems(items);
				});
				// Marks the page loaded, so onFragmentVisible no longer shows the spinner.
				setLoadCompleted(true);
			}
		});
	}
	
	/**
	 * Holds transactions and the summary object in one list. Item type 0 is a Transaction;
	 * everything else is type 1 and is drawn as a BillingSummary.
	 */
	static class TransactionAdapter extends AppRecyclerView.ObjectListAdapter<Object, BaseViewHolder<Object>> {
		
		private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance();
		
		private ItemActionListener itemActionListener;
		
		interface ItemActionListener {
			
			void onPaymentClicked(PaymentItem payment);

			void onExportClicked(Transaction transaction);
			
		}

		public TransactionAdapter(Fragment fragment, List<Object> items) {
			super(fragment, items);
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof Transaction ? 0 : 1;
		}
		
		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder viewHolder;
			switch (viewType) {
				// The default branch covers type 0 and any other type besides 1.
				default:
					viewHolder = new TransactionViewHolder(inflateView(parent, R.layout.transaction_view));
					((TransactionViewHolder) viewHolder).export.setOnClickListener(v -> {
						itemActionListener.onExportClicked((Transaction) v.getTag());
					});
					break;
				case 1:
					viewHolder = new ThresholdViewHolder(inflateView(parent, R.layout.transaction_threshold_view));
					break;
			}
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			if (holder instanceof TransactionViewHolder) {
				Transaction transaction = (Transaction) getItem(position);
				
				TransactionViewHolder tvh = (TransactionViewHolder) holder;
				// The dark flag picks the background and a matching set of text colour, clock icon
				// and export icon: black text and dark icons when dark, white otherwise.
				int colorInt = Color.parseColor(transaction.dark ? "#edeeee" : "#EF3E35");
				int fgColorInt = transaction.dark ? Color.BLACK : Color.WHITE;
				
				CharSequence message = TextDecorator.formatWithTypeface(String.format("%s %s", getString(R.string.transaction), transaction.id), 1,
						Collections.singletonList(transaction.id));
			
				tvh.container.setBackgroundColor(colorInt);
				
				tvh.id.setText(message);
				tvh.id.setTextColor(fgColorInt);
				tvh.timestamp.setText(DATE_FORMAT.format(transaction.timestamp));
				tvh.timestamp.setTextColor(fgColorInt);
				tvh.timestamp.setCompoundDrawablesRelativeWithIntrinsicBounds(transaction.dark ?
						R.drawable.schedule_icon_camp_black : R.drawable.schedule_icon_camp_white
					, 0, 0, 0);
				tvh.amount.setText(transaction.amount.toString());
				tvh.amount.setTextColor(fgColorInt);
				
				tvh.export.setTag(transaction);
				tvh.export.setImageResource(transaction.dark ? R.drawable.export_transaction_detail_icon : R.drawable.export_transaction_detail_icon_white);
			}
			// Runs for both holder types after the type-specific setup. Transaction holders use it
			// to build their nested payment rows.
			holder.bind(this, getItem(position));
		}
		
		public void setItemActionListener(ItemActionListener itemActionListener) {
			this.itemActionListener = itemActionListener;
		}

	}
	
	static abstract class BaseViewHolder<T> extends AppRecyclerView.ItemViewHolder {
		
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
		
		/**
		 * Receives the adapter so holders can reach strings, the context and the click listener.
		 */
		public abstract void bind(TransactionAdapter adapter, T item);
	
	}
	
	/**
	 * Holds the "t" threshold and "c" credit amounts of the first page.
	 */
	static class BillingSummary {
		public CurrencyFormatter threshold;
		public CurrencyFormatter credit;
	}
	
	static class ThresholdViewHolder extends BaseViewHolder<BillingSummary> {
		
		@BindView(R.id.textview_threshold) TextView threshold;
		@BindView(R.id.textview_refund) TextView refund;
		
		public ThresholdViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(TransactionAdapter adapter, BillingSummary item) {
			Logger.debug(TAG, "ThresholdViewHolder: " + item);
			threshold.setText(adapter.getFormattedString(R.string.billing_threshold, item.threshold.toString()));
			refund.setText(adapter.getFormattedString(R.string.refund_credits, item.credit.toString()));
			// The refund line shows only when the credit is greater than zero.
			refund.setVisibility(item.credit.getAmount() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	static class TransactionViewHolder extends BaseViewHolder<Transaction> {
		
		@BindView(com.talrato.placey.R.id.container) ViewGroup container;
		@BindView(R.id.textview_id) TextView id;
		@BindView(R.id.textview_timestamp) TextView timestamp;
		@BindView(R.id.textview_amount) TextView amount;
		@BindView(R.id.button_export) ImageButton export;
		
		/**
		 * Child rows are keyed by payment item id. A row is inflated and added to itemView only
		 * the first time an id is seen; after that it is only rebound.
		 */
		Map<String, BaseViewHolder<PaymentItem>> itemHolders = Maps.newHashMap();
		
		public TransactionViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(TransactionAdapter adapter, Transaction transaction) {
			for (PaymentItem item : transaction.items) {
				BaseViewHolder<PaymentItem> viewHolder = itemHolders.get(item.id);
				if (viewHolder == null) {
					View view;
					// A positive amount gets a 112dp payment row. Zero or a negative amount gets a
					// 48dp refund row.
					if (item.amount.getAmount() > 0) {
						view = View.inflate(adapter.getContext(), R.layout.transaction_payment_view, null);
						((ViewGroup) itemView).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(112.0f)));
						viewHolder = new PaymentViewHolder(view);
					} else {
						view = View.inflate(adapter.getContext(), R.layout.transaction_refund_view, null);
						((ViewGroup) itemView).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48.0f)));
						viewHolder = new RefundViewHolder(view);
					}
					// A click reports the PaymentItem captured when the row was created; the
					// position argument is ignored.
					viewHolder.setOnItemClickListener((clickedView, position) -> adapter.itemActionListener.onPaymentClicked(item));
					itemHolders.put(item.id, viewHolder);
				}
				viewHolder.bind(adapter, item);
			}
		}
	
	}
	
	static class PaymentViewHolder extends BaseViewHolder<PaymentItem> {
		
		@BindView(R.id.textview_id) TextView id;
		@BindView(R.id.textview_amount) TextView amount;
		@BindView(R.id.textview_error) TextView error;
		@BindView(R.id.textview_name) TextView name;
		@BindView(R.id.textview_type) TextView type;
		@BindView(R.id.textview_4digits) TextView fourDigits;
		@BindView(R.id.imageview_brand) ImageView brand;
		
		public PaymentViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(TransactionAdapter adapter, PaymentItem item) {
			id.setText(String.format("%s %s", adapter.getString(R.string.campaign_id), item.campaign.id));
			name.setText(item.campaign.name);
			amount.setText(item.amount.toString());
			type.setText(R.string.visit_campaign);
			fourDigits.setText(item.card.lastFour);
			brand.setImageResource(DisplayUtils.getResourceId(itemView.getContext(), item.card.brandIcon()));
			// Status 2 hides the amount and shows the error text in its place.
			boolean hasError = (2 == item.status);
			amount.setVisibility(hasError ? View.GONE : View.VISIBLE);
			error.setVisibility(hasError ? View.VISIBLE : View.GONE);
		}
	}
	
	static class RefundViewHolder extends BaseViewHolder<PaymentItem> {
		
		@BindView(R.id.textview_amount) TextView amount;
		
		public RefundViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(TransactionAdapter adapter, PaymentItem item) {
			amount.setText(item.amount.toString());
		}
	}

}
