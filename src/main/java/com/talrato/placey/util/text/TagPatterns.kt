package com.talrato.placey.util.text

import java.util.regex.Pattern

/**
 * Hashtags ("#word") and user tags ("@user.id") in text; group 1 is the whole tag.
 */
object TagPatterns {
    @JvmField
    val HASHTAG_PATTERN: Pattern = Pattern.compile("(#[\\p{L}\\p{N}_]+)")

    @JvmField
    val USERTAG_PATTERN: Pattern = Pattern.compile("(@[A-Za-z0-9._]+)")
}
