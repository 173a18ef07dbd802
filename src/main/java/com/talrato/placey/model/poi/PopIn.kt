package com.talrato.placey.model.poi

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.talrato.placey.R
import java.io.Serializable

/**
 * A place's pop-in campaign: posting from the place (within its area) between willStartAt and
 * willEndAt earns a gift (type "g") or bonus points; attended once the user took part.
 */
class PopIn(
        @SerializedName("id") @JvmField var id: String = "",
        @SerializedName("type") @JvmField var type: String = "",
        @SerializedName("area") @JvmField var area: Area = Area(),
        @SerializedName("attended") @JvmField var attended: Boolean = false,
        @SerializedName("will_start_at") @JvmField var willStartAt: Long = 0,
        @SerializedName("will_end_at") @JvmField var willEndAt: Long = 0
) : Serializable {

    /** The circle around the place, radius in metres, that a check-in must be within. */
    class Area(@SerializedName("radius") @JvmField var radius: Int = 0) : Serializable {
        fun contains(distance: Double): Boolean = distance <= radius
    }

    /** Running now and not attended yet. */
    fun isAvailable(context: Context): Boolean {
        val now = System.currentTimeMillis()
        return id.isNotEmpty() && !attended && now in willStartAt..willEndAt
    }

    fun getIconResource(context: Context): Int = if ("g" == type) R.drawable.gift_40 else R.drawable.popin_icon_24
}
