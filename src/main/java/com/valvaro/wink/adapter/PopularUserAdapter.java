/*
 * Shows popular users' avatars, fetched from the date service one page of 60 at a time. The
 * constructor requests the first page, and binding the last row requests the next one on a
 * background thread. loadPage is gated by the loading flag and by totalPages. The response
 * callback adds to or replaces users, advances page and posts notifyDataSetChanged to the main
 * thread. Tapping an avatar opens that user's profile.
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
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.bean.PopularUser;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.PopularUserResponse;
import com.valvaro.wink.ui.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PopularUserAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
	private Context context;
	private DisplayImageOptions imageOptions;
	private IDateService dateService;

	/**
	 * The next page to request; it starts at 1 and is advanced only after a non-empty response.
	 */
	private int page = 1;
	/**
	 * 0 means the page count is not known yet, which lets the first request through.
	 */
	private int totalPages = 0;
	/**
	 * True from the moment a request is sent until its success or error callback, so repeated
	 * last-row binds do not send duplicate requests.
	 */
	private volatile boolean loading = false;
	private List<PopularUser> users = new ArrayList<>();
	/**
	 * Captured when the adapter is created; every request uses this user's id and gender.
	 */
	private CurrentUser currentUser = UserManager.getInstance().getCurrentUser();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createItemViewHolder(parent, viewType);
	}

	public PopularUserAdapter(Context context, IDateService dateService)
	{
		this.context = context;
		this.dateService = dateService;
		this.imageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
		.showImageForEmptyUri(R.mipmap.ic_loading_icon).showImageOnFail(R.mipmap.ic_loading_icon)
		.showImageOnLoading(R.mipmap.ic_loading_icon).considerExifParams(true).build();
		// The first page is requested as soon as the adapter exists.
		loadPage(currentUser.getId(), page, false);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindItem((PopularUserViewHolder) holder, position);
	}

	public PopularUserViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.item_popular_user, null);

		return new PopularUserViewHolder(contentView);
	}

	public void bindItem(PopularUserViewHolder holder, int position)
	{
		PopularUser popularUser = users.get(position);
		holder.avatarView.setTag(popularUser);
		ImageLoader.getInstance().displayImage(popularUser.urlBig, holder.avatarView, imageOptions);

		// Last item bound: load the next page
		if(getItemCount() != 0 && position == getItemCount() - 1)
		{
			WinkModel.runInBackground(new Runnable()
			{
				@Override
				public void run()
				{
					// page is read when the runnable runs, so it picks up any increment made in
					// the meantime.
					loadPage(currentUser.getId(), page, false);
				}

			});
		}
	}

	@Override
	public int getItemCount()
	{
		return users.size();
	}

	class PopularUserViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView avatarView;

		public PopularUserViewHolder(View itemView)
		{
			super(itemView);
			avatarView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
			avatarView.setOnClickListener(PopularUserAdapter.this);
		}

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.iv_user_icon:
				PopularUser popularUser = (PopularUser) view.getTag();
				// Passes the numeric id as a String by concatenation, with source code 6.
				ProfileActivity.startWithUserId(context, "" + popularUser.userid, 6);
				break;
		}
	}

	/**
	 * Asks for page 1 in replace mode; it is ignored while another load is running.
	 */
	public void refresh()
	{
		loadPage(currentUser.getId(), 1, true);
	}

	private synchronized void loadPage(int userId, int page,final boolean refresh)
	{
		// With totalPages 3, page 4 is skipped; with totalPages 0, any page is allowed.
		if(!loading&&(totalPages==0 || page<=totalPages))
		{
			loading = true;
			try
			{
				// 1 - gender maps 0 to 1 and 1 to 0 for the gender filter.
				dateService.getPopularUsers(userId, page, 60,1 - currentUser.getGender(), new DateResponseListener(this.context, false)
				{
					@Override
					public void onComplete(DateResponse response)
					{
						handleResponse((PopularUserResponse) response);
					}

					@Override
					public void onError(DateError error)
					{
						// On error only the flag is cleared; page is unchanged, so the next
						// trigger retries the same page.
						loading = false;
					}

					public void handleResponse(PopularUserResponse response)
					{
						List<PopularUser> users = response.getResponseObject().list;
						// Updated on every response, so the limit in loadPage follows the server's
						// latest count.
						totalPages = response.getResponseObject().pages;

						appendUsers(refresh, users);
						loading = false;
					}
				});
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	private synchronized void appendUsers(boolean refresh, List<PopularUser> users)
	{
		// A null or empty page changes neither the list nor page, and nothing is notified.
		if (users!=null&&users.size()>0 )
		{
			if(refresh)
			{
				// After a refresh, page is reset to 1 and then incremented to 2, so the next load
				// fetches the second page.
				this.users = users;
				page = 1;
			}
			else
			{
				this.users.addAll(users);
			}
			page++;
			// The notify is posted to the main thread because this can run from a network
			// callback.
			WinkModel.runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}
	}
}
