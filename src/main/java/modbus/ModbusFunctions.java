/*
 * Builds jamod Modbus requests for the unit address supplied by NfcvTransaction, runs each through
 * a new NfcvTransaction, and turns replies into raw byte frames. Every request is marked headless,
 * so its hex message starts at the unit ID with no TCP header. getModbusArray rebuilds that hex
 * text as bytes and appends two CRC bytes from ModbusUtil.calculateCRC. The last reply is kept in
 * the static mResponse, which each request method overwrites; getModbus and the no-argument
 * getModbusArray read it, so they must be called after the request whose reply they need.
 */
package modbus;

import android.util.Log;

import java.io.IOException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;

import nfc.NfcvTransaction;

import utils.RequestUtil;

public class ModbusFunctions {
    /**
     * Reply of the most recent request; null before the first request and from the start of
     * writeSingleRegister until its reply arrives.
     */
    private static ModbusResponse mResponse;


    // Converts the space-separated hex message into raw bytes and appends the CRC
    public static byte[] getModbusArray() {
        // The sizes assume three characters per byte, two hex digits and one separator: a
        // 9-character text such as "01 03 02 " gives 6 digits in bDec, 3 bytes in bValue and a
        // 5-byte result. Throws NullPointerException if no request has stored a reply yet.
        byte[] bHex = mResponse.getHexMessage().getBytes();
        byte[] bDec = new byte[bHex.length / 3 * 2];
        byte[] bValue = new byte[bDec.length / 2];
        byte[] bValueCRC = new byte[bValue.length + 2];
        int leftCount = 0;
        int leftBound = 0;
        // Copies two characters, then on the third resets the counter and steps i back, so the
        // separator is skipped without leaving a gap in bDec; leftBound advances on every pass.
        for(int i = 0; i < bDec.length; i++){
            if(leftCount != 2){
                bDec[i] = bHex[leftBound];
                leftCount += 1;
            } else {
                leftCount = 0;
                i -=1;
            }
            leftBound += 1;
        }
       // Each digit pair is parsed in base 16 and narrowed to a byte, so "ff" becomes 255 and then
       // -1.
       for(int i = 0; i < bDec.length; i+=2){
            byte[] bTmp = new byte[] {bDec[i], bDec[i + 1]};
            bValue[i / 2] = (byte)Integer.parseInt(new String(bTmp), 16);
        }
        // The CRC covers the message bytes only, and its two values are appended in the order
        // calculateCRC returns them.
        int[] iCRC = ModbusUtil.calculateCRC(bValue, 0, bValue.length);
        System.arraycopy(bValue, 0, bValueCRC, 0, bValue.length);
        bValueCRC[bValueCRC.length - 2] = (byte) iCRC[0];
        bValueCRC[bValueCRC.length - 1] = (byte) iCRC[1];
        return bValueCRC;
    }

    /**
     * Same conversion for a given reply, logging the input and the finished frame; a null reply
     * yields the single byte {0} instead of a frame.
     */
    public static byte[] getModbusArray(ModbusResponse mbr) {
        if(mbr == null) return new byte[] {0};
        byte[] bHex = mbr.getHexMessage().getBytes();
        String s = RequestUtil.toHex(bHex);
        Log.d("LOGTAG11", "getModbusArray in: " + s);
        byte[] bDec = new byte[bHex.length / 3 * 2];
        byte[] bValue = new byte[bDec.length / 2];
        byte[] bValueCRC = new byte[bValue.length + 2];
        int leftCount = 0;
        int leftBound = 0;
        for(int i = 0; i < bDec.length; i++){
            if(leftCount != 2){
                bDec[i] = bHex[leftBound];
                leftCount += 1;
            } else {
                leftCount = 0;
                i -=1;
            }
            leftBound += 1;
        }
        for(int i = 0; i < bDec.length; i+=2){
            byte[] bTmp = new byte[] {bDec[i], bDec[i + 1]};
            bValue[i / 2] = (byte)Integer.parseInt(new String(bTmp), 16);
        }
        int[] iCRC = ModbusUtil.calculateCRC(bValue, 0, bValue.length);
        System.arraycopy(bValue, 0, bValueCRC, 0, bValue.length);
        bValueCRC[bValueCRC.length - 2] = (byte) iCRC[0];
        bValueCRC[bValueCRC.length - 1] = (byte) iCRC[1];
        s = RequestUtil.toHex(bValueCRC);
        Log.d("LOGTAG11", "getModbusArray: " + s);
        return bValueCRC;
    }

