/*
 * Inflates the device-information screen and binds each text row to a string LiveData on
 * MainActivity.admodel, so a row refreshes whenever a value is posted to it. The static
 * parceMessage splits a multi-line device reply on CRLF, takes fields by fixed line index and
 * marker text, and posts them to the model. It also collapses or shows the pulse-output rows
 * through the static rootView, so it must run only after onCreateView has inflated the view.
 * getMode and getOut turn raw keywords into localized labels.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import utils.Utility;

/**
 * Fragment showing the device information.
 */
public class AboutDeviceFragment extends Fragment
{

    /**
     * Key under which newInstance stores the section number; nothing here reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static so the static parceMessage can reach the views; it holds the view from the latest
     * onCreateView and is null before the first one.
     */
    private static View rootView;
    /**
     * Serial number from the previous parse; the initial 0 counts as none seen yet.
     */
    public static int lastSerialNumber;
    /**
     * Set by parceMessage: true only when the serial changes from a known non-zero one. Example: 0
     * then 1234 gives false, 1234 then 5678 gives true, 5678 again gives false.
     */
    public static boolean TagFlag;


    public AboutDeviceFragment()
    {
    }

    /**
     * The section number goes into the arguments bundle rather than a field, so the Fragment
     * framework keeps it when it recreates the fragment.
     */
    public static AboutDeviceFragment newInstance(int sectionNumber)
    {
        AboutDeviceFragment fragment = new AboutDeviceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.about_device_fragment, container, false);

