/*
 * Shows an indicator settings page and moves its values to and from a device over NFC, using
 * Modbus register reads and writes. Taps on the value fields start a read. Long taps open an input
 * or spinner dialog whose Save button stores a value in an MBRegister from HashHelper and starts a
 * write. The two buttons either write the eight display flags from the check boxes or read all
 * settings. Each NFC task runs on a one-thread executor, guarded by the static
 * MainActivity.isNfcExecuting flag, and results come back as postValue calls on IndicatorViewModel
 * LiveData whose observers update the fields and check boxes on the main thread.
 */
package fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import modbus.MBRegister;
import modbus.ModbusFunctions;
import modbus.ModbusObjects;

import models.IndicatorViewModel;

import utils.Constants;
import utils.HashHelper;

/**
 * The view must exist before any observer or worker here touches page, since the check boxes are
 * looked up through it.
 */
public class IndicatorFragment extends Fragment
{
    /**
     * Bound to the main looper so worker threads can post Toasts, which need a looper thread, back
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it holds the container of the most recently created view across all instances;
     * dialogs use it only as the parent for inflating their title layout, with attachToRoot false.
     */
    private static ViewGroup rootGroup;
    private static final String ARG_SECTION_NUMBER = "section_number";
    public IndicatorViewModel indmodel;
    /**
     * Static text of the last dimension typed in the input dialog, stored upper-cased when that
     * dialog's dimension case runs.
     */
    private static String dimensionState = "";
    /**
     * Static buffer of the eight flag bits, bit 0 at index 0, refilled on each malfunctions update
     * before the check boxes are set from it.
     */
    protected static int[] arrayDataView = new int[8];
    /**
     * Root view inflated in onCreateView; later methods find the eight flag check boxes through
     * it.
     */
    private View page;

   /**
    * Builds the fragment with its page index stored under ARG_SECTION_NUMBER in the arguments
    * bundle, which the framework keeps when it re-creates the fragment.
    */
   public static IndicatorFragment newInstance(int index)
    {
        IndicatorFragment fragment = new IndicatorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }
   /**
    * The view model is created with new, not through a provider, so each fragment instance starts
    * with fresh LiveData values and nothing survives the fragment being re-created.
    */
   @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        indmodel = new IndicatorViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater lf,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, because the framework adds the returned view to the
        // container itself.
        page = lf.inflate(R.layout.fragment_indicator, container, false);
        rootGroup = container;

        /*********************************** Объекты **************************************************************/
        /*********************************** Контраст *************************************************************/
        TextView contrast = page.findViewById(R.id.ind_contrast);
        // A short tap reads this one value from the device; the READ code tells the view model
        // which register to read.
        contrast.setOnClickListener(v -> ind_read_or_write_value_wrapper(Constants.READ_IND_CONTRAST_ID));
        // Returning true consumes the long press, so the short-tap read does not also fire.
        contrast.setOnLongClickListener(v ->
        {
            // Snapshot of the shown value taken before the dialog opens, so Cancel or a rejected
            // entry can post it back to the field.
            indmodel.IndTemp.postValue(indmodel.IndContrast.getValue());
            // The contrast write goes through register key 18. The other input dialogs pass
            // the same key 18.
            showAlertDialogInput(Constants.WRITE_IND_CONTRAST_ID, 18);
            return true;
        });
        // Подписываемся на изменение данных в LiveData объекте "IndContrast" (при чтении данных)
        final Observer<String> indContrastObserver = s ->
        {
            // Null means no value has been posted yet, so the field shows the no-data text
            // instead.
            if (s == null)
                contrast.setText(R.string.text_no_data);
            else
                contrast.setText(s);
        };
        // Bound to the view's lifecycle owner, so updates stop once the view is destroyed and
        // never reach a TextView from an old view.
        indmodel.IndContrast.observe(getViewLifecycleOwner(), indContrastObserver);

        /*********************************** Время работы подсветки ***********************************************/
        TextView timeW = page.findViewById(R.id.ind_time_work);
        timeW.setOnClickListener(v -> ind_read_or_write_value_wrapper(Constants.READ_IND_TIME_WORK_ID));
        timeW.setOnLongClickListener(v ->
        {
            // Same snapshot-then-dialog pattern as contrast, for the backlight working time with
            // its own write code.
            indmodel.IndTemp.postValue(indmodel.IndTimeWork.getValue());
            showAlertDialogInput(Constants.WRITE_IND_TIME_WORK_ID, 18);
            return true;
        });
        // Подписываемся на изменение данных в LiveData объекте "IndTimeWork" (при чтении данных)
        final Observer<String> indTimeWorkObserver = s ->
        {
            if (s == null)
                timeW.setText(R.string.text_no_data);
            else
                timeW.setText(s);
        };
        indmodel.IndTimeWork.observe(getViewLifecycleOwner(), indTimeWorkObserver);

