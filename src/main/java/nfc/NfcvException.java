package nfc;

import net.wimpi.modbus.ModbusException;

/**
 * Modbus exception that also carries the raw bytes being parsed when it failed.
 */
public class NfcvException extends ModbusException
{
	private final String sMessage;
	private final byte[] mBuffer;

	/**
	 * @param _sMessage
	 *            сообщение исключения
	 * @param _Buffer
	 *            буффере сообщения
	 */
	public NfcvException(String _sMessage, byte[] _Buffer)
	{
		sMessage = _sMessage;
		// The buffer is copied, so a null buffer throws here. The getter returns this copy itself,
		// not a new one.
		mBuffer = _Buffer.clone();
	}

	/**
	 * Возвращает информациею о исключении
	 * 
	 * @return информациею о исключении
	 */
	@Override
	public String getMessage()
	{
		return sMessage;
	}

	/**
	 * Возвращает буфер исключения
	 * 
	 * @return буфер исключения
	 */
	public byte[] getBuffer()
	{
		return mBuffer;
	}
}
