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
 * cancel closes the menu. It holds its PopupWindow rather than being one, so that
 * showAtLocation(findViewById(..), ..) has the View form only (PopupWindow also takes an IBinder).
 */
public class SelectPicPopupWindow {
    private final PopupWindow window;

    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        View menu = LayoutInflater.from(context).inflate(R.layout.select_pic_popup, null);
        menu.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
        menu.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        menu.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        window = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0x80000000));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
