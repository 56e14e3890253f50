/*
 * Supplies WalletFragment pages for a tabbed pager inside an AbhiCashFragment. Each page gets a
 * Type argument chosen from the tab count and from that fragment's addMoneyEnabled and
 * transferEnabled flags. Because getItemPosition reports every page as gone, the notification in
 * setCount makes the pager drop all pages and rebuild them through getItem with the new mapping.
 * setPrimaryItem records whichever page the pager marks as current, so getPrimaryFragment can
 * return it.
 */
package com.zensavel.mobile.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zensavel.mobile.fragments.AbhiCashFragment;
import com.zensavel.mobile.fragments.WalletFragment;
import com.app.abhibus.R;

public class PromoTabPagerAdapter extends FragmentStatePagerAdapter {
    int count;
    Bundle fragmentArgs;
    AbhiCashFragment tabsFragment;
    private Fragment primaryFragment;

    public PromoTabPagerAdapter(AbhiCashFragment fragment, FragmentManager fm, int count) {
        super(fm);

        this.count = count;
        tabsFragment = fragment;
    }
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    public Fragment getPrimaryFragment()
    {
        return primaryFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getPrimaryFragment() != object) {
            primaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * POSITION_NONE tells the pager that no existing page keeps its place, so every page is
     * recreated on each data change.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    /**
     * Maps position to Type: count 4 gives Types 0 to 3, count 3 with add money shown gives 0, 1
     * and 2, count 3 with transfer shown gives 0, 2 and 3, and count 2 with neither shown gives 0
     * and 2. For example, count 3 with only transfer shown puts Type 2 at position 1. A flag
     * counts as shown when it matches the promotional_show string, ignoring case. The add money
     * branch is tested first, so it wins when both flags are shown. Other combinations, or
     * positions outside the range, fall through to null.
     */
    @Override
    public Fragment getItem(int arg0) {
        WalletFragment tab1 = null;
        if(count == 4) {
            if (arg0 == 0) {
                tab1 = new WalletFragment();
                // A new Bundle per page keeps each fragment's arguments separate even though the
                // field is reused.
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 0);

                tab1.setArguments(fragmentArgs);
                return tab1;
            }else if (arg0 == 1) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 1);

                tab1.setArguments(fragmentArgs);
                return tab1;

            } else if (arg0 == 2) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 2);

                tab1.setArguments(fragmentArgs);

                return tab1;
            } else if (arg0 == 3) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 3);
                tab1.setArguments(fragmentArgs);

                return tab1;
            }
        }else if(count==3 && tabsFragment.addMoneyEnabled.equalsIgnoreCase(tabsFragment.getString(R.string.promotional_show))){
            if (arg0 == 0) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 0);

                tab1.setArguments(fragmentArgs);
                return tab1;
            }else if (arg0 == 1) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 1);

                tab1.setArguments(fragmentArgs);
                return tab1;

            } else if (arg0 == 2) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 2);

                tab1.setArguments(fragmentArgs);

                return tab1;
            }
        }else if(count==3 && tabsFragment.transferEnabled.equalsIgnoreCase(tabsFragment.getString(R.string.promotional_show))){
            if (arg0 == 0) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 0);

                tab1.setArguments(fragmentArgs);
                return tab1;
            }else if (arg0 == 1) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 2);

                tab1.setArguments(fragmentArgs);
                return tab1;

            } else if (arg0 == 2) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 3);
                tab1.setArguments(fragmentArgs);

                return tab1;
            }
        }else if(count==2 && !tabsFragment.transferEnabled.equalsIgnoreCase(tabsFragment.getString(R.string.promotional_show)) && !tabsFragment.addMoneyEnabled.equalsIgnoreCase(tabsFragment.getString(R.string.promotional_show))){
            if (arg0 == 0) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 0);

                tab1.setArguments(fragmentArgs);
                return tab1;
            }  else if (arg0 == 1) {
                tab1 = new WalletFragment();
                fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("Type", 2);

                tab1.setArguments(fragmentArgs);
                return tab1;
            }

        }
        return null;
    }

    /**
     * Changes the page count and notifies; with POSITION_NONE above, all pages are rebuilt with
     * the mapping for the new count.
     */
    public void setCount(int count) {
        this.count = count;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }
}
