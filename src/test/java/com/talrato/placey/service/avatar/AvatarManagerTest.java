/*
 * Robolectric tests run AvatarManager against a local Backend that holds the avatar bucket and the
 * user's saved accessories. setUp clears the singleton, signs a user in and uploads MAPPING, so
 * each test starts with its manager made on that test's application and with the mapping stored.
 * The helpers turn the manager's Kotlin callbacks into blocking calls: a callback fills an
 * AtomicReference, and Backend.waitFor polls until that reference is set. The tests read the
 * mapping through downloadAccessoryMappings, then list accessories by category and order, convert
 * ids, or run checkNecessaryFiles after applyApiReady has read the saved avatar.
 */
package com.talrato.placey.service.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.placey.ShadowAppNativeLib;
import com.talrato.placey.base.prefs.AppConfig;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.StorageClient;
import com.talrato.sdk.UserConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** AvatarManager reads the accessory mapping of the avatar bucket into its database and lists accessories from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppNativeLib.class, instrumentedPackages = "com.talrato.placey.AppNativeLib")
public class AvatarManagerTest {

    /** The mapping the avatar bucket serves: categories, and accessories with state (1 on sale, 3 owners only, 2 hidden) and price. */
    public static final String MAPPING = "{\"category_list\":[\"hair\",\"shoes\"],\"accessory_list\":["
            + "{\"id\":\"shair_style00014_a_06\",\"category\":\"hair\",\"state\":1,\"price\":0},"
            + "{\"id\":\"hair_gold\",\"category\":\"hair\",\"state\":1,\"price\":120},"
            + "{\"id\":\"hair_event\",\"category\":\"hair\",\"state\":3,\"price\":0},"
            + "{\"id\":\"hair_retired\",\"category\":\"hair\",\"state\":2,\"price\":50},"
            + "{\"id\":\"shoes_style00001_a_04\",\"category\":\"shoes\",\"state\":1,\"price\":80}]}";

