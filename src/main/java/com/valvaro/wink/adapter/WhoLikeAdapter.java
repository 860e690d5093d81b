/*
 * Shows each user who likes the current user as a large picture in a grid. The red dot depends on
 * whether the user's id, as a string, is in MatchManager's hidden channel ids. A tap calls
 * hideChat with that id, rebinds every row so the dot is read again, and opens the profile by id
 * with the value 3.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.R;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.ui.ProfileActivity;

import java.util.List;

/**
 * Grid of the users who like the current user. A red dot marks the ones not seen yet; a tap
 * marks the user seen and opens the profile.
 */
public class WhoLikeAdapter extends RecyclerView.Adapter<WhoLikeAdapter.WhoLikeHolder> implements View.OnClickListener {

    private Context context;
    private List<NearbyUser> users;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.mipmap.ic_loading_icon)
            .showImageOnFail(R.mipmap.ic_loading_icon)
            .showImageOnLoading(R.mipmap.ic_loading_icon)
            .cacheOnDisk(true)
            .build();

    public WhoLikeAdapter(Context context, List<NearbyUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public WhoLikeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false applies the parent's layout params
        // without adding the view, since RecyclerView attaches it itself.
        return new WhoLikeHolder(LayoutInflater.from(context).inflate(R.layout.item_who_like, parent, false));
    }

    @Override
    public void onBindViewHolder(WhoLikeHolder holder, int position) {
        NearbyUser user = users.get(position);
        // The tag carries the user so the shared onClick can tell which row was tapped.
        holder.avatarView.setTag(user);
        ImageLoader.getInstance().displayImage(user.getUrl_big(), holder.avatarView, displayOptions);
        // Ids are stored as strings, so user 42 is looked up as "42".
        boolean seen = MatchManager.getInstance().getHiddenChannelIds().contains("" + user.getUserid());
        holder.redPoint.setVisibility(seen ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onClick(View v) {
        NearbyUser user = (NearbyUser) v.getTag();
        MatchManager.getInstance().hideChat("" + user.getUserid());
        // The tapped position is not kept, so every row is rebound to refresh its dot.
        notifyDataSetChanged();
        ProfileActivity.startWithUserId(context, "" + user.getUserid(), 3);
    }

    class WhoLikeHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        ImageView redPoint;

        WhoLikeHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            avatarView.setOnClickListener(WhoLikeAdapter.this);
            redPoint = (ImageView) itemView.findViewById(R.id.iv_red_black_point);
        }
    }
}
