/*
 * Robolectric tests of the archive screen. Each test picks an archive kind in the spinner, starts
 * a read from a presented tag and waits until both the model's record list and the list view have
 * rows. It then checks the time captions, the record view that a tap opens, a repeated parse, and
 * the CSV and AST exports. The list's adapter switches between CustomListAdapter for the dates and
 * CustomRecordAdapter for one record, and column reads the maps of either one by key.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import adapters.CustomListAdapter;
import adapters.CustomRecordAdapter;

import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.ArchiveModel;

import nfc.M24LR64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchivesFragmentTest extends MeterScreen {
    /**
     * Set by readArchive and used afterwards by the helpers and tests, so readArchive must run
     * first.
     */
    private ArchivesFragment screen;
    private ListView list;

    private List<String> readArchive(int kind) {
        present(true);
        screen = screen(ArchivesFragment.class);
        list = view(screen, R.id.listView);
        ((Spinner) view(screen, R.id.spinner)).setSelection(kind);
        // Spinner reports a selection through a posted callback, so the looper is run before the
        // read button is clicked.
        idle();
        view(screen, R.id.button_readArchive).performClick();
        // Polls until the model has records and the list shows rows, rather than either one alone.
        waitFor("archive read", () -> !screen.amodel.recordListValues.isEmpty() && list.getAdapter().getCount() > 0);
        return column("caption");
    }

    @SuppressWarnings("unchecked")
    private List<String> column(String key) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) ((HashMap<String, Object>) list.getAdapter().getItem(i)).get(key));
        }
        return rows;
    }

    @Test
    public void hourlyReadListsRecordsByTimeAndATapShowsOneRecord() throws Exception {
        changeMeter("hourly.1", "1699996400;1598.75;80.25;133;120;3480"); // flags 0x85: the low 6 bits are 000101
        // Kind 0 gives three records an hour apart, oldest first.
        assertEquals(List.of("20:13:20 14.11.23", "21:13:20 14.11.23", "22:13:20 14.11.23"), readArchive(0));

        // Tapping row 1 replaces the list's adapter with that record's fields, headed by a back
        // row with an empty value.
        shadowOf(list).performItemClick(1);
        assertTrue(list.getAdapter() instanceof CustomRecordAdapter);
        assertEquals(List.of("<< Назад", "Время", "V+", "V-", "Флаги НС", "Время НС", "Время наработки"), column("caption"));
        // Second counts show as hours:minutes:seconds without padding, so 120 becomes 0:2:0 and
        // 3480 becomes 0:58:0. The AST export below writes these same raw numbers unformatted.
        assertEquals(List.of("", "21:13:20 14.11.23", "1598.750000", "80.250000", "000101", "0:2:0", "0:58:0"), column("value"));

        // Row 0 is the back row; it restores the date list with its three records.
        shadowOf(list).performItemClick(0);
        assertTrue(list.getAdapter() instanceof CustomListAdapter && !(list.getAdapter() instanceof CustomRecordAdapter));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void dailyAndMonthlyReadsListTheirOwnRecords() {
        // Kind 1 lists two daily records, both at midnight.
        assertEquals(List.of("00:00:00 13.11.23", "00:00:00 14.11.23"), readArchive(1));
        shadowOf(list).performItemClick(0);
        // In a daily record the two time fields, 0:10:0 and 23:50:0, add up to 24 hours.
        assertEquals("0:10:0", column("value").get(5));
        assertEquals("23:50:0", column("value").get(6));

        // Goes back first, so the list shows dates again before the monthly read replaces them.
        shadowOf(list).performItemClick(0);
        ((Spinner) view(screen, R.id.spinner)).setSelection(2);
        idle();
        view(screen, R.id.button_readArchive).performClick();
        waitFor("monthly read", () -> List.of("00:00:00 01.11.23").equals(column("caption")));
    }

    @Test
    public void aSecondParseReplacesTheListedRecords() {
        present(true);
        // Reads the raw records straight from the tag and parses them on a fresh model, bypassing
        // the screen.
        byte[] records = M24LR64.getArchiveRecord(MainActivity.getNfcvTag(), new byte[0], 62);
        ArchiveModel model = new ArchiveModel();
        model.parseArchiveRecord(records, 62);
        // as read_archive does before it parses again; the first parse's posts are not applied yet
        model.archiveRecordListValues.clear();
        model.parseArchiveRecord(records, 62);
        idle();
        // Three rows rather than six show that the second parse replaced the list instead of
        // adding to it.
        assertEquals(3, model.getRecordList().getValue().size());
    }

    /**
     * Opens the export dialog, idles so the dialog is shown, presses the given button and returns
     * the saved document decoded with the given charset.
     */
    private String export(int button, Charset charset) throws Exception {
        view(screen, R.id.button_export_array).performClick();
        idle();
        press(dialog(), button);
        return pickDocument(charset);
    }

    @Test
    public void exportsTheReadRecordsToCsvAndAst() throws Exception {
        readArchive(0);

        // The negative button writes CSV in windows-1251: a header, then one row per record oldest
        // first. Each row starts with its index and ends with a semicolon.
        String csv = export(DialogInterface.BUTTON_NEGATIVE, Charset.forName("windows-1251"));
        assertEquals("#;Время;V+;V-;Флаги НС;Время НС;Время наработки;\n"
                + "0;20:13:20 14.11.23;1597.000000;80.000000;000000;0:0:0;1:0:0;\n"
                + "1;21:13:20 14.11.23;1598.750000;80.250000;000101;0:2:0;0:58:0;\n"
                + "2;22:13:20 14.11.23;1600.500000;80.250000;000000;0:0:0;1:0:0;\n", csv);

        // The positive button writes AST in UTF-8. Its Range spans the first and last record times
        // cut to the hour, so 20:13:20 to 22:13:20 gives 20:00:00 to 22:00:00. TableRows lists the
        // records newest first with raw numbers such as flags 5 and 120 seconds.
        String ast = export(DialogInterface.BUTTON_POSITIVE, StandardCharsets.UTF_8);
        assertTrue(ast, ast.startsWith("[Header]\nProductVersion=4.0.25.1\nEquipId=5366\nEquipTypeCode=82\nTableParamId=60510\n"
                + "Range=<Range Type=\"Time\" Start=\"14.11.2023 20:00:00\" End=\"14.11.2023 22:00:00\" />\n"));
        assertTrue(ast, ast.endsWith("[TableRows]\n"
                + "\t14.11.2023 22:13:20\f\t1600.500000\f\t80.250000\f\t0\f\t0\f\t3600\f\n"
                + "\t14.11.2023 21:13:20\f\t1598.750000\f\t80.250000\f\t5\f\t120\f\t3480\f\n"
                + "\t14.11.2023 20:13:20\f\t1597.000000\f\t80.000000\f\t0\f\t0\f\t3600\f\n"));
    }

    @Test
    public void astKeepsOneRowForRecordsOfTheSameHour() throws Exception {
        // Sets the hourly.3 entry to 1699996500, which is 100 seconds after hourly.1's 1699996400,
        // shown as 21:13:20. Both fall in hour 21, and the AST keeps a single row for that hour,
        // the 21:15:00 one.
        changeMeter("hourly.3", "1699996500;1599.0;80.25;0;0;3600");
        readArchive(0);

        String ast = export(DialogInterface.BUTTON_POSITIVE, StandardCharsets.UTF_8);
        assertTrue(ast, ast.endsWith("[TableRows]\n"
                + "\t14.11.2023 22:13:20\f\t1600.500000\f\t80.250000\f\t0\f\t0\f\t3600\f\n"
                + "\t14.11.2023 21:15:00\f\t1599.000000\f\t80.250000\f\t0\f\t0\f\t3600\f\n"
                + "\t14.11.2023 20:13:20\f\t1597.000000\f\t80.000000\f\t0\f\t0\f\t3600\f\n"));
    }
}
