package com.talrato.placey.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.core.ChatManager;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chit-chat: the manager pairs two users on the replacement and opens the room over the app's page. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomViewTest {
    private Backend backend;
    private String bobToken;
    private String annToken;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry.shutdown();  // the managers start afresh (an earlier test may leave the chat hidden)
        backend = new Backend();
    }

    @After
    public void tearDown() {
        ServiceRegistry.shutdown();
        ChatRoomView.Companion.dismissIfShown();
        PageHost.close();
        backend.stop();
    }

    /** A request made by the other user (bob), with his session. */
    private JSONObject asBob(String path, JSONObject body) throws Exception {
        UserConfig.INSTANCE.setAccessToken(bobToken);
        try {
            return Backend.send(path, body);
        } finally {
            UserConfig.INSTANCE.setAccessToken(annToken);
        }
    }

    private boolean bobReads(String roomId, String text) throws Exception {
        JSONArray list = asBob("chat/get_messages", new JSONObject().put("room_id", roomId).put("last_time", ""))
                .getJSONArray("message_list");
        for (int i = 0; i < list.length(); i++) if (text.equals(list.getJSONObject(i).getString("message"))) return true;
        return false;
    }

    @Test
    public void pairedUsersTalkInTheRoomTheManagerOpens() throws Exception {
        Backend.signIn("bob", "bob.one");
        bobToken = UserConfig.INSTANCE.getAccessToken();
        Backend.send("chat/request_pair", new JSONObject());  // bob waits for a partner
        PageHost.logIn("ann", "ann.one");
        annToken = UserConfig.INSTANCE.getAccessToken();
        PageHost page = PageHost.main();
        ChatManager chat = ServiceRegistry.getInstance(page.activity).getChatManager();
        assertTrue(chat.isSettingsOn());  // ann's profile has the chat on

        // the poll pairs ann with bob and lays the room over the top page
        ChatRoomView room = PageHost.waitFor(ChatRoomView::getInstance);
        assertEquals(page.host, room.getRoomFragment());
        String roomId = chat.getRoomId();
        asBob("chat/update_room_status", new JSONObject().put("room_id", roomId).put("status", 1));  // bob accepts

        chat.onReceiveEvent(ChitChatBall.State.PAIRING);  // ann taps the ball: she accepts too
        PageHost.waitFor(() -> chat.getCurrentEvent() == ChitChatBall.State.PAIRED && room.getVisibility() == View.VISIBLE ? room : null);
        PageHost.text(room, page.activity.getString(R.string.chit_chat_someone_entered));

        ChatUserInputView input = room.findViewById(R.id.userInputView);
        input.getEditText().setText("hi bob");
        input.findViewById(R.id.button_send).performClick();
        Backend.waitFor(() -> {
            try {
                return bobReads(roomId, "hi bob");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        asBob("chat/send_message", new JSONObject().put("room_id", roomId).put("text", "hey ann"));
        PageHost.text(room, "hey ann");
    }
}
