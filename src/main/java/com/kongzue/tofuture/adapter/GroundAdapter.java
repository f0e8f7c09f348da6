/*
 * Feeds the ground list from a list of maps. Each map's integer "type" both picks the row's layout
 * from LAYOUTS and tells getView what to bind. Letter rows get their time and text, and the footer
 * gets the listener stored through setOnRefreshButtonClickListener. The header is shown as
 * inflated.
 */
package com.kongzue.tofuture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kongzue.tofuture.R;

import java.util.List;
import java.util.Map;

/**
 * Rows by "type": 1 the header, 0 a letter ("time" and "text"), 2 the footer with the refresh
 * button.
 */
public class GroundAdapter extends BaseAdapter {
    /**
     * Indexed by the type value, so the order must stay letter, header, footer; a type outside 0
     * to 2 fails in getView.
     */
    private static final int[] LAYOUTS = {R.layout.item_ground_letter, R.layout.item_ground_top, R.layout.item_ground_end};

    private Context context;
    private List<Map<String, Object>> datas;
    private View.OnClickListener onRefreshButtonClickListener;

    public GroundAdapter(Context context, List<Map<String, Object>> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setOnRefreshButtonClickListener(View.OnClickListener onRefreshButtonClickListener) {
        this.onRefreshButtonClickListener = onRefreshButtonClickListener;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        // The stored Integer is unboxed, so a map without "type" throws here.
        return (int) datas.get(position).get("type");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Three view types are reported, so a recycled view always comes from a row of the same
        // type and can be bound without re-inflating.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LAYOUTS[type], parent, false);
        }
        if (type == 0) {
            ((TextView) convertView.findViewById(R.id.txt_time)).setText((String) datas.get(position).get("time"));
            ((TextView) convertView.findViewById(R.id.txt_text)).setText((String) datas.get(position).get("text"));
        } else if (type == 2) {
            // The listener is read at bind time, so it must be set before the footer is drawn.
            convertView.findViewById(R.id.btn_refresh).setOnClickListener(onRefreshButtonClickListener);
        }
        return convertView;
    }
}
