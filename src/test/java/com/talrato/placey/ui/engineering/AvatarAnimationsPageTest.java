/*
 * Drives the engineering animations page inside PageHost against a local Backend. The test types
 * animation ids, clicks export, and expects the page to move on to AvatarPreviewPage with one
 * preview row per animation that exported. setUp resets the shared avatar manager and exporter,
 * installs a user in UserConfig, writes the face file and plays the export scene. tearDown clears
 * the scene and resets both again before closing PageHost and stopping the backend. The Config
 * annotation swaps in AvatarExporterTest's native key shadow and instruments the AppNativeLib
 * package.
 */
package com.talrato.placey.ui.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.io.Files;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.avatar.AvatarExporterTest;
import com.talrato.placey.service.avatar.AvatarManager;
import com.talrato.placey.service.avatar.AvatarManagerTest;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The engineering page that exports chosen animations of the avatar as WebPs and previews them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvatarExporterTest.ShadowNativeKeys.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class AvatarAnimationsPageTest {

    /**
     * A fresh Backend for each test, stopped in tearDown.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        Context context = RuntimeEnvironment.getApplication();
        // Manager and exporter are reset before the user and face file are set, so nothing from an
        // earlier test is reused.
        AvatarManagerTest.resetManager();
        AvatarExporterTest.resetExporter();
        User me = new User();
        me.id = "engineer";
        me.uid = "engineer";
        UserConfig.INSTANCE.setUser(me);
        // Three bytes are written to the manager's face file so that the file exists before any
        // export runs.
        Files.write(new byte[]{1, 2, 3}, AvatarManager.Companion.getInstance(context).getFaceFile());
        // The export scene is played before any page opens; tearDown sets the scene back to null.
        AvatarExporterTest.playExportScene();
    }

    @After
    public void tearDown() {
        UnityPlayer.setScene(null);
        AvatarManagerTest.resetManager();
        AvatarExporterTest.resetExporter();
        PageHost.close();
        backend.stop();
    }

    @Test
    public void exportsTheAnimationsAskedForAndPreviewsThem() throws Exception {
        PageHost host = PageHost.open();
        host.host.startFragment(new AvatarAnimationsPage());
        AvatarAnimationsPage page = host.page(AvatarAnimationsPage.class);
        // The export folder is read from the page's own label, so the files are looked for where
        // the page says it writes them.
        String exportPath = ((TextView) page.requireView().findViewById(R.id.exportPathTextView)).getText().toString();

        // two of the bundled animations, as a range
        ((EditText) page.requireView().findViewById(R.id.animationIdEditText)).setText("44-45");
        page.requireView().findViewById(R.id.exportButton).performClick();

        AvatarPreviewPage preview = host.page(AvatarPreviewPage.class);
        // The range "44-45" must yield both ends, 44 and 45, as five-digit ids anim_00044 and
        // anim_00045. Each file must be an animated WebP with AvatarExporterTest.FRAMES frames.
        for (String id : new String[]{"anim_00044", "anim_00045"})
            assertTrue(id, AvatarExporterTest.isAnimatedWebp(Files.toByteArray(new File(exportPath, id + ".webp")), AvatarExporterTest.FRAMES));
        // Two rows in the preview's list, one per exported animation.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) PageHost.findView(preview.requireView(),
                androidx.recyclerview.widget.RecyclerView.class, v -> true)).getAdapter().getItemCount());
    }

    @Test
    public void anAnimationThatCannotBeDownloadedIsLeftOutAndTheRestIsPreviewed() throws Exception {
        PageHost host = PageHost.open();
        host.host.startFragment(new AvatarAnimationsPage());
        AvatarAnimationsPage page = host.page(AvatarAnimationsPage.class);

        // 99999 is no animation the server has
        ((EditText) page.requireView().findViewById(R.id.animationIdEditText)).setText("44,99999");
        // The comma list asks for two ids, but only 44 can be fetched; the export must go on
        // without 99999.
        page.requireView().findViewById(R.id.exportButton).performClick();

        AvatarPreviewPage preview = host.page(AvatarPreviewPage.class);
        // The preview therefore holds one row, for 44 alone.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) PageHost.findView(preview.requireView(),
                androidx.recyclerview.widget.RecyclerView.class, v -> true)).getAdapter().getItemCount());
    }
}
