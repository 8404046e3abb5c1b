/*
 * Turns archive records into rows of strings and passes them to the matching writer in Files. The
 * AST writer gets rows headed by file labels, and the CSV writer gets rows headed by localized
 * resource strings. Both row lists share the same data arrays. Each row's first cell is a running
 * number from zero, not the record's own first value. Write failures reach the user as a long
 * toast with the exception message.
 */
package files;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.vzljot.monitorursv311.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Export {
    /**
     * Map key under which each record entry keeps its cell text.
     */
    private static final String VALUE = "value";

    //Сохранение из разных типов архивов
    public static void exportToCsvOrAST(List<ArrayList<HashMap<String, Object>>> arrayList, Context context, String sEquipName, int type, Uri conFile) {
        //type: 0 - AST, 1 - CSV

        ArrayList<String[]> writeFileItems = new ArrayList<>();
        ArrayList<String[]> adapterItems = new ArrayList<>();

        // Localized labels used as the CSV header row; the first label heads the running-number
        // column.
        String[] header = new String[]{
                context.getString(R.string.symbol_sharp),
                context.getString(R.string.export_time),
                context.getString(R.string.export_v_plus),
                context.getString(R.string.export_v_minus),
                context.getString(R.string.export_mf_flag),
                context.getString(R.string.export_time_of_failure_duration),
                context.getString(R.string.export_total_runnung_time)};
        // Header row for the AST list. saveASTFile never writes it as data, but still reads its
        // time cell as the neighbour of the oldest data row.
        String[] headerTableForSave = new String[]{"Header=", "Time\f", "Vплюс\f", "Vминус\f", "НС\f", "TНС\f", "Tнар\f"};

        adapterItems.add(header);
        writeFileItems.add(headerTableForSave);

        int arrayPosition = 0;

        for (int j = 0; j < arrayList.size(); j++) {
            // The unchecked cast means every entry stored under "value" must really be a String,
            // or the assignment below throws ClassCastException. A record must have at most seven
            // entries to fit the array; shorter records leave their trailing cells null.
            List<HashMap<String, String>> record = (List) arrayList.get(j);
            String[] items = new String[7];
            for (int k = 0; k < record.size(); k++) {
                HashMap<String, String> innerMap = record.get(k);
                if (k == 0) {
                    // The first entry is replaced by a counter of non-empty records, so three
                    // records are numbered 0, 1 and 2.
                    items[k] = Integer.toString(arrayPosition);
                    arrayPosition++;
                } else {
                    items[k] = innerMap.get(VALUE);
                }
            }
            adapterItems.add(items);
            writeFileItems.add(items);
        }

        // Logs every cell, header row included, under the EXPORT tag.
        for (String[] item : adapterItems) {
            for (String s : item) {
                Log.d("EXPORT", "ex: " + s);
            }
        }

        try {
            // type 0 writes the file-label rows and type 1 writes the localized ones. Any other
            // value writes nothing, and an IOException is shown to the user.
            if (type == 0) Files.saveASTFile(context, writeFileItems, conFile);
            if (type == 1) Files.saveCSVFile(context, adapterItems, conFile);
            saveString();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private static void saveString() {}
}
