/*
 * Binds FollowAlert items into a recycler list, showing each name and passing the item's type to
 * setFollowText for the status view.
 */
package org.valtebex.Adapter;

import android.content.Context;

import java.util.List;

import org.valtebex.Bean.FollowAlert;
import org.valtebex.warning.R;

public class MyFollowListAdapter extends BaseRecyclerAdapter<FollowAlert> {
    private List<FollowAlert> AlertList;
    public MyFollowListAdapter(Context context, int layoutResId, List<FollowAlert> data) {
        super(context, layoutResId, data);
        this.AlertList = data;
    }
    @Override
    protected void displayContents(BaseViewHolderHelper helper, final FollowAlert item) {
        helper.setText(R.id.alert_name,item.getName());
        helper.setFollowText(R.id.alert_status,item.getType());

    }

    @Override
    public int getItemCount() {
        return AlertList.size();
    }


}
