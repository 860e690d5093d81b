/*
 * Lazily created singleton that wraps one PubNub client for the current user. init sets the keys,
 * the origin, a filter that drops messages whose metadata userId matches this user, and the user
 * id as UUID. It then adds the shared listener and subscribes to the user's own channel.
 * Subscribe, publish, history and push calls all use the client that init creates, so init must
 * run first. Incoming messages without an aps key go to MessageManager on the UI thread. History
 * loads keep only content messages and pass them to ChatManager.
 */
package com.valvaro.wink.im;

import com.fasterxml.jackson.databind.JsonNode;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PubNubManager {
    private static PubNubManager instance;
    /**
     * Stays null until init runs, so any earlier call that uses it throws NullPointerException.
     */
    private PubNub pubNub;
    /**
     * Copied from the current user in init; used for the filter expression and as the UUID.
     */
    private int userId;

    private PubNubManager() {

    }

    public static PubNubManager getInstance() {

        // Double-checked creation. The outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PubNubManager.class) {
                if (instance == null) {
                    instance = new PubNubManager();
                }
            }
        }
        return instance;
    }

    public void init(CurrentUser currentUser) {
        this.userId = currentUser.getId();
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
        // BODY verbosity makes the SDK log request and response bodies.
        pnConfiguration.setLogVerbosity(PNLogVerbosity.BODY);
        // The setting wink.server (host:port) points PubNub at that server, without TLS.
        String server = System.getProperty("wink.server");
        if (server != null) {
            pnConfiguration.setOrigin(server);
            pnConfiguration.setSecure(false);
        }

        // set push notification except own notification
        pnConfiguration.setFilterExpression("userId !='" + this.userId + "'");

        // With id 42, the filter above reads userId !='42', so messages whose publish metadata has
        // userId 42 are not delivered here; the same id, "42", becomes the UUID.
        pnConfiguration.setUuid(this.userId + "");
        pubNub = new PubNub(pnConfiguration);

        // The listener goes in before the first subscribe, so the status and messages from that
        // subscribe reach subscribeCallback.
        pubNub.addListener(subscribeCallback);

        //subscribe chat channel
        subscribe(Arrays.asList(currentUser.getImChannelId()));
    }

    public void subscribeChannel(String channel) {
        subscribe(Arrays.asList(channel));
    }

    public void subscribe(List<String> channels) {
        pubNub.subscribe().channels(channels).execute();
    }

    public void publish(Object msg, String channelId, Object meta, PNCallback<PNPublishResult> callback) {
        // shouldStore(true) keeps the message in channel history, where loadHistory can fetch it;
        // the meta object is what the filter expression is checked against.
        pubNub.publish().shouldStore(true).message(msg).meta(meta).channel(channelId).async(callback);
    }

    public void loadHistory(final String channelId, int messageNum) {
        // Requests the last messageNum entries with their timetokens, which fromJsonWithTimestamp
        // turns into millisecond timestamps.
        PubNubManager.getInstance().pubNub.history().channel(channelId).count(messageNum).includeTimetoken(true).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                handleHistoryResult(result, status);
            }

            private void handleHistoryResult(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    // On failure ChatManager gets a null list and false.
                    ChatManager.getInstance().updateGroupMessages(channelId, null, false);
                } else {
                    if (result != null && result.getMessages() != null) {
                        List<BaseMessage> messages = new ArrayList<>();
                        for (int i = 0;i <  result.getMessages().size();i++) {
                            PNHistoryItemResult item = result.getMessages().get(i);
                            JsonNode json = item.getEntry();
                            // Entries that have an aps key are push payloads and are skipped.
                            if (json.get("aps")== null) {
                                BaseMessage message = MessageFactory.fromJsonWithTimestamp(json.toString(), item.getTimetoken());
                                if (MessageTypes.isContentMessageType(message.getMessageType())) {
                                    message.setSendStatus(0);
                                    messages.add(message);
                                }
                            }
                        }
                        // A null result or null message list means ChatManager gets no call at
                        // all; otherwise the kept messages go in the order PubNub returned them.
                        ChatManager.getInstance().updateGroupMessages(channelId, messages, true);
                    }
                }
            }

        });
    }

    public void loadHistoryFrom(final String channelId, long timeToken) {
        // Sets no count, so the SDK's default history count applies.
        PubNubManager.getInstance().pubNub.history().channel(channelId).includeTimetoken(true).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                handleHistoryResultFrom(result, status);
            }

            private void handleHistoryResultFrom(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    // Filters the same way as loadHistory but reports to mergeSingleMessages, the
                    // single-chat path.
                    ChatManager.getInstance().mergeSingleMessages(channelId, null, false);
                } else {
                    if (result != null && result.getMessages() != null) {
                        List<BaseMessage> messages = new ArrayList<>();
                        for (int i = 0;i <  result.getMessages().size();i++) {
                            PNHistoryItemResult item = result.getMessages().get(i);
                            JsonNode json = item.getEntry();
                            if (json.get("aps")== null) {
                                BaseMessage message = MessageFactory.fromJsonWithTimestamp(json.toString(), item.getTimetoken());
                                if (MessageTypes.isContentMessageType(message.getMessageType())) {
                                    message.setSendStatus(0);
                                    messages.add(message);
                                }
                            }
                        }
                        ChatManager.getInstance().mergeSingleMessages(channelId, messages, true);
                    }
                }
            }

        });
    }



    private SubscribeCallback subscribeCallback = new SubscribeCallback() {
        /**
         * 当前用户网络变更
         */
        @Override
        public void status(PubNub pubNub, PNStatus status) {
            // Unexpected disconnects and timeouts trigger reconnect. The other listed categories
            // are only logged, and an unlisted category does nothing.
            switch (status.getCategory()) {
                case PNConnectedCategory:
                    Logger.d("ImPubNub", " status  PNConnectedCategory ");
                    break;
                case PNReconnectedCategory:
                    Logger.d("ImPubNub", " status  PNReconnectedCategory ");
                    break;
                case PNDisconnectedCategory:
                    Logger.d("ImPubNub", " status  PNDisconnectedCategory ");
                    break;
                case PNUnexpectedDisconnectCategory:
                    pubNub.reconnect();
                    break;
                case PNTimeoutCategory:
                    Logger.d("ImPubNub", " status  PNTimeoutCategory ");
                    pubNub.reconnect();
                    break;
                case PNAccessDeniedCategory:
                    Logger.d("ImPubNub", " status  PNAccessDeniedCategory ");
                    break;
            }


        }

        @Override
        public void presence(PubNub pubNub, PNPresenceEventResult result) {
        }

        @Override
        public void message(PubNub pubNub, final PNMessageResult message) {
            // 只处理非推送（不含 aps）的消息
            if (!(message.getMessage().get("aps") != null)){
                // The SDK calls from its own thread; the chats and lists a message changes are the UI thread's.
                WinkModel.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the channel, the raw JSON text and the timetoken; the message
                        // parameter is final so the Runnable can read it when it runs later.
                        MessageManager.getInstance().receiveMessage(message.getChannel(), message.getMessage().toString(), message.getTimetoken());
                    }
                });
            }
        }
    };


    public void addPushChannel(String channelId, String pushToken) {
        // Registers pushToken as a GCM device on this one channel, so PubNub can send push
        // notifications for that channel to the device.
        pubNub.addPushNotificationsOnChannels()
                .pushType(PNPushType.GCM)
                .channels(Arrays.asList(channelId))
                .deviceId(pushToken)
                .async(new PNCallback<PNPushAddChannelResult>() {
                    @Override
                    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                        onPushChannelAdded(result, status);
                    }

                    private void onPushChannelAdded(PNPushAddChannelResult result, PNStatus status) {
                    }
                });
    }

    public void publishPayload(Map<String, Object> payload, String toChannelId) {
        // shouldStore(false) keeps push payloads out of channel history, so history loads do not
        // return them.
        pubNub.publish().message(payload)
                .channel(toChannelId)
                .shouldStore(false)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        onPublished(result, status);
                    }

                    public void onPublished(PNPublishResult result, PNStatus status) {
                        if (status.isError()) {
                        }
                    }
                });
    }


}