    /**
     * Made fresh in setUp and stopped in tearDown; the static Backend calls and putMapping's
     * upload go to it.
     */
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        // Clears the singleton before anything can make it, so the first getInstance in the test
        // binds this test's application.
        resetManager();
        // putMapping sends the token this sign-in leaves in UserConfig, so the sign-in has to come
        // first.
        Backend.signIn("avatar-user", "avataruser");
        putMapping(context, MAPPING);
    }

    @After
    public void tearDown() {
        // Clears the singleton again so a later test class never gets an instance bound to this
        // test's application.
        resetManager();
        backend.stop();
    }

    /** AvatarManager is a singleton holding the application of the test that made it. */
    public static void resetManager() {
        try {
            // Writes null into the private static field by reflection; if the field is renamed,
            // getDeclaredField throws and the AssertionError below fails the test.
            Field f = AvatarManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the accessory mapping in the avatar bucket where the app looks for it (the signed-in user uploads it). */
    public static void putMapping(Context context, String json) throws Exception {
        // The key prefix follows the app's environment, so the upload lands under the same root
        // the manager reads from.
        String root = AppConfig.getInstance(context).isProduction() ? "resV1.0" : "res_stageV1.0";
        // The resolver turns the "avr" bucket and the key into the URL of the object that the PUT
        // below replaces.
        URL url = new URL(StorageClient.getInstance(context).resolver().resolve("avr", root + "/acc/inf.json"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // The token goes into the Authorization header exactly as UserConfig holds it.
        c.setRequestProperty("Authorization", UserConfig.INSTANCE.getAccessToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 200 fails the caller, so a test never runs against a bucket that
        // lacks the mapping.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Keeps the manager's order, so each assertEquals on the result checks both which accessories
     * came back and their order.
     */
    private static List<String> ids(List<Accessory> list) {
        List<String> out = new ArrayList<>();
        for (Accessory a : list) out.add(a.getId());
        return out;
    }

    /** Downloads and reads the mapping as the app does on start. */
    public static void download(AvatarManager manager) throws Exception {
        // Stays null until the callback runs, so null means not finished; a false result then
        // fails the assertTrue below.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // A Kotlin function type called from Java has to return Unit.INSTANCE.
        manager.downloadAccessoryMappings(b -> { ok.set(b); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> ok.get() != null);
        assertTrue(ok.get());
    }

    private List<Accessory> load(AvatarManager manager, String category, String orderBy) throws Exception {
        // Null until loadAccessories delivers its list; the list handed over is returned as it is.
        AtomicReference<List<Accessory>> out = new AtomicReference<>();
        manager.loadAccessories(category, orderBy, list -> { out.set(list); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void loadsAccessoriesOfACategoryFromTheDownloadedMapping() throws Exception {
        AvatarManager manager = AvatarManager.Companion.getInstance(context);
        download(manager);

        // The categories come back in the order of category_list in the mapping.
        assertEquals(Arrays.asList("hair", "shoes"), manager.getCategories());
        // on sale only: the owners-only and the hidden ones are left out
        assertEquals(Arrays.asList("shair_style00014_a_06", "hair_gold"), ids(load(manager, "hair", "price ASC")));
        // An empty orderBy is accepted; shoes has a single on-sale accessory, priced 80.
        assertEquals(80, load(manager, "shoes", "").get(0).getPrice());
    }

    @Test
    public void developersAlsoSeeHiddenOnesButOwnersOnlyOnesStillNeedOwningAndConvertKeepsTheAskedOrder() throws Exception {
        // commit writes synchronously, so the flag is already stored when the manager is made and
        // the mapping is read.
        AppConfig.getInstance(context).edit().putBoolean("developer_mode", true).commit();
        AvatarManager manager = AvatarManager.Companion.getInstance(context);
        download(manager);

        // Prices 0, 50 and 120 put the hidden hair between the two on-sale ones; hair_event is
        // still left out because nobody owns it yet.
        assertEquals(Arrays.asList("shair_style00014_a_06", "hair_retired", "hair_gold"), ids(load(manager, "hair", "price ASC")));
        manager.addOwnedAccessories(Arrays.asList("hair_event"));
        // hair_event ties with shair_style00014_a_06 at price 0; with "id DESC", "s" sorts after
        // "h", so shair_style00014_a_06 comes first and hair_event second.
        assertEquals(Arrays.asList("shair_style00014_a_06", "hair_event", "hair_retired", "hair_gold"), ids(load(manager, "hair", "price ASC, id DESC")));

        // unknown ids are dropped, the others keep the order asked for
        assertEquals(Arrays.asList("shoes_style00001_a_04", "hair_gold"),
                ids(manager.convertAccessories(Arrays.asList("shoes_style00001_a_04", "nope", "hair_gold"))));
    }

    @Test
    public void theDefaultResourcesAreCopiedFromTheAssets() throws Exception {
        AtomicReference<Boolean> checked = new AtomicReference<>();
        // The files are checked on their own here; the callback's value only marks that the check
        // has finished.
        AvatarManager.Companion.getInstance(context).checkNecessaryFiles(ok -> { checked.set(ok); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> checked.get() != null);

        // the body first and the last animation: each of the bundled zips was unpacked
        assertTrue(com.talrato.placey.base.FileSystem.getResourcesFile("defult_body_01.txt").exists());
        // Together with the line above, this shows that the first and the last of the bundled
        // files are both present.
        assertTrue(com.talrato.placey.base.FileSystem.getResourcesFile("anim_00090.txt").exists());
    }

    @Test
    public void theCheckStillCompletesWhenTheSavedAvatarWearsAnAccessoryTheMappingNoLongerLists() throws Exception {
        AvatarManager manager = AvatarManager.Companion.getInstance(context);
        download(manager);
        // Puts a face file of arbitrary bytes in place before the saved avatar is read and the
        // check runs.
        com.google.common.io.Files.write(new byte[]{1, 2, 3}, manager.getFaceFile());
        // the user saved a bundled hair and a hat that has since left the mapping
        Backend.await(com.talrato.sdk.api.Avatars.updateAccessories(Arrays.asList("shair_style00014_a_06", "hat_withdrawn")));
        AtomicReference<Boolean> read = new AtomicReference<>();
        // applyApiReady reads the saved avatar; its callback only signals that the read is done.
        manager.applyApiReady(() -> { read.set(true); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> read.get() != null);
        // both are worn, only the hair has a row
        assertEquals(2, manager.getWearingAccessories().size());
        assertEquals(Arrays.asList("shair_style00014_a_06"), ids(manager.convertAccessories(manager.getWearingAccessories())));

        AtomicReference<Boolean> checked = new AtomicReference<>();
        manager.checkNecessaryFiles(ok -> { checked.set(ok); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> checked.get() != null);
        // The accessory with no row does not make the check fail.
        assertTrue(checked.get());
    }

    @Test
    public void theCheckFailsWhenAWornAccessoryCannotBeDownloaded() throws Exception {
        AvatarManager manager = AvatarManager.Companion.getInstance(context);
        download(manager);
        // The same face file as in the test above, so a missing zip is the only difference left.
        com.google.common.io.Files.write(new byte[]{1, 2, 3}, manager.getFaceFile());
        // the saved avatar wears a listed hair whose zip the bucket does not have
        Backend.await(com.talrato.sdk.api.Avatars.updateAccessories(Arrays.asList("hair_gold")));
        AtomicReference<Boolean> read = new AtomicReference<>();
        manager.applyApiReady(() -> { read.set(true); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> read.get() != null);

        AtomicReference<Boolean> checked = new AtomicReference<>();
        manager.checkNecessaryFiles(ok -> { checked.set(ok); return kotlin.Unit.INSTANCE; });
        Backend.waitFor(() -> checked.get() != null);
        // A worn accessory that is listed in the mapping but cannot be fetched makes the check
        // report false.
        assertFalse(checked.get());
    }
}
