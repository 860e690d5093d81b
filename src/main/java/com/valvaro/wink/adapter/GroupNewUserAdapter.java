/*
 * Shows a grid or strip of small avatars for a group's new users, at most 50. Images load through
 * Universal Image Loader, with a placeholder for missing, loading or failed URLs. Each icon is
 * tagged with its User, and a tap opens that user's profile. setUsers swaps the list and redraws
 * every item.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.R;
import com.valvaro.wink.User;
import com.valvaro.wink.ui.ProfileActivity;

import java.util.List;

public class GroupNewUserAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private Context context;
    private List<User> users;
    private DisplayImageOptions displayOptions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one view type exists, so the cast to UserIconHolder always matches what
        // createHolder returns.
        bindHolder((UserIconHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    public GroupNewUserAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
        displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.mipmap.ic_loading_icon)
                .showImageOnFail(R.mipmap.ic_loading_icon)
                .showImageOnLoading(R.mipmap.ic_loading_icon)
                .considerExifParams(true)
                .build();
    }

    public UserIconHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row is not attached here; RecyclerView adds it itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_groupchat_new_user, null);
        return new UserIconHolder(itemView);
    }

    public void bindHolder(UserIconHolder holder, int position){
        User user = users.get(position);
        // The tag lets onClick know which user was tapped without a position lookup.
        holder.iconView.setTag(user);
        // A null URL becomes an empty string, which the loader treats as an empty URI and shows
        // the placeholder from showImageForEmptyUri.
        String url = user.getUrl_small() == null ? "" : user.getUrl_small();
        ImageLoader.getInstance().displayImage(url, holder.iconView, displayOptions);
    }
    @Override
    public int getItemCount() {
        // Caps the count at 50; with 80 users only the first 50 are bound.
        return users.size() < 50 ? users.size() : 50;
    }
    @Override
    public void onClick(View v) {
        User user = (User) v.getTag();
        switch (v.getId()) {
            case R.id.iv_new_user_icon:
                // Passes the user id as a string together with the value 2 to
                // ProfileActivity.start.
                ProfileActivity.start(context, ""+user.getId(), 2);
                break;
        }
    }
    class UserIconHolder extends RecyclerView.ViewHolder{

        public ImageView iconView;

        public UserIconHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_new_user_icon);
            iconView.setOnClickListener(GroupNewUserAdapter.this);
        }

    }

    /**
     * Replaces the list reference rather than copying it, then refreshes all rows.
     */
    public void setUsers(List<User> users){
        this.users = users;
        notifyDataSetChanged();
    }
}
