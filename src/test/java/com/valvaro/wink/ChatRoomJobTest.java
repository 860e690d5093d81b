/*
 * Robolectric tests of the chat-room tab and group chat, run against the stub server. Each test
 * boots a fresh device, seeds other members through Partner, signs up through Flows, then drives
 * the UI and checks each room both on screen and as the server and the channel history hold it.
 * The helpers open the tab and wait for the room list, read GroupChatManager's loading flag by
 * reflection, query the server's room info, and read a channel's newest message. All waiting goes
 * through Device.waitUntil, which runs the main looper while background work posts back.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.ui.GroupChatActivity;
import com.valvaro.wink.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomJobTest {

    @Before
    public void setUp() throws Exception {
        // A new stub server and reset singletons for each test, so no rooms, messages or
        // subscriptions carry over from the previous test.
        Device.boot();
    }

    @Test
    public void joinRoomSendTextAndReceiveMembersTextAndJoinNotice() throws Exception {
        // Published before the user signs up, so room 1 already has history when the app joins it.
        member(4, 1).publish("chatroom_1", 4, "Hi all", 2);
        HomeActivity home = Flows.signUp();
        int me = UserManager.getInstance().getCurrentUser().getId();
        RecyclerView rooms = openChatRoomTab(home, 3);
        // The force-add room is joined at once and its history loaded: last message and its author.
        Device.waitUntil("room 1's last message", () -> Device.texts(home).contains("Hi all"));
        // The server's joined list must name room 1; the check searches the JSON text of
        // list_joined.
        Device.waitUntil("joined on the server", () -> roomInfo(me).get("list_joined").toString().contains("\"id\":\"1\""));
        // Member 4 joined room 1 while seeding, so they appear as its first new user.
        assertEquals(4, GroupChatManager.getInstance().findGroupById(1).getGroupNewUserList().get(0).getId());
        Device.screenshot(home, "chatroom_tab");

        // Position 1 is the second room, which the user has not joined yet, so its row shows the
        // join button.
        rooms.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_chatroom_item_join).performClick();
        // The group chat starts only after the join has run, so the test waits for the start
        // intent before follow() picks it up.
        Device.waitUntil("group chat", () -> shadowOf(home).peekNextStartedActivity() != null);
        GroupChatActivity chat = Device.follow(home, GroupChatActivity.class);
        assertTrue(Device.texts(chat).contains("New Friends"));
        Device.waitUntil("join notice", () -> lastOf("chatroom_2_joined") != null);
        // The join notice on the room's joined channel carries this user's id.
        assertEquals(7, lastOf("chatroom_2_joined").get("messageType").getAsInt());
        assertEquals(me, lastOf("chatroom_2_joined").get("userId").getAsInt());

        ((EditText) chat.findViewById(R.id.et_input)).setText("Hello room");
        chat.findViewById(R.id.ib_send).performClick();
        Device.waitUntil("text published", () -> lastOf("chatroom_2") != null);
        assertEquals("Hello room", lastOf("chatroom_2").get("messageContent").getAsString());

        // Publications sent before the app's client polls a channel would not reach it live, so
        // the test waits for both subscriptions first.
        Device.waitUntil("subscribed to chatroom_2", () -> Device.subscribed("chatroom_2"));
        Device.waitUntil("subscribed to chatroom_2_joined", () -> Device.subscribed("chatroom_2_joined"));
        member(2, 2).publish("chatroom_2", 4, "Welcome!", 2);
        Device.waitUntil("member's text", () -> Device.texts(chat).contains("Welcome!"));
        member(3, 2).publish("chatroom_2_joined", 7, "", 2);
        RecyclerView members = chat.findViewById(R.id.rv_new_users);
        // Both counts are checked, so the new member is laid out on screen and not only held by
        // the adapter.
        Device.waitUntil("new member", () -> members.getAdapter().getItemCount() == 1 && members.getChildCount() == 1);
        Device.screenshot(chat, "group_chat");

        // Who sent a message, and who joined, open their profiles.
        RecyclerView messages = chat.findViewById(R.id.rv_messages);
        // Position 0 holds the newest message, the member's "Welcome!", so its icon opens user 2's
        // profile.
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_icon).performClick();
        assertEquals("2", shadowOf(chat).getNextStartedActivity().getStringExtra("userId"));
        members.getChildAt(0).findViewById(R.id.iv_new_user_icon).performClick();
        assertEquals("3", shadowOf(chat).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void secondLoadAddsOnlyNewRooms() throws Exception {
        member(4, 1).publish("chatroom_1", 4, "Hi all", 2);
        HomeActivity home = Flows.signUp();
        GroupChatManager manager = GroupChatManager.getInstance();
        // Waits until the first load has filled the groups and cleared the loading flag, so later
        // loads start from a settled state.
        Device.waitUntil("first load", () -> !manager.getGroups().isEmpty() && !loadingRooms());
        ChatGroup lounge = manager.findGroupById(1);
        assertEquals(1, lounge.getmMessages().size());
        // Each visit of the tab loads the rooms; one that finds nothing new ends its load too.
        openChatRoomTab(home, 3);
        // The load started by this visit must end before the user leaves the tab, or the next
        // visit could overlap it.
        Device.waitUntil("second load", () -> !loadingRooms());
        // Switching away makes the next tab click a fresh visit that loads the rooms again.
        home.findViewById(R.id.rb_discover).performClick();

        // The server has a new room when the user comes back to the tab.
        JsonObject answer = roomInfo(UserManager.getInstance().getCurrentUser().getId());
        // The third room is deep-copied so that the new room has the shape of an existing one
        // without changing the original entry.
        JsonObject room = answer.getAsJsonArray("list_all").get(2).getAsJsonObject().deepCopy();
        room.addProperty("id", "4");
        room.addProperty("room_name", "Weekend Plans");
        answer.getAsJsonArray("list_all").add(room);
        // Wrapped in the reply envelope with code 0, like the server's other answers.
        String body = "{\"code\":0,\"message\":\"ok\",\"data\":" + answer + "}";
        // From now on every room query returns this fixed body, with four rooms.
        Device.server.handle("/DatingWeb/im/queryRoominfo_v2.do", params -> body);

        RecyclerView rooms = openChatRoomTab(home, 4);
        // The existing ChatGroup object is kept, not replaced, and its single loaded message is
        // not fetched again.
        assertSame(lounge, manager.getGroups().get(0));
        assertEquals(1, lounge.getmMessages().size());
        // The new room is appended after the known ones, so the ids stay in server order.
        assertEquals(Arrays.asList("1", "2", "3", "4"), manager.getGroups().stream().map(ChatGroup::getId).collect(Collectors.toList()));
        assertTrue(Device.texts(home).containsAll(Arrays.asList("Welcome Lounge", "Hi all", "New Friends", "Late Night", "Weekend Plans")));
        // The user has not joined the new room, so its join button shows.
        assertEquals(View.VISIBLE, rooms.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_chatroom_item_join).getVisibility());
        Device.screenshot(home, "chatroom_tab_new_room");
    }

    @Test
    public void quittingClearsTheRoomsMessages() throws Exception {
        member(4, 1).publish("chatroom_1", 4, "Hi all", 2);
        HomeActivity home = Flows.signUp();
        int me = UserManager.getInstance().getCurrentUser().getId();
        RecyclerView rooms = openChatRoomTab(home, 3);
        Device.waitUntil("room 1's last message", () -> Device.texts(home).contains("Hi all"));
        // Clicking the row itself, not the join button, opens a room the user has already joined.
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        GroupChatActivity chat = Device.follow(home, GroupChatActivity.class);
        assertTrue(Device.texts(chat).contains("Hi all"));

        shadowOf(chat).clickMenuItem(R.id.group_chat_activity_quit_item);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until the dialog is showing and laid out, so the screenshot captures it at its
        // real size.
        Device.waitUntil("quit dialog laid out", () -> confirm.isShowing() && confirm.getWindow().getDecorView().getWidth() > 0);
        assertEquals(chat.getString(R.string.quit_room_string), shadowOf(confirm).getMessage().toString());
        Device.screenshot(chat, "group_chat_quit");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes once the quit has gone through.
        Device.waitUntil("room quit", chat::isFinishing);
        ChatGroup lounge = GroupChatManager.getInstance().findGroupById(1);
        assertFalse(lounge.isJoin());
        assertTrue(lounge.getmMessages().isEmpty());
        // The quit reaches the server as well: the joined list comes back empty.
        assertEquals("[]", roomInfo(me).get("list_joined").toString());
        // The row is rebuilt with the join button, so the test waits for that button to appear.
        Device.waitUntil("join button", () -> rooms.findViewHolderForAdapterPosition(0) != null
                && rooms.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_chatroom_item_join) != null);
        assertFalse(Device.texts(home).contains("Hi all"));
        Device.screenshot(home, "chatroom_tab_after_quit");

        // Joining again loads the history afresh: the message is there once.
        rooms.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_chatroom_item_join).performClick();
        Device.waitUntil("group chat", () -> shadowOf(home).peekNextStartedActivity() != null);
        GroupChatActivity again = Device.follow(home, GroupChatActivity.class);
        Device.waitUntil("history", () -> Device.texts(again).contains("Hi all"));
        // Exactly one message: the history is loaded into an emptied list and is not added on top
        // of the old copy.
        assertEquals(1, lounge.getmMessages().size());
    }

    @Test
    public void groupChooserHidesLocationAndPicturesGoBothWaysAndCanBeReported() throws Exception {
        HomeActivity home = Flows.signUp();
        RecyclerView rooms = openChatRoomTab(home, 3);
        // Room 1 is joined without a click, so the test only waits for that before opening it.
        Device.waitUntil("room 1 joined", () -> GroupChatManager.getInstance().findGroupById(1).isJoin());
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        GroupChatActivity chat = Device.follow(home, GroupChatActivity.class);

        chat.findViewById(R.id.ib_more).performClick();
        Device.waitUntil("chooser", () -> chat.findViewById(R.id.tv_album).isShown());
        assertTrue(Device.texts(chat).containsAll(Arrays.asList("Camera", "Album")));
        // The chooser offers Camera and Album, but its location entry is hidden in a group chat.
        assertFalse(chat.findViewById(R.id.tv_location).isShown());
        Device.screenshot(chat, "group_chat_chooser");

        chat.findViewById(R.id.tv_album).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker's result is delivered by hand, carrying the URI of a gallery photo in the
        // given colour.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Flows.galleryPhoto(Color.rgb(40, 160, 90))));
        Device.waitUntil("picture published", () -> lastOf("chatroom_1") != null);
        assertEquals(5, lastOf("chatroom_1").get("messageType").getAsInt());
        // The content is a URL under the stub server's files path, so the picture was uploaded
        // before the message was published.
        assertTrue(lastOf("chatroom_1").get("messageContent").getAsString().startsWith("http://" + Device.server.host() + "/files/"));

        Device.waitUntil("subscribed to chatroom_1", () -> Device.subscribed("chatroom_1"));
        Partner bob = member(2, 1);
        bob.publish("chatroom_1", 5, bob.picture(), 2);
        RecyclerView messages = chat.findViewById(R.id.rv_messages);
        // The row only counts as the member's picture once its report container exists.
        Device.waitUntil("member's picture", () -> messages.findViewHolderForAdapterPosition(0) != null
                && messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_report_container) != null);
        // A reference to the picture row is kept because its position changes when the next
        // message arrives.
        View received = messages.findViewHolderForAdapterPosition(0).itemView;
        bob.publish("chatroom_1", 4, "Hi", 2); // a text after the picture, which moves up a row
        List<BaseMessage> held = GroupChatManager.getInstance().findGroupById(1).getmMessages();
        // Waits until the held list has the text as its newest entry and the picture's row has
        // moved to position 1.
        Device.waitUntil("member's text", () -> "Hi".equals(held.get(0).getMessageContent()) && messages.findViewHolderForAdapterPosition(1) != null);
        // A long press on the received picture shows its report link.
        received.findViewById(R.id.ll_report_container).performLongClick();
        assertTrue(received.findViewById(R.id.tv_report_iamge).isShown());
        // Waits for the link to be laid out so that it shows in the screenshot.
        Device.waitUntil("report link laid out", () -> received.findViewById(R.id.tv_report_iamge).getHeight() > 0);
        Device.screenshot(chat, "group_chat_report");
        received.findViewById(R.id.tv_report_iamge).performClick();
        // The report is confirmed by the toast text that the app shows.
        Device.waitUntil("reported", () -> chat.getString(R.string.picture_reported).equals(ShadowToast.getTextOfLatestToast()));
        // Reporting leaves the held messages as they were: the text stays newest and the picture
        // entry's content is empty.
        assertEquals("Hi", held.get(0).getMessageContent());
        assertEquals("", held.get(1).getMessageContent());
    }

    /**
     * Clicks the chat-room tab and waits until the adapter holds exactly count rooms and the last
     * one has a view holder, meaning the whole list is laid out.
     */
    private static RecyclerView openChatRoomTab(HomeActivity home, int count) {
        home.findViewById(R.id.rb_chatroom).performClick();
        RecyclerView rooms = home.findViewById(R.id.rv_chat);
        Device.waitUntil(count + " rooms", () -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() == count
                && rooms.findViewHolderForAdapterPosition(count - 1) != null);
        return rooms;
    }

    private static boolean loadingRooms() {
        try {
            // Reads GroupChatManager's private loading flag by reflection; any reflective failure
            // fails the test.
            return Device.findField(GroupChatManager.class, "loadingRooms").getBoolean(GroupChatManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rooms as the server holds them for the user. */
    private static JsonObject roomInfo(int me) {
        // The map keeps its insertion order, so the form fields are sent in this order.
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("userid", me);
        p.put("usertoken", UserManager.getInstance().getCurrentUser().getUsertoken());
        try {
            // Only the data object of the reply is returned, which holds list_all and list_joined.
            return JsonParser.parseString(Device.http("/DatingWeb/im/queryRoominfo_v2.do", p)).getAsJsonObject().getAsJsonObject("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A seeded user who joins the room, as their app does. */
    private static Partner member(int id, int room) throws IOException {
        Partner member = new Partner(id);
        // Joining happens before the member is returned, so anything they publish comes from a
        // room member.
        member.join(room);
        return member;
    }

    /** The newest message stored on a channel, as another member's app reads it. */
    private static JsonObject lastOf(String channel) {
        JsonArray items = Partner.history(channel);
        // Returns null when the channel has no history, and otherwise its last entry, which is the
        // newest.
        return items.size() == 0 ? null : items.get(items.size() - 1).getAsJsonObject();
    }
}
