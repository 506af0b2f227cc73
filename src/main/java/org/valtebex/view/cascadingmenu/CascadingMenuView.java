/*
 * Wraps a white ListView of areas in a LinearLayout; the id and name of a tapped row's area go to
 * the listener set afterwards.
 */
package org.valtebex.view.cascadingmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.valtebex.Adapter.ProvinceAdapter;
import org.valtebex.Bean.Area;
import org.valtebex.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;

/**
 * The list of places to pick from; a tap tells the listener the place's id and name.
 */
public class CascadingMenuView extends LinearLayout {
    private CascadingMenuViewOnSelectListener listener;

    /**
     * areas is read both by the adapter and by the click handler, so position indexes the same
     * list in both; changing the list without the adapter knowing would put the two out of step.
     */
    public CascadingMenuView(Context context, final ArrayList<Area> areas) {
        super(context);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ProvinceAdapter(context, areas));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before a listener is set are ignored.
                if (listener != null) {
                    listener.getString(areas.get(position).getId(), areas.get(position).getName());
                }
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces any previous listener; null stops reporting taps.
     */
    public void setCascadingMenuViewOnSelectListener(CascadingMenuViewOnSelectListener listener) {
        this.listener = listener;
    }
}
