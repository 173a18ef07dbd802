package com.talrato.ffmpeg

import com.talrato.app.function.Consumer

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FFMpegMessageParser {
    /**
     * GMT makes the parsed time equal elapsed milliseconds. "SS" reads digits as milliseconds, so
     * a "0" is appended to the two-digit hundredths: "00:00:20.60" gives 20600.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SS", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    private var mDurationMillis: Long = 0

    /**
     * ----------------------------------------------------------------------------------
     * Typical FFmpeg CONVERSION message:
     * <p/>
     * frame=  624 fps= 21 q=-1.0 Lsize= 3500kB time=00:00:20.60 bitrate=1391.0kbits/s
     * video:3398kB audio:96kB subtitle:0 global headers:0kB muxing overhead 1.241034%
     * extra stream info:
     * # streams:1
     * # frames:624
     * ----------------------------------------------------------------------------------
     */
    fun parse(text: String, callback: Consumer<Int>?) {
        // The first "Duration:" line sets the total; after that, only lines with both "frame=" and
        // "time=" report progress.
        if (!text.contains(DURATION) || mDurationMillis != 0L) {
            if (!text.contains(PROCESS_HEADER) || !text.contains(PROCESS)) {
                return
            }

            // The +1 skips the character after "time="; the value ends at the next space.
            var processString: String = text.substring(text.indexOf(PROCESS) + PROCESS.length + 1)
            processString = processString.substring(0, processString.indexOf(" ")).trim { it <= ' ' }
            try {
                val processMillis = dateFormat.parse(processString + "0").time
                // Example: 10300 of 20600 gives 50. With duration still 0 this gives Infinity,
                // which toInt turns into Int.MAX_VALUE, capped to 100.
                val progress = (100.0 * processMillis / mDurationMillis).toInt()
                callback?.accept(Math.min(progress, 100))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return
        }

        // The +1 skips the space after "Duration:"; the value ends at the next comma.
        var durationString: String? = text.substring(text.indexOf(DURATION) + DURATION.length + 1)
        durationString = durationString!!.substring(0, durationString.indexOf(",")).trim { it <= ' ' }
        try {
            mDurationMillis = dateFormat.parse(durationString + "0").time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    companion object {
        private const val TAG = "FFMpegMessageParser"

        private const val DURATION = "Duration:"
        private const val PROCESS_HEADER = "frame="
        private const val PROCESS = "time="
    }
}
