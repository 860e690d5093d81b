/*
 * Shows nearby users in a RecyclerView, one card per user, with a portrait, a VIP label, a goal
 * label, the distance and the time since last login. Every card button and the portrait share this
 * adapter as their click listener. bindItem stores the bound NearbyUser as each view's tag, so
 * onClick can tell which user was tapped. A chat tap that cannot start remembers the user in
 * clickedUser and opens the payment screen, and openChatDialog later retries with that user.
 * removeUserById and setUsers change the list and tell the RecyclerView.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.NearbyManager;
import com.valvaro.wink.ui.ChoicePayActivity;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.ProfileActivity;
import com.valvaro.wink.widget.FontTextView;

import java.util.List;

public class NearbyUserListAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
	/**
	 * Set by casting the constructor's Context, so this adapter can only be built from a
	 * HomeActivity; any other Context throws ClassCastException.
	 */
	private HomeActivity activity;
	private List<NearbyUser> users;
	private String distanceUnit;
	/**
	 * Null until a chat tap fails to start a chat; only openChatDialog reads it, and a later
	 * failed chat tap overwrites it.
	 */
	private NearbyUser clickedUser;
	/**
	 * One placeholder image serves for an empty URL, a failed load and a load in progress, and
	 * loaded portraits are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().considerExifParams(true).cacheOnDisk(true)
	.cacheInMemory(true).showImageForEmptyUri(R.mipmap.ic_loading_chat_message_image).showImageOnFail(R.mipmap.ic_loading_chat_message_image)
	.showImageOnLoading(R.mipmap.ic_loading_chat_message_image).build();
	/**
	 * Both Location objects are reused by every bindItem call, which overwrites their coordinates
	 * before measuring, so no new objects are made per row.
	 */
	private Location myLocation = new Location(LocationManager.GPS_PROVIDER);
	private Location userLocation = new Location(LocationManager.GPS_PROVIDER);


	public NearbyUserListAdapter(Context context, List<NearbyUser> users)
	{
		this.activity = (HomeActivity) context;
		this.users = users;
		// The unit text is read once here and appended to every formatted distance.
		distanceUnit = activity.getString(R.string.distance_unit);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindItem((NearbyUserViewHolder) holder, position);
	}

	public NearbyUserViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	{
		View contentView = LayoutInflater.from(activity).inflate(R.layout.item_fragment_nearby, null);
		return new NearbyUserViewHolder(contentView);
	}

	public void bindItem(NearbyUserViewHolder viewHolder, int position)
	{
		// Guards the lookup below when the list is empty.
		if (users.size() < 1)
		{
			return;
		}
		NearbyUser nearbyUser = users.get(position);
		ImageLoader.getInstance().displayImage(nearbyUser.getUrl_big(), viewHolder.portraitView, imageOptions);
		// An isfee of 0 hides the VIP label; INVISIBLE keeps its space, so the card layout does
		// not shift between users.
		if (nearbyUser.getIsfee() == 0)
		{
			viewHolder.vipText.setVisibility(View.INVISIBLE);
		} else
		{
			viewHolder.vipText.setVisibility(View.VISIBLE);
		}
		// A target other than 1, 2 or 3 leaves text null and background 0, so a recycled view has
		// its old label text and background cleared.
		String target = null;
		int targetBgRes = 0;
		switch (nearbyUser.getTarget())
		{
			case 1:
				target = activity.getString(R.string.new_friends);
				targetBgRes = R.mipmap.ic_nearby_newfriends;
				break;
			case 2:
				target = activity.getString(R.string.hookup);
				targetBgRes = R.mipmap.ic_nearby_hookup;
				break;
			case 3:
				target =  activity.getString(R.string.long_term);
				targetBgRes = R.mipmap.ic_nearby_long;
				break;
		}
		viewHolder.targetText.setText(target);
		viewHolder.targetText.setBackgroundResource(targetBgRes);

		myLocation.setLongitude(UserManager.getInstance().getCurrentUser().getLon());
		myLocation.setLatitude(UserManager.getInstance().getCurrentUser().getLat());
		userLocation.setLatitude(nearbyUser.getLat());
		userLocation.setLongitude(nearbyUser.getLon());
		// distanceTo returns meters, so dividing by 1000 gives kilometers; for example 2500 m is
		// passed to formatDistance as 2.5, then the unit is appended.
		float distance = myLocation.distanceTo(userLocation);

		String distanceString = AppUtils.formatDistance(distance/1000) + distanceUnit;
		viewHolder.distanceText.setText(distanceString);

		// Elapsed time is measured against the server's clock rather than the device clock.
		viewHolder.timeText.setText(AppUtils.formatElapsedTime(nearbyUser.getLast_login_date(), WinkApplication.getServerTime()));
		// These tags are what onClick reads back; they are updated on every bind because holders
		// are recycled between users.
		viewHolder.likeButton.setTag(nearbyUser);
		viewHolder.deleteButton.setTag(nearbyUser);
		viewHolder.chatButton.setTag(nearbyUser);
		viewHolder.locationButton.setTag(nearbyUser);
		viewHolder.portraitView.setTag(nearbyUser);
	}

	@Override
	public int getItemCount()
	{
		return users.size();
	}

	@Override
	public void onClick(View view)
	{
		NearbyUser nearbyUser = (NearbyUser) view.getTag();

		// Tapping the portrait opens the profile, delete dislikes, like likes, chat tries to open
		// a chat, and location asks NearbyManager to open the location.
		switch (view.getId())
		{
			case R.id.nearby_item_portrait:
				ProfileActivity.startWithUser(activity, nearbyUser, 1);
				break;

			case R.id.nearby_delete:
				EventUtils.Nearby.nope();
				NearbyManager.getInstance().dislike(nearbyUser);
				break;

			case R.id.nearby_like:
				EventUtils.Nearby.like();
				NearbyManager.getInstance().like(nearbyUser);
				break;

			case R.id.nearby_chat:
				// The message event is logged only for VIP users, while indexClick(4) is logged on
				// every chat tap.
				if (UserManager.getInstance().getCurrentUser().getIsVip())
				{
					EventUtils.Nearby.message();
				}
				EventUtils.IAP.indexClick(4);
				// When tryStartChat returns false, the user is remembered and the payment screen
				// opens with the same source code 4, so openChatDialog can resume the chat
				// afterwards.
				boolean startChat = ChatManager.getInstance().tryStartChat(activity, nearbyUser, false);
				if (!startChat)
				{
					clickedUser = nearbyUser;
					ChoicePayActivity.start(activity, 4);
				}
				break;

			case R.id.nearby_location:
				boolean isOpenLocation = NearbyManager.getInstance().openLocation(activity, nearbyUser);
				if (isOpenLocation)
				{
					EventUtils.Nearby.location();
				}
				break;
		}
	}

	/**
	 * Retries the chat with the user saved by the last failed chat tap, passing true instead of
	 * the false used in onClick.
	 */
	public void openChatDialog()
	{
		EventUtils.Nearby.message();
		ChatManager.getInstance().tryStartChat(activity, clickedUser, true);
	}

	/**
	 * Looks up each child view once and registers the adapter as its click listener, so binding
	 * only has to change the tags.
	 */
	class NearbyUserViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView portraitView;
		public FontTextView targetText;
		public FontTextView distanceText;
		public FontTextView timeText;
		public FontTextView vipText;
		public ImageView deleteButton;
		public ImageView likeButton;
		public ImageView chatButton;
		public ImageView locationButton;

		public NearbyUserViewHolder(View itemView)
		{
			super(itemView);
			this.portraitView = (ImageView) itemView.findViewById(R.id.nearby_item_portrait);
			portraitView.setOnClickListener(NearbyUserListAdapter.this);
			this.targetText = (FontTextView) itemView.findViewById(R.id.tv_target);
			this.distanceText = (FontTextView) itemView.findViewById(R.id.tv_distance);
			this.timeText = (FontTextView) itemView.findViewById(R.id.tv_time);
			this.vipText = (FontTextView) itemView.findViewById(R.id.tv_vip);
			this.deleteButton = (ImageView) itemView.findViewById(R.id.nearby_delete);
			deleteButton.setOnClickListener(NearbyUserListAdapter.this);
			this.likeButton = (ImageView) itemView.findViewById(R.id.nearby_like);
			likeButton.setOnClickListener(NearbyUserListAdapter.this);
			this.chatButton = (ImageView) itemView.findViewById(R.id.nearby_chat);
			chatButton.setOnClickListener(NearbyUserListAdapter.this);
			this.locationButton = (ImageView) itemView.findViewById(R.id.nearby_location);
			locationButton.setOnClickListener(NearbyUserListAdapter.this);
		}

	}

	/**
	 * Finds the first user with a matching id, then removes it by position; when no user matches,
	 * nothing changes and no notify is sent.
	 */
	public void removeUserById(int userId)
	{
		int position = -1;
		for (NearbyUser nearbyUser : users)
		{
			if (nearbyUser.getUserid() == userId)
			{
				position = users.indexOf(nearbyUser);
				break;
			}
		}
		if (position >= 0)
		{
			users.remove(position);
			// Removing the last user triggers a full refresh instead of an item-removed animation.
			if (users.isEmpty())
			{
				notifyDataSetChanged();
			} else
			{
				notifyItemRemoved(position);
			}
		}
	}

	/**
	 * Replaces the list reference itself, so later removals change the caller's list.
	 */
	public void setUsers(List<NearbyUser> users)
	{
		this.users = users;
		notifyDataSetChanged();
	}
}
