/*
 * Adapts a caller-owned list of maps, one per printer, to rows built from dialog_port_list_item.
 * Each map supplies TITEL as the name, INFO as the port and state text, and CONNECTED as a
 * Boolean. The adapter keeps the caller's list itself, so the caller changes the maps and calls
 * notifyDataSetChanged to refresh. All row buttons share the one listener passed in, which reads
 * the row's position from the button's tag.
 */
package com.gprinter.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gprinter.tools.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the printer list: the printer's name, its port and state, and a button that closes a
 * connected printer's port. The button's tag is the row's position.
 */
public class ListViewAdapter extends BaseAdapter {
    /**
     * These are the map keys that the code filling the list must use. TITEL and INFO must hold
     * Strings, because getView casts them.
     */
    public static final String TITEL = "titel";
    public static final String INFO = "info";
    public static final String CONNECTED = "connected";

    private final Context mContext;
    private final List<Map<String, Object>> mList;
    private final View.OnClickListener mButtonListener;

    public ListViewAdapter(Context context, List<Map<String, Object>> list, View.OnClickListener buttonListener) {
        mContext = context;
        mList = list;
        mButtonListener = buttonListener;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field below is set again on each call, so a
        // reused row never keeps an earlier printer's text, state or tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.dialog_port_list_item, null);
        }
        Map<String, Object> map = mList.get(position);
        // Boolean.TRUE.equals treats a missing or null CONNECTED entry as not connected instead of
        // failing on unboxing.
        boolean connected = Boolean.TRUE.equals(map.get(CONNECTED));
        ImageView image = (ImageView) convertView.findViewById(R.id.ivOperationItem);
        image.setImageResource(R.drawable.ic_launcher);
        ((TextView) convertView.findViewById(R.id.tvOperationItem)).setText((String) map.get(TITEL));
        ((TextView) convertView.findViewById(R.id.tvInfo)).setText((String) map.get(INFO));
        Button button = (Button) convertView.findViewById(R.id.btTestConnect);
        button.setEnabled(connected);
        // The tag is set on every bind because a recycled view can move to another position. The
        // listener casts it back to Integer to learn which printer to close.
        button.setTag(position);
        button.setOnClickListener(mButtonListener);
        return convertView;
    }
}
