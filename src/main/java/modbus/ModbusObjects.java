/*
 * Converts between Java numbers and the 16-bit Modbus registers of a device, and decodes archive
 * and device-name replies, with ModbusFunctions doing every transfer. Register readers take a
 * register code: isHolding sends codes from 400000 to 499999 to the holding-register read and all
 * others to the input-register read, and logToAbs turns the code into a zero-based address. Values
 * are then assembled big-endian from the reply, whose data bytes begin at index 3. Writers instead
 * subtract 400001 from the code and always go through a multiple-register write. The archive and
 * version readers parse a text message in which characters 6 and 7 give a count and the data
 * follow from index 9 as two characters plus one separator each.
 */
package modbus;

import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

import utils.RequestUtil;
import utils.Utility;

/**
 * Every member is static except getRecordCount and getByteCount, which need an instance to be
 * called.
 */
public class ModbusObjects {


    /**
     * Applies a scaling rule written as "value*N" or "value/N" with an integer N: splitting on
     * "value*" or "value/" leaves N in st[1], so "value/10" with res 25.0 gives 2.5 and "value*3"
     * gives 75.0. With neither sign, res is returned unchanged. A non-integer N throws
     * NumberFormatException, and a sign without the "value" prefix leaves no st[1], which throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float prepareFloat(String coeff, float res) {
        Matcher multiply, divide;

        Pattern pmult = Pattern.compile("\\*{1}");
        Pattern pdiv = Pattern.compile("/{1}");

        Pattern pValueMultiply = Pattern.compile("value\\*");
        Pattern pValueDivide = Pattern.compile("value/");

        multiply = pmult.matcher(coeff);
        divide = pdiv.matcher(coeff);

        float result = res;

        String[] st = new String[2];
        if (multiply.find()) {
            st = pValueMultiply.split(coeff);
            result = res * Integer.parseInt( st[1] );
        }
        // This check runs even after a multiplication and divides the original res, not the
        // multiplied result.
        if (divide.find()) {
            st = pValueDivide.split(coeff);
            result = res / Integer.parseInt( st[1] );
        }
        return result;
    }

    /**
     * floatToRegisters yields the four IEEE 754 bytes, most significant first, so the high word
     * goes to register regNum and the low word to regNum + 1.
     */
    public static void writeFloatRegister(int regNum,float value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[2]; // данные содержат 2 регистра
        SimpleRegister sim1 = new SimpleRegister(1);
        SimpleRegister sim2 = new SimpleRegister(1);

        byte[] out = ModbusUtil.floatToRegisters(value);
        byte[] firstWord = {out[0], out[1]};
        byte[] secondWord = {out[2], out[3]};
        sim1.setValue(firstWord); sim2.setValue(secondWord);
        registers[0] = sim1;
        registers[1] = sim2;

        // Turns a 4xxxxx register number into a zero-based offset: 400001 becomes 0 and 400010
        // becomes 9.
        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * Splits the int high word first: 0x00010002 is written as 00 01 to regNum and 00 02 to regNum
     * + 1.
     */
    public static void writeSigned32Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[2]; // данные содержат 2 регистра
        SimpleRegister sim1 = new SimpleRegister(1);
        SimpleRegister sim2 = new SimpleRegister(1);
        byte[] out = ModbusUtil.intToRegisters(value);
        byte[] firstWord = {out[0], out[1]};
        byte[] secondWord = {out[2], out[3]};
        sim1.setValue(firstWord); sim2.setValue(secondWord);
        registers[0] = sim1;
        registers[1] = sim2;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * The words come from the int's two's-complement form, so an unsigned value above 2147483647
     * must be passed already wrapped, for example 4294967295 as -1, which writes FF FF FF FF.
     */
    public static void writeUnsigned32Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[2]; // данные содержат 2 регистра
        SimpleRegister sim1 = new SimpleRegister(1);
        SimpleRegister sim2 = new SimpleRegister(1);
        byte[] out = ModbusUtil.intToRegisters(value);
        byte[] firstWord = {(byte) (out[0] & 0xFF), (byte) (out[1] & 0xFF)};
        byte[] secondWord = {(byte) (out[2] & 0xFF), (byte) (out[3] & 0xFF)};
        sim1.setValue(firstWord); sim2.setValue(secondWord);
        registers[0] = sim1;
        registers[1] = sim2;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * The cast keeps only the low 16 bits: 65535 becomes (short) -1 and is written as FF FF, and
     * 65536 is written as 0.
     */
    public static void writeUnsigned16Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[1]; // данные содержат 1 регистр
        SimpleRegister sim1 = new SimpleRegister(1);
        sim1.setValue(ModbusUtil.unsignedShortToRegister((short)value));
        registers[0] = sim1;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * The cast keeps the low 16 bits, so -2 is written as FF FE and 32768 as 80 00.
     */
    public static void writeSigned16Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[1]; // данные содержат 1 регистр
        SimpleRegister sim1 = new SimpleRegister(1);
        sim1.setValue(ModbusUtil.shortToRegister((short)value));
        registers[0] = sim1;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * The cast keeps only the low 8 bits and unsignedByteToInt maps them to 0..255: 300 (0x12C) is
     * written as 44, and -1 as 255.
     */
    public static void writeUnsigned8Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[1]; // данные содержат 1 регистр
        SimpleRegister sim1 = new SimpleRegister(1);
        sim1.setValue(ModbusUtil.unsignedByteToInt((byte) value));
        registers[0] = sim1;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }


