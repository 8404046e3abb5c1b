package nfc;

import android.nfc.tech.NfcV;
import android.util.Log;

import com.example.monitor_ursv_311.app.MainActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

import modbus.ModbusResponseEx;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

import utils.RequestUtil;

/**
 * Runs one Modbus request over an NfcV tag: write the request, wait, then poll the tag until a
 * response with a valid CRC and a matching request byte arrives.
 */
public class NfcvTransaction implements ModbusTransaction {

    private final int iTransactionID = 0;
    public static byte[] readBytesFrom311;
    private final int mConnectionRetries = 1;
    private int mRetries = 1;
    private int mDelay = 1000;
    private NfcV nfcVTag;
    private ModbusNfcvTransport mTransport;
    private ModbusRequest mRequest;
    private ModbusResponse mResponse;
    private byte tempByte = 0;
    private static byte modbusRequestExtend = 1;

    public static byte getModbusRequestExtend() {
        return modbusRequestExtend;
    }

    /**
     * Stores b + 1, wrapping to 1 when b is Byte.MAX_VALUE or not positive, so the stored value
     * stays in 1..127. For example, 5 becomes 6 and 127 becomes 1.
     */
    public static void setModbusRequestExtend(byte b) {
        boolean max, min;
        max = (b == Byte.MAX_VALUE);
        min = (b <= 0);
        // Incrementing only the local copy of b is deliberate; the result is what gets stored.
        b = (max | min) ? (byte) 1 : ++b;
        modbusRequestExtend = (byte) (b & 0xFF);
    }

    /**
     * Takes the tag that MainActivity currently holds. If none is set, execute() will later fail
     * in checkExecutable().
     */
    public NfcvTransaction() throws IOException {
        //берем текущий Nfc-тег
        nfcVTag = MainActivity.nfcVTag;
    }

    /**
     * Takes the current tag, as the no-argument constructor does, and the request to run.
     */
    public NfcvTransaction(ModbusRequest request) {
        nfcVTag = MainActivity.nfcVTag;
        setRequest(request);
    }

    public void setStringRequest(String hexRequest) {

    }

    private void checkExecutable() throws ModbusException {
        if (mRequest == null) throw new ModbusException("Assertion failed, transaction not executable");
        if (nfcVTag == null) {
            throw new ModbusException("Assertion failed, transaction not executable");

        }
    }

