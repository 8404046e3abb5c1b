package utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.util.ModbusUtil;

public class Utility {

    /**
     * Convert timestamp to datetime
     *
     * @param  i       the timestamp in seconds to be converted
     * @param  format  output format selector
     * @return datetime
     */
    public static String intToDateTime(int i, int format) {
        // Any format code outside 1..9 falls back to this full date and time pattern.
        String fmt = "HH:mm:ss dd-MM-yyyy";
            switch (format) {
                case Constants.DATE: fmt = "dd-MM-yyyy"; break;
                case Constants.YEAR: fmt = "yyyy"; break;
                case Constants.MOUNTH: fmt = "MM"; break;
                case Constants.DAY: fmt = "dd"; break;
                case Constants.TIME: fmt = "HH:mm:ss"; break;
                case Constants.HOUR: fmt = "HH"; break;
                case Constants.MIN: fmt = "mm"; break;
                case Constants.SEC: fmt = "ss"; break;
                case Constants.HOURMIN: fmt = "HH:mm"; break;
            }
        DateFormat f = new SimpleDateFormat(fmt, Locale.getDefault());
        // The widening to long must happen before the multiply, or seconds above about 2.1 million
        // would overflow int. Output uses the device's default time zone.
        return f.format(new Date((long) i * 1000));
    }

    /**
     * Convert 4 bytes to int
     *
     * @param  src       four bytes
     * @return int
     */
    public static int fourBytesToInt(byte[] src){
        // Masking with 0xFF stops sign extension of negative bytes. Big-endian: {0, 0, 1, 2} gives
        // 258. Needs at least four bytes.
        return(((int)src[0] & 0xFF)<<24)|
                (((int)src[1] & 0xFF)<<16)|
                (((int)src[2] & 0xFF)<<8)|
                ((int)src[3] & 0xFF);
    }

    /**
     * Convert 2 bytes to int
     *
     * @param  src       two bytes
     * @return int
     */
    public static int twoBytesToInt(byte[] src){
        // Big-endian: {1, 2} gives 258.
        return(((int)src[0] & 0xFF)<<8)|
                ((int)src[1] & 0xFF);
    }

    /**
     * Convert from ASCII hex coding to byte array
     *
     * @param array     source array where every byte ASCII code representation is used place two bytes instead one
     * @return 		    initial byte array
     */
    public static byte[] getByteArray(byte[] array) {
        int size = array.length/2;
        byte[] stringResponse = new byte[size];

        for (int i = 0; i < size; i++) {
            byte[] bytes = new byte[2];
            bytes[0] = array[i*2];
            bytes[1] = array[i*2 + 1];

            try {
                // A pair that is not valid hex becomes 0 instead of failing the whole array. A
                // trailing odd character is ignored by the division above.
                short s = Short.parseShort(new String(bytes), 16);
                stringResponse[i] = (byte) s;
            } catch (NumberFormatException ex) {
                stringResponse[i] = 0;
            }
        }

        return stringResponse;
    }

    /**
     * Получить количество байт из строки записанной в ASCII коде
     *
     * @param array    строка с данными
     * @return 		        количество байт
     */
    public static byte getByteCount(byte[] array) {
        int size = array.length/2;
        byte stringResponse = 0;

        for (int i = 0; i < size; i++) {

            byte[] bytes = new byte[2];
            bytes[0] = array[i*2];
            bytes[1] = array[i*2 + 1];

            // Every pair overwrites the previous one, so only the last pair counts: "0A1F" gives
            // 0x1F = 31. Values above 0x7F wrap to negative bytes, and a non-hex pair throws.
            byte f = (byte) Integer.parseInt(new String(bytes), 16);
            stringResponse = f;
        }

        return stringResponse;
    }

    /**
     * Получить количество байт из строки записанной в ASCII коде
     *
     * @param array    строка с данными
     * @return 		        количество байт
     */
    public static int getUnsignedByteCount(byte[] array) {
        int size = array.length/2;
        int stringResponse = 0;

        for (int i = 0; i < size; i++) {
            byte[] bytes = new byte[2];
            bytes[0] = array[i*2];
            bytes[1] = array[i*2 + 1];

            // Same as above but without the byte cast, so "FF" gives 255 rather than -1.
            int f = Integer.parseInt(new String(bytes), 16);
            stringResponse = f;
        }

        return stringResponse;
    }

