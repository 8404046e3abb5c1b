package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

/**
 * Reply to function 0x41: a one-byte count followed by that many raw data bytes.
 */
public class ReadIndexArchivesResponse extends ModbusResponse{
    private byte[] buf;
    private int length;

    public byte[] getBuf(){
        return buf;
    }

    public int getLength(){
        return length;
    }

    @Override
    public void readData(DataInput din) throws IOException
    {
        // The count is unsigned, so the buffer holds 0 to 255 bytes; a short stream throws
        // EOFException partway through the loop.
        length = din.readUnsignedByte();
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

    /**
     * Reads the header by hand: transaction ID, protocol ID and data length only when not
     * headless, then unit ID and function code, then the payload.
     */
    @Override
    public void readFrom(DataInput din) throws IOException {
        if (!isHeadless()) {
            setTransactionID(din.readUnsignedShort());
            setProtocolID(din.readUnsignedShort());
            setDataLength(din.readUnsignedShort());
        }
        setUnitID(din.readUnsignedByte());
        setFunctionCode(din.readUnsignedByte());
        readData(din);
    }
}
