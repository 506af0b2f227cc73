/*
 * Wraps a Dialog that shows the edittextdialog layout: a text field plus sure and cancel buttons.
 * Sure passes the field's current text to the registered Dialogcallback and leaves the dialog
 * open, so the callback or caller decides when to dismiss it; cancel only dismisses. Any exception
 * from the callback is printed and swallowed. show(activity) displays the dialog, then sizes its
 * window to 85 percent of the screen width, centered, with the height fitted to its content.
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
import android.widget.EditText;
import android.widget.TextView;

import org.valtebex.warning.R;

public class EditTextDialog {
    Dialog dialog;
    Context context;
    TextView sure;
    TextView cancle;
    EditText editText;

    /**
     * This field is read at click time. If it is still null, the resulting NullPointerException is
     * caught by the sure handler and only printed.
     */
    Dialogcallback dialogcallback;

    public EditTextDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(this.context, R.style.dialog);
        this.dialog.setContentView(R.layout.edittextdialog);
        this.sure = (TextView) dialog.findViewById(R.id.edit_sure);
        this.editText = (EditText) dialog.findViewById(R.id.et_content);
        this.cancle = (TextView) dialog.findViewById(R.id.edit_cancle);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Any exception from dialogcallback, including the declared checked one, stops
                    // at this catch, so the dialog stays on screen.
                    dialogcallback.dialogdo(editText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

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
        void dialogdo(String text) throws Exception;
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Exposes the field so callers can preset its text, hint or input type before calling show.
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * The window is resized only after show, using the display of the given activity.
     */
    public void show(Activity activity) {
        dialog.show();
        setDialogWindowAttr(dialog,context,activity);
    }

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
        // For example, a 1080 px wide display gives (int)(1080 * 0.85) = 918 px.
        p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(p);
    }
}
