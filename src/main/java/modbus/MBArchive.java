/*
 * Serializable holder for one archive's settings, request window and read results: type, time
 * increments, record numbers, date and time bounds, raw byte buffers, a structure array, field
 * maps and collected strings. Every member is a plain getter or setter with no checks. The only
 * exceptions are that byte and int arrays are copied on the way in, and the string list grows one
 * value at a time through setString.
 */
package modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MBArchive implements Serializable {
    /**
     * The no-arg constructor sets these to 0, except iCustomTimeInc, which gets 3600.
     */
    private int iID, iArchType, iTimeInc, iCustomTimeInc, iArchNum, iArchFirst, iArchCount, iArchTotalBytes;

    private String sArchName, sArchSaveState, sError;

    private byte[] aByteArray, aByte;

    private Date iTimeFrom, iTimeTo, iDateFrom, iDateTo;

    /**
     * Only the full constructor sets these; otherwise they keep the int default of 0.
     */
    private int iArchReadState, iMaxRecordCount;

    private int[] aStructure;

    private List<Map<String, Object>> mArchiveFields;

    /**
     * Stays null until the full constructor passes a list or setString first runs.
     */
    private List<String> aString = null;

    /**
     * Leaves the other Strings, the arrays, the Dates and the lists null, so callers must set them
     * before reading them.
     */
    public MBArchive() {
        iID = 0;
        sArchName = "";
        iArchType = 0;
        iTimeInc = 0;
        iCustomTimeInc = 3600;
        iArchNum = 0;
        iArchFirst = 0;
        iArchCount = 0;
        iArchTotalBytes = 0;
    }

    public MBArchive(int iID,
                     String sArchName,
                     int iArchType,
                     int iTimeInc,
                     int iCustomTimeInc,
                     int iArchNum,
                     int iArchFirst,
                     int iArchCount,
                     int iArchReadState,
                     String sArchSaveState,
                     String sError,
                     List<Map<String, Object>> mArchiveFields,
                     byte[] archByteArray,
                     Date iTimeFrom,
                     Date iTimeTo,
                     Date iDateFrom,
                     Date iDateTo,
                     int iArchTotalBytes,
                     byte[] buf,
                     int[] structure,
                     List<String> aString,
                     int iMaxRecordCount) {

        this.iID = iID;
        this.sArchName = sArchName;
        this.iArchType = iArchType;
        this.iTimeInc = iTimeInc;
        this.iCustomTimeInc = iCustomTimeInc;
        this.iArchNum = iArchNum;
        this.iArchFirst = iArchFirst;
        this.iArchCount = iArchCount;
        this.iArchReadState = iArchReadState;
        this.iMaxRecordCount = iMaxRecordCount;
        this.sArchSaveState = sArchSaveState;
        this.sError = sError;
        this.mArchiveFields = mArchiveFields;
        // The three arrays are cloned so later writes to the caller's arrays do not reach this
        // object; a null archByteArray, buf or structure throws NullPointerException here. Lists
        // and Dates, by contrast, are kept as the same references.
        this.aByteArray = archByteArray.clone();
        this.iTimeFrom = iTimeFrom;
        this.iTimeTo = iTimeTo;
        this.iDateFrom = iDateFrom;
        this.iDateTo = iDateTo;
        this.iArchTotalBytes = iArchTotalBytes;
        this.aByte = buf.clone();
        this.aStructure = structure.clone();
        this.aString = aString;
    }

    public String getArchName() {
        return sArchName;
    }

    public void setArchName(String name) {
        sArchName = name;
    }

    public int getID() {
        return iID;
    }

    public void setID(int iD) {
        iID = iD;
    }

    public int getArchType() {
        return iArchType;
    }

    public void setArchType(int Type) {
        iArchType = Type;
    }

    public int getTimeInc() {
        return iTimeInc;
    }

    public void setTimeInc(int Inc) {
        iTimeInc = Inc;
    }

    public int getCustomTimeInc() {
        return iCustomTimeInc;
    }

    public void setCustomTimeInc(int Inc) {
        iCustomTimeInc = Inc;
    }

    public int getArchNum() {
        return iArchNum;
    }

    public void setArchNum(int ArchNum) {
        iArchNum = ArchNum;
    }

    public int getArchFirst() {
        return iArchFirst;
    }

    public void setArchFirst(int ArchFirst) {
        iArchFirst = ArchFirst;
    }

    public int getArchCount() {
        return iArchCount;
    }

    public void setArchCount(int ArchCount) {
        iArchCount = ArchCount;
    }

    public int getArchTotalBytes() {
        return iArchTotalBytes;
    }

    public void setArchTotalBytes(int ArchTotalBytes) {
        iArchTotalBytes = ArchTotalBytes;
    }

    public int getArchReadState() {
        return iArchReadState;
    }

    public void setArchReadState(int ArchReadState) {
        iArchReadState = ArchReadState;
    }

    public String getArchSaveState() {
        return sArchSaveState;
    }

    public void setArchSaveState(String ArchSaveState) {
        sArchSaveState = ArchSaveState;
    }

    public String getError() {
        return sError;
    }

    public void setError(String Error) {
        sError = Error;
    }

    public List<Map<String, Object>> getArchFields() {
        return mArchiveFields;
    }

    public void setArchFields(List<Map<String, Object>> ArchFields) {
        mArchiveFields = ArchFields;
    }

    public byte[] getArchByteArray() {
        // Returns the held array itself, not a copy, so writes into the result change this object.
        return aByteArray;
    }

    public void setArchByteArray(byte[] ArchByteArray) {
        // Cloned like the constructor arguments; a null argument throws NullPointerException.
        aByteArray = ArchByteArray.clone();
    }

    public Date getArchTimeFrom() {
        return iTimeFrom;
    }

    public void setArchTimeFrom(Date TimeFrom) {
        iTimeFrom = TimeFrom;
    }

    public Date getArchTimeTo() {
        return iTimeTo;
    }

    public void setArchTimeTo(Date TimeTo) {
        iTimeTo = TimeTo;
    }

    public Date getArchDateFrom() {
        return iDateFrom;
    }

    public void setArchDateFrom(Date DateFrom) {
        iDateFrom = DateFrom;
    }

    public Date getArchDateTo() {
        return iDateTo;
    }

    public void setArchDateTo(Date DateTo) {
        iDateTo = DateTo;
    }

    public byte[] getBuf() {
        // Like getArchByteArray, this hands out the stored array directly.
        return aByte;
    }

    public void setBuf(byte[] buf) {
        aByte = buf.clone();
    }

    public int[] getStructure() {
        return aStructure;
    }

    public void setStructure(int[] structure) {
        aStructure = structure.clone();
    }

    public List<String> getString() {
        return aString;
    }

    /**
     * Appends rather than replaces, and the first call creates the list: after setString("a") and
     * setString("b") on a new instance, getString returns ["a", "b"]. If the list came from the
     * constructor, values are added to that caller's list.
     */
    public void setString(String value) {
        if (aString == null) {
            aString = new ArrayList<>();
            aString.add(value);
        } else {
            aString.add(value);
        }
    }

    public int getMaxRecordCount() {
        return iMaxRecordCount;
    }

    public void setMaxRecordCount(int MaxRecordCount) {
        iMaxRecordCount = MaxRecordCount;
    }
}
