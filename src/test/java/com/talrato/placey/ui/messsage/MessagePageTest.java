/*
 * Signs two users up through AccountApi, opens the message page for Bob while Ann, the last to
 * sign up, is the current user, and checks that sending, deleting and resending reach the server.
 * open builds a MainActivity, commits a host fragment and idles the main looper before calling
 * openWithUser, then polls until the page is in the fragment manager. The delete and resend tests
 * build the message context menu by hand: a proxy ContextMenu forwards its calls to a RoboMenu, so
 * the items the page adds can be looked up and selected. What the server holds is always read back
 * with MessageApi.getMessages for Bob from 0.
 */
package com.talrato.placey.ui.messsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.model.message.DomainMessage;
import com.talrato.placey.model.message.TextMessage;
import com.talrato.placey.model.user.User;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.MessageApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

/** A direct message written on the conversation page, opened as a profile opens it (openWithUser), reaching the other user. */
@RunWith(RobolectricTestRunner.class)
public class MessagePageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The test treats a null result from signUp as success. The name fills several fields: "bob"
     * gives the handle "bob.uid" and the password "pw-bob-1". The user returned is whoever
     * UserConfig holds afterwards, so each sign-up replaces the current user.
     */
    private static User signUp(String name) throws Exception {
        assertNull(await(AccountApi.signUp(RuntimeEnvironment.getApplication(), "fm_id", name, name, name + ".uid",
                name + "@example.test", "pw-" + name + "-1")));
        return UserConfig.getUser();
    }

    private static MessagePage open(User other) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        // Idling lets the committed host fragment settle before openWithUser uses it.
        shadowOf(Looper.getMainLooper()).idle();
        MessagePage.openWithUser(host, other);
        // waitFor keeps polling while find returns null, so this returns once the page fragment
        // has been added.
        return waitFor(() -> find(activity.getSupportFragmentManager(), MessagePage.class));
    }

    @Test
    public void aMessageWrittenOnThePageReachesTheOtherUser() throws Exception {
        User bob = signUp("bob");
        User ann = signUp("ann");
        UserConfig.getLoginInfo().setLoginTermsOk(true);

        MessagePage page = open(bob);
        EditText input = page.requireView().findViewById(R.id.edittext);
        input.setText("see you at the pier");
        page.requireView().findViewById(R.id.button_send).performClick();

        assertEquals(ann.id, UserConfig.getUser().id);  // the page sent as ann, who signed up last
        List<DomainMessage> sent = waitFor(() -> {
            try {
                // An empty list is turned into null so that waitFor tries again.
                List<DomainMessage> list = await(MessageApi.getMessages(bob.id, 0L));
                return list.isEmpty() ? null : list;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, sent.size());
        assertEquals("see you at the pier", sent.get(0).getText().toString());
    }

    @Test
    public void aMessageDeletedOnThePageIsGoneFromTheServer() throws Exception {
        User bob = signUp("bob");
        signUp("ann");
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        // The message is sent before the page opens, so it arrives with the conversation's
        // history.
        await(MessageApi.sendMessage(bob.id, new TextMessage("wrong chat")));
        MessagePage page = open(bob);
        page.performStateChanged(true);  // the top layer (the host activity here keeps no layer order)
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // Scans the adapter for the message by its text; null means the history has not loaded
        // yet.
        DomainMessage message = waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                DomainMessage m = ((MessageAdapter) list.getAdapter()).getItem(i);
                if ("wrong chat".equals(m.getText().toString())) return m;
            }
            return null;
        });

        page.showMessageActions(message);  // what a tap on the message opens: resend / delete
        RoboMenu items = new RoboMenu(page.requireContext());
        // Each call on the proxy is forwarded to the Menu method with the same name and parameter
        // types on items, so items collects what onCreateContextMenu adds.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[]{ContextMenu.class},
                (proxy, method, args) -> Menu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(items, args));
        // The action bar's button at index 4 is passed as the view the menu is opened for.
        page.onCreateContextMenu(menu, page.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.actionBar).getButton(4), null);
        page.onContextItemSelected(items.findItem(1));  // delete

        waitFor(() -> {
            try {
                return await(MessageApi.getMessages(bob.id, 0L)).isEmpty() ? Boolean.TRUE : null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aMessageTheServerRefusedShowsItsRetryStateAndResendDeliversIt() throws Exception {
        User bob = signUp("bob");
        signUp("ann");
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        MessagePage page = open(bob);
        page.performStateChanged(true);  // the top layer (the host activity here keeps no layer order)
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();

        backend.server.stop();  // the server is down for the send
        EditText input = page.requireView().findViewById(R.id.edittext);
        input.setText("are you there");
        page.requireView().findViewById(R.id.button_send).performClick();
        // The row is chosen only when its failed image is visible, that is, once the send has been
        // marked failed.
        View row = waitFor(() -> {  // the row of the message shows its retry state
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && "are you there".equals(adapter.getItem(i).getText().toString())
                        && holder.itemView.findViewById(R.id.failedImageView).getVisibility() == View.VISIBLE) return holder.itemView;
            }
            return null;
        });
        // The row's adapter position maps it back to its message, which the wait below watches.
        DomainMessage message = adapter.getItem(list.getChildAdapterPosition(row));

        backend.server.start();  // up again (the same store, on a new port)
        // The client reads the API address from this property, so the resend reaches the restarted
        // server rather than the old port.
        System.setProperty("talrato.api.url", backend.server.baseUrl());
        row.performClick();  // the tap opens the resend / delete menu for this message
        RoboMenu items = new RoboMenu(page.requireContext());
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[]{ContextMenu.class},
                (proxy, method, args) -> Menu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(items, args));
        page.onCreateContextMenu(menu, page.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.actionBar).getButton(4), null);
        page.onContextItemSelected(items.findItem(0));  // resend

        // The held message object is polled until its send state becomes SUCCESS.
        waitFor(() -> message.getSendState() == DomainMessage.SendState.SUCCESS ? Boolean.TRUE : null);
        List<DomainMessage> held = await(MessageApi.getMessages(bob.id, 0L));
        // Exactly one stored copy shows that the refused send left nothing behind and the resend
        // stored it once.
        assertEquals(1, held.size());
        assertEquals("are you there", held.get(0).getText().toString());
    }

    @Test
    public void aScrollPendingWhenThePageClosesDoesNoHarm() throws Exception {
        User bob = signUp("bob");
        signUp("ann");
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        MessagePage page = open(bob);

        page.scrollToBottom();
        // The page is removed synchronously while the scroll is still pending.
        page.getParentFragmentManager().beginTransaction().remove(page).commitNow();

        // Running the looper past the scroll's delay lets the pending work run against the removed
        // page; the test passes if nothing throws and the page has no view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the scroll runs 300 ms on
        assertNull(page.getView());
    }
}
