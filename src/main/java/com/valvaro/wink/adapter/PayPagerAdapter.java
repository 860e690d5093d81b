/*
 * Backs a ViewPager with one page per image resource given to the constructor. All page views are
 * inflated up front and kept in pages. instantiateItem fills the cached view at a position with
 * its image and the text at the same index in a fixed six-string list, then attaches it.
 * destroyItem only detaches the view, so the same view returns when the page is shown again.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvaro.wink.R;
import com.valvaro.wink.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 充值界面viewpager的adapter。
 *
 */
public class PayPagerAdapter extends PagerAdapter
{
	/**
	 * Filled once in the constructor, so getCount equals the number of image ids passed in.
	 */
	private List<View> pages = new ArrayList<>();
	/**
	 * The empty list is replaced by the constructor argument.
	 */
	private List<Integer> imageResIds = new ArrayList<>();
	/**
	 * Text is matched to images by position, so page i shows image i with the i-th string here.
	 */
	private List<Integer> textResIds = Arrays.asList(R.string.special_style_string, R.string.efficient_filter_string, R.string.have_fun_in_chatroom_string, R.string.unlimited_message_string, R.string.location_string, R.string.quick_match_string);

	public PayPagerAdapter(Context context, List<Integer> imageResIds)
	{
		this.imageResIds = imageResIds;
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < imageResIds.size(); i++)
		{
			pages.add(inflater.inflate(R.layout.activity_pay_viewpager_item, null));
		}
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself, so identity comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = pages.get(position);
		((ImageView) view.findViewById(R.id.iv)).setImageResource(imageResIds.get(position));
		((FontTextView) view.findViewById(R.id.tv_content)).setText(textResIds.get(position));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The view stays in pages after being detached, so a later instantiateItem re-adds the
		// same instance.
		container.removeView(pages.get(position));
	}

}
