/*
 * Hosts the team-management fragments in one container with a back stack. onCreate reads the Team
 * from the intent extra "team". Only when no fragments exist yet, as on a fresh start rather than
 * a restore, does it add the first TeamManageFragment. Each added fragment replaces the previous
 * one and is pushed on the back stack. The back key, the toolbar arrow and removeFragment all
 * finish the activity instead of popping when one entry remains, so the container is not left
 * empty.
 */
package org.valtebex.warning.Team.TeamManage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.valtebex.Bean.Team;
import org.valtebex.warning.BaseActivity;
import org.valtebex.warning.R;

/**
 * 团队管理的主要acitivity
 */
public class TeamManageActivity extends BaseActivity {

    private Team team;
    private String tid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teammanage);
        setTitle("团队管理");
        team = getIntent().getParcelableExtra("team");
        tid = team.getTid();
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            TeamManageFragment fragment = TeamManageFragment.newInstance(team);
            if (fragment != null) {
                addFragment(fragment);
            }
        }
    }

    protected void addFragment(ManageBaseFragment fragment) {
        if (fragment != null) {
            // The fragment's simple class name serves as both its tag and its back-stack name.
            // commitAllowingStateLoss lets the commit go through even after the activity's state
            // is saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(getFragmentContentId(), fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    protected void removeFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With only the root entry left, back finishes the activity rather than popping to an
        // empty container.
        if (KeyEvent.KEYCODE_BACK == keyCode && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showBack() {
        getToolbar().setNavigationIcon(R.mipmap.btn_back_n);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 1)
                    finish();
                else
                    removeFragment();
            }
        });
    }

    protected int getFragmentContentId() {
        return R.id.activity_teammanage;
    }
}
