/*
 * Shows measurements read from a meter over NFC, using Modbus input-register reads, and lets the
 * user start a new read. Each TextView observes one LiveData field of a MeasuresModel, and the
 * malfunction byte drives six indicator images. A click resets the fields to "..." and greys the
 * indicators, then runs readAll on a one-thread executor. readAll retries the read, decodes one
 * register block into the model with postValue, and reports progress through resultOfExecutor. The
 * static flag MainActivity.isNfcExecuting is shared with other code and keeps two NFC tasks from
 * starting together.
 */
package fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import modbus.ModbusFunctions;
import modbus.ModbusObjects;

import models.MeasuresModel;

import net.wimpi.modbus.util.ModbusUtil;

import utils.Constants;

public class MeasuresFragment extends Fragment {

    private View page;
    /**
     * Static, so every instance shares it; holds bits 0 to 5 of the last nonzero malfunction byte
     * and is written only by NsObserverHandler.
     */
    protected static int[] arrayError = new int[6];
    public MeasuresModel mfmodel;
    private TextView stat, V, V_plus, V_minus, time, totalTime, NonAlarmTime, Qm3, Ql;
    /**
     * Lets readAll, which runs on a worker thread, show a Toast on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Stores the index in the arguments bundle, which Android keeps across fragment re-creation;
     * nothing in this class reads it back.
     */
    public static MeasuresFragment newInstance(int index) {
        MeasuresFragment fragment = new MeasuresFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain new instance per onCreate, created before onCreateView so the observers there
        // have a model to attach to.
        mfmodel = new MeasuresModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        page = inflater.inflate(R.layout.measures_fragment, container, false);

        Qm3 = page.findViewById(R.id.q_m3);
        final Observer<String> qm3Observer = s -> Qm3.setText(s);
        // Observers are tied to the view lifecycle, so they detach when the view is destroyed
        // while the fragment lives on.
        mfmodel.Qm3.observe(getViewLifecycleOwner(), qm3Observer);

        Ql = page.findViewById(R.id.q_l);
        final Observer<String> qlObserver = s -> Ql.setText(s);
        mfmodel.Ql.observe(getViewLifecycleOwner(), qlObserver);

        V = page.findViewById(R.id.Vs);
        final Observer<String> vObserver = s -> V.setText(s);
        mfmodel.V.observe(getViewLifecycleOwner(), vObserver);

        V_plus = page.findViewById(R.id.v_p);
        final Observer<String> vPlusObserver = s -> V_plus.setText(s);
        mfmodel.V_plus.observe(getViewLifecycleOwner(), vPlusObserver);

        V_minus = page.findViewById(R.id.v_m);
        final Observer<String> vMinusObserver = s -> V_minus.setText(s);
        mfmodel.V_minus.observe(getViewLifecycleOwner(), vMinusObserver);


        time = page.findViewById(R.id.currentTime);
        final Observer<String> timeObserver = s -> time.setText(s);
        mfmodel.currentTime.observe(getViewLifecycleOwner(), timeObserver);

        totalTime = page.findViewById(R.id.info_f1);
        totalTime.setTag(Constants.WORK_TIME_ID);
        final Observer<String> obsTotalTime = s -> {
            totalTime.setText(s);
        };
        mfmodel.totalTime.observe(getViewLifecycleOwner(), obsTotalTime);

        NonAlarmTime = page.findViewById(R.id.info_f2);
        final Observer<String> obsAlarmTime = s -> {
            NonAlarmTime.setText(s);
        };
        mfmodel.NonAlarmTime.observe(getViewLifecycleOwner(), obsAlarmTime);
        NonAlarmTime.setTag(Constants.NON_ALARM_TIME_ID);

        // The Byte from the model is unboxed and widened to the int parameter of
        // NsObserverHandler.
        final Observer<Byte> NSObserver = this::NsObserverHandler;
        mfmodel.malfunctions.observe(getViewLifecycleOwner(), NSObserver);

        // Code 1, posted when a read starts, has no case and shows nothing; 0 means all attempts
        // failed and 2 means the data was decoded.
        final Observer<Integer> executorObserver = code -> {
            switch (code) {
                case 0:
                    Toast.makeText(ContextHelper.getAppContext(), R.string.ky_timeout, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed, Toast.LENGTH_SHORT).show();
            }
        };
        mfmodel.resultOfExecutor.observe(getViewLifecycleOwner(), executorObserver);

        Button buttonRead = page.findViewById(R.id.button_read_all);
        buttonRead.setOnClickListener(tmp -> {

            // Checked here on the main thread, and again in readAll on the worker thread.
            if (MainActivity.isNfcExecuting)
                Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
            else {

                Toast.makeText(ContextHelper.getAppContext(), R.string.start_read_measures, Toast.LENGTH_SHORT).show();

                // As written, CheckConnectionBeforeRead returns true, so this branch is always
                // taken.
                if (CheckConnectionBeforeRead()) {
                    // A new executor for each click; shutdown after submit still lets the queued
                    // readAll run, then the thread ends.
                    ExecutorService executorService = Executors.newFixedThreadPool(1);

                    // setValue is used because the click runs on the main thread; readAll uses
                    // postValue instead.
                    mfmodel.currentTime.setValue("...");
                    mfmodel.Qm3.setValue("...");
                    mfmodel.Ql.setValue("...");
                    mfmodel.V.setValue("...");
                    mfmodel.V_plus.setValue("...");
                    mfmodel.V_minus.setValue("...");
                    mfmodel.totalTime.setValue("...");
                    mfmodel.NonAlarmTime.setValue("...");
                    // Indicators are greyed here because NsObserverHandler only sets red for set
                    // bits and never greys the others on a nonzero value.
                    stat.setText(R.string.no_errors);

                    for(int i=0; i<6; i++)
                        switch (i){
                            case 0:
                                ((ImageView)page.findViewById(R.id.sem0)).setImageResource(R.drawable.state_gray);
                                break;
                            case 1:
                                ((ImageView)page.findViewById(R.id.sem1)).setImageResource(R.drawable.state_gray);
                                break;
                            case 2:
                                ((ImageView)page.findViewById(R.id.sem2)).setImageResource(R.drawable.state_gray);
                                break;
                            case 3:
                                ((ImageView)page.findViewById(R.id.sem3)).setImageResource(R.drawable.state_gray);
                                break;
                            case 4:
                                ((ImageView)page.findViewById(R.id.sem4)).setImageResource(R.drawable.state_gray);
                                break;
                            case 5:
                                ((ImageView)page.findViewById(R.id.sem5)).setImageResource(R.drawable.state_gray);
                                break;
                        }
                        // The loop's body is the switch alone, so the submit and shutdown run once,
                        // after it.
                        executorService.submit(this::readAll);
                        executorService.shutdown();
                    }
                }
        });
        // Assigned after the listener is set, but before any click or observer callback can run,
        // since both happen only after the view is returned.
        stat = page.findViewById(R.id.stat);
        return page;
    }

