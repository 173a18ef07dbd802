/*
 * Lets the user pick a campaign currency from the supported list and saves the choice through the
 * campaign API. onCreate builds the rows: a null entry first, shown as a description header, then
 * the preselected currency, then the other supported currencies sorted by code. Tapping a row
 * moves the single selection. The Done menu item sends the selected code; on success it stores the
 * code in the profile, writes it into the arguments under "data", and finishes with RESULT_OK and
 * those arguments, so the caller also gets its own "type" back.
 */
package com.talrato.placey.ui.biz;

import com.talrato.app.util.RequestCode;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.CampaignApi;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class SelectCurrencyPage extends LayerFragment {
    /**
     * Holder for a currency row; its fields are filled by the generated binding class.
     */
    static class ItemViewHolder extends AppRecyclerView.ItemViewHolder {
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.imageview)
        ImageView selected;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class CurrencyListAdapter extends AppRecyclerView.ObjectListAdapter<Currency, AppRecyclerView.ItemViewHolder> {
        private Currency selectedCurrency;
        /**
         * The old row is cleared before the new one is chosen, so both rows rebind: the old one
         * shows unselected and the new one selected.
         */
        private final AppRecyclerView.OnItemClickListener itemClickListener = (view, position) -> {
            // unselect first then select new one
            int p = indexOfItem(selectedCurrency);
            selectedCurrency = null;
            notifyItemChanged(p);

            selectedCurrency = getItem(position);
            notifyItemChanged(position);
        };

        public CurrencyListAdapter(final Fragment host, final List<Currency> items) {
            super(host, items);
        }

        @Override
        public int getItemViewType(final int position) {
            // The null header entry gets type 0 and each currency gets type 1.
            return getItem(position)!=null ? 1 : 0;
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Only currency rows get the click listener, so tapping the header does not change the
            // selection.
            if(viewType==0) {
                return new AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.select_currency_desc_view));
            } else {
                AppRecyclerView.ItemViewHolder holder = new ItemViewHolder(inflateView(parent, R.layout.select_currency_view));
                holder.setOnItemClickListener(itemClickListener);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder _holder, final int position) {
            if (_holder instanceof ItemViewHolder) {
                ItemViewHolder holder = (ItemViewHolder)_holder;
                Currency item = getItem(position);
                // Shows text such as "Euro (EUR)". The display name follows the default locale.
                holder.name.setText(String.format("%s (%s)", item.getDisplayName(), item.getCurrencyCode()));
                holder.selected.setSelected(item.equals(selectedCurrency));
            }
        }
    }

    @BindView(R.id.listview)
    RecyclerView listView;

    public static final int REQUEST_CODE_CURRENCY = RequestCode.generate();

    CurrencyListAdapter adapter;
    /**
     * Taken from this fragment's hash code, so the Done item's group can be told apart from other
     * menu items.
     */
    private final int groupId = hashCode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Currency> allCurrencyCodes = com.google.common.collect.Lists.newArrayList();
        // This null placeholder becomes the header row, and the comparator keeps it first.
        allCurrencyCodes.add(null);

        Currency selectedCurrency = null;
        // Arguments are required here; the "data" code names the currency to preselect.
        String currencyCode = getArguments().getString("data");
        for (String code : getResources().getStringArray(R.array.support_currency)) {
            Currency cc = Currency.getInstance(code);
            // The matching currency is kept out of the list so it can be inserted after sorting.
            if (code.equals(currencyCode)) {
                selectedCurrency = cc;
            } else {
                allCurrencyCodes.add(cc);
            }
        }

        Collections.sort(allCurrencyCodes, (o1, o2) -> {
            if(o1==null) return -1;
            if(o2==null) return 1;
            return o1.getCurrencyCode().compareTo(o2.getCurrencyCode());
        });
        // append current currency to front
        if(selectedCurrency==null) selectedCurrency = Currency.getInstance(Locale.US);
        // Index 1 puts the preselected currency right after the header, ahead of the sorted rest.
        allCurrencyCodes.add(1, selectedCurrency);

        adapter = new CurrencyListAdapter(this, allCurrencyCodes);
        adapter.selectedCurrency = selectedCurrency;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(groupId, 0, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(groupId==item.getGroupId() && item.getItemId()==0) {
            LoadingIndicator.show(getContext());
            // onCreate always sets a currency, and only currency rows can replace it, so this is
            // never null.
            final String currencyCode = adapter.selectedCurrency.getCurrencyCode();
            CampaignApi.setCurrency(currencyCode).then(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean body) {
                    LoadingIndicator.dismiss(body);
                    // A false result leaves the page open.
                    if(body) {
                        UserConfig.getProfile().setCurrency(currencyCode);
                        SelectCurrencyPage.this.getArguments().putString("data", currencyCode);
                        finishFragment(Activity.RESULT_OK, getArguments());
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.select_currency);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.select_currency_page;
    }
}
