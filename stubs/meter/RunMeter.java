// Stand-in for the flow meter: the start. Runs MainActivity under Robolectric, presents the
// meter's tag (data from stubs/meter.properties) and prints what the device-info screen shows.
// Run: mvn -q test-compile exec:exec@start
package meter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.monitor_ursv_311.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunMeter {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunMeter.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showDeviceInfo() throws Exception {
        Meter meter = new Meter(Meter.data(Meter.DATA_FILE));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.newIntent(meter.tagIntent(false));
        shadowOf(Looper.getMainLooper()).idle();
        print(app.get().findViewById(com.vzljot.monitorursv311.R.id.nfc_state));
        print(app.get().getSupportFragmentManager().getFragments().get(0).getView());
        MainActivity.nfcVTag = null; // ends the model's connection polling
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
