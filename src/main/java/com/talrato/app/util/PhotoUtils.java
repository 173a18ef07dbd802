/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation in
 * degrees. The path and File overloads both go through getOrientation and end in the int mapping.
 */
package com.talrato.app.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class PhotoUtils {
    
    public static int getOrientation(File file) throws IOException {
        // A file without the tag reads as ORIENTATION_NORMAL, so it gives 0 degrees.
        return new ExifInterface(file.getAbsolutePath()).getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public static int getRotationDegree(String path) throws IOException {
        return getRotationDegree(new File(path));
    }
    
    public static int getRotationDegree(File file) throws IOException {
        return getRotationDegree(getOrientation(file));
    }
    
    public static int getRotationDegree(int orientation) {
        int degree = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:  degree = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
            // Flip and transpose orientations, normal, and unknown values all map to 0.
            default: break;
        }
        return degree;
    }

}
