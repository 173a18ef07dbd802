package com.talrato.placey.model

data class CountryCode(val iso: String = "", val country: String = "", var code: String = "") {
    init {
        // copy() reruns this, so copying "+1" gives "++1".
        code = "+" + code
    }
}
