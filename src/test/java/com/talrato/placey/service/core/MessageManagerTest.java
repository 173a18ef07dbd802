/*
 * Robolectric tests of MessageManager against a local Backend. Two users, ann and bob, are signed
 * in by switching the token in UserConfig; ann's token is the current one whenever the manager is
 * called. fetch and texts wait on an ApiCallback and return the first list it delivers. One test
 * moves lastMessageTime around a reply from bob and checks hasNewMessages. The other records a
 * message written on the device as the conversation's latest and checks that fetchMessages still
 * returns bob's earlier reply once, and nothing on the next call.
 */
package com.talrato.placey.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrato.placey.model.message.Conversation;
import com.talrato.placey.model.message.DomainMessage;
import com.talrato.placey.model.message.TextMessage;
import com.talrato.placey.service.Backend;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.UserConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unread dot of the direct messages: a message newer than when the messages were last opened. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // an earlier test class's registry keeps its user's message-request status
        // A new backend for each test; tearDown stops it.
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        backend.stop();
    }

    private static List<Conversation> fetch(MessageManager messages) throws Exception {
        List<List<Conversation>> got = new ArrayList<>();
        // Only the first list delivered is used; the wait ends as soon as one arrives.
        messages.fetchConversations().then(new ApiCallback<List<Conversation>>() {
            @Override public void onCompleted(List<Conversation> v) { got.add(v); }
        });
        Backend.waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    private static List<String> texts(ApiCallback<List<DomainMessage>> call) throws Exception {
        List<String> texts = new ArrayList<>();
        List<List<DomainMessage>> got = new ArrayList<>();
        call.then(new ApiCallback<List<DomainMessage>>() {
            @Override public void onCompleted(List<DomainMessage> v) { got.add(v); }
        });
        Backend.waitFor(() -> !got.isEmpty());
        // Turns each message into its text, keeping the order the call delivered.
        for (DomainMessage m : got.get(0)) texts.add(m.getText().toString());
        return texts;
    }

    @Test
    public void aReplyAfterTheMessagesWereOpenedIsNewUntilTheyAreOpenedAgain() throws Exception {
        // Both users are signed in first; the token saved after each sign-in lets the test act as
        // that user again later.
        String bob = Backend.signIn("bob", "bob.one");
        String bobToken = UserConfig.INSTANCE.getAccessToken();
        String ann = Backend.signIn("ann", "ann.one");
        String annToken = UserConfig.INSTANCE.getAccessToken();
        // Sent with ann's token, the current one, so the conversation's newest message is ann's
        // own.
        Backend.send("message/send_message", new JSONObject().put("user_id", bob).put("text", "hi"));
        MessageManager messages = ServiceRegistry.getInstance(context).getMessageManager();
        // Marks the messages as opened now, after ann's message, so that message is not new.
        messages.setLastMessageTime(System.currentTimeMillis());
        assertEquals(1, fetch(messages).size());
        assertFalse(messages.hasNewMessages());

        // The pause puts bob's reply strictly after the time stored above.
        Thread.sleep(5);
        // Bob replies under his own token; ann's token is put back before the manager fetches
        // again.
        UserConfig.INSTANCE.setAccessToken(bobToken);
        Backend.send("message/send_message", new JSONObject().put("user_id", ann).put("text", "hey"));
        UserConfig.INSTANCE.setAccessToken(annToken);
        fetch(messages);
        // The reply is newer than lastMessageTime, so the dot shows.
        assertTrue(messages.hasNewMessages());

        messages.setLastMessageTime(System.currentTimeMillis());
        // Opening the messages again moves the time past the reply, which clears the dot.
        assertFalse(messages.hasNewMessages());
    }

    @Test
    public void aMessageWrittenOnThisDeviceDoesNotHideAnEarlierReplyFromTheNextFetch() throws Exception {
        String bob = Backend.signIn("bob", "bob.one");
        String bobToken = UserConfig.INSTANCE.getAccessToken();
        String ann = Backend.signIn("ann", "ann.one");
        String annToken = UserConfig.INSTANCE.getAccessToken();
        Backend.send("message/send_message", new JSONObject().put("user_id", bob).put("text", "hi"));
        MessageManager messages = ServiceRegistry.getInstance(context).getMessageManager();
        Conversation conversation = fetch(messages).get(0);
        // The first refresh loads the conversation's one message.
        assertEquals(List.of("hi"), texts(messages.refreshMessages(conversation.getId())));

        UserConfig.INSTANCE.setAccessToken(bobToken);
        Backend.send("message/send_message", new JSONObject().put("user_id", ann).put("text", "hey"));
        UserConfig.INSTANCE.setAccessToken(annToken);
        // The pause makes the message written on the device newer than bob's reply.
        Thread.sleep(5);
        DomainMessage written = new TextMessage("so?");  // as MessagePage keeps what the user writes
        written.prepareToSend();
        // Records the local message as the conversation's latest; it is newer than bob's reply,
        // which has not been fetched yet.
        messages.updateLatestMessage(conversation, written);

        // The reply still comes back although a newer local message was recorded as the latest.
        assertEquals(List.of("hey"), texts(messages.fetchMessages(conversation.getId())));
        // A second fetch returns nothing, because the reply was already delivered.
        assertEquals(List.of(), texts(messages.fetchMessages(conversation.getId())));
    }
}
