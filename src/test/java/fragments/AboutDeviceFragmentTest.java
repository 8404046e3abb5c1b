/*
 * Robolectric tests of the about-device screen against the meter that MeterScreen sets up. They
 * cover device info from a presented tag with either present flag, a single connection poll
 * however often the tag is presented, and a different firmware being refused.
 */
package fragments;

import static org.junit.Assert.assertEquals;

import com.vzljot.monitorursv311.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDeviceFragmentTest extends MeterScreen {
    @Test
    public void showsDeviceInfoFromTheIntentsNdefMessage() {
        present(true);
        AboutDeviceFragment screen = screen(AboutDeviceFragment.class);

        assertEquals("Версия ПО: 78.00.20 URSV-311", text(screen, R.id.device_name));
        assertEquals("0x5A3C", text(screen, R.id.device_dcs));
        assertEquals("310457", text(screen, R.id.device_number));
        assertEquals("50", text(screen, R.id.device_diametr));
        assertEquals("Работа", text(screen, R.id.device_mode));
        assertEquals("1.0042", text(screen, R.id.k0p));
        assertEquals("0.9981", text(screen, R.id.p0p));
        assertEquals("Импульсный", text(screen, R.id.device_kp1));
        assertEquals("1000", text(screen, R.id.dout1));
        assertEquals("откл.", text(screen, R.id.device_kp2));
        assertEquals("500 ", text(screen, R.id.dout2));
        // Output 2 shows "откл." and its row is collapsed to height 0, while output 1,
        // "Импульсный", keeps a wrap-content row.
        assertEquals(0, view(screen, R.id.dout2).getLayoutParams().height);
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, view(screen, R.id.dout1).getLayoutParams().height);
    }

    @Test
    public void readsDeviceInfoFromTheTagWhenTheIntentHasNoMessage() {
        present(false);
        AboutDeviceFragment screen = screen(AboutDeviceFragment.class);

        assertEquals("Версия ПО:  78.00.20 URSV-311", text(screen, R.id.device_name));
        assertEquals("310457", text(screen, R.id.device_number));
        assertEquals("Работа", text(screen, R.id.device_mode));
        assertEquals("500 ", text(screen, R.id.dout2));
    }

    /**
     * Counts the live threads whose stack holds a frame with periodicConnectionCheck in its method
     * name, that is, the polls currently running.
     */
    private static long connectionPolls() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().contains("periodicConnectionCheck"))).count();
    }

    @Test
    public void presentingTheTagAgainKeepsOneConnectionPoll() {
        present(true);
        // Waits until the first poll exists, then records the count. The later presents, with
        // either flag, are compared against it.
        waitFor("the connection poll", () -> connectionPolls() > 0);
        long polls = connectionPolls();
        present(true);
        present(false);
        assertEquals(polls, connectionPolls());
    }

    @Test
    public void anotherFirmwareShowsOnlyItsNameAndIsNotSupported() throws Exception {
        // With the firmware string changed to 78.00.19, only the name is filled, the serial number
        // stays "0" and a toast reports the device as unsupported.
        changeMeter("info.0", "78.00.19 URSV-311");
        present(true);
        AboutDeviceFragment screen = screen(AboutDeviceFragment.class);

        assertEquals("Версия ПО: 78.00.19 URSV-311", text(screen, R.id.device_name));
        assertEquals("0", text(screen, R.id.device_number));
        assertEquals("Прибор не поддерживается или неверная версия ПО", toast());
    }
}
