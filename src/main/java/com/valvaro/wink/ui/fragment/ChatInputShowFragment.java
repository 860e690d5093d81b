/*
 * Shows a chat as a reversed message list with a text input bar, and passes sends, retries, image
 * and location views, profile opens and image reports to the host ChatActivity. The activity owns
 * the message list. onChatUpdated gives the chat's list to the adapter, which replaces the
 * fragment's messages reference. After that, onMessageInserted, onMessageChanged and refreshAll
 * only tell the adapter about changes already made to that shared list. Each row stores its bound
 * message as a view tag, and the shared click listeners read it back, so a row must be bound
 * before its views are clicked.
 */
package com.valvaro.wink.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.LocationMessage;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.ui.ChatActivity;
import com.valvaro.wink.ui.ProfileActivity;
import com.valvaro.wink.widget.CustomLinearLayoutManager;
import com.valvaro.wink.widget.FontTextView;
import com.valvaro.wink.widget.ItemSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class ChatInputShowFragment extends BaseImagePickerFragment implements View.OnClickListener {

    private View inputLayout;  // 输入栏
    private View disabledView; // 暂时不可点击的View（有一定的时间），全部从新设置为可点击的

    private EditText inputEditText;// 输入框

    private RecyclerView messageList; // 消息列表
    private MessageAdapter messageAdapter; // 消息适配器
    private ChatActivity chatActivity; // 对应的Activity

    /**
     * setMessages replaces this with the chat's own list, so the adapter and the activity work on
     * the same object. New messages are expected at index 0, because onMessageInserted notifies
     * position 0.
     */
    private List<BaseMessage> messages = new ArrayList<>(); // 保存消息列表的变量

    /**
     * RGB_565 decodes avatars at 2 bytes per pixel instead of 4. The loading icon is shown while
     * loading, when loading fails, and for a null or empty URI.
     */
    private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.mipmap.ic_loading_icon).showImageOnFail(R.mipmap.ic_loading_icon).showImageOnLoading(R.mipmap.ic_loading_icon).cacheOnDisk(true).build();

    /**
     * An empty content URI shows the report placeholder. A received image row shows it after
     * reportClickListener clears that message's content and the row is bound again.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).showImageForEmptyUri(R.mipmap.reprot_pic).showImageOnFail(R.mipmap.reprot_pic).showImageOnLoading(R.mipmap.ic_loading_chat_message_image).build();

    private ImageLoader imageLoader = ImageLoader.getInstance();




    /**
     * onAttach runs first and already sets chatActivity. The adapter is built here so it exists
     * before onViewCreated attaches it to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatActivity = (ChatActivity) getActivity();
        messageAdapter = new MessageAdapter(chatActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        chatActivity = (ChatActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false keeps the inflated view unattached, because the fragment manager adds it
        // to the container itself.
        return inflater.inflate(R.layout.fragment_input_and_show, container, false);
    }

    @Override
    protected void onImageSelected(Uri uri) {

    }

    @Override
    protected void onPickerDismissed() {

    }

    /**
     * The message must already sit at index 0 of the shared list. In the reversed layout, position
     * 0 is at the bottom, so scrolling there brings the new row into view.
     */
    public void onMessageInserted(Chat chat, final BaseMessage message){
        messageAdapter.notifyItemInserted(0);
        messageList.scrollToPosition(0);
    }

    public void onChatUpdated(Chat chat, String chatName) {
        messageAdapter.setMessages(chat.getmMessages());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ib_send:
                sendTextMessage();
                break;

            case R.id.ib_more: {
                openInputChooser(view);
                break;
            }
            default:
                break;
        }
    }

    private void openInputChooser(View view) {
        if (chatActivity != null) {
            chatActivity.showInputChoose(view);
        }
    }

    /**
     * Only empty text is skipped; text made only of spaces is still sent. The field is cleared
     * after the activity takes the text. Nothing happens while chatActivity is null.
     */
    private void sendTextMessage() {
        if (chatActivity != null) {
            String message = inputEditText.getText().toString();
            if (!TextUtils.isEmpty(message)) {
                chatActivity.sendText(message);
                inputEditText.setText("");
            }
        }
    }

    /**
     * position must index the shared list as it is at the time of the call.
     */
    public void onMessageChanged(int position){
        messageAdapter.notifyItemChanged(position);
    }

    public void refreshAll(){
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Picks one of six row layouts from the message type and whether the current user sent it, and
     * binds each layout through its own method. The clickable views in every holder share the
     * fragment-level listeners, which read the message back from the tag set while binding.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a type outside 0 to 5, and getItemViewType never returns one.
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 0: {
                    View v = inflater.inflate(R.layout.item_chat_text_message_received, parent, false);
                    holder = new TextReceivedHolder(v);
                    break;
                }
                case 1: {
                    View v = inflater.inflate(R.layout.item_chat_text_message_sent, parent, false);
                    holder = new TextSentHolder(v);
                    break;
                }
                case 2: {
                    View v = inflater.inflate(R.layout.item_chat_image_message_received, parent, false);
                    holder = new ImageReceivedHolder(v);
                    break;
                }
                case 3: {
                    View v = inflater.inflate(R.layout.item_chat_image_message_sent, parent, false);
                    holder = new ImageSentHolder(v);
                    break;
                }
                case 4: {
                    View v = inflater.inflate(R.layout.item_chat_location_message_received, parent, false);
                    holder = new LocationReceivedHolder(v);
                    break;
                }
                case 5: {
                    View v = inflater.inflate(R.layout.item_chat_location_message_sent, parent, false);
                    holder = new LocationSentHolder(v);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseMessage message = messages.get(position);

            // The type is computed again here so that each cast matches the holder
            // onCreateViewHolder built for the same position.
            switch (getItemViewType(position)) {
                case 0:
                    bindTextReceived((TextReceivedHolder) holder, message);
                    break;
                case 1:
                    bindTextSent((TextSentHolder) holder, message, position);
                    break;
                case 2:
                    bindImageReceived((ImageReceivedHolder) holder, message);
                    break;
                case 3:
                    bindImageSent((ImageSentHolder) holder, message, position);
                    break;
                case 4:
                    bindLocationReceived((LocationReceivedHolder) holder, message);
                    break;
                case 5:
                    bindLocationSent((LocationSentHolder) holder, message, position);
                    break;
            }
        }

        /**
         * The location image carries the message for contentClickListener. Unlike the other sent
         * rows, the avatar here comes from the message's image path.
         */
        private void bindLocationSent(LocationSentHolder holder, BaseMessage message, int pos) {
            holder.location.setTag(message);
            updateSendStatus(message, holder.sendingIndicator, pos);
            loadImage(message.getImagePath(), holder.icon);
        }

        private void bindLocationReceived(LocationReceivedHolder holder, BaseMessage message) {
            holder.location.setTag(message);
            loadImage(message.getImagePath(), holder.icon);
        }

        private void bindImageReceived(ImageReceivedHolder holder, BaseMessage message) {

            // The avatar tag serves iconClickListener, and the container tag serves
            // contentClickListener when the image is tapped.
            holder.icon.setTag(message);
            holder.reportText.setTag(message);
            // A recycled row shows the report option only after its own long press.
            holder.reportText.setVisibility(View.GONE);
            holder.reportContainer.setTag(message);

            loadImage(message.getImagePath(), holder.icon);

            imageLoader.displayImage(message.getMessageContent(), holder.image, imageOptions);
        }


        /**
         * Sent rows show the current user's small avatar instead of a path stored on the message.
         */
        private void bindImageSent(ImageSentHolder holder, BaseMessage message, int pos) {
            holder.image.setTag(message);
            updateSendStatus(message, holder.sendingIndicator, pos);
            loadImage(UserManager.getInstance().getCurrentUser().getUrl_small(), holder.icon);
            imageLoader.displayImage(message.getMessageContent(), holder.image, imageOptions);
        }


        private void bindTextSent(TextSentHolder holder, BaseMessage message, int pos) {
            holder.message.setText(message.getMessageContent());
            updateSendStatus(message, holder.sendingIndicator, pos);
            loadImage(UserManager.getInstance().getCurrentUser().getUrl_small(), holder.icon);
        }

        /**
         * The avatar tag lets iconClickListener open the sender's profile.
         */
        private void bindTextReceived(TextReceivedHolder holder, BaseMessage message) {
            holder.icon.setTag(message);
            loadImage(message.getImagePath(), holder.icon);
            holder.message.setText(message.getMessageContent());
        }

        private void loadImage(String url, ImageView imageView) {
            imageLoader.displayImage(url, imageView, avatarOptions);
        }

        /**
         * A message counts as received when its sender id differs from the current user's id. Text
         * maps to 0 or 1, image to 2 or 3 and location to 4 or 5, with the received case first. An
         * unknown type keeps 0 and is drawn as received text. For example, an image sent by the
         * current user gives 3.
         */
        @Override
        public int getItemViewType(int position) {
            BaseMessage message = messages.get(position);
            int messageType = message.getMessageType();
            boolean received = message.getUserId() != UserManager.getInstance().getCurrentUser().getId();
            int viewType = 0;
            // 4: text, 5: image, 6: location
            switch (messageType) {
                case MessageTypes.TEXT:
                    viewType = received ? 0 : 1;
                    break;
                case MessageTypes.IMAGE:
                    viewType = received ? 2 : 3;
                    break;
                case MessageTypes.LOCATION:
                    viewType = received ? 4 : 5;
                    break;
            }

            return viewType;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * The fragment keeps the passed list itself, so the caller's later changes to it appear
         * after the matching notify call.
         */
        public void setMessages(List<BaseMessage> messages) {
            ChatInputShowFragment.this.messages = messages;
            notifyDataSetChanged();
        }


        /**
         * The send indicator gets iconClickListener, so tapping it retries a failed send.
         */
        class LocationSentHolder extends RecyclerView.ViewHolder {

            public ImageView icon;

            public ImageView location;

            public ProgressBar sendingIndicator;

            public LocationSentHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                location = (ImageView) itemView.findViewById(R.id.iv_location);
                location.setOnClickListener(contentClickListener);

                sendingIndicator = (ProgressBar) itemView.findViewById(R.id.pb_sending);
                sendingIndicator.setOnClickListener(iconClickListener);

            }
        }

        /**
         * Only the location image is clickable; the avatar gets no listener and no tag.
         */
        class LocationReceivedHolder extends RecyclerView.ViewHolder {

            public ImageView icon;

            public ImageView location;

            public LocationReceivedHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                location = (ImageView) itemView.findViewById(R.id.iv_location);
                location.setOnClickListener(contentClickListener);
            }
        }

        /**
         * Tapping the image opens it full size, and tapping the indicator retries a failed send.
         * The avatar has no listener.
         */
        class ImageSentHolder extends RecyclerView.ViewHolder {

            public ImageView image;

            public ImageView icon;

            public ProgressBar sendingIndicator;

            public ImageSentHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                image = (ImageView) itemView.findViewById(R.id.iv_image);
                image.setOnClickListener(contentClickListener);

                sendingIndicator = (ProgressBar) itemView.findViewById(R.id.pb_sending);
                sendingIndicator.setOnClickListener(iconClickListener);
            }
        }

        /**
         * Tapping the container opens the image, and a long press on it reveals the report text.
         * Tapping that text reports the image, and tapping the avatar opens the sender's profile.
         */
        class ImageReceivedHolder extends RecyclerView.ViewHolder {

            public ImageView image;

            public ImageView icon;

            public LinearLayout reportContainer;

            public FontTextView reportText;

            public ImageReceivedHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                image = (ImageView) itemView.findViewById(R.id.iv_image);
                reportText = (FontTextView) itemView.findViewById(R.id.tv_report_iamge);
                reportContainer = (LinearLayout) itemView.findViewById(R.id.ll_report_container);
                reportContainer.setOnClickListener(contentClickListener);
                reportContainer.setOnLongClickListener(reportLongClickListener);
                icon.setOnClickListener(iconClickListener);
                reportText.setOnClickListener(reportClickListener);
            }
        }

        /**
         * The send indicator is the only clickable view in a sent text row.
         */
        class TextSentHolder extends RecyclerView.ViewHolder {

            public TextView message;

            public ImageView icon;

            public ProgressBar sendingIndicator;

            public TextSentHolder(View v) {
                super(v);
                message = (TextView) v.findViewById(R.id.tv_message);
                icon = (ImageView) v.findViewById(R.id.iv_icon);
                sendingIndicator = (ProgressBar) v.findViewById(R.id.pb_sending);
                sendingIndicator.setOnClickListener(iconClickListener);
            }
        }


        class TextReceivedHolder extends RecyclerView.ViewHolder {

            public TextView message;

            public ImageView icon;

            public TextReceivedHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.iv_icon);
                icon.setOnClickListener(iconClickListener);
                message = (TextView) v.findViewById(R.id.tv_message);
            }
        }

    }

    /**
     * Handles both avatars and send indicators, and tells them apart by view id.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_icon: {
                    BaseMessage message = (BaseMessage) v.getTag();
                    String userId = message.getUserId()+"";
                    int messageChatType = message.getChatType();
                    // A message chat type of 2 is passed on as 2; any other value becomes 1.
                    int chatType = messageChatType == 2 ? 2 : 1;

                    ProfileActivity.open(chatActivity, userId, chatType);
                    break;
                }
                case R.id.pb_sending: {
                    // updateSendStatus sets this tag only for a failed send, and that is also the
                    // only state in which the indicator is clickable. The failed message is
                    // removed from the list and passed back to chatActivity.sendMessage. The
                    // tapped indicator then switches to the unclickable spinner.
                    BaseMessage message = (BaseMessage) v.getTag();
                    int position = messages.indexOf(message);

                    messages.remove(position);
                    messageAdapter.notifyItemRemoved(position);

                    chatActivity.sendMessage(message);
                    showSendingIndicator((ProgressBar) v);
                    break;
                }
            }
        }
    };
    /**
     * Handles taps on image and location content, using the message stored in the view tag.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseMessage message = (BaseMessage) v.getTag();
            switch (message.getMessageType()) {
                case MessageTypes.IMAGE: {
                    String url = message.getMessageContent();
                    // A null or empty URL, such as one cleared by reportClickListener, opens
                    // nothing. Otherwise the tapped view stops taking clicks until onPause makes
                    // it clickable again. Only the latest such view is remembered.
                    if (url != null && !url.equals("")) {
                        disabledView = v;
                        disabledView.setClickable(false);
                        chatActivity.showImage(v, url);
                    }
                    break;
                }
                case MessageTypes.LOCATION: {
                    // Index 0 of the parsed pair is read as longitude and index 1 as latitude.
                    double[] latLng = LocationMessage.getLocation(message.getMessageContent());
                    double latitude = latLng[1];
                    double longitude = latLng[0];
                    chatActivity.showLocation(latitude, longitude);
                    break;
                }
            }
        }
    };


    /**
     * @Description:长按举报
     */
    private View.OnLongClickListener reportLongClickListener = new View.OnLongClickListener() {
        // The report text is revealed only in a group chat. Returning true consumes the long press
        // in every chat type, so no click follows it.
        @Override
        public boolean onLongClick(View v) {
            LinearLayout reportLinearLayout = (LinearLayout) v;
            if (chatActivity.chat.getmChatType() == Chat.GROUP_CHAT)
                ((FontTextView) reportLinearLayout.findViewById(R.id.tv_report_iamge)).setVisibility(View.VISIBLE);
            return true;
        }
    };

    /**
     * @Description:举报
     */
    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the message stored at bind time, which stays right when the list shifts.
            BaseMessage baseMessage = (BaseMessage) v.getTag();
            // Reports the image URL through GroupChatManager, then removes that URL from both the
            // disk and memory caches.
            String url = baseMessage.getMessageContent();
            if (null != url) {
                GroupChatManager.getInstance().reportPic(chatActivity, UserManager.getInstance().getCurrentUser(), url);
                DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
                MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
            }
            // The content is cleared even when the URL was null. A later bind then loads an empty
            // URI, which imageOptions draws as the report placeholder, and contentClickListener
            // ignores the empty URL.
            baseMessage.setMessageContent("");
            v.setVisibility(View.GONE);
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputLayout = view.findViewById(R.id.layout_input);

        messageList = (RecyclerView) view.findViewById(R.id.rv_messages);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(chatActivity, CustomLinearLayoutManager.VERTICAL, false);
        // With reverse layout, position 0 is drawn at the bottom and higher indexes go upward.
        layoutManager.setReverseLayout(true);
        messageList.setLayoutManager(layoutManager);
        messageList.addItemDecoration(new ItemSpacingDecoration(0, getResources().getDimensionPixelSize(R.dimen.divider_chat_message_list), 0, 0));
        // The adapter was built in onCreate, so it already exists here.
        messageList.setAdapter(messageAdapter);

        // The send and more buttons route to this fragment's onClick.
        view.findViewById(R.id.ib_send).setOnClickListener(this);
        view.findViewById(R.id.ib_more).setOnClickListener(this);

        inputEditText = (EditText) view.findViewById(R.id.et_input);
    }

    // send status: 1 sending, 2 failed, 0 sent
    private void updateSendStatus(BaseMessage message, ProgressBar sendingIndicator, int pos) {
        // The tag is set only in the failed branch, the one state that makes the indicator
        // clickable for a retry. A status other than 0, 1 or 2 leaves a recycled indicator as it
        // was.
        if (message.getSendStatus() == 1) {
            showSendingIndicator(sendingIndicator);
            sendingIndicator.setVisibility(View.VISIBLE);
        } else if (message.getSendStatus() == 2) {
            showFailedIndicator(sendingIndicator);
            sendingIndicator.setTag(message);
            sendingIndicator.setVisibility(View.VISIBLE);
        } else if (message.getSendStatus() == 0) {
            sendingIndicator.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Makes the indicator an unclickable spinner, using the same rotating drawable for both the
     * indeterminate and the progress drawable.
     */
    private void showSendingIndicator(ProgressBar sendingIndicator) {
        sendingIndicator.setClickable(false);
        sendingIndicator.setIndeterminate(true);
        sendingIndicator.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bg_rotate));
        sendingIndicator.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bg_rotate));
    }

    /**
     * Shows a static retry icon and makes the indicator clickable, so iconClickListener can
     * resend.
     */
    private void showFailedIndicator(ProgressBar sendingIndicator) {
        sendingIndicator.setClickable(true);
        sendingIndicator.setIndeterminate(false);
        sendingIndicator.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_chongfa_pre));
        sendingIndicator.setProgressDrawable(getResources().getDrawable(R.drawable.ic_chongfa_pre));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restores clicks on the view that contentClickListener blocked when it opened an image.
        if (disabledView != null) {
            disabledView.setClickable(true);
        }
    }


}
