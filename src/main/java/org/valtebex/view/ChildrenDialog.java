/*
 * Wraps an Android Dialog that shows the children_manage_dialog layout with three actions: set,
 * delete and cancel. Set and delete report the codes "0" and "1" to the registered Dialogcallback,
 * then close the dialog; cancel only closes it. show(activity) displays the dialog, then sizes its
 * window to 60 percent of the screen width, centered, with the height fitted to its content.
 */
package org.valtebex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.valtebex.warning.R;

public class ChildrenDialog {
    Dialog dialog;
    Context context;

    TextView setNum1;
    TextView delete;
    TextView cancle;

    /**
     * This must be set through setDialogCallback before the user taps set or delete, because those
     * handlers call it without a null check.
     */
    Dialogcallback dialogcallback;

    public ChildrenDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(this.context, R.style.dialog);
        this.dialog.setContentView(R.layout.children_manage_dialog);
        this.setNum1 = (TextView) dialog.findViewById(R.id.dialog_set);
        this.delete = (TextView) dialog.findViewById(R.id.dialog_delete);
        this.cancle = (TextView) dialog.findViewById(R.id.dialog_quxiao);

        setNum1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code "0" means set was chosen; the callback runs before the dialog closes.
                dialogcallback.dialogdo("0");
                dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code "1" means delete was chosen, again reported before dismissing.
                dialogcallback.dialogdo("1");
                dismiss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void setDialogCallback(Dialogcallback dialogcallback) {

        this.dialogcallback = dialogcallback;
    }

    public interface Dialogcallback {
        void dialogdo(String text);
    }

    /**
     * Window attributes are applied after show on every call, using the default display of the
     * activity passed in.
     */
    public void show(Activity activity) {
        dialog.show();
        setDialogWindowAttr(dialog,context,activity);
    }

    /**
     * hide only makes the dialog invisible and keeps it for a later show; dismiss removes it.
     */
    public void hide() {
        dialog.hide();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setDialogWindowAttr(Dialog dlg, Context mContext,Activity activity) {
        Window window = dlg.getWindow();
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams p = window.getAttributes();
        // 获取对话框当前的参值
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        p.gravity = Gravity.CENTER;
        // The width is truncated to whole pixels: a 1080 px wide display gives (int)(1080 * 0.6) =
        // 648.
        p.width = (int) (d.getWidth() * 0.6); // 宽度设置为屏幕的0.6
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(p);
    }

}
