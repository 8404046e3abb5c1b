/*
 * Builds raw ISO 15693 frames for an M24LR64 tag and exchanges them over an Android NfcV
 * connection, and on top of that reads archive records and runs Modbus exchanges through tag
 * memory. setRequest assembles every frame from the tag ID held in MainActivity.admodel, so that
 * ID must be set before any call. The single-block and multi-block read and write helpers send
 * those frames. getArchiveRecord loops over multi-block reads with retries and a per-block
 * fallback, then packs the replies with getByteArray. Modbus requests are written into blocks from
 * 64 upward, and responses are read from blocks from 80 upward.
 */
package nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import com.example.monitor_ursv_311.app.MainActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.wimpi.modbus.util.ModbusUtil;

import utils.Constants;
import utils.RequestUtil;

public class M24LR64
{
	/**
	 * Frame layout: a flags byte, a command byte, then the whole tag ID from index 2. Every
	 * command except 0x2B then adds a 2-byte block address, followed by a count byte (0x23) or
	 * four data bytes (0x21). DataLength counts the two header bytes plus these extras, so with an
	 * 8-byte tag ID the frames are 10, 12, 13 and 16 bytes long. Two CRC bytes are appended only
	 * when _isCRC is true, and every caller in this class passes false.
	 */
	public static byte[] setRequest(byte _Command, byte[] _BlockAdresses, byte[] _NumberOfBlock, byte[] _FlagsByte, byte[] _DataByte, boolean _isCRC)
	{
		byte[] TagIdArray = MainActivity.admodel.TagId;

		int tagLength = TagIdArray.length;

		int DataLength = 0;
		int CrcLength = 0;
		int bufferLength = 0;

		if (_isCRC) {
			CrcLength = 2;
		}

		switch (_Command)
		{
		case 0x2B: // Get system inf
			DataLength = 2;
			break;

		case 0x20: // ReadSingleBlock
			DataLength = 4;
			break;

		case 0x23: // Read Multiple Block
			DataLength = 5;
			break;

		case 0x21: // Write Signgle Block
			DataLength = 8;
			break;
		default:
			break;
		}

		// length of the request without CRC
		bufferLength = tagLength + DataLength;
		byte buffer[] = new byte[bufferLength + CrcLength];

		buffer[0] = 0x2A;  // Request flags
		buffer[1] = _Command; // Command

		System.arraycopy(TagIdArray, 0, buffer, 2, tagLength);

		// 2 TByte Adresse (Get System Info takes none)
		if (_Command != 0x2B) {
			// The address arrives as a big-endian 4-byte int, so index 3 is its low byte and index
			// 2 the next one; they are sent low byte first. Block 952 (0x03B8) goes out as B8 03.
			buffer[2 + tagLength] = _BlockAdresses[3];
			buffer[2 + tagLength + 1] = _BlockAdresses[2];
		}


		switch (_Command)
		{
		case 0x20: // ReadSingleBlock
			// The CRC covers the frame without its CRC bytes. Of the 4-byte big-endian int, only
			// bytes 2 and 3 (the low 16 bits) are appended, high byte first.
			byte[] CrcSingle = ByteBuffer.allocate(4).putInt(RequestUtil.calcCRC(buffer, bufferLength)).array();

			if(_isCRC)
			{
				buffer[bufferLength] = CrcSingle[2];
				buffer[bufferLength + 1] = CrcSingle[3];
			}
			break;
		case 0x23:// Read Multiple Block
			// Only the lowest byte of the count array is sent, so the count is taken modulo 256.
			buffer[2+tagLength+2]=_NumberOfBlock[3];

			byte[] CrcMultiple = ByteBuffer.allocate(4).putInt(RequestUtil.calcCRC(buffer, bufferLength)).array();

			if(_isCRC)
			{
				buffer[bufferLength] = CrcMultiple[2];
				buffer[bufferLength + 1] = CrcMultiple[3];
			}
			break;

		case 0x2B: // Get system inf
			
			byte[] Crc = ByteBuffer.allocate(4).putInt(RequestUtil.calcCRC(buffer, bufferLength)).array();

			if(_isCRC)
			{
				buffer[bufferLength] = Crc[2];
				buffer[bufferLength + 1] = Crc[3];
			}
			break;

		case 0x21:// Write Single Block
			// The four data bytes fill the last four slots of the frame, right after the address:
			// indexes 12 to 15 with an 8-byte tag ID.
			buffer[tagLength + DataLength - 4] = _DataByte[0];
			buffer[tagLength + DataLength - 3] = _DataByte[1];
			buffer[tagLength + DataLength - 2] = _DataByte[2];
			buffer[tagLength + DataLength - 1] = _DataByte[3];

			byte[] CrcParam = ByteBuffer.allocate(4).putInt(RequestUtil.calcCRC(buffer, bufferLength)).array();

			if(_isCRC)
			{
				buffer[bufferLength] = CrcParam[2];
				buffer[bufferLength + 1] = CrcParam[3];
			}
			break;

		default:
			break;
		}

		return buffer;
	}

