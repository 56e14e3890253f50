/*
 * Supplies the pages of the trips pager, each a TripsListFragment told by a "Type" argument of 0,
 * 1 or 2 which tab it is. The count given to the constructor sets how many pages the pager asks
 * for, and positions above 2 get no fragment. Setting refreshPending makes one first-tab page
 * report itself as changed, so the pager rebuilds it.
 */
package com.zensavel.mobile.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zensavel.mobile.fragments.TripsFragment;
import com.zensavel.mobile.fragments.TripsListFragment;

public class TripsPagerAdapter extends FragmentStatePagerAdapter {
    int count;
    Bundle arguments;
    TripsFragment fragment;
    public boolean refreshPending = false;

    public TripsPagerAdapter(TripsFragment fragment, FragmentManager fm, int count) {
        super(fm);
        this.count = count;
        this.fragment = fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        int itemPosition = 0;

        TripsListFragment f = (TripsListFragment) object;
        // Only a page whose selectedPosition is 0 reacts, and the flag is cleared at once, so one
        // refresh request rebuilds that page a single time. POSITION_NONE makes the pager destroy
        // the page and recreate it through getItem.
        if (f.selectedPosition == 0 && refreshPending) {
            refreshPending = false;
            itemPosition = POSITION_NONE;    // This make the viewpagers update.
        } else {
            itemPosition = super.getItemPosition(object);
        }

        return itemPosition;
    }

    @Override
    public Fragment getItem(int position) {
        TripsListFragment fragmentObj = null;

        // A fresh fragment is built on every call, and the shared arguments field is overwritten
        // each time.
        switch (position) {

            case 0: {
                fragmentObj = new TripsListFragment();
                arguments = new Bundle();
                arguments.putSerializable("Type", 0);
                fragmentObj.setArguments(arguments);
            }
            break;
            case 1: {
                fragmentObj = new TripsListFragment();
                arguments = new Bundle();
                arguments.putSerializable("Type", 1);
                fragmentObj.setArguments(arguments);
            }
            break;
            case 2: {
                fragmentObj = new TripsListFragment();
                arguments = new Bundle();
                arguments.putSerializable("Type", 2);
                fragmentObj.setArguments(arguments);
            }
            break;
        }


        return fragmentObj;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
