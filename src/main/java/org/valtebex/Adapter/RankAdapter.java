/*
 * Renders a points ranking from a list of IntegralRank entries, one rank_item row per user with
 * avatar, nickname, points and place. The list order is the ranking: the place is derived from the
 * position, and the first three places show an image from pic instead of a number. Avatars load
 * through Glide, cropped to a circle by CircleTransform, falling back to a default picture when
 * the user has no logo.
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

import org.valtebex.Bean.IntegralRank;
import org.valtebex.Glide.CircleTransform;
import org.valtebex.Utils.BitmapUtil;
import org.valtebex.Utils.GeneralUtil;
import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class RankAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<IntegralRank> mList;
    /**
     * Images for places one to three, indexed by positions 0 to 2; the switch in getView relies on
     * exactly these three entries.
     */
    private int[] pic = {R.mipmap.num_one, R.mipmap.num_two, R.mipmap.num_three};

    public RankAdapter(Context context, ArrayList<IntegralRank> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
    }


    public static class ViewHolder {
        TextView rank_name, rank_count, rank_num;
        ImageView rank_logo, rank_num_pic;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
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
            convertView = mInflater.inflate(R.layout.rank_item, null);
            holder = new ViewHolder();
            holder.rank_logo = (ImageView) convertView.findViewById(R.id.rank_nicklogo);
            holder.rank_name = (TextView) convertView.findViewById(R.id.rank_nickname);
            holder.rank_count = (TextView) convertView.findViewById(R.id.rank_count);
            holder.rank_num = (TextView) convertView.findViewById(R.id.rank_num);
            holder.rank_num_pic = (ImageView) convertView.findViewById(R.id.rank_num_pic);
            convertView.setTag(holder);
        }

        IntegralRank integralRank = mList.get(position);
        // With a logo, the URL as rewritten by BitmapUtil.getSmallUrl is loaded; with none, the
        // default avatar itself goes through the same circle transform so both cases look alike.
        if (!GeneralUtil.isEmpty(integralRank.getUser_logoy())) {
            Glide.with(CcserApplication.context).load(BitmapUtil.getSmallUrl(integralRank.getUser_logoy())).centerCrop()
                    .transform(new CircleTransform(mContext)).placeholder(R.mipmap.pic_touxiang).error(R.mipmap.pic_touxiang).into(holder.rank_logo);
        } else {
            Glide.with(CcserApplication.context).load(R.mipmap.pic_touxiang).centerCrop()
                    .transform(new CircleTransform(mContext)).error(R.mipmap.pic_touxiang).into(holder.rank_logo);
        }
        holder.rank_name.setText(integralRank.getNickname());
        holder.rank_count.setText(integralRank.getIntegral());
        // Both widgets are set in each branch because rows are recycled: a row once used for place
        // 2 may later show place 12. For example, position 0 shows pic[0] and hides rank_num,
        // while position 5 hides the image and shows the text 6.
        switch (position) {
            case 0:
            case 1:
            case 2:
                holder.rank_num.setVisibility(View.GONE);
                holder.rank_num_pic.setVisibility(View.VISIBLE);
                holder.rank_num_pic.setImageResource(pic[position]);
                break;
            default:
                holder.rank_num.setVisibility(View.VISIBLE);
                holder.rank_num_pic.setVisibility(View.GONE);
                holder.rank_num.setText((position + 1) + "");
                break;
        }


        return convertView;
    }
}