    /**
     * Uses the same unsigned conversion as writeUnsigned8Register, so -1 is written as 0x00FF
     * rather than sign-extended to 0xFFFF.
     */
    public static void writeSigned8Register(int regNum,int value) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[1]; // данные содержат 1 регистр
        SimpleRegister sim1 = new SimpleRegister(1);
        sim1.setValue(ModbusUtil.unsignedByteToInt((byte) value));
        registers[0] = sim1;

        ModbusFunctions.writeMultipleRegisters( regNum - 400001, registers );
    }




    /**
     * Reads two registers and decodes reply bytes 3 to 6 as a big-endian IEEE float.
     */
    public static float readFloatRegister(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 2);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 2);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            // Each missing byte is replaced by zero on its own: a 5-byte reply yields bytes 3 and
            // 4 followed by two zeros.
            if (bResult.length <= i + 3) {
                bData[i] = 0;
            } else {
                bData[i] = bResult[i + 3];
            }
        }
        return ModbusUtil.registersToFloat(bData);
    }


    /**
     * Reads two registers and returns them as an unsigned 32-bit value in a long, so FF FF FF FF
     * gives 4294967295 rather than -1.
     */
    public static long readUnsigned32Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 2);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 2);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            // Unlike readFloatRegister, one missing byte makes the whole value zero.
            if (bResult.length <= i + 3) {
                bData = new byte[]{0, 0, 0, 0};
                break;
            } else {
                bData[i] = bResult[i + 3];
            }
        }
        return registersToUnsignedInt(bData);
    }

    /**
     * Uses exactly the first four bytes, most significant first; masking each with 0xFF stops
     * negative bytes from sign-extending, so {0x80, 0, 0, 0} gives 2147483648. An array shorter
     * than four throws ArrayIndexOutOfBoundsException.
     */
    public static long registersToUnsignedInt(byte[] bytes) {
        int[] integers = new int[4];

        integers[0] = bytes[0] & 0xFF;
        integers[1] = bytes[1] & 0xFF;
        integers[2] = bytes[2] & 0xFF;
        integers[3] = bytes[3] & 0xFF;

        long result = 0;
        int len = 4;
        for (int i = 0; i < len; i++) {
            result = (result << 8) + (integers[i] & 0xFF);
        }

        return result;
    }


    /**
     * Combines the low bytes of all array elements, most significant first,
     * into a single value.
     *
     * @param input array with input data.
     * @return the combined value.
     */
    public static long registersToInt(int[] input) {
        int len = input.length;
        long num = 0;
        for (int i = 0; i < len; i++) {
              // Each step shifts the earlier bytes up by 8 bits; masking keeps only the low byte,
              // so {0x1FF, 0x02} gives 0xFF02 = 65282, and with more than eight elements only the
              // last eight bytes survive in the long.
              num = (num << 8) + (input[i] & 0xFF);
        }
        return num;
    }

    /**
     * Same big-endian combination as the int[] version; the mask turns each signed byte into
     * 0..255, so {(byte) 0x80, 0x01} gives 32769 instead of a negative number.
     */
    public static long registersToInt(byte[] input) {
        int len = input.length;
        long num = 0;
        for (int i = 0; i < len; i++) {
            num = (num << 8) + (input[i] & 0xFF);
        }
        return num;
    }

    /**
     * Reads two registers as a signed 32-bit value; bytes missing from a short reply are zeroed
     * one by one, as in readFloatRegister.
     */
    public static int readSigned32Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 2);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 2);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            if (bResult.length <= i + 3) {
                bData[i] = 0;
            } else {
                bData[i] = bResult[i + 3];
            }
        }
        int iRes = ModbusUtil.registersToInt(bData);
        Log.d("TestLog", "Value of s32: " + iRes);
        return iRes;
    }


    /**
     * Removes the hundred-thousands digit, then subtracts 1: 400010 becomes 10 and then 9. A code
     * below 100000, such as 30005, keeps all its digits and becomes 30004.
     */
    public static int logToAbs(int addr) {
        addr = (addr - (addr / 100000) * 100000);
        // Все приходит в номерах регистров для Modbus клиента: 4хххх
        // Делаем правильные адреса: отбрасываем старший разряд и вычитаем 1
        addr = addr - 1;
        return addr;
    }

    /**
     * Integer division picks out the hundred-thousands digit, so only codes 400000 to 499999 count
     * as holding registers.
     */
    private static boolean isHolding(int regNum){
        return regNum/100000 == 4;
    }

    /**
     * Reads one register. Reply bytes 1 to 4 are combined into an int and the cast to short keeps
     * only the last two, reply bytes 3 and 4, which hold the register. For a reply ending in 12 34
     * the int ends in 0x1234 and the result is 4660. A reply shorter than five bytes gives 0, and
     * a register of 0xFFFF comes back as -1 because the type is short.
     */
    public static short readUnsigned16Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 1);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 1);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            if (bResult.length <= i + 1) {
                bData = new byte[]{0, 0, 0, 0};
                break;
            } else {
                bData[i] = bResult[i + 1];
            }
        }
        short iRes = (short) ModbusUtil.registersToInt(bData);
        Log.d("TestLog", "Value of u16: " +  Integer.toString(iRes));
        return iRes;
    }


    /**
     * Takes bytes 1 to 4 of the response, as readUnsigned16Register does; the cast to short keeps
     * the register's two bytes as a signed value.
     */
    public static short readSigned16Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 1);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 1);
        }
        byte[] bData = new byte[4];
        // Copies reply bytes 1 to 4 with no length check, so a reply shorter than five bytes
        // throws ArrayIndexOutOfBoundsException instead of giving 0.
        for (int i = 0; i <2; i++) {
            switch (i){
                case 0: {
                    bData[0] = bResult[1];
                    bData[1] = bResult[2];
                    break;
                }
                case 1: {
                    bData[2] = bResult[3];
                    bData[3] = bResult[4];
                    break;
                }
            }
        }

        short  iRes = (short) ModbusUtil.registersToInt(bData);
        Log.d("TestLog", "Value of s16: " +  Integer.toString(iRes));
        return iRes;
    }
    /**
     * Combines reply bytes 1 to 4 like readUnsigned16Register; the cast to byte keeps only reply
     * byte 4, the low byte of the register, so 0x01C8 gives (byte) 0xC8, which is -56 as a Java
     * byte.
     */
    public static byte readUnsigned8Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 1);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 1);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            if (bResult.length <= i + 1) {
                bData[i] = 0;
            } else {
                bData[i] = bResult[i + 1];
            }
        }
        byte  iRes = (byte) ModbusUtil.registersToInt(bData);
        Log.d("TestLog", "Value of u8: " +  Integer.toString(iRes));
        return iRes;
    }
    /**
     * Decoded the same way as readUnsigned8Register; a register of 0x00FF gives -1.
     */
    public static byte readSigned8Register(final int pointCode) throws ModbusException, IOException {
        byte[] bResult;
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), 1);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), 1);
        }
        byte[] bData = new byte[4];
        for (int i = 0; i <=3; i++) {
            if (bResult.length <= i + 1) {
                bData[i] = 0;
            } else {
                bData[i] = bResult[i + 1];
            }
        }
        byte  iRes = (byte) ModbusUtil.registersToInt(bData);
        Log.d("TestLog", "Value of s8: " +  Integer.toString(iRes));
        return iRes;
    }

    /**
     * Requests the records firstRecord, firstRecord + 1, ... one at a time and puts the data of
     * each into its own recordSize * 2 slot of the result.
     */
    public static byte[] readIndexArchive(int archNum,int firstRecord,int recordCount,int recordSize) throws ModbusException, IOException{
        // Each record gets recordSize * 2 characters: recordSize 4 and recordCount 3 give 24
        // bytes, with record i starting at i * 8. A record shorter than its slot leaves zeros at
        // the end of the slot, and recordCount 0 sends no requests and returns an empty array.
        byte[] res = new byte[recordSize*2 * recordCount];

        Log.d("myLogs", "ReadIndexArchive: FirstRecord: " + firstRecord );

        for (int i = 0; i <= recordCount-1; i++) {
            // Each request asks for one record.
            ReadIndexArchivesResponse respArch = (ReadIndexArchivesResponse) ModbusFunctions.readIndexArchive(archNum, 1, firstRecord + i);
            // The reply is handled as the characters of its hex text, not as raw bytes, so every
            // following index counts characters.
            byte[] temp = respArch.getHexMessage().getBytes();
            // Characters 6 and 7 must exist before they are read as the byte count.
            if (temp.length < 8) {
                throw new ModbusIOException("Invalid response length");
            }
            byte[] bTemp = {temp[6],temp[7]};
            // Each data byte takes two characters, so the count is doubled; checkedDataLength
            // makes sure the last character the copy loop reads exists.
            int dataLength = checkedDataLength(temp, Utility.getUnsignedByteCount(bTemp) * 2);

            byte[] tempres = new byte[dataLength];

            // копируем по два символа, пропуская каждый третий (разделитель)
            int charsInPair = 0;
            int inIndex = 9;
            // outIndex counts output characters and inIndex counts input characters. Every third
            // input character is skipped, so input positions 9, 10, 12, 13, 15... fill output
            // positions 0, 1, 2, 3, 4...
            for (int outIndex = 0; outIndex < dataLength;) {
                if(charsInPair==2){
                    charsInPair=0;
                }
                else {
                    tempres[outIndex] = temp[inIndex];
                    charsInPair++;
                    outIndex++;
                }
                inIndex++;
            }

            System.arraycopy(tempres, 0, res, i * recordSize * 2, tempres.length);
        }

        return res;
    }
    /**
     * Sends one request with archNum, a record count of 1 and field1 to field6, and returns the
     * data characters of the reply.
     */
    public static byte[] readTimeArchive(int archNum,int field1,int field2,int field3,int field4,int field5,int field6,int field7,int subType,int telemetryGroup) throws ModbusException, IOException {
        ReadIndexArchivesResponse respArch = (ReadIndexArchivesResponse) ModbusFunctions.readTimeArchive(archNum, 1, field1, field2, field3, field4, field5, field6);
        String sResp = respArch.getHexMessage();
        Log.d("myLogs", "sResp: "+ sResp);
        byte[] temp = sResp.getBytes();
        if (temp.length < 8) {
            throw new ModbusIOException("Invalid response length");
        }
        byte[] bTemp = {temp[6], temp[7]};
        // Same layout as readIndexArchive: doubled count from characters 6 and 7, checked against
        // the message length.
        int dataLength = checkedDataLength(temp, Utility.getUnsignedByteCount(bTemp)*2);

        byte[] res = new byte[dataLength];

        // копируем по два символа, пропуская каждый третий (разделитель)
        int charsInPair = 0;
        int inIndex = 9;

        // With dataLength 4 the loop reads characters 9, 10, 12 and 13 and skips 11.
        for(int outIndex = 0; outIndex < dataLength;) {
            if(charsInPair==2){
                charsInPair=0;
            }
            else {
                res[outIndex] = temp[inIndex];
                charsInPair++;
                outIndex++;
            }
            inIndex++;
        }
        Log.d("TestLog", "Time archive");

        return res;
    }

    /**
     * Asks the device for its name and returns it as a string, cut at the first zero byte.
     */
    public static String getVersion()throws ModbusException, IOException {
        GetDevNameResponse resp = (GetDevNameResponse) ModbusFunctions.getDevName();
        byte[] bData = resp.getHexMessage().getBytes();
        if (bData.length < 8) {
            throw new ModbusIOException("Invalid response length");
        }

        // These two characters are decoded with getByteCount, while the archive readers use
        // getUnsignedByteCount.
        byte[] bTemp = {bData[6], bData[7]}; // сколько байт  мы получаем для расшифровки
        int dataLength = checkedDataLength(bData, Utility.getByteCount(bTemp) * 2);
        byte[] tempres = new byte[dataLength];
        // копируем по два символа, пропуская каждый третий (разделитель)
        int charsInPair = 0;
        int inIndex = 9;
        // Same two-characters-then-separator walk as the archive readers, starting at character 9.
        for (int outIndex = 0; outIndex < dataLength; ) {
            if (charsInPair == 2) {
                charsInPair = 0;
            } else {
                tempres[outIndex] = bData[inIndex];
                charsInPair++;
                outIndex++;
            }
            inIndex++;
        }
        byte[] byteArray = Utility.getByteArray(tempres);
        // Only the bytes before the first zero form the name; see getDevNameDataLength for the
        // case with no zero.
        int iLen = getDevNameDataLength(byteArray);
        byte[] byteArr2 = new byte[iLen];
        System.arraycopy(byteArray, 0, byteArr2, 0, iLen);
        // Uses the platform default charset to turn the bytes into text.
        String  sResp = new String(byteArr2);

        Log.d("myLogs", "sResp: "+ sResp);
        return sResp;
    }

    /**
     * Returns each register as a decimal string of its unsigned 16-bit value; the two zero high
     * bytes keep the int positive, so FF FE gives "65534".
     */
    public static String[] readRegisters(int pointCode, int number) throws ModbusException, IOException {
        byte[] bResult;
        String[] res = new String[number];
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), number);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), number);
        }
		byte numOfByte = bResult[2];
        Log.d("TestLog", "NUMBER OF : " + numOfByte);
        Log.d("TestLog", "NUMBER OF : " + numOfByte/number);
        for (int i = 0; i < number; i++) {
            byte[] bData = new byte[4];
            bData[0] = 0;
            bData[1] = 0;
            for (int j = 2; j < 4  ; j++) {
                // Register i lies at reply bytes 3 + 2i and 4 + 2i; there is no length check, so a
                // short reply throws ArrayIndexOutOfBoundsException.
                bData[j] = bResult[j + 1 + i*2];
            }
			int value = ModbusUtil.registersToInt(bData);
            res[i] = String.valueOf(value);
        }
        return res;
    }
    /**
     * Returns count if every character the copy loop needs exists, else throws. Count 4 reads
     * characters 9, 10, 12 and 13, and the formula gives 9 + 3 + 1 = 13, so the message must be at
     * least 14 long. A negative count always fails; a count of 0 passes without any length check.
     * Long arithmetic keeps large counts from overflowing.
     */
    private static int checkedDataLength(byte[] msg, int count) throws ModbusIOException {
        // data starts at offset 9, two characters followed by one separator
        long last = 9L + (count - 1) + (count - 1) / 2;
        if (count < 0 || (count > 0 && last >= msg.length)) {
            throw new ModbusIOException("Invalid response length");
        }
        return count;
    }

    /**
     * Returns the index of the first zero byte, for example 2 for {'A', 'B', 0, 'C'}. The scan
     * stops at the last index, so a buffer with no zero gives length - 1, and an empty buffer
     * gives 0.
     */
    private static int getDevNameDataLength(byte[] buf) {
        int i;
        int bufSize = buf.length;
        for (i = 0; i < bufSize - 1 && buf[i] != 0; i++) ;
        return i;
    }

    /**
     * number counts floats, so twice as many registers are read; float i comes from reply bytes 3
     * + 4i to 6 + 4i, and one missing byte makes that float 0.0.
     */
    public static float[] readFloatRegisters(int pointCode, int number) throws ModbusException, IOException {
        byte[] bResult;
        float[] fResult = new float[number];
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), number*2);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), number*2);
        }
        // each float takes 4 bytes after the 3-byte response header
        for (int i = 0; i < number  ; i++) {
            byte[] bData = new byte[4];
            for (int j = 0; j <=3; j++) {
                if (bResult.length <= j + 3 + i*4) {
                    bData = new byte[]{0, 0, 0, 0};
                    break;
                } else {
                    bData[j] = bResult[j + 3 + i*4];
                }
            }
            fResult[i] = ModbusUtil.registersToFloat(bData);
            Log.d("MULTI_READ", "read float registers" + " i: " + i+ " fResult[i]: " + fResult[i]);
        }

        return fResult;
    }

    /**
     * number counts values, not pairs: number 4 reads 8 registers and decodes two pairs, with ints
     * at bytes 3 and 11 and floats at bytes 7 and 15. The result alternates Integer and Float, and
     * with an odd number its last element stays null.
     */
    public static Object[] readDoubleRegisters(int pointCode, int number) throws ModbusException, IOException {
        byte[] bResult;
        float[] fResult = new float[number/2];
        int[] iResult = new int[number/2];
        Object[] res = new Object[number];
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), number*2);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), number*2);
        }
        // each pair takes 8 bytes after the 3-byte header: 4 bytes int, then 4 bytes float
        for (int i = 0; i < number/2  ; i++) {
            byte[] bData = new byte[4];
            for (int j = 0; j <=3; j++) {
                // One missing byte makes the whole int of this pair zero; the float below is
                // checked the same way.
                if (bResult.length <= j + 3 + i*8) {
                    bData = new byte[]{0, 0, 0, 0};
                    break;
                } else {
                    bData[j] = bResult[j + 3 + i*8];
                }
            }

            int iRes = ModbusUtil.registersToInt(bData);
            Log.d("ModbusObjects", "iRes: " + iRes);
            iResult[i] = iRes;

            byte[] bData1 = new byte[4];
            for (int j = 0; j <=3; j++) {
                if (bResult.length <= j + 7 + i*8) {
                    bData1 = new byte[]{0, 0, 0, 0};
                    break;
                } else {
                    bData1[j] = bResult[j + 7 + i*8];
                }
            }
            float fRes = ModbusUtil.registersToFloat(bData1);
            Log.d("ModbusObjects", "fRes: " + fRes);
            fResult[i] = fRes;

            res[i*2] = iResult[i];
            res[i*2+1] = fResult[i];

        }

        return res;
    }

    /**
     * Register i comes from reply bytes 3 + 2i and 4 + 2i with zero high bytes, giving 0 to 65535;
     * if either byte is missing that value is 0.
     */
    public static int[] readUnsigned16Registers(int pointCode, int number) throws ModbusException, IOException {
        byte[] bResult;
        int[] res = new int[number];
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), number);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), number);
        }
        Log.d("READ_RESPONSE", "ReadUnsigned8Registers: " + RequestUtil.toHex(bResult)+ " number: " +number);

        for (int i = 0; i < number; i++) {
            Log.d("READ_RESPONSE", " i: " + i);
            byte[] bData = new byte[4];
            bData[0] = 0;
            bData[1] = 0;

            for (int j = 2; j < 4  ; j++) {
                if (bResult.length <= j + i*2 + 1) {
                    bData = new byte[]{0, 0, 0, 0};
                    break;

                } else {
                    bData[j] = bResult[j + i*2 + 1];
                }
            }
            Log.d("READ_RESPONSE", " i: " + i + " bData: " + RequestUtil.toHex(bData) );
            int value = ModbusUtil.registersToInt(bData);
            res[i] = value;
        }
        return res;
    }

    /**
     * Decodes exactly like readUnsigned16Registers, returning full 16-bit values without reducing
     * them to 8 bits.
     */
    public static int[] readUnsigned8Registers(int pointCode, int number) throws ModbusException, IOException {
        byte[] bResult;
        int[] res = new int[number];
        if (isHolding(pointCode)){
            bResult = ModbusFunctions.readHoldingRegisters(logToAbs(pointCode), number);
        }else {
            bResult = ModbusFunctions.readInputRegisters(logToAbs(pointCode), number);
        }

        for (int i = 0; i < number; i++) {
            Log.d("READ_RESPONSE", " i: " + i);
            byte[] bData = new byte[4];
            bData[0] = 0;
            bData[1] = 0;

            for (int j = 2; j < 4  ; j++) {
                if (bResult.length <= j + i*2 + 1) {
                    bData = new byte[]{0, 0, 0, 0};
                    break;

                } else {
                    bData[j] = bResult[j + i*2 + 1];
                }
            }
            Log.d("READ_RESPONSE", " i: " + i + " bData: " + RequestUtil.toHex(bData) );
            int value = ModbusUtil.registersToInt(bData);
            res[i] = value;
        }
        return res;
    }

    /**
     * Writes the first count floats, two registers each, high word first; a value array shorter
     * than count throws ArrayIndexOutOfBoundsException before anything is sent.
     */
    public static void writeFloatRegisters(int regNumOutput,float[] value, int count) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[count*2]; // данные содержат 2 регистра*количество на запись

        SimpleRegister sim1;
        SimpleRegister sim2;

        for (int i = 0; i < count; i++) {
            sim1 = new SimpleRegister(1);
            sim2 = new SimpleRegister(1);
            byte[] out = ModbusUtil.floatToRegisters(value[i]);
            byte[] firstWord = {out[0], out[1]};
            byte[] secondWord = {out[2], out[3]};
            sim1.setValue(firstWord);
            sim2.setValue(secondWord);
            registers[i*2] = sim1;
            registers[i*2+1] = sim2;
        }

        try {
            ModbusFunctions.writeMultipleRegisters( regNumOutput - 400001, registers );
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }

    }

    /**
     * Each short is cut to its low 8 bits and sent as 0..255 in its own register: 256 is written
     * as 0 and -1 as 255.
     */
    public static void writeUnsigned8Registers(int regNumOutput,short[] value, int count) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[count]; // данные содержат 1 регистр*количество на запись

        SimpleRegister sim1;

        for (int i = 0; i < count; i++) {
            sim1 = new SimpleRegister(1);
            byte out = (byte) value[i];
            int value1 = ModbusUtil.unsignedByteToInt(out);
            sim1.setValue(value1);
            registers[i] = sim1;
        }

        try {
            ModbusFunctions.writeMultipleRegisters( regNumOutput - 400001, registers );
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }

    }

    /**
     * Each element is written as an unsigned 16-bit value, so (short) 300 is sent as 300.
     */
    public static void writeUnsigned16Registers(int regNumOutput,short[] value, int count) throws ModbusException, IOException {
        Register[] registers;
        registers = new Register[count]; // данные содержат 1 регистр*количество на запись

        SimpleRegister sim1;

        for (int i = 0; i < count; i++) {
            sim1 = new SimpleRegister(1);
            // Masking undoes sign extension of the short.
            int value1 = value[i] & 0xFFFF;
            sim1.setValue(value1);
            registers[i] = sim1;
        }

        try {
            ModbusFunctions.writeMultipleRegisters( regNumOutput - 400001, registers );
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(0);
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }

    }


    /**
     * Adds the spans date2 to date4 and date1 to date3, in milliseconds, and converts the sum to
     * whole seconds: spans of 1800000 ms and 600000 ms give 2400. Utility.getRecordCount turns the
     * seconds and t into a count, and the result is cut to int.
     */
    public int getRecordCount(Date date1, Date date2, final Date date3, Date date4, int t) {
        final Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Calendar cal3 = Calendar.getInstance();
        cal.setTime(date2);
        cal1.setTime(date4);
        cal2.setTime(date1);
        cal3.setTime(date3);
        long diff2 = cal1.getTimeInMillis()-cal.getTimeInMillis();
        long diff3 = cal3.getTimeInMillis()-cal2.getTimeInMillis();
        long diff4 = (diff2+diff3)/1000;
        Log.d("myLogs", "differense: " + diff4);
        return (int) Utility.getRecordCount(diff4, t);
    }

    /**
     * Reads characters 6 and 7 as a decimal count n, then joins up to four character pairs from
     * positions 9-10, 12-13, 15-16 and 18-19 and parses them as one decimal number: count "02"
     * with pairs "12" and "34" gives 1234. The text is parsed in base 10, not hex.
     */
    public int getByteCount(String str) {

        byte[] bytes = str.getBytes();
        byte[] temp = {bytes[6],bytes[7]};
        int dataLength = Integer.parseInt(new String(temp));

        // With n above 4 the extra slots stay zero, and with n of 0 the string is empty; both make
        // Integer.parseInt throw NumberFormatException.
        byte[] tempres = new byte[dataLength*2];

        for (int i = 0; i <= dataLength-1; i++) {
            switch(i){
                case 0:{
                    tempres[0] = bytes[9];
                    tempres[1] = bytes[10];
                    break;
                }
                case 1:{
                    tempres[2] = bytes[12];
                    tempres[3] = bytes[13];
                    break;
                }
                case 2:{
                    tempres[4] = bytes[15];
                    tempres[5] = bytes[16];
                    break;
                }
                case 3:{
                    tempres[6] = bytes[18];
                    tempres[7] = bytes[19];
                    break;
                }
            }
        }
        String val = new String(tempres);
        int res = Integer.parseInt(val);

        return res;
    }
}
