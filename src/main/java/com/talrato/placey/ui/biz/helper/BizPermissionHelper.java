package com.talrato.placey.ui.biz.helper;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.widget.DialogBuilder;

/**
 * Whether the business account may change its claimed places now (asked by the claimed-place
 * page): not while a campaign payment has failed. The answer is kept until reset(),
 * which the caller runs before sending the user to fix the payment.
 */
public final class BizPermissionHelper {

    private static Boolean allowed;

    private BizPermissionHelper() {
    }

    /** True when allowed; otherwise the page shows the payment-failure notice and this returns false. */
    public static boolean check(LayerFragment page) {
        if (allowed == null) allowed = !ServiceRegistry.getInstance(page.getContext()).paymentState.hasPaymentIssue();
        if (!allowed) {
            DialogBuilder builder = DialogBuilder.create(page.getContext());
            builder.setTitle(R.string.payment_failure);
            builder.setMessage(R.string.solve_payment_failure);
            builder.addOkButton();
            page.showDialog(builder.build());
        }
        return allowed;
    }

    /** Forgets the kept answer, so the next check reads the payment state again. */
    public static void reset() {
        allowed = null;
    }
}