	/**
	 * Reads one 4-byte block. The reply starts with a status byte, so data is at indexes 1..4. The
	 * connection is closed and reopened before each exchange. Any failure is thrown as an
	 * IOException.
	 */
	public static byte[] readSingleBlock(byte[] _BlockAdresses, NfcV _Connect, byte[] _FlagsByte) throws IOException
	{
		byte[] buffer = setRequest((byte) 0x20, _BlockAdresses, new byte[] {0x00, 0x00}, _FlagsByte, null, false);

		Log.d("readMultipleBlock_S", RequestUtil.bytesToHex(buffer));

		try
		{
			_Connect.close();
			_Connect.connect();

			byte[] result = _Connect.transceive(buffer);

			return result;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike the single-block read, an IOException here is only printed, and a zeroed 2-byte array
	 * is returned, so callers detect failure by the short length. Exception types other than
	 * IOException still propagate.
	 */
	public static byte[] readMultipleBlock(byte[] _BlockAdresses, NfcV _Connect, byte[] _FlagsByte, byte[] _NumberOfBlock) throws IOException
	{
		byte[] buffer = setRequest((byte) 0x23, _BlockAdresses, _NumberOfBlock, _FlagsByte, null, false);
		byte[] dataBlock = new byte[2];
		Log.d("readMultipleBlock_Req", RequestUtil.bytesToHex(buffer));

		try
		{
			_Connect.close();
			_Connect.connect();

			byte[] result = _Connect.transceive(buffer);
			return result;

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return dataBlock;
	}

	/**
	 * Returns the tag's raw reply to the write unchanged; any exception from reconnecting or from
	 * transceive is rethrown as an IOException.
	 */
	public static byte[] writeSingleBlock(byte[] _BlockAdresses, NfcV _Connect, byte[] _FlagsByte, byte[] _Data)  throws IOException
	{
		byte[] buffer = setRequest((byte) 0x21, _BlockAdresses, new byte[] {0x00, 0x00}, _FlagsByte, _Data, false);

		try
		{
			_Connect.close();
			_Connect.connect();

			byte[] result = _Connect.transceive(buffer);

			return result;

		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Reads a whole archive as fixed-size records of consecutive blocks and returns their packed
	 * bytes. A record whose reads all fail is left out, so the result can be shorter than the full
	 * archive.
	 */
	public static byte[] getArchiveRecord(NfcV _Connect, byte[] _FlagsByte, int _AddressArchiveRecord)
	{
    	List<byte[]> buf = new ArrayList<>();

    	int numberOfRecords = 0;
    	int addressInput = 256;
    	int numberOfBlock = 7;
    	
    	// Day archive: 92 records of 8 blocks from block 928. Month archive: 48 records of 8
    	// blocks from block 1664. Any other code: 96 records of 7 blocks from block 256. Record i
    	// starts at addressInput + i*numberOfBlock, so day record 3 starts at 928 + 24 = 952.
    	switch (_AddressArchiveRecord)
		{
		case Constants.READ_DAY_ARCHIVE:
			addressInput = 928;
			numberOfBlock = 8;
			numberOfRecords = 92;
			break;
		case Constants.READ_MONTH_ARCHIVE:
			addressInput = 1664;
			numberOfBlock = 8;
			numberOfRecords = 48;
			break;
		default:
			addressInput = 256;
			numberOfBlock = 7;
			numberOfRecords = 96;
			break;
		}

		Log.d("M24LR64", "numberOfRecords: " + numberOfRecords);
            int rec = 0;
        	
    	for (int i = 0; i < numberOfRecords; i++)
		{
			int address = addressInput + i * numberOfBlock;
			byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
			byte[] blockInRequest = ByteBuffer.allocate(4).putInt(numberOfBlock).array();

            Log.d("M24LR64", "try i: " + i + " count: " + rec + " address: " + address);

			try
			{
                byte[] r = M24LR64.readMultipleBlock(addr, _Connect, _FlagsByte, blockInRequest);

				// A failed readMultipleBlock returns 2 bytes, which fails this length check and is
				// then handled like a thrown IOException.
				if(r == null || r.length < (numberOfBlock*4))
				{
					throw new IOException();
				}
				
				buf.add(r);
				Log.d("RESULT_M24LR64", "RESULT: " + RequestUtil.toHex(r));
								
				rec = 0;
				Log.d("readMultipleBlock_OK", String.format("Address: %d;  blockInRequest: %d;", address, numberOfBlock));
				
				
			}
			catch(IOException e)
			{
				Log.d("readMultipleBlock_Err",
						String.format("Count: %d; Address: %d;  blockInRequest: %d;", rec, address, numberOfBlock));
								
				// rec counts the failures of the current record. A failure with rec from 0 to 4
				// decrements i so the loop repeats the same address, which allows six multi-block
				// tries in all before falling back. Any success resets rec.
				if(rec <= 4)
				{
                    Log.d("M24LR64", "M24LR64 read multiple block(" + i + "): " + e.getMessage());

					i--;
					
					// повторяем чтение того же адреса.
					rec++;					
				}
				else
				{
					Log.e("M24LR64", "M24LR64 error at read multiple block: " + e.getMessage());
					rec = 0;
					
					// попытаемся прочитать каждый блок отдельно.
					try
					{
						// The fallback reads the record one block at a time; if any block still
						// fails, the record is dropped and the loop moves on.
						byte[] rs = getRecordFromSingleBlock(address, numberOfBlock, _Connect, _FlagsByte);
						Log.d("RESULT_M24LR64", "RESULT: " + RequestUtil.toHex(rs) + " address: " + address + " numberOfBlock: " + numberOfBlock);
						buf.add(rs);
					} 
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
			}
			
			// Clears the shared MainActivity.isNfcExecuting flag on every loop pass, whether the
			// read succeeded, was retried or fell back.
			MainActivity.isNfcExecuting = false;			
		}
    	
		// The second argument is the total block count of the records actually read. getByteArray
		// multiplies it by 4, so a full day archive yields 92*8*4 = 2944 bytes.
		return getByteArray(buf, numberOfBlock * buf.size(), _AddressArchiveRecord);
	}
	
	/**
	 * Builds a reply shaped like a multi-block read. Index 0 is left zero where the status byte
	 * would be, and block k's four data bytes (indexes 1..4 of its single-block reply) go to
	 * indexes 4k+1 to 4k+4. The result is 1 + numberOfBlock*4 bytes long, and any failed block
	 * throws, discarding the blocks already read.
	 */
	private static byte[] getRecordFromSingleBlock(int address, int numberOfBlock, NfcV _Connect, byte[] _FlagsByte) throws IOException
	{
		byte[] result = new byte[1 + numberOfBlock*4];
		int resultPos = 0;
		
		for (int k = 0; k < numberOfBlock; k++) 
		{
			resultPos = k*4;
			
			Log.d("M24LR64", "try read single block(" + (address + resultPos) + ")...");

			byte[] r = M24LR64.readSingleBlock(ByteBuffer.allocate(4).putInt(address + k).array(), _Connect, _FlagsByte);
			
			Log.d("M24LR64", "dataBlock: " + RequestUtil.toHex(r));
			
			for (int j = 0; j < 4; j++)
			{
				result[resultPos + j +1] = r[j + 1];			
			}
		}
		
		return result;
	}
	
	/**
	 * Concatenates the first counts bytes of each reply, starting at index 0, into an array of
	 * numberOfBlock*4 bytes, and stops once that array is full. counts is 28 (7 blocks × 4) for
	 * the default archive and 32 (8 × 4) for day and month, matching each record's share of the
	 * output: two 7-block records give 14 blocks and 56 bytes. getArchiveRecord passes only
	 * replies at least that long, and an empty list gives an empty array.
	 */
	private static byte[] getByteArray(List<byte[]> _bytesList, int numberOfBlock, int _AddressArchiveRecord) 
	{
		Log.d("M24LR64", "numberOfBlock: " + numberOfBlock);
		int usefulDataLength = (numberOfBlock * 4);
		byte[] tempBuf = new byte[usefulDataLength];
		int i = 0;
		
		int counts = 28;
		
		switch (_AddressArchiveRecord)
		{
			case Constants.READ_DAY_ARCHIVE:
			case Constants.READ_MONTH_ARCHIVE:
					counts = 32;
					break;
			default:
					break;
		}
		
		loop:
		for (byte[] buf : _bytesList) 
		{
			Log.d("M24LR64", "buf.length: " + buf.length);
			
			// копируем данные каждой записи из _bytesList в tempBuf
			for (int j = 0; j < counts; j++) // 28/ 32
			{
				tempBuf[i++] = buf[j];	
				
				if(i >= tempBuf.length)
					break loop;
			}
		}

		return tempBuf;
	}

	/**
	 * Writes the request into consecutive tag blocks from block 64, four bytes per block, padding
	 * the last block with 0xFF. A 6-byte request fills block 64 with bytes 0–3 and block 65 with
	 * bytes 4, 5, FF, FF. temp is reused across blocks, but each pass sets all four of its bytes.
	 * A failed write throws and leaves the earlier blocks already written; the method always
	 * returns null.
	 */
	public static byte[] writeModbusRequest(NfcV _Connect, byte[] _FlagsByte, byte[] _RequestModbus) throws IOException
	{
		byte[] temp = new byte[4];
		int number_of_block =_RequestModbus.length / 4;
		
		if(_RequestModbus.length % 4 != 0)
			number_of_block++;

		Log.d("M24LR64", "number_of_block: " + number_of_block);

		for (int i = 0; i < number_of_block; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				int position = i * 4 + j;
				if(_RequestModbus.length > position)
				{
					temp[j] = _RequestModbus[position];
				} else {
					temp[j] = (byte)0xFF; // для заполнения последнего блока неиспользуемыми данными.
				}
			}
			
			writeSingleBlock(ByteBuffer.allocate(4).putInt(64 + i).array(), _Connect, _FlagsByte, temp);
		}
		
		return null;
	}

	/**
	 * Reads the response area starting at block 80. Index 0 of each single-block reply is the
	 * status byte, so temp[1..3] are the first three response bytes: the request number, the byte
	 * tested against function 0x10, and the length byte. A request number that differs from
	 * NfcvTransaction's current one returns {0x00, 0x00} instead of a response.
	 */
	public static byte[] readModbusResponse(NfcV _Connect, byte[] _FlagsByte) throws IOException
	{
		Log.d("TRANSACTION", "Читаем первый блок ответа...");
		byte[] temp = readSingleBlock(ByteBuffer.allocate(4).putInt(80).array(), _Connect, _FlagsByte);
		
		Log.d("TRANSACTION", "Данные блока: " + RequestUtil.toHex(temp));
				
		int numAnswer = (temp[1] & 0xFF);
		
		Log.d("TRANSACTION", "Проверка номера запроса...");
		if(numAnswer != NfcvTransaction.getModbusRequestExtend())
		{
			Log.e("TRANSACTION", "Не совпадает номер запроса (" + numAnswer + ") текущий номер: " + NfcvTransaction.getModbusRequestExtend());
			return new byte[] {0x00, 0x00};
		}
						
		// The buffer holds the data length plus 5 bytes. A length byte of 4 gives 9 bytes, read
		// from blocks 80 to 82, with block 80 read again inside the loop. Function 0x10 gives 8
		// bytes, read from two blocks.
		int lengthData = ((temp[2] & 0xFF) != 0x10 ? temp[3] : 0x03) & 0xFF;		// для функции 0x10 длина данных равна 3.
		byte[] buf1 = new byte[lengthData + 5];
		
		int number_of_block =buf1.length / 4;
		
		if(buf1.length % 4 != 0)
			number_of_block++;

		for (int i = 0; i < number_of_block; i++)
		{
			byte[] dataBlock = readSingleBlock(ByteBuffer.allocate(4).putInt(80 + i).array(), _Connect, _FlagsByte);
			Log.d("RESPONSE", "READ RESPONSE dataBlock: " + RequestUtil.toHex(dataBlock));
			
			// Bytes 1..4 of block i go to positions 4i to 4i+3. The method returns as soon as a
			// position falls past the buffer's end, so the unused tail of the last block is
			// dropped.
			for (int j = 1; j < 5; j++)
			{
				int position = i * 4 + j - 1;
				if(buf1.length > position)
				{
					buf1[position] = dataBlock[j];
				}
				else
				{
					Log.d("RESPONSE", "READ RESPONSE RESULT: " + RequestUtil.toHex(buf1));
					return buf1;
				}
			}
		}
		
		Log.d("RESPONSE", "READ RESPONSE RESULT: " + RequestUtil.toHex(buf1));
		
		return buf1;
	}
	
	@SuppressWarnings("unused")
	private static boolean checkCrc(byte[] buf, int size)
	{
		Log.d("CHECK_CRC", "toHex: " + toHex(buf));

		int[] iCRC = ModbusUtil.calculateCRC(buf, 1, size - 1);
		Log.d("CHECK_CRC", "crc: " + iCRC[0] + "_" + iCRC[1]);
		iCRC = ModbusUtil.calculateCRC(new byte[] {0x0F , (byte)0xAF , 0x28 , 0x54 ,0x03 ,0x00  , 0x00 ,0x00 ,(byte)0x8C ,(byte)0xAF , 0x1A  ,0x3F  ,0x00  ,0x00 ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  ,0x00  , 0x10  ,0x0E}, 0, 0x1A);
		Log.d("CHECK_CRC", "crc rev2: " + iCRC[0] + "_" + iCRC[1]);

		if(buf.length < size)
		{
			Log.e("CHECK_CRC", "FALSE (wrong bytes length)");
			return false;
		}

		byte[] response_crc = new byte[] { buf[size-1] ,  buf[size]};

		Log.d("CHECK_CRC", "buf[size]: " + buf[size-1] + " buf[size+1]: " + buf[size]);

		byte[] temp_array = new byte[size-2];

		System.arraycopy(buf,  1, temp_array, 0, temp_array.length);

		iCRC = ModbusUtil.calculateCRC(temp_array, 0, temp_array.length);

		Log.d("CHECK_CRC", "temp_array: " + toHex(temp_array));
		Log.d("CHECK_CRC", " iCRC[0]: " + iCRC[0] + " iCRC[1]: " + iCRC[1]);
		Log.d("CHECK_CRC", " response_crc[0]: " + response_crc[0] + " response_crc[1]: " + response_crc[1]);

		boolean t = (response_crc[1] == (byte)iCRC[0]) &
				    (response_crc[0] == (byte)iCRC[1]);

		if(!t)
		{
			Log.e("CHECK_CRC", "FALSE");
			return false;
		}
		else
		{
			Log.d("CHECK_CRC", "TRUE");
			return true;
		}
	}
	
	/**
	 * Renders each byte as two lowercase hex digits after a 0x prefix, with negative bytes printed
	 * unsigned. {0x0A, (byte)0xFF} gives 0x0aff, and null gives just 0x.
	 */
	public static String toHex(byte[] a)
	{
		if (a == null)
			return "0x";
		
		String ret = "0x";
		
		for (byte b : a) {
			ret += String.format("%02x", b);
		}
		
		return ret;
	}
	
	private static short calcCRC(byte[] data, int length)
	{
	    short crc = 0;

		for (int i = 0; i < length; i++)
		{
			crc ^= data[i] << 8;

			for (int j = 0; j < 8; j++)
			{
				if ((crc & 0x8000) != 0)
				{
					crc = (short) ((crc << 1) ^ 0x1021);
				}
				else
				{
					crc = (short) (crc << 1);
				}
			}
		}

	    return crc;
	}
}
