/*
 * Builds a Modbus request with function code 0x11 and no payload. It also creates the matching
 * GetDevNameResponse, copying the unit ID and either the headless flag or the transaction ID, so
 * the reply follows the request's framing.
 */
package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

/**
 * Class implementing a <tt>GetDevNameRequest</tt>.
 * The corresponding response class is
 * {@link GetDevNameResponse}.<p>
 *
 */
public class GetDevNameRequest extends ModbusRequest {

  /**
   * Constructs a new <tt>GetDevNameRequest</tt>.
   * <p>
   */
  public GetDevNameRequest() {
    setFunctionCode(0x11);
  }

  public ModbusResponse createResponse() {
    GetDevNameResponse response = new GetDevNameResponse();

    if (isHeadless()) {
      response.setHeadless();
    } else {
      response.setTransactionID(getTransactionID());
    }
    response.setUnitID(getUnitID());
    return response;
  }

  
  /**
   * Both bodies are empty because this request carries no data bytes after the function code.
   */
  public void readData(DataInput in)
  throws IOException {
  }


  public void writeData(DataOutput dout)
  throws IOException {
  }

}
