/*
 * Serializable holder for a named group of values. It keeps an ID, state and error strings, a raw
 * byte buffer, archive-style time and date bounds, a record count, time increments, read flags, a
 * dimension string, and a content list of per-element maps. Members are plain getters and setters.
 * The element count is read live from the content list, and the byte buffer is copied on the way
 * in.
 */
package modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MBGroup implements Serializable {
    /**
     * iRecordCount has no initializer and defaults to 0; the others start at the values shown,
     * including 3600 for iCustomTimeInc.
     */
    private int iID = 0, iState = 0, iRecordCount, iTimeInc = 0, iCustomTimeInc = 3600;

    private String sGroupName = "", mDimension = "", sError;

    private boolean bDistributed = true, readOnConnect = false, readPageSelect = false;

    /**
     * Starts as an empty list, so getGroupElemCount returns 0 on a new instance rather than
     * throwing.
     */
    private List<HashMap<String, Object>> mContent = new ArrayList<>();

    private String sState;

    private byte[] aByte;

    private Date iTimeFrom, iTimeTo, iDateFrom, iDateTo;

    public MBGroup() {
    }

    /**
     * Takes no readOnConnect, readPageSelect or dimension argument, so those keep false, false and
     * "".
     */
    public MBGroup(int iID,
                   String sGroupName,
                   boolean bDistributed,
                   byte[] buf,
                   String sState,
                   int iState,
                   String sError,
                   Date iTimeFrom,
                   Date iTimeTo,
                   Date iDateFrom,
                   Date iDateTo,
                   int iRecordCount,
                   int iTimeInc,
                   int iCustomTimeInc,
                   List<HashMap<String, Object>> mContent) {

        this.iID = iID;
        this.sGroupName = sGroupName;
        this.bDistributed = bDistributed;
        this.iState = iState;
        this.sError = sError;
        this.sState = sState;
        // buf is cloned, so a null buf throws NullPointerException. mContent is kept as the
        // caller's reference and may be null, which later makes getGroupElemCount throw.
        this.aByte = buf.clone();
        this.iTimeFrom = iTimeFrom;
        this.iTimeTo = iTimeTo;
        this.iDateFrom = iDateFrom;
        this.iDateTo = iDateTo;
        this.iRecordCount = iRecordCount;
        this.iTimeInc = iTimeInc;
        this.iCustomTimeInc = iCustomTimeInc;
        this.mContent = mContent;
    }

    public String getGroupName() {
        return sGroupName;
    }

    public void setGroupName(String name) {
        sGroupName = name;
    }

    public int getID() {
        return iID;
    }

    public void setID(int iD) {
        iID = iD;
    }

    public boolean getDistributed() {
        return bDistributed;
    }

    public void setDistributed(boolean distributed) {
        bDistributed = distributed;
    }

    public int getGroupElemCount() {
        // Counts the entries of the list as it is now, so adding to the list returned by
        // getContent changes this result.
        return mContent.size();
    }

    public int getState() {
        return iState;
    }

    public void setState(int State) {
        this.iState = State;
    }

    public String getError() {
        return sError;
    }

    public void setError(String Error) {
        this.sError = Error;
    }

    public String getStringState() {
        return sState;
    }

    public void setStringState(String State) {
        this.sState = State;
    }

    public byte[] getBuf() {
        // Returns the held array itself; only setBuf and the constructor copy.
        return aByte;
    }

    public void setBuf(byte[] buf) {
        aByte = buf.clone();
    }

    public int getArchiveCount() {
        // Reads iRecordCount, the same field setArchiveCount writes.
        return iRecordCount;
    }

    public void setArchiveCount(int ArchNum) {
        iRecordCount = ArchNum;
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

    public int getTimeInc() {
        return iTimeInc;
    }

    public void setTimeInc(int TimeInc) {
        iTimeInc = TimeInc;
    }

    public int getCustomTimeInc() {
        return iCustomTimeInc;
    }

    public void setCustomTimeInc(int TimeInc) {
        iCustomTimeInc = TimeInc;
    }

    public List<HashMap<String, Object>> getContent() {
        return mContent;
    }

    public void setContent(List<HashMap<String, Object>> Content) {
        // Stores the given list as is, replacing the previous one; a null list makes
        // getGroupElemCount throw NullPointerException.
        this.mContent = Content;
    }

    public boolean getReadOnConnect() {
        return readOnConnect;
    }

    public void setReadOnConnect(boolean readOnConnect) {
        this.readOnConnect = readOnConnect;
    }

    public boolean getReadOnPageSelect() {
        return readPageSelect;
    }

    public void setReadOnPageSelect(boolean readPageSelect) {
        this.readPageSelect = readPageSelect;
    }

    public String getDimension() {
        return mDimension;
    }

    public void setDimension(String Dimension) {
        this.mDimension = Dimension;
    }
}
