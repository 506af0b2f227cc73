/*
 * Pager adapter for the main screen's tabs. getItem creates a new fragment for a tab view id, and
 * makeName rebuilds the tag that FragmentPagerAdapter gives to fragments it has added, so a caller
 * can look them up in the FragmentManager.
 */
package org.valtebex.warning.Main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;
import org.valtebex.warning.earlywarnning.EarlyWarnningFragment;
import org.valtebex.warning.misschildren.MissChildrenFragment;
import org.valtebex.warning.news.NewsPlatFormFragment;
import org.valtebex.warning.setting.SettingFragment;

public class FragmentFactory extends FragmentPagerAdapter {
    protected Context context;

    public FragmentFactory(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     *
     * returns the fragment for the given tab id
     */
    @Override
    public Fragment getItem(int position) {
        // The fragment stays null for any value that matches no tab id, and that null is returned.
        BaseFragment fragment = null;
        switch (position) {
            //  预警
            case R.id.tab_alert:
                fragment = new EarlyWarnningFragment();
                break;
            // 走失儿童
            case R.id.tab_lose:
                fragment = new MissChildrenFragment();
                break;
            // 新闻
            case R.id.tab_news:
                fragment = new NewsPlatFormFragment();
                break;
            // setting
            case R.id.tab_my:
                fragment = new SettingFragment();
                break;
        }

        return fragment;
    }

    /**
     *
     * builds the tag FragmentPagerAdapter gives its fragments
     */
    public String makeName(int viewId, long id) {
        // For example, makeName(5, 2) gives "android:switcher:5:2", which matches the pager's tag
        // for item id 2 in a ViewPager with id 5.
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public int getCount() {
        // The pager sizes itself from this count of three pages.
        return 3;
    }
}