        /*********************************** Интервал обновления данных *******************************************/
        TextView timeUpdate = page.findViewById(R.id.ind_time_update);
        timeUpdate.setOnClickListener(v -> ind_read_or_write_value_wrapper(Constants.READ_IND_TIME_UPDATE_ID));
        timeUpdate.setOnLongClickListener(v ->
        {
            // Same pattern again for the data update interval.
            indmodel.IndTemp.postValue(indmodel.IndTimeUpdate.getValue());
            showAlertDialogInput(Constants.WRITE_IND_TIME_UPDATE_ID, 18);
            return true;
        });
        // Подписываемся на изменение данных в LiveData объекте "IndTimeUpdate" (при чтении данных)
        final Observer<String> indTimeUpdateObserver = s ->
        {
            if (s == null)
                timeUpdate.setText(R.string.text_no_data);
            else
                timeUpdate.setText(s);
        };
        indmodel.IndTimeUpdate.observe(getViewLifecycleOwner(), indTimeUpdateObserver);

        /*********************************** Единица измерения ****************************************************/
        TextView dimension = page.findViewById(R.id.ind_dimension);
        // Tapping the dimension starts a read of the unit code, which the observer below turns
        // into a unit name.
        dimension.setOnClickListener(v -> ind_read_or_write_value_wrapper(Constants.READ_IND_DIMENSION_ID));
        dimension.setOnLongClickListener(v ->
        {
            // The list order fixes the code written: index 0 is cubic metres and index 1 is
            // litres, matching how the dimension observer maps currentIndDimension back to text.
            ArrayList<String> arr = new ArrayList<>();
            arr.add(getString(R.string.flow_rate_m3));
            arr.add(getString(R.string.flow_rate_litres));
            showAlertDialogSpinner(Constants.WRITE_IND_DIMENSION_ID, 18, arr);
            return true;
        });
        // Подписываемся на изменение данных в LiveData объекте "IndDimension" (при чтении данных)
        final Observer<String> indDimensionObserver = s ->
        {
            if (s == null)
                dimension.setText(R.string.text_no_data);
            else
            {
                // The posted string only triggers the update; the label comes from
                // currentIndDimension, which ind_read_all sets before posting, so 0 shows cubic
                // metres, 1 shows litres and any other value shows the no-data text.
                if(indmodel.currentIndDimension == 0)
                    dimension.setText(R.string.flow_rate_m3);
                else if(indmodel.currentIndDimension == 1)
                    dimension.setText(R.string.flow_rate_litres);
                else
                    dimension.setText(R.string.text_no_data);
            }
        };
        indmodel.IndDimension.observe(getViewLifecycleOwner(), indDimensionObserver);

        /*********************************** Неисправности прибора ************************************************/
        final Observer<Byte> indMalfuncObserver = this::IndObserverHandler;
        indmodel.malfunctions.observe(getViewLifecycleOwner(), indMalfuncObserver);

        /*********************************** Кнопка ЗАПИСАТЬ ******************************************************/
        Button write_data_view = page.findViewById(R.id.button_write_ind_data_view);
        // Writes all eight display flags from the check boxes in one register write, then reads
        // them back.
        write_data_view.setOnClickListener(v -> ind_write_ind_data_view());

           /*********************************** Кнопка ЧТЕНИЯ НАСТРОЕК ИНДИКАТОРА ************************************/
        Button read = page.findViewById(R.id.button_read_ind);
        // Reads the five settings registers and the flag register in one task.
        read.setOnClickListener(v -> ind_read_all_wrapper());

