package com.talrato.bitblast;

/**
 * Describes an exception that occurred during an image download.
 */

public class ImageDownloadException extends RuntimeException {
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    public int errorCode;
    public ImageDownloadException() {

    }
    public ImageDownloadException(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }
}
