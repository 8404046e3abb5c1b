/*
 * Carries Modbus messages over an NFC-V tag's memory using the M24LR64 helpers. writeMessage
 * serialises a request, keeps it for error logging and writes it into the tag, returning the
 * request number that the reply must echo in its first byte. readResponse waits up to a second,
 * reads the reply back from the tag, creates the net.wimpi.modbus response object for its function
 * code, and parses that object from a stream over the reply bytes. The tag handle is static, so
 * constructing any instance replaces it for every instance.
 */
package nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;

import modbus.ModbusFunctions;
import modbus.ModbusResponseEx;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusNfcvTransport
{
	private static NfcV mNfcVTag;

	private BytesInputStream mByteIn;
	private BytesOutputStream mByteInOut;
	private byte[] mInBuffer;

	private byte[] inputBytes;
	private byte[] lastRequest;
	private String sHex;

	public ModbusNfcvTransport(NfcV _vTag) throws IOException
	{
		prepareStreams(_vTag);
	}

	/**
	 * The input stream and the output stream are both built over the same 256-byte array.
	 */
	private void prepareStreams(NfcV _vTag) throws IOException
	{
		mNfcVTag = _vTag;
		mInBuffer = new byte[256];
		mByteIn = new BytesInputStream(mInBuffer);
		mByteInOut = new BytesOutputStream(mInBuffer);
	}

	public ModbusRequest readRequest() throws ModbusIOException, NumberFormatException
	{
		return null;
	}

	public ModbusResponse readResponse() throws ModbusIOException, NfcvException, InterruptedException 
	{
		ModbusResponse response = null;

		try 
		{
			synchronized (mByteIn) 
			{				
				// Holds the lock on mByteIn and waits up to 1000 ms, or less if another thread
				// notifies it, before reading; an interrupt ends the wait with
				// InterruptedException.
				mByteIn.wait(1000);
				
				inputBytes = M24LR64.readModbusResponse(mNfcVTag, null);

				// A first byte of 0xFF (-1 as a signed byte) counts as a read error, and a zero
				// second byte as an illegal function code. The {0x00, 0x00} request-number
				// mismatch reply trips that second check, and both exceptions land in the generic
				// catch below.
				if (inputBytes[0] == -1)
					throw new IOException("Error reading response");

				if (inputBytes[1] == 0)
					throw new ModbusIOException("ILLEGAL FUNCTION CODE (" + inputBytes[1] + ")");

				mByteInOut.reset();
				mByteInOut.writeByte(inputBytes[0]);
				mByteInOut.writeByte(inputBytes[1]);
				// The second reply byte selects which response class is created.
				response = ModbusResponseEx.createModbusResponse(inputBytes[1]);

				response.setHeadless();
				mByteInOut.write(inputBytes);
				// Writing two bytes before the full reply makes len two more than
				// inputBytes.length, so slen equals the reply length. A 9-byte reply gives len 11
				// and slen 9, and the input stream then covers exactly those 9 bytes.
				int len = mByteInOut.size();
				int slen = len - 2;

				if (Modbus.debug)
					System.out.println("Response: " + ModbusUtil.toHex(mByteInOut.getBuffer(), 0, len));

				// Reset stream and read response from bytebuffer.
				mByteIn.reset(mInBuffer, slen);

				sHex = ModbusUtil.toHex(mByteInOut.getBuffer(), 0, len);

				mByteIn.reset(inputBytes, slen);

				if (response != null) 
				{
					response.setDataLength(slen);
					try
					{
						response.readFrom(mByteIn);
					}
					catch (IOException e)
					{
						throw new NfcvException("\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd", mByteIn.getBuffer());
					}
				}
				return response;
			}
		} 
		catch (NfcvException e)
		{
			// Rethrows parse failures as a new NfcvException with the same message and a copy of
			// the buffer.
			throw new NfcvException(e.getMessage(), e.getBuffer());
		}
		catch (Exception e)
		{
			// Any other failure, including the checks above, logs the last written request and is
			// then reported as a ModbusIOException, with text from getErrorCode or from the fixed
			// message below.
			System.err.println("Last request: " + ModbusUtil.toHex(lastRequest));
			if (e.getMessage() != "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
			{
				throw new ModbusIOException(getErrorCode(sHex));
			}
		}

		throw new ModbusIOException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	}

	/**
	 * Maps byte index 2 of the shared output buffer, as readResponse last left it, to the Modbus
	 * exception name for values 1 to 7, and to UNKNOWN ERROR otherwise.
	 */
	private String getErrorCode(String _sHex) throws ModbusIOException
	{
		byte[] temp = mByteInOut.getBuffer();
		int error = (int) (temp[2] & 0xFF);

		String result = "UNKNOWN ERROR";

		switch (error)
		{
		case 1:
			result = "ILLEGAL FUNCTION (1)";
			break;

		case 2:
			result = "ILLEGAL DATA ADDRESS (2)";
			break;

		case 3:
			result = "ILLEGAL DATA VALUE (3)";
			break;

		case 4:
			result = "FAILURE IN ASSOCIATED DEVICE (4)";
			break;

		case 5:
			result = "ACKNOWLEDGE (5)";
			break;

		case 6:
			result = "BUSY, REJECTED MESSAGE (6)";
			break;

		case 7:
			result = "NAK-NEGATIVE ACKNOWLEDGMENT (7)";
			break;

		default:
			result = "UNKNOWN ERROR";
			break;
		}

		return result;
	}

	/**
	 * Serialises the request and keeps it in lastRequest for failure logging in readResponse
	 * before writing it to the tag. The returned number is the one readModbusResponse compares
	 * with the first reply byte. Write failures are rethrown as a new IOException carrying only
	 * the message.
	 */
	public byte writeMessage(ModbusRequest msg) throws IOException
	{
		try
		{
			byte[] req = ModbusFunctions.getModbusArray(msg);
			lastRequest = req;

			M24LR64.writeModbusRequest(mNfcVTag, null, req);
			Log.d("M24LR64", "success write req");

			return (NfcvTransaction.getModbusRequestExtend());
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
