/*
 * Full-screen popup window built from the alertdetaial_pop layout, with two rows, share and jubao,
 * that both report clicks to the single listener the caller passes in. The constructor inflates
 * the view, wires both rows, then sets the content, size, focus and a background drawn from the
 * tou color. A touch listener on the root view dismisses the popup. Callers tell the two rows
 * apart by comparing the clicked view with getShare or getjubao.
 */
package org.valtebex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.valtebex.warning.R;

/**
 * 我的-AlertDetialPopWindow
 * Package Name : org.valtebex.view
 */

public class AlertDetialPopWindow extends PopupWindow {

    private View mMenuView;
    private TextView btn_take_photo, btn_pick_photo, btn_cancel;
    private RelativeLayout share;
    private RelativeLayout jubao;

    public AlertDetialPopWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null parent, so the root's own layout params are not
        // applied; the popup's size is set explicitly below instead.
        mMenuView = inflater.inflate(R.layout.alertdetaial_pop, null);
        share = (RelativeLayout) mMenuView.findViewById(R.id.rea_share);
        jubao = (RelativeLayout) mMenuView.findViewById(R.id.rea_jubao);

        // Both rows share one listener, so that listener must branch on the clicked view, for
        // example by checking it against getShare().
        share.setOnClickListener(itemsOnClick);
        jubao.setOnClickListener(itemsOnClick);

        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.tou));
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听，任意触摸即销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // The rows consume their own touches, so this fires for touches elsewhere on the root;
            // returning true marks the touch as handled.
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

    }

    public RelativeLayout getShare() {
        return share;
    }

    public RelativeLayout getjubao() {
        return jubao;
    }

}
