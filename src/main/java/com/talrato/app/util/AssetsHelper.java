/*
 * Copies and reads files bundled in the app's assets through Okio buffers. copy streams one asset
 * into a file, creating it first and declining to replace an existing file unless overwrite is
 * set. copyDatabase uses copy to put an asset of the same name at the platform's database path.
 * read and readLines return an asset's UTF-8 text whole or line by line.
 */
package com.talrato.app.util;

import android.content.Context;

import com.talrato.app.base.ConsoleLog;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class AssetsHelper {

    private final static String TAG = "AssetsHelper";

    public static boolean copy(Context context, String filename, File output, boolean overwrite) {
        ConsoleLog.wtf(TAG, "copy " + filename + " to " + output);

        if (!output.exists()) {
            try {
                // create the empty output file before writing into it
                output.createNewFile();
            } catch (IOException e) {
                ConsoleLog.captureException(e);
                return false;
            }
        } else if (!overwrite)
            return false;

        // Okio.sink(File) truncates the target, so an older, longer file leaves no trailing bytes;
        // both streams close when the block ends.
        try (BufferedSource source = Okio.buffer(Okio.source(context.getAssets().open(filename))); BufferedSink sink = Okio.buffer(Okio.sink(output))) {
            sink.writeAll(source);
            return true;
        } catch (IOException e) {
            ConsoleLog.captureException(e);
            return false;
        }
    }

    public static void copyDatabase(Context context, String db, boolean overwrite) {
        File dbPath = context.getDatabasePath(db);
        if (!dbPath.exists() || overwrite) {
            dbPath.getParentFile().mkdirs();
            // Deletes a leftover SQLite write-ahead log so it is not applied to the freshly copied
            // database.
            File walPath = new File(dbPath.getParentFile(), db + "-wal");
            if (walPath.exists())
                walPath.delete();
            copy(context, db, dbPath, overwrite);
        }
    }

    public static String read(Context context, String assetFile) {
        try (BufferedSource in = Okio.buffer(Okio.source(context.getAssets().open(assetFile)))) {
            return in.readUtf8();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable asset and an empty one both yield "".
        return "";
    }

    public static List<String> readLines(Context context, String assetFile) {
        List<String> lines = Lists.newArrayList();
        try (BufferedSource in = Okio.buffer(Okio.source(context.getAssets().open(assetFile)))) {
            String line;
            // readUtf8Line returns null only at end of input, so a final line without a newline is
            // still added.
            while ((line = in.readUtf8Line()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException this holds the lines read before the failure.
        return lines;
    }

}
