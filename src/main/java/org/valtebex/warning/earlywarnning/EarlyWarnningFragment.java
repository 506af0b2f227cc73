/*
 * Hosts a two-tab screen whose buttons swap the sub-screen shown inside one FrameLayout.
 * onCreateView wires the buttons, builds an AlertFragmentFactory on the child fragment manager and
 * opens the send tab. Every later switch goes through switchContent. Visibility hints resume or
 * pause the map view that SendWarningFragment keeps in a static field. Any activity result moves
 * the screen to the second tab.
 */
package org.valtebex.warning.earlywarnning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.valtebex.Utils.MyLog;
import org.valtebex.warning.BaseFragment;
import org.valtebex.warning.R;

/**
 * 预警上传界面（由发布预警和我上传的预警组成）
 */

public class EarlyWarnningFragment extends BaseFragment implements View.OnClickListener {
    private String TAG = "EarlyWarnningFragment";

    private View root;

    private ArrayList<Fragment> fragmentArrayList;

    private Button sendwarnning, mywarnning;

    /**
     * Each instance keeps its own content view and factory; onDetach clears them.
     */
    private FrameLayout content;
    /**
     * Static, so one value is shared by every instance; onCreateView overwrites it and onDetach
     * sets it back to null.
     */
    private static FragmentManager mFragmentManager;
    private AlertFragmentFactory mFragmentFactory;
    private static final int LOGIN_REQUEST_CODE = 0x1001;

    public EarlyWarnningFragment() {
    }


    public static EarlyWarnningFragment newInstance() {
        EarlyWarnningFragment fragment = new EarlyWarnningFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d("早期预警", "onCreateView");
        root = inflater.inflate(R.layout.fragment_warnning_main, container, false);
        sendwarnning = (Button) root.findViewById(R.id.send_warnning);
        mywarnning = (Button) root.findViewById(R.id.my_warnning);
        // Starts in the same state that onClick sets for the send button, since the first
        // switchContent call below also opens that tab.
        sendwarnning.setSelected(true);
        sendwarnning.setPressed(true);

        sendwarnning.setOnClickListener(this);
        mywarnning.setOnClickListener(this);

        content = (FrameLayout) root.findViewById(R.id.warnning);

        mFragmentManager = getChildFragmentManager();
        // The factory needs the child manager assigned just above, so these steps must keep this
        // order.
        mFragmentFactory = new AlertFragmentFactory(mFragmentManager, getActivity());
        switchContent(R.id.send_warnning);
        return root;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // getDeclaredField also finds static fields; on a static field set ignores the
            // instance and clears the shared value. Both checked exceptions are rethrown
            // unchecked.
            Field childFragmentManager = EarlyWarnningFragment.class.getDeclaredField("mFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
            content = null;
            mFragmentFactory = null;

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch marks its own button selected and the other unselected, then shows the
        // matching tab.
        switch (v.getId()) {
            case R.id.send_warnning:
                sendwarnning.setSelected(true);
                mywarnning.setSelected(false);
                switchContent(v.getId());
                break;
            case R.id.my_warnning:
                sendwarnning.setSelected(false);
                mywarnning.setSelected(true);
                switchContent(v.getId());
                break;


        }
    }


    // 切换当前显示的fragment
    public void switchContent(int position) {
        // The clicked button's view id is passed as the item position, so the factory must map
        // those ids to pages. After onDetach the factory is null and this throws
        // NullPointerException.
        Fragment fragment = (Fragment) mFragmentFactory.instantiateItem(content, position);
        mFragmentFactory.setPrimaryItem(content, 0, fragment);
        // setPrimaryItem gets a fixed 0; finishUpdate commits the pending fragment transaction.
        mFragmentFactory.finishUpdate(content);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            // Hiding the root view stops this page from showing when the host marks it not
            // menu-visible.
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MyLog.w(TAG, "onResume");
            // The hint can arrive before the send tab has created its map, hence the null checks
            // on both paths.
            if (SendWarningFragment.mapView != null) {
                SendWarningFragment.mapView.onResume();
                SendWarningFragment.mapView.setVisibility(View.VISIBLE);
            }
        } else {
            if (SendWarningFragment.mapView != null) {
                SendWarningFragment.mapView.onPause();
                SendWarningFragment.mapView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode, resultCode and data are not read; any result selects the second tab.
        sendwarnning.setSelected(false);
        mywarnning.setSelected(true);
        switchContent(R.id.my_warnning);
        MyLog.d("早期预警", "返回结果");
    }
}
