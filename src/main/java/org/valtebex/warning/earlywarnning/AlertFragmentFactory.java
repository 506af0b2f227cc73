/*
 * Pager adapter for the two alert pages: sending warnings and the user's own warnings.
 */
package org.valtebex.warning.earlywarnning;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.valtebex.warning.R;

/**
 * The position is the id of the button that shows the page (send_warnning, my_warnning).
 */
public class AlertFragmentFactory extends FragmentPagerAdapter {
    protected Context context;

    public AlertFragmentFactory(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Only the two button ids make a page; any other position returns null.
        switch (position) {
            // 发布预警
            case R.id.send_warnning:
                // The send page is handed the adapter's context.
                fragment = SendWarningFragment.newInstance(context);
                break;
            // 我的预警
            case R.id.my_warnning:
                fragment = MyWarnningFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
