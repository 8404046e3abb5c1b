package adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields of one archive record, in the same caption and value rows as the date list.
 */
public class CustomRecordAdapter extends CustomListAdapter {
    /**
     * Adds nothing to the parent; the separate type is how a record view is told apart from the
     * date list.
     */
    public CustomRecordAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        super(context, items);
    }
}
