/*
 * Wires a transaction row's container, id, timestamp, amount and export views into its holder,
 * each checked for presence and type. unbind clears them and rejects a repeated call. Payment and
 * refund rows that are added into this row later get their own bindings.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class TransactionsPage$TransactionViewHolder_ViewBinding implements Unbinder {
	private TransactionsPage.TransactionViewHolder target;
	
	public TransactionsPage$TransactionViewHolder_ViewBinding(TransactionsPage.TransactionViewHolder target,
																														View source) {
		this.target = target;
		
		// Fetched as a generic ViewGroup, so any layout type under this id passes the type check.
		// The page only sets its background colour.
		target.container = Utils
			.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
		target.id = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.textview_id, "field 'id'", TextView.class);
		target.timestamp = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.textview_timestamp, "field 'timestamp'", TextView.class);
		target.amount = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.textview_amount, "field 'amount'", TextView.class);
		target.export = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.button_export, "field 'export'", ImageButton.class);
	}
	
	@Override
	public void unbind() {
		TransactionsPage.TransactionViewHolder target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.container = null;
		target.id = null;
		target.timestamp = null;
		target.amount = null;
		target.export = null;
	}
}
