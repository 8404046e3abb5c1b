/*
 * Decodes and encodes the reply to function 0x11 as one count byte followed by that many raw
 * bytes. readData fills length and buf from the stream, and writeData writes them back in the same
 * order.
 */
package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class GetDevNameResponse extends ModbusResponse {

  // instance attributes
   private byte[] buf;
   private int length;

  public byte[] getBuf() {
    return buf;
  }

  public int getLength() {
    return length;
  }
  
  public void readData(DataInput in)
  throws IOException {
    // Get byte count
    length = in.readUnsignedByte();
    // The count is read unsigned, so length is 0 to 255 and an empty buffer is valid.
    buf = new byte[length];
    for (int i = 0; i < buf.length; i++) {
      buf[i] = in.readByte();
    }
  }


  public void writeData(DataOutput dout)
  throws IOException {
    dout.writeByte(length);
    for (int i = 0; i < length; i++) {
      dout.write(buf[i]);
    }
  }

  public void setFunctionCode(int fc) {
    super.setFunctionCode(fc);
  }
}
