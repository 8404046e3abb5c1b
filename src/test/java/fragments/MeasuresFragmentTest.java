/*
 * Reads the measures from a presented tag and checks the shown values and the six status lamps,
 * matching each lamp by the drawable resource it was created from.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.vzljot.monitorursv311.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasuresFragmentTest extends MeterScreen {
    @Test
    public void readShowsTheMeasuresAndErrorLampsFromTheInputRegisters() {
        present(true);
        MeasuresFragment screen = screen(MeasuresFragment.class);
        view(screen, R.id.button_read_all).performClick();
        // Waits on one field and checks the rest at once. Here q_m3 is 0.600, which is q_l's
        // 10.000 times 0.06.
        waitForText(screen, R.id.q_l, "10.000");

        assertEquals("1520.25", text(screen, R.id.Vs));
        assertEquals("1600.5", text(screen, R.id.v_p));
        assertEquals("80.25", text(screen, R.id.v_m));
        assertEquals("2:3", text(screen, R.id.info_f2));
        assertEquals("100:0", text(screen, R.id.info_f1));
        assertEquals("0.600", text(screen, R.id.q_m3));
        assertEquals("22:13:20 14.11.23", text(screen, R.id.currentTime));
        assertEquals("Есть нештатные ситуации", text(screen, R.id.stat));
        // Lamps 0 and 2 are red and the rest are gray, alongside the status text saying that
        // abnormal situations exist.
        int[] lamps = {R.id.sem0, R.id.sem1, R.id.sem2, R.id.sem3, R.id.sem4, R.id.sem5};
        int[] expected = {R.drawable.state_red, R.drawable.state_gray, R.drawable.state_red,
                R.drawable.state_gray, R.drawable.state_gray, R.drawable.state_gray};
        for (int i = 0; i < lamps.length; i++) {
            ImageView lamp = view(screen, lamps[i]);
            assertEquals("lamp " + i, expected[i], shadowOf(lamp.getDrawable()).getCreatedFromResId());
        }
    }
}
