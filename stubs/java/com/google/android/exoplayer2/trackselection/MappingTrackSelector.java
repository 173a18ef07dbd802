// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): maps the current item's tracks to a video and an audio renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class MappingTrackSelector {
    private MappedTrackInfo current;

    /** Stand-in internal: the player sets the current item's formats (either may be null). */
    public void setTracks(Format video, Format audio) {
        current = new MappedTrackInfo(new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO}, new TrackGroupArray[]{
                video == null ? new TrackGroupArray() : new TrackGroupArray(new TrackGroup(video)),
                audio == null ? new TrackGroupArray() : new TrackGroupArray(new TrackGroup(audio))});
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() { return current; }

    public static final class MappedTrackInfo {
        private final int[] rendererTypes;
        private final TrackGroupArray[] groups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] groups) {
            this.rendererTypes = rendererTypes;
            this.groups = groups;
        }

        public int getRendererCount() { return rendererTypes.length; }

        public int getRendererType(int rendererIndex) { return rendererTypes[rendererIndex]; }

        public TrackGroupArray getTrackGroups(int rendererIndex) { return groups[rendererIndex]; }
    }
}
