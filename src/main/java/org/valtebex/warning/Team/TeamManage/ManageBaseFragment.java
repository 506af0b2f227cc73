/*
 * Base class for the team-management screens. It ties each fragment to its host activity, builds
 * the fragment's view from a layout the subclass supplies, and offers helpers for the title and a
 * progress dialog. On attach, the context is kept both as the TeamManageActivity and as the
 * IBaseActivityView listener. The listener is dropped on detach, so title changes reach the
 * toolbar only while the fragment is attached. Subclasses supply getLayoutId and initView, which
 * run in that order inside onCreateView, and open further screens through addFragment, which hands
 * off to the activity's back stack.
 */
package org.valtebex.warning.Team.TeamManage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valtebex.view.CustomProgressDialog;
import org.valtebex.warning.IBaseActivityView;

/**
 * A simple {@link Fragment} subclass.
 * <p>
 * 基础fragment
 * <p>
 * 与所依附的activity进行交互
 */
public abstract class ManageBaseFragment extends Fragment {

    /**
     * 依附的主页面
     */
    protected IBaseActivityView mListener;
    protected TeamManageActivity mActivity;

    protected TeamManageActivity getHoldingActivity(){
        return mActivity;
    }

    public ManageBaseFragment() {
    }

    protected CustomProgressDialog progressDialog = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an IBaseActivityView fails at once with a RuntimeException, so an
        // attached fragment always has both references set.
        if (context instanceof IBaseActivityView) {
            mActivity = (TeamManageActivity) context;
            mListener = (IBaseActivityView) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBaseFragmentInteractionListener");
        }
    }
    protected void addFragment(ManageBaseFragment fragment) {
        if (fragment != null) {
            getHoldingActivity().addFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view, Bundle savedInstanceState);

    protected void setTitle(CharSequence title) {
        if (mListener != null) {
            mListener.setToolbarTitle(title);
        }
    }

    protected void setTitle(int titleId) {
        if (mListener != null) {
            mListener.setToolbarTitle(getString(titleId));
        }
    }

    /**
     * Creates one dialog on first use and reuses it across repeated starts; nothing is shown while
     * the activity is finishing.
     */
    public void startProgressDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressDialog == null) {
                progressDialog = CustomProgressDialog.createDialog(getActivity());
            }
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (getActivity() != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Dropping the reference means the next start builds a fresh dialog against the
                // current activity.
                progressDialog = null;
            }
        }
    }
}
