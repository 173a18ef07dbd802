// Stand-in for the native library libffmpegwrapper (JNI, not available here): FFmpegWrapper's
// companion calls these in place of its native methods. Command lines run through the host's
// `ffmpeg` binary (Debian package ffmpeg); media queries and frames come from `ffprobe`/`ffmpeg`.
package com.talrato.ffmpeg

import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object FFmpegNative {

    private class Media(val path: String, val width: Int, val height: Int, val angle: Int,
                        val frameRate: Float, val durationMs: Int, val frames: Int) {
        /** Frame index set by seekVideo. */
        @Volatile var frame: Long = 0
    }

    private val media = ConcurrentHashMap<Int, Media>()
    private val nextId = AtomicInteger(1)

    @Volatile private var running: Process? = null
    @Volatile private var cancelled = false

    /** The host build has no libopenh264; libx264 encodes the same H.264 stream. */
    private val hasOpenH264: Boolean by lazy {
        String(run(listOf("ffmpeg", "-hide_banner", "-encoders")).second).contains("libopenh264")
    }

    /** Checks that the host binary answers, as loading the library would. */
    fun load(context: Context?) {
        if (run(listOf("ffmpeg", "-version")).first != 0) throw UnsatisfiedLinkError("ffmpeg not found on PATH")
    }

    fun setDebug(debug: Int): Int = 0

    fun cmd(cmd: String, log: FFmpegWrapper.TextCallback?): Int =
            cmdFromArray(cmd.trim().split(Regex("\\s+")).toTypedArray(), log)

    fun cmdFromArray(cmd: Array<out String>, log: FFmpegWrapper.TextCallback?): Int {
        // "-init <colorFormat>" only tells the library which encoder colour format to use.
        if (cmd.firstOrNull() == "-init") return 0
        val args = arrayListOf("ffmpeg", "-nostdin")
        var i = 1
        while (i < cmd.size) {
            when {
                // CPU flags name the device's instruction set, not the host's.
                cmd[i] == "-cpuflags" -> i++
                cmd[i] == "libopenh264" && !hasOpenH264 -> args.add("libx264")
                else -> args.add(cmd[i])
            }
            i++
        }
        cancelled = false
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        running = process
        process.outputStream.close()
        // ffmpeg ends progress lines with '\r', other lines with '\n'.
        val line = StringBuilder()
        process.inputStream.bufferedReader().use { reader ->
            while (true) {
                // cancel closes the output as it ends the process: that read ends a cancelled run.
                val c = try { reader.read() } catch (e: java.io.IOException) { if (cancelled) -1 else throw e }
                if (c == -1 || c == '\r'.code || c == '\n'.code) {
                    if (line.isNotEmpty()) log?.onProgress(line.toString())
                    line.setLength(0)
                    if (c == -1) break
                } else line.append(c.toChar())
            }
        }
        val rc = process.waitFor()
        running = null
        log?.onFinish(cancelled, rc == 0 && !cancelled)
        return rc
    }

    fun cancel(): Int {
        cancelled = true
        running?.let {
            it.destroy()
            // ffmpeg blocked in a read may not see SIGTERM.
            if (!it.waitFor(1, java.util.concurrent.TimeUnit.SECONDS)) it.destroyForcibly()
        }
        return 0
    }

    fun openVideoWithoutDecode(filename: String): Int {
        val (rc, out) = run(listOf("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,r_frame_rate,nb_frames:stream_side_data=rotation:format=duration",
                "-of", "json", filename))
        if (rc != 0) return -1
        val json = JSONObject(String(out))
        val stream = json.optJSONArray("streams")?.optJSONObject(0) ?: return -1
        val rate = stream.optString("r_frame_rate", "0/1").split("/")
        val fps = rate[0].toFloat() / rate.getOrElse(1) { "1" }.toFloat().coerceAtLeast(1f)
        // ffprobe gives the display matrix counter-clockwise; the angle is clockwise.
        val rotation = stream.optJSONArray("side_data_list")?.optJSONObject(0)?.optInt("rotation") ?: 0
        val durationMs = (json.optJSONObject("format")?.optString("duration")?.toDoubleOrNull() ?: 0.0) * 1000
        val frames = stream.optString("nb_frames").toIntOrNull() ?: (durationMs * fps / 1000).toInt()
        val id = nextId.getAndIncrement()
        media[id] = Media(filename, stream.optInt("width"), stream.optInt("height"), ((360 - rotation) % 360 + 360) % 360,
                fps, durationMs.toInt(), frames)
        return id
    }

    fun openVideo(videoHandleId: Int, filename: String, playSound: Boolean): Int = openVideoWithoutDecode(filename)

    fun getVideoWidth(id: Int): Int = media[id]?.width ?: 0
    fun getVideoHeight(id: Int): Int = media[id]?.height ?: 0
    fun getVideoAngle(id: Int): Int = media[id]?.angle ?: 0
    fun getVideoFrameRate(id: Int): Float = media[id]?.frameRate ?: 0f
    fun getVideoDuraction(id: Int): Int = (media[id]?.durationMs ?: 0) / 1000
    fun getVideoDuractionFrame(id: Int): Int = media[id]?.frames ?: 0
    fun getVideoDuractionMS(id: Int): Int = media[id]?.durationMs ?: 0

    fun closeVideo(id: Int) {
        media.remove(id)
    }

    /** The callers seek by frame index. */
    fun seekVideo(id: Int, seektime: Long) {
        media[id]?.frame = seektime
    }

    fun updateOneFrame(id: Int, isDrawToTexture: Boolean, isRecord: Boolean): Int = if (media.containsKey(id)) 0 else -1

    fun setVideoFrameByFrameSeek(id: Int, isEnable: Boolean): Int = if (media.containsKey(id)) 0 else -1

    /** Writes the current frame, turned by rotation and scaled to width x height, as RGBA pixels. */
    fun getVideoImageToBuffer(id: Int, width: Int, height: Int, rotation: Int, byteBuffer: ByteBuffer): Int {
        val pixels = frame(media[id] ?: return -1, width, height, rotation) ?: return -1
        byteBuffer.put(pixels, 0, minOf(pixels.size, byteBuffer.remaining()))
        byteBuffer.rewind()
        return 0
    }

    fun captureVideoToBitmap(videoId: Int): Bitmap {
        val m = media[videoId] ?: throw IllegalArgumentException("no video $videoId")
        val pixels = frame(m, m.width, m.height, 0) ?: throw IllegalStateException("no frame from ${m.path}")
        return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
        }
    }

    private fun frame(m: Media, width: Int, height: Int, rotation: Int): ByteArray? {
        val turn = when (rotation) {
            90 -> "transpose=1,"
            180 -> "hflip,vflip,"
            270 -> "transpose=2,"
            else -> ""
        }
        val seconds = if (m.frameRate > 0) m.frame / m.frameRate else 0f
        val (rc, out) = run(listOf("ffmpeg", "-nostdin", "-v", "error", "-noautorotate", "-ss", seconds.toString(),
                "-i", m.path, "-frames:v", "1", "-vf", "${turn}scale=$width:$height", "-f", "rawvideo", "-pix_fmt", "rgba", "-"))
        return if (rc == 0 && out.size >= width * height * 4) out else null
    }

    private fun run(args: List<String>): Pair<Int, ByteArray> = try {
        val process = ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.close()
        val bytes = ByteArrayOutputStream().also { process.inputStream.copyTo(it) }.toByteArray()
        Pair(process.waitFor(), bytes)
    } catch (e: java.io.IOException) {
        Pair(-1, ByteArray(0))
    }
}
