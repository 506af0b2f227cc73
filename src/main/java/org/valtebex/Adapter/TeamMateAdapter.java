/*
 * Lists team Member entries as teammamber_manage rows, each showing a nickname with a tichu
 * control beside it. Tapping that control calls the listener from setmOnItemClickListener with the
 * row's position, so the caller decides what happens to that member and can look it up with
 * getItem.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.valtebex.Bean.Member;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.R;

public class TeamMateAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Member> list;
    /**
     * Read on each tap; while it is null, taps on tichu do nothing.
     */
    private OnItemClickLitener mOnItemClickLitener;
    private CCSERConfig ccserConfig;

    public void setmOnItemClickListener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public static class ViewHolder {
        TextView name_tv;
        TextView tichu_tv;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param list    成员的集合
     */
    public TeamMateAdapter(Context context, ArrayList<Member> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        ccserConfig = CCSERConfig.getInstance(this.mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Member getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.teammamber_manage, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(R.id.member_name);
            holder.tichu_tv = (TextView) convertView.findViewById(R.id.tichu);
            convertView.setTag(holder);
        }

        // Only the nickname is bound; no other Member field is shown in the row.
        final Member records = list.get(position);
        holder.name_tv.setText(records.getNickname());
        // A fresh listener per bind captures this call's position, so a recycled row never reports
        // the position it had before.
        holder.tichu_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemClick(v, position);
                }
            }
        });
        return convertView;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
