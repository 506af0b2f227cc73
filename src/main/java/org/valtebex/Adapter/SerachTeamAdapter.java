/*
 * Lists Team search results as serach_item rows showing a name and picture, with a join control in
 * each row. Taps on that control are forwarded, together with the row position, to the listener
 * set through setmOnItemClickListener, leaving what joining means to the caller. Rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.valtebex.Bean.Team;
import org.valtebex.Utils.CCSERConfig;
import org.valtebex.warning.R;

public class SerachTeamAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Team> list;
    /**
     * Read at tap time, so it can be set or replaced after rows are bound; while it is null, taps
     * on the join control do nothing.
     */
    private OnItemClickLitener mOnItemClickLitener;
    private CCSERConfig ccserConfig;

    public void setmOnItemClickListener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public static class ViewHolder {
        TextView name_tv, join_tv;
        ImageView pic_tv;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param list    团队的集合
     */
    public SerachTeamAdapter(Context context, ArrayList<Team> list) {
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
    public Team getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.serach_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(R.id.sreach_name);
            holder.join_tv = (TextView) convertView.findViewById(R.id.isjoin);
            holder.pic_tv = (ImageView) convertView.findViewById(R.id.serach_pic);
            convertView.setTag(holder);
        }

        final Team records = list.get(position);
        holder.name_tv.setText(records.getName());
        // Glide is started from mContext here, with the default avatar shown until the team
        // picture loads.
        Glide.with(mContext).load(records.getPic()).placeholder(R.mipmap.pic_touxiang).into(holder.pic_tv);
        // position is final so the listener can capture it; a new listener is set on each bind so
        // a recycled row reports its current position, not an old one.
        holder.join_tv.setOnClickListener(new View.OnClickListener() {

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