    /**
     * Конвертировать строку в байт массив
     *
     * @param str     строка с данными
     * @return 	байт массив
     */
    public static byte[] convertStringToByte(String str) {
        int size = str.length()/2;
        byte[] array = new byte[size];

        for (int i = 0; i < size; i++) {
            // Two hex characters per byte: "FF01" gives {-1, 1}. A non-hex pair throws
            // NumberFormatException.
            String temp = str.substring(i*2, i*2 + 2);
            int byt = Integer.parseInt(temp, 16);
            array[i] = (byte) byt;
        }

        return array;
    }

    /**
     * Получить количество архивных записей
     *
     * @param  i               ArcDepth
     * @param  iArchiveType    тип архива 0 - часы, 1 - дни, 2 - месяцы
     * @return long
     */
    public static long getRecordCount(long i, int iArchiveType) {
        long i64Inc = 0;

        Log.d("myLogs", "getRecordCount: i: " + i + " iArchiveType: " + iArchiveType);
        switch (iArchiveType) {
            case Constants.HOURTYPE:
                // i is in seconds; types 1 and 2 both divide by the seconds in a day. Any other
                // type returns 0.
                i64Inc = i / 3600;
                break;
            case Constants.DAYTYPE:
                i64Inc = i / 86400;
                break;
            case Constants.MONTHTYPE:
                i64Inc = i / 86400;
                break;
        }
        Log.d("myLogs", "getRecordCount: " + i64Inc);
        return i64Inc;
    }

    /**
     * Распарсить формат данных для вывода на экран
     *
     * @param  sFormat    формат вида %.3f
     * @param  value      число
     * @return String
     */
    public static String parseUserFormatDouble(String sFormat, double value) {
        String resultNumber = "";

        Pattern patternP = Pattern.compile("%.|f");
        // The regex "%." consumes the percent sign plus any one character, so "%.3f" splits into
        // "" and "3"; element 1 is the digit count. A format without digits between them throws.
        String[] sInteger = patternP.split(sFormat);
        int iRightDigits = Integer.valueOf((sInteger[1]));
        String sPatternPresentation = "0.";
        // Builds "0." followed by N zeros, for example N = 3 gives "0.000", so 2.5 is shown as
        // "2.500".
        for(int i = 1; i < iRightDigits + 1; i++)
            sPatternPresentation += "0";

        DecimalFormat f = new DecimalFormat(sPatternPresentation);
        resultNumber = f.format(value);

        return resultNumber;
    }

    /**
     * Распарсить формат данных для вывода на экран
     *
     * @param  sFormat    формат вида %.3f
     * @param  value      число
     * @return String
     */
    public static String parseUserFormatFloat(String sFormat, float value) {
        String resultNumber = "";
        Log.d("myLogs", "ParseUserFormatFloat");
        Pattern patternP = Pattern.compile("%.|f");
        String[] sInteger = patternP.split(sFormat);
        int iRightDigits = Integer.valueOf((sInteger[1]));
        String sPatternPresentation = "0.";
        for(int i = 1; i < iRightDigits + 1; i++)
            sPatternPresentation += "0";

        DecimalFormat f = new DecimalFormat(sPatternPresentation);
        resultNumber = f.format(value);

        return resultNumber;
    }

    /**
     * Распарсить формат данных для вывода на экран
     *
     * @param  Format     формат вида %.3f
     * @param  value      число
     * @return String
     */
    public static String parseUserFormatInteger(String Format, int value) {
        String resultNumber = "";

        Pattern patternP = Pattern.compile("%.|f");
        String[] sInteger = patternP.split(Format);
        int iRightDigits = Integer.valueOf((sInteger[1]));
        String sPatternPresentation = "0.";
        for(int i = 1; i < iRightDigits + 1; i++)
            sPatternPresentation += "0";

        DecimalFormat f = new DecimalFormat(sPatternPresentation);
        resultNumber = f.format(value);

        return resultNumber;
    }

