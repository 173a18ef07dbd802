/*
 * Writes flat zip archives and extracts archives to disk. Every unzip overload ends in the
 * five-argument form, which maps each entry name to a File and may let an EntryHandler consume the
 * entry stream. Entries not consumed are copied to disk, and progress is estimated from how much
 * of the underlying stream has been used. A failure in one entry is printed and that entry skipped
 * instead of ending the extraction.
 */
package com.talrato.app.util;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.function.Consumer;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";
    
    public static interface EntryHandler {
        /**
         * Return true when the handler has consumed the entry itself, so no file is written for
         * it; closing the stream would end the whole extraction.
         */
        boolean onEntryHandled(String zipEntryName, InputStream is) throws Exception;
    }

    public static List<File> unzip(File zipFile, final File targetDir) throws IOException {
        // The FileInputStream opened here is closed along with the ZipInputStream in the main
        // unzip. The handler always declines, so every entry goes to disk, but files that already
        // exist are kept.
        return unzip(new FileInputStream(zipFile), (zipEntryName) -> newFile(targetDir, zipEntryName), (entryName, entryStream) -> false, false, null);
    }

    private static File newFile(File targetDir, String entryName) {
        // Names are split on both slash and backslash, and any ".." segment throws: "a/../b" is
        // rejected while "a..b" passes.
        for (String segment : entryName.split("[/\\\\]")) {
            if (segment.equals("..")) throw new IllegalArgumentException("Invalid zip entry: " + entryName);
        }
        return new File(targetDir, entryName);
    }

    public static void zip(File zipFile, File... files) throws IOException {
        zip(zipFile, Arrays.asList(files));
    }

    public static List<File> unzip(File zipFile, final File targetDir, Consumer<Integer> progressNotifier) throws IOException {
        return unzip(new FileInputStream(zipFile), (zipEntryName) -> newFile(targetDir, zipEntryName), (entryName, entryStream) -> false, false, progressNotifier);
    }
    
    public static void zip(File zipFile, List<File> files) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // Only the file name is stored, so two files with the same name from different
                // folders give a duplicate entry, which ZipOutputStream rejects with a
                // ZipException.
                zos.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream fis = new FileInputStream(file);
                try {
                    ByteStreams.copy(fis, zos);
                    zos.flush();
                    zos.closeEntry();
                } finally {
                    fis.close();
                }
            }
        }
    }

    public static List<File> unzip(InputStream is, File targetDir, boolean fOverwrite, Consumer<Integer> progressNotifier) throws IOException {
        return unzip(is, (zipEntryName) -> newFile(targetDir, zipEntryName), (entryName, entryStream) -> false, fOverwrite, progressNotifier);
    }
    
    public static List<File> unzip(InputStream in, final Function<String, File> mapper, EntryHandler handler, boolean fOverwrite, Consumer<Integer> progressNotifier) throws IOException {
        List<File> unzippedFiles = Lists.newArrayList();
        
        try (ZipInputStream zis  = new ZipInputStream(in)) {
            // On a FileInputStream, available() is roughly the bytes left. A stream reporting 0
            // makes totalSize 0, and no progress is reported.
            long oldAvailableSize = in.available();
            long totalSize = oldAvailableSize;
            int progress = 0;
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                long availableSize = in.available();
                // oldAvailableSize is never reassigned, so incrementSize counts all bytes used
                // since the start, not only those of this entry.
                long incrementSize = oldAvailableSize - availableSize;
                String entryName = entry.getName();
                // A double underscore anywhere in the path skips the entry entirely, without a
                // listing or a progress update.
                if (entryName.contains("__")) continue;
                
            	try {
	                // The mapper may throw, for example on a ".." segment, and the catch below
	                // then skips the entry.
	                File targetFile = mapper.apply(entryName);
	                ConsoleLog.d(TAG, " - inflating " + entry.getName() + " { current: " + availableSize + ", compressed: " + entry.getCompressedSize() + ", increment: " + incrementSize + ", total: " + totalSize + " }");
	                if (entry.isDirectory()) {
	                    // Directory entries are created on disk but not added to the returned
	                    // list.
	                    if (!targetFile.exists()) targetFile.mkdirs();
	                    continue;
	                }
	                
	                // existing files are kept unless overwriting is requested
	                if (!targetFile.exists() || fOverwrite) {
	                    File targetFolder = targetFile.getParentFile();
	                    if (targetFolder != null && !targetFolder.exists()) targetFolder.mkdirs();
	                    
	                    // A handler that reads part of the stream and then returns false leaves
	                    // only the rest of the entry for the file.
	                    if (handler == null || !handler.onEntryHandled(entryName, zis)) {
	                        FileOutputStream fos = new FileOutputStream(targetFile);
	                        try {
	                            ByteStreams.copy(zis, fos);
	                            fos.flush();
	                        } finally {
	                            fos.close();
	                        }
	                    }
	                }
	                
	                if (progressNotifier != null && totalSize > 0) {
	                    // For example, a total of 1000 with 300 used and a compressed size of 200
	                    // gives 50. getCompressedSize is -1 when the size is unknown.
	                    progress = (int)((incrementSize + entry.getCompressedSize()) * 100 / totalSize);
	                    progressNotifier.accept(progress);
	                }
	                // Files kept because they already existed, and entries consumed by the
	                // handler, are still listed.
	                unzippedFiles.add(targetFile);
            	} catch (Exception e) { 
            		// Any exception in one entry, IO errors included, is printed, and extraction
            		// goes on with the next entry.
            		e.printStackTrace();
            	} finally {
            	    // closeEntry skips any unread bytes so that getNextEntry starts at the
            	    // following entry.
            	    zis.closeEntry();
            	}
                
            }
            
            if (progressNotifier != null) {
                // A final 100 is sent only when the last reported value was between 1 and 99;
                // nothing is sent if no progress was ever reported.
                if (progress > 0 && progress < 100) progressNotifier.accept(100);
            }
            
        }
        return unzippedFiles;
        
    }

}
