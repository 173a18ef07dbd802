package com.talrato.placey.service.file

/**
 * How an upload is retried: how many more times after a failure, and the first delay (doubled
 * each time).
 */
class TransferSettings(val maxRetries: Int, val retryDelayMillis: Long) {
    companion object {
        @JvmField
        val DEFAULT = TransferSettings(3, 1000L)
    }
}
