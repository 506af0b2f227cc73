/*
 * Full-screen image page of the help screens, with the picture given by resource id.
 */
package org.valtebex.warning.Main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 帮助页的一页图片
 */
public class HelpFragment extends Fragment {
    private static final String ARG_PIC = "pic";

    /**
     * The id goes into the arguments so that a fragment rebuilt by the system after recreation
     * still finds it.
     */
    public static HelpFragment newInstance(int picResId) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PIC, picResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        // FIT_XY stretches the picture to the view's size without keeping its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageResource(getArguments().getInt(ARG_PIC));
        return view;
    }
}
