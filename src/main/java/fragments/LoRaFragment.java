/*
 * Shows the LoRa radio settings of a device reached over NFC and lets the user read and change
 * them one field at a time. A tap on a field puts a task code in LoraModel and runs the model's
 * read_or_write on a one-thread executor. A long press opens an input or spinner dialog that
 * checks the entry, stages register values through HashHelper or lmodel.currentPayload, and then
 * queues a write the same way. The read-all button runs read_all on a worker thread; it reads two
 * Modbus register blocks, decodes them and posts the results to LoraModel LiveData, and observers
 * built in onCreateView render those results. MainActivity.isNfcExecuting serves as the shared
 * busy flag for all of these tasks, MainActivity.wasReadLoraAdditionalSettings gates some of the
 * edits, and export writes the model as XML to a document the user picks.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import files.Files;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import modbus.MBContainer;
import modbus.MBRegister;
import modbus.ModbusFunctions;
import modbus.ModbusObjects;

import models.LoraModel;

import net.wimpi.modbus.util.ModbusUtil;

import utils.Constants;
import utils.HashHelper;

/**
 * Holds one LoraModel per fragment instance, but keeps the inflated page and dialog parent in
 * static fields, so every instance shares the most recently created view.
 */
public class LoRaFragment extends Fragment {
    private static final int groupId = 2;

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String STATE_IDLE = "...";
    private static final String STATE_ERROR = "Error";

    /**
     * Created in onCreate, which runs before onCreateView, so the observers attached there always
     * find a model; worker threads post into its LiveData fields.
     */
    public LoraModel lmodel;
    /**
     * Bound to the main looper so read_all, running on a worker thread, can show its completion
     * Toast on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Marker value that createFile puts into the create-document intent and that the launcher
     * callback compares against.
     */
    static final int WRITE_REQUEST_CODE = 115;

    /**
     * Static, so the static ClearLoraPage can reach the views without an instance; each call of
     * onCreateView overwrites it with the new layout.
     */
    private static View page;
    /**
     * The container from onCreateView, used only as the parent when dialog titles are inflated
     * with attachToRoot set to false.
     */
    private static ViewGroup viewGroup;

    /**
     * These per-field strings record the last text typed or saved in the edit dialogs; the
     * interval observer also writes IntervalLastState after a read.
     */
    private static String DevAddressLastState = "";
    private static String DevEUILastState = "";
    private static String AppSKeyLastState = "";
    private static String NwkSKeyLastState = "";
    private static String AppEUILastState = "";
    private static String IntervalLastState = "";

