/*
 * A pager adapter used without a ViewPager: positions are the tab view ids, and getItem builds a
 * new child fragment for the time, distance, city or find tab, returning null for any other id.
 * FragmentPagerAdapter calls getItem only when no fragment tagged with that id is in the manager,
 * so each tab's fragment is created once per manager.
 */
package org.valtebex.warning.misschildren;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.valtebex.warning.R;

public class MissFragmentFactory extends FragmentPagerAdapter {
    protected  Context context;
    public MissFragmentFactory(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch(position){
            case R.id.time:
                fragment = new MissChildrenTime();
                break;
            case R.id.distance:
                fragment = new MissChildrenDistance();
                break;
            case R.id.miss_city:
                fragment = new MissChildrenAddress();
                break;
            case R.id.find:
                fragment = new MissChildrenFind();
                break;
        }
        return fragment;
    }
    @Override
    public int getCount() {
        return 3;
    }


}
