/*
 * Robolectric tests of the indicator screen. They cover reading all settings or one, writing each
 * setting by typing or choosing and reading it back, refusing out-of-range or empty input without
 * touching the meter, and writing the data-view checkboxes as one bit mask.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.vzljot.monitorursv311.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndicatorFragmentTest extends MeterScreen {
    /**
     * The order sets the bits: box i is bit i of the mask that boxes builds, so Q is 0x01 and
     * DataTime is 0x80.
     */
    private static final int[] BOXES = {R.id.Q, R.id.V_plus, R.id.V_minus, R.id.flNS, R.id.Time,
            R.id.Calibr, R.id.DataSoftware, R.id.DataTime};

    private IndicatorFragment open() {
        present(true);
        return screen(IndicatorFragment.class);
    }

    private int boxes(IndicatorFragment screen) {
        int flags = 0;
        for (int i = 0; i < BOXES.length; i++) {
            if (((CheckBox) view(screen, BOXES[i])).isChecked()) flags |= 1 << i;
        }
        return flags;
    }

    @Test
    public void readFillsEverySettingAndATapReadsOneField() {
        IndicatorFragment screen = open();
        // A tap on one field reads just that field, so contrast keeps its placeholder.
        view(screen, R.id.ind_time_update).performClick();
        waitForText(screen, R.id.ind_time_update, "5");
        assertEquals("нет данных", text(screen, R.id.ind_contrast));

        view(screen, R.id.button_read_ind).performClick();
        // 17 is bits 0 and 4, so after the read only Q and Time are checked.
        waitFor("flags", () -> boxes(screen) == 17);
        assertEquals("40", text(screen, R.id.ind_contrast));
        assertEquals("180", text(screen, R.id.ind_time_work));
        assertEquals("5", text(screen, R.id.ind_time_update));
        assertEquals("л/мин", text(screen, R.id.ind_dimension));
    }

    @Test
    public void longPressWritesEachSettingAndReadsItBack() {
        IndicatorFragment screen = open();
        // Each value is awaited before the next is typed, because an operation started while
        // another runs is refused.
        type(screen, R.id.ind_contrast, "25");
        waitForText(screen, R.id.ind_contrast, "25");
        type(screen, R.id.ind_time_work, "200");
        waitForText(screen, R.id.ind_time_work, "200");
        type(screen, R.id.ind_time_update, "10");
        waitForText(screen, R.id.ind_time_update, "10");

        choose(screen, R.id.ind_dimension, 0);
        waitForText(screen, R.id.ind_dimension, "м3/ч");

        // The meter now holds the typed values: contrast at 400040, work time at 400039, update
        // time at 400043 and dimension index 0 at 400041.
        assertEquals(25, meter.register(400040));
        assertEquals(200, meter.register(400039));
        assertEquals(10, meter.register(400043));
        assertEquals(0, meter.register(400041));
        assertEquals("200", text(screen, R.id.ind_time_work));
    }

    @Test
    public void outOfRangeOrEmptyValuesAreRefused() {
        IndicatorFragment screen = open();
        // The values 64, 256 and 31 are refused for contrast, work time and update time in turn,
        // and an empty update time gets its own toast.
        type(screen, R.id.ind_contrast, "64");
        assertEquals("Недопустимое значение", toast());
        type(screen, R.id.ind_time_work, "256");
        assertEquals("Недопустимое значение", toast());
        type(screen, R.id.ind_time_update, "31");
        assertEquals("Недопустимое значение", toast());
        type(screen, R.id.ind_time_update, "");
        assertEquals("Пустое значение", toast());

        // No operation is left running, and the meter keeps its starting values of 40, 180 and 5.
        assertFalse(com.example.monitor_ursv_311.app.MainActivity.isNfcExecuting);
        assertEquals(40, meter.register(400040));
        assertEquals(180, meter.register(400039));
        assertEquals(5, meter.register(400043));
    }

    @Test
    public void writeSendsTheDataViewBoxesAndReadsThemBack() {
        IndicatorFragment screen = open();
        ((CheckBox) view(screen, R.id.V_plus)).setChecked(true);
        ((CheckBox) view(screen, R.id.DataTime)).setChecked(true);
        View write = view(screen, R.id.button_write_ind_data_view);
        write.performClick();
        // V_plus is bit 1 and DataTime is bit 7, so the register receives 0x82.
        waitFor("data view written", () -> meter.register(400061) == 0x82);
        ((CheckBox) view(screen, R.id.Q)).setChecked(true);
        waitFor("boxes read back", () -> boxes(screen) == 0x82);
        assertTrue(((CheckBox) view(screen, R.id.DataTime)).isChecked());
    }
}