    /**
     * Puts the index into the arguments bundle under ARG_SECTION_NUMBER, so the framework can
     * restore it when it recreates the fragment.
     */
    public static LoRaFragment newInstance(int index) {
        LoRaFragment fragment = new LoRaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resets every LoRa field on the current page to the no-data text. It is called when the view
     * is built and before each read-all. Any exception is caught and only logged, such as the
     * NullPointerException raised before any layout has been inflated, when page is still null.
     */
    public static void ClearLoraPage() {
        try {
            ((TextView) page.findViewById(R.id.lora_nwkskey)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_deveui)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_appeui)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_appskey)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_address)).setText(R.string.text_no_data);

            ((TextView) page.findViewById(R.id.lora_data_type)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_adr)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_follow_dutycycle)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_confirmation_of_data_delivery)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_work_mode)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_interval)).setText(R.string.text_no_data);

            ((TextView) page.findViewById(R.id.lora_next_airing_time)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_connection_status)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_signal_strenght)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_version_status)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_base_station_count)).setText(R.string.text_no_data);
            ((TextView) page.findViewById(R.id.lora_sent_packet_count)).setText(R.string.text_no_data);
        } catch (Exception ex) {
            // Only the method tag is logged; the exception itself is dropped.
            Log.d("ClearLoraPage", "Exception");
        }
    }

    /**
     * Registered in onCreateView and used by createFile to open the document picker; its callback
     * writes the exported XML.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets a fresh model, so values read earlier are not carried over
        // to a new instance.
        lmodel = new LoraModel();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static field before any lookups, because ClearLoraPage at the end of this
        // method reads the views through page.
        page = inflater.inflate(R.layout.lora_fragment, container, false);
        viewGroup = container;

        /** Device Address */
        TextView deviceAddressTw = page.findViewById(R.id.lora_address);
        // A short tap re-reads only this value from the device, and a long press opens the hex
        // editor for it.
        deviceAddressTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_DEVICE_ADDRESS);
        });
        deviceAddressTw.setOnLongClickListener(v -> {
            showAlertDialogInput(Constants.WRITE_LORA_DEVICE_ADDRESS, Constants.LORA_DEVICE_ADDRESS);
            return true;
        });

        // A null value from the model shows the no-data text instead of an empty field.
        final Observer<String> addressObserver = (s) -> {
            if (s == null) {
                deviceAddressTw.setText(R.string.text_no_data);
            } else {
                deviceAddressTw.setText(s);
            }
        };

        // Using the view lifecycle owner detaches the observer when the view is destroyed, so late
        // posts from worker threads cannot reach a TextView that has been thrown away.
        lmodel.loraDeviceAddress.observe(getViewLifecycleOwner(), addressObserver);


        /** DevEUI*/
        TextView devEUITw = page.findViewById(R.id.lora_deveui);
        devEUITw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_DEVEUI);
        });
        devEUITw.setOnLongClickListener(v -> {
            showAlertDialogInput(Constants.WRITE_LORA_DEVEUI, Constants.LORA_DEVEUI);
            return true;
        });

        final Observer<String> devEUIObserver = (s) -> {
            if (s == null) {
                devEUITw.setText(R.string.text_no_data);
            } else {
                devEUITw.setText(s);
            }
        };

        lmodel.loraDevEUI.observe(getViewLifecycleOwner(), devEUIObserver);

        /** AppSKey*/
        TextView appSKeyTw = page.findViewById(R.id.lora_appskey);
        appSKeyTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_APPSKEY);
        });
        appSKeyTw.setOnLongClickListener(v -> {
            showAlertDialogInput(Constants.WRITE_LORA_APPSKEY, Constants.LORA_APPSKEY);
            return true;
        });

        final Observer<String> appSKeyObserver = (s) -> {
            if (s == null) {
                appSKeyTw.setText(R.string.text_no_data);
            } else {
                appSKeyTw.setText(s);
            }
        };

        lmodel.loraAppSKey.observe(getViewLifecycleOwner(), appSKeyObserver);

        /** NwkSKey*/
        TextView nwkSKeyTw = page.findViewById(R.id.lora_nwkskey);
        nwkSKeyTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_NWKSKEY);
        });
        nwkSKeyTw.setOnLongClickListener(v -> {
            showAlertDialogInput(Constants.WRITE_LORA_NWKSKEY, Constants.LORA_NWKSKEY);
            return true;
        });

        final Observer<String> nwkSKeyObserver = (s) -> {
            if (s == null) {
                nwkSKeyTw.setText(R.string.text_no_data);
            } else {
                nwkSKeyTw.setText(s);
            }
        };

        lmodel.loraNwkSKey.observe(getViewLifecycleOwner(), nwkSKeyObserver);

        /** AppEUI*/
        TextView appEUITw = page.findViewById(R.id.lora_appeui);
        appEUITw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_APPEUI);
        });
        appEUITw.setOnLongClickListener(v -> {
            showAlertDialogInput(Constants.WRITE_LORA_APPEUI, Constants.LORA_APPEUI);
            return true;
        });

        final Observer<String> appEUIObserver = (s) -> {
            if (s == null) {
                appEUITw.setText(R.string.text_no_data);
            } else {
                appEUITw.setText(s);
            }
        };

        lmodel.loraAppEUI.observe(getViewLifecycleOwner(), appEUIObserver);

        /** Interval between telegrams*/
        TextView intervalTw = page.findViewById(R.id.lora_interval);
        intervalTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        // The interval is edited against the stored settings word, so editing is allowed only once
        // a read of that word has been queued; otherwise a Toast asks the user to read first.
        intervalTw.setOnLongClickListener(v -> {
            if(MainActivity.wasReadLoraAdditionalSettings)
                showAlertDialogInput(Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL, Constants.LORA_ADDITIONAL_SETTINGS);
            else
                Toast.makeText(requireActivity().getApplicationContext(), R.string.must_read_first, Toast.LENGTH_SHORT).show();
            return true;
        });


        /** Work mode*/
        TextView workModeTw = page.findViewById(R.id.lora_work_mode);

        workModeTw.setOnClickListener(v -> {
            // All fields stored in the packed settings word share the READ_LORA_ADDITIONAL_SETTINGS read.
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        // Position in this list decides the written bit: the spinner dialog writes "0" for OTAA at
        // position 0 and "1" for ABP at position 1. This matches the decoder, which shows ABP when
        // bit 16 is set.
        workModeTw.setOnLongClickListener(v -> {
            ArrayList<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(R.string.lora_workmode_OTAA));
            spinnerList.add(getString(R.string.lora_workmode_ABP));

            showAlertDialogSpinner(Constants.WRITE_LORA_ADDITIONAL_SETTINGS_OPERATION_MODE, Constants.LORA_ADDITIONAL_SETTINGS, spinnerList);
            return true;
        });


        /** Confirmation of data delivery*/
        TextView confirmationOfDataDeliveryTw = page.findViewById(R.id.lora_confirmation_of_data_delivery);

        confirmationOfDataDeliveryTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        // No at position 0 and Yes at position 1, so the saved choice is "0" or "1" and matches
        // bit 17 as decoded below.
        confirmationOfDataDeliveryTw.setOnLongClickListener(v -> {
            ArrayList<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(R.string.msg_no));
            spinnerList.add(getString(R.string.msg_yes));

            showAlertDialogSpinner(Constants.WRITE_LORA_ADDITIONAL_SETTINGS_DATA_CONFIRMATION, Constants.LORA_ADDITIONAL_SETTINGS, spinnerList);
            return true;
        });


        /** Follow duty cycle*/
        TextView followDutyCycleTw = page.findViewById(R.id.lora_follow_dutycycle);

        followDutyCycleTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        followDutyCycleTw.setOnLongClickListener(v -> {
            ArrayList<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(R.string.msg_no));
            spinnerList.add(getString(R.string.msg_yes));

            // The duty-cycle flag needs the settings word first, like the interval; the other flag
            // editors open without this check.
            if(MainActivity.wasReadLoraAdditionalSettings)
                showAlertDialogSpinner(Constants.WRITE_LORA_ADDITIONAL_SETTINGS_DUTY_CYCLE, Constants.LORA_ADDITIONAL_SETTINGS, spinnerList);
            else
                Toast.makeText(requireActivity().getApplicationContext(), R.string.must_read_first, Toast.LENGTH_SHORT).show();
            return true;
        });


        /** ADR*/
        TextView dataRateOptimizationTw = page.findViewById(R.id.lora_adr);

        dataRateOptimizationTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        // Same No/Yes order as the other flags; the decoder maps this field to bit 19.
        dataRateOptimizationTw.setOnLongClickListener(v -> {
            ArrayList<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(R.string.msg_no));
            spinnerList.add(getString(R.string.msg_yes));

            showAlertDialogSpinner(Constants.WRITE_LORA_ADAPTIVE_DATA_RATE, Constants.LORA_ADDITIONAL_SETTINGS, spinnerList);
            return true;
        });


        /** Data type*/
        TextView dataTypeTw = page.findViewById(R.id.lora_data_type);

        dataTypeTw.setOnClickListener(v -> {
            read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS);
        });

        // Actual at position 0 and archive at position 1, matching bit 20, which shows archive
        // when set.
        dataTypeTw.setOnLongClickListener(v -> {
            ArrayList<String> spinnerList = new ArrayList<>();
            spinnerList.add(getString(R.string.lora_data_type_actual));
            spinnerList.add(getString(R.string.lora_data_type_archive));

            showAlertDialogSpinner(Constants.WRITE_LORA_DATA_TYPE, Constants.LORA_ADDITIONAL_SETTINGS, spinnerList);
            return true;
        });


        /** Sent packet count*/
        TextView sentPacketCountTw = page.findViewById(R.id.lora_sent_packet_count);
        // Only a tap is wired; the packet count is read-only on this screen.
        sentPacketCountTw.setOnClickListener(v ->{
            read_or_write_value_wrapper(Constants.READ_LORA_SENT_PACKET_COUNT);
        });

        // Fed by read_all and by single reads through the model; null shows the no-data text.
        final Observer<String > sentPacketCountObserver = (s) -> {
            if(s == null)
                sentPacketCountTw.setText(R.string.text_no_data);
            else
                sentPacketCountTw.setText(s);
        };

        lmodel.loraSentPacketCount.observe(getViewLifecycleOwner(), sentPacketCountObserver);


        /** Next airing time*/
        TextView nextAiringTimeTw = page.findViewById(R.id.lora_next_airing_time);
        // Read-only field; its value is a formatted time string produced by read_all or by the
        // model.
        nextAiringTimeTw.setOnClickListener(v ->{
            read_or_write_value_wrapper(Constants.READ_LORA_NEXT_AIRING_TIME);
        });

        final Observer<String > nextAiringTimeObserver = (s) -> {
            if(s == null)
                nextAiringTimeTw.setText(R.string.text_no_data);
            else
                nextAiringTimeTw.setText(s);
        };

        lmodel.loraNextAiringTime.observe(getViewLifecycleOwner(), nextAiringTimeObserver);


        /** Signal Strength*/
        TextView signalStrengthTw = page.findViewById(R.id.lora_signal_strenght);
        // The signal strength, base-station count, connection status and version fields all come
        // from one 32-bit word, so a tap on any of the four queues the same read.
        signalStrengthTw.setOnClickListener(v -> read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS2));

        TextView baseStationCountTw = page.findViewById(R.id.lora_base_station_count);
        baseStationCountTw.setOnClickListener(v -> read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS2));

        TextView connectionStatusTw = page.findViewById(R.id.lora_connection_status);
        connectionStatusTw.setOnClickListener(v -> read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS2));

        TextView versionStatusTw = page.findViewById(R.id.lora_version_status);
        versionStatusTw.setOnClickListener(v -> read_or_write_value_wrapper(Constants.READ_LORA_ADDITIONAL_SETTINGS2));


        // Reports the end of a background task: 2 shows the completed Toast and 0 shows the
        // timeout Toast. Any other value, such as the 1 that read_all posts when it starts, shows
        // nothing.
        final Observer<Integer> res = (value) -> {
            switch (value) {
                case 2: {
                    Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 0: {
                    Toast.makeText(ContextHelper.getAppContext(), R.string.ky_timeout, Toast.LENGTH_SHORT).show();
                    break;
                }
            }

        };

        // Also tied to the view lifecycle, so a result posted after the view is gone produces no
        // Toast.
        lmodel.resultOfExecutor.observe(getViewLifecycleOwner(), res);


        // Decodes the packed settings word into six fields. Example: 0x000B003C has bits 16, 17
        // and 19 set and bits 18 and 20 clear, so it shows ABP, delivery confirmation yes, ADR
        // yes, duty cycle no and data type actual, and the low half 0x003C gives an interval of
        // 60.
        final Observer<Integer> additionalSettings1 = (value) -> {
            // When the posted value equals -999999 nothing is decoded, and the six fields show
            // "..." instead.
            if(value != -999999) {
                // LORA_ADDITIONAL_SETTINGS holds the settings word that every settings write starts from.
                HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS).setRegValue(Long.toString(value & 0xFFFFFFFFL));

                // Bit 20 selects the data type: set means archive, clear means actual. The text is
                // set directly and the plain string is also posted to the model for later use.
                if (getBit(value, 20)) {
                    dataTypeTw.setText(MainActivity.context.getString(R.string.lora_data_type_archive));
                    lmodel.loraDataType.postValue("archive");
                }
                else {
                    dataTypeTw.setText(MainActivity.context.getString(R.string.lora_data_type_actual));
                    lmodel.loraDataType.postValue("actual");
                }

                // Bit 19 is the adaptive data rate flag shown as yes or no.
                if (getBit(value, 19)) {
                    dataRateOptimizationTw.setText(MainActivity.context.getString(R.string.msg_yes));
                    lmodel.loraADR.postValue("yes");
                }
                else {
                    dataRateOptimizationTw.setText(MainActivity.context.getString(R.string.msg_no));
                    lmodel.loraADR.postValue("no");
                }

                // Bit 18 is the duty-cycle flag; the interval save handler checks the same bit
                // before it allows short intervals.
                if (getBit(value, 18)) {
                    followDutyCycleTw.setText(MainActivity.context.getString(R.string.msg_yes));
                    lmodel.loraFollowDutyCycle.postValue("yes");
                }
                else {
                    followDutyCycleTw.setText(MainActivity.context.getString(R.string.msg_no));
                    lmodel.loraFollowDutyCycle.postValue("no");
                }

                // Bit 17 is the delivery confirmation flag.
                if (getBit(value, 17)) {
                    confirmationOfDataDeliveryTw.setText(MainActivity.context.getString(R.string.msg_yes));
                    lmodel.loraConfirmationOfDataDelivery.postValue("yes");
                }
                else {
                    confirmationOfDataDeliveryTw.setText(MainActivity.context.getString(R.string.msg_no));
                    lmodel.loraConfirmationOfDataDelivery.postValue("no");
                }

                // Bit 16 chooses the activation mode: set shows ABP and clear shows OTAA.
                if (getBit(value, 16)) {
                    workModeTw.setText(MainActivity.context.getString(R.string.lora_workmode_ABP));
                    lmodel.loraActivationMode.postValue("ABP");
                }
                else {
                    workModeTw.setText(MainActivity.context.getString(R.string.lora_workmode_OTAA));
                    lmodel.loraActivationMode.postValue("OTAA");
                }

                // The low 16 bits are the interval, so it ranges from 0 to 65535, the same range
                // the interval dialog hints at and checks.
                Integer interval = (value & 0x0000FFFF);
                intervalTw.setText(String.valueOf(interval));
                lmodel.loraIntervalBetweenTelegrams.postValue(String.valueOf(interval));
                // Keeps the last-state copy in step with what was read, so it matches the field
                // after a read.
                IntervalLastState = String.valueOf(interval);
            } else {

                intervalTw.setText("...");
                workModeTw.setText("...");
                confirmationOfDataDeliveryTw.setText("...");
                followDutyCycleTw.setText("...");
                dataTypeTw.setText("...");
                dataRateOptimizationTw.setText("...");
            }

        };

        lmodel.loraAdditionalSettings1.observe(getViewLifecycleOwner(), additionalSettings1);


        // Splits a second 32-bit word into four byte fields. Example: 0x19030245 gives signal 0x19
        // = 25, 3 base stations, status 2 (connected) and version byte 0x45.
        final Observer<Integer> additionalSettings2 = (value) -> {
            if (value != -999999) {
                // Each field is shifted down and masked to one byte, so sign extension of a
                // negative int cannot leak into the result.
                long signalStrength = ((value>>24) & 0xFF);
                long baseStationCount = ((value>>16) & 0xFF);
                long connectionStatus = ((value>>8) & 0xFF);
                // The version byte splits into a 2-bit major part (0 to 3) and a 6-bit minor part
                // (0 to 63). For 0x45 = 0b01000101 that is major 1 and minor 5.
                int version_major = (value & 0xFF) >> 6;
                int version_minor = (value & 0xFF) & 0b00111111;


                // Colour bands: 20 and above is green, 10 to 19 is yellow, and anything below 10
                // is red. For example, 25 is green, 15 is yellow and 9 is red.
                if(signalStrength >= 20)
                    signalStrengthTw.setTextColor(Color.GREEN);
                else if(signalStrength >= 10)
                    signalStrengthTw.setTextColor(Color.YELLOW);
                else
                    signalStrengthTw.setTextColor(Color.RED);

                signalStrengthTw.setText(String.valueOf(signalStrength));
                lmodel.loraSignalStrength.postValue(String.valueOf(signalStrength));

                baseStationCountTw.setText(String.valueOf(baseStationCount));
                lmodel.loraBaseStationCount.postValue(String.valueOf(baseStationCount));

                // Only the codes 0, 1 and 2 are mapped. Any other byte leaves the status text and
                // the model value as they were.
                switch ((int)connectionStatus) {
                    case 0x00: {
                        connectionStatusTw.setText(R.string.ky_lora_connection_status_no_lora_module);
                        lmodel.loraConnectionStatus.postValue("0");
                        break;
                    }
                    case 0x01: {
                        connectionStatusTw.setText(R.string.ky_lora_connection_status_connecting);
                        lmodel.loraConnectionStatus.postValue("1");
                        break;
                    }
                    case 0x02: {
                        connectionStatusTw.setText(R.string.ky_lora_connection_status_connected);
                        lmodel.loraConnectionStatus.postValue("2");
                    }
                }

                String version_string = "90.11." + String.format(Locale.getDefault(),"%02d", version_major) + "." + String.format(Locale.getDefault(),"%02d", version_minor);
                versionStatusTw.setText(version_string);
                lmodel.loraVersion.postValue(version_string);

            } else {
                // Shown when the posted value equals -999999, the same case as for the first
                // settings word.
                versionStatusTw.setText("...");
                connectionStatusTw.setText("...");
                baseStationCountTw.setText("...");
                signalStrengthTw.setText("...");
            }

        };

        lmodel.loraAdditionalSettings2.observe(getViewLifecycleOwner(), additionalSettings2);


        // Reads all LoRa values in one background pass instead of field by field.
        Button readLoraButton = page.findViewById(R.id.button_read_lora);
        readLoraButton.setOnClickListener(v -> {
            read_all_wrapper();
        });

        Button exportLoraButton = page.findViewById(R.id.button_export_lora_xml);

        exportLoraButton.setOnClickListener(v -> {
            // Export goes ahead only when the model reports that it holds values; otherwise a
            // Toast asks the user to read the settings first.
            if (!lmodel.checkForNullStrings()) {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ky_lora_read_settings_toast, Toast.LENGTH_LONG).show();
            } else {
                createFile();
            }
        });

        // Clears the page before the view starts. LiveData delivers stored values once the view
        // lifecycle reaches STARTED, so fields whose model value is already set are filled again
        // right after this.
        ClearLoraPage();

        // The result callback runs on the main thread after the document picker closes.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The returned intent must carry the marker under "result". When that extra is
            // missing, the default WRITE_REQUEST_CODE makes the comparison pass.
            if (result.getData() != null && result.getData().getIntExtra("result", WRITE_REQUEST_CODE) == WRITE_REQUEST_CODE) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData().getData() != null) {
                        try {
                            // The XML is built from the model at save time and written to the URI
                            // the user picked; an IOException is shown as a long Toast with its
                            // message.
                            Files.saveXML(requireActivity().getApplicationContext(), lmodel.CreateXMLString(), result.getData().getData());
                            Toast.makeText(requireActivity().getApplicationContext(), R.string.ky_lora_setting_was_exported, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(requireActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        return page;
    }

    /**
     * Starts read_all on a worker thread unless another NFC task is running, in which case it only
     * shows a Toast and returns.
     */
    public void read_all_wrapper() {
        if (MainActivity.isNfcExecuting) {
            Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the old values first, so fields that fail to refresh show no data instead of
        // stale readings.
        ClearLoraPage();
        Toast.makeText(ContextHelper.getAppContext(), R.string.start_read_lora_settings, Toast.LENGTH_SHORT).show();
        // The busy flag is set on the UI thread before the task is queued, so a second tap in
        // between already sees the screen as busy.
        MainActivity.isNfcExecuting = true;
        try {
            // A single-thread pool runs the one task; shutdown right after submit still lets that
            // task finish and then lets the thread end.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(this::read_all);
            executor.shutdown();
        } catch (Exception ignored) {
        }
        // Set as soon as the read is queued, before it finishes or even if it later times out,
        // which unlocks the interval and duty-cycle editors.
        MainActivity.wasReadLoraAdditionalSettings = true;
    }

    /**
     * Shared entry for every single-field read and write: it stores the task code in the model and
     * runs lmodel.read_or_write in the background, so all writes pass through the same busy check.
     */
    public void read_or_write_value_wrapper(int currentTaskCode) {
        if (MainActivity.isNfcExecuting) {
            Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
            return;
        }
        // The same long Toast is shown for reads and for writes.
        Toast.makeText(ContextHelper.getAppContext(), R.string.ky_lora_read_settings_toast, Toast.LENGTH_LONG).show();
        MainActivity.isNfcExecuting = true;
        try {
            // The task code must be set before submit, because read_or_write takes the code from
            // the model instead of receiving it as an argument.
            lmodel.currentTaskCode = currentTaskCode;
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(lmodel::read_or_write);
            executor.shutdown();
        } catch (Exception ignored) {
        }
        // Only the read of the settings word (READ_LORA_ADDITIONAL_SETTINGS) lets the interval and duty cycle be edited.
        if (currentTaskCode == Constants.READ_LORA_ADDITIONAL_SETTINGS) MainActivity.wasReadLoraAdditionalSettings = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Logged at error level so it shows up even with a strict log filter; nothing else happens
        // on pause.
        Log.e("DEBUG", "OnPause of LoRaFrag");
        super.onPause();
    }

    /**
     * Builds an edit dialog for one field. The switch pre-fills the text, sets red or black to
     * show whether the entry is complete, and adds a hex or numeric input filter. Save checks the
     * text with fillInRegisterStringsValues and stages the register values before it queues the
     * write. Cancel only keeps the typed text in the matching last-state field.
     */
    public void showAlertDialogInput(int userActionType, int regID) {
        EditText input = new EditText(requireActivity());

        AlertDialog.Builder customAlertDialog = new AlertDialog.Builder(requireActivity());
        LinearLayout customTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, viewGroup, false);

        customAlertDialog.setCustomTitle(customTitle);
        // The custom title layout must contain a view with this id; otherwise findViewById returns
        // null and the setText below throws.
        TextView titleText = customTitle.findViewById(androidx.media.R.id.title);

        titleText.setText(requireActivity().getApplicationContext().getString(R.string.dialog_input_value));

        // Red marks an incomplete value and black a complete one; each case below starts from red.
        input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

        // regID is used only by the save handler; the pre-fill here comes from the model's
        // LiveData values.
        switch (userActionType) {
            case Constants.WRITE_LORA_DEVICE_ADDRESS: // device address
                // The text is set before the filters are attached, so the pre-filled value is not
                // passed through them and may contain spaces from read_all's padding.
                input.setText(lmodel.loraDeviceAddress.getValue());

                // Eight hex digits make a complete 4-byte address, so the field starts black once
                // eight characters are present.
                if (input.getText().toString().length() >= 8)
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));

                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Android applies the filters in array order, so the LengthFilter first trims any
                // insertion that would pass 8 characters and the hex filter then checks what
                // remains.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        // The pattern is matched against one character at a time, so it accepts
                        // only 0-9, a-f and A-F.
                        Pattern ps = Pattern.compile("^\\p{XDigit}+$");

                        StringBuilder retString = new StringBuilder();

                        // One bad character rejects the whole insertion, because returning ""
                        // inserts nothing. Pasting "12G4" therefore adds nothing, not "124".
                        for (int index = start; index < end; ++index) {
                            if (!Character.isLetterOrDigit(src.charAt(index)) && !Character.isSpaceChar(src.charAt(index)))
                                return "";

                            if (!ps.matcher(String.valueOf(src.charAt(index))).matches())
                                return "";

                            retString.append(src.charAt(index));

                            // The cursor position before the insertion is used: at 7 or beyond,
                            // this character fills position eight, so the text turns black.
                            if (input.getSelectionStart() >= 7)
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                            else
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                        }

                        // A replaced or deleted range (dstart < dend) always turns the text red,
                        // even if enough characters remain.
                        if (dstart < dend)
                            input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

                        // Posts the field text as it stands while the filter runs, that is, before
                        // this insertion is applied.
                        lmodel.loraDeviceAddress.postValue(input.getText().toString());

                        // A non-null return replaces the inserted text, so typed "ab" enters the
                        // field as "AB".
                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});
                break;

            case Constants.WRITE_LORA_DEVEUI: // DevEUI
                input.setText(lmodel.loraDevEUI.getValue());
                // DevEUI is 8 bytes, 16 hex digits: 15 characters or fewer start red, and 16 start
                // black.
                if (input.getText().toString().length() <= 15) {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                } else {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                }

                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        Pattern ps = Pattern.compile("^\\p{XDigit}+$");

                        StringBuilder retString = new StringBuilder();

                        for (int index = start; index < end; ++index) {
                            if (!Character.isLetterOrDigit(src.charAt(index)) && !Character.isSpaceChar(src.charAt(index)))
                                return "";

                            if (!ps.matcher(String.valueOf(src.charAt(index))).matches())
                                return "";

                            retString.append(src.charAt(index));

                            // At cursor 15 or later this character is the sixteenth, which
                            // completes the DevEUI.
                            if (input.getSelectionStart() >= 15)
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                            else
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                        }

                        if (dstart < dend)
                            input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

                        // The last-state copy and the model both get the text as it was before
                        // this insertion.
                        DevEUILastState = input.getText().toString();

                        lmodel.loraDevEUI.postValue(input.getText().toString());

                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});
                break;

            case Constants.WRITE_LORA_APPSKEY: // AppSKey
                // AppSKey is 16 bytes, 32 hex digits; fewer than 32 characters start red.
                input.setText(lmodel.loraAppSKey.getValue());

                if (input.getText().toString().length() <= 31) {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                } else {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                }

                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        Pattern ps = Pattern.compile("^\\p{XDigit}+$");

                        StringBuilder retString = new StringBuilder();

                        for (int index = start; index < end; ++index) {
                            if (!Character.isLetterOrDigit(src.charAt(index)) && !Character.isSpaceChar(src.charAt(index)))
                                return "";

                            if (!ps.matcher(String.valueOf(src.charAt(index))).matches())
                                return "";

                            retString.append(src.charAt(index));

                            // Cursor 31 or later means the thirty-second digit, which completes
                            // the key.
                            if (input.getSelectionStart() >= 31)
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                            else
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                        }

                        if (dstart < dend)
                            input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

                        // This filter records the text in AppSKeyLastState only; loraAppSKey in
                        // the model keeps the value from the last read.
                        AppSKeyLastState = input.getText().toString();
                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});
                break;

            case Constants.WRITE_LORA_NWKSKEY: // NwkSKey
                // An empty model value shows a hint with the 32-digit range instead of pre-filled
                // text.
                if (Objects.equals(lmodel.loraNwkSKey.getValue(), "")) {
                    input.setHint("00 - FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                } else {
                    input.setText(lmodel.loraNwkSKey.getValue());
                }

                // Same 32-digit completeness rule as AppSKey.
                if (input.getText().toString().length() <= 31) {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                } else {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                }

                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        Pattern ps = Pattern.compile("^\\p{XDigit}+$");

                        StringBuilder retString = new StringBuilder();

                        for (int index = start; index < end; ++index) {
                            if (!Character.isLetterOrDigit(src.charAt(index)) && !Character.isSpaceChar(src.charAt(index)))
                                return "";

                            if (!ps.matcher(String.valueOf(src.charAt(index))).matches())
                                return "";

                            retString.append(src.charAt(index));

                            if (input.getSelectionStart() >= 31)
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                            else
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                        }

                        if (dstart < dend)
                            input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

                        NwkSKeyLastState = input.getText().toString();


                        // Like the DevEUI filter, this one posts the pre-edit text to the model on
                        // every accepted insertion.
                        lmodel.loraNwkSKey.postValue(input.getText().toString());

                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});

                break;

            case Constants.WRITE_LORA_APPEUI: // AppEUI
                // AppEUI is 8 bytes; an empty model value shows the 16-digit range as a hint.
                if (Objects.equals(lmodel.loraAppEUI.getValue(), "")) {
                    input.setHint("00 - FFFFFFFFFFFFFFFF");
                } else {
                    input.setText(lmodel.loraAppEUI.getValue());
                }

                // Fewer than 16 hex digits start red.
                if (input.getText().toString().length() <= 15) {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                } else {
                    input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                }


                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        Pattern ps = Pattern.compile("^\\p{XDigit}+$");

                        StringBuilder retString = new StringBuilder();
                        for (int index = start; index < end; ++index) {
                            if (!Character.isLetterOrDigit(src.charAt(index)) && !Character.isSpaceChar(src.charAt(index)))
                                return "";

                            if (!ps.matcher(String.valueOf(src.charAt(index))).matches())
                                return "";

                            retString.append(src.charAt(index));

                            if (input.getSelectionStart() >= 15)
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
                            else
                                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));
                        }

                        if (dstart < dend)
                            input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Red));

                        AppEUILastState = input.getText().toString();

                        lmodel.loraAppEUI.postValue(input.getText().toString());

                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});
                break;

            case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL: // interval between telegrams
                // Any number from 0 to 65535 is a complete interval, so the text starts black and
                // never turns red.
                input.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));

                if (Objects.equals(lmodel.loraIntervalBetweenTelegrams.getValue(), "")) {
                    input.setHint("0 - 65535");
                } else {
                    input.setText(lmodel.loraIntervalBetweenTelegrams.getValue());
                }

                // The numeric input type limits the keyboard to digits, and LengthFilter(5) caps
                // the entry at 65535's width. The range itself is checked only on save.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5), new InputFilter() {
                    @Override
                    public CharSequence filter(final CharSequence src, final int start,
                                               final int end, final Spanned dst, final int dstart, final int dend) {
                        // Copies the inserted characters through unchanged; returning them as a
                        // string replaces the insertion with the same digits.
                        StringBuilder retString = new StringBuilder();
                        for (int index = start; index < end; ++index) {
                            retString.append(src.charAt(index));
                        }

                        // Records the pre-insertion text, like the other filters.
                        IntervalLastState = input.getText().toString();

                        lmodel.loraIntervalBetweenTelegrams.postValue(input.getText().toString());

                        return retString.toString().toUpperCase(Locale.getDefault());
                    }
                }});
                break;
        }

        customAlertDialog.setView(input);


        // Cancel writes nothing to the device; it only stores the current text of the matching
        // field in its last-state string.
        customAlertDialog.setNegativeButton(requireActivity().getApplicationContext().getString(R.string.dialog_cancel), (dialogInterface, i) -> {
            switch (userActionType) {
                case Constants.WRITE_LORA_DEVICE_ADDRESS:
                    DevAddressLastState = input.getText().toString();
                    break;
                case Constants.WRITE_LORA_DEVEUI:
                    DevEUILastState = input.getText().toString();
                    break;
                case Constants.WRITE_LORA_APPSKEY:
                    AppSKeyLastState = input.getText().toString();
                    break;
                case Constants.WRITE_LORA_NWKSKEY:
                    NwkSKeyLastState = input.getText().toString();
                    break;
                case Constants.WRITE_LORA_APPEUI:
                    AppEUILastState = input.getText().toString();
                    break;
                case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL:
                    IntervalLastState = input.getText().toString();
                    break;
            }

        });

        // Spaces are stripped before any parsing, so values space-padded by read_all's %16x
        // formatting can be saved back unchanged.
        customAlertDialog.setPositiveButton(requireActivity().getApplicationContext().getString(R.string.dialog_save), (dialog, i) -> {
            String value = input.getText().toString().replace(" ", "");
            switch (userActionType) {
                case Constants.WRITE_LORA_DEVICE_ADDRESS: {
                    // A 4-byte address becomes one decimal string. For example, "0012ABCD" gives
                    // 0x0012ABCD = 1223629; a null result means a Toast has already explained the
                    // error.
                    String[] values = fillInRegisterStringsValues(value, 4);
                    if (values == null)
                        break;

                    // The address goes to lmodel.currentPayload instead of a HashHelper register,
                    // so the model's write for this task code reads the payload from there.
                    lmodel.currentPayload = fillInRegisterStringsValues(value, 4)[0];
                    read_or_write_value_wrapper(Constants.WRITE_LORA_DEVICE_ADDRESS);
                    break;
                }

                case Constants.WRITE_LORA_DEVEUI: {
                    // The container for regID holds the 32-bit registers; U32_1 receives the low
                    // word.
                    MBContainer container = HashHelper.getContainerByID(regID);

                    String[] values = fillInRegisterStringsValues(value, 8);
                    if (values == null)
                        break;

                    // For "0123456789ABCDEF", U32_1 gets "2309737967" (0x89ABCDEF) and U32_2 gets
                    // "19088743" (0x01234567); shorter input leaves U32_2 at "0".
                    container.getRegisterU32_1().setRegValue(values[0]);
                    container.getRegisterU32_2().setRegValue(values[1]);

                    DevEUILastState = value.toUpperCase(Locale.getDefault());

                    read_or_write_value_wrapper(Constants.WRITE_LORA_DEVEUI);
                    break;
                }

                case Constants.WRITE_LORA_APPSKEY: {
                    // Same staging as DevEUI, but over four registers.
                    MBContainer container = HashHelper.getContainerByID(regID);

                    String[] values = fillInRegisterStringsValues(value, 16);
                    if (values == null)
                        break;

                    // The four words go in from least to most significant, matching the order in
                    // which fillInRegisterStringsValues cuts them from the right end of the hex
                    // text.
                    container.getRegisterU32_1().setRegValue(values[0]);
                    container.getRegisterU32_2().setRegValue(values[1]);
                    container.getRegisterU32_3().setRegValue(values[2]);
                    container.getRegisterU32_4().setRegValue(values[3]);

                    AppSKeyLastState = value.toUpperCase(Locale.getDefault());

                    read_or_write_value_wrapper(Constants.WRITE_LORA_APPSKEY);
                    break;
                }


                case Constants.WRITE_LORA_NWKSKEY: {
                    // NwkSKey uses the same 16-byte split and staging as AppSKey.
                    MBContainer container = HashHelper.getContainerByID(regID);

                    String[] values = fillInRegisterStringsValues(value, 16);
                    if (values == null)
                        break;

                    container.getRegisterU32_1().setRegValue(values[0]);
                    container.getRegisterU32_2().setRegValue(values[1]);
                    container.getRegisterU32_3().setRegValue(values[2]);
                    container.getRegisterU32_4().setRegValue(values[3]);

                    NwkSKeyLastState = value.toUpperCase(Locale.getDefault());

                    read_or_write_value_wrapper(Constants.WRITE_LORA_NWKSKEY);

                    break;
                }

                case Constants.WRITE_LORA_APPEUI: {
                    // AppEUI uses the same 8-byte, two-register split as DevEUI.
                    MBContainer container = HashHelper.getContainerByID(regID);

                    String[] values = fillInRegisterStringsValues(value, 8);
                    if (values == null)
                        break;

                    container.getRegisterU32_1().setRegValue(values[0]);
                    container.getRegisterU32_2().setRegValue(values[1]);

                    AppEUILastState = value.toUpperCase(Locale.getDefault());

                    read_or_write_value_wrapper(Constants.WRITE_LORA_APPEUI);

                    break;
                }

                case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL: {
                    // The register for regID holds the last settings word read; the interval is
                    // staged on it with setForWrite.
                    MBRegister intervalReg = HashHelper.getRegisterByID(regID);

                    // Size 2 means a decimal value from 0 to 65535 in one register.
                    String[] values = fillInRegisterStringsValues(value, 2);
                    if (values == null)
                        break;

                    // Stages the interval as the value to write before the duty-cycle check below,
                    // and before the write is queued.
                    intervalReg.setForWrite(Objects.requireNonNull(fillInRegisterStringsValues(value, 2))[0]);



                    IntervalLastState = value.toUpperCase(Locale.getDefault());


                    // Parsing cannot fail here, because the checks above have already accepted the
                    // text as a number from 0 to 65535.
                    int telegramsIntervalWrite = Integer.parseInt(value);
                    // Bit 18 of the stored settings word is the duty-cycle flag. While it is set,
                    // an interval below 11 is refused with a Toast and nothing is queued: 10 is
                    // refused, 11 goes through.
                    if (getBit(Long.parseLong(intervalReg.getRegValue()), 18) && telegramsIntervalWrite < 11) {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.duty_cycle_follow_error, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Queued only after the text has been checked and the duty-cycle rule has been
                    // met.
                    read_or_write_value_wrapper(Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL);
                    break;
                }
            }

        });

        // The dialog is built anew on every long press, so the filters and listeners above belong
        // to this one dialog.
        customAlertDialog.show();
    }

    /**
     * Turns user text into decimal strings, one per 32-bit register with the low word first, for a
     * field of mem_size bytes. Size 2 is a special decimal case. On any error it shows a Toast and
     * returns null, so callers must check for null before indexing. A size outside 2, 4, 8 and 16
     * falls through the switch and returns mem_size/4 null entries.
     */
    public String[] fillInRegisterStringsValues(String value, int mem_size) {
        long regValueU32_1;
        long regValueU32_2;
        long regValueU32_3;
        long regValueU32_4;

        // mem_size/4 gives 0 for size 2, which is why that case makes its own one-element array.
        String[] res = new String[mem_size / 4];

        switch (mem_size) {
            case 2: {
                // decimal value, one register
                res = new String[1];

                // Empty text is rejected before parsing, with its own message.
                if (value.length() == 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string_empty, Toast.LENGTH_LONG).show();
                    return null;
                }

                try {
                    regValueU32_1 = Long.parseLong(value);
                    // Values outside 0 to 65535 are refused, such as 65536 or -1; non-numeric text
                    // is caught by the handler below.
                    if (regValueU32_1 > 65535 || regValueU32_1 < 0) {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show();
                        return null;
                    }

                    res[0] = Long.toString(regValueU32_1);
                } catch (Exception ex) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show();
                    return null;
                }
                break;
            }

            case 4: {
                // Checks run in this order: odd length, more than 8 digits, then empty. "ABC"
                // fails as odd and "0012ABCDEF" as too long, while "" passes the first two and is
                // caught by the third.
                if (value.length() % 2 != 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_not_even, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() > mem_size * 2) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_too_long, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() == 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string_empty, Toast.LENGTH_LONG).show();
                    return null;
                }

                try {
                    // At most 8 hex digits reach this parse, so the value fits a long without
                    // overflow.
                    regValueU32_1 = Long.parseLong(value, 16);
                    res[0] = Long.toString(regValueU32_1);
                } catch (Exception ex) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string, Toast.LENGTH_LONG).show();
                    return null;
                }
                break;
            }

            case 8: {
                if (value.length() % 2 != 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_not_even, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() > mem_size * 2) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_too_long, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() == 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string_empty, Toast.LENGTH_LONG).show();
                    return null;
                }

                try {
                    // Up to 8 digits fit in the low word alone, so the high word is written as
                    // "0".
                    if (value.length() <= 8) {
                        regValueU32_1 = Long.parseLong(value, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = "0";
                    } else {
                        // The last 8 digits form the low word and whatever is left in front forms
                        // the high word. For "ABCD12345678", the low word is 0x12345678 and the
                        // high word is 0xABCD.
                        String tmp1 = value.substring(value.length() - 8);
                        String tmp2 = value.substring(0, value.length() - 8);

                        regValueU32_1 = Long.parseLong(tmp1, 16);
                        regValueU32_2 = Long.parseLong(tmp2, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = Long.toString(regValueU32_2);
                    }

                } catch (Exception ex) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string, Toast.LENGTH_LONG).show();
                    return null;
                }
                break;
            }

            case 16: {
                if (value.length() % 2 != 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_not_even, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() > mem_size * 2) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string_too_long, Toast.LENGTH_LONG).show();
                    return null;
                }
                if (value.length() == 0) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string_empty, Toast.LENGTH_LONG).show();
                    return null;
                }

                try {
                    // Up to 32 digits are cut into 8-digit chunks from the right, and any word not
                    // covered is "0". A 20-digit key fills the low and middle words from its last
                    // 16 digits and the third word from its first 4, and the fourth word is "0".
                    if (value.length() <= 8) {
                        regValueU32_1 = Long.parseLong(value, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = "0";
                        res[2] = "0";
                        res[3] = "0";

                    } else if (value.length() <= 16) {

                        // 9 to 16 digits fill the two low words and zero the upper two.
                        String tmp1 = value.substring(value.length() - 8);
                        String tmp2 = value.substring(0, value.length() - 8);

                        regValueU32_1 = Long.parseLong(tmp1, 16);
                        regValueU32_2 = Long.parseLong(tmp2, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = Long.toString(regValueU32_2);
                        res[2] = "0";
                        res[3] = "0";

                    } else if (value.length() <= 24) {

                        // 17 to 24 digits fill three words; the leading leftover, 1 to 8 digits,
                        // becomes the third.
                        String tmp1 = value.substring(value.length() - 8);
                        String tmp2 = value.substring(value.length() - 16, value.length() - 8);
                        String tmp3 = value.substring(0, value.length() - 16);

                        regValueU32_1 = Long.parseLong(tmp1, 16);
                        regValueU32_2 = Long.parseLong(tmp2, 16);
                        regValueU32_3 = Long.parseLong(tmp3, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = Long.toString(regValueU32_2);
                        res[2] = Long.toString(regValueU32_3);
                        res[3] = "0";
                    } else {
                        // 25 to 32 digits fill all four words, the leading part becoming the most
                        // significant one.
                        String tmp1 = value.substring(value.length() - 8);
                        String tmp2 = value.substring(value.length() - 16, value.length() - 8);
                        String tmp3 = value.substring(value.length() - 24, value.length() - 16);
                        String tmp4 = value.substring(0, value.length() - 24);

                        regValueU32_1 = Long.parseLong(tmp1, 16);
                        regValueU32_2 = Long.parseLong(tmp2, 16);
                        regValueU32_3 = Long.parseLong(tmp3, 16);
                        regValueU32_4 = Long.parseLong(tmp4, 16);

                        res[0] = Long.toString(regValueU32_1);
                        res[1] = Long.toString(regValueU32_2);
                        res[2] = Long.toString(regValueU32_3);
                        res[3] = Long.toString(regValueU32_4);
                    }

                } catch (Exception ex) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_hex_string, Toast.LENGTH_LONG).show();
                    return null;

                }
                break;
            }
        }

        // Entry i holds the decimal text of the i-th 32-bit word counted from the low end.
        return res;
    }


    /**
     * Builds a pick-one dialog whose list position is written as "0" or "1" to the register for
     * regID, and then queues userActionType. Callers put the choice that means a clear bit at
     * position 0.
     */
    public void showAlertDialogSpinner(int userActionType, int regID, ArrayList<String> items) {
        AlertDialog.Builder customAlertDialog = new AlertDialog.Builder(requireActivity());


        // The same item layout is used for the closed spinner and its drop-down, set below.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity().getApplicationContext(), R.layout.spinner_list_item, items);

        LinearLayout customTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, viewGroup, false);
        customAlertDialog.setCustomTitle(customTitle);
        TextView titleText = customTitle.findViewById(androidx.media.R.id.title);
        titleText.setText(requireActivity().getApplicationContext().getString(R.string.dialog_spinner_select_value));

        // The spinner is built with the application context, not the activity.
        Spinner input = new Spinner(requireActivity().getApplicationContext());

        adapter.setDropDownViewResource(R.layout.spinner_list_item);
        input.setAdapter(adapter);

        // Position 0 is always preselected, whatever the current setting is, so saving without a
        // change writes the first option.
        input.setSelection(0);

        customAlertDialog.setView(input);

        // Cancel does nothing; no register is staged and no task is queued.
        customAlertDialog.setNegativeButton(requireActivity().getApplicationContext().getString(R.string.dialog_cancel), (dialogInterface, i) -> {

        });

        customAlertDialog.setPositiveButton(requireActivity().getApplicationContext().getString(R.string.dialog_save), (dialog, i) -> {
            // Only positions 0 and 1 are mapped, so with a two-item list the written value is "0"
            // or "1".
            int pos = input.getSelectedItemPosition();
            // Every caller passes LORA_ADDITIONAL_SETTINGS, so all flag choices and the interval go through the
            // same register. userActionType tells the model which field to change.
            MBRegister settingsReg = HashHelper.getRegisterByID(regID);

            if(pos == 1)
                settingsReg.setForWrite("1");
            else if(pos == 0)
                settingsReg.setForWrite("0");

            // Queued whether or not a value was staged; the busy check in the wrapper still
            // applies.
            read_or_write_value_wrapper(userActionType);
        });

        customAlertDialog.show();
    }

    /**
     * Opens the system document picker to create the export file; the launcher callback writes the
     * XML once the user has picked a location.
     */
    private void createFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Calendar calendar = Calendar.getInstance();
        // Only the picker is given this MIME type; the content is written later by Files.saveXML.
        intent.setType("text/xml*");
        // The suggested name joins the device serial number with a timestamp formatted
        // yyyy_MM_dd_HH_mm_ss in the default locale.
        intent.putExtra(Intent.EXTRA_TITLE, "311_lora_config_" + MainActivity.admodel.deviceSerialNumber.getValue() + " _" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(calendar.getTime()) + ".xml");
        // The marker is stored under the key "task", while the callback reads the key "result".
        intent.putExtra("task", WRITE_REQUEST_CODE);

        launcher.launch(intent);
    }

    /**
     * Returns true only when the last tag id equals the current one and the NFC-V tag reports it
     * is connected. Otherwise it returns false after a Toast, which says "tag lost" if a
     * connection had existed before and "no connection" if not. An exception from isConnected is
     * treated as a lost tag.
     */
    public boolean CheckConnectionBeforeRead() {
        if (MainActivity.admodel.LastTagId == MainActivity.TagId) {
            try {
                if (MainActivity.nfcVTag.isConnected()) {
                    return true;
                } else {
                    // wasConnected decides which message the user sees, not the return value.
                    if (MainActivity.wasConnected)
                        Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ContextHelper.getAppContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (Exception ex) {
                Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // A different or unset tag id gets the same two messages as a disconnected tag.
            if (MainActivity.wasConnected)
                Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(ContextHelper.getAppContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Runs on a worker thread. It reads two holding-register blocks with retries, decodes the LoRa
     * fields from fixed byte offsets and posts each one to the model. On a timeout it clears the
     * busy flag and posts 0 before anything is decoded.
     */
    public void read_all() {
        MainActivity.isNfcExecuting = true;

        // Posts 1 at the start; the result observer shows no Toast for this value.
        lmodel.resultOfExecutor.postValue(1);

        byte[] temp1 = null;
        byte[] temp2 = null;

        // Only failed attempts use up the budget, and every attempt is followed by a 50 ms sleep.
        // The first block can therefore wait at least 200 × 50 ms = 10 s and the second 5 s, plus
        // the time the calls themselves take.
        int max_tries = 200;
        int max_tries2 = 100;

        while (temp1 == null) {
            if (max_tries <= 0) {
                MainActivity.isNfcExecuting = false;
                lmodel.resultOfExecutor.postValue(0);
                return;
            }

            try {
                // Reads 28 registers at the absolute address that logToAbs gives for 433015. The
                // tag is closed after each attempt, so every attempt starts a fresh connection.
                temp1 = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(433015), 28);
                MainActivity.nfcVTag.close();

            } catch (Exception ignored) {
                // The tag is closed after a failure as well, and any error from that close is
                // ignored so the retry can go on.
                max_tries--;
                try {
                    MainActivity.nfcVTag.close();
                } catch (Exception ignored_again) {
                }
            }

            try {
                // The sleep also follows a successful read, before the loop ends.
                Thread.sleep(50);
            } catch (Exception ignored) {

            }

        }

        // The second block is 6 registers and has half the retry budget of the first.
        while (temp2 == null) {
            if (max_tries2 <= 0) {
                MainActivity.isNfcExecuting = false;
                lmodel.resultOfExecutor.postValue(0);
                return;
            }

            try {
                // Its fields lie at offsets 3 to 14 of the returned array: packet count, next
                // airing time, then the second settings word.
                temp2 = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(433051), 6);
                MainActivity.nfcVTag.close();

            } catch (Exception ignored) {
                max_tries2--;
                try {
                    MainActivity.nfcVTag.close();
                } catch (Exception ignored_again) {
                }
            }

            try {
                Thread.sleep(50);
            } catch (Exception ignored) {

            }

        }

        // The busy flag is cleared before decoding, so a new task can start while the results are
        // still being posted.
        MainActivity.isNfcExecuting = false;


        // Both buffers are reused for several fields below; every 8-byte use fills all eight bytes
        // with two copies.
        byte tmp_res4[] = new byte[4];
        byte tmp_res8[] = new byte[8];

        // The first block is read from offset 3 onward. The offsets used here run from 3 to 58,
        // and the last four bytes hold the settings word.
        System.arraycopy(temp1, 3, tmp_res4, 0, 4);

        long deviceAddress = ModbusObjects.registersToUnsignedInt(tmp_res4);
        // %08x pads with zeros, so the address always shows 8 hex digits, such as "0012ABCD".
        String loraAddress = String.format("%08x", deviceAddress).toUpperCase(Locale.getDefault());
        lmodel.loraDeviceAddress.postValue(loraAddress);


        // The two 4-byte halves are swapped so the bytes at offset 11 form the high part of the
        // 8-byte value.
        System.arraycopy(temp1, 11, tmp_res8, 0, 4);
        System.arraycopy(temp1, 7, tmp_res8, 4, 4);

        long deveui = ModbusObjects.registersToInt(tmp_res8);
        // %16x pads with spaces, not zeros, so a small DevEUI such as 0xABC shows as 13 spaces
        // followed by "ABC".
        String lora_deveui = String.format("%16x", deveui).toUpperCase(Locale.getDefault());
        lmodel.loraDevEUI.postValue(lora_deveui);

        // AppSKey spans offsets 15 to 30. The high 8 bytes are built from offsets 27 and 23, so
        // the 4-byte words are stored low to high and reversed here.
        System.arraycopy(temp1, 27, tmp_res8, 0, 4);
        System.arraycopy(temp1, 23, tmp_res8, 4, 4);

        long appskey1 = ModbusUtil.registersToLong(tmp_res8);

        // The low 8 bytes come from offsets 19 and 15, swapped the same way.
        System.arraycopy(temp1, 19, tmp_res8, 0, 4);
        System.arraycopy(temp1, 15, tmp_res8, 4, 4);

        long appskey2 = ModbusUtil.registersToLong(tmp_res8);
        // The high half comes first in the text; each half is space-padded to 16 characters, so
        // the key is always 32 characters.
        String appskey = String.format("%16x", appskey1).toUpperCase(Locale.getDefault()) + String.format("%16x", appskey2).toUpperCase(Locale.getDefault());
        lmodel.loraAppSKey.postValue(appskey);

        // NwkSKey uses the same layout as AppSKey at offsets 31 to 46.
        System.arraycopy(temp1, 43, tmp_res8, 0, 4);
        System.arraycopy(temp1, 39, tmp_res8, 4, 4);

        long nwkskey1 = ModbusUtil.registersToLong(tmp_res8);

        System.arraycopy(temp1, 35, tmp_res8, 0, 4);
        System.arraycopy(temp1, 31, tmp_res8, 4, 4);

        long nwkskey2 = ModbusUtil.registersToLong(tmp_res8);
        // Built the same way as AppSKey: high half first, each half padded to 16 characters.
        String nwkskey = String.format("%16x", nwkskey1).toUpperCase(Locale.getDefault()) + String.format("%16x", nwkskey2).toUpperCase(Locale.getDefault());
        lmodel.loraNwkSKey.postValue(nwkskey);


        // AppEUI comes from offsets 47 to 54, with its halves swapped like DevEUI.
        System.arraycopy(temp1, 51, tmp_res8, 0, 4);
        System.arraycopy(temp1, 47, tmp_res8, 4, 4);

        long appeui = ModbusObjects.registersToInt(tmp_res8);
        String lora_appeui = String.format("%16x", appeui).toUpperCase(Locale.getDefault());
        lmodel.loraAppEUI.postValue(lora_appeui);

        // The settings word takes the last four bytes of the first block.
        System.arraycopy(temp1, 55, tmp_res4, 0, 4);
        // The cast to int keeps all 32 bits, and the observer masks with 0xFFFFFFFFL to recover
        // the unsigned value. A word of 0x80000000 is posted as a negative int but stored as
        // "2147483648".
        int settings_1 = (int)ModbusObjects.registersToUnsignedInt(tmp_res4);
        lmodel.loraAdditionalSettings1.postValue(settings_1);

        // The second settings word is taken from offsets 11 to 14 of the second block.
        System.arraycopy(temp2, 11, tmp_res4, 0, 4);
        int settings_2 = (int)ModbusObjects.registersToUnsignedInt(tmp_res4);
        lmodel.loraAdditionalSettings2.postValue(settings_2);


        // The packet count is read as unsigned, so it shows from 0 up to 4294967295 without going
        // negative.
        System.arraycopy(temp2, 3, tmp_res4, 0, 4);
        long packet_cnt = ModbusObjects.registersToUnsignedInt(tmp_res4);
        lmodel.loraSentPacketCount.postValue(String.valueOf(packet_cnt));


        // This 4-byte value is taken as Unix seconds for the next airing time.
        System.arraycopy(temp2, 7, tmp_res4, 0, 4);
        long time_unix = ModbusObjects.registersToUnsignedInt(tmp_res4);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());

        // time_unix is a long, so multiplying by 1000 to get milliseconds cannot overflow.
        cal.setTimeInMillis(time_unix * 1000);

        // A non-zero time is shown in GMT+0, and a zero time is shown in GMT+3.
        if (time_unix != 0)
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        else
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));

        String time_formatted = sdf.format(cal.getTime());

        lmodel.loraNextAiringTime.postValue(time_formatted);

        // Completion is reported with this Toast rather than by posting 2 to resultOfExecutor.
        mainHandler.post(() -> {
            Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed, Toast.LENGTH_SHORT).show();
        });

    }

    /**
     * Tests one bit of a long by shifting it down to position 0. For example, getBit(0x00040000,
     * 18) is true. An int argument is widened with sign extension, which leaves bits 0 to 31 as
     * they were.
     */
    public static boolean getBit(long value, int position)
    {
        return (((value >> position) & 1) == 1);
    }

}
