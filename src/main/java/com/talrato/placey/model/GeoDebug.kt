/*
 * Maps a JSON record of score values, growth rates, key lists and ids onto one object through
 * Gson, with each field bound to the JSON key named in its @SerializedName. Every field is a
 * mutable @JvmField with a default, so Java code reads and writes the fields directly. Nothing
 * here keeps creatorTypeKeys the same length as creatorTypeValues, or interestKeys the same length
 * as interestValues.
 */
package com.talrato.placey.model

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-arg constructor, which Gson can
 * use so that keys absent from the JSON keep these defaults. Only pool and pstId are typed
 * nullable.
 */
data class GeoDebug(
    @SerializedName("at")
    @JvmField var at: Long = 0,
    @SerializedName("commentGrowthRate")
    @JvmField var commentGrowthRate: Double = 0.0,
    @SerializedName("creatorDistribution")
    @JvmField var creatorDistribution: Double = 0.0,
    @SerializedName("creatorLastPostAt")
    @JvmField var creatorLastPostAt: Long = 0,
    @SerializedName("creatorTypeKeys")
    @JvmField var creatorTypeKeys: MutableList<String> = mutableListOf(),
    @SerializedName("creatorTypeValues")
    @JvmField var creatorTypeValues: MutableList<Int> = mutableListOf(),
    @SerializedName("desc")
    @JvmField var desc: String = "",
    @SerializedName("followGrowthRate")
    @JvmField var followGrowthRate: Double = 0.0,
    @SerializedName("interestKeys")
    @JvmField var interestKeys: MutableList<String> = mutableListOf(),
    @SerializedName("interestScoresLog")
    @JvmField var interestScoresLog: String = "",
    @SerializedName("interestValues")
    @JvmField var interestValues: MutableList<Double> = mutableListOf(),
    @SerializedName("isPrivate")
    @JvmField var isPrivate: Boolean = false,
    @SerializedName("likeGrowthRate")
    @JvmField var likeGrowthRate: Double = 0.0,
    @SerializedName("loc")
    @JvmField var loc: String = "",
    @SerializedName("plcId")
    @JvmField var plcId: String = "",
    @SerializedName("pool")
    @JvmField var pool: String? = "",
    @SerializedName("pstId")
    @JvmField var pstId: String? = "",
    @SerializedName("pstScore")
    @JvmField var pstScore: Int = 0,
    @SerializedName("score")
    @JvmField var score: Double = 0.0,
    @SerializedName("usrId")
    @JvmField var usrId: String = "",
    @SerializedName("viewGrowthRate")
    @JvmField var viewGrowthRate: Double = 0.0,
)
