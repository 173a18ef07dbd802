/*
 * Finds the page's swipe layout and RecyclerView in the inflated page view and stores them in the
 * page's fields for the page's code to configure. Both lookups fail at once on a missing id or a
 * wrong type. unbind nulls both fields and throws if it is called a second time.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class TransactionsPage_ViewBinding implements Unbinder {
  private TransactionsPage target;

  public TransactionsPage_ViewBinding(TransactionsPage target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeRefreshLayout'", AppSwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TransactionsPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
  }
}
