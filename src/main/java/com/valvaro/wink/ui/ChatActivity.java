/*
 * Base screen for a chat: it sends text, picture and location messages into the current channel,
 * opens images and locations in their own activities, and relays MessageManager events to the
 * input fragment. onCreate registers it as chat and send-status listener and onDestroy removes
 * both, so subclasses must set chat, chatChannel and the fragments before messages arrive or input
 * is used. A picture goes through a background compress-and-upload whose completion sends the
 * uploaded URL as an image message. Chat type 2 is treated apart: it logs chatroom events, hides
 * the location option and skips the push payload.
 */
package com.valvaro.wink.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.View;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.StorageDirectories;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.im.MessageFactory;
import com.valvaro.wink.im.PubNubManager;
import com.valvaro.wink.listener.ChatEventListener;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.FileUploadResponse;
import com.valvaro.wink.ui.fragment.ChatInputShowFragment;
import com.valvaro.wink.ui.fragment.InputChooseFragment;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class ChatActivity extends BaseActivity implements ChatEventListener,
        MessageManager.SendStatusListener {

    /**
     * Never assigned in this class; it must be set before any send or callback, since each one
     * reads its type, channel or message list.
     */
    public Chat chat;

    protected ChatInputShowFragment inputShowFragment;
    protected InputChooseFragment inputChooseFragment;

    /**
     * Channel every outgoing message uses; onChatMessage compares incoming chats against it to
     * ignore other conversations.
     */
    protected String chatChannel;
    protected CurrentUser currentUser;
    /**
     * Created in onCreate with this activity and used for the image upload.
     */
    protected DateService dateService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateService = new DateService(this);
        // Read once at creation, so its id and small picture URL stamp every message this screen
        // sends.
        currentUser = UserManager.getInstance().getCurrentUser();
        MessageManager.getInstance().addChatListener(this);
        MessageManager.getInstance().addSendStatusListener(this);
    }

    public void showImage(View view, String url) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.setData(Uri.parse(url));
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this);
        ActivityCompat.startActivity(this, intent, options
                .toBundle());
    }

    public void showInputChoose(View view) {
        AppUtils.hideKeyboard(view);
        getSupportFragmentManager().beginTransaction()
                .show(inputChooseFragment).commit();
        // The location option is offered for every chat type except 2.
        inputChooseFragment.setLocationVisible(chat.getmChatType() != Chat.GROUP_CHAT);
    }

    public void hideInputChoose() {
        getSupportFragmentManager().beginTransaction()
                .hide(inputChooseFragment).commit();
    }

    //===========================Message=======================================

    public void sendImage(String path) {
        try {
            compressAndUpload(new File(path),
                    new DateResponseListener(this,true) {
                @Override
                public void onComplete(DateResponse fileUploadResponse) {
                    // The listener receives a generic DateResponse, so it is cast to
                    // FileUploadResponse, whose result is the uploaded URL.
                    onUploadComplete((FileUploadResponse)fileUploadResponse);
                }

                @Override
                public void onError(DateError error) {

                }

                public void onUploadComplete(FileUploadResponse responseObject) {
                    String url = responseObject.getResponseObject();
                    // Only a non-empty URL becomes a picture message.
                    if (!TextUtils.isEmpty(url)) {
                        sendPicture(url);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Scales the image down, re-encodes it as JPEG in a temp file and uploads it in the background
    private void compressAndUpload(final File sourceFile,final DateResponseListener<FileUploadResponse> listener) throws JSONException {
        WinkModel.runInBackground(new Runnable() {
            @Override
            public void run() {
                int size = 1080;
                Bitmap bitmap = ImageUtils.loadBitmap(size, sourceFile.getPath());

                File targetFile=null;
                // If loadBitmap returns null or the file cannot be written, targetFile is null and
                // the upload is skipped.
                if (bitmap != null) {
                    FileOutputStream out;
                    try {
                        // The JPEG goes to a timestamp-named file in the app's temp directory.
                        targetFile = AppUtils.createTimestampFile(StorageDirectories.getInstance().getTempDir());
                        out = new FileOutputStream(targetFile);
                        // Quality 50 of 100 trades image detail for a smaller upload.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that was not written whole is not uploaded.
                        targetFile = null;
                    }
                }
                if(targetFile!=null) {
                    try {
                        // Runs on the background thread, so dateService and currentUser must
                        // already be set by onCreate; the listener receives the upload response.
                        dateService.uploadImage(currentUser.getId(), targetFile, listener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a text message stamped with the current time, sends it, then logs a chatroom event
     * with the room name for type 2 or a message event for single chats.
     */
    public void sendText(String content) {
        sendMessage(MessageFactory.createTextMessage(currentUser.getId(),
                currentUser.getUrl_small(), content, chat.getmChatType(),
                System.currentTimeMillis()));
        // Type 2 chats are handled as ChatGroup so the room name can be logged.
        if (chat.getmChatType() == Chat.GROUP_CHAT) {
            EventUtils.Chatroom.chatroom_send(((ChatGroup) chat).getRoom_name());
        }
        if (Chat.isSingleChat(chat.getmChatType())) {
            EventUtils.Message.send();
        }
    }

    /**
     * Same flow as sendText, with the uploaded URL as content and picture events logged.
     */
    public void sendPicture(String url) {
        sendMessage(MessageFactory.createImageMessage(currentUser.getId(),
                currentUser.getUrl_small(), url, chat.getmChatType(),
                System.currentTimeMillis()));
        if (chat.getmChatType() == Chat.GROUP_CHAT) {
            EventUtils.Chatroom.chatroom_picture(((ChatGroup) chat).getRoom_name());
        }
        if (Chat.isSingleChat(chat.getmChatType())) {
            EventUtils.Message.picture();
        }
    }

    public void sendLocation(double longitude, double latitude) {
        sendMessage(MessageFactory.createLocationMessage(currentUser.getId(),
                currentUser.getUrl_small(), longitude, latitude,
                chat.getmChatType(), System.currentTimeMillis()));
        // Location messages are logged only for single chats; type 2 has no location event, in
        // line with the hidden location option.
        if (Chat.isSingleChat(chat.getmChatType())) {
            EventUtils.Message.location();
        }
    }

    public void sendMessage(BaseMessage message) {
        MessageManager.getInstance().sendMessage(message, chatChannel);
        // handleMessage receives the outgoing message on the same channel right after it is sent.
        MessageManager.getInstance().handleMessage(message, chatChannel);
        // Every chat type except 2 also gets a push payload published on the channel through
        // PubNubManager.
        if (chat.getmChatType() != Chat.GROUP_CHAT) {
            PubNubManager.getInstance().publishPayload(
                    MessageFactory.newMessagePushPayload(), chatChannel);
        }
    }

    //===========================UI=======================================
    protected void refreshInputFragment() {
        // Does nothing until inputShowFragment exists; the user id is taken fresh from UserManager
        // and passed as a string.
        if (inputShowFragment != null) {
            inputShowFragment.onChatUpdated(chat, UserManager.getInstance()
                    .getCurrentUser().getId() + "");
        }
    }

    protected void reloadMessages() {
        if (inputShowFragment != null) {
            inputShowFragment.refreshAll();
        }
    }


    @Override
    public void onChatMessage(Chat chat, BaseMessage message) {
        // Messages for other channels are dropped, so the globally registered listener only
        // updates this screen's conversation.
        if (chat.getChatChannel().equals(chatChannel)) {
            inputShowFragment.onMessageInserted(chat, message);
        }
    }

    @Override
    public void onSendFailed(String channel, BaseMessage message) {
        // The index is the message's position in the chat's list, found by equals, so the fragment
        // redraws that row with its new send state; a message not in the list gives -1.
        int index = chat.getmMessages().indexOf(message);
        inputShowFragment.onMessageChanged(index);
    }

    @Override
    public void onSendSucceeded(String channel, BaseMessage message) {
        int index = chat.getmMessages().indexOf(message);
        inputShowFragment.onMessageChanged(index);
    }

    public void showLocation(double latitude, double longitude) {
        Intent intent = new Intent(ChatActivity.this, ShowLocationActivity.class);
        // Coordinates travel to ShowLocationActivity as latitude and longitude double extras.
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so MessageManager stops calling back into a destroyed
        // activity.
        MessageManager.getInstance().removeSendStatusListener(this);
        MessageManager.getInstance().removeChatListener(this);
    }

}