        if (rootView != null)
        {
            TextView devname = rootView.findViewById(R.id.device_name);
            TextView devfcs = rootView.findViewById(R.id.device_dcs);
            TextView devnumber = rootView.findViewById(R.id.device_number);
            TextView devdiametr = rootView.findViewById(R.id.device_diametr);
            TextView devmode = rootView.findViewById(R.id.device_mode);
            TextView k0p = rootView.findViewById(R.id.k0p);
            TextView k0m = rootView.findViewById(R.id.k0m);
            TextView p0p = rootView.findViewById(R.id.p0p);
            TextView p0m = rootView.findViewById(R.id.p0m);
            TextView devkp1 = rootView.findViewById(R.id.device_kp1);
            TextView devkp2 = rootView.findViewById(R.id.device_kp2);
            TextView dout1 = rootView.findViewById(R.id.dout1);
            TextView dout2 = rootView.findViewById(R.id.dout2);

            // Each observer is tied to the view lifecycle owner, so updates stop when the view is
            // destroyed and the previous view's observers are not kept.
            final Observer<String> observer1 = devname::setText;
            MainActivity.admodel.deviceFirmwareVersion.observe(getViewLifecycleOwner(), observer1);

            final Observer<String> observer2 = devfcs::setText;
            MainActivity.admodel.deviceCheckSum.observe(getViewLifecycleOwner(), observer2);

            final Observer<String> observer3 = devnumber::setText;
            MainActivity.admodel.deviceSerialNumber.observe(getViewLifecycleOwner(), observer3);

            final Observer<String> observer4 = devdiametr::setText;
            MainActivity.admodel.deviceDn.observe(getViewLifecycleOwner(), observer4);

            final Observer<String> observer5 = devmode::setText;
            MainActivity.admodel.deviceMode.observe(getViewLifecycleOwner(), observer5);

            final Observer<String> observer6 = k0p::setText;
            MainActivity.admodel.deviceK1.observe(getViewLifecycleOwner(), observer6);

            // The row with id k0m shows deviceP1 and, below, p0p shows deviceK2, so layout ids and
            // model names do not pair by name.
            final Observer<String> observer7 = k0m::setText;
            MainActivity.admodel.deviceP1.observe(getViewLifecycleOwner(), observer7);

            final Observer<String> observer8 = p0p::setText;
            MainActivity.admodel.deviceK2.observe(getViewLifecycleOwner(), observer8);

            final Observer<String> observer9 = p0m::setText;
            MainActivity.admodel.deviceP2.observe(getViewLifecycleOwner(), observer9);

            // devkp1 and devkp2 show the output-mode labels, while dout1 and dout2 show the KP
            // coefficients.
            final Observer<String> observer10 = devkp1::setText;
            MainActivity.admodel.deviceOutput1.observe(getViewLifecycleOwner(), observer10);

            final Observer<String> observer11 = devkp2::setText;
            MainActivity.admodel.deviceOutput2.observe(getViewLifecycleOwner(), observer11);

            final Observer<String> observer12 = dout1::setText;
            MainActivity.admodel.deviceKP1.observe(getViewLifecycleOwner(), observer12);

            final Observer<String> observer13 = dout2::setText;
            MainActivity.admodel.deviceKP2.observe(getViewLifecycleOwner(), observer13);

        }
        return rootView;
    }

    /**
     * Expected lines after the CRLF split: 0 name and version, 1 "FCS: ", 2 "SN n,DNd", 3 "Mode:
     * ", 4 K1 and P1, 5 K2 and P2, 6 DOUT1, 7 KP1, 8 DOUT2, 9 KP2. A missing line or marker throws
     * an index exception, which the catch turns into an IOException.
     */
    public static void parceMessage(String message, int ver, Context context) throws IOException //парсинг полученных строк
    {
        try
        {
            // rootView must already be inflated; if it is null, the resulting NullPointerException
            // also ends as the parsing IOException.
            TextView kp1char = rootView.findViewById(R.id.KP1Char);
            TextView kp2char = rootView.findViewById(R.id.KP2Char);
            TextView ppm1 = rootView.findViewById(R.id.ppm1);
            TextView ppm2 = rootView.findViewById(R.id.ppm2);
            TextView dout2 = rootView.findViewById(R.id.dout2);
            TextView dout1 = rootView.findViewById(R.id.dout1);

            String delimiter = "\r\n";
            String[] subStr;
            subStr = Pattern.compile(delimiter).split(message);
            subStr[0] = Utility.findAndReplace("en", subStr[0], " "); //заменяем "en" на пробел
            // The name is everything after the first six characters; it is posted before the
            // version check, so it is set even for an unsupported device.
            String field = subStr[0].substring(6); //название прибора
            MainActivity.admodel.devNameForAST.postValue(field);

            String prgVersion = "";
            // ver picks where the version sits. For 0 it is characters 6 to 13 and the text after
            // them is shown; for 1 it is characters 1 to 8 and the whole line is shown. Any other
            // ver leaves prgVersion empty, so the check below rejects it.
            switch (ver)
            {
                case 0:
                {
                    prgVersion = subStr[0].substring(6, 14);
                    final String ret = context.getString(R.string.takeoff_active) + subStr[0].substring(6);
                    MainActivity.admodel.deviceFirmwareVersion.postValue(ret);
                    break;
                }
                case 1:
                {
                    prgVersion = subStr[0].substring(1, 9);
                    final String ret = context.getString(R.string.takeoff_active) + subStr[0];
                    MainActivity.admodel.deviceFirmwareVersion.postValue(ret);
                    break;
                }
            }

            // Only the exact text "78.00.20" continues. Otherwise a toast is shown and the method
            // returns, so the name and firmware stay posted while the remaining fields keep their
            // earlier values.
            if (prgVersion.equals("78.00.20"))  //поддерживаемая версия ПО
            {

            }
            else
            {
                String ret = context.getString(R.string.device_not_supported_or_wrong_version);
                Toast.makeText(context, ret, Toast.LENGTH_LONG).show();
                return;
            }

            String[] parts;

            delimiter = "FCS: ";
            // parts[1] is the text after "FCS: "; if the marker is absent, parts has one element
            // and the access throws.
            parts = Pattern.compile(delimiter).split(subStr[1]);
            field = parts[1]; // получаем строку c контрольной суммой
            MainActivity.admodel.deviceCheckSum.postValue(field);

            delimiter = ",";
            // Example: "SN 1234,DN50" gives serialPart "SN 1234" and dn "DN50".
            parts = Pattern.compile(delimiter).split(subStr[2]);
            String serialPart = parts[0];
            String dn = parts[1];

            delimiter = "SN ";
            parts = Pattern.compile(delimiter).split(serialPart);
            field = parts[1];
            MainActivity.admodel.deviceSerialNumber.postValue(field);
            // The serial is posted as text before parsing; any non-digit, such as a trailing
            // space, makes parseInt throw after the post.
            int serialNumber = Integer.parseInt(field);
            if (lastSerialNumber != serialNumber)
            {
                TagFlag = lastSerialNumber != 0;
                lastSerialNumber = serialNumber;
            }
            else
            {
                TagFlag = false;
            }

            delimiter = "DN";
            // A non-empty match at the start leaves an empty first element, so "DN50" splits to ""
            // and "50".
            parts = Pattern.compile(delimiter).split(dn);
            field = parts[1];
            MainActivity.admodel.deviceDn.postValue(field);

            delimiter = "Mode: ";
            String[] subStr1;
            subStr1 = Pattern.compile(delimiter).split(subStr[3]);
            field = subStr1[1];

            String mode = getMode(field);
            MainActivity.admodel.deviceMode.postValue(mode);

            delimiter = ", ";
            String[] subStr0;
            subStr0 = Pattern.compile(delimiter).split(subStr[4]);
            String[] subStr2;
            subStr2 = Pattern.compile(delimiter).split(subStr[5]);

            delimiter = "K1=";
            parts = Pattern.compile(delimiter).split(subStr0[0]);
            field = parts[1];
            MainActivity.admodel.deviceK1.postValue(field);

            delimiter = "P1=";
            parts = Pattern.compile(delimiter).split(subStr0[1]);
            field = parts[1];
            MainActivity.admodel.deviceP1.postValue(field);

            delimiter = "K2=";
            parts = Pattern.compile(delimiter).split(subStr2[0]);
            field = parts[1];
            MainActivity.admodel.deviceK2.postValue(field);

            delimiter = "P2=";
            parts = Pattern.compile(delimiter).split(subStr2[1]);
            field = parts[1];
            MainActivity.admodel.deviceP2.postValue(field);

            delimiter = "DOUT1: ";
            parts = Pattern.compile(delimiter).split(subStr[6]);
            field = parts[1];
            // The localized label from getOut, not the raw device text, is both posted and used by
            // the switch below.
            field = getOut(field);
            MainActivity.admodel.deviceOutput1.postValue(field);

            // Matches on the localized text returned by getOut, so the Russian literals and the
            // capitalized "Logic"/"Pulse"/"Frequency" must equal the string resources. A value
            // that matches no case leaves the row heights as they were. The DOUT2 block below
            // matches the same labels.
            switch (field)
            {
                case "\u043E\u0442\u043A\u043B."://отключено
                case "Logic":
                case "off":
                case "\u041B\u043E\u0433\u0438\u0447\u0435\u0441\u043A\u0438\u0439":  //логический
                {
                    // A height of 0 collapses these three rows when the output has no pulse
                    // coefficient to show.
                    kp1char.getLayoutParams().height = 0;
                    dout1.getLayoutParams().height = 0;
                    ppm1.getLayoutParams().height = 0;
                    break;
                }
                case "\u0418\u043C\u043F\u0443\u043B\u044C\u0441\u043D\u044B\u0439": //импульсный
                case "Pulse":
                case "\u0427\u0430\u0441\u0442\u043E\u0442\u043D\u044B\u0439": //частотный
                case "Frequency":
                {
                    // WRAP_CONTENT restores the rows' height, so a later message can show rows
                    // that an earlier one collapsed.
                    kp1char.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    dout1.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    ppm1.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    break;
                }
            }
            delimiter = "DOUT2: ";
            parts = Pattern.compile(delimiter).split(subStr[8]);
            field = parts[1];
            field = getOut(field);
            MainActivity.admodel.deviceOutput2.postValue(field);

            switch (field)
            {
                case "\u043E\u0442\u043A\u043B."://отключено
                case "Logic":
                case "off":
                case "\u041B\u043E\u0433\u0438\u0447\u0435\u0441\u043A\u0438\u0439":  // логический
                {
                    kp2char.getLayoutParams().height = 0;
                    dout2.getLayoutParams().height = 0;
                    ppm2.getLayoutParams().height = 0;
                    break;
                }
                case "\u0418\u043C\u043F\u0443\u043B\u044C\u0441\u043D\u044B\u0439": //импульсный
                case "Pulse":
                case "\u0427\u0430\u0441\u0442\u043E\u0442\u043D\u044B\u0439": //частотный
                case "Frequency":
                {
                    kp2char.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    dout2.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    ppm2.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    break;
                }
            }

            delimiter = "KP1=";
            parts = Pattern.compile(delimiter).split(subStr[7]);
            field = parts[1];
            // Strips the " p/m3" unit suffix from the KP1 value.
            field = Utility.findAndReplace(" p/m3", field, "");
            MainActivity.admodel.deviceKP1.postValue(field);

            delimiter = "KP2=";
            parts = Pattern.compile(delimiter).split(subStr[9]);
            field = parts[1];
            // KP2 keeps only the text before the first space and then gets one space appended.
            // Example: "500 p/m3" becomes "500 "; text with no space is kept whole before the
            // space is added.
            field = StringUtils.substringBefore(field, " ");
            field += " ";
            MainActivity.admodel.deviceKP2.postValue(field);
        }


        catch (Exception e)
        {
            // Every exception in the block, including index, number-format and null-view errors,
            // becomes one IOException carrying only the localized message; the cause is not
            // attached.
            throw new IOException(context.getString(R.string.error_parsing_error));
        }

    }

    /**
     * Tests SETTING, then WORK, then SERVICE as case-sensitive substrings, and the first hit wins.
     * Example: "WORK" returns the work label; text that matches none is returned unchanged.
     */
    private static String getMode(String field)
    {
        String pat1 = "SETTING";
        String pat2 = "WORK";
        String pat3 = "SERVICE";

        Pattern p = Pattern.compile(pat1);
        Matcher matcher = p.matcher(field);
        boolean b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_setting);
        }
        p = Pattern.compile(pat2);
        matcher = p.matcher(field);
        b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_work);
        }
        p = Pattern.compile(pat3);
        matcher = p.matcher(field);
        b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_service);
        }
        return field;
    }

    /**
     * Same scheme with lowercase keywords tested in the order off, logic, pulse, frequency.
     * Example: "pulse" returns the pulse label, and unmatched text comes back raw, so it hits no
     * case in the row-height switches.
     */
    private static String getOut(String field)
    {
        String pat1 = "off";
        String pat2 = "logic";
        String pat3 = "pulse";
        String pat4 = "frequency";

        Pattern p = Pattern.compile(pat1);
        Matcher matcher = p.matcher(field);
        boolean b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_out_off);
        }
        p = Pattern.compile(pat2);
        matcher = p.matcher(field);
        b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_logic);
        }
        p = Pattern.compile(pat3);
        matcher = p.matcher(field);
        b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_pulse);
        }
        p = Pattern.compile(pat4);
        matcher = p.matcher(field);
        b = matcher.find();
        if (b)
        {
            return ContextHelper.getAppContext().getString(R.string.device_mode_frequency);
        }
        return field;
    }

}
