/*
 * Decodes a raw archive dump into records and exposes them as LiveData lists for display.
 * parseArchiveRecord splits the buffer into fixed-size slots, and setArchiveRecord decodes each
 * slot into an ArchiveRecord. setRecordsList then rebuilds two parallel lists from the sorted
 * records: one caption row per record in recordList, and the matching detail rows in
 * recordListValues. The task code passed in picks both the slot size and how the duration fields
 * are read, so it has to match the archive kind that produced the buffer.
 */
package models;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.wimpi.modbus.util.ModbusUtil;

import parsers.ArchiveRecord;
import parsers.Comp;

import utils.Constants;
import utils.RequestUtil;
import utils.Utility;

public class ArchiveModel extends ViewModel {
    /**
     * Caption rows, one per shown record, each a map whose "caption" is the record time and whose
     * "value" is empty; observers reach it through getRecordList.
     */
    public MutableLiveData<ArrayList<HashMap<String,Object>>> recordList;
    /**
     * Detail rows per shown record; entry k belongs to caption row k of recordList, because
     * setRecordsList adds to both under the same filter.
     */
    public ArrayList<ArrayList<HashMap<String,Object>>> recordListValues;
    /**
     * Decoded records, which setRecordsList walks after sorting; entries remain across
     * parseArchiveRecord calls.
     */
    public ArrayList<ArchiveRecord> archiveRecordListValues;
    /**
     * Scratch list that is reassigned while each record's rows are built; it ends up holding the
     * last detail list built.
     */
    public ArrayList<HashMap<String,Object>> list;
    public MutableLiveData<Integer> readCount;
    public int currentTaskCode;
    public boolean archWasRead;

    public ArchiveModel() {
        recordList = new MutableLiveData<>(new ArrayList<HashMap<String,Object>>());
        recordListValues = new ArrayList<>();
        archiveRecordListValues = new ArrayList<>();
        list = new ArrayList<>();
        readCount = new MutableLiveData<>(0);
        archWasRead = false;
    }

    /**
     * A null argument becomes a new empty list, so observers get an empty list rather than null;
     * postValue applies the value later on the main thread.
     */
    public void updateRecordList(ArrayList<HashMap<String, Object>> list) {
        if (list == null) {
            list = new ArrayList<>();
            list.clear();
            recordList.postValue(list);
        }
        recordList.postValue(list);
    }

    public MutableLiveData<ArrayList<HashMap<String, Object>>> getRecordList() {
        return recordList;
    }

    /**
     * Splits buf into whole slots of 28 bytes, or 32 for the day and month archives, and ignores
     * trailing bytes that don't fill a slot; 100 bytes at 32 per slot give 3 records and 4 unused
     * bytes. Records are appended to archiveRecordListValues, which is not cleared here, so a
     * second call adds to the records of the first.
     */
    public void parseArchiveRecord(byte[] buf, int currentTaskCode) {
        int size = 28;
        if (currentTaskCode == Constants.READ_DAY_ARCHIVE || currentTaskCode == Constants.READ_MONTH_ARCHIVE) size = 32;
        int numberOfRecords = buf.length / size;
        Log.d("PARSE_ARCH", "buf.length: " + buf.length);
        for (int i = 0; i < numberOfRecords; i++) {
            Log.d("PARSE_ARCH", "numberOfRecords: " + numberOfRecords + " i: " + i);
            setArchiveRecord(i, size, buf, currentTaskCode);
        }

        Log.d("ARCH_PARSE", "SIZE: " + archiveRecordListValues.size());
        for (ArchiveRecord archiveRecord : archiveRecordListValues) {
            Log.d("ARCH_PARSE", "getTime: " + archiveRecord.getTime() +
                    " value: " + archiveRecord.getValue(1));
        }
        // Sorting must come before setRecordsList, which builds the display lists in the list's
        // current order.
        archiveRecordListValues.sort(new Comp());
        setRecordsList();
    }

