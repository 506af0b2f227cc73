/*
 * Full-screen help slideshow: each entry in pics becomes one HelpFragment page in a ViewPager. A
 * listener ends the activity when the user keeps swiping after reaching the last page, using flag
 * to remember whether the previous scroll callback was already on that page.
 */
package org.valtebex.warning.Main;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class HelpActivity extends BaseActivity {
    private ViewPager vp;
    private MyFragmentPageAdapter adapter;
    private int[] pics = {R.mipmap.help_one, R.mipmap.help_two, R.mipmap.help_three, R.mipmap.help_four, R.mipmap.help_five, R.mipmap.help_six};
    /**
     * True when the most recent onPageScrolled call reported the last page.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RGB_565 sets the window to a 16-bit pixel format for drawing the help images.
        getWindow().setFormat(PixelFormat.RGB_565);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_help_new);
        vp = (ViewPager) findViewById(R.id.vp_help);
        adapter = new MyFragmentPageAdapter(getSupportFragmentManager());
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(new PageChangeListener());
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float v, int i1) {
            // 在最后一页继续滑动时关闭帮助页
            if (position == pics.length - 1 && flag) {
                // With six pictures the last index is 5. Settling on page 5 reports position 5 and
                // sets flag, and the next scroll callback at position 5, from dragging further,
                // closes the help.
                finish();
            }
            flag = position == pics.length - 1;
        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    class MyFragmentPageAdapter extends FragmentPagerAdapter {
        public MyFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs from 0 to pics.length - 1 because of getCount, so the index is always
            // in range.
            return HelpFragment.newInstance(pics[position]);
        }

        @Override
        public int getCount() {
            return pics.length;
        }
    }

}
