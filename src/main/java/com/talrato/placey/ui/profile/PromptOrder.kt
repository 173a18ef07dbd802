/*
 * Sorts prompt cards by their isAdd flag alone.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.model.PromptModel
import java.util.Comparator

// isAdd 的卡片排在其余卡片之后
internal class PromptOrder : Comparator<PromptModel> {
    companion object {
        val ORDER = PromptOrder()
    }

    /**
     * Cards with the same flag compare equal, so a stable sort keeps their existing order.
     */
    override fun compare(o1: PromptModel, o2: PromptModel): Int = when {
        o1.isAdd && !o2.isAdd -> 1
        !o1.isAdd && o2.isAdd -> -1
        else -> 0
    }
}
