/*
 * Fragment base that keeps its host activity as an IBaseActivityView when the host implements it;
 * any other host leaves mListener null.
 */
package org.valtebex.warning;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 基础fragment
 */
public class BaseFragment extends Fragment {

    /**
     * 依附的主页面
     */
    protected IBaseActivityView mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IBaseActivityView) {
            mListener = (IBaseActivityView) context;
        }
    }
}
