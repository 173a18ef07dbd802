/*
 * Pairs a name with a flag for whether it is an addition.
 */
package com.talrato.placey.model

data class PromptModel(
    var name: String,
    var isAdd: Boolean
) {
    override fun toString(): String {
        return "PromptModel(name=$name, isAdd=$isAdd)"
    }
}
