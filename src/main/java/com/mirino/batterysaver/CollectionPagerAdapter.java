/*
 * Supplies the three pages of a view pager. The constructor loads the titles from string
 * resources, getCount is the length of the title array, and getItem creates a new fragment for
 * each requested position: BoostFragment, Ios or Windows.
 */
package com.mirino.batterysaver;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    String[] mTitles = new String[3];
    int[] mUnselectedIcons = new int[3];
    int[] mSelectedIcons = new int[3];
    Context mContext;

    
    public CollectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;        
        mTitles[0] = mContext.getString(R.string.boost);
        mTitles[1] = mContext.getString(R.string.savers);
        mTitles[2] = mContext.getString(R.string.wasters);
    }

    @Override
    public Fragment getItem(int i) {
    	Fragment fragment = null;
    	// Positions outside 0 to 2 leave fragment null; a pager driven by getCount only asks for
    	// positions below 3.
    	switch(i) {
    	case 0:
    		fragment = new BoostFragment();
    		break;
    	case 1:
    		fragment = new Ios();
    		break;
    	case 2:
    		fragment = new Windows();
    		break;
    	}
        
        return fragment;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Expects a position from 0 to 2; any other value would index past mTitles.
        return mTitles[position];
    }
}
