/*
 * Feeds a ListView from a list of OfferHistoryItem using the platform two-line row. The offer's
 * name goes on the first line, and the formatted points go on the second, tinted with the config's
 * theme colour. Rows are reused through convertView.
 */
package com.eltetec.offerwall.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.data.OfferwallConfig;
import com.eltetec.offerwall.model.OfferHistoryItem;

import java.util.ArrayList;

/** The history list's rows: the offer's name and, in the theme colour, the points it gave. */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held, not copied; after changing it, the owner must call notifyDataSetChanged
     * for the rows to follow.
     */
    private final ArrayList<OfferHistoryItem> items;
    private final OfferwallConfig config;

    public HistoryAdapter(Context context, ArrayList<OfferHistoryItem> items, OfferwallConfig config) {
        this.context = context;
        this.items = items;
        this.config = config;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OfferHistoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        OfferHistoryItem item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getAdName());
        TextView point = row.findViewById(android.R.id.text2);
        // The points are passed as the string resource's format argument, so the template decides
        // the wording around the number.
        point.setText(context.getString(R.string.eltetec_offerwall_history_point, item.getPoint()));
        // Set on every bind, reused rows included, so a recycled row always shows the current
        // theme colour.
        point.setTextColor(config.getThemeColor());
        return row;
    }
}