    /**
     * Same conversion applied to a request, giving its bytes followed by the CRC; mbr must not be
     * null.
     */
    public static byte[] getModbusArray(ModbusRequest mbr){
        byte[] bHex = mbr.getHexMessage().getBytes();
        byte[] bDec = new byte[bHex.length / 3 * 2];
        byte[] bValue = new byte[bDec.length / 2];
        byte[] bValueCRC = new byte[bValue.length + 2];
        int leftCount = 0;
        int leftBound = 0;
        for(int i = 0; i < bDec.length; i++){
            if(leftCount != 2){
                bDec[i] = bHex[leftBound];
                leftCount += 1;
            } else {
                leftCount = 0;
                i -=1;
            }
            leftBound += 1;
        }
        for(int i = 0; i < bDec.length; i+=2){
            byte[] bTmp = new byte[] {bDec[i], bDec[i + 1]};
            bValue[i / 2] = (byte)Integer.parseInt(new String(bTmp), 16);
        }
        int[] iCRC = ModbusUtil.calculateCRC(bValue, 0, bValue.length);
        System.arraycopy(bValue, 0, bValueCRC, 0, bValue.length);
        bValueCRC[bValueCRC.length - 2] = (byte) iCRC[0];
        bValueCRC[bValueCRC.length - 1] = (byte) iCRC[1];
        return bValueCRC;
    }

    /**
     * Returns the stored reply's hex text unconverted; throws NullPointerException before any
     * reply is stored.
     */
    public static String getModbus(){
        return mResponse.getHexMessage();
    }

    public static byte[] readCoilStatus(int startAddress, int bitCount) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadCoilsRequest mRequest = new ReadCoilsRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Coil addresses are 1-based here: address 1 becomes reference 0.
        mRequest.setReference(startAddress - 1);
        mRequest.setBitCount(bitCount);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    public static byte[] readInputStatus(int startAddress, int bitCount) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadInputDiscretesRequest mRequest = new ReadInputDiscretesRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Discrete inputs are numbered from 10001, so 10001 becomes reference 0 and 10005 becomes
        // 4.
        mRequest.setReference(startAddress - 10001);
        mRequest.setBitCount(bitCount);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    public static byte[] readHoldingRegisters(int startAddress, int wordCount) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadMultipleRegistersRequest mRequest = new ReadMultipleRegistersRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Unlike the coil and discrete-input reads, the address is passed unchanged, so the caller
        // supplies the zero-based reference.
        mRequest.setReference(startAddress);
        mRequest.setWordCount(wordCount);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    public static byte[] readInputRegisters(int startAddress, int wordCount) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadInputRegistersRequest mRequest = new ReadInputRegistersRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Address passed unchanged, as in readHoldingRegisters.
        mRequest.setReference(startAddress);
        mRequest.setWordCount(wordCount);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    public static byte[] forceSingleCoil(int startAddress, boolean bCoil) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        WriteCoilRequest mRequest = new WriteCoilRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Same 1-based coil numbering as readCoilStatus.
        mRequest.setReference(startAddress - 1);
        mRequest.setCoil(bCoil);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    /**
     * Returns nothing; the reply is reachable only through mResponse, for example via getModbus.
     */
    public static void writeSingleRegister(int startAddress, Register register) throws ModbusException, IOException  {
        // Cleared first so that, if execute throws, the previous request's reply is no longer
        // held.
        mResponse = null;
        byte slaveAddress = getSlaveAddress();
        WriteSingleRegisterRequest mRequest = new WriteSingleRegisterRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Address passed unchanged, unlike the coil writes.
        mRequest.setReference(startAddress);
        mRequest.setRegister(register);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        Log.d("TestLog", "Response(function 06): " + mResponse.getHexMessage());
    }

