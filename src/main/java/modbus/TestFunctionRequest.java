/*
 * Sends function code 8 with a four-byte payload: diagnosticCode and then dataCode, each set by
 * the caller and written as a big-endian short.
 */
package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class TestFunctionRequest extends ModbusRequest {
    private int diagnosticCode;
    private int dataCode;

    public TestFunctionRequest() {
        super();
        setFunctionCode(8);
    }

    @Override
    public ModbusResponse createResponse() {
        // The reply object is a GetDevNameResponse carrying this request's transaction ID (or the
        // headless flag) and its unit ID.
        GetDevNameResponse res = new GetDevNameResponse();
        if (!isHeadless()) {
            res.setTransactionID(getTransactionID());
        } else {
            res.setHeadless();
        }
        res.setUnitID(getUnitID());
        return res;
    }

    /**
     * Nothing is parsed for incoming requests of this type.
     */
    @Override
    public void readData(DataInput din) throws IOException {

    }

    public void setDiagnosticCode(int diagnosticCode) {
        this.diagnosticCode = diagnosticCode;
    }

    public void setDataCode(int dataCode) {
        this.dataCode = dataCode;
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        dout.writeShort(diagnosticCode);
        dout.writeShort(dataCode);
    }
}