    /**
     * Применить формулу
     *
     * @param  formula    формула вида value*N или value/N
     * @param  number     число с которым производится действие
     * @return float
     */
    public static float prepareFloat(String formula, int number){
        float value = (float) number;
        float result = value;
        Pattern patternMultiplyOperand = Pattern.compile("\\*{1}");
        Pattern patternDivideOperand = Pattern.compile("/{1}");
        Pattern patternMultiplyNumber = Pattern.compile("value\\*");
        Pattern patternDevideNumber = Pattern.compile("value/");

        Matcher matcherMultiply = patternMultiplyOperand.matcher(formula);
        Matcher matcherDevide = patternDivideOperand.matcher(formula);

        // Both checks run, so a formula holding both "*" and "/" ends with the division result.
        // For "value*10" the split gives "" and "10", so the number after the operator must be a
        // plain integer.
        if (matcherMultiply.find()) {
            String[] sNumber = patternMultiplyNumber.split((formula));
            int iRightDigits = Integer.valueOf(sNumber[1]);
            result = value * iRightDigits;
        }

        // A divisor of 0 gives Infinity or NaN, since this is float division.
        if (matcherDevide.find()) {
            String[] sInteger = patternDevideNumber.split(formula);
            int iRightDigits = Integer.valueOf((sInteger[1]));
            result = value / iRightDigits;
        }

        return result;
    }

    /**
     * Применить формулу
     *
     * @param  formula    формула вида value*N или value/N
     * @param  value      число с которым производится действие
     * @return float
     */
    public static float prepareFloat(String formula, float value){
        float result = value;
        Pattern patternMultiplyOperand = Pattern.compile("\\*{1}");
        Pattern patternDivideOperand = Pattern.compile("/{1}");
        Pattern patternMultiplyNumber = Pattern.compile("value\\*");
        Pattern patternDevideNumber = Pattern.compile("value/");

        Matcher matcherMultiply = patternMultiplyOperand.matcher(formula);
        Matcher matcherDevide = patternDivideOperand.matcher(formula);

        if (matcherMultiply.find()) {
            String[] sNumber = patternMultiplyNumber.split((formula));
            int iRightDigits = Integer.valueOf(sNumber[1]);
            result = value * iRightDigits;
        }

        if (matcherDevide.find()) {
            String[] sInteger = patternDevideNumber.split(formula);
            int iRightDigits = Integer.valueOf((sInteger[1]));
            result = value / iRightDigits;
        }

        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        // Decodes the bytes as text with the platform charset; no hex conversion is done.
        String result = new String(bytes);
        return result;
    }

    public static Date incHour(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar arithmetic carries over into the next day, month or year as needed.
        c.add(Calendar.HOUR, 1);
        return c.getTime();
    }

    public static Date incDay(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        return c.getTime();
    }

    public static Date incMonth(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Month arithmetic clamps the day, so 31 January moves to the last day of February.
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    public static Date decHour(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.HOUR, -1);
        return c.getTime();
    }

    public static Date decDay(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    public static Date decMonth(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -1);
        return c.getTime();
    }

    public static Date resetTime(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Hours and minutes are read in the default zone and subtracted, giving midnight of the
        // same day. Seconds and milliseconds are kept as they were.
        int minutes = Integer.parseInt(new SimpleDateFormat("mm",  Locale.getDefault()).format(date));
        int hours = Integer.parseInt(new SimpleDateFormat("HH",  Locale.getDefault()).format(date));
        c.add(Calendar.HOUR, -hours);
        c.add(Calendar.MINUTE, -minutes);
        return c.getTime();
    }


    /**
     * Получить количество архивных записей
     *
     * @param  startDate       начальная дата
     * @param  endDate         конечная дата
     * @param  iArchiveType    тип архива 0 - часы, 1 - дни, 2 - месяцы
     * @return int
     */
    public static int getRecordCount(Date startDate, Date endDate, int iArchiveType){
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(startDate);
        c2.setTime(endDate);

        switch (iArchiveType) {
            case Constants.HOURTYPE:
                // Counts are inclusive of both ends. From 00:00 to 23:00 on one day gives 23 + 1 =
                // 24 hourly records. Partial periods are truncated toward zero.
                int days = (int)((endDate.getTime() - startDate.getTime()) / (60 * 60 * 1000));
                return days + 1;
            case Constants.DAYTYPE:
                days = (int)((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000));
                return days + 1;
            case Constants.MONTHTYPE:
                // Month count ignores the day of month: January 2020 to March 2021 gives 12 + 2 +
                // 1 = 15.
                int diffYear = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
                int diffMonth = diffYear * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
                return diffMonth + 1;
        }
        return 0;
    }

    /**
     * Найти и заменить на всех позициях
     *
     * @param  key         найти
     * @param  string      на чем искать
     * @param  replace     заменить на
     * @return String
     */
    public static String findAndReplace(String key, String string, String replace) {
        // key is a regular expression, and "$" or "\" in replace are treated as group references
        // and escapes by replaceAll.
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(string);
        String newString = matcher.replaceAll(replace);

        return newString;
    }

