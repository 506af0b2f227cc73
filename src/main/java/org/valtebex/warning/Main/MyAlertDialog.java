package org.valtebex.warning.Main;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.R;

public class MyAlertDialog {
    public Dialog dialog;
    Context context;
    private TextView close;
    private TextView alert_show;
    public MyAlertDialog(Context context, String succ) {
        this.context = context;

        dialog = new Dialog(context,R.style.reportdialog);
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.setContentView(R.layout.myalert_dialog);
        close = (TextView) dialog.findViewById(R.id.close);
        alert_show = (TextView) dialog.findViewById(R.id.alert_show);

        if (!GeneralUtil.isEmpty(succ)){
            alert_show.setText(succ);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);



    }
    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.hide();
    }
}
