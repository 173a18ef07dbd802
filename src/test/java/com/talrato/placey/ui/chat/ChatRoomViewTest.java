/*
 * Opens the chit-chat room through its companion's openChat and checks what it renders: the match
 * message, the offered quick messages, text the user sends, and a batch of server messages split
 * into the user's own rows and other people's rows. The room is reached through the static
 * ChatRoomView.getInstance lookup. Teardown therefore dismisses any shown room, then closes the
 * host and releases the backend's locks.
 */
package com.talrato.placey.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.model.chat.Chat;
import com.talrato.placey.model.chat.ChatUser;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.chat.holder.MineHolder;
import com.talrato.placey.ui.chat.holder.OthersHolder;
import com.talrato.sdk.UserConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The chit-chat room, opened its own way (ChatRoomView.openChat): the manager's pairing waits behind the app's
 * own switch, Profile.isChitChatOn, which answers false. The room shows the match message and the quick
 * messages, and what the user types shows as the user's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomViewTest {

    @After
    public void tearDown() {
        ChatRoomView.Companion.dismissIfShown();
        PageHost.close();
        Backend.releaseLocks();
    }

    @Test
    public void theRoomShowsTheMatchAndQuickMessagesThenTypedTextAsTheUsersOwn() throws Exception {
        PageHost page = PageHost.open();
        ChatUser.QuickMessage hello = new ChatUser.QuickMessage(1, 1, "Hello!");
        List<ChatUser.QuickMessage> quick = new ArrayList<>();
        quick.add(hello);
        ChatRoomView.Companion.openChat(page.host, "You both like noodles", quick);
        ChatRoomView room = PageHost.waitFor(ChatRoomView::getInstance);
        PageHost.text(room, "You both like noodles");

        ChatUserInputView input = room.findViewById(R.id.userInputView);
        // The spaces around the text are typed on purpose. The room shows the trimmed text, and
        // the field is emptied after sending.
        input.getEditText().setText("  hi there ");
        input.findViewById(R.id.button_send).performClick();
        PageHost.text(room, "hi there");
        assertEquals("", input.getEditText().getText().toString());

        PageHost.text(room.findViewById(R.id.chatQuickMessage), "Hello!");  // the quick messages are offered
    }

    @Test
    public void aServerBatchShowsEachMessageAsItsSendersOwn() throws Exception {
        PageHost page = PageHost.open();
        ChatRoomView.Companion.openChat(page.host, "You both like noodles", new ArrayList<>());
        ChatRoomView room = PageHost.waitFor(ChatRoomView::getInstance);
        PageHost.text(room, "You both like noodles");

        ArrayList<Chat> batch = new ArrayList<>();  // newest first, as the server lists them
        batch.add(new Chat("u2", 2000L, "hi from them"));
        // Only this message carries the signed-in id from UserConfig, so the room must render it
        // with MineHolder and render the message from u2 with OthersHolder.
        batch.add(new Chat(UserConfig.getUserId(), 1000L, "hi from me"));
        room.updateMessageList(batch);

        RecyclerView list = room.findViewById(R.id.recyclerView);
        // PageHost.text returns the view showing the text, and findContainingViewHolder maps that
        // view to the holder of its row.
        assertTrue(list.findContainingViewHolder(PageHost.text(room, "hi from them")) instanceof OthersHolder);
        assertTrue(list.findContainingViewHolder(PageHost.text(room, "hi from me")) instanceof MineHolder);
    }
}
