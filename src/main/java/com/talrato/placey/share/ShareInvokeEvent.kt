/*
 * Named share events, each holding a lowercase string in event.
 */
package com.talrato.placey.share

enum class ShareInvokeEvent(val event: String) {
    Close("close"),
    Error("error"),
    Snapshot("snapshot"),
}
