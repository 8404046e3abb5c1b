/*
 * Reads and writes indicator settings held in Modbus registers and publishes their values as
 * strings in LiveData. A caller sets currentTaskCode and then calls ind_read_or_write. That call
 * either reads one register, or writes the value from HashHelper register 18 and then polls
 * read_mb_registers until a read succeeds. read_mb_registers picks holding or input registers by
 * address and retries on exceptions. It reports progress through resultOfExecutor and
 * MainActivity.isNfcExecuting, and it blocks with sleeps between attempts, while values go out
 * through postValue, which may be called from any thread.
 */
package models;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.monitor_ursv_311.app.MainActivity;

import modbus.ModbusFunctions;
import modbus.ModbusObjects;

import utils.Constants;
import utils.HashHelper;

public class IndicatorViewModel extends ViewModel {
    public MutableLiveData<String> IndContrast;
    public MutableLiveData<String> IndTimeWork;
    public MutableLiveData<String> IndTimeUpdate;
    public MutableLiveData<String> IndDimension;
    public MutableLiveData<String> IndTemp;
    public MutableLiveData<Byte> malfunctions;
    public MutableLiveData<Integer> resultOfExecutor;
    /**
     * Raw signed byte 4 of the last dimension read, kept alongside the displayed text.
     */
    public int currentIndDimension;
    /**
     * Chooses the branch of ind_read_or_write, so it must be set before that call.
     */
    public int currentTaskCode;

    public IndicatorViewModel() {
        IndContrast = new MutableLiveData<>(null);
        IndTimeWork = new MutableLiveData<>(null);
        IndTimeUpdate = new MutableLiveData<>(null);
        IndDimension = new MutableLiveData<>(null);
        IndTemp = new MutableLiveData<>(null);
        malfunctions = new MutableLiveData<>();
        resultOfExecutor = new MutableLiveData<>(1);
    }

