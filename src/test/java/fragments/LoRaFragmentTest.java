/*
 * Robolectric tests of the LoRa screen. They cover a full read that fills every field followed by
 * an XML export, the toast for exporting before any read, and taps that read one field while the
 * others keep their placeholder.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vzljot.monitorursv311.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoRaFragmentTest extends MeterScreen {
    private LoRaFragment open() {
        present(true);
        return screen(LoRaFragment.class);
    }

    @Test
    public void readFillsEveryFieldAndExportWritesTheXmlFile() throws Exception {
        LoRaFragment screen = open();
        view(screen, R.id.button_read_lora).performClick();
        // Waits on one field only and asserts every other field at once, so all must be filled by
        // the time this one shows.
        waitForText(screen, R.id.lora_next_airing_time, "23:13:20 14.11.23");

        assertEquals("26011BDA", text(screen, R.id.lora_address));
        assertEquals("   4A30B001C0530", text(screen, R.id.lora_deveui));
        assertEquals("2B7E151628AED2A6ABF7158809CF4F3C", text(screen, R.id.lora_appskey));
        assertEquals("   1020304050607 8090A0B0C0D0E0F", text(screen, R.id.lora_nwkskey));
        assertEquals("70B3D57ED0001234", text(screen, R.id.lora_appeui));
        assertEquals("60", text(screen, R.id.lora_interval));
        assertEquals("ABP", text(screen, R.id.lora_work_mode));
        assertEquals("Нет", text(screen, R.id.lora_confirmation_of_data_delivery));
        assertEquals("Да", text(screen, R.id.lora_follow_dutycycle));
        assertEquals("Нет", text(screen, R.id.lora_adr));
        assertEquals("Текущие", text(screen, R.id.lora_data_type));
        assertEquals("1234", text(screen, R.id.lora_sent_packet_count));
        assertEquals("27", text(screen, R.id.lora_signal_strenght));
        assertEquals("2", text(screen, R.id.lora_base_station_count));
        assertEquals("Подключение…", text(screen, R.id.lora_connection_status));
        assertEquals("90.11.01.02", text(screen, R.id.lora_version_status));

        // Exports the values just read. The serial number 310457 is the same one the about-device
        // screen shows.
        view(screen, R.id.button_export_lora_xml).performClick();
        String xml = pickDocument(StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<DevAddr>26011BDA</DevAddr>"));
        assertTrue(xml, xml.contains("<AppSKey>2B7E151628AED2A6ABF7158809CF4F3C</AppSKey>"));
        assertTrue(xml, xml.contains("<MessageInterval>60</MessageInterval>"));
        assertTrue(xml, xml.contains("<ActivationMode>ABP</ActivationMode>"));
        assertTrue(xml, xml.contains("<LoraFirmwareVersion>90.11.01.02</LoraFirmwareVersion>"));
        assertTrue(xml, xml.contains("<DeviceSerialNumber>310457</DeviceSerialNumber>"));
    }

    @Test
    public void exportBeforeAReadAsksForTheSettingsFirst() {
        LoRaFragment screen = open();
        // Without a prior read, the export ends at a toast.
        view(screen, R.id.button_export_lora_xml).performClick();
        assertEquals("Сначала прочитайте настройки LoRa", toast());
    }

    @Test
    public void aTapReadsOneField() {
        LoRaFragment screen = open();
        // Each tap reads only its own key; the address, never tapped, keeps "нет данных".
        view(screen, R.id.lora_appskey).performClick();
        waitForText(screen, R.id.lora_appskey, "2B7E151628AED2A6ABF7158809CF4F3C");
        view(screen, R.id.lora_nwkskey).performClick();
        waitForText(screen, R.id.lora_nwkskey, "   1020304050607 8090A0B0C0D0E0F");
        assertEquals("нет данных", text(screen, R.id.lora_address));
    }
}
