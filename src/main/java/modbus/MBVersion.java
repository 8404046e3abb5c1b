/*
 * Carries a device's identifier, name, data type, numeric and text state, error text and byte
 * buffer, with a getter and setter for each; buffers passed in through the constructor or setBuf
 * are cloned, while getBuf returns the stored array itself.
 */
package modbus;

import java.io.Serializable;

public class MBVersion implements Serializable {
    private int iID;
    private String sDeviceName;
    private int iDataType;
    private int iState;
    private String sState;
    private String sError;
    private byte[] aByte;

    /**
     * Data type defaults to 11; sError and the buffer stay null, so getBuf returns null until
     * setBuf is called.
     */
    public MBVersion(){
        iID = 0;
        sDeviceName = "";
        iDataType = 11;
        iState = 0;
        sState = "";
    }

    /**
     * A null aByte throws NullPointerException here because the buffer is cloned.
     */
    public MBVersion(int iID, String sDeviceName, int iDataType, int iState, String sError, String sState, byte[] aByte){
        this.iID = iID;
        this.sDeviceName = sDeviceName;
        this.iDataType = iDataType;
        this.iState = iState;
        this.sError = sError;
        this. sState = sState;
        this.aByte = aByte.clone();
    }

    public String getDeviceName() {
        return sDeviceName;
    }

    public void setDeviceName(String sDeviceName) {
        this.sDeviceName = sDeviceName;
    }

    public int getID(){
        return iID;
    }

    public void setID(int iID){
        this.iID = iID;
    }

    public int getVerDataType() {
        return iDataType;
    }

    public void setVerDataType(int iDataType) {
        this.iDataType=iDataType;
    }

    public int getState() {
        return iState;
    }

    public void setState(int iState) {
        this. iState = iState;
    }

    public String getStringState() {
        return sState;
    }

    public void setStringState(String sState) {
        this.sState = sState;
    }

    public String getError() {
        return sError;
    }

    public void setError(String sError) {
        this.sError = sError;
    }

    /**
     * Returns the stored array, not a copy, so changes through it affect this object.
     */
    public byte[] getBuf() {
        return aByte;
    }

    public void setBuf(byte[] aByte) {
        this.aByte=aByte.clone();
    }
}
