package com.talrato.placey.unity.applinks.model

import com.google.gson.Gson
import org.json.JSONObject

/**
 * What Unity is asked to export: where its resources and the face are, the avatar's settings and
 * accessories, and the animations (items) to render into exportPath.
 */
class AnimationExportConfig @JvmOverloads constructor(
    val resourcesPath: String,
    val appLinks: String,
    private val exportPath: String,
    val cipherKey: String,
    val frameRate: Int,
    val facePath: String,
    val attributes: AvatarAttributes?,
    val accessories: List<String>,
    private val items: MutableList<AnimationItem> = ArrayList()
) {
    fun items(): MutableList<AnimationItem> = items

    fun exportPath(): String = exportPath

    fun toJSONObject(): JSONObject? = JSONObject(Gson().toJson(this))

    override fun toString(): String = "AnimationExportConfig(exportPath=$exportPath, accessories=$accessories, items=$items)"

    /**
     * One animation to render: the animation [id], its frame size and the output [name]; an
     * [animated] item becomes a WebP animation (else a still snapshot), an [uploadable] one is
     * uploaded to the user's storage.
     */
    data class AnimationItem @JvmOverloads constructor(
        val id: String,
        val width: Int,
        val height: Int,
        val name: String,
        val animated: Boolean = true,
        val uploadable: Boolean = true
    ) {
        fun name(): String = name

        fun animated(): Boolean = animated

        fun uploadable(): Boolean = uploadable
    }
}
