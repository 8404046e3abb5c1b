/*
 * Lets the user pick the hourly, daily or monthly archive, read it from the NFC tag on a
 * background thread, browse it as a date list, open one record, and export the read records to a
 * file they choose. The read button calls read_archive_wrapper, which runs read_archive on a
 * one-thread executor; that method fetches raw bytes through M24LR64 and hands them to the model
 * to parse. The model's recordList LiveData is observed here and copied into items, which backs
 * listAdapter. The static MainActivity.isNfcExecuting flag keeps two NFC tasks from running at
 * once. Export goes from the format dialog to createFile, then to the launcher callback, which
 * calls Export.
 */
package fragments;

import adapters.CustomListAdapter;
import adapters.CustomRecordAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import files.Export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ArchiveModel;

import nfc.M24LR64;

import utils.Constants;

public class ArchivesFragment extends Fragment {

    /**
     * Created in onCreate rather than onCreateView, so read results outlive a rebuilt view;
     * recordListValues starts empty because setRecord and read_archive both index or clear it.
     */
    public ArchiveModel amodel;
    /**
     * True while the list shows listAdapter's date rows, false while it shows one record through
     * CustomRecordAdapter; the click listener uses it to decide what a tap means.
     */
    private boolean isDateList = true;
    /**
     * Task code for the next read, set by the spinner. The export button also switches on it to
     * pick the filename prefix.
     */
    private int readArchiveRequest = Constants.READ_HOUR_ARCHIVE;
    private ListView lvArchiveRecordList;
    /**
     * Shared by reference with listAdapter, so the observer refills it in place instead of
     * replacing it.
     */
    private final ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private CustomListAdapter listAdapter;
    private Context ctx;
    /**
     * Posts Toasts to the main looper, because read_archive runs on an executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Sent as the "task" extra and also used as the default when the callback reads the "result"
     * extra, so a result with no such extra still passes the check.
     */
    private static final int WRITE_REQUEST_CODE = 111;
    public String filename;
    /**
     * 0 selects AST and 1 selects CSV. A dialog button sets it before createFile, and the export
     * callback reads it again when the document comes back.
     */
    private static int astOrCSV;
    public static int archiveType;
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Stores sectionNumber in the fragment arguments under ARG_SECTION_NUMBER.
     */
    public static ArchivesFragment newInstance(int sectionNumber) {
        ArchivesFragment fragment = new ArchivesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        amodel = new ArchiveModel();
        amodel.recordListValues = new ArrayList<>();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {

        ctx = ContextHelper.getAppContext();
        final View view = inflater.inflate(R.layout.archives_fragment, container, false);

        // The order of this string array must match the spinner's switch cases, 0 to 2.
        final String[] in = getResources().getStringArray(R.array.record_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.drop_list_item, in);
        Spinner spinner = view.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Spinner positions 0, 1 and 2 map to the hour, day and month archive task codes and
                // archive types. The export switch relies on the same task codes.
                switch(position) {
                    case 0:
                        readArchiveRequest = Constants.READ_HOUR_ARCHIVE;
                        archiveType = Constants.HOURTYPE;
                        // Once at least one read has been requested, changing the archive type
                        // clears the shown records and resets readCount to 0. Export stays blocked
                        // until a new read is requested. postValue applies the reset
                        // asynchronously on the main thread.
                        if(amodel.readCount.getValue() >= 1) {
                            amodel.updateRecordList(null);
                            listAdapter.notifyDataSetChanged();
                            amodel.readCount.postValue(0);
                        }
                        break;
                    case 1:
                        readArchiveRequest = Constants.READ_DAY_ARCHIVE;
                        archiveType = Constants.DAYTYPE;
                        if(amodel.readCount.getValue() >= 1) {
                            amodel.updateRecordList(null);
                            listAdapter.notifyDataSetChanged();
                            amodel.readCount.postValue(0);
                        }
                        break;
                    case 2:
                        readArchiveRequest = Constants.READ_MONTH_ARCHIVE;
                        archiveType = Constants.MONTHTYPE;
                        if(amodel.readCount.getValue() >= 1) {
                            amodel.updateRecordList(null);
                            listAdapter.notifyDataSetChanged();
                            amodel.readCount.postValue(0);
                        }
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        listAdapter = new CustomListAdapter(ctx, items);
        lvArchiveRecordList = view.findViewById(R.id.listView);
        lvArchiveRecordList.setAdapter(listAdapter);

        // In date mode, row n opens recordListValues.get(n), so date rows must line up with
        // recordListValues. In record mode, only row 0 returns to the date list.
        lvArchiveRecordList.setOnItemClickListener((a2, v2, position, id) -> {
            if(isDateList) {
                setRecord(position);
            } else if(position == 0) {
                setDateList();
                for(HashMap<String, Object> item : Objects.requireNonNull(amodel.recordList.getValue())) {
                    Log.d("ARRAY_IN", "caption: " + item.get("caption"));
                }
            }

            Log.d("TASKSERVICE", "recordListValues: " + amodel.recordListValues.size());
        });

        Button button_read = view.findViewById(R.id.button_readArchive);
        button_read.setOnClickListener(v -> {

            // Only the flag is reset here; the adapter itself changes only in setRecord and
            // setDateList.
            isDateList = true;

            // The old records are cleared before a new read so that stale rows don't stay on
            // screen.
            amodel.updateRecordList(null);
            amodel.recordListValues.clear();
            listAdapter.notifyDataSetChanged();

            read_archive_wrapper(readArchiveRequest);
            // readCount goes up as soon as a read is requested, whether the background read later
            // succeeds or the wrapper declines because another NFC task is running. Export only
            // checks for a value of at least 1.
            amodel.readCount.postValue(amodel.readCount.getValue() + 1);
        });

        Button button_export = view.findViewById(R.id.button_export_array);
        button_export.setOnClickListener(v -> {
            if(amodel.readCount.getValue() >= 1) {

                // show() returns at once, and a button can only be tapped after this listener
                // returns, so filename is already set when createFile runs.
                messageDialog(getActivity(),
                        getString(R.string.please_select_archive_type),
                        getString(R.string.ast_or_csv));

                Calendar now = Calendar.getInstance();
                filename = "";
                String timeStamp;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                // The name is the device serial, an underscore, then the current local time as
                // year, month, day, hour, minute and second joined by underscores.
                timeStamp = MainActivity.admodel.deviceSerialNumber.getValue() + "_" + sdf.format(now.getTime());

                // A task code other than the three archive codes leaves filename empty.
                switch (readArchiveRequest) {
                    case Constants.READ_HOUR_ARCHIVE:
                        filename = getString(R.string.hourly_archive_rec) + timeStamp;
                        break;
                    case Constants.READ_DAY_ARCHIVE:
                        filename = getString(R.string.daily_archive_rec) + timeStamp;
                        break;
                    case Constants.READ_MONTH_ARCHIVE:
                        filename = getString(R.string.monthly_archive_rec) + timeStamp;
                        break;
                }
            }
            else Toast.makeText(ctx, R.string.archive_was_not_saved, Toast.LENGTH_SHORT).show();
        });

        // The LiveData is typed as a raw ArrayList, so the cast to a list of maps is unchecked.
        final Observer<ArrayList> archiveObs = list -> {
            items.clear();
            items.addAll((ArrayList<HashMap<String, Object>>) list);
            listAdapter.notifyDataSetChanged();
        };
        amodel.recordList.observe(getViewLifecycleOwner(), archiveObs);

        // Registration happens while the view is created, before the fragment is started, as the
        // Activity Result API requires.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    if (result.getData() != null) {
                        int task = result.getData().getIntExtra("result", WRITE_REQUEST_CODE);
                        if(task == WRITE_REQUEST_CODE) {
                            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                                // Writes recordListValues to the URI the user picked, using the
                                // format stored in astOrCSV.
                                Export.exportToCsvOrAST(amodel.recordListValues, ctx, filename, astOrCSV, result.getData().getData());
                            }
                        }
                    }

                });

        return view;
    }


    /**
     * Opens the system create-document picker with a suggested name of filename plus ".ast" or
     * ".csv". Any other astOrCSV value sets no suggested title.
     */
    private void createFile() {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        switch (astOrCSV) {
            case 0:
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TITLE, filename + ".ast");
                break;
            case 1:
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TITLE, filename + ".csv");
                break;
        }

        intent.putExtra("task", WRITE_REQUEST_CODE);
        launcher.launch(intent);
    }


    private void setRecord(int position) {

        // Swaps the list to a per-record adapter for recordListValues.get(position); listAdapter
        // and items stay untouched so the date list can be restored.
        CustomRecordAdapter adapter = new CustomRecordAdapter(ctx, amodel.recordListValues.get(position));
        lvArchiveRecordList.setAdapter(adapter);
        isDateList = false;
    }

    private void setDateList() {
        // Reattaches the shared listAdapter, whose items still hold the last date list.
        lvArchiveRecordList.setAdapter(listAdapter);
        isDateList = true;
    }

    /**
     * The positive button picks AST (0), the negative button picks CSV (1), and both go on to
     * createFile; the neutral button only shows a cancel Toast.
     */
    public void messageDialog(Activity activity, String title, String body) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setPositiveButton(getString(R.string.ast), (dialog, which) -> {
            astOrCSV = 0;
            createFile();
        });

        alert.setNegativeButton(getString(R.string.csv), (dialog, which) -> {
            astOrCSV = 1;
            createFile();
        });

        alert.setNeutralButton(getString(R.string.cancel), (dialog, which) -> showMessage(getString(R.string.canceled)));
        alert.show();
    }

    private void showMessage(final String message) {

        final int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(ctx.getApplicationContext(), message, duration);
        toast.show();
    }

    /**
     * Called from the read button on the main thread. It checks isNfcExecuting, then sets it, and
     * read_archive clears it again on both its error and success paths. Each call makes its own
     * single-thread executor; shutdown lets the submitted task finish and then frees the thread.
     */
    public void read_archive_wrapper(int currentTaskCode) {

        if(MainActivity.isNfcExecuting) {
            mainHandler.post(()->Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_already_running, Toast.LENGTH_SHORT).show());
        } else {
            mainHandler.post(()->Toast.makeText(ContextHelper.getAppContext(), R.string.reading_start, Toast.LENGTH_LONG).show());
            MainActivity.isNfcExecuting = true;
            try {

                // The task code is stored in the model so that read_archive, on the worker thread,
                // reads the archive the user selected.
                amodel.currentTaskCode = currentTaskCode;
                amodel.updateRecordList(null);
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.submit(this::read_archive);
                executor.shutdown();

            } catch (Exception ex) {
            }
        }

    }


    /**
     * Returns true only when the model's LastTagId equals MainActivity.TagId and nfcVTag reports
     * connected. Otherwise it shows a "tag lost" Toast if a connection existed before, or "no
     * connection" if not, and returns false. An exception from isConnected counts as a lost tag.
     * It calls Toast directly, so it must run on the main thread.
     */
    public boolean CheckConnectionBeforeRead() {
        if(MainActivity.admodel.LastTagId == MainActivity.TagId) {
            try {
                if(!MainActivity.nfcVTag.isConnected()) {
                    if(MainActivity.wasConnected) {
                        Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ContextHelper.getAppContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            } catch (Exception e) {
                Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            if(MainActivity.wasConnected) {
                Toast.makeText(ContextHelper.getAppContext(), R.string.nfc_tag_not_in_field_or_lost, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ContextHelper.getAppContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on the executor thread and clears the model's four collections before reading.
     */
    public void read_archive() {

        amodel.updateRecordList(null);
        amodel.recordListValues.clear();
        amodel.archiveRecordListValues.clear();
        amodel.list.clear();
        NfcV nfcvTag = MainActivity.getNfcvTag();

        byte[] data = new byte[0];
        Log.d("TASKSERVICE", "read array");
        try {
            // The archive is read with an empty data array and the stored task code, then parsed
            // into the model.
            byte[] in_array = M24LR64.getArchiveRecord(nfcvTag, data, amodel.currentTaskCode);
            amodel.parseArchiveRecord(in_array, amodel.currentTaskCode);

        } catch (Exception e) {
            // On any read or parse failure, the busy flag is released and an error Toast is
            // posted; archWasRead is not set.
            MainActivity.isNfcExecuting = false;
            mainHandler.post(()->Toast.makeText(ContextHelper.getAppContext(), R.string.ky_task_completed_with_error, Toast.LENGTH_SHORT).show());
            return;
        }

        Log.d("TASKSERVICE", "recordList: " + Objects.requireNonNull(amodel.recordList.getValue()).size());
        // archWasRead is set before the busy flag is cleared, so another task can only start after
        // the result has been marked as read.
        amodel.archWasRead = true;
        MainActivity.isNfcExecuting = false;
    }


}
