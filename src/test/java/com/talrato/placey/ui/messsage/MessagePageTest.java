package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talrato.backend.BackendServer;
import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.message.DomainMessage;
import com.talrato.placey.model.user.User;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.MessageApi;
import com.talrato.placey.service.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

/** A direct message written on the conversation page, opened as a profile opens it (openWithUser), reaching the other user. */
@RunWith(RobolectricTestRunner.class)
public class MessagePageTest {

    /** The layer the conversation is opened from. */
    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.login_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    private static final String KEY = "test-transmission-key";  // the app reads its key once a run, so every test shares it
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("talrato.api.key", KEY);
        System.setProperty("talrato.api.tx_cipher", "Blowfish");
        System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        server = new BackendServer(0, KEY, "Blowfish", "Blowfish/ECB/NoPadding");
        server.start();
        System.setProperty("talrato.api.url", server.baseUrl());
        UserConfig.setAccessToken(null);
    }

    @After
    public void tearDown() {
        Backend.releaseLocks();
        server.stop();
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 200 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            value = found.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    private static MessagePage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MessagePage && f.getView() != null) return (MessagePage) f;
            MessagePage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    private static User signUp(String name) throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", name, name, name + ".uid",
                name + "@example.test", "pw-" + name + "-1")));
        return UserConfig.getUser();
    }

    @Test
    public void aMessageWrittenOnThePageReachesTheOtherUser() throws Exception {
        User bob = signUp("bob");
        User ann = signUp("ann");
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        MessagePage.openWithUser(host, bob);

        MessagePage page = waitFor(() -> findPage(activity.getSupportFragmentManager()));
        EditText input = page.requireView().findViewById(R.id.edittext);
        input.setText("see you at the pier");
        page.requireView().findViewById(R.id.button_send).performClick();

        assertEquals(ann.id, UserConfig.getUser().id);  // the page sent as ann, who signed up last
        List<DomainMessage> sent = waitFor(() -> {
            try {
                List<DomainMessage> list = await(MessageApi.getMessages(bob.id, 0L));
                return list.isEmpty() ? null : list;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, sent.size());
        assertEquals("see you at the pier", sent.get(0).getText().toString());
    }

}
