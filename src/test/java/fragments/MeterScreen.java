/*
 * Base for Robolectric screen tests of MainActivity. Before each test it builds a simulated meter
 * from the data file and starts the activity. After each test it waits for the activity's NFC work
 * to stop and clears the activity's static NFC state, so the next test starts fresh. Tests deliver
 * the meter's tag with present, find a fragment with screen, drive it through long-press dialogs
 * with type and choose, and read results with text, toast and dialog. Helpers that act drain the
 * main looper afterwards, so work the app posted there runs before the test checks the screen.
 * waitFor repeats that drain until a condition holds or a minute passes.
 */
package fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.monitor_ursv_311.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import meter.Meter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app started with the meter's stand-in, and what the screen tests do with it. */
public abstract class MeterScreen {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Meter meter;
    protected ActivityController<MainActivity> app;

    @Before
    public void startApp() throws IOException {
        // Each test gets a fresh meter. Building it also makes it the meter that every shadowed
        // NfcV tag reaches, and it installs its registers as the Modbus process image.
        meter = new Meter(Meter.data(Meter.DATA_FILE));
        // setup takes the activity through create, start and resume before the test body runs.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void resetStatics() {
        try {
            // This wait runs first, so no NFC task is still using the statics below when they are
            // cleared; the finally block clears them even if the wait times out.
            waitFor("no NFC task running", () -> !MainActivity.isNfcExecuting);
        } finally {
            MainActivity.nfcVTag = null; // also ends the model's connection polling
            // These statics outlive a test in the same JVM, so left set they would carry a tag or
            // a connection state into the next test.
            MainActivity.TagId = MainActivity.LastTagId = null;
            MainActivity.isNfcExecuting = false;
            MainActivity.wasConnected = false;
            MainActivity.wasReadIndSettings = false;
            MainActivity.wasReadLoraAdditionalSettings = false;
        }
    }

    /** A meter whose data file line KEY says VALUE instead. */
    protected void changeMeter(String key, String value) throws IOException {
        // The whole data file is reread each time, so changes from earlier calls do not
        // accumulate; the new Meter replaces the one from startApp, including as the tag's target.
        Properties data = Meter.data(Meter.DATA_FILE);
        data.setProperty(key, value);
        meter = new Meter(data);
    }

    protected void present(boolean withNdefMessage) {
        // newIntent hands the tag intent to the running activity as on tag discovery; with
        // withNdefMessage false the intent carries only the tag.
        app.newIntent(meter.tagIntent(withNdefMessage));
        idle();
    }

    protected <T extends Fragment> T screen(Class<T> type) {
        // Returns the first attached fragment of the given type, subclasses included; a missing
        // one throws AssertionError, so the test fails with the screen's name.
        for (Fragment fragment : app.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no screen " + type.getSimpleName());
    }

    protected static <T extends View> T view(Fragment screen, int id) {
        // requireView throws if the fragment has no view yet, so call this only after the screen
        // is shown.
        return screen.requireView().findViewById(id);
    }

    protected static String text(Fragment screen, int id) {
        // The cast is unchecked, so id must name a TextView or a subclass such as EditText.
        return ((TextView) view(screen, id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until DONE holds; the meter answers each Modbus request in about a second. */
    protected static void waitFor(String what, BooleanSupplier done) {
        // Example: for a request answered in about a second, the loop polls roughly fifty times at
        // 20 ms before done holds; after 60 s the assertion fails and names what was awaited.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            try {
                // Sleeping on the test thread lets work on other threads advance between drains.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last drain runs anything that was posted after the final check.
        idle();
    }

    protected static void waitForText(Fragment screen, int id, String expected) {
        // The whole text must match exactly; a substring never matches.
        waitFor(expected + " on screen", () -> expected.equals(text(screen, id)));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        // Only the most recent dialog is returned, so call this right after the action that opens
        // it; the cast fails for a dialog that is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        // getButton gives null for a dialog that is not shown or has no such button.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Long-presses FIELD and returns the dialog it opens. */
    protected static AlertDialog longPress(Fragment screen, int field) {
        view(screen, field).performLongClick();
        idle();
        return dialog();
    }

    /** Types VALUE into FIELD's input dialog and saves it. */
    protected static void type(Fragment screen, int field, String value) {
        // The dialog's view must be an EditText, or the cast below fails.
        AlertDialog dialog = longPress(screen, field);
        ((EditText) shadowOf(dialog).getView()).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Chooses item POSITION in FIELD's selection dialog and saves it. */
    protected static void choose(Fragment screen, int field, int position) {
        // The dialog's view must be a Spinner, or the cast below fails.
        AlertDialog dialog = longPress(screen, field);
        ((Spinner) shadowOf(dialog).getView()).setSelection(position);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the document picker that the screen started with a file, and returns its content. */
    protected String pickDocument(Charset charset) throws IOException {
        // An empty file in the rule's folder stands in for the document the user picks; the folder
        // rule deletes it after the test.
        File file = folder.newFile();
        // Takes the next activity started for result, so call this right after the action that
        // opens the picker.
        Intent picker = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        // RESULT_OK with the file's URI is how a picker reports a choice, so the activity's result
        // handling runs with this file.
        shadowOf(app.get()).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
        // Reading after idle includes whatever the app wrote in response; charset must match the
        // encoding the app used.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }
}
