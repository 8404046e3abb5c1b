/*
 * Holds one Modbus register's settings and its last value as text, and turns that text into a
 * display string. A register is either built with defaults or built from a full set of values,
 * then updated through setters. getFormatedValue reads the value, the read handler, the data type,
 * the data format, the label list and sFormat together, picking a rendering first by type and then
 * by format. prepareInt is the integer scaler it shares across the integer branches, and the
 * address alone decides isHolding.
 */
package modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.Constants;
import utils.Utility;

public class MBRegister implements Serializable {
    private int iID;
    private String sRegName;
    private int iRegAddress;
    private String sRegValue;
    private int iDataType;
    private int iDataFormat;
    /**
     * Display labels for STRINGLISTFORMAT, indexed by the raw value; null until the first
     * setString call unless a list is passed to the full constructor.
     */
    private List<String> aString;
    /**
     * Both handlers default to the bare text value, which prepareInt returns unchanged because it
     * contains neither '*' nor '/'.
     */
    private String sRegWrite;
    private String sRegRead;
    /**
     * Pattern handed to the user-format float and double formatters in getFormatedValue.
     */
    private String sFormat = "%.3f";
    private String forWrite;
    private int iRegState;
    private String sState;
    private String sError;
    /**
     * Stored as a clone when set, but getBuf returns this same array, so writes through the
     * returned reference change the register's buffer.
     */
    private byte[] aByte;
    private String sDimension = "";

    /**
     * Defaults give a holding register (address 400001, see isHolding) with value "0" and identity
     * handlers; sState, sError, forWrite and the buffer stay null, so getBuf returns null until
     * setBuf is called.
     */
    public MBRegister(){
        iID = 0;
        sRegName = "";
        iRegAddress = 400001;
        sRegValue = "0";
        iDataType = 0;
        iDataFormat = 0;
        aString = null;
        sRegWrite = "value";
        sRegRead = "value";
        sFormat = "%.3f";
        sDimension = "";
    }

    /**
     * Clones the byte buffer but keeps the label list by reference, so later setString calls also
     * add to the caller's list. A null aByte throws NullPointerException here; sDimension keeps
     * its empty default and sState and forWrite stay null.
     */
    public MBRegister(String sRegName, int iID, int iRegAddress, String sRegValue, int iDataType, int iDataFormat, List<String> aString, String sRegWrite, String sRegRead, int iRegState, String sError, byte[] aByte, String sFormat){
        this.iID=iID;
        this.sRegName = sRegName;
        this.iRegAddress = iRegAddress;
        this.sRegValue = sRegValue;
        this.iDataType = iDataType;
        this.iDataFormat = iDataFormat;
        this.aString = aString;
        this.sRegWrite = sRegWrite;
        this.sRegRead = sRegRead;
        this.iRegState = iRegState;
        this.sError = sError;
        this.aByte = aByte.clone();
        this.sFormat = sFormat;
    }

    // Applies a read handler of the form "value*N" or "value/N" to the raw value
    public static int prepareInt(String sRegRead, int i){
        // The single-character patterns only detect an operator anywhere in the text; the
        // value-prefixed patterns then split off the number, so the handler must be exactly
        // 'value*N' or 'value/N' with an integer N, or an exception is thrown. Example: 'value*10'
        // splits into "" and "10", so 7 gives 70; 'value/4' turns 10 into 2 by integer division,
        // and 'value/0' throws ArithmeticException.
        Pattern pMult = Pattern.compile("\\*{1}");
        Pattern pDiv = Pattern.compile("/{1}");
        Pattern pRegMult = Pattern.compile("value\\*");
        Pattern pRegDiv = Pattern.compile("value/");
        Matcher mRegMult = pMult.matcher(sRegRead);
        Matcher mRegDiv = pDiv.matcher(sRegRead);
        // With no operator in the handler, the raw value is returned unchanged.
        int iFirst = i;
        String[] aRegs;
        if(mRegMult.find()) {
            aRegs = pRegMult.split(sRegRead);
            iFirst = i * Integer.parseInt(aRegs[1]);
        }
        if(mRegDiv.find()) {
            aRegs = pRegDiv.split(sRegRead);
            iFirst = i / Integer.parseInt(aRegs[1]);
        }
        return iFirst;
    }

