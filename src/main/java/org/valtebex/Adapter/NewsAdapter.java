/*
 * Binds a list of BaseNews groups to ListView rows. Each row shows one headline story with its
 * time, title and picture, plus up to four further stories in optional sub-rows. getView inflates
 * news_item only when no recycled row is offered and caches its widgets in a ViewHolder stored as
 * the row's tag, then fills the row from the group at that position. Pictures load through Glide
 * with a placeholder. Tapping the headline picture or a visible sub-row starts NewDetialActivity
 * with that story in the extras under the key newdata, and how many sub-rows show depends only on
 * the group's getNum.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;
import org.valtebex.warning.news.BaseNews;
import org.valtebex.warning.news.NewDetialActivity;

public class NewsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; getCount and getView read it live, so callers that change it
     * must notify the adapter for the list to redraw.
     */
    private ArrayList<BaseNews> mList;

    /**
     * Caches the row's widgets so a recycled row skips the findViewById lookups; the fields
     * numbered 1 to 4 belong to the sub-rows item_1 to item_4.
     */
    public static class ViewHolder {
        TextView news_time_tv,news_title_tv,news_title1_tv,news_title2_tv,news_title3_tv,news_title4_tv;
        ImageView news_pic_tv,news_pic1_tv,news_pic2_tv,news_pic3_tv,news_pic4_tv;
        LinearLayout item_1,item_2,item_3,item_4;


    }

    /**
     * The same context that supplies the inflater is later used to start the detail activity when
     * a story is tapped.
     */
    public NewsAdapter(Context context, ArrayList<BaseNews> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;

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
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A non-null convertView was inflated by this method earlier and already carries its
        // ViewHolder as tag, so only the data is rebound.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Inflated with a null parent, so the layout params on news_item's root are not
            // applied against the list.
            convertView = mInflater.inflate(R.layout.news_item, null);
            holder = new ViewHolder();
             holder.news_time_tv= (TextView) convertView.findViewById(R.id.new_time);
             holder.news_title_tv= (TextView) convertView.findViewById(R.id.news_title);
             holder.news_pic_tv= (ImageView) convertView.findViewById(R.id.news_pic);
             holder.news_title1_tv= (TextView) convertView.findViewById(R.id.news_title1);
             holder.news_title2_tv= (TextView) convertView.findViewById(R.id.news_title2);
             holder.news_title3_tv= (TextView) convertView.findViewById(R.id.news_title3);
             holder.news_title4_tv= (TextView) convertView.findViewById(R.id.news_title4);
             holder.news_pic1_tv= (ImageView) convertView.findViewById(R.id.news_pic1);
             holder.news_pic2_tv= (ImageView) convertView.findViewById(R.id.news_pic2);
             holder.news_pic3_tv= (ImageView) convertView.findViewById(R.id.news_pic3);
             holder.news_pic4_tv= (ImageView) convertView.findViewById(R.id.news_pic4);
            holder.item_1= (LinearLayout) convertView.findViewById(R.id.item_1);
            holder.item_2= (LinearLayout) convertView.findViewById(R.id.item_2);
            holder.item_3= (LinearLayout) convertView.findViewById(R.id.item_3);
            holder.item_4= (LinearLayout) convertView.findViewById(R.id.item_4);
            convertView.setTag(holder);
        }

        // Final so the click listeners below can capture this row's group; each bind installs new
        // listeners, replacing those from the row's previous use.
        final BaseNews baseNews = mList.get(position);

        // The headline comes from titleNew, while the sub-rows use getNews(1) to getNews(4).
        holder.news_time_tv.setText(baseNews.titleNew().getTime());
        holder.news_title_tv.setText(baseNews.titleNew().getTitle());
        // Glide is started from CcserApplication.context rather than mContext; the placeholder
        // shows until the picture arrives.
        Glide.with(CcserApplication.context).load(baseNews.titleNew().getPic()).placeholder(R.mipmap.zhanweitu1).into(holder.news_pic_tv);

        // Only the headline picture is given a listener here, not the headline title or time.
        holder.news_pic_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewDetialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("newdata", baseNews.titleNew());
                intent.putExtras(bundle);//发送数据
                mContext.startActivity(intent);
            }
        });
        // Sub-row k shows only when getNum is at least k plus 1; for example getNum 3 shows item_1
        // and item_2 and hides item_3 and item_4. The GONE in each else branch is needed because a
        // recycled row may still show sub-rows from a larger group.
        if (baseNews.getNum() >= 2) {
            holder.item_1.setVisibility(View.VISIBLE);
            // Spaces are stripped from sub-row titles, which the headline title does not get.
            holder.news_title1_tv.setText(baseNews.getNews(1).getTitle().replace(" ", ""));
            Glide.with(CcserApplication.context).load(baseNews.getNews(1).getPic()).placeholder(R.mipmap.zhanweitu1).into(holder.news_pic1_tv);
            holder.item_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, NewDetialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newdata", baseNews.getNews(1));
                    intent.putExtras(bundle);//发送数据
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.item_1.setVisibility(View.GONE);
        }

        if (baseNews.getNum() >= 3) {
            holder.item_2.setVisibility(View.VISIBLE);
            holder.news_title2_tv.setText(baseNews.getNews(2).getTitle().replace(" ", ""));
            Glide.with(CcserApplication.context).load(baseNews.getNews(2).getPic()).placeholder(R.mipmap.zhanweitu1).into(holder.news_pic2_tv);
            holder.item_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, NewDetialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newdata", baseNews.getNews(2));
                    intent.putExtras(bundle);//发送数据
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.item_2.setVisibility(View.GONE);
        }

        if (baseNews.getNum() >= 4) {
            holder.item_3.setVisibility(View.VISIBLE);
            holder.news_title3_tv.setText(baseNews.getNews(3).getTitle().replace(" ", ""));
            Glide.with(CcserApplication.context).load(baseNews.getNews(3).getPic()).placeholder(R.mipmap.zhanweitu1).into(holder.news_pic3_tv);
            holder.item_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, NewDetialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newdata", baseNews.getNews(3));
                    intent.putExtras(bundle);//发送数据
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.item_3.setVisibility(View.GONE);
        }
        // With getNum of 5 or more all four sub-rows show; stories past index 4 are never
        // displayed.
        if (baseNews.getNum() >= 5) {
            holder.item_4.setVisibility(View.VISIBLE);
            holder.news_title4_tv.setText(baseNews.getNews(4).getTitle().replace(" ", ""));
            Glide.with(CcserApplication.context).load(baseNews.getNews(4).getPic()).placeholder(R.mipmap.zhanweitu1).into(holder.news_pic4_tv);
            holder.item_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, NewDetialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newdata", baseNews.getNews(4));
                    intent.putExtras(bundle);//发送数据
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.item_4.setVisibility(View.GONE);
        }


        return convertView;
    }
}
