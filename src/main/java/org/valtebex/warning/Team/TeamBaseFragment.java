/*
 * Base of the team screens' fragments. Each subclass names its layout and fills it in initView,
 * and can push further fragments, or set the toolbar title, through the host TeamActivity.
 */
package org.valtebex.warning.Team;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valtebex.warning.IBaseActivityView;

/**
 * 团队页面的基础fragment，依附于TeamActivity（同TeamManage.ManageBaseFragment）
 */
public abstract class TeamBaseFragment extends Fragment {

    /**
     * 依附的主页面
     */
    protected IBaseActivityView mListener;
    protected TeamActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a TeamActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (TeamActivity) context;
        mListener = mActivity;
    }

    protected void addFragment(TeamBaseFragment fragment) {
        if (fragment != null) {
            mActivity.addFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared, so setTitle does nothing after detach while mActivity still
        // holds the old host.
        mListener = null;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view, Bundle savedInstanceState);

    protected void setTitle(CharSequence title) {
        if (mListener != null) {
            mListener.setToolbarTitle(title);
        }
    }
}
