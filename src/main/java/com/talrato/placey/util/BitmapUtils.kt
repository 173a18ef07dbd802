/*
 * Stateless bitmap helpers for the app's image and video work: grabbing a video frame, decoding
 * files (full, bounds-only, sampled or scaled), cropping, scaling, rotating, blurring, brightening
 * and writing bitmaps to disk. Most methods return a new Bitmap and leave their input as it is,
 * though processBitmap can hand back its input unchanged. decodeSampledBitmap reads the size
 * through getImageBounds before decoding, and decodeScaledBitmap builds on it. blurBitmap runs the
 * private boxBlur twice, once per axis. The frame grabber and saveBitmap turn failures into null
 * or false, while save and saveToFile let IOException reach the caller.
 */
package com.talrato.placey.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import java.io.FileOutputStream

object BitmapUtils {

    /**
     * Grabs the sync frame closest to startTrimPos milliseconds; the retriever takes microseconds,
     * so 1500 ms becomes 1,500,000. Any failure, including a bad path, gives null. The retriever
     * is released on both paths, and runCatching keeps a failing release from escaping the catch.
     */
    @JvmStatic
    fun getVideoFrame(videoPath: String, startTrimPos: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            val bitmap = retriever.getFrameAtTime((startTrimPos * 1000).toLong())
            retriever.release()
            bitmap
        } catch (ignored: Exception) {
            runCatching { retriever.release() }
            null
        }
    }

    @JvmStatic
    fun getImage(imagePath: String): Bitmap {
        return BitmapFactory.decodeFile(imagePath)
    }

    /**
     * Cuts the largest centred region with the output's aspect ratio, without scaling; callers
     * scale afterwards. For a 1920x1080 bitmap and 720x1280 output the ratio is 0.5625 and the
     * bitmap is wider, so sx = (1920 - 607.5) / 2 = 656 and the region is 607x1080.
     */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap, outputWidth: Int, outputHeight: Int): Bitmap {
        val aspectRatio = outputWidth / outputHeight.toFloat()
        val isWider = bitmap.width / bitmap.height.toFloat() > aspectRatio

        val sx = if (isWider) {
            (bitmap.width - bitmap.height * aspectRatio) / 2
        } else 0f

        // Taller case: a 1080x1920 bitmap cropped to a square gives sy = (1920 - 1080) / 2 = 420
        // and a 1080x1080 region.
        val sy = if (!isWider) {
            (bitmap.height - bitmap.width / aspectRatio) / 2
        } else 0f

        return Bitmap.createBitmap(
            bitmap, sx.toInt(), sy.toInt(),
            if (isWider) (bitmap.height * aspectRatio).toInt() else bitmap.width,
            if (isWider) bitmap.height else (bitmap.width / aspectRatio).toInt()
        )
    }

    /**
     * Cuts an explicit rectangle; each Double is truncated toward zero, and createBitmap rejects a
     * rectangle that reaches outside the bitmap.
     */
    @JvmStatic
    fun cropBitmap(
        bitmap: Bitmap,
        left: Double,
        top: Double,
        width: Double,
        height: Double
    ): Bitmap {
        return Bitmap.createBitmap(
            bitmap, left.toInt(), top.toInt(),
            width.toInt(), height.toInt()
        )
    }

    /**
     * filter = false gives nearest-neighbour sampling, faster but blockier than the filtered
     * scaling used by decodeScaledBitmap and processBitmap.
     */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, outputWidth: Int, outputHeight: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, false)
    }

    /**
     * Rotates by the given degrees through a matrix; createBitmap sizes the result to hold the
     * rotated content, so 90 degrees turns a 1920x1080 bitmap into 1080x1920.
     */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, rotate: Float): Bitmap {
        val matrix = Matrix()
        matrix.setRotate(rotate, bitmap.width / 2f, bitmap.width / 2f)
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }

    /**
     * Writes a JPEG at quality 90; any exception is printed and reported as false, so callers only
     * learn whether the write worked.
     */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, targetPath: String): Boolean {
        return try {
            FileOutputStream(File(targetPath)).use { fileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** Draws a view into a new bitmap of the given size, laying it out at that size first when asked. */
    @JvmStatic
    fun createBitmapFromView(view: View, width: Int, height: Int, layout: Boolean): Bitmap {
        if (layout) {
            view.layout(0, 0, width, height)
        }
        // The new bitmap starts fully transparent, so parts of the view that draw nothing stay
        // transparent.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Unlike saveBitmap, errors reach the caller; use closes the stream even when compress throws.
     * quality defaults to 100, which PNG ignores.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun save(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat, quality: Int = 100) {
        FileOutputStream(file).use { bitmap.compress(format, quality, it) }
    }

    /** The image's width and height, read without decoding its pixels. */
    @JvmStatic
    fun getImageBounds(path: String): Rect {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options)
        return Rect(0, 0, options.outWidth, options.outHeight)
    }

    /** The image decoded at the largest power-of-two reduction that stays at least reqWidth x reqHeight. */
    @JvmStatic
    fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = getImageBounds(path)
        var sampleSize = 1
        // Doubles the sample size while halving once more would still meet both requested sides.
        // For 4000x3000 and 1000x700: 2 gives 2000x1500, 4 gives 1000x750, 8 would give 500 wide,
        // so 4 is used.
        while (bounds.width() / (sampleSize * 2) >= reqWidth && bounds.height() / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        // A sample size of 4 keeps every fourth pixel in each direction, so the decoded bitmap
        // needs about a sixteenth of the memory.
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    /** The image decoded and scaled to exactly width x height. */
    @JvmStatic
    fun decodeScaledBitmap(path: String, width: Int, height: Int): Bitmap? =
        decodeSampledBitmap(path, width, height)?.let { Bitmap.createScaledBitmap(it, width, height, true) }

    /** A blurred copy of the bitmap: a box blur of the given radius in pixels, across then down. */
    @JvmStatic
    fun blurBitmap(resources: Resources, bitmap: Bitmap, radius: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val across = IntArray(pixels.size)
        // First pass runs along each row: length is the width, there are height lines, neighbours
        // are 1 apart and rows start width apart.
        boxBlur(pixels, across, width, height, radius, 1, width)
        // Second pass swaps the roles so it runs down each column, reading the row-blurred values
        // and writing back into pixels, whose original values are no longer needed.
        boxBlur(across, pixels, height, width, radius, width, 1)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Averages each pixel with its neighbours within radius along one axis (step), line by line. */
    private fun boxBlur(from: IntArray, to: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        // from and to must be separate arrays; averaging in place would feed already-blurred
        // values into later pixels of the same line.
        for (line in 0 until lines) {
            val start = line * lineStep
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                var count = 0
                // The window is clipped at the line ends, so edge pixels average fewer neighbours:
                // with radius 2, index 0 averages indices 0 to 2 (count 3) while middle pixels
                // average 5.
                for (j in maxOf(0, i - radius)..minOf(length - 1, i + radius)) {
                    val color = from[start + j * step]
                    // ushr keeps alpha unsigned; shr would sign-extend colours whose alpha is 128
                    // or more into negative values.
                    a += color ushr 24
                    r += color shr 16 and 0xFF
                    g += color shr 8 and 0xFF
                    b += color and 0xFF
                    count++
                }
                // Integer division truncates each channel average, e.g. red values 10, 11 and 11
                // give 32 / 3 = 10.
                to[start + i * step] = (a / count shl 24) or (r / count shl 16) or (g / count shl 8) or (b / count)
            }
        }
    }

    /** A new bitmap with brightness (-0.25..0.25) added to each colour channel; src is untouched. */
    @JvmStatic
    fun adjustBrightness(src: Bitmap, brightness: Float): Bitmap {
        // The offset is in 0..255 channel units: brightness 0.1 adds 25.5 to red, green and blue,
        // and the ColorMatrix clamps results into range; alpha gets no offset.
        val offset = brightness * 255f
        val matrix = android.graphics.ColorMatrix(floatArrayOf(
                1f, 0f, 0f, 0f, offset,
                0f, 1f, 0f, 0f, offset,
                0f, 0f, 1f, 0f, offset,
                0f, 0f, 0f, 1f, 0f))
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val paint = android.graphics.Paint()
        paint.colorFilter = android.graphics.ColorMatrixColorFilter(matrix)
        Canvas(out).drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /** Writes the bitmap as a PNG to a new file of the app's temp folder. */
    @JvmStatic
    @Throws(IOException::class)
    fun saveToFile(bmp: Bitmap): File {
        val file = com.talrato.placey.base.FileSystem.createTempFile("png")
        save(bmp, file, Bitmap.CompressFormat.PNG)
        return file
    }

    /** The face picture made ready for the face editor: scaled down to fit 1024 px on its longer side. */
    @JvmStatic
    fun processBitmap(bmp: Bitmap): Bitmap {
        val longer = maxOf(bmp.width, bmp.height)
        // A bitmap already within 1024 px is returned as the same instance, not a copy. Otherwise
        // 3000x2000 gives scale 0.3413 and a 1024x683 result.
        if (longer <= 1024) return bmp
        val scale = 1024f / longer
        return Bitmap.createScaledBitmap(bmp, Math.round(bmp.width * scale), Math.round(bmp.height * scale), true)
    }

    /** The face detector the avatar camera page uses: no tracking, every landmark; the caller checks isOperational(). */
    @JvmStatic
    fun createFaceDetector(context: android.content.Context): com.google.android.gms.vision.face.FaceDetector =
        com.google.android.gms.vision.face.FaceDetector.Builder(context).setTrackingEnabled(false)
            .setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS).build()
}
