/*
 * RecyclerView view holder that finds child views by id once, caches them in a SparseArray, and
 * offers setters that each return this so calls can be chained. Subclasses of BaseRecyclerAdapter
 * call them from displayContents, for example helper.setText(id, name).setImageUri(id2, url).
 * Several setters map a status string such as "0", "1" or "2" to text, selection or visibility.
 * Those string arguments must be non-null, because equals or contains is called on them.
 */
package org.valtebex.Adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import org.valtebex.warning.CcserApplication;
import org.valtebex.warning.R;

public class BaseViewHolderHelper extends RecyclerView.ViewHolder {

    /**
     * Keyed by view id and filled lazily by converToViewFromId, so each id is searched for in the
     * item view only on first use.
     */
    private SparseArray<View> views;

    public BaseViewHolderHelper(View view) {
        super(view);
        views = new SparseArray<View>();
    }

    //通过viewId获取控件
    @SuppressWarnings("unchecked")
    private <T extends View> T converToViewFromId(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
        }
        views.put(viewId, view);
        // The cast is unchecked. Asking for an ImageView on an id that holds a TextView throws
        // ClassCastException in the calling setter, and an id missing from the layout yields null.
        return (T) view;
    }

    public BaseViewHolderHelper setText(int viewId, String text) {
        TextView view = converToViewFromId(viewId);
        // Null and "" both clear the text, so a recycled row never keeps the previous item's
        // value.
        if (TextUtils.isEmpty(text)) {
            view.setText("");
        } else {
            view.setText(text);
        }
        return this;
    }
    public BaseViewHolderHelper setImageResource(int viewId, int resId) {
        ImageView view = converToViewFromId(viewId);
        view.setImageResource(resId);
        return this;
    }

    public BaseViewHolderHelper setImageUri(int viewId, String uri) {
        // Any uri containing "http" is loaded as a URL, and anything else is treated as a local
        // file path. The same drawable serves as both placeholder and error image, and Glide is
        // given the application context.
        if (uri.contains("http")){
            ImageView view = converToViewFromId(viewId);
            Glide.with(CcserApplication.context)
                    .load(uri)
                    .placeholder(R.mipmap. zhanweitu1)
                    .error(R.mipmap.zhanweitu1)
                    .into(view);
        }else{
            ImageView view = converToViewFromId(viewId);
            Glide.with(CcserApplication.context)
                    .load(new File(uri))
                    .placeholder(R.mipmap. zhanweitu1)
                    .error(R.mipmap.zhanweitu1)
                    .into(view);
        }
        return this;
    }

    //设置View的点击事件
    public BaseViewHolderHelper setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = converToViewFromId(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    public BaseViewHolderHelper setpicselect(int viewId, String bb) {
        ImageView view = converToViewFromId(viewId);
        if (bb.equals("1")){
            view.setSelected(true);
        }else{
            view.setSelected(false);
        }
        return this;
    }

    /**
     * Values other than "0", "1" and "2" leave the text and selection the view already had, which
     * on a recycled row belong to an earlier item.
     */
    public BaseViewHolderHelper setFollowText(int viewId, String bb) {
        TextView view = converToViewFromId(viewId);
        if (bb.equals("0")){
            view.setSelected(true);
            view.setText("预警中");
        }else if(bb.equals("1")){
            view.setSelected(false);
            view.setText("已找到");
        } else if(bb.equals("2")){
            view.setSelected(false);
            view.setText("已关闭");
        }
        return this;
    }


    public BaseViewHolderHelper setImageVisiable(int viewId, String bb) {
        ImageView view = converToViewFromId(viewId);
        // "0" and "1" both show the image; anything else makes it INVISIBLE, which keeps its space
        // in the layout.
        if (bb.equals("0")){
            view.setVisibility(View.VISIBLE);
        }else if(bb.equals("1")){
            view.setVisibility(View.VISIBLE);
        } else{
            view.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    public BaseViewHolderHelper setText(int viewId, String text,int end) {
        TextView view = converToViewFromId(viewId);
        if (TextUtils.isEmpty(text)) {
            view.setText("");
        } else {
            SpannableString ss = new SpannableString(text);
            // The span colours characters from index 0 up to end, exclusive, and end must not
            // exceed text.length() or setSpan throws. For text "@Li: hi" and end 3, "@Li" is
            // coloured.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0091da")),
                    0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            view.setText(ss);
        }
        return this;
    }

    public BaseViewHolderHelper setTextVisiable(int viewId, String alertstate) {
        TextView view = converToViewFromId(viewId);
        if (alertstate.equals("1")){
            view.setVisibility(View.VISIBLE);
        } else{
            view.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    public BaseViewHolderHelper setTextClor(int viewId, String alertstate) {
        TextView view = converToViewFromId(viewId);
        if (alertstate.equals("1")){
            view.setText("预警中");
            view.setSelected(true);
        } else{
            view.setSelected(false);
            view.setText("审核中");
        }
        return this;
    }
}
