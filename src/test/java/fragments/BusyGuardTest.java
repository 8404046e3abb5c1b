/*
 * Starts an indicator read and, while it runs, clicks the measures read and a LoRa field. Both
 * clicks get the busy toast. After the indicator read finishes, neither refused operation has
 * filled its field.
 */
package fragments;

import static org.junit.Assert.assertEquals;

import com.vzljot.monitorursv311.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusyGuardTest extends MeterScreen {
    @Test
    public void aSecondTaskWhileOneRunsOnlySaysSo() {
        present(true);
        IndicatorFragment indicator = screen(IndicatorFragment.class);
        MeasuresFragment measures = screen(MeasuresFragment.class);
        LoRaFragment lora = screen(LoRaFragment.class);

        view(indicator, R.id.button_read_ind).performClick();
        view(measures, R.id.button_read_all).performClick();
        assertEquals("Операция уже выполняется", toast());
        view(lora, R.id.lora_address).performClick();
        assertEquals("Операция уже выполняется", toast());

        waitForText(indicator, R.id.ind_contrast, "40");
        assertEquals("", text(measures, R.id.q_m3));
        assertEquals("нет данных", text(lora, R.id.lora_address));
    }
}
