/*
 * Runs video exports on Android and reports their state to Flutter over an event channel. Each
 * export method builds data sources from ExportOptions, which are rotated and optionally clipped.
 * It then picks video and audio track strategies, starts a Transcoder with a listener, and stores
 * the returned future so cancelExport can stop it. Listener callbacks all go through
 * sendEventSink, which emits a map of status and progress: 1 for progress, 2 for completion, 3 for
 * failure and 4 for cancellation. The encoder name lists and retryTimes are shared state: each
 * retry increments retryTimes, so the next attempt picks another encoder from the list by modulo,
 * up to retryMaxTimes.
 */
package co.lorvilio.video_exporter

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

import co.lorvilio.video_exporter.Messages.ExportOptions
import co.lorvilio.video_exporter.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import co.lorvilio.video_exporter.transcoder.source.ClipDataSource
import co.lorvilio.video_exporter.transcoder.source.FilePathDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import co.lorvilio.video_exporter.transcoder.strategy.DefaultVideoStrategy
import co.lorvilio.video_exporter.transcoder.strategy.MultiVideoStrategy
import co.lorvilio.video_exporter.transcoder.strategy.RemoveTrackStrategy
import co.lorvilio.video_exporter.transcoder.strategy.SingleVideoStrategy

import io.flutter.plugin.common.EventChannel

import java.io.File
import java.util.concurrent.Future

/**
 * Registers itself as the stream handler of the given channel during init, so events can flow as
 * soon as the Dart side listens.
 */
class VideoExporter(eventChannel: EventChannel) : EventChannel.StreamHandler {
    /**
     * Future of the running transcode; replaced when exportVideo, trimAndExportVideo or
     * mergeVideos starts a transcode, and cleared by cancelExport.
     */
    private var exportingFuture: Future<Void>? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the latest event produced while no sink was attached; only one is kept, each new one
     * overwrites the last, and onListen replays it.
     */
    private var lossEventSink: Map<String, Any?>? = null
    /**
     * Last reported fraction; reset to 0.0 at the start of exportVideo and trimAndExportVideo, and
     * reused as the progress value in completion, cancel and failure events.
     */
    private var progress: Double = 0.0

    /**
     * Running sum and first-progress flag used only by exportAndMergeVideosSeq; nothing in this
     * class resets them.
     */
    var seqProgress: Double = 0.0
    var progressInit: Boolean = false

    /**
     * Attempt counter shared by exportVideo, mergeVideos and the sequential path, which pick the
     * encoder at retryTimes modulo list size. For example, with 3 AVC encoders and retryTimes 4,
     * the encoder at index 1 is used. Only exportAndMergeVideos resets it to 0.
     */
    private var retryTimes: Int = 0;
    private var retryMaxTimes: Int = 100;
    /**
     * Encoder names found by initMediaCodecStringList, kept per MIME type.
     */
    private val codecStringAVCList: ArrayList<String>;
    private val codecStringHEVCList: ArrayList<String>;


