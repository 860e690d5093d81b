/*
 * Supplies the two home tabs to a ViewPager: position 0 is the nearby list and position 1 the
 * popular list. Each getItem call creates the fragment and keeps a reference so callers can reach
 * it through the getters.
 */
package com.valvaro.wink.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvaro.wink.ui.fragment.NearbyFragment;
import com.valvaro.wink.ui.fragment.PopularFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {
	
	private NearbyFragment nearbyFragment;
	private PopularFragment popularFragment;
	
	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 or 1 returns null; getCount keeps the pager at those two.
		Fragment fragment =null;
		
		if(position==0){
		    // The field is replaced every time getItem runs for this position.
		    nearbyFragment=new NearbyFragment();
			fragment=nearbyFragment;
		}else if(position==1){
		    popularFragment=new PopularFragment();
			fragment=popularFragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the branches in getItem.
		return 2;
	}
	
	/**
	 * Returns null until getItem has run for position 0.
	 */
	public NearbyFragment getNearbyFragment(){
		return nearbyFragment;
	}
	
	public PopularFragment getPopularFragment(){
		return popularFragment;
	}
}