    public String getForWrite() {
        return forWrite;
    }

    public void setForWrite(String forWrite) {
        this.forWrite = forWrite;
    }

    public String getRegName() {
        return sRegName;
    }

    public void setRegName(String sRegName) {
        this.sRegName = sRegName;
    }

    public int getID(){
        return iID;
    }

    public void setID(int iID){
        this.iID = iID;
    }

    public int getRegAddress() {
        return iRegAddress;
    }

    public void setRegAddress(int iRegAddress) {
        this.iRegAddress = iRegAddress;
    }

    public String getRegValue() {
        return sRegValue;
    }

    public void setRegValue(String sRegValue) {
        this.sRegValue = sRegValue;
    }

    public int getDataType() {
        return iDataType;
    }

    public void setDataType(int iDataType) {
        this.iDataType = iDataType;
    }

    public int getDataFormat() {
        return iDataFormat;
    }

    public void setDataFormat(int iDataFormat) {
        this.iDataFormat = iDataFormat;
    }

    public List<String> getString() {
        return aString;
    }

    /**
     * Appends one label, so the n-th call supplies the label for raw value n-1 in
     * STRINGLISTFORMAT; duplicates are kept.
     */
    public void setString(String sString) {
        if(aString == null){
            aString = new ArrayList<String>();
            aString.add(sString);
        } else {
            aString.add(sString);
        }
    }

    /**
     * Integer division keeps the hundred-thousands digit: 400001 / 100000 = 4 gives true, 300001
     * gives 3 and false, and any address below 100000 gives 0.
     */
    public boolean isHolding(){
        return (getRegAddress() / 100000) == 4;
    }

    public String getRegWriteHandler() {
        return sRegWrite;
    }

    public void setRegWriteHandler(String sRegWrite) {
        this.sRegWrite = sRegWrite;
    }

    public String getRegReadHandler() {
        return sRegRead;
    }

    public void setRegReadHandler(String sRegRead) {
        this.sRegRead = sRegRead;
    }

    public int getRegState() {
        return iRegState;
    }

    public void setRegState(int iState) {
        this.iRegState = iState;
    }

    public String getStringState(){
        return sState;
    }

    public void setStringState(String sState){
        this.sState = sState;
    }


    public String getError() {
        return sError;
    }

    public void setError(String sError) {
        this.sError = sError;
    }

    public byte[] getBuf() {
        return aByte;
    }

    public void setBuf(byte[] aByte) {
        this.aByte=aByte.clone();
    }

    public String getFormat() {
        return sFormat;
    }

    public void setFormat(String sFormat) {
        this.sFormat = sFormat;
    }

