/*
 * Starts the app. On first creation it fills the static register map from the project file in
 * assets. It then builds a five-page pager that keeps every page alive, shows the device model's
 * connection state in a text view and routes NFC tags to that model. Tags arrive through
 * foreground dispatch, which is enabled in onResume and disabled in onPause. They come back as new
 * intents to this single-top activity and are handed to AboutDeviceViewModel.OnTagDiscovered. The
 * public statics carry the model, context, tag and busy flags to other classes.
 */
package com.example.monitor_ursv_311.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.vzljot.monitorursv311.R;

import files.Files;

import fragments.AboutDeviceFragment;
import fragments.ArchivesFragment;
import fragments.IndicatorFragment;
import fragments.LoRaFragment;
import fragments.MeasuresFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.AboutDeviceViewModel;

/**
 * The start: loads the register map, shows the five screens in one pager and hands every NFC tag
 * to the device model. The statics are the state that the screens, models and nfc classes share.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Reassigned in each onCreate. ViewModelProvider returns the same model across a configuration
     * change, so state kept in the model survives it.
     */
    public static AboutDeviceViewModel admodel;
    public static Context context;
    public static NfcV nfcVTag;
    public static byte[] TagId;
    public static byte[] LastTagId;
    public static boolean isNfcExecuting;
    public static boolean wasConnected;
    public static boolean wasReadIndSettings;
    public static boolean wasReadLoraAdditionalSettings;

    // Register map of the project file; an object's id is its index here (utils.HashHelper)
    private static final List<Object> allObjects = new ArrayList<>();
    private static List<HashMap<String, Object>> projectArray;

    private static final String PROJECT_FILE = "project.xml";
    /**
     * Sets the page order. The getItem switch maps positions 0 to 4 in the same order, and the
     * array length gives both the page count and the offscreen limit, so a new title needs a
     * matching case.
     */
    private static final int[] PAGE_TITLES = {R.string.title_about_device, R.string.title_measures,
            R.string.title_archives, R.string.title_indicator, R.string.title_lora};

    private NfcAdapter nfcAdapter;

    public static List<Object> getAllObjects() {
        return allObjects;
    }

    public static void setProjectArray(List<HashMap<String, Object>> array) {
        projectArray = array;
    }

    public static NfcV getNfcvTag() {
        return nfcVTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        admodel = new ViewModelProvider(this).get(AboutDeviceViewModel.class);
        // The map is static and ids index it, so a re-created activity keeps the first load
        if (allObjects.isEmpty()) {
            try {
                // A failure is only logged and the activity still starts. While the list stays
                // empty, the next onCreate tries the load again.
                Files.readFileFromAssets(PROJECT_FILE, this, 0, allObjects);
            } catch (Exception e) {
                Log.e("MainActivity", "Register map not loaded: " + e);
            }
        }

        setContentView(R.layout.activity_main);

        TextView nfcState = findViewById(R.id.nfc_state);
        // Observed with the activity as lifecycle owner, so updates stop when it is destroyed. A
        // state of 1 means connected, 2 means the tag is out of the field or lost, and any other
        // value means no connection.
        admodel.getIndicatorState().observe(this, state -> {
            if (state == 1) nfcState.setText(R.string.nfc_connected);
            else if (state == 2) nfcState.setText(R.string.nfc_tag_not_in_field_or_lost);
            else nfcState.setText(R.string.no_connection);
        });

        ViewPager pager = findViewById(R.id.pager);
        // Every screen is kept alive: the device-info parser writes into the about-device view.
        pager.setOffscreenPageLimit(PAGE_TITLES.length - 1);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page is resumed. The other
        // kept-alive pages stay started with their views in place.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return AboutDeviceFragment.newInstance(position);
                    case 1: return MeasuresFragment.newInstance(position);
                    case 2: return ArchivesFragment.newInstance(position);
                    case 3: return IndicatorFragment.newInstance(position);
                    // Position 4, the last title, falls to default, and so would any other index.
                    default: return LoRaFragment.newInstance(position);
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });

        // Null on a device without NFC, which is why onResume and onPause check it first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers the dispatched tag to this running activity through onNewIntent
            // instead of stacking a new copy.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The PendingIntent must be mutable so the system can add the tag extras. Null filters
            // and tech lists let every discovered tag through.
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may stay enabled only while the activity is resumed, so it is turned
        // off here to mirror onResume.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying a tag reach the model; other new intents are ignored here.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) admodel.OnTagDiscovered(intent);
    }
}
