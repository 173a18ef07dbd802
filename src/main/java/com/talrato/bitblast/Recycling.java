/*
 * Contract for images whose cache and display references are counted, so they can be released once
 * unused.
 */
package com.talrato.bitblast;

public interface Recycling {
    boolean isValid();
    boolean isBeingDisplayed();
    boolean isReferencedByCache();
    int getByteCount();

    void setCached(boolean cached);

    void setDisplayed(boolean displayed);

    void setDisplayed(boolean displayed, boolean withRecycle);
}