    /**
     * Получить необходимое количество байт для ответа по расшифровке запроса
     * Расчитывается как сумма количества байт каждого запроса
     *
     * @param  arrInq      массив запросов
     * @param  size        размер массива запросов
     * @return int
     */
    public static int getByteCount(int[] arrInq, int size) {
        int result = 0;
        int temp = 0;
        for (int c = 0; c < size; c++) {
            // The result is the sum of per-request byte sizes, for example {0, 2, 3} gives 1 + 2 +
            // 4 = 7. Codes not listed add 0.
            switch (arrInq[c]) {
            case Constants.UNSIGNED8TYPE:
            case Constants.SIGNED8TYPE:    temp = 1; break;
            case Constants.SIGNED16TYPE:
            case Constants.UNSIGNED16TYPE: temp = 2; break;
            case Constants.SIGNED32TYPE:
            case Constants.FLOATTYPE:
            case Constants.UNSIGNED32TYPE: temp = 4; break;
            // размер предыдущего запроса используется повторно
            case Constants.BOOLEANTYPE:
            case Constants.STRINGTYPE:
            // temp is not reset here, so these codes add the size of the preceding request again.
            // For {2, 7} the result is 4; as the first element they add 0.
            case Constants.INT64TYPE:      break;
            case Constants.DOUBLETYPE:     temp = 8; break;
            default:                       temp = 0;
            }
            result += temp;
       }
       return result;
    }
    
    /**
     * Парсить двоичные данные
     *
     * @param  value     значение
     * @param  bits    количество бит для проверки 
     * @return String
     */
    public static String parceBinary(int value, int bits) throws NumberFormatException {
        String binary = Integer.toBinaryString(value);
        // The result always starts with one extra "0" before any padding: value 5 with bits 4
        // gives "00101". Negative values yield 32 binary digits plus that leading zero.
        String result = "0";
        if (binary.length() < bits) {
            for (int i = 0; i < (bits - binary.length()); i++)
                result += "0";
        }
        result += binary;
        return result;
    }

    /**
     * Получить значение для типа данных COMPLEX
     *
     * @param  value[]       входящий массив
     * @return double
     */
    public static double intToDouble(byte[] value) {
        // Layout is four ASCII decimal digits for the integer part, then four ASCII hex characters
        // that become the two high bytes of the float part. Any other length returns 0.
        if (value.length == 8) {
           byte[] intArray = new byte[4];
           byte[] floatArray = new byte[4];
           for (int i = 0; i < 4; i++) {
               intArray[i] = value[i];
               floatArray[i] = value[i + 4];
           }
           String sInt = new String(intArray);
           String sFloat = new String(floatArray);
           // Throws NumberFormatException if the first four bytes are not decimal text.
           int iPart = Integer.parseInt(sInt);
           byte[] mantissa = convertStringToByte(sFloat);
           float fPart = ModbusUtil.registersToFloat(Arrays.copyOf(mantissa, 4));

           return iPart + fPart;
        }
        return 0;
    }

    /**
     * Получить количество байт для записи архива
     *
     * @param  lFieldsProperties список свойств полей
     * @param  iArchiveType      тип архива
     * @return int
     */
    public static int getByteInRecord(ArrayList<HashMap<String, Object>> lFieldsProperties, int iArchiveType) {
        int iByteCount = 0;
        if (lFieldsProperties != null) {
            int iCount = lFieldsProperties.size();
            int iBytes = 0;
            for (int i = 0; i < iCount; i++) {
                HashMap<String, Object> prop = lFieldsProperties.get(i);
                if (prop != null)
                    iBytes += (Integer) prop.get("archfieldnumberofbytes");
            }
            iByteCount = iBytes;
        }
        switch (iArchiveType) {
        // Time archive records carry two bytes beyond the listed fields.
        case Constants.TIMEARCHIVETYPE:    iByteCount += 2; break;
        }
        return iByteCount;
    }

    /**
     * Преобразование 8 байт с обратным порядком байт в double:
     * целая часть из первых 4 байт, дробная из последних 4 байт
     *
     * @param  buffer   входящий массив байт
     * @return double
     */
    public static double invertByteArrayToDouble(byte[] buffer) {
        byte[] doubleTempL = new byte[4];
        byte[] doubleTempR = new byte[4];

        // Needs at least eight bytes. Each half is reversed separately, so bytes 0..3 form the
        // integer part and bytes 4..7 the fraction.
        for (int i = 0; i < 8; i++){
            if (i < 4) {
                doubleTempL[i] = buffer[i];
            }
            else {
                doubleTempR[i - 4] = buffer[i];
            }
        }
        return (double) ModbusUtil.registersToInt(invertArray(doubleTempL)) +
                ModbusUtil.registersToFloat(invertArray(doubleTempR));
    }

