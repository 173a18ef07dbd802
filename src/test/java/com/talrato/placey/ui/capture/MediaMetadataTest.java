/*
 * Checks that MediaMetadata survives the two ways the capture flow stores it: Parceler wrapping
 * into an Android Parcel, and a JSON file saved next to the clip and loaded back from the clip's
 * path. One builder, sample, fills every field the checks read. Each test reads back a fresh copy
 * and compares its values. The last test writes two objects into one Parcel through the
 * MediaMetadata$$Parcelable and TrimmingRange adapters, and checks that an object referenced twice
 * comes back as a single instance.
 */
package com.talrato.placey.ui.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/**
 * The capture result as CaptureActivity hands it on: metadata wrapped for the result intent and
 * read back by the publish page, and the metadata file kept beside a recorded clip.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataTest {

  /**
   * The range 2000 to 7000 gives a duration of 5000, which the parcel test checks through
   * duration(). The rectangle and the rotation are not defaults, so a field dropped in transit
   * fails its assertion.
   */
  private static MediaMetadata sample(String path) {
    MediaMetadata metadata = new MediaMetadata("camera", path);
    metadata.location = new LatLng(25.03, 121.56);
    metadata.range.start = 2000;
    metadata.range.end = 7000;
    metadata.result = new Rect(0, 100, 640, 420);
    metadata.playerRotation = 90;
    return metadata;
  }

  @Test
  public void resultTravelsThroughAParcel() {
    Parcelable wrapped = Parcels.wrap(sample("/sdcard/DCIM/clip.mp4"));
    Parcel parcel = Parcel.obtain();
    wrapped.writeToParcel(parcel, 0);
    // Writing leaves the parcel's position at its end. It must be rewound to 0 before
    // createFromParcel can read the same bytes back.
    parcel.setDataPosition(0);
    MediaMetadata read = Parcels.unwrap(MediaMetadata$$Parcelable.CREATOR.createFromParcel(parcel));
    parcel.recycle();

    assertEquals("camera", read.provider);
    assertEquals("/sdcard/DCIM/clip.mp4", read.path);
    assertEquals(5000, read.duration());
    assertEquals(new Rect(0, 100, 640, 420), read.result);
    assertEquals(Integer.valueOf(90), read.playerRotation);
    assertEquals(25.03, read.location.latitude, 1e-9);
    assertEquals(121.56, read.location.longitude, 1e-9);
  }

  @Test
  public void savedMetadataLoadsBackFromBesideTheClip() throws Exception {
    File dir = Files.createTempDirectory("capture").toFile();
    File clip = new File(dir, "clip.mp4");
    sample(clip.getPath()).save();

    // The metadata file sits in the clip's directory, named after the clip with _metadata.json:
    // clip.mp4 gives clip_metadata.json.
    assertEquals(new File(dir, "clip_metadata.json"), MediaMetadata.getMetadataFile(clip.getPath()));
    MediaMetadata loaded = MediaMetadata.load(clip.getPath());
    assertEquals(clip.getPath(), loaded.path);
    assertEquals(2000, loaded.range.start);
    assertEquals(new Rect(0, 100, 640, 420), loaded.result);
  }

  @Test
  public void missingMetadataFileLoadsAsNull() throws Exception {
    File dir = Files.createTempDirectory("capture").toFile();
    // No file was ever saved for none.mp4, so load must answer null rather than throw.
    assertNull(MediaMetadata.load(new File(dir, "none.mp4").getPath()));
  }

  @Test
  public void sharedRangeIsReadBackOnce() {
    MediaMetadata.TrimmingRange range = new MediaMetadata.TrimmingRange();
    range.end = 3000;
    MediaMetadata first = sample("/a.mp4");
    first.range = range;
    Parcel parcel = Parcel.obtain();
    // One IdentityCollection spans both writes, so the second write of range can refer to the
    // entry made when it was written as first's field.
    org.parceler.IdentityCollection written = new org.parceler.IdentityCollection();
    MediaMetadata$$Parcelable.write(first, parcel, 0, written);
    MediaMetadata$TrimmingRange$$Parcelable.write(range, parcel, 0, written);
    parcel.setDataPosition(0);
    // Reading also shares one collection, so the second read can hand back the instance already
    // built for back.range. assertSame checks identity, not equality.
    org.parceler.IdentityCollection read = new org.parceler.IdentityCollection();
    MediaMetadata back = MediaMetadata$$Parcelable.read(parcel, read);
    MediaMetadata.TrimmingRange again = MediaMetadata$TrimmingRange$$Parcelable.read(parcel, read);
    parcel.recycle();
    assertSame(back.range, again);
  }
}