    public static byte[] forceMultipleCoils(int startAddress, BitVector bvCoils) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        WriteMultipleCoilsRequest mRequest = new WriteMultipleCoilsRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        // Same 1-based numbering as the single-coil write.
        mRequest.setReference(startAddress - 1);
        mRequest.setCoils(bvCoils);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return getModbusArray(mResponse);
    }

    /**
     * Like writeSingleRegister, returns nothing and leaves the reply in mResponse.
     */
    public static void writeMultipleRegisters(int startAddress, Register[] registers) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        WriteMultipleRegistersRequest mRequest = new WriteMultipleRegistersRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        mRequest.setReference(startAddress);
        mRequest.setRegisters(registers);
        Log.d("TestLog", "Request(function 16): " + mRequest.getHexMessage());

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
    }

    /**
     * Returns the reply object itself rather than a byte frame, and also stores it in mResponse.
     */
    public static ModbusResponse getDevName() throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        GetDevNameRequest mRequest = new GetDevNameRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return mResponse;
    }

    public static ModbusResponse readIndexArchive(int iArray, int iRecordCount, int iFirstRecord) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadIndexArchivesRequest mRequest = new ReadIndexArchivesRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        mRequest.setArray(iArray);
        mRequest.setRecordCount(iRecordCount);
        // Type 0 is paired with a first-record number; readTimeArchive uses type 1 with date and
        // time fields on the same request class.
        mRequest.setRequestType(0);
        mRequest.setFirstRecord(iFirstRecord);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return mResponse;
    }

    public static ModbusResponse readTimeArchive(int iArray, int iRecordCount, int iSec, int iMin, int iHour, int iDay, int iMounth, int iYear) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        ReadIndexArchivesRequest mRequest = new ReadIndexArchivesRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        mRequest.setArray(iArray);
        mRequest.setRecordCount(iRecordCount);
        mRequest.setRequestType(1);
        mRequest.setSec(iSec);
        mRequest.setMin(iMin);
        mRequest.setHour(iHour);
        mRequest.setDay(iDay);
        mRequest.setMounth(iMounth);
        mRequest.setYear(iYear);

        ModbusTransaction mTransaction;
        mTransaction = getTransaction(0);
        mTransaction.setRequest(mRequest);
        mTransaction.execute();

        mResponse = mTransaction.getResponse();
        return mResponse;
    }

    public static byte[] testFunction(int iDiagnosticCode, int iData) throws ModbusException, IOException {
        byte slaveAddress = getSlaveAddress();
        TestFunctionRequest mRequest = new TestFunctionRequest();
        mRequest.setHeadless();
        mRequest.setUnitID(slaveAddress);
        mRequest.setDiagnosticCode(iDiagnosticCode);
        mRequest.setDataCode(iData);

        ModbusTransaction mTransaction;
        // Rethrowing builds new exceptions carrying only the message, so the original stack trace
        // and cause are lost. A slave exception keeps its exception code.
        try {
            // getTransaction ignores its argument, so 2 yields the same kind of new
            // NfcvTransaction as the 0 used elsewhere.
            mTransaction = getTransaction(2);
        } catch (IOException e){
            throw new IOException(e.getMessage());
        }
        try {
            mTransaction.setRequest(mRequest);
            mTransaction.execute();

            mResponse = mTransaction.getResponse();
        } catch(ModbusIOException e){
            throw new ModbusIOException(e.getMessage());
        } catch(ModbusSlaveException e){
            throw new ModbusSlaveException(e.getType());
        } catch(ModbusException e){
            throw new ModbusException(e.getMessage());
        }
        // Reached only after a successful execute, so the frame comes from this call's reply.
        return getModbusArray(mResponse);
    }

    /**
     * Builds a fresh NfcvTransaction on every call whatever iTransactionType is, so no transaction
     * object is reused between requests.
     */
    private static ModbusTransaction getTransaction(int iTransactionType) throws IOException {
        return new NfcvTransaction();
    }
    /**
     * Unit ID for every request, read again from NfcvTransaction.getModbusRequestExtend each time
     * a request is built.
     */
    public static byte getSlaveAddress(){
        return NfcvTransaction.getModbusRequestExtend();
    }
}
