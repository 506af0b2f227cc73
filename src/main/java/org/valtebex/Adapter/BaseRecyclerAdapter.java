/*
 * Generic RecyclerView adapter that inflates one layout for every item and leaves filling the row
 * to a subclass through displayContents. onBindViewHolder attaches click and long-click handlers
 * that pass the view and position to one optional listener. It then hands the holder and the item
 * at that position to displayContents.
 */
package org.valtebex.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolderHelper> {

    protected int mLayoutResId;
    private List<T> mData;
    private Context mContext;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setmOnItemClickListener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public BaseRecyclerAdapter(Context context, int layoutResId, List<T> data) {
        mContext = context;
        mLayoutResId = layoutResId;
        mData = data;
    }

    @Override
    public BaseViewHolderHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the layout's own width and height params
        // take effect while RecyclerView stays in charge of adding the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        return new BaseViewHolderHelper(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolderHelper holder, final int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, taps and long presses are ignored but the row still
                // binds normally.
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemClick(v, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemLongClick(v, position);
                }
                // Returns false so the long click is not consumed and the view can still run its
                // default long-click handling.
                return false;
            }
        });
        displayContents(holder, mData.get(position));
    }

    protected abstract void displayContents(BaseViewHolderHelper helper, T item);
}