    init {
        eventChannel.setStreamHandler(this)
        this.codecStringAVCList = ArrayList<String>();
        this.codecStringHEVCList = ArrayList<String>();
    }


    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
        // deliver the last event that was sent while nobody was listening
        lossEventSink?.let {
            sink!!.success(it)
            lossEventSink = null
        }
    }

    /**
     * After a cancel, events are parked in lossEventSink until the next listen.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Exports one clip at an exact size with rotation, trims it when trim options are set, and
     * drops audio when mute is true. mediaFormat picks the encoder list: "video/hevc" uses the
     * HEVC list, and anything else, including null, uses the AVC list.
     */
    fun exportVideo(options: ExportOptions, mediaFormat: String? = null) {
        try {
            var mediaFormat = mediaFormat
            progress = 0.0

            // Codec lookup runs first. With no AVC or HEVC encoder at all, the export fails at
            // once with status 3; a device without HEVC encoders is forced onto AVC.
            initMediaCodecStringList();
            if (this.codecStringHEVCList.size == 0 && this.codecStringAVCList.size == 0) {
                sendEventSink(3, progress);
                return;
            } else if (this.codecStringHEVCList.size == 0) {
                mediaFormat = "video/avc";
            }

            // rotationCount is mapped to degrees, so 1 becomes 270. The same degree value is given
            // to both the data source and the video strategy.
            val degree = multiVideoRotationMapping(options.rotationCount.toInt())


            val dataSource = FilePathDataSource(options.source, degree)


            // With trim options, the source is wrapped in a ClipDataSource whose bounds are the
            // start and end multiplied by 1000, so a start of 1500 becomes 1500000.
            val dataSourceWrapper = when (val trimOptionsI = options.trimOptions) {
                null -> dataSource
                else -> ClipDataSource(
                    dataSource,
                    trimOptionsI.start.toLong() * 1000,
                    trimOptionsI.end.toLong() * 1000
                )
            }

            // Output is fixed at 60 frames per second. mimeType is set only when a format is
            // given; otherwise the strategy keeps its own default.
            val videoStrategy = SingleVideoStrategy.exact(
                options.size.width.toInt(),
                options.size.height.toInt(),
                degree
            ).apply {
                frameRate(60)
                if (mediaFormat != null) {
                    mimeType(mediaFormat)
                }
            }.buildSingleVideo()

            // A sample rate and channel count of -1 are passed to DefaultAudioStrategy, which in
            // that library means taking the values from the input.
            val audioStrategy = when {
                options.mute == true -> RemoveTrackStrategy()
                else -> DefaultAudioStrategy.Builder()
                    .mimeType("audio/mp4a-latm")
                    .sampleRate(-1)
                    .channels(-1)
                    .build()
            }
            // The encoding string names the concrete encoder for this attempt, indexed by
            // retryTimes.
            exportingFuture = Transcoder.into(options.destination)
                .addDataSource(dataSourceWrapper)
                .setVideoTrackStrategy(videoStrategy)
                .setAudioTrackStrategy(audioStrategy)
                .setEncodingString(
                    if (mediaFormat == "video/hevc")
                        codecStringHEVCList[retryTimes % this.codecStringHEVCList.size]
                    else
                        codecStringAVCList[retryTimes % this.codecStringAVCList.size])
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(p: Double) {
                        progress = p
                        sendEventSink(1, progress)
                    }

                    // The completion code is not inspected; completion always reports status 2
                    // with the last progress value.
                    override fun onTranscodeCompleted(code: Int) {
                        sendEventSink(2, progress)
                    }

                    // Both cancel and failure delete any partial output file before reporting.
                    override fun onTranscodeCanceled() {
                        val exportFile = File(options.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        sendEventSink(4, progress)
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        val exportFile = File(options.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        // retry with the next AVC encoder
                        if (retryTimes < retryMaxTimes) {
                            // Forcing AVC means a failed HEVC attempt never retries on HEVC.
                            // Retries stop once retryTimes reaches retryMaxTimes, which is 100,
                            // and status 3 is sent.
                            Log.d("devD", "re mergeVideos ")
                            retryTimes++;
                            exportVideo(options, "video/avc");
                        } else {
                            sendEventSink(3, progress)
                        }
                    }
                })
                .transcode()
        } catch (e: Exception) {
            // Any exception thrown while setting up the pipeline is reported as status 3 instead
            // of reaching the caller.
            sendEventSink(3, progress)
        }

    }

    // trim the video and scale it to the given size
    fun trimAndExportVideo(options: ExportOptions, mediaFormat: String? = null) {
        // Unlike exportVideo, this path does no codec lookup and sets no encoding string, and it
        // never reads or changes retryTimes.
        try {
            progress = 0.0

            val dataSource = FilePathDataSource(options.source, multiVideoRotationMapping(options.rotationCount.toInt()))

            val dataSourceWrapper = when (val trimOptionsI = options.trimOptions) {
                null -> dataSource
                else -> ClipDataSource(
                    dataSource,
                    trimOptionsI.start.toLong() * 1000,
                    trimOptionsI.end.toLong() * 1000
                )
            }

            // No rotation degree is passed to this strategy; rotation is applied only through the
            // data source.
            val videoStrategy = DefaultVideoStrategy.major(
                options.size.width.toInt(),
                options.size.height.toInt()
            ).apply {
                frameRate(60)
                if (mediaFormat != null) {
                    mimeType(mediaFormat)
                }
            }.build()

            // Audio is kept here regardless of options.mute.
            val audioStrategy = DefaultAudioStrategy.Builder()
                .mimeType("audio/mp4a-latm")
                .sampleRate(-1)
                .channels(-1)
                .build()

            exportingFuture = Transcoder.into(options.destination)
                .addDataSource(dataSourceWrapper)
                .setVideoTrackStrategy(videoStrategy)
                .setAudioTrackStrategy(audioStrategy)
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(p: Double) {
                        progress = p
                        sendEventSink(1, p)
                    }

                    override fun onTranscodeCompleted(code: Int) {
                        sendEventSink(2, progress)
                    }

                    override fun onTranscodeCanceled() {
                        val exportFile = File(options.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        sendEventSink(4, progress)
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        val exportFile = File(options.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        // retry once with the default mime type
                        if (mediaFormat == null) {
                            // The recursive call passes no mediaFormat, so a second failure lands
                            // in this branch and the chain stops after one extra attempt.
                            sendEventSink(3, progress)
                        } else {
                            trimAndExportVideo(options)
                        }
                    }
                })
                .transcode()
        } catch (e: Exception) {
            sendEventSink(3, progress)
        }
    }

    /**
     * Entry point for a list of clips. A single clip goes straight to exportVideo with the
     * requested format, while several are merged into the first option's destination. Resetting
     * retryTimes here makes each new request start from the first encoder of each list.
     */
    fun exportAndMergeVideos(options: List<ExportOptions>, mediaFormat: String) {
        Log.d("devD", "exportAndMergeVideos")
        Log.d("devD", "options.size:" + options.size);
        retryTimes = 0;
        if (options.size == 1) {
            exportVideo(options.first(), mediaFormat);
            return;
        }
        // Applies the same encoder availability rule as exportVideo: no encoders at all reports
        // status 3, and no HEVC encoder falls back to AVC.
        initMediaCodecStringList();
        if (this.codecStringHEVCList.size == 0 && this.codecStringAVCList.size == 0) {
            sendEventSink(3, progress);
            return;
        } else if (this.codecStringHEVCList.size == 0) {
            mergeVideos(options, "video/avc");
            return;
        }
        mergeVideos(options, mediaFormat);

    }

    /**
     * Older path that transcodes clips one at a time into numbered intermediate files, then calls
     * mergeVideos with the same options list.
     */
    @Deprecated("Use [mergeVideos] instead")
     private fun exportAndMergeVideosSeq(
         options: List<ExportOptions>,
         index: Int = 0,
         mediaFormat: String? = null
     ) {
        Log.d("devD", "exportAndMergeVideosSeq")

        try {
            // Each finished clip adds half its share of progress. For example, with 4 clips unit
            // is 0.25, so seqProgress grows by 0.125 per clip and reaches 0.5 after the last one.
            val unit = 1.0/options.size.toDouble();
            val option = options[index];

            val dataSourceWrapper = run {
                val degree = multiVideoRotationMapping(option.rotationCount.toInt())

                val dataSource = FilePathDataSource(option.source, degree
                )


                when (val trimOptionsI = option.trimOptions) {
                    null -> dataSource
                    else -> ClipDataSource(
                        dataSource,
                        trimOptionsI.start.toLong() * 1000,
                        trimOptionsI.end.toLong() * 1000
                    )
                }
            }

            val videoStrategy = MultiVideoStrategy.exact(
                option.size.width.toInt(),
                option.size.height.toInt(),
            ).apply {
                frameRate(60)
                if (mediaFormat != null) {
                    mimeType(mediaFormat)
                }

            }.buildMultiVideo()


            val audioStrategy = when {
                option.mute == true -> RemoveTrackStrategy()
                else -> DefaultAudioStrategy.Builder()
                    .mimeType("audio/mp4a-latm")
                    .sampleRate(-1)
                    .channels(-1)
                    .build()
            }

            // The intermediate name drops the extension and appends the index, so "/a/out.mov" at
            // index 2 becomes "/a/out_2.mp4". A destination without a dot makes substring throw,
            // which the catch reports as status 3.
            val destination = option.destination
            val dotIndex = destination.lastIndexOf(".");
            val genDestination = option.destination.substring(0, dotIndex)

            Transcoder.into(genDestination + "_" + index + ".mp4")
                .addDataSource(dataSourceWrapper)
                .setVideoTrackStrategy(videoStrategy)
                .setAudioTrackStrategy(audioStrategy)
                .setEncodingString(
                    if (mediaFormat == "video/hevc")
                        codecStringHEVCList[retryTimes % this.codecStringHEVCList.size]
                    else
                        codecStringAVCList[retryTimes % this.codecStringAVCList.size])
                .setListener(object : TranscoderListener {
                    // Only the first progress callback of the whole run emits 0.01; later
                    // callbacks send nothing until a clip completes.
                    override fun onTranscodeProgress(p: Double) {
                        if (!progressInit) {
                            sendEventSink(1, 0.01)
                        }
                        progressInit = true
                    }

                    override fun onTranscodeCompleted(code: Int) {
                        Log.d("devD", "exportAndMergeVideosSeq onTranscodeCompleted")
                        seqProgress += unit*0.5
                        // An event is sent only when seqProgress exceeds the last reported value,
                        // so reported progress never moves backwards.
                        if (seqProgress > progress) {
                            progress = seqProgress;
                            sendEventSink(1, progress)
                        }

                        // Clips are chained through completion callbacks, so each one starts only
                        // after the previous one has finished; after the last clip, mergeVideos
                        // runs with the same format.
                        if (index < options.size-1) {
                            exportAndMergeVideosSeq(options, index+1, mediaFormat)
                        }
                        else
                        {
                            mergeVideos(options, mediaFormat);
                        }
                    }

                    // Cancellation on this path neither deletes files nor sends an event.
                    override fun onTranscodeCanceled() {
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        Log.d("devD", "exportAndMergeVideosSeq onTranscodeFailed retryTimes:" + retryTimes + " " + exception.message)
                        if (retryTimes < retryMaxTimes) {
                            retryTimes++;
                            // A failed HEVC attempt restarts the whole sequence from clip 0 on
                            // AVC; any other failure retries the same clip with the next encoder.
                            if (mediaFormat == "video/hevc") {
                                exportAndMergeVideosSeq(options, 0, "video/avc");
                            }
                            else {
                                exportAndMergeVideosSeq(options, index, mediaFormat)
                            }
                        } else {
                            sendEventSink(3, progress)
                        }
                    }
                })
                .transcode()
        } catch (e: Exception) {
            sendEventSink(3, progress)
        }
    }

     /**
      * Concatenates all clips into one output. Size, mute and destination come from the first
      * option only, and each option adds one data source in list order. An empty list returns
      * without sending any event.
      */
     fun mergeVideos(options: List<ExportOptions>, mediaFormat: String? = null) {
        Log.d("devD", "mergeVideos ")

        try {
            val _firstOption = options.firstOrNull() ?: return

            val videoStrategy = MultiVideoStrategy.exact(
                _firstOption.size.width.toInt(),
                _firstOption.size.height.toInt(),
            ).apply {
                frameRate(60)
                if (mediaFormat != null) {
                    mimeType(mediaFormat)
                }
            }.buildMultiVideo()


            val audioStrategy = when {
                _firstOption.mute == true -> RemoveTrackStrategy()
                else -> DefaultAudioStrategy.Builder()
                    .mimeType("audio/mp4a-latm")
                    .sampleRate(-1)
                    .channels(-1)
                    .build()
            }

            // The builder is created and its listener attached before the loop below adds the data
            // sources; transcode starts only after all of them are added.
            val transcoder = Transcoder.into(_firstOption.destination)
                .setVideoTrackStrategy(videoStrategy)
                .setAudioTrackStrategy(audioStrategy)
                .setEncodingString(
                    if (mediaFormat == "video/hevc")
                    codecStringHEVCList[retryTimes % this.codecStringHEVCList.size]
                else
                    codecStringAVCList[retryTimes % this.codecStringAVCList.size])
                .setListener(object : TranscoderListener {
                    // p is forwarded unchanged, and progress mirrors it so that completion, cancel
                    // and failure events report the last value.
                    override fun onTranscodeProgress(p: Double) {
                        progress = 1.0 * p
                        Log.d("devD", "progress" + progress)
                        sendEventSink(1, p)
                    }

                    override fun onTranscodeCompleted(code: Int) {
                        Log.d("devD", "mergeVideos onTranscodeCompleted")
                        sendEventSink(2, progress)
                    }

                    override fun onTranscodeCanceled() {
                        val exportFile = File(_firstOption.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        sendEventSink(4, progress)
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        Log.d("devD", "mergeVideos onTranscodeFailed retryTimes:" + retryTimes + " " + exception.message)
                        val exportFile = File(_firstOption.destination)
                        if (exportFile.exists()) {
                            exportFile.delete()
                        }
                        if (retryTimes < retryMaxTimes) {
                            // Retries keep the same mediaFormat and rebuild the whole merge; only
                            // the encoder changes, cycling through the list by modulo as
                            // retryTimes grows.
                            retryTimes++;
                            Log.d("devD", "re mergeVideos ")
                                mergeVideos(
                                    options,
                                    mediaFormat
                                );
                        
                        } else {
                            sendEventSink(3, progress)
                        }
                    }
                })

            for (option in options) {
                val dataSource = FilePathDataSource(option.source, multiVideoRotationMapping(option.rotationCount.toInt()))
                val dataSourceWrapper = when (val trimOptionsI = option.trimOptions) {
                    null -> dataSource
                    else -> ClipDataSource(
                        dataSource,
                        trimOptionsI.start.toLong() * 1000,
                        trimOptionsI.end.toLong() * 1000
                    )
                }
                transcoder.addDataSource(dataSourceWrapper)
            }
            exportingFuture = transcoder.transcode()
        } catch (e: Exception) {
            sendEventSink(3, progress)
        }
    }

    /**
     * Scans the regular codecs and records the names of encoders whose first supported type is AVC
     * or HEVC; a codec's later types are not checked. The names are added to the shared lists that
     * every export path indexes with retryTimes.
     */
    fun initMediaCodecStringList() {
        val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val mediaCodecInfoList: Array<MediaCodecInfo> = mediaCodecList.codecInfos
        for (info in mediaCodecInfoList) {
            val supportedType = info.supportedTypes;
            if (supportedType[0] != null && supportedType[0].equals(MediaFormat.MIMETYPE_VIDEO_AVC) && info.isEncoder) {
                this.codecStringAVCList.add(info.name);
            }
            if (supportedType[0] != null && supportedType[0].equals(MediaFormat.MIMETYPE_VIDEO_HEVC) && info.isEncoder) {
                this.codecStringHEVCList.add(info.name);
            }

        }


    }


    /**
     * cancel(true) allows a running task to be interrupted. Clearing the field makes a repeated
     * call do nothing.
     */
    fun cancelExport() {
        exportingFuture?.cancel(true)
        exportingFuture = null
    }

   /**
    * Sends events to the Dart side as a map with "status" and "progress"; when nobody is
    * listening, the map is kept in lossEventSink instead of being dropped.
    */
   private  fun sendEventSink(status: Int, progress: Double) {
        val data = mapOf(
            "status" to status,
            "progress" to progress,
        )
        // Reading the mutable field once into a local allows the smart cast, because the property
        // could change between the null check and the call.
        val eventSinkI = eventSink
        when {
            eventSinkI != null -> {
                eventSinkI.success(data)
            }
            else -> lossEventSink = data
        }
    }

    /**
     * Maps rotationCount to degrees: 1 gives 270, 2 gives 180 and 3 gives 90. Any value outside 0
     * to 3, such as 4 or -1, gives 0.
     */
    fun multiVideoRotationMapping (rotationCount: Int): Int {
        return when (rotationCount) {
            0 -> 0
            1 -> 270
            2 -> 180
            3 -> 90
            else -> 0
        }
    }

}
