package com.talrato.placey.unity.applinks.model

import com.google.gson.Gson

/** What Unity needs to start (ToUnity.initiate): paths, the class its replies go to, the key, the avatar's settings and accessories; toString() is the JSON sent. */
class UnityInitConfig(
    val resourcesPath: String,
    val appLinks: String,
    val cipherKey: String,
    val facePath: String,
    val attributes: AvatarAttributes?,
    val defaultAccessories: List<String>,
    val accessories: List<String>
) {
    override fun toString(): String = Gson().toJson(this)
}
