package com.talrato.placey.model

data class CountryCode(val iso: String = "", val country: String = "", var code: String = "") {
    init {
        // copy() reruns this, so a code that already has its plus sign is kept as is.
        if (!code.startsWith("+")) code = "+" + code
    }
}
