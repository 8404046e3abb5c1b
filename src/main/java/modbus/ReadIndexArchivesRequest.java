/*
 * Builds the request for function 0x41. Callers set the array number, record count and request
 * type, then either a first record number or six date-time bytes, and writeData serialises them in
 * a fixed order. createResponse pairs the request with a ReadIndexArchivesResponse carrying the
 * same transaction ID (or headless flag) and unit ID, so the reply can be matched to it. No
 * incoming payload is parsed.
 */
package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class ReadIndexArchivesRequest extends ModbusRequest {
    private int mArrayNumber;
    private int mRecordCount;
    private int mRequestType;
    private int mFirstRecord;

    private int mSec;
    private int mMin;
    private int mHour;
    private int mDay;
    private int mMounth;
    private int mYear;

    public ReadIndexArchivesRequest() {
        super();
        setFunctionCode(0x41);
    }

    public void setArray(int iArrayNumber) {
        mArrayNumber = iArrayNumber;
    }

    @Override
    public ModbusResponse createResponse() {
        // The transaction ID is copied only in framed mode; in headless mode there is no
        // transaction ID to match, so the headless flag is copied instead.
        ReadIndexArchivesResponse res = new ReadIndexArchivesResponse();
        if (!isHeadless()) {

            res.setTransactionID(getTransactionID());
        } else {
            res.setHeadless();
        }
        res.setUnitID(getUnitID());
        return res;
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        // Payload layout is two bytes of array number, two bytes of record count, one byte of
        // request type, then the variant part. writeShort and writeByte keep only the low 16 or 8
        // bits, so a year of 300 goes out as 44.
        dout.writeShort(getArrayNumber());
        dout.writeShort(getRecordCount());
        dout.writeByte(getRequestType());
        // Type 0 adds a two-byte first record, making 7 bytes in all; any other type adds six
        // single bytes from seconds to year, making 11. Unset fields stay 0, so a request with no
        // type set uses the first-record form.
        if (getRequestType() == 0){
            dout.writeShort(getFirstRecord());
        } else {
            dout.writeByte(getSec());
            dout.writeByte(getMin());
            dout.writeByte(getHour());
            dout.writeByte(getDay());
            dout.writeByte(getMounth());
            dout.writeByte(getYear());
        }
    }

    @Override
    public void readData(DataInput din) throws IOException {
    }

    private int getRequestType() {
        return mRequestType;
    }

    public void setRequestType(int mRequestType) {
        this.mRequestType = mRequestType;
    }

    private int getFirstRecord() {
        return mFirstRecord;
    }

    public void setFirstRecord(int mFirstRecord) {
        this.mFirstRecord = mFirstRecord;
    }

    private int getRecordCount() {
        return mRecordCount;
    }

    public void setRecordCount(int mRecordCount) {
        this.mRecordCount = mRecordCount;
    }

    private int getArrayNumber() {
        return mArrayNumber;
    }

    public int getSec() {
        return mSec;
    }

    public void setSec(int mSec) {
        this.mSec = mSec;
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int mMin) {
        this.mMin = mMin;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int mHour) {
        this.mHour = mHour;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int mDay) {
        this.mDay = mDay;
    }

    public int getMounth() {
        return mMounth;
    }

    public void setMounth(int mMounth) {
        this.mMounth = mMounth;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int mYear) {
        this.mYear = mYear;
    }
}
