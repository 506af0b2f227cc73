/*
 * Displays a list of Team entries as item_team rows with a name and a picture loaded by Glide over
 * a default avatar placeholder, reusing recycled rows through a ViewHolder kept in the view tag. A
 * listener can be stored through setmOnItemClickListener, but getView attaches no click handlers
 * to the rows.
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

public class TeamAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept by reference; getCount and getView read it directly, so changes need a notify call to
     * show.
     */
    private ArrayList<Team> list;
    private OnItemClickLitener mOnItemClickLitener;
    private CCSERConfig ccserConfig;

    public void setmOnItemClickListener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public static class ViewHolder {
        TextView name_tv;
        ImageView pic_tv;
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param list    团队的集合
     */
    public TeamAdapter(Context context, ArrayList<Team> list) {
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
        // The typed return lets callers take the Team for a tapped row without a cast.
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
            // Inflating with a null parent ignores the layout params on item_team's root; a row is
            // only inflated when no recycled view is offered.
            convertView = mInflater.inflate(R.layout.item_team, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(R.id.id_team_name);
            holder.pic_tv = (ImageView) convertView.findViewById(R.id.team_pic);
            convertView.setTag(holder);
        }

        final Team records = list.get(position);
        holder.name_tv.setText(records.getName());
        Glide.with(mContext).load(records.getPic()).placeholder(R.mipmap.pic_touxiang).into(holder.pic_tv);

        return convertView;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }


}