    /**
     * Decodes record i, which starts at byte i*size + 1. The first byte of each slot is skipped.
     * Layout: 4-byte time, two 8-byte doubles (V+, V-), 2-byte flags, then two durations. These
     * are 2 bytes each for READ_HOUR_ARCHIVE and 4 bytes each for the day and month archives. Any other code stores no
     * durations, and the record keeps the "00:00:00" defaults.
     */
    private void setArchiveRecord(int i, int size, byte[] buf, int currentTaskCode) {
        if (buf == null) return;
        DecimalFormat df = new DecimalFormat("0.000000");
        ArchiveRecord archiveResponse = new ArchiveRecord();

        list = new ArrayList<>();

        HashMap<String, Object> map_back = new HashMap<>();
        map_back.put("caption", "<< Назад");
        map_back.put("value", "");
        list.add(map_back);

        Calendar calendar = Calendar.getInstance();
        String stringNSTime = "00:00:00";
        String stringWorkTime = "00:00:00";
        String sTime;
        byte[] tmp = new byte[4];

        // Offset of the time field; with size 28, record 2 starts reading at byte 2*28+1 = 57.
        int j = i * size + 1;
        int k;
        for (k = 0; k < tmp.length; k++){
            tmp[k] = buf[j++];
        }
        // The four time bytes are reversed with Utility.invertArray before
        // ModbusUtil.registersToInt combines them, giving seconds since the Unix epoch as a signed
        // int widened to long.
        long lTime = Long.parseLong(Integer.toString(ModbusUtil.registersToInt(Utility.invertArray(tmp))));
        // A zero time stops decoding before anything is added, so that slot yields no record in
        // either list.
        if (lTime == 0) return;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
        // Seconds are scaled to milliseconds and formatted in GMT+0, so the text does not depend
        // on the device zone; 86400 gives "00:00:00 02.01.70".
        calendar.setTimeInMillis(lTime * 1000);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        sTime = sdf.format(calendar.getTime());

        Log.d("RECORD_TIME", "sTime: " + sTime +
                " buf: " + RequestUtil.toHex(tmp) + " int: " + ModbusUtil.registersToInt(tmp) +
        " " + calendar.getTime());
        HashMap<String, Object> map = new HashMap<>();
        map.put("caption", sTime);
        map.put("value", "");
        archiveResponse.setTime(sTime);
        Log.d("RECORD_TIME", "sTime: " + sTime);
        HashMap<String, Object> mapTime = new HashMap<>();
        mapTime.put("caption", "Время");
        mapTime.put("value", sTime);
        list.add(mapTime);

        byte[] buffer = new byte[8];
        for (k = 0; k < buffer.length; k++){
            buffer[k] = buf[j++];
        }
        // Eight bytes are converted by Utility.invertByteArrayToDouble and formatted with six
        // fractional digits, using the default locale's decimal separator.
        String sVPlus = df.format(Utility.invertByteArrayToDouble(buffer));
        archiveResponse.setVPlus(sVPlus);
        HashMap<String, Object> mapVPlus = new HashMap<>();
        mapVPlus.put("caption", "V+");
        mapVPlus.put("value", sVPlus);
        list.add(mapVPlus);
        Log.d("RECORD", "V+: " + sVPlus);

        // The same buffer is refilled for V-, which directly follows V+.
        for (k = 0; k < buffer.length; k++){
            buffer[k] = buf[j++];
        }
        String sVMinus = df.format(Utility.invertByteArrayToDouble(buffer));
        archiveResponse.setVMinus(sVMinus);
        HashMap<String, Object> mapVMinus = new HashMap<>();
        mapVMinus.put("caption", "V-");
        mapVMinus.put("value", sVMinus);
        list.add(mapVMinus);
        Log.d("RECORD", "V-: " + sVMinus);

        // Combines two bytes low byte first, each taken unsigned.
        int intBuf = (buf[j++] & 0xFF) | ((buf[j++] & 0xFF) << 8);
        // Pads the binary text to 16 digits and keeps the last six, so only the low six flag bits
        // are shown, high bit first; intBuf 5 gives "000101".
        String sNS = String.format("%1$16s", Integer.toBinaryString(intBuf)).replace(' ', '0').substring(10);
        archiveResponse.setFlags(sNS);
        Log.d("RECORD", "NS: " + intBuf);
        HashMap<String, Object> mapNS = new HashMap<>();
        mapNS.put("caption", "Флаги НС");
        mapNS.put("value", sNS);
        list.add(mapNS);

        byte[] buf_time = new byte[2];
        Integer int_time;

        // For any other code no duration rows are added to list, so its detail list is shorter.
        switch (currentTaskCode) {
            case Constants.READ_HOUR_ARCHIVE:
                buf_time = new byte[2];
                for (k = 0; k < 2; k++) {
                    for (int a = 0; a < 2; a++) {
                        buf_time[a] = buf[j++];
                    }

                    short shortTime;
                    if (k == 0) {
                        // Each duration is a signed little-endian short holding seconds, split
                        // into hours, minutes and seconds without zero padding; 3725 gives
                        // "1:2:5".
                        shortTime = ByteBuffer.wrap(buf_time).order(ByteOrder.LITTLE_ENDIAN).getShort();
                        short shortHour = (short) (shortTime / 3600);
                        short shortMin = (short) ((shortTime % 3600) / 60);
                        short shortSec = (short) ((shortTime % 3600) % 60);
                        stringNSTime = shortHour + ":" + shortMin + ":" + shortSec;

                        Log.d("RECORD", "shortTime: " + shortTime);

                        archiveResponse.setNsTime(stringNSTime);
                        HashMap<String, Object> mapNSTime = new HashMap<>();
                        mapNSTime.put("caption", "Время НС");
                        mapNSTime.put("value", stringNSTime);
                        list.add(mapNSTime);
                    } else if (k == 1) {
                        shortTime = ByteBuffer.wrap(buf_time).order(ByteOrder.LITTLE_ENDIAN).getShort();
                        short shortHour = (short) (shortTime / 3600);
                        short shortMin = (short) ((shortTime % 3600) / 60);
                        short shortSec = (short) ((shortTime % 3600) % 60);
                        stringWorkTime = shortHour + ":" + shortMin + ":" + shortSec;

                        Log.d("RECORD", "shortTime: " + shortTime);

                        archiveResponse.setWorkTime(stringWorkTime);
                        HashMap<String, Object> mapWorkTime = new HashMap<>();
                        mapWorkTime.put("caption", "Время наработки");
                        mapWorkTime.put("value", stringWorkTime);
                        list.add(mapWorkTime);
                    }
                }
                break;

            case Constants.READ_DAY_ARCHIVE:
            case Constants.READ_MONTH_ARCHIVE:
                buf_time = new byte[4];
                for (k = 0; k < 2; k++) {
                    for (int a = 0; a < 4; a++) {
                        buf_time[a] = buf[j++];
                    }
                    if (k == 0) {
                        // Four bytes are converted by Utility.invertByteArrayToInt; hours are not
                        // wrapped at 24, so 90061 seconds gives "25:1:1".
                        int_time = Utility.invertByteArrayToInt(buf_time);
                        int int_hour = int_time / 3600;
                        int int_min = (int_time % 3600) / 60;
                        int int_sec = (int_time % 3600) % 60;
                        stringNSTime = int_hour + ":" + int_min + ":" + int_sec;

                        archiveResponse.setNsTime(stringNSTime);
                        Log.d("REC_DAY", "intTime (0): " + int_time);
                        HashMap<String, Object> mapNSTime = new HashMap<>();
                        mapNSTime.put("caption", "Время НС");
                        mapNSTime.put("value", stringNSTime);
                        list.add(mapNSTime);
                    } else if (k == 1) {
                        int_time = Utility.invertByteArrayToInt(buf_time);
                        Log.d("RECORD", "intTime: " + int_time);
                        int int_hour = int_time / 3600;
                        int int_min = (int_time % 3600) / 60;
                        int int_sec = (int_time % 3600) % 60;
                        stringWorkTime = int_hour + ":" + int_min + ":" + int_sec;

                        archiveResponse.setWorkTime(stringWorkTime);
                        Log.d("REC_DAY", "intTime (1): " + int_time);
                        HashMap<String, Object> mapWorkTime = new HashMap<>();
                        mapWorkTime.put("caption", "Время наработки");
                        mapWorkTime.put("value", stringWorkTime);
                        list.add(mapWorkTime);
                    }
                }
                break;

        }
        Log.d("RECORD", "stringNSTime: " + stringNSTime);
        Log.d("RECORD", "stringWorkTime: " + stringWorkTime);

        for (k = 0; k < 2; k++) {
            if (buf.length >= j) {
                break;
            }
            buf_time[k] = buf[j++];
        }



        // These per-slot rows are later cleared by setRecordsList, which rebuilds recordListValues
        // from the sorted records.
        recordListValues.add(list);
        archiveRecordListValues.add(archiveResponse);
    }

