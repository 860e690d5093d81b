/*
 * Shows a preview row of at most five users who liked the current user, each as a rounded avatar
 * with an optional red dot. The dot is hidden for users whose id is in MatchManager's hidden
 * channel ids. Tapping an avatar or its cover opens WhoLikeActivity. loadAvatar can also replace a
 * loaded image with a blurred copy, built in the background from the disk-cache file and posted
 * back to the UI thread.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.ui.WhoLikeActivity;
import com.valvaro.wink.util.BlurUtil;

import java.util.List;

public class WhoLikePreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private Context context;
    private List<NearbyUser> users;
    /**
     * Taken from UserManager once, when the adapter is built.
     */
    private CurrentUser currentUser;
    private DisplayImageOptions displayOptions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((NearbyUserHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    public WhoLikePreviewAdapter(Context context, List<NearbyUser> users) {
        this.context = context;
        this.users = users;
        this.currentUser = UserManager.getInstance().getCurrentUser();

        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.groupchat_newuser_icon_wh)))
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.mipmap.ic_loading_icon)
                .showImageOnFail(R.mipmap.ic_loading_icon)
                .showImageOnLoading(R.mipmap.ic_loading_icon)
                .considerExifParams(true)
                .build();
    }

    public NearbyUserHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_single_chat_like, null);
        return new NearbyUserHolder(itemView);
    }

    public void bindHolder(NearbyUserHolder holder, int position){
        NearbyUser user = users.get(position);
        holder.avatarView.setTag(user);
        String url = user.getUrl_small();
        // The cover is hidden on every bind, so a reused holder never shows a stale cover.
        holder.avatarCover.setVisibility(View.GONE);
        // bindHolder always passes false, so avatars shown here are not blurred.
        loadAvatar(holder.avatarView, url, false);

        // The user id is turned into a string so it can be compared with the hidden-channel id
        // strings.
        if (MatchManager.getInstance().getHiddenChannelIds().contains("" + user.getUserid())) {
            holder.redPoint.setVisibility(View.GONE);
        }else{
            holder.redPoint.setVisibility(View.VISIBLE);
        }

    }

    private void loadAvatar(final ImageView imageView, final String url, final boolean needBlur) {
        ImageLoader.getInstance().displayImage(url, imageView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                if (needBlur) {
                    // Shows the placeholder straight away so the unblurred image is never visible
                    // while the blur is computed.
                    imageView.setImageResource(R.mipmap.ic_loading_icon);
                    if (loadedImage != null) {
                        WinkModel.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Blurs with radius 6 from the disk-cache file, not the decoded
                                // bitmap, and runs off the UI thread.
                                final Bitmap bitmapDisplay = BlurUtil.blur(context, ImageLoader.getInstance().getDiskCache().get(imageUri).getPath(), 6.0F);
                                if (bitmapDisplay != null) {
                                    // Setting an ImageView must happen on the UI thread, so the
                                    // result is posted back there.
                                    WinkModel.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(bitmapDisplay);
                                        }
                                    });
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // At most five previews; with three users all three show, with nine only the first five.
        return users.size() < 5 ? users.size() : 5;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cover and the avatar do the same thing, so the cases share one branch.
            case R.id.iv_user_icon_cover:
            case R.id.iv_user_icon:
                context.startActivity(new Intent(context, WhoLikeActivity.class));
                break;
        }
    }
    class NearbyUserHolder extends RecyclerView.ViewHolder{

        public ImageView avatarView;
        public ImageView avatarCover;
        public ImageView redPoint;
        /**
         * Both the avatar and its cover get the adapter as click listener; the red dot does not.
         */
        public NearbyUserHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            avatarView.setOnClickListener(WhoLikePreviewAdapter.this);
            avatarCover = (ImageView) itemView.findViewById(R.id.iv_user_icon_cover);
            avatarCover.setOnClickListener(WhoLikePreviewAdapter.this);
            redPoint = (ImageView) itemView.findViewById(R.id.iv_red_black_point);
        }
    }
}
