/*
 * Describes a popup built from a JSON object and carried across Android components as a
 * Parcelable, with nested external links. parse starts from a default Popup and fills it through
 * fromJSONObject. writeToParcel and Creator.createFromParcel must read and write fields in exactly
 * the same order. Each ExternalLink writes its own fields into the same parcel, inside the Popup's
 * data.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.util.json.JSONDeserializer
import com.talrato.app.util.json.JSONs
import com.google.common.base.MoreObjects
import org.json.JSONObject

data class Popup(
    var id: Int = 0,
    var title: String = "",
    var text: String = "",
    var term: String = "",
    var externalLinks: MutableList<ExternalLink> = mutableListOf(),
    var buttonYesText: String = "Yes",
    var buttonNoText: String = "No"
) : JSONDeserializer<Popup>, Parcelable {

    /**
     * A null json leaves every default in place. A present object without the button keys
     * keeps the current button text, "Yes" and "No" by default.
     */
    override fun fromJSONObject(json: JSONObject?): Popup {
        json?.apply {
            // A missing "popup_id" gives 0, and the text fields below become "" when their key is
            // absent.
            id = optInt("popup_id")
            title = optString("title")
            text = optString("text")
            term = optString("term")
            // Each element of "external_link" becomes an ExternalLink through its parse.
            JSONs.toList(optJSONArray("external_link")) { it: JSONObject -> ExternalLink.parse(it) }.apply {
                // Appends instead of replacing, so calling fromJSONObject twice on one instance
                // duplicates the links.
                externalLinks.addAll(this)
            }
            buttonYesText = optString("yes_button_text", buttonYesText)
            buttonNoText = optString("no_button_text", buttonNoText)
        }

        return this
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("title", title)
            .add("text", text)
            .add("term", term)
            .add("external_link", externalLinks)
            .add("yes_button_text", buttonYesText)
            .add("no_button_text", buttonNoText)
            .toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here (id, title, text, term, link count, links, yes, no) must match Creator
     * exactly, or later fields are read from the wrong bytes.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeInt(id)
            writeString(title)
            writeString(text)
            writeString(term)
            // The count goes before the links so the reader knows how many to rebuild. For
            // example, 2 writes the int 2 and then four strings.
            writeInt(externalLinks.size)
            externalLinks.forEach { it.writeToParcel(out, 0) }
            writeString(buttonYesText)
            writeString(buttonNoText)
        }
    }

    class Creator : Parcelable.Creator<Popup> {
        override fun createFromParcel(parcel: Parcel): Popup {

            return Popup(
                id = parcel.readInt(),
                title = parcel.readString(),
                text = parcel.readString(),
                term = parcel.readString(),
                externalLinks = MutableList(parcel.readInt()) {
                    // Reads one link (text, then url) from the same parcel for each index, which
                    // moves the read position past it.
                    ExternalLink.CREATOR.createFromParcel(parcel)
                },
                buttonYesText = parcel.readString(),
                buttonNoText = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Popup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Popup> = Creator()

        @JvmStatic
        fun parse(json: JSONObject?): Popup {
            // Starts from defaults, so a null json gives id 0, empty strings, no links and
            // "Yes"/"No".
            return Popup().fromJSONObject(json)
        }
    }

    /**
     * A labelled link in a popup, read from the "text" and "url" keys.
     */
    data class ExternalLink(
        var text: String = "",
        var url: String = ""
    ) : JSONDeserializer<ExternalLink>, Parcelable {

        override fun fromJSONObject(json: JSONObject?): ExternalLink {
            json?.apply {
                text = optString("text")
                url = optString("url")
            }

            return this
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes text, then url, matching the order in its Creator.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            with(out) {
                writeString(text)
                writeString(url)
            }
        }

        class Creator : Parcelable.Creator<ExternalLink> {
            override fun createFromParcel(parcel: Parcel): ExternalLink {

                return ExternalLink(
                    text = parcel.readString(),
                    url = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ExternalLink?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ExternalLink> = Creator()

            @JvmStatic
            fun parse(json: JSONObject?): ExternalLink {
                return ExternalLink().fromJSONObject(json)
            }
        }
    }
}