    /**
     * Rebuilds recordList and recordListValues from archiveRecordListValues in its current order.
     * Records whose time text equals either of the two excluded captions are left out of both
     * lists, which keeps caption row k and detail list k about the same record. Each kept record
     * gets seven detail rows from getCaption(i) and getValue(i), for i from 0 to 6.
     */
    private void setRecordsList() {
        list = new ArrayList<>();
        // Drops the rows that setArchiveRecord added, so detail lists follow the sorted order
        // rather than the parse order.
        this.recordListValues.clear();
        // A new list is posted, then filled and reposted for each entry; the observed value may
        // still be the old list, as a posted value is applied later.
        ArrayList<HashMap<String, Object>> recordItems = new ArrayList<>();
        this.updateRecordList(recordItems);

        Log.d("LIST_OF_RECORD", "for size: " + archiveRecordListValues.size());
        for (ArchiveRecord appMenu : archiveRecordListValues) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("caption", appMenu.getTime());
            map.put("value", "");
            Log.d("LIST_OF_RECORD", "caption: " + map.get("caption") + " count: " + 0);
            if (!"23:59:59 31.12.69".equals(map.get("caption")) &&
                !"06:28:15 07.02.06".equals(map.get("caption"))) {
                recordItems.add(map);
                this.updateRecordList(recordItems);
            }

            list = new ArrayList<>();

            Log.d("LIST_OF_RECORD", "................caption: " + appMenu.getCaption(1) + " value: " + appMenu.getValue(1));
            for(int i=0; i<7; i++){
                HashMap<String, Object> mapValue = new HashMap<>();
                if (!"23:59:59 31.12.69".equals(map.get("caption")) &&
                    !"06:28:15 07.02.06".equals((map.get("caption")))) {
                    mapValue.put("caption", appMenu.getCaption(i));
                    mapValue.put("value", appMenu.getValue(i));
                    list.add(mapValue);
                }
            }
            if (!"23:59:59 31.12.69".equals(map.get("caption")) &&
                !"06:28:15 07.02.06".equals(map.get("caption"))) {
                recordListValues.add(list);
            }
        }

    }



}
