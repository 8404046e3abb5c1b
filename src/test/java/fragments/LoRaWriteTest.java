/*
 * Robolectric tests of LoRa writes. Hex keys and addresses typed into dialogs are split into
 * 32-bit registers and read back. The interval and the setting choices share one register, and
 * each write must keep the rest of it. Duty cycle raises an interval of 4 to 11 and refuses 10,
 * and bad hex input is refused without writing.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoRaWriteTest extends MeterScreen {
    private LoRaFragment screen;

    /**
     * When read is set, a full LoRa read runs and finishes before the test continues.
     */
    private void open(boolean read) {
        present(true);
        screen = screen(LoRaFragment.class);
        if (read) {
            view(screen, R.id.button_read_lora).performClick();
            waitForText(screen, R.id.lora_next_airing_time, "23:13:20 14.11.23");
        }
    }

    /**
     * Waits for the operation to end as well as for the text, so the next write is not refused as
     * overlapping.
     */
    private void written(int field, String shown) {
        waitFor(shown + " read back", () -> !MainActivity.isNfcExecuting && shown.equals(text(screen, field)));
    }

    @Test
    public void keysAndAddressesAreWrittenAsTypedAndReadBack() {
        open(false);
        type(screen, R.id.lora_address, "8A0B1C2D");
        written(R.id.lora_address, "8A0B1C2D");
        // The eight hex digits land unchanged in the 32-bit register at 433015.
        assertEquals(0x8A0B1C2DL, meter.register32(433015));

        type(screen, R.id.lora_deveui, "0011223344556677");
        // The low eight digits go to 433017 and the high eight to 433019, and the leading 00 byte
        // reads back as two spaces.
        written(R.id.lora_deveui, "  11223344556677");
        assertEquals(0x44556677L, meter.register32(433017));
        assertEquals(0x00112233L, meter.register32(433019));

        type(screen, R.id.lora_appskey, "A1B2C3D4E5F60718293A4B5C6D7E8F90");
        // The key fills four words, two addresses apart: the last eight digits go to 433021 and
        // the first eight to 433027.
        written(R.id.lora_appskey, "A1B2C3D4E5F60718293A4B5C6D7E8F90");
        assertEquals(0x6D7E8F90L, meter.register32(433021));
        assertEquals(0x293A4B5CL, meter.register32(433023));
        assertEquals(0xE5F60718L, meter.register32(433025));
        assertEquals(0xA1B2C3D4L, meter.register32(433027));

        type(screen, R.id.lora_nwkskey, "F0E1D2C3B4A5968778695A4B3C2D1E0F");
        written(R.id.lora_nwkskey, "F0E1D2C3B4A5968778695A4B3C2D1E0F");
        assertEquals(0x3C2D1E0FL, meter.register32(433029));
        // Only the outer words are checked: 433029 holds the lowest eight digits and 433035 the
        // highest.
        assertEquals(0xF0E1D2C3L, meter.register32(433035));

        type(screen, R.id.lora_appeui, "FEDCBA9876543210");
        written(R.id.lora_appeui, "FEDCBA9876543210");
        assertEquals(0x76543210L, meter.register32(433037));
        assertEquals(0xFEDCBA98L, meter.register32(433039));
        // The AppSKey high word is unchanged, so the AppEUI write to 433037 and 433039 stays in
        // its own registers.
        assertEquals(0xA1B2C3D4L, meter.register32(433027));
    }

    @Test
    public void eachSettingWriteKeepsTheIntervalAndTheOtherFlags() {
        open(true);
        type(screen, R.id.lora_interval, "120");
        written(R.id.lora_interval, "120");
        // The low half, 0x0078, is 120, and the high half, 0x0005 from the read, is kept.
        assertEquals(0x00050078L, meter.register32(433041));

        choose(screen, R.id.lora_work_mode, 0);
        written(R.id.lora_work_mode, "OTAA");
        choose(screen, R.id.lora_confirmation_of_data_delivery, 1);
        written(R.id.lora_confirmation_of_data_delivery, "Да");
        choose(screen, R.id.lora_follow_dutycycle, 0);
        written(R.id.lora_follow_dutycycle, "Нет");
        choose(screen, R.id.lora_adr, 1);
        written(R.id.lora_adr, "Да");
        choose(screen, R.id.lora_data_type, 1);
        written(R.id.lora_data_type, "Архивные");

        // After the five choices the high half is 0x001A while the low half still holds 120, so
        // turning duty cycle off left the interval alone.
        assertEquals(0x001A0078L, meter.register32(433041));
        assertEquals("120", text(screen, R.id.lora_interval));
        assertEquals("OTAA", text(screen, R.id.lora_work_mode));
        assertEquals("Нет", text(screen, R.id.lora_follow_dutycycle));
    }

    @Test
    public void turningDutyCycleOnRaisesAShortIntervalTo11() {
        open(true);
        choose(screen, R.id.lora_follow_dutycycle, 0);
        written(R.id.lora_follow_dutycycle, "Нет");
        type(screen, R.id.lora_interval, "4");
        written(R.id.lora_interval, "4");

        choose(screen, R.id.lora_follow_dutycycle, 1);
        written(R.id.lora_follow_dutycycle, "Да");
        // Interval 4 was accepted with duty cycle off. Switching it on rewrites the low half to
        // 0x000B, which is 11.
        assertEquals(0x0005000BL, meter.register32(433041));
        assertEquals("11", text(screen, R.id.lora_interval));
    }

    @Test
    public void aShortIntervalWithDutyCycleOnIsRefused() {
        open(true);
        type(screen, R.id.lora_interval, "10");
        // 10 is refused while duty cycle is on, and after idling the word still holds 0x0005003C,
        // interval 60.
        assertEquals("При соблюдении duty cycle интервал не меньше 11", toast());
        idle();
        assertEquals(0x0005003CL, meter.register32(433041));
    }

    @Test
    public void badHexInputShowsItsToastAndWritesNothing() {
        open(false);
        type(screen, R.id.lora_deveui, "ABC");
        assertEquals("Число символов должно быть чётным", toast());
        type(screen, R.id.lora_appskey, "");
        assertEquals("Пустое значение", toast());
        // the dialogs' length filters keep typing short; the check itself still refuses
        assertNull(screen.fillInRegisterStringsValues("0011223344", 4));
        assertEquals("Слишком длинная строка", toast());

        // Each register keeps its starting value, for example 0x26011BDA, the address shown after
        // a read.
        assertEquals(0x26011BDAL, meter.register32(433015));
        assertEquals(0x001C0530L, meter.register32(433017));
        assertEquals(0x09CF4F3CL, meter.register32(433021));
    }
}
