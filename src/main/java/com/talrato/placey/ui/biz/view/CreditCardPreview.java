/*
 * Shows a saved card as a brand icon, the last four digits, a selected check and a warning icon
 * for an invalid card. Its content is inflated into itself lazily, either when XML inflation
 * finishes or when the view attaches to a window, so it works whether built from XML or in code. A
 * card set before the views exist is kept and drawn on attach.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.model.payment.card.CreditCard2;

/**
 * 信用卡預覽卡片。
 */

public class CreditCardPreview extends LinearLayout {
    @BindView(R.id.imageview_brand) ImageView brandImageView;
    @BindView(R.id.textview_4digits) TextView fourDigitsTextView;
    @BindView(R.id.imageview_selected) ImageView selectedImageView;
    @BindView(R.id.imageview_alert) ImageView alertImageView;

    private CreditCard2 creditCard;

    public CreditCardPreview(Context context) {
        super(context);
    }

    public CreditCardPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null brandImageView marks the layout as already inflated, so calls from both callbacks
     * add the content only once. Both icons start hidden until refreshViews decides.
     */
    private void ensureViewsBound() {
        if (brandImageView != null) return;
        View contentView = inflate(getContext(), R.layout.credit_card_preview, this);
        ButterKnife.bind(this, contentView);
        selectedImageView.setVisibility(GONE);
        alertImageView.setVisibility(GONE);
    }

    private void refreshViews() {
        // Does nothing until the views are bound and a card is set; onAttachedToWindow repeats the
        // call to draw a card set earlier.
        if (brandImageView == null || creditCard == null) return;
        brandImageView.setImageResource(DisplayUtils.getResourceId(getContext(), creditCard.brandIcon()));
        fourDigitsTextView.setText(creditCard.lastFour);
        selectedImageView.setVisibility(isSelected() ? VISIBLE : GONE);
        // The warning icon appears only when the card's valid flag is false.
        alertImageView.setVisibility(creditCard.valid ? GONE : VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureViewsBound();
        refreshViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureViewsBound();
    }

    public void setCreditCard(CreditCard2 creditCard) {
        this.creditCard = creditCard;
        refreshViews();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The indicator is updated directly because selection can change without a card refresh.
        // The null check covers calls made before binding.
        if (selectedImageView != null) selectedImageView.setVisibility(selected ? VISIBLE : GONE);
    }
}