    /**
     * Write branches take their value from the getForWrite text of HashHelper register 18, which
     * Integer.parseInt must parse. A failed write is only logged, and the read-back still runs,
     * looping until read_mb_registers returns data, even though that method returns null once its
     * retries run out. An unmatched code does nothing, and isNfcExecuting is cleared at the end in
     * every case.
     */
    public void ind_read_or_write(){
        byte[] buf = null;
        int result;
        switch (currentTaskCode) {
            case Constants.WRITE_IND_CONTRAST_ID:
                result = Integer.parseInt(HashHelper.getRegisterByID(18).getForWrite());
                try {
                    ModbusObjects.writeUnsigned8Register(400040, result);
                } catch (Exception e) {
                    Log.e("WRITE", "IND_CONTRAST");
                }
                while (buf == null) {
                    buf = read_mb_registers(400040, 1);

                    if (buf != null) {
                        // Only byte 4 of the response is shown, taken as the unsigned low byte
                        // of the first register.
                        IndContrast.postValue(String.format("%d", buf[4] & 0xFF));
                    }
                }
                break;


            case Constants.READ_IND_CONTRAST_ID:
                IndContrast.postValue("...");
                buf = read_mb_registers(400040, 1);
                if (buf != null) {
                    IndContrast.postValue(String.format("%d", buf[4] & 0xFF));
                }
                break;

            case Constants.READ_IND_TIME_WORK_ID:
                IndTimeWork.postValue("...");
                buf = read_mb_registers(400039, 1);
                if (buf != null) {
                    IndTimeWork.postValue(String.format("%d", buf[4] & 0xFF));
                }
                break;

            case Constants.WRITE_IND_TIME_WORK_ID:
                result = Integer.parseInt(HashHelper.getRegisterByID(18).getForWrite());
                try {
                    ModbusObjects.writeUnsigned8Register(400039, result);
                } catch (Exception e) {
                    Log.e("WRITE", "IND_TIME_WORK");
                }
                while (buf == null) {
                    buf = read_mb_registers(400039, 1);

                    if (buf != null) {
                        IndTimeWork.postValue(String.format("%d", buf[4] & 0xFF));
                    }
                }
                break;

            case Constants.WRITE_IND_TIME_UPDATE_ID:
                result = Integer.parseInt(HashHelper.getRegisterByID(18).getForWrite());
                try {
                    ModbusObjects.writeUnsigned8Register(400043, result);
                } catch (Exception e) {
                    Log.e("WRITE", "IND_TIME_UPDATE");
                }
                while (buf == null) {
                    // Reads five registers from 400039 so that one response covers both 400039 and
                    // 400043; byte 12 sits four registers after byte 4, in the fifth register.
                    buf = read_mb_registers(400039, 5);

                    if (buf != null) {
                        IndTimeUpdate.postValue(String.format("%d", buf[12] & 0xFF));
                        IndTimeWork.postValue(String.format("%d", buf[4] & 0xFF));
                    }
                }
                break;

            case Constants.READ_IND_DIMENSION_ID:
                IndDimension.postValue("...");
                buf = read_mb_registers(400041, 1);
                if (buf != null) {
                    // The dimension byte is formatted without & 0xFF, so it is kept signed: a byte
                    // of 0xFF shows as -1.
                    IndDimension.postValue(String.format("%d", buf[4]));
                    currentIndDimension = buf[4];
                }
                break;


            case Constants.WRITE_IND_DIMENSION_ID:
                result = Integer.parseInt(HashHelper.getRegisterByID(18).getForWrite());
                try {
                    ModbusObjects.writeUnsigned8Register(400041, result);
                } catch (Exception e) {
                    Log.e("WRITE", "IND_DIMENSION");
                }
                while (buf == null) {
                    buf = read_mb_registers(400041, 1);

                    if (buf != null) {
                        IndDimension.postValue(String.format("%d", buf[4]));
                        currentIndDimension = buf[4];
                    }
                }
                break;

            case Constants.READ_IND_TIME_UPDATE_ID:
                IndTimeUpdate.postValue("...");
                buf = read_mb_registers(400043, 1);
                if (buf != null) {
                    IndTimeUpdate.postValue(String.format("%d", buf[4] & 0xFF));
                }
                break;

        }

        MainActivity.isNfcExecuting = false;
    }

    /**
     * Addresses of 400000 and up use readHoldingRegisters and lower ones use readInputRegisters,
     * both after ModbusObjects.logToAbs. Each failed attempt lowers a budget of 200, with a 50 ms
     * sleep after every attempt, so a dead link gives up after 200 failures (about 10 s of
     * sleeping), posts 0 to resultOfExecutor and returns null. On success isNfcExecuting stays
     * true, and ind_read_or_write clears it.
     */
    public byte[] read_mb_registers(int logicAddress, int length) {
        byte[] buf = null;
        int k = 200;
        if (logicAddress - 400000 >= 0) {
            MainActivity.isNfcExecuting = true;
            resultOfExecutor.postValue(1);
            while (buf == null) {
                if (k <= 0) {
                    MainActivity.isNfcExecuting = false;
                    resultOfExecutor.postValue(0);
                    return null;
                }
                try {
                    buf = ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(logicAddress), length);

                    // The tag is closed after every attempt, whether it succeeded or failed.
                    MainActivity.nfcVTag.close();
                } catch (Exception e) {
                    k--;
                    try {
                        MainActivity.nfcVTag.close();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
        }
        else {
            MainActivity.isNfcExecuting = true;
            resultOfExecutor.postValue(1);
            while (buf == null) {
                if (k <= 0) {
                    MainActivity.isNfcExecuting = false;
                    resultOfExecutor.postValue(0);
                    return null;
                }
                try {
                    buf = ModbusFunctions.readInputRegisters(ModbusObjects.logToAbs(logicAddress), length);

                    MainActivity.nfcVTag.close();
                } catch (Exception e) {
                    k--;
                    try {
                        MainActivity.nfcVTag.close();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
        }
        return buf;
    }
}