        return page;
    }

    /**
     * Only defers to the superclass; all view setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * @param valueId - номер регистра для записи
     * @param codeTask - код задачи для вызова асинхронного метода
     * @param strings - массив строкой для отображения
     */
    public void showAlertDialogSpinner(int codeTask, int valueId, ArrayList<String> strings)
    {
        // The builder takes the activity because a dialog needs an activity window, while the
        // adapter and spinner get the application context.
        AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity().getApplicationContext(), R.layout.spinner_list_item, strings);
        LinearLayout titleView = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, rootGroup, false);
        alert.setCustomTitle(titleView);
        // The title TextView is found inside the inflated custom_dialog_title layout by an id from
        // the androidx media library resources.
        TextView header = titleView.findViewById(androidx.media.R.id.title);
        header.setText(requireActivity().getApplicationContext().getString(R.string.dialog_spinner_select_value));
        // Настраиваем адаптер
        final Spinner spinnerDialog = new Spinner(requireActivity().getApplicationContext());
        adapter.setDropDownViewResource(R.layout.spinner_list_item);
        // Вызываем адаптер
        spinnerDialog.setAdapter(adapter);
        // Preselects index 0, so pressing Save without touching the spinner writes cubic metres.
        spinnerDialog.setSelection(0);
        alert.setView(spinnerDialog);

        // Cancel does nothing: the dimension field keeps its text, since no snapshot was taken for
        // this dialog.
        alert.setNegativeButton(requireActivity().getApplicationContext().getString(R.string.dialog_cancel), (dialog, whichButton) ->
        {
        });
        alert.setPositiveButton(requireActivity().getApplicationContext().getString(R.string.dialog_save), (dlg, i) ->
        {
            // With the two-entry list built for the dimension field, position 0 stores "0" and
            // position 1 stores "1" as the register's pending value.
            int position = spinnerDialog.getSelectedItemPosition();
            // valueId is the register key for HashHelper, not a task code. Note that the caller
            // passes codeTask first.
            MBRegister reg = HashHelper.getRegisterByID(valueId);
            if(position == 1)
                reg.setForWrite("1");
            else if(position == 0)
                reg.setForWrite("0");
            // The task code from the caller, the dimension write code, then makes the view model
            // write the stored value.
            ind_read_or_write_value_wrapper(codeTask);
        });
        alert.show();
    }
    /**
     * Запускает чтение или запись отдельного значения индикатора по коду задачи
     */
    public void ind_read_or_write_value_wrapper(int currentTaskCode)
    {
        // Only one NFC task may run at a time; while the shared flag is set, a tap only shows a
        // busy toast and nothing is queued.
        if (MainActivity.isNfcExecuting)
            Toast.makeText(ContextHelper.getAppContext(),R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
        else
        {
            // The start toast is shown here on the UI thread, before the task is submitted.
            Toast.makeText(ContextHelper.getAppContext(),R.string.data_acquisition, Toast.LENGTH_LONG).show();
            // Set on the UI thread before submitting, so a second tap that arrives before the
            // worker starts is already refused.
            MainActivity.isNfcExecuting = true;
            try
            {
                // The task code has to be stored before submit, because ind_read_or_write reads it
                // from the view model. Clicks pass the READ_IND_ codes; dialogs pass the WRITE_IND_
                // codes.
                indmodel.currentTaskCode = currentTaskCode;
                // A new one-thread executor for each task; calling shutdown right after submit
                // lets the queued task run to its end, blocks further submissions and lets the
                // thread exit afterwards.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.submit(indmodel::ind_read_or_write);
                /*завершение работы*/
                executorService.shutdown();
            }
            catch (Exception ignored){ }
            // Set whenever a task is started here, whether or not it later succeeds.
            MainActivity.wasReadIndSettings = true;
        }
    }

    /**
     * Runs on the executor thread. It packs the eight check boxes into one byte, writes it to
     * register 400061, then reads that register back until it answers or 100 failures pass. It
     * posts the read-back byte to malfunctions so the boxes show what the device holds.
     */
    public void write_ind_data_view()
    {
        MainActivity.isNfcExecuting = true;
        indmodel.resultOfExecutor.postValue(1);
        // Each box sets or clears its own bit, starting from 0: with Q and Time checked and the
        // rest clear, bits 0 and 4 are set, so flags is 1 + 16 = 17.
        int flags;
        if(((CheckBox) page.findViewById(R.id.Q)).isChecked())
            flags = setBit(0,0);
        else
            flags = clearBit(0, 0);
        if(((CheckBox) page.findViewById(R.id.V_plus)).isChecked())
            flags = setBit(1,flags);
        else
            flags = clearBit(1, flags);
        if(((CheckBox) page.findViewById(R.id.V_minus)).isChecked())
            flags = setBit(2,flags);
        else
            flags = clearBit(2, flags);
        if(((CheckBox) page.findViewById(R.id.flNS)).isChecked())
            flags = setBit(3,flags);
        else
            flags = clearBit(3, flags);
        if(((CheckBox) page.findViewById(R.id.Time)).isChecked())
            flags = setBit(4,flags);
        else
            flags = clearBit(4, flags);
        if(((CheckBox) page.findViewById(R.id.Calibr)).isChecked())
            flags = setBit(5,flags);
        else
            flags = clearBit(5, flags);
        if(((CheckBox) page.findViewById(R.id.DataSoftware)).isChecked())
            flags = setBit(6,flags);
        else
            flags = clearBit(6, flags);
        if(((CheckBox) page.findViewById(R.id.DataTime)).isChecked())
            flags = setBit(7,flags);
        else
            flags = clearBit(7, flags);
        try
        {
            // If this write throws, the task ends with the error toast and nothing is read back.
            ModbusObjects.writeUnsigned8Register(400061,flags);
        }
        catch (Exception e)
        {
            Log.e("WRITE","IND_DATA_VIEW");
            MainActivity.isNfcExecuting = false;
            mainHandler.post(() -> Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed_with_error, Toast.LENGTH_SHORT).show());
            return;
        }
        byte[] response = null;
        // Only failed attempts use up the budget, and each attempt is followed by a 50 ms pause,
        // so giving up takes at least 100 × 50 ms = 5 s.
        int errorsCount = 100;/*количество возможных ошибок*/
        while (response == null)
        {
            // Out of retries: the busy flag is cleared and resultOfExecutor gets 0, but no toast
            // is shown and malfunctions keeps its old value.
            if (errorsCount <= 0)
            {
                MainActivity.isNfcExecuting = false;	// выполнение закончено
                indmodel.resultOfExecutor.postValue(0);
                return;
            }
            try
            {
                response = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(400061), 1);
                // The tag is closed after every attempt, on success here and on failure in the
                // catch below.
                MainActivity.nfcVTag.close();
            }
            catch (Exception exception)
            {
                --errorsCount;
                try
                {
                    MainActivity.nfcVTag.close();
                }
                catch (Exception ignored) {   }
            }
            /*частота запросов*/
            try
            {
                // The pause also follows a successful read, so even a first-try success costs 50
                // ms.
                Thread.sleep(50);
            }
            catch (Exception ignored) { }
        }
        // The loop ends only by returning or with a non-null response, so the check below always
        // passes.
        MainActivity.isNfcExecuting = false;
        byte[] values;
        if (response != null)
        {
            values = new byte[4];
            // Two bytes from offset 3 of the response land in values[0] and values[1]; values[1],
            // which is response[4], is the flag byte posted, the same byte ind_read_all takes.
            System.arraycopy(response, 3, values, 0, 2);
			/* POST Data */
            indmodel.malfunctions.postValue(values[1]);
            mainHandler.post(() -> Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Runs on the executor thread. It reads registers 400039 to 400043 and then 400061, each in
     * its own retry loop, and posts the settings and the flag byte to the view model. If either
     * loop runs out, nothing is posted and the task ends with resultOfExecutor set to 0.
     */
    public void ind_read_all()
    {
        MainActivity.isNfcExecuting = true;
        indmodel.resultOfExecutor.postValue(1);
        byte[] responseIndSettings = null;
        byte[] responseInd = null;
        byte[] values;
        // The first read may fail up to 200 times, so giving up takes at least 200 × 50 ms = 10 s.
        int errorsCount = 200; // количество возможных ошибок
        while (responseIndSettings == null)
        {
            if (errorsCount <= 0)
            {
                MainActivity.isNfcExecuting = false; // выполнение закончено
                indmodel.resultOfExecutor.postValue(0);
                return;
            }
            try
            {
                // Five registers in one request; their ten data bytes are unpacked below.
                responseIndSettings = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(400039), 5);
                MainActivity.nfcVTag.close();
            }
            catch (Exception exception)
            {
                --errorsCount;
                try
                {
                    MainActivity.nfcVTag.close();
                }
                catch (Exception ignored) {   }
            }
            // пауза между запросами
            try
            {
                Thread.sleep(50);
            } catch (Exception ignored) {}
        }
        // The flag read gets a new budget of 100 failures, however many the first loop used.
        errorsCount = 100;
        while (responseInd == null)
        {
            if (errorsCount <= 0)
            {
                MainActivity.isNfcExecuting = false;
                indmodel.resultOfExecutor.postValue(0);
                return;
            }
            try
            {
                responseInd = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(400061), 1);
                MainActivity.nfcVTag.close();
            }
            catch (Exception exception)
            {
                --errorsCount;
                try
                {
                    MainActivity.nfcVTag.close();
                }
                catch (Exception ignored) {   }
            }
            // пауза между запросами
            try
            {
                Thread.sleep(50);
            }
            catch (Exception ignored) { }
        }
        MainActivity.isNfcExecuting = false;
        // Both responses are non-null by now, since each loop ends only with data or by returning.
        if (responseIndSettings != null)
        {
            // копируем в промежуточный массив данные из ответа
            values = new byte[10];
            // values[0..9] hold the two bytes of each of the five registers in order, so
            // values[2k+1] is the second byte of register 400039+k.
            System.arraycopy(responseIndSettings, 3, values, 0, 10);
            // оперативно отображаем в EditText
            indmodel.IndContrast.postValue(String.format(Locale.getDefault(),"%d" ,values[3] & 0xFF));
            // Update interval comes from register 400043 and working time from 400039, both read
            // as unsigned like contrast.
            indmodel.IndTimeUpdate.postValue(String.format(Locale.getDefault(),"%d" ,values[9] & 0xFF));
            indmodel.IndTimeWork.postValue(String.format(Locale.getDefault(),"%d" ,values[1] & 0xFF));
            // Stored before the post so the dimension observer, which reads this field, sees the
            // new code when the posted value arrives.
            indmodel.currentIndDimension = values[5];
            // Formatted from the signed byte; the observer ignores this text and uses
            // currentIndDimension.
            indmodel.IndDimension.postValue(String.format(Locale.getDefault(),"%d" ,values[5]));
        }
        if(responseInd != null)
        {
            values = new byte[4];
            System.arraycopy(responseInd, 4, values, 0, 1);
            // The flag byte is response[4], the second data byte of register 400061.
            indmodel.malfunctions.postValue(values[0]);
        }
        // The success toast goes through the main handler because this runs on the worker thread.
        mainHandler.post(() -> Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed, Toast.LENGTH_SHORT).show());
    }

    /**
     * Same guard and executor pattern as ind_read_or_write_value_wrapper, but it submits
     * write_ind_data_view from this fragment and needs no task code.
     */
    public void ind_write_ind_data_view()
    {
        if (MainActivity.isNfcExecuting) /* если выполняется другой процесс чтения/записи NFC */
            Toast.makeText(ContextHelper.getAppContext(),R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
        else
        {
            Toast.makeText(ContextHelper.getAppContext(),R.string.ky_write_data_view, Toast.LENGTH_LONG).show();
            MainActivity.isNfcExecuting = true;
            try
            {
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.submit(this::write_ind_data_view);
               /*завершение работы*/
                executorService.shutdown();
            }
            catch (Exception ignored) { }
            MainActivity.wasReadIndSettings = true;
        }
    }

    /**
     * Same guard and executor pattern, submitting ind_read_all.
     */
    public void ind_read_all_wrapper()
    {
        if (MainActivity.isNfcExecuting)
            Toast.makeText(ContextHelper.getAppContext(),R.string.ky_task_already_running, Toast.LENGTH_SHORT).show();
        else
        {
            Toast.makeText(ContextHelper.getAppContext(),R.string.ky_ind_read, Toast.LENGTH_LONG).show();
            MainActivity.isNfcExecuting = true;
            try
            {
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.submit(this::ind_read_all);
                /*завершение работы*/
                executorService.shutdown();
            }
            catch (Exception ignored){ }
            MainActivity.wasReadIndSettings = true;
        }
    }

    /**
     * Вызов диалогового окна ввода данных
     * @param codeTask - код задачи для вызова асинхронного метода
     * @param id       - номер регистра (необходим для записи данных в "MBRegister.forWrite")
     */
    public void showAlertDialogInput(int codeTask, int id)
    {
        // Builds an input dialog for contrast, working time or update interval. The switch sets
        // the title, a hint or the current value, and a length limit. Cancel restores the IndTemp
        // snapshot, and Save checks the text and starts the write.
        final EditText inputValue = new EditText(requireActivity());
        AlertDialog.Builder alert_add = new AlertDialog.Builder(requireActivity());
        LinearLayout titleView = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, rootGroup, false);
        alert_add.setCustomTitle(titleView);
        TextView header = titleView.findViewById(androidx.media.R.id.title);
        inputValue.setTextColor(ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.Black));
        switch (codeTask)
        {
            case Constants.WRITE_IND_CONTRAST_ID:
                header.setText(requireActivity().getApplicationContext().getString(R.string.ky_dialog_input_value_contrast));
                // An empty current value shows the allowed range as a hint; any other value is
                // prefilled for editing.
                if(Objects.equals(indmodel.IndContrast.getValue(), ""))
                    inputValue.setHint("1 - 63");
                else
                    inputValue.setText(indmodel.IndContrast.getValue());
                inputValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                //ограничение длины вводимых символов (четыре знакоместа)
                InputFilter[] newFilter = new InputFilter[2];
                // Replaces the typed characters with their upper-cased form; with numeric input
                // this leaves digits unchanged.
                InputFilter anotherFilter = (source, start, end, dest, dstart, dend) ->
                {
                    StringBuilder builder = new StringBuilder();
                    for (int i = start; i < end; i++)
                        builder.append(source.charAt(i));
                    String checkedString = builder.toString();
                    return (checkedString.toUpperCase(Locale.getDefault()));
                };
                newFilter[1] = anotherFilter;
                // Caps the entry at four characters; filters run in array order, so the length
                // limit applies before upper-casing.
                newFilter[0] = new InputFilter.LengthFilter(4);
                inputValue.setFilters(newFilter);
                break;
            case Constants.WRITE_IND_TIME_WORK_ID:
                header.setText(requireActivity().getApplicationContext().getString(R.string.ky_dialog_input_value_time_work));
                if(Objects.equals(indmodel.IndTimeWork.getValue(), ""))
                    inputValue.setHint("1 - 255");
                else
                    inputValue.setText(indmodel.IndTimeWork.getValue());
                inputValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                //ограничение длины вводимых символов (три знакоместа)
                InputFilter[] newFilter2 = new InputFilter[2];
                InputFilter anotherFilter2 = (source, start, end, dest, dstart, dend) ->
                {
                    StringBuilder builder = new StringBuilder();
                    for (int i = start; i < end; i++)
                        builder.append(source.charAt(i));
                    String checkedString = builder.toString();
                    return (checkedString.toUpperCase(Locale.getDefault()));
                };
                newFilter2[1] = anotherFilter2;
                // Three characters cover the working-time limit of 255 checked on Save.
                newFilter2[0] = new InputFilter.LengthFilter(3);
                inputValue.setFilters(newFilter2);
                break;
            case Constants.WRITE_IND_TIME_UPDATE_ID:
                header.setText(requireActivity().getApplicationContext().getString(R.string.ky_dialog_input_value_time_update));
                if(Objects.equals(indmodel.IndTimeUpdate.getValue(), ""))
                    inputValue.setHint("1 - 30");
                else
                    inputValue.setText(indmodel.IndTimeUpdate.getValue());
                inputValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                //ограничение длины вводимых символов (два знакоместа)
                InputFilter[] newFilter3 = new InputFilter[2];
                InputFilter anotherFilter3 = (source, start, end, dest, dstart, dend) ->
                {
                    StringBuilder builder = new StringBuilder();
                    for (int i = start; i < end; i++)
                        builder.append(source.charAt(i));
                    String checkedString = builder.toString();
                    return (checkedString.toUpperCase(Locale.getDefault()));
                };
                newFilter3[1] = anotherFilter3;
                // Two characters cover the update-interval limit of 30 checked on Save.
                newFilter3[0] = new InputFilter.LengthFilter(2);
                inputValue.setFilters(newFilter3);
                break;
        }
        // The EditText is the whole dialog body; the title comes from the custom layout set above.
        alert_add.setView(inputValue);
        // нажатие на кнопку " Отмена"
        alert_add.setNegativeButton(requireActivity().getApplicationContext().getString(R.string.dialog_cancel), (dialog, whichButton) ->
        {
            // Cancel posts the IndTemp snapshot back to the field for this task code, undoing any
            // change shown since the dialog opened.
            switch (codeTask)
            {
                case Constants.WRITE_IND_CONTRAST_ID:
                    indmodel.IndContrast.postValue(indmodel.IndTemp.getValue());
                    break;
                case Constants.WRITE_IND_TIME_WORK_ID:
                    indmodel.IndTimeWork.postValue(indmodel.IndTemp.getValue());
                    break;
                case Constants.WRITE_IND_TIME_UPDATE_ID:
                    indmodel.IndTimeUpdate.postValue(indmodel.IndTemp.getValue());
                    break;
                default:
                    break;
            }
        });
        // нажатие  на кнопку записи данных в индикатор
        alert_add.setPositiveButton(requireActivity().getApplicationContext().getString(R.string.dialog_save), (dialog, whichButton) ->
        {
            // читаем вводимые данные и удаляем пробелы
            String dataToWrite = inputValue.getText().toString().replace(" ", "");
            String[] forWriteStr;
            MBRegister reg;
            // Spaces were stripped from the entry before this point. Each case first checks that
            // the text is a whole number from 0 to 65535, then checks the field's own upper limit
            // before writing.
            switch (codeTask)
            {
                case Constants.WRITE_IND_CONTRAST_ID:
                    // The register is looked up by the key passed in, not by the task code.
                    reg = HashHelper.getRegisterByID(id);
                    // проверка вводимой строки на корректность
                    if (fillInRegisterStringsValues(dataToWrite, 2) != null)
                    {
                        // The first call already ran the check and showed any error toast; this
                        // second call on the same valid text returns the same one-element array
                        // without a toast.
                        forWriteStr = fillInRegisterStringsValues(dataToWrite, 2);
                        assert forWriteStr != null;
                        // The pending value is set before the upper-limit check, so a refused
                        // entry such as 70 stays in the register until the next setForWrite.
                        reg.setForWrite(forWriteStr[0]);	// значение для записи
                        // parseInt cannot throw here, because the text already parsed as a number
                        // from 0 to 65535; for example, 70 exceeds 63, so the toast shows and the
                        // snapshot is restored instead of writing.
                        if(Integer.parseInt(dataToWrite) > 63)
                        {
                            Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show();
                            indmodel.IndContrast.postValue(indmodel.IndTemp.getValue());
                        }
                        else
                            ind_read_or_write_value_wrapper(Constants.WRITE_IND_CONTRAST_ID);
                    }
                    break;
                case Constants.WRITE_IND_TIME_WORK_ID:
                    reg = HashHelper.getRegisterByID(id);
                    // проверка вводимой строки на корректность
                    if (fillInRegisterStringsValues(dataToWrite, 2) != null)
                    {
                        forWriteStr = fillInRegisterStringsValues(dataToWrite, 2);
                        assert forWriteStr != null;
                        reg.setForWrite(forWriteStr[0]);	// значение для записи
                        // Working time above 255 is refused the same way; 255 itself is written.
                        if(Integer.parseInt(dataToWrite) > 255)
                        {
                            Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show();
                            indmodel.IndTimeWork.postValue(indmodel.IndTemp.getValue());
                        }
                        else
                            ind_read_or_write_value_wrapper(Constants.WRITE_IND_TIME_WORK_ID);
                    }
                    break;
                case Constants.WRITE_IND_TIME_UPDATE_ID:
                    reg = HashHelper.getRegisterByID(id);
                    // проверка вводимой строки на корректность
                    if (fillInRegisterStringsValues(dataToWrite, 2) != null)
                    {
                        forWriteStr = fillInRegisterStringsValues(dataToWrite, 2);
                        assert forWriteStr != null;
                        reg.setForWrite(forWriteStr[0]);	// значение для записи
                        // An update interval above 30 is refused; for example, 31 shows the error
                        // toast and restores the snapshot.
                        if(Integer.parseInt(dataToWrite) > 30)
                        {
                            Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show();
                            indmodel.IndTimeUpdate.postValue(indmodel.IndTemp.getValue());
                        }
                        else
                            ind_read_or_write_value_wrapper(Constants.WRITE_IND_TIME_UPDATE_ID);
                    }
                    break;
                case Constants.WRITE_IND_DIMENSION_ID:
                    reg = HashHelper.getRegisterByID(id);
                    // проверка вводимой строки на корректность
                    if (fillInRegisterStringsValues(dataToWrite, 2) != null)
                    {
                        forWriteStr = fillInRegisterStringsValues(dataToWrite, 2);
                        assert forWriteStr != null;
                        reg.setForWrite(forWriteStr[0]);	// значение для записи
                        // dimensionState stores the typed text. The dimension write is reached here only through
                        // this dialog, while the dimension long-click uses showAlertDialogSpinner.
                        dimensionState = dataToWrite.toUpperCase(Locale.getDefault());
                        ind_read_or_write_value_wrapper(Constants.WRITE_IND_DIMENSION_ID);
                    }
                    break;
                default:
                    break;
            }
        });
        alert_add.show();
    }
    /**
     * @param checkedString - строка для проверки
     * @param byteCount     - количество байт записи
     * @return возвращает массив числовых данных в виде строк, если проверка пройдена
     */
    public String[] fillInRegisterStringsValues(String checkedString, int byteCount)
    {
        // Sized byteCount / 4, which is 0 for size 2, the only size handled; case 2 replaces it
        // with one slot for the single 16-bit register value.
        String[] value = new String[byteCount / 4];
        // на единственную ячейку выделяем 2 байта
        switch (byteCount)
        {
            case 2:
                value = new String[1];
                // строка на корректность или пустоту
                if (checkedString.isEmpty())
                {
                    // An empty entry, including one made only of spaces before they were stripped,
                    // is refused with its own toast and null.
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string_empty, Toast.LENGTH_LONG).show(); // здесь контекст
                    return null;
                }
                try
                {
                    // Non-numeric text such as "1a", or a number too long for a long, throws here
                    // and lands in the catch below, which returns null.
                    long temp = Long.parseLong(checkedString);
                    // работа с целочисленным значением
                    if (temp > 65535 || temp < 0)
                    {
                        // This is the unsigned 16-bit range, so 65536 or any negative number is
                        // refused.
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show(); // здесь контекст
                        return null;
                    }
                    else
                    {
                        // Stored in canonical decimal form, so "007" becomes "7".
                        value[0] = Long.toString(temp);
                        break;
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.dialog_wrong_string, Toast.LENGTH_LONG).show(); // здесь контекст
                    return null;
                }
            // Any other byteCount falls through and returns the array of byteCount / 4 null
            // entries unchanged.
            default: break;
        }
        return value;
    }
    /**
     * Парсинг значения байта неисправностей
     */
    public void IndObserverHandler(int value)
    {
        // Splits the byte into bits 0 to 7 and checks or unchecks the matching box for each; for
        // example, 0x05 checks Q and V_minus and clears the other six.
        for(int i = 0; i < 8; i++)
            arrayDataView[i] = getBit(i, value);
        for(int i = 0; i < 8; i++)
        {
            // Every box is set from its bit, so a box the user changed is overwritten by the next
            // value posted to malfunctions.
            if(arrayDataView[i] == 1)
            {
                switch (i)
                {
                    case 0:
                        ((CheckBox)page.findViewById(R.id.Q)).setChecked(true);
                        break;
                    case 1:
                        ((CheckBox)page.findViewById(R.id.V_plus)).setChecked(true);
                        break;
                    case 2:
                        ((CheckBox)page.findViewById(R.id.V_minus)).setChecked(true);
                        break;
                    case 3:
                        ((CheckBox)page.findViewById(R.id.flNS)).setChecked(true);
                        break;
                    case 4:
                        ((CheckBox)page.findViewById(R.id.Time)).setChecked(true);
                        break;
                    case 5:
                        ((CheckBox)page.findViewById(R.id.Calibr)).setChecked(true);
                        break;
                    case 6:
                        ((CheckBox)page.findViewById(R.id.DataSoftware)).setChecked(true);
                        break;
                    case 7:
                        ((CheckBox)page.findViewById(R.id.DataTime)).setChecked(true);
                        break;
                    default: break;
                }
            }
            else
            {
                switch (i)
                {
                    case 0:
                        ((CheckBox)page.findViewById(R.id.Q)).setChecked(false);
                        break;
                    case 1:
                        ((CheckBox)page.findViewById(R.id.V_plus)).setChecked(false);
                        break;
                    case 2:
                        ((CheckBox)page.findViewById(R.id.V_minus)).setChecked(false);
                        break;
                    case 3:
                        ((CheckBox)page.findViewById(R.id.flNS)).setChecked(false);
                        break;
                    case 4:
                        ((CheckBox)page.findViewById(R.id.Time)).setChecked(false);
                        break;
                    case 5:
                        ((CheckBox)page.findViewById(R.id.Calibr)).setChecked(false);
                        break;
                    case 6:
                        ((CheckBox)page.findViewById(R.id.DataSoftware)).setChecked(false);
                        break;
                    case 7:
                        ((CheckBox)page.findViewById(R.id.DataTime)).setChecked(false);
                        break;
                    default: break;
                }
            }
        }
    }
    /**
     * @param k - позиция бита в числе
     * Устанавливает в 0 k-й бит в n, используется для снятия значения с битового чек-бокса
     */
    public static int clearBit(int k, int n)
    {
        // The mask has every bit set except bit k: clearBit(2, 7) masks 7 with ...11111011 and
        // returns 3.
        int mask = ~(1 << k);
        return (n & mask);
    }
    /**
     * @param k - позиция бита в числе
     * @param n - исходное число
     * @return Получение значения k-го бита в числе n
     */
    public static int getBit(int k, int n)
    {
        // Shifts bit k down to position 0 and keeps only that bit: getBit(2, 5) gives 5 >> 2 = 1,
        // then 1 & 1 = 1.
        return ((n >> k) & 1);
    }
    /**
     * @param k - позиция бита в числе
     * установка в 1 k бита в n, используется для выставления значения битового чек-бокса
     */
    public static int setBit(int k, int n)
    {
        // ORs in the single bit k: setBit(4, 1) returns 1 | 16 = 17.
        int mask = (1 << k);
        return (n | mask);
    }
}
