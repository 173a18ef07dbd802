package co.lorvilio.video_exporter

import android.media.MediaFormat
import android.os.Build

class VideoSupportedFormat {
    companion object {
        /**
         *
         * DECODE SUPPORTED TABLE
         *
         * Key, the MIME type
         * Value, the list of video resolution heights (abbr of #TranscodeVideoHeight)
         *
         *
         */
        @JvmStatic
        fun getDecodeSupportedTable(): MutableMap<String, MutableList<Int>> {
            // MIMETYPE_VIDEO_AV1 exists only from API 29 (Q), so AV1 is listed only on Q and
            // above; otherwise both tables match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Every call builds a new mutable map, so a caller may edit its copy without
                // affecting later calls.
                return mutableMapOf<String, MutableList<Int>>(
                    MediaFormat.MIMETYPE_VIDEO_H263 to mutableListOf(),  // H.263 (FLV1) ts == video/3gpp
                    MediaFormat.MIMETYPE_VIDEO_AVC to mutableListOf(1, 2),  // H.264 (AVC1, FLV1/2)
                    MediaFormat.MIMETYPE_VIDEO_HEVC to mutableListOf(),  // H.265 (HEV1, HEV2)
                    MediaFormat.MIMETYPE_VIDEO_MPEG2 to mutableListOf(),  // MPEG-2 ( H.262/ ISO/IEC 13818-2) ts == video/mpeg2
                    MediaFormat.MIMETYPE_VIDEO_MPEG4 to mutableListOf(),  // MPEG-4 (mp4v) ts == video/mp4v-es
                    MediaFormat.MIMETYPE_VIDEO_VP8 to mutableListOf(),  // VP8 (VP80)
                    MediaFormat.MIMETYPE_VIDEO_VP9 to mutableListOf(),  // VP9 (VP90)
                    MediaFormat.MIMETYPE_VIDEO_AV1 to mutableListOf() // AV1 (AV01)
                )
            } else {
                return mutableMapOf<String, MutableList<Int>>(
                    MediaFormat.MIMETYPE_VIDEO_H263 to mutableListOf(),  // H.263 (FLV1) ts == video/3gpp
                    MediaFormat.MIMETYPE_VIDEO_AVC to mutableListOf(1, 2),  // H.264 (AVC1, FLV1/2)
                    MediaFormat.MIMETYPE_VIDEO_HEVC to mutableListOf(),  // H.265 (HEV1, HEV2)
                    MediaFormat.MIMETYPE_VIDEO_MPEG2 to mutableListOf(),  // MPEG-2 ( H.262/ ISO/IEC 13818-2) ts == video/mpeg2
                    MediaFormat.MIMETYPE_VIDEO_MPEG4 to mutableListOf(),  // MPEG-4 (mp4v) ts == video/mp4v-es
                    MediaFormat.MIMETYPE_VIDEO_VP8 to mutableListOf(),  // VP8 (VP80)
                    MediaFormat.MIMETYPE_VIDEO_VP9 to mutableListOf() // VP9 (VP90)
                )
            }
        }

        /**
         *
         * ENCODE SUPPORTED TABLE
         *
         * Key, the MIME type
         * Value, the list of video resolution heights (abbr of #TranscodeVideoHeight)
         *
         */
        @JvmStatic
        fun getEncodeSupportedTable(): MutableMap<String, MutableList<Int>> {
            // The encode table has no SDK branch and lists fewer types than the decode table: no
            // HEVC, MPEG-4, VP9 or AV1.
            return mutableMapOf<String, MutableList<Int>>(
                MediaFormat.MIMETYPE_VIDEO_H263 to mutableListOf(),  // H.263 (FLV1) ts == video/3gpp
                MediaFormat.MIMETYPE_VIDEO_AVC to mutableListOf(1, 2),  // H.264 (AVC1, FLV1/2)
                MediaFormat.MIMETYPE_VIDEO_MPEG2 to mutableListOf(),  // MPEG-2 ( H.262/ ISO/IEC 13818-2) ts == video/mpeg2
                MediaFormat.MIMETYPE_VIDEO_VP8 to mutableListOf() // VP8 (VP80)
            )
        }
    }
}
