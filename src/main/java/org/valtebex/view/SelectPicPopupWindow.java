package org.valtebex.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.valtebex.warning.R;

/**
 * The bottom menu for a new picture: take a photo or pick one; both go to itemsOnClick, and
 * cancel closes the menu.
 */
public class SelectPicPopupWindow extends PopupWindow {

    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        super(context);
        View menu = LayoutInflater.from(context).inflate(R.layout.select_pic_popup, null);
        menu.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
        menu.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        menu.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(menu);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x80000000));
    }
}
