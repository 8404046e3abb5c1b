/*
 * Adapts a list of maps to a ListView. Each row reuses the recycled view or inflates the platform
 * two-line item, then shows the map's "caption" in the first line and its "value" in the second.
 * Both go through String.valueOf, so a missing key shows as "null". The item id is the position,
 * and getItem returns the map itself, so callers can cast it back to a HashMap.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each map of the list as one row: its "caption" above its "value".
 */
public class CustomListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, Object>> items;

    public CustomListAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        HashMap<String, Object> item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(String.valueOf(item.get("caption")));
        ((TextView) row.findViewById(android.R.id.text2)).setText(String.valueOf(item.get("value")));
        return row;
    }
}
