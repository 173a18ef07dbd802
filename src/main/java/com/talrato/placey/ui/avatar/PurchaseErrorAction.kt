/*
 * Logs the purchase error with answer "No" twice, as a categorized event and as one combined event
 * name.
 */
package com.talrato.placey.ui.avatar

import com.talrato.app.function.Callback
import com.talrato.placey.util.Analytics

private object PurchaseErrorAction : Callback {
    override fun call() {
        Analytics.logEvent("AvatarWardrobe", "SCPurchaseError", "No")
        Analytics.logEvent("AvatarWardrobe_PurchaseError_No")
    }
}
