/*
 * Answers device questions from the platform Build constants and the camera count. Each API-level
 * check goes through isCompatible, which compares SDK_INT with a minimum level. The model checks
 * compare Build.MODEL, and in one case Build.MANUFACTURER, with exact, case-sensitive strings. A
 * small boolean comparator sits alongside them.
 */
package com.talrato.app.util;

import android.os.Build;

public final class Compatibility {
    
    /**
     * The private constructor leaves only the static members usable.
     */
    private Compatibility() { }
    
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
    
    public static boolean isCompatible(int apiLevel) {
        // True when the running level equals or exceeds apiLevel; a level-24 device passes
        // isCompatible(23) and isCompatible(24) but fails isCompatible(25).
        return android.os.Build.VERSION.SDK_INT >= apiLevel;
    }
    
    public static boolean isCompatibleWithLollipop() {
        return isCompatible(Build.VERSION_CODES.LOLLIPOP);
    }
    
    public static boolean isCompatibleWithM() {
        return isCompatible(Build.VERSION_CODES.M);
    }

    public static boolean isCompatibleWithN() {
        return isCompatible(Build.VERSION_CODES.N);
    }

    /** Whether the device applies a video's rotation itself when decoding frames (API 17+, the rotation metadata). */
    public static boolean isRotationSupported() {
        return isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isHuaweiHonor() {
        return Build.MODEL.equals("H60-L04");
    }
    
    public static boolean isNexus5X() {
        return Build.MODEL.equals("Nexus 5X");
    }
    
    public static boolean isNexus7() {
        return Build.MODEL.equals("Nexus 7");
    }
    
    public static boolean isSamSungSMT800() {
        // Both strings must match exactly, so a manufacturer reported as "Samsung" with a capital
        // letter would not match.
        return Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-T800");
    }
    
    public static int compare(boolean x, boolean y) {
        // Orders false before true: compare(true, false) gives 1, compare(false, true) gives -1,
        // and equal values give 0.
        if (x == y) return 0;
        return x ? 1 : -1;
    }
    

    /** Whether the device has fewer than two cameras (no front/back switch). */
    public static boolean isSingleCamera() {
        return android.hardware.Camera.getNumberOfCameras() < 2;
    }
}
