/*
 * Picks an empty Modbus response object by function code, so a caller can parse a reply into the
 * right type. The class's own readData and writeData are empty, so an instance of it reads and
 * writes no payload.
 */
package modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;

public class ModbusResponseEx extends ModbusResponse {
    /**
     * Each call returns a new object. For example, 0x03 yields ReadMultipleRegistersResponse, and
     * 0x41 yields ReadIndexArchivesResponse, which reads a byte count and then that many bytes.
     */
    public static ModbusResponse createModbusResponse(int iFuctionCode) {
		ModbusResponse res = null;
		switch (iFuctionCode){
		case 0x01:
			res=new ReadCoilsResponse();
			break;
		case 0x02:
			res=new ReadInputDiscretesResponse();
			break;
		case 0x03:
			res=new ReadMultipleRegistersResponse();
			break;
		case 0x04:
			res=new ReadInputRegistersResponse();
			break;
		case 0x05:
			res=new WriteCoilResponse();
			break;
		case 0x06:
			res=new WriteSingleRegisterResponse();
			break;
		case 0x0F:
			res=new WriteMultipleCoilsResponse();
			break;
		case 0x10:
			res=new WriteMultipleRegistersResponse();
			break;
		case 0x41:
			res=new ReadIndexArchivesResponse();
			break;
		case 0x11:
			res=new GetDevNameResponse();
			break;
		// Any code without a case, such as 0x07, falls back to ExceptionResponse, so the result is
		// never null.
		default:
			res=new ExceptionResponse();
		}

		return res;
	}

	@Override
	public void readData(DataInput din) throws IOException {

	}

	@Override
	public void writeData(DataOutput dout) throws IOException {

	}
}