    @Override
    public void execute() throws ModbusException {
        try {
            checkExecutable();
        } catch (ModbusException ex) {
            throw new ModbusException("CheckExecutableFailed");
        }

        try {
            mTransport = new ModbusNfcvTransport(nfcVTag);
        } catch (IOException ex) {
            throw new ModbusException(ex.getMessage());
        }

        // All wait(mDelay) calls below need this monitor held, or they throw
        // IllegalMonitorStateException.
        synchronized (mTransport) {
            if (nfcVTag != null && !nfcVTag.isConnected()) {
                // The loop makes two connection attempts at most and stops at the first that
                // succeeds. Only a failure on the second one is reported.
                for (int iRetries = 0; iRetries <= 1; iRetries++) {
                    try {
                        nfcVTag.close();
                        nfcVTag.connect();
                        break;
                    } catch (IOException ioex) {
                        if (iRetries == 1) {
                            throw new ModbusException("Не удалось выполнить соединение");
                        } else {
                            try {
                                mTransport.wait(mDelay);
                            } catch (InterruptedException iex2) {
                            }
                        }
                    } catch (IllegalStateException ix) {
                    }
                }
            }

            //сначала записываем в тег данные запроса для Модбаса
            //затем подаем команду на выполнение Модбас-запроса
            //затем опрашиваем до тех пор, пока не получим ответ
            int iRetries = 0;
            while (iRetries <= mRetries) {
                try {
                    //пишем реквест в тег
                    Log.d("TRANSACTION", "Запись запроса (" + mRequest.getHexMessage() + ") ... ");
                    // The returned byte is kept so that a response can later be matched to this
                    // write through inputBytes[0].
                    tempByte = mTransport.writeMessage(mRequest);
                    //успешно выполнено, выходим из цикла

                    break;
                } catch (IOException e) {
                    Log.e("TRANSACTION", "Ошибка: " + e);
                    if (iRetries < mRetries) {
                        try {
                            Log.d("TRANSACTION", "Ждем (" + mDelay + ") ... ");
                            mTransport.wait(mDelay);
                        } catch (InterruptedException iex) {
                        }

                        // Every rewrite uses up a retry, so a write that keeps failing ends the loop.
                        iRetries++;

                    } else {
                        throw new ModbusException(e.getMessage());
                    }
                }
            }

            // This wait gives the device time to run the request before the first read.
            try {
                mTransport.wait(mDelay);
            } catch (InterruptedException iex) {
            }

            iRetries = 0;
            while (iRetries <= mRetries) { //читаем данные ответа
                try {
                    BytesOutputStream bytesOut;
                    BytesInputStream bytesIn;
                    byte[] ba;

                    byte[] inputBytes;
                    Log.d("TRANSACTION", "Читаем ответ... ");
                    inputBytes = M24LR64.readModbusResponse(nfcVTag, null);

                    Log.d("TRANSACTION", "Ответ прибора: " + RequestUtil.toHex(inputBytes));
                    Log.d("M24LR64", "inputBytes: " + RequestUtil.toHex(inputBytes));
                    // When the first two bytes are zero, no response has been produced yet. This
                    // test runs before checkCRC, which needs at least two bytes.
                    if (inputBytes != null && inputBytes[0] == 0 & inputBytes[1] == 0) {
                        //второй байт - это код функции.
                        //если это нулевой байт, то, значит, мы еще не дождались ответа
                        if (iRetries >= mRetries) {
                            //количество попыток чтения исчерпано, бросаем ошибку, о том,
                            //что ответа так и не дождались

                            String errorMsg = "Превышено количество попыток (" + iRetries + ")";
                            Log.d("TRANSACTION", errorMsg);

                            throw new ModbusIOException(errorMsg);
                        }
                        //продолжаем попытки, но нужно заново записать реквест во избежание
                        //замыкания между вечными попытками записи и попытками чтения
                        try {
                            // The request is rewritten before the next read, so a lost write
                            // cannot leave the loop reading forever.
                            tempByte = mTransport.writeMessage(mRequest);
                            iRetries++;
                            try {
                                mTransport.wait(mDelay);
                            } catch (InterruptedException iex) {
                            }
                            continue;
                        } catch (IOException e) { //не удалось записать данные
                            if (iRetries >= mRetries) {
                                //количество попыток чтения исчерпано, бросаем ошибку
                                throw new ModbusException(e.getMessage());
                            } else {
                                try {
                                    mTransport.wait(1000);
                                } catch (InterruptedException iex) {
                                }
                            }

                            try {
                                // Here, unlike after the first write, a changed byte means a new
                                // read is wanted. When the byte is unchanged, control falls
                                // through to the CRC check on the zero frame.
                                boolean blockChanged = M24LR64.readSingleBlock(ByteBuffer.allocate(4).putInt(80).array(), nfcVTag, null)[1] != getModbusRequestExtend();  //нужно понять, какой байт сейчас в блоке
                                if (blockChanged) { //байт изменился - читаем ответ заново
                                    iRetries++;
                                    continue;
                                }
                            } catch (IOException t) {
                                iRetries++;
                            }
                        }
                    }

                    Log.d("TRANSACTION", "Проверка CRC...");

                    // On a CRC failure the code retries after 500 ms. If that wait is interrupted
                    // there is no continue, and control leaves the if/else and loops again without
                    // any wait.
                    if (!checkCRC(inputBytes)) {
                        //проверка не прошла
                        Log.e("TRANSACTION", "Проверка не прошла((");

                        if (iRetries >= mRetries) {
                            //number of retries is exhausted, show error "Response CRC not match"
                            throw new ModbusIOException("Не совпадает CRC ответа");
                        } else {
                            iRetries++;
                            //try again, but give modbus some time to create answer
                            try {
                                mTransport.wait(500);
                                continue;
                            } catch (InterruptedException iex) {
                            }
                        }

                    } else {
                        //проверка прошла, распрсим его

                        final byte func = inputBytes[1];
                        if (func != 0) {
                            // The raw frame is shared statically before it is parsed, so other
                            // code sees it even if the request byte does not match.
                            readBytesFrom311 = inputBytes;

                            ba = new byte[256];

                            bytesIn = new BytesInputStream(ba);
                            bytesOut = new BytesOutputStream(ba);
                            bytesOut.reset();

                            //put function code
                            bytesOut.writeByte(0);
                            bytesOut.writeByte(func);

                            //create the ModbusResponse class object
                            mResponse = ModbusResponseEx.createModbusResponse(func);
                            //set the headless message (special ModbusResponseEx method)
                            mResponse.setHeadless();

                            //write data from inputBytes to BytesOutputStream
                            bytesOut.write(inputBytes);
                            // responseLength is the length of inputBytes, because the two header
                            // bytes written earlier are subtracted out.
                            final int responseLength = bytesOut.size() - 2;

                            //open input stream from bytesOut output stream
                            bytesIn.reset(ba, responseLength);


                            //now read data from bytesIn to mResponse
                            bytesIn.reset(inputBytes, responseLength);
                            mResponse.setDataLength(responseLength);
                            mResponse.readFrom(bytesIn);

                            // Only a response tagged with the byte returned by the latest write
                            // finishes the transaction. On a match the request number is advanced
                            // for the next call; once the retries are used up, a response to
                            // another request is an error.
                            if (tempByte == inputBytes[0]) {
                                setModbusRequestExtend(getModbusRequestExtend());

                                break; //exit the execute() method
                            }
                            if (iRetries >= mRetries) {
                                throw new ModbusIOException("Ответ не на текущий запрос");
                            }
                            //ответ не на текущий запрос, читаем еще раз
                            iRetries++;
                        } else {
                            //function code is zero, so that means we still don't receive data
                            throw new ModbusIOException("ILLEGAL FUNCTION CODE (" + func + ") R(" + iRetries + ")");
                        }
                    }
                } catch (IOException ex) {
                    // An I/O error on the final attempt is rethrown. On earlier attempts the code
                    // waits mDelay and then retries.
                    if (iRetries == mRetries) {
                        throw new ModbusIOException(ex.getMessage());
                    } else {
                        iRetries++;
                        try {
                            mTransport.wait(mDelay);
                        } catch (InterruptedException iex2) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getTransactionID() {
        return iTransactionID;
    }

    // 16 bit CRC check.
    private boolean checkCRC(byte[] buf) {
        // The last two bytes hold the CRC, low byte first, matching the order of the values from
        // ModbusUtil.calculateCRC. Input shorter than two bytes throws an exception.
        byte[] crcBytes = new byte[2];
        crcBytes[0] = buf[buf.length - 2];
        crcBytes[1] = buf[buf.length - 1];

        byte[] crcChk = new byte[buf.length - 2];
        System.arraycopy(buf, 0, crcChk, 0, crcChk.length);

        int[] calcCRC = ModbusUtil.calculateCRC(crcChk, 0, crcChk.length);
        if ((crcBytes[0] == (byte) calcCRC[0]) & (crcBytes[1] == (byte) calcCRC[1]))
            return true;
        else
            return false;
    }

    @Override
    public void setCheckingValidity(boolean b) {

    }

    @Override
    public boolean isCheckingValidity() {
        return false;
    }

    @Override
    public ModbusResponse getResponse() {
        return mResponse;

    }

    @Override
    public int getRetries() {
        return mRetries;
    }

    @Override
    public void setRetries(int num) {
        // The write loop and the read loop each allow num + 1 attempts.
        mRetries = num;
    }

    public void setDelay(int ms) {
        mDelay = ms;
    }

    @Override
    public ModbusRequest getRequest() {

        return mRequest;
    }

    @Override
    public void setRequest(ModbusRequest req) {
        mRequest = req;
        Log.d("TESTREG", "transaction req: " + mRequest.getHexMessage());
    }


}
