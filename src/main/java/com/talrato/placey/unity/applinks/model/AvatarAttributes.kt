package com.talrato.placey.unity.applinks.model

/** The avatar's body settings as the server keeps them (read with Gson) and Unity applies them. */
class AvatarAttributes(
    var gender: String = "",
    /** The body shape (ToUnity.setMorph). */
    var morph: String = "",
    var skinColor: String = ""
) : Cloneable {
    public override fun clone(): AvatarAttributes = AvatarAttributes(gender, morph, skinColor)

    override fun toString(): String = "AvatarAttributes(gender=$gender, morph=$morph, skinColor=$skinColor)"
}
