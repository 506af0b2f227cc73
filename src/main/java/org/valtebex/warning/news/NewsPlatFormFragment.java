/*
 * News page with two tabs, news and point ranking, held in a ViewPager whose tabs are built from
 * the page titles.
 */
package org.valtebex.warning.news;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;

/**
 * 平台动态（由新闻动态和积分排行组成）
 */
public class NewsPlatFormFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_news_platform, container, false);
        ViewPager pager = (ViewPager) root.findViewById(R.id.news_pager);
        // The child fragment manager keeps the nested pages owned by this fragment rather than by
        // the activity.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the news list; every other position is the ranking.
                return position == 0 ? NewsCcserFragment.newInstance() : PointRankFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same order as getItem, so each tab matches its page.
                return getString(position == 0 ? R.string.news_ccser : R.string.news_point_rank);
            }
        });
        ((TabLayout) root.findViewById(R.id.news_tabs)).setupWithViewPager(pager);
        return root;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The tabs share one container, so a page that is not shown hides its view.
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility can be called before onCreateView, when there is no view yet.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }
}
