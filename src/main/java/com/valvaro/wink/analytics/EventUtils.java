/*
 * One static method for each tracked action, grouped in nested classes. Each method fixes the
 * event id and, for some, builds a label from its arguments. The two private helpers supply the
 * application context, so callers need neither a context nor id strings.
 */
package com.valvaro.wink.analytics;

import com.umeng.analytics.MobclickAgent;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.billing.ProductDetails;

/**
 * The app's analytics events, grouped by screen and handed to umeng's MobclickAgent.
 */
public class EventUtils {

    /**
     * WinkApplication's application context is used, so events can be sent without an activity.
     */
    private static void event(String id) {
        MobclickAgent.onEvent(WinkApplication.getAppContext(), id);
    }

    /**
     * The label splits one event id into groups, such as by channel or room.
     */
    private static void event(String id, String label) {
        MobclickAgent.onEvent(WinkApplication.getAppContext(), id, label);
    }

    /**
     * The channel is sent as a string label; for example, the nearby chat button calls
     * indexClick(4), which sends label "4".
     */
    public static class IAP {
        /** channel: where the pay screen was opened from. */
        public static void indexClick(int channel) { event("iap_index_click", "" + channel); }
        public static void sevenDayClick(int channel) { event("iap_seven_day_click", "" + channel); }
        public static void oneMonthClick(int channel) { event("iap_one_month_click", "" + channel); }
        public static void threeMonthClick(int channel) { event("iap_three_month_click", "" + channel); }
        /**
         * The label joins productId and channel with an underscore, so product p bought from
         * channel 4 gives "p_4"; a null product throws.
         */
        public static void purchedSuccess(ProductDetails product, int channel) { event("iap_purchase_success", product.productId + "_" + channel); }
        public static void purchedFail(ProductDetails product, int channel) { event("iap_purchase_fail", product.productId + "_" + channel); }
    }

    public static class InAppPush {
        public static void like_click() { event("in_app_push_like_click"); }
        public static void match_click() { event("in_app_push_match_click"); }
        public static void message_click() { event("in_app_push_message_click"); }
    }

    public static class Match {
        public static void match() { event("match"); }
    }

    public static class Message {
        public static void send() { event("message_send"); }
        public static void picture() { event("message_picture"); }
        public static void location() { event("message_location"); }
    }

    public static class Nearby {
        public static void like() { event("nearby_like"); }
        public static void nope() { event("nearby_nope"); }
        public static void message() { event("nearby_message"); }
        public static void location() { event("nearby_location"); }
    }

    /**
     * Each registration choice has its own event id instead of a label.
     */
    public static class Regist {
        public static void male() { event("regist_male"); }
        public static void female() { event("regist_female"); }
        public static void make_new_friend() { event("regist_new_friends"); }
        public static void hook() { event("regist_hookup"); }
        public static void long_term() { event("regist_long_term"); }
    }

    public static class WhoLikesYou {
        public static void more() { event("who_likes_you_more"); }
    }

    /**
     * The room is the label, so sends and pictures can be counted per room.
     */
    public static class Chatroom {
        public static void chatroom_send(String room) { event("chatroom_send", room); }
        public static void chatroom_picture(String room) { event("chatroom_picture", room); }
    }
}
