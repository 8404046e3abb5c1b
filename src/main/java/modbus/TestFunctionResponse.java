/*
 * Holds a length-prefixed reply. readData takes one unsigned byte as the count, logs it, and then
 * reads that many raw bytes; writeData emits the same count byte and bytes back out.
 */
package modbus;

import android.util.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class TestFunctionResponse extends ModbusResponse {
    private byte[] buf;
    private int length;

    public byte[] getBuf() {
        return buf;
    }

    public int getLength() {
        return length;
    }

    @Override
    public void readData(DataInput din) throws IOException
    {
        // The count ranges from 0 to 255. A count of 0 leaves an empty buffer, and a stream that
        // ends early makes readByte throw an EOFException.
        length = din.readUnsignedByte();
        Log.d("myLogs","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! length: "+ length);
        buf = new byte[length];
        for(int i=0; i<length; i++)
            buf[i] = din.readByte();
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        // 1. byte count
        dout.writeByte(length);

        // 2. data phrase
        for (int i = 0; i < length; i ++) {
            dout.write(buf[i]);
        }
    }

    @Override
    public void setFunctionCode(int func) {
        super.setFunctionCode(func);
    }
}
