/*
 * Hosts the team screens as a stack of fragments in one content area, starting with TeamFragment.
 * addFragment replaces the current fragment and pushes the change onto the back stack, so even the
 * first fragment is a back-stack entry. For that reason the back key and the toolbar back icon
 * close the activity when only one entry is left, and otherwise go back one level.
 */
package org.valtebex.warning.Team;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

public class TeamActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myteam);
        setTitle("我的团队");
        // The first fragment is added only when none exist, so after recreation the restored
        // fragments are kept and not added twice.
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            TeamFragment teamFragment = TeamFragment.newInstance();
            if (teamFragment != null)
                addFragment(teamFragment);
        }
    }

    /**
     * 显示fragment,将新的fragment放入内容区域
     */
    protected void addFragment(TeamBaseFragment fragment) {
        if (fragment != null) {
            // The class's simple name is used both as the fragment tag and as the back-stack name.
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, but that change is then lost if the activity is restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(getFragmentContentId(), fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    protected void removeFragment() {
        // A count of 1 means only the first fragment is left. Popping it would leave the container
        // empty, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) { //一个自己
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //重写系统返回键,只剩一个fragment时直接关闭
        if (KeyEvent.KEYCODE_BACK == keyCode && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示返回图标
     */
    @Override
    public void showBack() {
        getToolbar().setNavigationIcon(R.mipmap.btn_back_n);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) { //一个自己
                    finish();
                } else {
                    removeFragment();
                }
            }
        });
    }

    /**
     * 得到内容区域的id
     */
    protected int getFragmentContentId() {
        // addFragment replaces the fragment in this container, so the layout must contain a view
        // with this id.
        return R.id.activity_team;
    }
}
