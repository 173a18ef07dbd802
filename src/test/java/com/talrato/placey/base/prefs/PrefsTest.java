package com.talrato.placey.base.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.model.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's and the app's preferences: saved, then read back by a fresh instance. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        UserPrefs.reset();
        AppConfig.reset();
    }

    private static User user(String id) {
        User u = new User();
        u.id = id;
        return u;
    }

    @Test
    public void historiesAndPositionAreReadBackAfterARestart() {
        UserPrefs prefs = UserPrefs.getInstance(context);
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("sunset", "#sunset");
        tags.put("beach", "#beach");
        prefs.saveHashtagHistory(tags);
        prefs.savePlaceNameHistory(Arrays.asList("Harbour", "Old Town"));
        prefs.setLastPosition(25.03, 121.56);
        prefs.setHeadshotExists(true);

        UserPrefs.reset();
        UserPrefs again = UserPrefs.getInstance(context);
        assertEquals(new ArrayList<>(tags.keySet()), new ArrayList<>(again.getHashtagHistory().keySet()));
        assertEquals(Arrays.asList("Harbour", "Old Town"), again.getPlaceNameHistory());
        assertEquals(new LatLng(25.03, 121.56), again.getLastPosition());
        assertTrue(again.hasProfilePicture());
    }

    @Test
    public void recentUsersAreNewestFirstWithoutRepeatsAndCapped() {
        UserPrefs prefs = UserPrefs.getInstance(context);
        for (int i = 0; i < UserPrefs.MAX_RECENT_USERS + 3; i++) prefs.addRecentUser(user("u" + i));
        prefs.addRecentUser(user("u5"));

        List<User> recent = prefs.getRecentUsers();
        assertEquals(UserPrefs.MAX_RECENT_USERS, recent.size());
        assertEquals("u5", recent.get(0).id);
        assertEquals(1, recent.stream().filter(u -> u.id.equals("u5")).count());
        // the oldest ones fell off the end
        assertFalse(recent.stream().anyMatch(u -> u.id.equals("u0")));

        List<User> suggested = prefs.getRecommendUsers(user("u5"));
        assertFalse(suggested.stream().anyMatch(u -> u.id.equals("u5")));
    }

    @Test
    public void noPositionSavedReadsAsNull() {
        assertNull(UserPrefs.getInstance(context).getLastPosition());
    }

    @Test
    public void aNewPushTokenWaitsForItsUploadAndIsKeptForThisVersion() {
        AppConfig config = AppConfig.getInstance(context);
        config.setTokenUploaded(true);
        config.setRegistrationId("token-1");
        assertFalse("a new token is not uploaded yet", config.isTokenUpdated());

        config.setTokenUploaded(true);
        config.setLanguage("fr");
        AppConfig.reset();
        AppConfig again = AppConfig.getInstance(context);
        assertEquals("token-1", again.registrationId());
        assertEquals(com.talrato.placey.util.AppInfo.getVersionCode(context), again.appVersion());
        assertTrue(again.isTokenUpdated());
        assertEquals("fr", again.getLanguage());
    }
}
