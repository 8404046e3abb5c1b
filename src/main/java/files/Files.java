/*
 * Writes exported archive rows to a content URI, either as semicolon-separated windows-1251 text
 * or as a sectioned UTF-8 AST document, saves XML text, and loads XML assets through a SAX
 * handler. The AST path relies on static state: saveASTFile first stores the range bounds in
 * astTimeStart and astTimeFinish. It then walks the rows from the end of the list back, calling
 * astDataConversion. That call sets sameRecordFlag when a row and its neighbour fall in the same
 * period of the archive type held by ArchivesFragment. Each of the three writers reports failures
 * as an IOException with a localized prefix.
 */
package files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import fragments.ArchivesFragment;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import parsers.ParserXML;

import utils.Constants;

public class Files {

    /**
     * Range bounds for the AST header, each a row time cut to the whole hour; they keep the values
     * of the last call that had data rows, and are null before any.
     */
    public static String astTimeStart, astTimeFinish;
    /**
     * Overwritten at the end of each astDataConversion call with the time string it returns.
     */
    public static String forSaveAstDataString = "01.01.1970 00:00:01";

    /**
     * Set or cleared by astDataConversion when it compares a row with the one written after it,
     * and read and cleared by the row loop of saveASTFile.
     */
    public static boolean sameRecordFlag = false;