    /**
     * Types not listed, and listed types with no special handling, return sRegValue unchanged.
     * Every numeric branch parses sRegValue, so a non-numeric value throws NumberFormatException.
     */
    public String getFormatedValue(){
        switch(iDataType){
            case Constants.UNSIGNED8TYPE:
                switch(iDataFormat){
                    case Constants.BINARYFORMAT:
                        return Utility.parceBinary(Integer.parseInt(sRegValue), 8);
                    case Constants.STRINGLISTFORMAT:
                        int iValue = Integer.parseInt(sRegValue);
                        // The index is the raw value, so labels must be added in value order
                        // starting at 0. A negative value, one beyond the list, or no list at all
                        // falls back to the raw text.
                        if(aString != null && iValue >= 0 && aString.size() > iValue) {
                            return aString.get(iValue);
                        } else {
                            return sRegValue;
                        }
                    default:
                        // Any other format scales by the read handler, e.g. value "25" with
                        // handler 'value*10' yields "250".
                        return Integer.toString(prepareInt(sRegRead, Integer.parseInt(sRegValue)));
                }
            case Constants.SIGNED8TYPE:
                return sRegValue;
            case Constants.SIGNED16TYPE:
                return sRegValue;
            case Constants.SIGNED32TYPE:
                return sRegValue;
            case Constants.FLOATTYPE:
                // Order of steps: the text goes through Utility.findAndReplace with ',' and '.',
                // is parsed as a float, is scaled by Utility.prepareFloat with the read handler,
                // and only then is formatted with sFormat ("%.3f" by default).
                return Utility.parseUserFormatFloat(sFormat, Utility.prepareFloat(sRegRead, Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
            case 5:
                return sRegValue;
            case 6:
                return sRegValue;
            case Constants.BOOLEANTYPE:
                return sRegValue;
            case Constants.STRINGTYPE:
                return sRegValue;
            case Constants.INT64TYPE:
                return sRegValue;
            case Constants.DOUBLETYPE:
                // Only USERFORMAT parses the value and formats it through sFormat; any other
                // format returns the stored text as it is.
                if(iDataFormat == Constants.USERFORMAT){
                    double dTime = Double.parseDouble(sRegValue);
                    return Utility.parseUserFormatDouble(sFormat, dTime);
                } else {
                    return sRegValue;
                }
            case Constants.UNSIGNED16TYPE:
                String sRR = sRegRead;
                String sRV = sRegValue;
                String sBM;
                switch (iDataFormat){
                    case Constants.HEXFORMAT:
                        // Scales first, then masks to the low 16 bits, so a negative result prints
                        // as at most four hex digits: -1 gives "ffff" instead of "ffffffff".
                        return Integer.toHexString(prepareInt(sRR, Integer.parseInt(sRV))&0xFFFF);
                    case Constants.WORDSTATUSFORMAT:
                        // Integer.toBinaryString drops leading zeros, so 5 becomes "101"; only
                        // exactly zero is widened, here to 16 characters. The read handler is not
                        // applied in this format.
                        sBM = Integer.toBinaryString(Integer.parseInt(sRV));
                        if(sBM.equals("0")) sBM = "0000000000000000";
                        return Utility.findAndReplace("1", Utility.findAndReplace("0", sBM, "-"), "!");
                    default:
                        return Integer.toString(prepareInt(sRR, Integer.parseInt(sRV)));
                }
            case Constants.UNSIGNED32TYPE:
                // Every branch here uses Integer.parseInt, so a stored value above 2147483647
                // throws NumberFormatException.
                switch (iDataFormat){
                    case Constants.DATATIMEFORMAT:
                        // Subtracts 10800 seconds (3 * 3600) before conversion; only this format
                        // and HOURMINFORMAT apply that shift, while the other date and time parts
                        // use the value as stored.
                        return Utility.intToDateTime(Integer.parseInt(sRegValue) - (3600 * 3), Constants.DATETIME);
                    case Constants.DATEFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.DATE);
                    case Constants.YEARFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.YEAR);
                    case Constants.MOUNTHFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.MOUNTH);
                    case Constants.DAYFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.DAY);
                    case Constants.TIMEFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.TIME);
                    case Constants.HOURFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.HOUR);
                    case Constants.MINFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.MIN);
                    case Constants.SECFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue), Constants.SEC);
                    case Constants.HOURMINFORMAT:
                        return Utility.intToDateTime(Integer.parseInt(sRegValue)  - (3600 * 3), Constants.HOURMIN);
                    case Constants.WORDSTATUSFORMAT:
                        String sB = Integer.toBinaryString(Integer.parseInt(sRegValue));
                        // As in the 16-bit case, only zero is padded, here to 32 characters, and
                        // the read handler is not applied.
                        if(sB.equals("0")) sB = "00000000000000000000000000000000";
                        return Utility.findAndReplace("1", Utility.findAndReplace("0", sB, "-"), "!");
                    default:
                        return sRegValue;
                }
            default:
                return sRegValue;
        }
    }

    public String getDimension() {
        return sDimension;
    }

    public void setDimension(String sDimension) {
        this.sDimension =  sDimension;
    }
}
