/*
 * Binds Member entries to RecyclerView rows through BaseRecyclerAdapter, setting each nickname and
 * passing getType to setTextVisiable for the if_manager view.
 */
package org.valtebex.Adapter;

import android.content.Context;

import java.util.List;

import org.valtebex.Bean.Member;
import org.valtebex.warning.R;

public class TeamMemberAdapter extends BaseRecyclerAdapter<Member> {

    /**
     * The same list handed to super; getItemCount reads it.
     */
    private List<Member> data;

    public TeamMemberAdapter(Context context,int layout, List<Member> data) {
        super(context, layout, data);
        this.data = data;
    }

    @Override
    protected void displayContents(BaseViewHolderHelper helper, Member member) {
        helper.setText(R.id.member_name,member.getNickname());
        helper.setTextVisiable(R.id.if_manager,member.getType());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