    /**
     * Each cell is followed by a semicolon, so the row {"1","2,5"} becomes 1;2,5; and a newline; a
     * null cell is written as the text null.
     */
    public static void saveCSVFile(Context context, List<String[]> buff, Uri Path) throws IOException {

        try (OutputStream conFile = ContextHelper.getAppContext().getContentResolver().openOutputStream(Path)) {
            // Text is encoded as windows-1251, unlike the UTF-8 used by the AST and XML writers.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conFile, "windows-1251"));
            for (int i = 0; i < buff.size(); i++) {
                String[] array = buff.get(i);
                for (String s : array) {
                    bw.write(s + ";");
                }
                bw.write('\n');
            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            // Any failure, including a null stream, is rethrown as IOException with a localized
            // prefix; the stream is closed first.
            throw new IOException(context.getString(R.string.write_array_problem) + e.getMessage());
        }
    }


    /**
     * Row 0 of buff is the label row and is never written as data. Rows 1 onward need a time in
     * HH:mm:ss dd.MM.yy form in cell 1, decimal values in cells 2 and 3, a binary flag string in
     * cell 4 and times in cells 5 and 6.
     */
    public static void saveASTFile(Context context, List<String[]> buff, Uri Path) throws IOException {

        // The end bound comes from the last list entry (i == 1) and the start from entry 1 (i ==
        // size - 1). With only the label row the loop does not run, and the bounds keep their
        // earlier values.
        for (int i = 1; i < buff.size(); i++) {
            String[] items = buff.get(buff.size() - i);
            for (int j = 1; j < items.length; j++) {
                if (i == 1) {
                    astTimeFinish = items[1];
                    astTimeFinish = astDataConversionZero(astTimeFinish);
                }
                if (i == buff.size() - 1) {
                    astTimeStart = items[1];
                    astTimeStart = astDataConversionZero(astTimeStart);
                }
            }
        }


        try (OutputStream conFile = ContextHelper.getAppContext().getContentResolver().openOutputStream(Path)) {
            // The device name and serial number go into the settings section as Base64 values
            // built by base64Convertor.
            String base64DevName = base64Convertor(MainActivity.admodel.devNameForAST.getValue());
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conFile, StandardCharsets.UTF_8));
            bw.write("[Header]");
            bw.write('\n');
            bw.write("ProductVersion=4.0.25.1");
            bw.write('\n');
            bw.write("EquipId=5366");
            bw.write('\n');
            bw.write("EquipTypeCode=82");
            bw.write('\n');
            // The table id follows the archive type; for any other type no id is written, which
            // leaves an empty line before Range.
            switch (ArchivesFragment.archiveType) {
                case Constants.HOURTYPE:
                    bw.write("TableParamId=60510");
                    break;
                case Constants.DAYTYPE:
                    bw.write("TableParamId=60511");
                    break;
                case Constants.MONTHTYPE:
                    bw.write("TableParamId=60512");
                    break;
            }

            bw.write('\n');
            // Both bounds are whole hours, so a first row at 14:35:20 gives a Start ending in
            // 14:00:00.
            bw.write("Range=" + "<Range Type=\"Time\" Start=\"" + astTimeStart + "\" End=\"" + astTimeFinish + "\" />");
            bw.write('\n');
            bw.write('\n');
            bw.write("[EquipSettings]");
            bw.write('\n');
            bw.write("<Request EquipId=\"5366\" ParamId=\"60514\" SessionId=\"6\" Result=\"0\"><Value>" + base64DevName + "</Value></Request>");
            bw.write('\n');
            bw.write("<Request EquipId=\"5366\" ParamId=\"60450\" SessionId=\"6\" Result=\"0\"><Value>" + base64Convertor(MainActivity.admodel.deviceSerialNumber.getValue()) + "</Value></Request>");
            bw.write('\n');
            bw.write("<Request EquipId=\"5366\" ParamId=\"60437\" SessionId=\"6\" Result=\"0\"><Value>CTAJLQw=</Value></Request>");
            bw.write('\n');
            bw.write('\n');
            bw.write("[TableHeader]");
            bw.write('\n');
            // Column labels use the same framing as every data cell below: a leading tab and a
            // trailing form feed.
            bw.write("Header=\tTime\f" + "\tVплюс\f" + "\tVминус\f" + "\tНС\f" + "\tTНС\f" + "\tTнар\f");
            bw.write('\n');
            bw.write('\n');
            bw.write("[TableRows]");
            bw.write('\n');


            //запись в файл
            for (int i = 1; i < buff.size(); i++) {
                // Rows go from the end of the list back to index 1, and itemsNext is the row
                // handled next. For index 1 it is the label row, whose time cell does not parse,
                // so astDataConversion returns that row's own time and leaves the flag unchanged.
                String[] items = buff.get(buff.size() - i);
                String[] itemsNext = buff.get(buff.size() - i - 1);

                // A true flag means this row falls in the period of the row written before it, so
                // it is skipped, and the flag is set again when the next row does too; only the
                // first row of each run of same-period records is written.
                if (!sameRecordFlag) {
                    // Cell 0, the running number, is left out of the file.
                    for (int j = 1; j < items.length; j++) {

                        String str = "";
                        //------Date---------------------------------------------------
                        if (j == 1) {
                            // Besides reformatting, this call sets sameRecordFlag, and when both
                            // rows share a period the later of the two times is returned. In an
                            // hourly archive, 10:05:00 followed by 10:40:00 on the same day writes
                            // 10:40:00 with the first row's values, and the second row is skipped.
                            String astDate = astDataConversion(items[j], itemsNext[j]);     //Преобразование даты
                            str = "\t" + astDate + "\f";
                        }
                        //------V плюс, V минус------------------------------------------------
                        else if (j == 2 || j == 3) {
                            // Decimal commas become points, so 12,5 is written as 12.5.
                            str = "\t" + items[j].replace(",", ".") + "\f";
                        }
                        //------Total time----------------------------------------------
                        else if (j == 6) {
                            String totalTime = items[j];                                    //Преобразование времени
                            // Converted to a count of seconds by astDataConversionTotalTime.
                            totalTime = astDataConversionTotalTime(totalTime);
                            str = "\t" + totalTime + "\f";
                        }
                        //------time--------------------------------------------------
                        else if (j == 5) {
                            // Cell 5 gets the same seconds conversion as cell 6.
                            String totalTime = items[j];                                    //Преобразование времени
                            totalTime = astDataConversionTotalTime(totalTime);
                            str = "\t" + totalTime + "\f";
                        }
                        //------MF----------------------------------------------------
                        else if (j == 4) {
                            // The flag cell is a base-2 string, so 101 is written as 5. A
                            // non-binary string throws NumberFormatException, which the catch
                            // below turns into an IOException.
                            int number = Integer.parseInt(items[j], 2);
                            str = "\t" + number + "\f";
                        }
                        //------All Other---------------------------------------------------
                        else {
                            str = "\t" + items[j] + "\f";
                        }

                        bw.write(str);

                    }
                    bw.write('\n');
                }else {
                    // Clearing the flag before the call lets this row's comparison with the next
                    // one decide whether that row is skipped as well.
                    sameRecordFlag = false;
                    astDataConversion(items[1], itemsNext[1]);
                }
            }
            bw.close();
        } catch (
                IOException | NumberFormatException e) {
            // Parse errors from the flag column are reported the same way as write errors.
            throw new IOException(context.getString(R.string.write_array_problem) + e.getMessage());
        }
    }

    public static void saveXML(Context context, String item, Uri saveFileUri) throws IOException {
        // Writes the text unchanged as UTF-8 through the passed context's resolver, while the
        // archive writers use the application context.
        try (OutputStream conFile = context.getContentResolver().openOutputStream(saveFileUri)) {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conFile, StandardCharsets.UTF_8));
            bw.write(item);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            // As with the archive files, the failure goes to the caller with a localized prefix.
            throw new IOException(context.getString(R.string.write_array_problem) + e.getMessage());
        }
    }

    /**
     * Returns a duration in seconds. The input is parsed as HH:mm:ss dd.MM.yy and only its time of
     * day is kept, so 01:02:03 on any date gives 3600 + 120 + 3 = 3723. If parsing fails, the
     * string itself is split on colons, so it must still hold three colon-separated numbers.
     */
    private static String astDataConversionTotalTime(String time) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(time);
            dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            if (date != null) {
                time = dateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String[] strings = time.split(":");
        int hour = Integer.parseInt(strings[0]);
        int min = Integer.parseInt(strings[1]);
        int sec = Integer.parseInt(strings[2]);
        return Integer.toString(3600 * hour + min * 60 + sec);
    }


    /**
     * Cuts a HH:mm:ss dd.MM.yy time to the start of its hour and puts the date first with a
     * four-digit year, so 14:35:20 becomes 14:00:00 after the date. A string that does not parse
     * is returned as given.
     */
    private static String astDataConversionZero(String timeStart) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(timeStart);
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:00:00", Locale.getDefault());
            if (date != null) {
                timeStart = dateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStart;
    }

    /**
     * Reformats time as dd.MM.yyyy HH:mm:ss and compares it with timeNext for the archive period.
     * Hourly archives match on hour, day, month and year, daily ones on day, month and year, and
     * monthly ones on month and year. A match sets sameRecordFlag and returns the later of the two
     * times, a mismatch clears it, and an unknown archive type leaves it as it was.
     */
    private static String astDataConversion(String time, String timeNext) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
        Date date = null;
        Date dateNext = null;

        try {
            date = dateFormat.parse(time);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            if (date != null) {
                time = outputFormat.format(date);
            }

            dateNext = dateFormat.parse(timeNext);
            if (dateNext != null) {
                timeNext = outputFormat.format(dateNext);
            }


            SimpleDateFormat dateFormatHH = new SimpleDateFormat("HH", Locale.getDefault());
            SimpleDateFormat dateFormatDD = new SimpleDateFormat("dd", Locale.getDefault());
            SimpleDateFormat dateFormatMM = new SimpleDateFormat("MM", Locale.getDefault());
            SimpleDateFormat dateFormatYYYY = new SimpleDateFormat("yyyy", Locale.getDefault());

            // Each field is read back through its own format and parsed to an int, so periods are
            // compared as numbers.
            int hours = Integer.parseInt(dateFormatHH.format(date));
            int date1 = Integer.parseInt(dateFormatDD.format(date));
            int months = Integer.parseInt(dateFormatMM.format(date));
            int years = Integer.parseInt(dateFormatYYYY.format(date));

            int hoursNext = Integer.parseInt(dateFormatHH.format(dateNext));
            int date1Next = Integer.parseInt(dateFormatDD.format(dateNext));
            int monthsNext = Integer.parseInt(dateFormatMM.format(dateNext));
            int yearsNext = Integer.parseInt(dateFormatYYYY.format(dateNext));


            switch (ArchivesFragment.archiveType) {
                case Constants.HOURTYPE:
                    //-----Archive hours-----------------------------
                    if (hoursNext == hours && date1Next == date1 && months == monthsNext && years == yearsNext) {
                        sameRecordFlag = true;
                        if(dateNext != null && date != null){
                            if(dateNext.getTime() > date.getTime()) time = timeNext;
                        }
                    }
                    else sameRecordFlag = false;
                    break;

                case Constants.DAYTYPE:
                    //-----Archive days-----------------------------
                    if (monthsNext == months && date1Next == date1 && years == yearsNext) {
                        sameRecordFlag = true;
                        if(dateNext != null && date != null)
                            if(dateNext.getTime() > date.getTime()) time = timeNext;
                    }
                    else sameRecordFlag = false;
                    break;

                case Constants.MONTHTYPE:
                    //-----Archive months-----------------------------
                    if (monthsNext == months && years == yearsNext) {
                        sameRecordFlag = true;
                        if(dateNext != null && date != null){
                            if(dateNext.getTime() > date.getTime()) time = timeNext;
                        }
                    }
                    else sameRecordFlag = false;
                    break;
            }

        } catch (ParseException e) {
            // On a parse failure the flag is untouched and time is returned as far as it got:
            // formatted when only timeNext failed, raw when time itself failed.
            e.printStackTrace();
        }



        forSaveAstDataString = time;

        return time;
    }


    /**
     * Removes carriage returns, spaces and line feeds, then wraps the value as a tab, the text, a
     * tab, a dash and a form feed. The UTF-8 bytes are encoded as a single Base64 line, so AB C is
     * encoded from the text \tABC\t-\f.
     */
    private static String base64Convertor(String Display) {
        String DisplaySpecial = "\t" + Display.replace("\r", "").replace(" ", "").replace("\n", "") + "\t-\f";
        byte[] data = DisplaySpecial.getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64;

    }


    /**
     * Parses an asset file with a namespace-aware SAX parser and the ParserXML handler. Only
     * command 0 yields a result: it returns the handler's groups, replaces the contents of
     * readFileVolume with all parsed objects and hands the groups to MainActivity. Any other
     * command, a missing file, a read error or a SAXException while parsing gives null after
     * logging, while errors creating the parser are thrown to the caller.
     */
    public static List<HashMap<String, Object>> readFileFromAssets(String FileName, Context context, int command, List<Object> readFileVolume) throws ParserConfigurationException, SAXException {
        List<HashMap<String, Object>> projectArray = null;

        SAXParserFactory factory;
        SAXParser parser;
        ParserXML parserXML;
        InputStream inputStream;

        try {
            factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            parserXML = new ParserXML();
            inputStream = context.getAssets().open(FileName);
            try {
                parser.parse(inputStream, parserXML);

                if (command == 0) {
                    projectArray = parserXML.getResultGroups();
                    readFileVolume.clear();
                    readFileVolume.addAll(parserXML.getAllObjects());
                    MainActivity.setProjectArray(projectArray);
                }
            } catch (SAXException e) {
                Log.e("ERROR", "SAXException: " + e.getMessage());
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("ERROR", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("ERROR", "IOException: " + e.getMessage());
        }
        return projectArray;
    }
}
