package com.talrato.sdk.api

import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.call
import com.talrato.sdk.api.params

/**
 * Translation of a comment into the viewer's language.
 */
object TranslationApi {

    @JvmStatic
    fun translate(text: String): ApiCallback<String> = call("post/translate", params("text" to text)) { it.optString("translated_text") }
}
