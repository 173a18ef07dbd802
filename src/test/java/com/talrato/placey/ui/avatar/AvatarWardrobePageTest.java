/*
 * Builds an AvatarManager over the MAPPING catalogue for a signed-in user and opens
 * AvatarWardrobePage inside a host activity. setUp installs a UnityPlayer scene that answers
 * SetAvatarAccessory and UnsetAvatarAccessory by calling FromUnity.onSetAvatarAccessory with the
 * updated list, which is how a tap ends up in manager.getWearingAccessories(). Tests wear an
 * accessory, then check the save button, the cart's refusal, a save that records history and
 * exports, the first-activation dialog once Unity reports it started, and the camera route that
 * stores a new face. Tests that replace the scene or the user do so before openWardrobe, and
 * tearDown clears the scene and resets the manager and exporter.
 */
package com.talrato.placey.ui.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.ShadowAppNativeLib;
import com.talrato.placey.service.Backend;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.avatar.AvatarExporterTest;
import com.talrato.placey.service.avatar.AvatarManager;
import com.talrato.placey.service.avatar.AvatarManagerTest;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.unity.applinks.FromUnity;
import com.talrato.placey.util.AvatarFiles;
import com.talrato.sdk.UserConfig;
import com.talrato.placey.widget.dialog.RoundedAppDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The avatar wardrobe (AvatarWardrobePage.show, as the store's avatar feature opens it) lists accessories by category, wears one, and sells the unpaid ones only for enough points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvatarExporterTest.ShadowNativeKeys.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class AvatarWardrobePageTest {

    /** Hair: a bundled one sold for 150 points and one to download; shoes: a bundled free one. */
    private static final String MAPPING = "{\"category_list\":[\"hair\",\"shoes\"],\"accessory_list\":["
            + "{\"id\":\"shair_style00014_a_06\",\"category\":\"hair\",\"state\":1,\"price\":150},"
            + "{\"id\":\"hair_gold\",\"category\":\"hair\",\"state\":1,\"price\":120},"
            + "{\"id\":\"shoes_style00001_a_04\",\"category\":\"shoes\",\"state\":1,\"price\":0}]}";

    /**
     * Stopped in tearDown, after the scene is cleared and the resets are done.
     */
    private Backend backend;
    private Context context;
    private AvatarManager manager;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // Runs before the mapping is put and before getInstance below; tearDown repeats the same
        // reset.
        AvatarManagerTest.resetManager();
        Backend.signIn("wardrobe-user", "wardrobeuser");
        AvatarManagerTest.putMapping(context, MAPPING);
        // Read by the scene below for the list the avatar currently wears.
        manager = AvatarManager.Companion.getInstance(context);
        // the Unity side: it puts the accessory on (or takes it off) and answers with what the avatar wears
        UnityPlayer.setScene((object, method, argument) -> {
            // A copy, so the add or remove below changes only the list sent back.
            List<String> wearing = new ArrayList<>(manager.getWearingAccessories());
            // Example: wearing nothing, SetAvatarAccessory with "shoes_style00001_a_04" answers
            // {"array":["shoes_style00001_a_04"]}. Any other method gets no answer at all.
            if ("SetAvatarAccessory".equals(method)) wearing.add(argument);
            else if ("UnsetAvatarAccessory".equals(method)) wearing.remove(argument);
            else return;
            try {
                FromUnity.onSetAvatarAccessory(new JSONObject().put("array", new JSONArray(wearing)).toString());
            } catch (org.json.JSONException e) {
                // JSONException is checked, so it is rethrown unchecked to fail the test from
                // inside the lambda.
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the scene installed by setUp or by a test.
        UnityPlayer.setScene(null);
        AvatarManagerTest.resetManager();
        AvatarExporterTest.resetExporter();
        backend.stop();
    }

    /**
     * Gives the view tree an exact 1080 by 1920 size and lays it out, so the tab lists are laid
     * out and their adapters can be read.
     */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The list of the category's tab once it shows n accessories. */
    private static RecyclerView listShowing(AvatarWardrobePage page, String category, int n) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof AccessoryFragment && category.equals(((AccessoryFragment) f).getCategory()) && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recyclerView);
                layOut(page.requireView());
                if (list.getAdapter() != null && list.getAdapter().getItemCount() == n) return list;
            }
        }
        return null;
    }

    /** Opens the wardrobe and waits for the hair tab; the user's saved avatar has been read by then. */
    private AvatarWardrobePage openWardrobe() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        // Runs pending main-thread work so the host is settled before show is called on it.
        shadowOf(Looper.getMainLooper()).idle();
        AvatarWardrobePage.show(host);
        AvatarWardrobePage page = waitFor(() -> find(activity.getSupportFragmentManager(), AvatarWardrobePage.class));
        Backend.waitFor(() -> "0".equals(manager.getAvatarState().getSkinColor()));  // get_avatar answered
        return page;
    }

    private void wearBundledHair(AvatarWardrobePage page) throws Exception {
        // MAPPING lists two hair accessories, so the tab is ready once it holds both.
        RecyclerView hair = waitFor(() -> listShowing(page, "hair", 2));
        // a tap on the first row reaches the page as the list's ActionDelegate (Robolectric lays the pager's pages
        // out at height 0, so the rows themselves are never attached)
        AccessoryAdapter adapter = (AccessoryAdapter) hair.getAdapter();
        // Finds the bundled hair by id, not by position, and passes it to the page as a tap would.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if ("shair_style00014_a_06".equals(adapter.getItem(i).getId())) page.onAccessoryClick(adapter.getItem(i));
        }
        // Done once the scene has answered and the manager lists the hair as worn.
        Backend.waitFor(() -> manager.getWearingAccessories().contains("shair_style00014_a_06"));
    }

    @Test
    public void listsTheHairTabAndWearsATappedAccessory() throws Exception {
        AvatarWardrobePage page = openWardrobe();
        wearBundledHair(page);

        // Lets the page update its save button after the wear.
        shadowOf(Looper.getMainLooper()).idle();
        // Selected marks a worn set that differs from the saved state; the free-accessory test
        // checks the opposite after a save.
        assertTrue("unsaved changes", page.requireView().findViewById(R.id.saveTextView).isSelected());
    }

    @Test
    public void theCategoryTabsAreRebuiltForTheirCategoriesAfterTheScreenIsRecreated() throws Exception {
        // Opens the wardrobe and then recreates the screen, so the page found below is the rebuilt
        // one.
        ActivityController<HostActivity> screen = PageHost.recreatedAfterOpening(AvatarWardrobePage.class, AvatarWardrobePage::show);

        AvatarWardrobePage page = waitFor(() -> find(screen.get().getSupportFragmentManager(), AvatarWardrobePage.class));
        List<String> tabs = new ArrayList<>();
        for (Fragment f : page.getChildFragmentManager().getFragments())
            if (f instanceof AccessoryFragment && f.getView() != null) tabs.add(((AccessoryFragment) f).getCategory());
        assertEquals(Arrays.asList("hair", "shoes"), tabs);
        // This test built its own screen, so it destroys it here.
        screen.pause().stop().destroy();
    }

    @Test
    public void savingAnUnpaidAccessoryOpensTheCartWhichRefusesWithoutEnoughPoints() throws Exception {
        AvatarWardrobePage page = openWardrobe();
        wearBundledHair(page);

        // With the unpaid 150-point hair worn, save opens the cart instead of saving.
        page.requireView().findViewById(R.id.saveTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = page.requireView().findViewById(R.id.wardrobeRootLayout);
        ShoppingCartView cart = null;
        // The cart is looked for among the root layout's direct children; if several match, the
        // last one wins.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ShoppingCartView) cart = (ShoppingCartView) root.getChildAt(i);
        assertNotNull("the cart opens", cart);
        // Purchase is enabled; the refusal only comes after it is pressed.
        assertTrue(cart.findViewById(R.id.purchaseTextView).isEnabled());

        cart.findViewById(R.id.purchaseTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("not enough points", dialog instanceof RoundedAppDialog && dialog.isShowing());

        // nothing was bought or saved
        assertEquals(0, Backend.send("avatar/get_owned_accessories", new JSONObject()).getJSONArray("accessory_list").length());
        assertFalse(Backend.send("avatar/get_avatar", new JSONObject()).has("accessory_list"));
    }

    @Test
    public void savingAFreeAccessoryRecordsItsHistoryTakesItAsTheSavedStateAndExportsTheAvatar() throws Exception {
        // setUp doesn't reset the exporter, so it is reset here before this test exports.
        AvatarExporterTest.resetExporter();
        User me = new User();
        // Signs in a second user in place of setUp's and keeps the returned id on the User set as
        // current.
        me.id = Backend.signIn("wardrobe-saver", "wardrobesaver");
        me.uid = "wardrobesaver";
        UserConfig.INSTANCE.setUser(me);
        // A three-byte face file exists before the wardrobe opens.
        com.google.common.io.Files.write(new byte[]{1, 2, 3}, manager.getFaceFile());
        AvatarWardrobePage page = openWardrobe();
        // The free shoes, converted from their MAPPING id, go through the same onAccessoryClick
        // path that wearBundledHair uses.
        page.onAccessoryClick(manager.convertAccessories(java.util.Collections.singletonList("shoes_style00001_a_04")).get(0));
        Backend.waitFor(() -> manager.getWearingAccessories().contains("shoes_style00001_a_04"));
        // Played before the save, which starts the export.
        AvatarExporterTest.playExportScene();

        page.requireView().findViewById(R.id.saveTextView).performClick();
        // the export's successful end raises the stored count
        Backend.waitFor(() -> UserPrefs.getInstance(context).getCount() == 1);
        // The export wrote the walk file as an animated WebP with the expected frame count.
        assertTrue(AvatarExporterTest.isAnimatedWebp(com.google.common.io.Files.toByteArray(AvatarFiles.getWalkFile()), AvatarExporterTest.FRAMES));

        // The backend's saved avatar now lists the shoes.
        JSONArray saved = Backend.send("avatar/get_avatar", new JSONObject()).getJSONArray("accessory_list");
        assertTrue(saved.toString().contains("shoes_style00001_a_04"));
        assertEquals("shoes_style00001_a_04", manager.getAccessoryHistory().get(0));
        // Recomputes the save button from the new saved state before it is read.
        page.invalidateSaveTextView();
        assertFalse("what was saved is the saved state", page.requireView().findViewById(R.id.saveTextView).isSelected());
    }

    @Test
    public void onceUnityHasStartedTheAvatarTheWardrobeEditsItAndTellsOfItsFirstActivation() throws Exception {
        com.google.common.io.Files.write(new byte[]{1, 2, 3}, manager.getFaceFile());
        // Replaces setUp's scene. Only Initiate is answered, with onInitiated, so accessory
        // messages go unanswered in this test.
        UnityPlayer.setScene((object, method, argument) -> {
            if ("Initiate".equals(method)) FromUnity.onInitiated();
        });
        AvatarWardrobePage page = openWardrobe();
        // Polled until the page has switched to editing after onInitiated.
        Backend.waitFor(page::isEditing);
        // Lets 300 ms of main-looper time pass, so the UI changes that follow the switch have run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.avatarAttributesButton).getVisibility());
        assertEquals(View.INVISIBLE, page.requireView().findViewById(R.id.maskView).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("first activation", dialog instanceof RoundedAppDialog && dialog.isShowing());
        // The tutorial flag is spent once the dialog has shown.
        assertFalse(UserPrefs.getInstance(context).shouldShowTutorial("avatar_first_activation"));
    }

    @Test
    public void theCameraButtonOpensTheCameraWhoseFaceBecomesTheUsersFaceInUnityAndInStorage() throws Exception {
        User me = new User();
        // The uid names the storage path checked below, face/wardrobeuser/wardrobeuser_f.jpg.
        me.uid = "wardrobeuser";
        UserConfig.INSTANCE.setUser(me);
        AvatarWardrobePage page = openWardrobe();
        page.requireView().findViewById(R.id.cameraButton).performClick();
        // The camera page is added to the wardrobe's parent fragment manager.
        AvatarCameraPage camera = waitFor(() -> find(page.getParentFragmentManager(), AvatarCameraPage.class));

        // the face editor's OK reaches the camera page, which passes its face sheet up and closes
        java.io.File sheet = new java.io.File(context.getCacheDir(), "face-sheet.jpg");
        // Three known bytes, so each copy below can be compared with them.
        com.google.common.io.Files.write(new byte[]{4, 5, 6}, sheet);
        android.os.Bundle data = new android.os.Bundle();
        data.putString("data", sheet.getPath());
        // Delivered straight to the camera page as the editor's OK, with the same request code
        // 8193 that AvatarCameraPageTest's HostPage records.
        camera.deliverResult(8193, android.app.Activity.RESULT_OK, data);

        // In each message Unity received, m[1] is the method and m[2] the argument; the sheet's
        // path must arrive as SetFaceTexture.
        Backend.waitFor(() -> UnityPlayer.sentMessages().stream().anyMatch(m -> "SetFaceTexture".equals(m[1]) && sheet.getPath().equals(m[2])));
        java.net.URL stored = new java.net.URL(com.talrato.sdk.StorageClient.Companion.getInstance(context).resolver().resolve("usr", "face/wardrobeuser/wardrobeuser_f.jpg"));
        // read gives null while the file can't be fetched, so the comparison stays false and
        // polling goes on until the upload is there.
        Backend.waitFor(() -> java.util.Arrays.equals(new byte[]{4, 5, 6}, read(stored)));
        // The manager's local face file holds the same bytes as the sheet.
        assertTrue(java.util.Arrays.equals(new byte[]{4, 5, 6}, com.google.common.io.Files.toByteArray(manager.getFaceFile())));
    }

    /**
     * Any IOException yields null instead of throwing, so a failed read can be polled again.
     */
    private static byte[] read(java.net.URL url) {
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
