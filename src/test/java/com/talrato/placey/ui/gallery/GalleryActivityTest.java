/*
 * Tests GalleryActivity and NewGalleryActivity against a MediaStore the test fills itself.
 * MediaStoreRows is registered under MediaStore.AUTHORITY and answers queries from a static list.
 * The picture helper, or a test directly, adds rows to that list through the content resolver.
 * Each test registers the provider and grants READ_EXTERNAL_STORAGE before it inserts rows or
 * builds the activity. It then polls the grid until rows arrive, lays the grid out so view holders
 * exist, and clicks one to check the result. The static rows are cleared after every test, along
 * with the Backend locks.
 */
package com.talrato.placey.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.gallery.model.GalleryItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery (GalleryActivity.createIntent) lists the pictures in MediaStore by folder and returns the one picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's MediaStore as the test fills it: rows answered by _id when one is asked for. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static, so rows inserted through the resolver are shared by every provider instance; the
         * list outlives a test, hence the clear in tearDown.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The selection string is ignored and only args[0] is matched, against _id. Projection
         * columns are copied by name, and a column a row lacks comes back as null. An order ending
         * in "DESC" sorts by DATE_ADDED, newest first; any other order keeps insertion order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            List<ContentValues> sorted = new ArrayList<>(rows);
            // For example, rows with ids 11 and 12 from picture have DATE_ADDED 1_700_000_011 and
            // 1_700_000_012, so the row with id 12 comes first.
            if (order != null && order.endsWith("DESC"))  // newest first, as the gallery asks
                sorted.sort((a, b) -> Long.compare(b.getAsLong(MediaStore.MediaColumns.DATE_ADDED), a.getAsLong(MediaStore.MediaColumns.DATE_ADDED)));
            for (ContentValues row : sorted) {
                // When an id is asked for, every row whose _id string differs is skipped, so only
                // rows with that id are returned.
                if (args != null && !args[0].equals(row.getAsString(MediaStore.MediaColumns._ID))) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }
        /**
         * The uri passed in is returned as is, not a uri for the new row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void tearDown() { MediaStoreRows.rows.clear(); Backend.releaseLocks(); }

    /**
     * Writes a four-byte file under the app's files folder; its first three bytes are the JPEG
     * start marker. The helper then adds a matching image row. DATE_ADDED is a base plus the id,
     * so a larger id makes a newer picture.
     */
    private static File picture(String folder, String name, long id) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns._ID, id);
        row.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        row.put(MediaStore.Files.FileColumns.DATE_ADDED, 1_700_000_000L + id);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Files.FileColumns.TITLE, name);
        // The Files uri belongs to MediaStore.AUTHORITY, so this insert only reaches
        // MediaStoreRows once setupContentProvider has run.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        return file;
    }

    @Test
    public void aPictureInMediaStoreIsListedAndReturnedWhenPicked() throws Exception {
        // Must run before picture, or the inserts find no provider.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picture("Camera", "harbour.jpg", 11);
        File lighthouse = picture("Trips", "lighthouse.jpg", 12);
        Intent intent = GalleryActivity.createIntent(RuntimeEnvironment.getApplication(), "image/jpeg", false);

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(com.talrato.placey.R.id.recyclerView);
        android.widget.Spinner folders = activity.findViewById(com.talrato.placey.R.id.navSpinner);
        PageHost.waitFor(() -> folders.getAdapter().getCount() == 3 ? true : null);  // all, Camera, Trips
        int all = 0;
        while (!String.valueOf(folders.getAdapter().getItem(all)).endsWith("(Photobox)")) all++;
        // The listener is called directly, with the same index as position and id.
        folders.getOnItemSelectedListener().onItemSelected(folders, null, all, all);  // the user picks the folder of everything
        PageHost.waitFor(() -> grid.getAdapter().getItemCount() > 0 ? true : null);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Without a measure and a layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // Lighthouse, with id 12, has the later DATE_ADDED, so it is at position 0.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();  // newest first

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked item comes back Parceler-wrapped under "data".
        GalleryItem picked = Parcels.unwrap(shadowOf(activity).getResultIntent().getParcelableExtra("data"));
        assertEquals(lighthouse.getPath(), picked.path);
    }

    @Test
    public void aPictureStillBeingWrittenIsLeftOutOfTheListButKeptOnTheDevice() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File harbour = picture("Camera", "harbour.jpg", 31);
        File pending = picture("Camera", "pending.jpg", 32);
        // Emptied after its row was added, so MediaStore still lists it.
        Files.write(pending.toPath(), new byte[0]);  // listed by MediaStore, its bytes not written yet
        Intent intent = GalleryActivity.createIntent(RuntimeEnvironment.getApplication(), "image/jpeg, image/png", false);  // as the avatar page opens it

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(com.talrato.placey.R.id.recyclerView);
        PageHost.waitFor(() -> grid.getAdapter().getItemCount() > 0 ? true : null);
        // Only harbour is listed, and the check that follows shows the empty file is not deleted.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(harbour.getPath(), ((GalleryActivity.GalleryAdapter) grid.getAdapter()).getItem(0).path);
        assertTrue(pending.exists());
    }

    @Test
    public void aClipLongEnoughIsReturnedByTheCapturesGallery() throws Exception {
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Camera/pier.mp4");
        clip.getParentFile().mkdirs();
        // ffmpeg must be on the path; it renders a 4-second 320x240 test pattern at 25 frames per
        // second as an mp4.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", clip.getPath()).redirectErrorStream(true).start();
        // A non-zero exit fails the test here, before any row is added.
        assertEquals(0, p.waitFor());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns._ID, 21L);
        row.put(MediaStore.Files.FileColumns.DATA, clip.getPath());
        row.put(MediaStore.Files.FileColumns.DATE_ADDED, 1_700_000_021L);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        row.put(MediaStore.Files.FileColumns.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Files.FileColumns.TITLE, "pier");
        // 4000 ms matches the 4 seconds the clip was rendered with.
        row.put(MediaStore.Files.FileColumns.DURATION, 4000L);  // what the device's media scanner measured
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        Intent intent = NewGalleryActivity.buildIntent(RuntimeEnvironment.getApplication(), "video/mp4", true, "home");  // as the capture screen opens it

        NewGalleryActivity activity = Robolectric.buildActivity(NewGalleryActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(com.talrato.placey.R.id.recyclerView);
        // waitFor hands back the lambda's first non-null value, here the clip's position in the
        // adapter.
        int position = PageHost.waitFor(() -> {
            com.talrato.placey.ui.gallery.adapter.NewGalleryAdapter adapter = (com.talrato.placey.ui.gallery.adapter.NewGalleryAdapter) grid.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) if (clip.getPath().equals(adapter.getItem(i).path)) return i;
            return null;
        });
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // Scrolling and then laying out again binds a holder for a position that may lie past the
        // first screen.
        grid.scrollToPosition(position);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();

        // Finishing is polled rather than asserted straight after the click.
        PageHost.waitFor(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
