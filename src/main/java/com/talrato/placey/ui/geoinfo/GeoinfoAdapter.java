/*
 * Supplies the rows of a geoinfo RecyclerView from a list of ItemId values, using each value's
 * ordinal as the view type and mapping it back in onCreateViewHolder to a holder with its own
 * layout. Types without a case, SPACER among them, fall to an empty full-width FrameLayout.
 * Binding hands each holder the adapter, its position and the GeoinfoView's geoInfo. Header clicks
 * on insight and more go to the ActionListener, so setListener must be called before they can
 * fire, and bindInfo works only after a HEADER row has been created.
 */
package com.talrato.placey.ui.geoinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.ui.geoinfo.vh.BindableViewHolder;
import com.talrato.placey.ui.geoinfo.vh.HeaderViewHolder;
import com.talrato.placey.ui.geoinfo.vh.InfoViewHolder;
import com.talrato.placey.ui.geoinfo.vh.LoadingViewHolder;
import com.talrato.placey.ui.geoinfo.vh.HorizontalListViewViewHolder;
import com.talrato.placey.ui.geoinfo.vh.ArrowViewHolder;
import com.talrato.placey.ui.geoinfo.vh.SpacerViewHolder;
import com.talrato.placey.ui.geoinfo.vh.RecentVisitsViewHolder;
import com.talrato.placey.widget.AppRecyclerView;

import java.util.List;

public class GeoinfoAdapter extends AppRecyclerView.ObjectListAdapter<GeoinfoAdapter.ItemId, AppRecyclerView.ItemViewHolder> {
    private static final String logTag = "GeoinfoAdapter";

    /**
     * The latest created header holder, overwritten on each HEADER creation; it stays null until
     * the first one, which bindInfo relies on.
     */
    private HeaderViewHolder headerHolder;
    public ActionListener listener;
    /** Set when the business owner row should pulse once, on its next bind. */
    public boolean pendingPulseAnimation;
    public final GeoinfoView geoinfoView;

    /**
     * Ordinals double as view types, so getItemViewType and fromIndex stay in step only while both
     * use ordinal; for example HEADER is 2.
     */
    public enum ItemId {
        SPACER, ARROW, HEADER, VIDEOS, INFO, NEARBY, LOADING;

        /**
         * Indexes values() directly, so a viewType outside 0 to 6 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ItemId fromIndex(int viewType) {
            return values()[viewType];
        }
    }

    public interface ActionListener {

        void onUploadVideo();

        void onShare();

        void onInsight();

        void onEdit();

        void onSave();

        void onBack();

        void onMore();
    }

    public GeoinfoAdapter(GeoinfoView geoinfoView, List<ItemId> list) {
        super(geoinfoView.getContext(), list);
        this.geoinfoView = geoinfoView;
    }


    @Override
    public int getItemViewType(int position) {
        return getItem(position).ordinal();
    }

    public GeoinfoView getGeoinfoView() {
        return geoinfoView;
    }

    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.debug(logTag, "onCreateViewHolder:: " + viewType);

        switch (ItemId.fromIndex(viewType)) {
            case HEADER: {
                headerHolder = new HeaderViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_header_new));
                headerHolder.viewInsight.setOnClickListener(this::onInsightClicked);
                headerHolder.imageMore.setOnClickListener(this::onMoreClicked);
                return headerHolder;
            }
            case ARROW:
                return new ArrowViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_mini));
            case VIDEOS:
                return new RecentVisitsViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_videos));
            case INFO:
                // Passes the post's cmp status, or 0 when the view has no post yet.
                return new InfoViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_info), geoinfoView.getPost() != null ? geoinfoView.getPost().getCmpStatus() : 0);
            case NEARBY:
                return new HorizontalListViewViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_nested_listview));
            case LOADING:
                return new LoadingViewHolder(this, parent, inflateView(parent, R.layout.geoinfo_loading));
            // SPACER has no case of its own and lands here along with any other unmatched type.
            default:
                FrameLayout v = new FrameLayout(getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new SpacerViewHolder(this, parent, v);
        }
    }

    private void onMoreClicked(View view) {
        // Calls the listener without a null check, so setListener must run before the header can
        // be clicked.
        listener.onMore();
    }

    private void onInsightClicked(View view) {
        listener.onInsight();
    }

    /**
     * Casts every holder to BindableViewHolder, so each holder created above must implement it.
     */
    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder vh, int position) {
        ((BindableViewHolder)vh).bind(this, position, geoinfoView.geoInfo);
    }


    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a header row created first; the biz section is bound before the entrance animation
     * plays.
     */
    public void bindInfo(GeoInfo biz) {
        headerHolder.bindBizSection(biz);
        headerHolder.playEntranceAnimation();
    }

    /** Where the pop-in card leads (used by PopInViewHolder). */
    public final GeoinfoNavigator navigator = new GeoinfoNavigator(this);
}
