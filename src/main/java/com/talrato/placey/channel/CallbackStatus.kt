/*
 * Maps each callback outcome to a fixed integer code, starting at zero.
 */
package com.talrato.placey.channel

/* Callback status. */
enum class CallbackStatus(val value: Int) {
    SUCCESS(0),
    FAIL(1),
    CANCEL(2),
}
