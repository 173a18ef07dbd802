/*
 * Three outcomes for an item in a zip operation: include it, skip it, or cancel.
 */
package com.talrato.placey.util

enum class ZipFileOperation {
    INCLUDE_ITEM,
    SKIP_ITEM,
    CANCEL
}