    private void readAll(){

        if(MainActivity.isNfcExecuting) {
            mainHandler.post(() -> Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_already_running, Toast.LENGTH_SHORT).show());
        }
        else {
            // Set before any read, so a second click shows the "already running" toast instead of
            // starting another read.
            MainActivity.isNfcExecuting = true;
            mfmodel.resultOfExecutor.postValue(1);

            // Up to 100 read attempts; the tag is closed after each failed one
            int k = 100;
            byte[] readBytes = null;
            // The loop ends as soon as a read returns a non-null array.
            while (readBytes == null) {
                try {
                    // Checked at the top, so with k starting at 100 there are exactly 100 reads;
                    // the 101st pass clears the flag and posts 0, the timeout code.
                    if (k <= 0) {
                        MainActivity.isNfcExecuting = false;
                        mfmodel.resultOfExecutor.postValue(0);
                        return;
                    }
                    k--;
                    readBytes = ModbusFunctions.readInputRegisters(ModbusObjects.logToAbs(332973), 22);
                }catch (Exception e) {
                    try {
                        MainActivity.nfcVTag.close();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // Also runs once after a successful read; at worst the pauses add up to 100 ×
                    // 50 ms = 5 s.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }

            // Cleared once the data is in hand, so decoding does not block a new read.
            MainActivity.isNfcExecuting = false;

            byte[] arr1 = new byte[4];
            byte[] arr2 = new byte[4];

            // Fields start at offset 3, skipping the first three bytes. 22 registers are 44 bytes,
            // so the data spans bytes 3 to 46; the last field, at 43, ends there.
            System.arraycopy(readBytes, 3, arr1, 0, 4);
            System.arraycopy(readBytes, 7, arr2, 0, 4);
            int i1 = ModbusUtil.registersToInt(arr1);
            float f1 = ModbusUtil.registersToFloat(arr2);
            // The value is an integer part plus a float fraction, summed as a float, e.g. 125 and
            // 0.5 give "125.5".
            mfmodel.V.postValue(String.valueOf(i1 + f1));

            byte[] arr3 = new byte[4];
            byte[] arr4 = new byte[4];

            System.arraycopy(readBytes, 11, arr3, 0, 4);
            System.arraycopy(readBytes, 15, arr4, 0, 4);
            int i2 = ModbusUtil.registersToInt(arr3);
            float f2 = ModbusUtil.registersToFloat(arr4);
            mfmodel.V_plus.postValue(String.valueOf(i2 + f2));

            byte[] arr5 = new byte[4];
            byte[] arr6 = new byte[4];

            System.arraycopy(readBytes, 19, arr5, 0, 4);
            System.arraycopy(readBytes, 23, arr6, 0, 4);
            int i3 = ModbusUtil.registersToInt(arr5);
            float f3 = ModbusUtil.registersToFloat(arr6);
            mfmodel.V_minus.postValue(String.valueOf(i3 + f3));

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());

            byte[] arr7 = new byte[4];
            System.arraycopy(readBytes, 27, arr7, 0, 4);
            // The block at 27 goes to NonAlarmTime and the one at 31 to totalTime, each as a count
            // of seconds.
            long total = ModbusUtil.registersToInt(arr7);
            String finalTotalTime;

            // Hours and minutes, minutes unpadded: 7384 s gives 7384 / 3600 = 2 and (7384 % 3600)
            // / 60 = 3, so "2:3"; zero gives "00:00".
            finalTotalTime = total != 0 ? total / 3600 + ":" + ((total % 3600) / 60) : "00:00";

            mfmodel.NonAlarmTime.postValue(finalTotalTime);

            byte[] arr8 = new byte[4];
            System.arraycopy(readBytes, 31, arr8, 0, 4);
            total = ModbusUtil.registersToInt(arr8);
            finalTotalTime = total != 0 ? total / 3600 + ":" + ((total % 3600) / 60) : "00:00";
            mfmodel.totalTime.postValue(finalTotalTime);

            byte[] arr9 = new byte[4];
            System.arraycopy(readBytes, 35, arr9, 0, 4);
            long seconds = ModbusUtil.registersToInt(arr9);

            // seconds is a long, so seconds * 1000 is done in long arithmetic and cannot overflow
            // int.
            calendar.setTimeInMillis(seconds * 1000);
            // A nonzero value is formatted in GMT+0; zero uses GMT+3, so epoch 0 shows as
            // "03:00:00 01.01.70".
            if (seconds != 0)
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            else
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            String time = sdf.format(calendar.getTime());

            mfmodel.currentTime.postValue(time);

            byte[] byteQM3 = new byte[4];
            System.arraycopy(readBytes, 39, byteQM3, 0, 4);
            float qM3 = ModbusUtil.registersToFloat(byteQM3);
            // Formatted with the default locale, so the decimal separator may be a comma.
            mfmodel.Qm3.postValue(String.format(Locale.getDefault(),"%.3f", qM3));
            // The same float scaled by 16.66666666667, e.g. 0.600 gives "10.000".
            mfmodel.Ql.postValue(String.format(Locale.getDefault(),"%.3f", qM3 * 16.66666666667));

            byte[] err = new byte[4];
            System.arraycopy(readBytes, 43, err, 0, 4);

            // Only the last of the four bytes is posted; NsObserverHandler reads bits 0 to 5 of
            // it.
            mfmodel.malfunctions.postValue(err[3]);

            MainActivity.isNfcExecuting = false;
            // Posts 2 for the completion toast; the flag is cleared again here, although it was
            // already cleared after the read.
            mfmodel.resultOfExecutor.postValue(2);
        }
    }

    /**
     * Zero greys all six indicators. Otherwise each set bit turns its indicator red, e.g. 5
     * (binary 101) turns sem0 and sem2 red, and clear bits keep their image.
     */
    public void NsObserverHandler(int states){
        if (states == 0){
            stat.setText(R.string.no_errors);
            for(int i=0; i<6; i++){
                switch (i){
                    case 0:
                        ((ImageView)page.findViewById(R.id.sem0)).setImageResource(R.drawable.state_gray);
                        break;
                    case 1:
                        ((ImageView)page.findViewById(R.id.sem1)).setImageResource(R.drawable.state_gray);
                        break;
                    case 2:
                        ((ImageView)page.findViewById(R.id.sem2)).setImageResource(R.drawable.state_gray);
                        break;
                    case 3:
                        ((ImageView)page.findViewById(R.id.sem3)).setImageResource(R.drawable.state_gray);
                        break;
                    case 4:
                        ((ImageView)page.findViewById(R.id.sem4)).setImageResource(R.drawable.state_gray);
                        break;
                    case 5:
                        ((ImageView)page.findViewById(R.id.sem5)).setImageResource(R.drawable.state_gray);
                        break;
                }
            }
        }
        else {
            stat.setText(R.string.error_or_errors);
            for(int i=0; i<6; i++){
                // A negative byte is sign-extended, which changes only bits 8 and up, so bits 0 to
                // 5 are unaffected.
                arrayError[i] = getBit(i, states);
            }
            for(int i=0; i<6; i++){
                if(arrayError[i] == 1){
                    switch (i){
                        case 0:
                            ((ImageView)page.findViewById(R.id.sem0)).setImageResource(R.drawable.state_red);
                            break;
                        case 1:
                            ((ImageView)page.findViewById(R.id.sem1)).setImageResource(R.drawable.state_red);
                            break;
                        case 2:
                            ((ImageView)page.findViewById(R.id.sem2)).setImageResource(R.drawable.state_red);
                            break;
                        case 3:
                            ((ImageView)page.findViewById(R.id.sem3)).setImageResource(R.drawable.state_red);
                            break;
                        case 4:
                            ((ImageView)page.findViewById(R.id.sem4)).setImageResource(R.drawable.state_red);
                            break;
                        case 5:
                            ((ImageView)page.findViewById(R.id.sem5)).setImageResource(R.drawable.state_red);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns bit index of value as 0 or 1, e.g. getBit(2, 5) = (5 >> 2) & 1 = 1.
     */
    public static int getBit(int index, int value) {
        return (value >> index) & 1;
    }

    public boolean CheckConnectionBeforeRead(){ return true; }

}
