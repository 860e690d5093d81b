/*
 * Drives the home screen's messages tab under Robolectric against the stub server, with seeded
 * partners liking, matching and writing to the user who signs up in setUp, and checks the banner,
 * the relation grid, the who-likes page, the chat list, unread marks, the unmatch menu and
 * notifications. Partner calls reach the app through the server and its channels, so the tests
 * poll with Device.waitUntil instead of asserting at once. waitForBanner holds the display's
 * frames to catch the banner mid-animation, and passTime moves the main looper's clock. Some tests
 * restart the process and relaunch home to check what survives a new start.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.ui.ProfileActivity;
import com.valvaro.wink.ui.SingleChatActivity;
import com.valvaro.wink.ui.WhoLikeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchesJobTest {

    /**
     * Seeded partners; their ids 2 and 4 are what the assertions expect as "2", "wink_2" and
     * getUserid() == 4.
     */
    private final Partner anna = new Partner(2);
    private final Partner beth = new Partner(4);
    private HomeActivity home;
    /**
     * Id of the signed-up user, read in setUp; partners publish to channel "wink_" + me.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        home = Flows.signUp();
        // Read after sign-up, since the partners need the new user's id before any test runs.
        me = UserManager.getInstance().getCurrentUser().getId();
        Device.homeLoaded(home);
    }

    @Test
    public void likeThenMatchArriveOnBannerAndListsAndChatListShowsLastMessage() throws Exception {
        // With no likes or chats yet, the messages tab shows the get-VIP entry, which the wait
        // uses as its sign that the tab is up.
        home.findViewById(R.id.rb_message).performClick();
        Device.waitUntil("messages tab", () -> home.findViewById(R.id.tv_get_vip).isShown());
        Device.screenshot(home, "messages_tab_empty");
        home.findViewById(R.id.tv_get_vip).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing payChannel extra fails against the expected 1.
        assertEquals(1, pay.getIntExtra("payChannel", 0));
        home.findViewById(R.id.tv_goto_nearby).performClick();
        assertTrue(home.findViewById(R.id.discover_vp).isShown());
        // The tab is selected again so that the coming like lands while the messages tab is on
        // screen.
        home.findViewById(R.id.rb_message).performClick();

        // A like is a server request plus a type 0 message on the user's channel.
        anna.like(me);
        waitForBanner(R.string.sent_you_a_like, "home_like_banner");
        RecyclerView grid = home.findViewById(R.id.rv_user_relationship);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Tapping the like banner starts an activity for the liker, carrying Anna's id 2 as a
        // string.
        home.findViewById(R.id.linear_be_liked_match_attention).performClick();
        assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("userId"));

        home.findViewById(R.id.view_rv).performClick();
        WhoLikeActivity whoLikes = Device.follow(home, WhoLikeActivity.class);
        RecyclerView likes = whoLikes.findViewById(R.id.rv_wholikes_grid);
        assertEquals(1, likes.getAdapter().getItemCount());
        Device.screenshot(whoLikes, "who_likes_you");
        // The red point marks a like not yet seen; opening the liker's profile below must hide it.
        assertTrue(likes.getChildAt(0).findViewById(R.id.iv_red_black_point).isShown());
        likes.getChildAt(0).findViewById(R.id.iv_user_icon).performClick();
        Intent profile = shadowOf(whoLikes).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("userId"));
        Device.waitUntil("seen", () -> !likes.getChildAt(0).findViewById(R.id.iv_red_black_point).isShown());
        whoLikes.onBackPressed();
        // The back press only finishes the activity, so the controller runs its pause, stop and
        // destroy callbacks.
        Device.controller(whoLikes).pause().stop().destroy();

        // A match is a chat opened on the server plus a type 1 message; its banner opens the chat
        // on Anna's channel, "wink_2".
        anna.match(me);
        waitForBanner(R.string.it_s_a_match, "home_match_banner");
        home.findViewById(R.id.linear_be_liked_match_attention).performClick();
        assertEquals("wink_2", shadowOf(home).getNextStartedActivity().getStringExtra("channel"));
        RecyclerView chats = home.findViewById(R.id.rv_message_chat);
        Device.waitUntil("match chat row", () -> chats.isShown() && chats.getAdapter().getItemCount() == 1);
        // The match must not add a second relation for Anna; the grid still holds one entry.
        assertEquals(1, grid.getAdapter().getItemCount());

        anna.send(me, MessageTypes.TEXT, "Hi there", 0);
        Device.waitUntil("last message", () -> Device.texts(home).contains("Hi there"));
        View badge = home.findViewById(R.id.iv_unread_point);
        // A text from Anna shows as the row's last message and raises both the tab's unread badge
        // and the row's red point.
        assertTrue(badge.isShown());
        assertTrue(chats.getChildAt(0).findViewById(R.id.iv_red_black_point).isShown());
        Device.screenshot(home, "messages_tab");

        chats.getChildAt(0).performClick();
        SingleChatActivity chat = Device.follow(home, SingleChatActivity.class);
        ((TextView) chat.findViewById(R.id.et_input)).setText("Hello!");
        chat.findViewById(R.id.ib_send).performClick();
        // The reply typed in the chat screen is published to Anna's channel, so her history grows
        // to one message.
        Device.waitUntil("reply sent", () -> anna.received().size() == 1);
        chat.onBackPressed();
        Device.controller(chat).pause().stop().destroy();
        // Leaving the chat marks it read, which clears the badge and the row's point.
        Device.waitUntil("read", () -> !badge.isShown());
        assertFalse(chats.getChildAt(0).findViewById(R.id.iv_red_black_point).isShown());
        anna.send(me, MessageTypes.TEXT, "See you", 0);
        // A new message after reading sets the badge again.
        Device.waitUntil("unread again", badge::isShown);
        beth.match(me);
        beth.send(me, MessageTypes.TEXT, "Hey", 0);
        // Beth's match and text add a second row; waiting for "Hey" also waits for her last
        // message to show.
        Device.waitUntil("second chat", () -> chats.getAdapter().getItemCount() == 2 && Device.texts(home).contains("Hey"));

        // The next start pages the chats and likes in from the server, one a page, so that each list ends on an
        // empty page, and merges each channel's history in turn: Beth's channel, newest and first, holds nothing
        // from the user, and Anna's after it still gets its messages.
        new Partner(6).like(me);
        // The configure answer is fetched once and served from then on with im_page_size 1 in
        // place of 20.
        String config = Device.http("/DatingWeb/sys/getSystemConfigure_v2.do", null).replace("\"im_page_size\":20", "\"im_page_size\":1");
        Device.server.handle("/DatingWeb/sys/getSystemConfigure_v2.do", params -> config);
        // Nothing of the app's memory survives, so the lists can only come from the server and
        // channel history.
        Device.restartProcess();
        home = Flows.home(Flows.launch());
        Device.homeLoaded(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_later).performClick(); // the rating prompt of a second start
        home.findViewById(R.id.rb_message).performClick();
        RecyclerView loaded = home.findViewById(R.id.rv_message_chat);
        // "See you" is Anna's newest message, so the wait needs her channel's history merged after
        // Beth's.
        Device.waitUntil("chat with its last message", () -> loaded.isShown() && Device.texts(home).contains("See you"));
        assertTrue(home.findViewById(R.id.rv_user_relationship).isShown());
        // With one item a page, a merge that stopped early would leave the first chat with fewer
        // than the three messages expected.
        assertEquals(3, MatchManager.getInstance().getSingleChats().get(0).getmMessages().size());
        Device.screenshot(home, "messages_tab_restarted");
    }

    @Test
    public void repeatedLikeFromTheSameSenderAddsNoSecondRelation() throws Exception {
        home.findViewById(R.id.rb_message).performClick();
        anna.like(me);
        RecyclerView grid = home.findViewById(R.id.rv_user_relationship);
        Device.waitUntil("first like", () -> grid.isShown() && grid.getAdapter().getItemCount() == 1);
        anna.like(me);
        beth.like(me);
        // Beth's like is published after Anna's repeat on the same channel; waiting for it at
        // index 0 lets the repeat be handled before counting.
        Device.waitUntil("another sender's like", () -> MatchManager.getInstance().getRelationUsers().get(0).getUserid() == 4);
        assertEquals(2, MatchManager.getInstance().getRelationUsers().size());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void likesSeenBeforeTheNextStartStaySeenAfterIt() throws Exception {
        // Anna's like is seen before the restart by opening her profile from the who-likes page.
        anna.like(me);
        WhoLikeActivity whoLikes = openWhoLikes(1);
        whoLikes.findViewById(R.id.rv_wholikes_grid).findViewById(R.id.iv_user_icon).performClick();
        // Taking the profile intent keeps it from being read in place of a later start.
        shadowOf(whoLikes).getNextStartedActivity(); // the profile
        Device.restartProcess();
        home = Flows.home(Flows.launch());
        Device.homeLoaded(home);
        beth.like(me);
        whoLikes = openWhoLikes(2);
        // findViewById returns the first tile only, so just one like is opened after the restart
        // and the other must stay seen from before it.
        whoLikes.findViewById(R.id.rv_wholikes_grid).findViewById(R.id.iv_user_icon).performClick();
        RecyclerView likes = whoLikes.findViewById(R.id.rv_wholikes_grid);
        Device.waitUntil("both seen", () -> !likes.getChildAt(0).findViewById(R.id.iv_red_black_point).isShown()
                && !likes.getChildAt(1).findViewById(R.id.iv_red_black_point).isShown());
    }

    /**
     * Waits until MatchManager holds exactly the given number of likes, so the who-likes page
     * opens with all of them.
     */
    private WhoLikeActivity openWhoLikes(int likes) {
        home.findViewById(R.id.rb_message).performClick();
        Device.waitUntil("likes", () -> MatchManager.getInstance().getRelationUsers().size() == likes);
        home.findViewById(R.id.view_rv).performClick();
        return Device.follow(home, WhoLikeActivity.class);
    }

    @Test
    public void unmatchFromTheSwipeMenuRemovesTheRowAndSendsTheUnmatch() throws Exception {
        home.findViewById(R.id.rb_message).performClick();
        anna.match(me);
        RecyclerView chats = home.findViewById(R.id.rv_message_chat);
        Device.waitUntil("match chat row", () -> chats.isShown() && chats.getAdapter().getItemCount() == 1);
        // The swipe opens the row's menu, which holds the unmatch entry.
        swipeLeft(chats, chats.getChildAt(0));
        Device.screenshot(home, "messages_swipe_menu");
        clickText(chats.getChildAt(0), home.getString(R.string.unmatch));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is only screenshot after its window has been laid out with a width.
        Device.waitUntil("confirm dialog", () -> confirm.getWindow().getDecorView().getWidth() > 0);
        assertEquals(home.getString(R.string.unmatch_user_string), shadowOf(confirm).getMessage().toString());
        Device.screenshot(home, "messages_unmatch_confirm");
        // The positive button confirms, which removes the row and sends the unmatch.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Device.waitUntil("row removed", () -> chats.getAdapter().getItemCount() == 0);
        // With no chats left, the empty state with the link to nearby comes back.
        assertTrue(home.findViewById(R.id.tv_goto_nearby).isShown());
        // The unmatch is published on its own thread, so it may reach the channel after the row goes.
        Device.waitUntil("unmatch sent", () -> anna.received().size() > 0);
        JsonArray sent = anna.received();
        // The last message in Anna's history must be of the unmatch type.
        assertEquals(MessageTypes.UNMATCH, sent.get(sent.size() - 1).getAsJsonObject().get("messageType").getAsInt());
        // The server must report no single chat left for Anna, user 2 with token seed-2.
        assertTrue(Device.http("/DatingWeb/im/querySingleChat_v2.do", Partner.form("userid", 2, "usertoken", "seed-2")).contains("\"count\":0"));
    }

    @Test
    public void pausedAppPostsTheNotificationAndResumedOneDoesNot() throws Exception {
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing and stopping home puts the app in the background, where a like posts a
        // notification.
        Device.controller(home).pause().stop();
        anna.like(me);
        Device.waitUntil("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(home.getString(R.string.you_have_a_new_like), posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent leads back to HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        Device.controller(home).start().resume();
        beth.like(me);
        Device.waitUntil("like shown", () -> MatchManager.getInstance().getRelationUsers().size() == 2);
        // Beth's like arrives while home is resumed; it is shown in the list, but the count of
        // posted notifications stays 1.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /** The user's finger drags the row to the left, which opens its swipe menu. */
    private static void swipeLeft(RecyclerView list, View row) {
        // Every event of the gesture shares this down time, as one touch sequence requires.
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The touch starts 20 pixels inside the list's right edge, halfway down the row.
        float x = list.getWidth() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 40 pixels, each 10 ms apart, drag the row 400 pixels left; the release at x
        // - 400 ends where the last move did.
        for (int step = 1; step <= 10; step++) {
            passTime(10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 400, y, 0));
        // A second on the clock lets the menu's opening animation finish.
        passTime(1000);
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the text, and the message names that text on failure.
        assertEquals(text, 1, found.size());
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * Waits for the banner to read the text, with the display's frames held (they run as the clock is moved on) so
     * that the banner can be seen half way through its animation.
     */
    private void waitForBanner(int text, String screenshot) throws Exception {
        TextView banner = home.findViewById(R.id.tv_notification_content);
        // With the choreographer paused, frames only run when passTime moves the clock, so the
        // loop can stop partway through the animation.
        ShadowChoreographer.setPaused(true);
        try {
            // Up to 1000 rounds of 10 ms on the clock and 20 ms of real sleep, giving work on
            // other threads real time to deliver the message.
            for (int i = 0; !banner.getText().toString().equals(home.getString(text)); i++) {
                assertTrue("banner " + home.getString(text), i < 1000);
                passTime(10);
                Thread.sleep(20);
            }
            View view = home.findViewById(R.id.linear_be_liked_match_attention);
            // Alpha is checked every 50 ms for at most 40 rounds, so the fade-in must end within 2
            // seconds of clock time.
            for (int i = 0; view.getAlpha() < 1; i++) {
                assertTrue("banner faded in", i < 40);
                passTime(50);
            }
            assertTrue(banner.isShown());
            Device.screenshot(home, screenshot);
        } finally {
            // Runs even when an assertion fails, so no later test starts with frames held.
            ShadowChoreographer.setPaused(false);
            // Three seconds on the clock let the rest of the banner's timing run before the test
            // goes on.
            passTime(3000);
        }
    }

    /** Lets the clock run on, e.g. for the banner's animation. */
    private static void passTime(long millis) {
        // idleFor runs every main-looper task that falls due within that span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
