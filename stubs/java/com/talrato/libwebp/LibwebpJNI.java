// Stand-in for the app's libwebp JNI library (native code, not served): WebPEncode hands the frames on to
// the img2webp binary that com.sksamuel.scrimage:scrimage-webp ships for Linux x86-64 and aarch64.
package com.talrato.libwebp;

import com.sksamuel.scrimage.webp.Img2WebpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class LibwebpJNI {

    private LibwebpJNI() { }

    /**
     * Encodes the frame files (names inside folder {@code path}, in order) into one WebP at {@code outputFile},
     * each frame shown {@code frameDurationMs} ms, lossy at {@code quality}; {@code optionStatic} != 0 keeps only
     * the first frame. Returns 1 when the file was written, 0 when there was nothing to encode or encoding failed.
     */
    public static int WebPEncode(String outputFile, int frameDurationMs, int optionStatic, int quality,
                                 String path, String[] frameFiles) {
        if (frameFiles == null || frameFiles.length == 0) return 0;
        List<Path> frames = new ArrayList<>();
        for (String name : frameFiles) {
            frames.add(Paths.get(path, name));
            if (optionStatic != 0) break;
        }
        try {
            new Img2WebpHandler().convert(frames, Paths.get(outputFile), frameDurationMs, 0, quality, -1, false);
            return 1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