    /**
     * Преобразование массива байт в int с обратным порядком байт
     *
     * @param  buffer   входящий массив байт
     * @return int
     */
    public static int invertByteArrayToInt(byte[] buffer){
        int i = ModbusUtil.registersToInt(invertArray(buffer));
        return i;
    }

    /**
     * Преобразование массива байт в short с обратным порядком байт
     *
     * @param  buffer   входящий массив байт
     * @return short
     */
    public static short invertByteArrayToShort(byte[] buffer){
        return ModbusUtil.registerToShort(invertArray(buffer));
    }

    /**
     * Преобразование массива байт в обратный порядок байт
     *
     * @param  buffer   входящий массив байт
     * @return массив байт
     */
    public static byte[] invertArray(byte[] buffer){
        int i = 0;

        // The input is never modified; the reversed bytes go into a new array.
        byte[] cash = buffer.clone();
        byte[] out = new byte[cash.length];
        for (byte item: cash) {
            out[out.length - 1 - i] = item;
            i++;
        }
        return out;
    }

    /**
     * Перекодировать массив байт в double (не реализовано, всегда возвращает 0)
     *
     * @param  bytes   входящий массив байт
     * @return double
     */
    public static double byteArrayToDouble(byte[] bytes){
        // Always returns 0 whatever the input.
        double result = 0;
        return result;
    }

    /**
     * Получить длинну массива данных для записи
     *
     * @param  functionCode   код функции
     * @param  architecture   архитектура устройства
     * @return int
     */
    public static int getDataLength(int functionCode, int architecture){
        // Unknown function codes or architectures yield 0.
        int countRequest = 0;
        if (functionCode == 49)
            countRequest = 637;
        else if (functionCode == 63){
            if (architecture == 0)
                countRequest = 451;
            else if (architecture == 1)
                countRequest = 502;
        }
        return countRequest;
    }

    public static int getReadTask(int iFunctionCode, int iOutputScheme){
        // Stays -1 unless the function code is 1 and the output scheme is one of those listed.
        int id = -1;
        int tmp = iFunctionCode;
        switch (tmp) {
            case 1: {
                switch (iOutputScheme) {
                    case Constants.UNSIGNED8TYPE:
                        id = Constants.READ_UNSIGNED8;
                        break;
                    case Constants.SIGNED8TYPE:
                        id = Constants.READ_SIGNED8;
                        break;
                    case Constants.SIGNED16TYPE:
                        id = Constants.READ_SIGNED16;
                        break;
                    case Constants.SIGNED32TYPE:
                        id = Constants.READ_SIGNED32;
                        break;
                    case Constants.FLOATTYPE:
                        id = Constants.READ_FLOAT;
                        break;
                    case Constants.UNSIGNED16TYPE:
                        id = Constants.READ_UNSIGNED16;
                        break;
                    case Constants.UNSIGNED32TYPE:
                        id = Constants.READ_UNSIGNED32;
                        break;
                }
            }
            break;
        }
        return id;
    }

    public static int getWriteTask(int iFunctionCode, int iOutputScheme){
        // Stays -1 unless the function code is 1 and the output scheme is one of those listed.
        int id = -1;
        switch (iFunctionCode) {
            case 1: {
                switch (iOutputScheme) {
                    case Constants.UNSIGNED8TYPE:
                        id = Constants.WRITE_UNSIGNED8;
                        break;
                    case Constants.SIGNED8TYPE:
                        id = Constants.WRITE_SIGNED8;
                        break;
                    case Constants.SIGNED16TYPE:
                        id = Constants.WRITE_SIGNED16;
                        break;
                    case Constants.SIGNED32TYPE:
                        id = Constants.WRITE_SIGNED32;
                        break;
                    case Constants.FLOATTYPE:
                        id = Constants.WRITE_FLOAT;
                        break;
                    case Constants.UNSIGNED16TYPE:
                        id = Constants.WRITE_UNSIGNED16;
                        break;
                    case Constants.UNSIGNED32TYPE:
                        id = Constants.WRITE_UNSIGNED32;
                        break;
                }
            }
            break;
        }
        return id;
    }

}
