/*
 * Binds Alert items into a recycler list. Each row shows the alert's name, and the alert's status
 * is passed to both the status text colour and the back icon visibility.
 */
package org.valtebex.Adapter;

import android.content.Context;

import java.util.List;

import org.valtebex.Bean.Alert;
import org.valtebex.warning.R;

public class MyAlertListAdapter extends BaseRecyclerAdapter<Alert> {
    private List<Alert> AlertList;
    public MyAlertListAdapter(Context context, int layoutResId, List<Alert> data) {
        super(context, layoutResId, data);
        this.AlertList = data;
    }


    @Override
    protected void displayContents(BaseViewHolderHelper helper, final Alert item) {
        helper.setText(R.id.alert_user_name,item.getName());
        helper.setTextClor(R.id.alert_statu,item.getStatus());
        helper.setImageVisiable(R.id.back_icon,item.getStatus());

    }

    @Override
    public int getItemCount() {
        return AlertList.size();
    }


}
