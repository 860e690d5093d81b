/*
 * Robolectric journeys through the one-to-one chat screen. Before each test, setUp boots Device,
 * signs a new user up through Flows, records that user's id and switches home to the messages tab.
 * Each test then ties a Partner to that id with match or vipChat, opens the partner's row with
 * openChat, and drives the chat through type, taps and Device helpers. Each outgoing message is
 * checked twice: in the chat's own message list, and in what the partner received, read as JSON
 * through last. setUp, the tests and openChat share the home field and the me id, and openChat
 * assumes the messages tab is already showing.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.ImageActivity;
import com.valvaro.wink.ui.LocationPickActivity;
import com.valvaro.wink.ui.ProfileActivity;
import com.valvaro.wink.ui.ShowLocationActivity;
import com.valvaro.wink.ui.SingleChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Native graphics makes views really measure and draw. The screenshots and the layout check that
 * compares the watermark's top with the toolbar's bottom depend on this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleChatJobTest {

    /**
     * Partner ids must be distinct, because openChat picks a row by comparing each chat's holder
     * id with partner.id. The id 2 is also the "2" expected in the profile extra.
     */
    private final Partner anna = new Partner(2);
    private final Partner beth = new Partner(4);
    private HomeActivity home;
    /**
     * The signed-up user's id, read once per test and passed to every Partner call so that matches
     * and messages target this account.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        home = Flows.signUp();
        me = UserManager.getInstance().getCurrentUser().getId();
        Device.homeLoaded(home);
        // Shows the messages tab, whose rv_message_chat list openChat searches for the partner's
        // row.
        home.findViewById(R.id.rb_message).performClick();
    }

    @Test
    public void sendTextAndLocationReceiveTextAndPictureAndSeeAllFourInOrder() throws Exception {
        // Matching must come before openChat; without it no row has holder id 2 and openChat's
        // wait cannot succeed.
        anna.match(me);
        SingleChatActivity chat = openChat(anna);
        // The action bar's custom view acts as the partner header; tapping it starts
        // ProfileActivity with the partner id as a string extra.
        chat.getSupportActionBar().getCustomView().performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("userId"));

        type(chat, "Hello Anna");
        // The waits below re-read this same list object, so they rely on the chat adding messages
        // to it in place.
        List<BaseMessage> messages = ((ChatSingle) chat.chat).getmMessages();
        assertEquals(1, messages.size());
        // Send status 1 means the text is still in flight right after the tap; it becomes 0 once
        // sent, and the failure test expects 2.
        assertEquals(1, messages.get(0).getSendStatus());
        Device.waitUntil("text sent", () -> messages.get(0).getSendStatus() == 0);
        // last takes the final entry of the partner's received array, so this is the text that was
        // just sent.
        assertEquals("Hello Anna", last(anna.received()).get("messageContent").getAsString());

        chat.findViewById(R.id.ib_more).performClick();
        // The chooser must be shown before the screenshot and before tv_location can take the
        // click.
        Device.waitUntil("input chooser", () -> chat.findViewById(R.id.tv_location).isShown());
        Device.screenshot(chat, "single_chat_chooser");
        chat.findViewById(R.id.tv_location).performClick();
        LocationPickActivity pick = Device.follow(chat, LocationPickActivity.class);
        // A one-element array lets the map callback lambda hand the map out. The wait then holds
        // until the camera target's latitude equals Device.LAT, meaning the first location fix has
        // been applied.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Device.waitUntil("first fix", () -> map[0] != null && map[0].getCameraPosition().target.latitude == Device.LAT);
        Device.screenshot(pick, "location_pick");
        // Sending finishes the picker. returnResult then carries its result back into the chat,
        // which is what makes the chat send a location message.
        shadowOf(pick).clickMenuItem(R.id.action_send);
        assertTrue(pick.isFinishing());
        Device.returnResult(pick, chat);
        // Index 0 holds the newest message, so together with the size of 2 this checks the
        // location's status, not the earlier text's.
        Device.waitUntil("location sent", () -> messages.size() == 2 && messages.get(0).getSendStatus() == 0);
        // A location travels as latitude, a comma, then longitude, built from the same Device
        // constants the stub fix used.
        assertEquals(Device.LAT + "," + Device.LON, last(anna.received()).get("messageContent").getAsString());

        anna.send(me, MessageTypes.TEXT, "Nice to meet you", 0);
        String picture = anna.picture();
        anna.send(me, MessageTypes.IMAGE, picture, 0);
        // Both partner messages must reach the model list before the rows are counted; the row
        // count can lag behind it.
        Device.waitUntil("partner's messages", () -> messages.size() == 4);
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        Device.waitUntil("four rows", () -> list.getChildCount() == 4);
        // The newest is at the bottom: the received picture, the received text, the sent location, the sent text.
        int[] types = {2, 0, 5, 1};
        // Adapter positions 0 to 3 are compared with the expected view types in the order the
        // comment above lists them.
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
        }
        // containsAll ignores order and extra texts, so this only proves both text bodies are
        // visible somewhere in the chat.
        assertTrue(Device.texts(chat).containsAll(List.of("Hello Anna", "Nice to meet you")));
        Device.screenshot(chat, "single_chat");

        // Position 0 is the received picture; its ll_report_container is the tap target that opens
        // the full-size image.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_report_container).performClick();
        ImageActivity image = Device.follow(chat, ImageActivity.class);
        assertEquals(picture, image.getIntent().getDataString());
        View watermark = image.findViewById(R.id.wink_watermark);
        // The watermark being below the toolbar's bottom edge shows the image screen has laid out
        // its picture under the toolbar, not just inflated it.
        Device.waitUntil("picture shown", () -> watermark.isShown() && watermark.getTop() > image.findViewById(R.id.toolbar).getBottom());
        Device.screenshot(image, "image");
        // Position 2 is the sent location, and tapping its map preview opens ShowLocationActivity.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_location).performClick();
        ShowLocationActivity location = Device.follow(chat, ShowLocationActivity.class);
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        // The wait is on longitude. Latitude is then checked with zero tolerance, so both
        // coordinates must come back exactly as sent.
        Device.waitUntil("point shown", () -> shown[0] != null && shown[0].getCameraPosition().target.longitude == Device.LON);
        assertEquals(Device.LAT, shown[0].getCameraPosition().target.latitude, 0);
        Device.screenshot(location, "show_location");
    }

    @Test
    public void failedPublishMarksTheRowFailed() throws Exception {
        anna.match(me);
        SingleChatActivity chat = openChat(anna);
        // Stopping the stub server before typing makes the publish fail, so the message ends at
        // status 2 instead of 0.
        Device.server.stop();
        type(chat, "Anyone there?");
        List<BaseMessage> messages = ((ChatSingle) chat.chat).getmMessages();
        Device.waitUntil("send failed", () -> messages.get(0).getSendStatus() == 2);
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // The failed state reaches the view only after the model changes, so the test waits for
        // the row's pb_sending to turn clickable.
        Device.waitUntil("failed row", () -> list.getChildAt(0).findViewById(R.id.pb_sending).isClickable());
        assertTrue(list.getChildAt(0).findViewById(R.id.pb_sending).isShown());
        Device.screenshot(chat, "single_chat_failed");
    }

    @Test
    public void sendingFromLocationPickBeforeAnyFixCancels() throws Exception {
        anna.match(me);
        SingleChatActivity chat = openChat(anna);
        LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers disabled no fix can arrive, so the picker has no
        // location when send is tapped.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        chat.findViewById(R.id.ib_more).performClick();
        chat.findViewById(R.id.tv_location).performClick();
        LocationPickActivity pick = Device.follow(chat, LocationPickActivity.class);
        shadowOf(pick).clickMenuItem(R.id.action_send);
        assertTrue(pick.isFinishing());
        // A cancelled result must leave the chat untouched: no message is added, and the partner's
        // received array stays empty.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        Device.returnResult(pick, chat);
        assertTrue(((ChatSingle) chat.chat).getmMessages().isEmpty());
        assertEquals(0, anna.received().size());
    }

    @Test
    public void menuShowsUnmatchForAMatchChatAndBlockForAVipChat() throws Exception {
        anna.match(me);
        SingleChatActivity matchChat = openChat(anna);
        Toolbar toolbar = matchChat.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.single_chat_activity_unmatch).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.single_chat_activity_block).isVisible());
        // The match chat is backed out of and driven through pause, stop and destroy so that it is
        // gone before the second chat opens from home.
        matchChat.onBackPressed();
        Device.controller(matchChat).pause().stop().destroy();

        beth.vipChat(me);
        SingleChatActivity vipChat = openChat(beth);
        Toolbar vipToolbar = vipChat.findViewById(R.id.toolbar);
        assertFalse(vipToolbar.getMenu().findItem(R.id.single_chat_activity_unmatch).isVisible());
        assertTrue(vipToolbar.getMenu().findItem(R.id.single_chat_activity_block).isVisible());
        // Choosing block only opens a confirmation dialog. Nothing is sent until its positive
        // button is clicked.
        vipToolbar.getMenu().performIdentifierAction(R.id.single_chat_activity_block_item, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(vipChat.getString(R.string.block_user_string), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("chat closed", vipChat::isFinishing);
        // Confirming sends the partner a message whose messageType is BLOCK, and the chat
        // finishes.
        assertEquals(MessageTypes.BLOCK, last(beth.received()).get("messageType").getAsInt());
    }

    /** Opens the partner's chat from the messages tab. */
    private SingleChatActivity openChat(Partner partner) {
        // Rows appear asynchronously, so the search is polled. Each row's tag is its ChatSingle,
        // and if several rows share the holder id, the last one scanned wins.
        RecyclerView chats = home.findViewById(R.id.rv_message_chat);
        View[] row = new View[1];
        Device.waitUntil("chat row", () -> {
            for (int i = 0; i < chats.getChildCount(); i++) {
                if (((ChatSingle) chats.getChildAt(i).getTag()).getHolderId() == partner.id) {
                    row[0] = chats.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        // Opening the row starts SingleChatActivity from home; Device.follow returns that started
        // activity.
        row[0].performClick();
        return Device.follow(home, SingleChatActivity.class);
    }

    /**
     * The text is set and sent with no wait, so callers must wait for any status change
     * themselves.
     */
    private static void type(SingleChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.et_input)).setText(text);
        chat.findViewById(R.id.ib_send).performClick();
    }

    /**
     * On an empty array this index is -1, and Gson's JsonArray throws IndexOutOfBoundsException.
     */
    private static JsonObject last(JsonArray messages) {
        return messages.get(messages.size() - 1).getAsJsonObject();
    }
}
