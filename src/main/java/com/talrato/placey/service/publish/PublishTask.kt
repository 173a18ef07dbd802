/*
 * Holds the state of one post being published, keyed by id: where it was taken, its progress and
 * status flags, and the Post itself. The id picks a per-task folder from FileSystem, and every
 * media path is built inside it through getFile, so tasks with the same id share files. The task
 * can be saved in two forms: encode and decode turn it into JSON and back, while read and write
 * store the whole object with Java serialization. Only the id crosses a Parcel, so a task rebuilt
 * from a Parcel holds its id and default values for every other field.
 */
package com.talrato.placey.service.publish

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.app.util.StringUtils
import com.talrato.placey.base.FileSystem
import com.talrato.placey.model.post.Post
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.json.JSONObject

class PublishTask(var id: String) : Serializable, Parcelable {
    @JvmField
    var post = Post()
    var latitude = 0.0
    var longitude = 0.0
    var provider = "camera"
    /**
     * Starts at the first constant of Publisher.State; encode and decode store state by ordinal,
     * so reordering the constants changes what saved tasks mean.
     */
    var state = Publisher.State.values()[0]
    var challengeId = ""
    var popInSquadCount = 0
    var retry = 0
    var progress = 0
    var rotate: Int? = null
    var uploadStatus: Publisher.UploadStatus? = null
    var isUploading = false
    var isTerminated = false
    var isFailed = false
    var isCancelled = false
    var isDownloading = false
    var canUpload = true

    /**
     * Each of these getters builds a new File from the task folder on every access; none checks
     * that the file exists.
     */
    val cover get() = getFile("cover", "jpg")
    val smallCover get() = getFile("small_cover", "jpg")
    val snapshot get() = getFile("snapshot", "jpg")
    val originalVideo get() = getFile("original_video", "mp4")
    val scaledVideo get() = getFile("scaled_video", "mp4")
    val convertedVideo get() = getFile("converted_video", "mp4")
    val prePublishVideo get() = getFile("pre_publish_video", "mp4")
    val thumbnail get() = getFile("thumbnail", "jpg")
    val webm get() = getFile("webm", "webm")
    val info get() = getFile("info", "data")
    val rotateVideo get() = getFile("rotate_video", "mp4")

    fun setPosition(latLng: LatLng?) {
        if (latLng != null) {
            latitude = latLng.latitude
            longitude = latLng.longitude
        }
    }

    /**
     * Appends "." and ext to the name StringUtils returns for fileName, then resolves it inside
     * folder; an empty ext adds no dot at all.
     */
    fun getFile(fileName: String, ext: String): File {
        var name = StringUtils.obfuscate(fileName)
        if (!TextUtils.isEmpty(ext))
            name = name + "." + ext
        return FileSystem.getChildFile(folder, name)
    }

    /**
     * Looked up through FileSystem on each access, so changing id, as decode does, points every
     * file getter at another folder.
     */
    internal val folder: File
        get() = FileSystem.getTaskFolder(id)

    /**
     * Fills this task in place and returns it. Missing keys take the org.json defaults: "" for
     * strings, 0 for ints, false for booleans (so canUpload becomes false), NaN for coordinates.
     * Any exception, such as bad JSON or a state number out of range, is printed and swallowed;
     * fields assigned before it keep their new values and the rest stay unchanged.
     */
    fun decode(jsonString: String): PublishTask {
        try {
            val json = JSONObject(jsonString)
            id = json.optString("id")
            provider = json.optString("provider")
            latitude = json.optDouble("latitude")
            longitude = json.optDouble("longitude")

            state = Publisher.State.values()[json.optInt("state")]
            challengeId = json.optString("challengeId")

            popInSquadCount = json.optInt("popInSquadCount")
            retry = json.optInt("retry")
            progress = json.optInt("progress")

            isUploading = json.optBoolean("isUploading")
            isTerminated = json.optBoolean("isTerminated")
            isFailed = json.optBoolean("isFailed")
            isCancelled = json.optBoolean("isCancelled")

            canUpload = json.optBoolean("canUpload")

            post = Post.parse(json.optJSONObject("feed"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    fun encode(): String {
        val json = JSONObject()
        try {
            json.put("id", id)
            json.put("provider", provider)
            // NaN is left out because JSONObject rejects it; decode turns the missing key back
            // into NaN through optDouble.
            if (!latitude.isNaN()) json.put("latitude", latitude)
            if (!longitude.isNaN()) json.put("longitude", longitude)
            json.put("state", state.ordinal)
            json.put("challengeId", challengeId)
            json.put("popInSquadCount", popInSquadCount)
            json.put("retry", retry)
            json.put("progress", progress)
            json.put("isUploading", isUploading)
            json.put("isTerminated", isTerminated)
            json.put("isFailed", isFailed)
            json.put("isCancelled", isCancelled)
            json.put("canUpload", canUpload)
            // Stored under "feed", the same key decode reads back through Post.parse.
            json.put("feed", post.toJSONObject())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return json.toString()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("provider", provider)
                .add("location", latitude.toString() + "," + longitude)
                .add("state", state)
                .add("challengeId", challengeId)
                .add("popInSquadCount", popInSquadCount)
                .add("progress", progress)
                .add("uploading", isUploading)
                .add("terminated", isTerminated)
                .add("failed", isFailed)
                .add("cancelled", isCancelled)
                .add("retry", retry)
                .add("feed", post)
                .add("canUpload", canUpload)
                .toString()
    }

    /**
     * Two tasks are equal when they are the same object or share an id, matching hashCode, so a
     * set or map holds one task per id.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || other is PublishTask && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must stay paired with Creator: the single string written here is the single string
     * createFromParcel reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
    }

    class Creator : Parcelable.Creator<PublishTask> {
        override fun createFromParcel(source: Parcel): PublishTask {
            return PublishTask(source.readString())
        }

        override fun newArray(size: Int): Array<PublishTask?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
		val CREATOR: Parcelable.Creator<PublishTask> = Creator()
        private val serialVersionUID = 1L
        /**
         * Both streams are closed by use even when reading fails; a file holding some other object
         * throws ClassCastException at the cast.
         */
        @Throws(IOException::class, ClassNotFoundException::class)
        fun read(file: File): PublishTask {
            FileInputStream(file).use { fis ->
                ObjectInputStream(fis).use { ois ->
                    return ois.readObject() as PublishTask
                }
            }
        }

        @Throws(IOException::class)
        fun write(task: PublishTask, file: File) {
            // Serializes the task with its fields, so rotate, uploadStatus and isDownloading,
            // which encode leaves out, are kept too.
            val oos = ObjectOutputStream(FileOutputStream(file))
            oos.use { oos -> oos.writeObject(task) }
        }
    }
}
