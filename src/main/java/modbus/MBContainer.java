/*
 * Serializable holder for one displayed value and its metadata. The number itself lives as strings
 * in two MBRegister objects: wRegister holds the whole part and fRegister the fractional part.
 * setValue splits a double across them and getValue parses and adds them back; the four U32
 * registers are only stored and returned.
 */
package modbus;

import java.io.Serializable;

public class MBContainer implements Serializable {
    private int iDataType, iDataFormat, id, iState;

    private String caption, sError, sState, sFormat;

    private MBRegister wRegister, fRegister, RegisterU32_1, RegisterU32_2, RegisterU32_3, RegisterU32_4;

    /**
     * Leaves every register null, so getValue and setValue throw NullPointerException until
     * setRegisterW and setRegisterF have been called.
     */
    public MBContainer() {
        id = 0;
        iDataType = 0;
        iDataFormat = 0;
        caption = "";
    }

    public MBContainer(MBRegister wRegister,
                       MBRegister fRegister,
                       int id,
                       int iDataType,
                       int iDataFormat,
                       int iState,
                       String caption, String sError,
                       String sState,
                       String sFormat) {

        this.wRegister = wRegister;
        this.fRegister = fRegister;
        this.id = id;
        this.iDataType = iDataType;
        this.iDataFormat = iDataFormat;
        this.iState = iState;
        this.caption = caption;
        this.sError = sError;
        this.sState = sState;
        this.sFormat = sFormat;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public MBRegister getRegisterW() {
        return wRegister;
    }

    public void setRegisterW(MBRegister Register) {
        this.wRegister = Register;
    }

    public MBRegister getRegisterF() { return fRegister; }

    public void setRegisterF(MBRegister Register) {
        this.fRegister = Register;
    }

    public double getValue() {
        // Both strings must parse or NumberFormatException is thrown. The whole part must be a
        // plain int string such as "12", not "12.0".
        return Integer.parseInt(wRegister.getRegValue()) + Float.parseFloat(fRegister.getRegValue());
    }

    /**
     * For 12.75 the cast gives 12, stored as "12", and the remainder 0.75 is stored as "0.75". For
     * -2.5 the cast truncates toward zero to -2 and the remainder is -0.5. The fraction passes
     * through float, so a value like 0.1 comes back only to float precision.
     */
    public void setValue(double value) {
        // Beyond the int range the cast clamps to Integer.MAX_VALUE or MIN_VALUE, and the whole
        // rest lands in fRegister as a large float.
        int nValue = (int) value;
        wRegister.setRegValue(Integer.toString(nValue));
        float fValue = (float) (value - nValue);
        fRegister.setRegValue(Float.toString(fValue));
    }

    public int getState() {
        return iState;
    }

    public void setState(int State) {
        this.iState = State;
    }

    public String getStringState() { return sState; }

    public void setStringState(String State) { this.sState = State; }

    public int getDataType() { return iDataType; }

    public void setDataType(int DataType) { this.iDataType = DataType; }

    public int getDataFormat() { return iDataFormat; }

    public void setDataFormat(int DataFormat) { this.iDataFormat = DataFormat; }

    public String getError() { return sError; }

    public void setError(String Error) { this.sError = Error; }

    public String getFormat() { return sFormat; }

    public void setFormat(String Format) { this.sFormat = Format; }

    public MBRegister getRegisterU32_1() {
        return RegisterU32_1;
    }

    public void setRegisterU32_1(MBRegister Register) {
        this.RegisterU32_1 = Register;
    }

    public MBRegister getRegisterU32_2() {
        return RegisterU32_2;
    }

    public void setRegisterU32_2(MBRegister Register) {
        this.RegisterU32_2 = Register;
    }

    public MBRegister getRegisterU32_3() {
        return RegisterU32_3;
    }

    public void setRegisterU32_3(MBRegister Register) {
        this.RegisterU32_3 = Register;
    }

    public MBRegister getRegisterU32_4() {
        return RegisterU32_4;
    }

    public void setRegisterU32_4(MBRegister Register) {
        this.RegisterU32_4 = Register;
    }
}
