package com.talrato.placey.service.file

/**
 * Whether a failed transfer is tried again: up to [maxRetries] times; no fail-over source by
 * default.
 */
open class RetryPolicy(private val maxRetries: Int = 3) {
    open fun shouldRetry(attempts: Int): Boolean = attempts < maxRetries

    open fun canFailOver(task: TransferTask): Boolean = false
}
