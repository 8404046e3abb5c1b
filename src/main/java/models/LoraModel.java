/*
 * Keeps a device's lora* values as LiveData, fills them by reading Modbus registers, writes
 * changed settings back, and turns everything into one XML string. A caller sets currentTaskCode,
 * and currentPayload for the device address write, then calls read_or_write. That method runs the
 * matching read or write case and posts the result. Each write case there ends by writing 1 to
 * register 400070 and reading the same registers back. Every read goes through read_mb_registers,
 * which retries and reports the outcome in resultOfExecutor. The static
 * MainActivity.isNfcExecuting and MainActivity.nfcVTag are shared with the rest of the app:
 * read_mb_registers raises the first and read_or_write lowers it after its switch. CreateXMLString
 * collects the values into one document, and checkForNullStrings tells whether the listed values
 * are all present.
 */
package models;

import android.util.Log;
import android.util.Xml;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.monitor_ursv_311.app.MainActivity;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import modbus.MBContainer;
import modbus.MBRegister;
import modbus.ModbusFunctions;
import modbus.ModbusObjects;

import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.ModbusUtil;

import org.xmlpull.v1.XmlSerializer;

import utils.Constants;
import utils.HashHelper;

/**
 * Extends the AndroidX ViewModel, so an instance obtained through a ViewModelProvider survives
 * configuration changes. State outside this class is reached only through MainActivity's static
 * fields admodel, nfcVTag and isNfcExecuting.
 */
public class LoraModel extends ViewModel {

    /*
        Работа с LoRa
     */

    public LoraModel() {
        // Every string value starts as null, which checkForNullStrings treats as not yet loaded.
        // read_or_write later posts "..." while a read runs and the formatted result once it
        // returns.
        loraDevEUI = new MutableLiveData<>(null);
        loraAppSKey = new MutableLiveData<>(null);
        loraNwkSKey = new MutableLiveData<>(null);
        loraAppEUI = new MutableLiveData<>(null);
        loraIntervalBetweenTelegrams = new MutableLiveData<>(null);
        loraActivationMode = new MutableLiveData<>(null);
        loraConfirmationOfDataDelivery = new MutableLiveData<>(null);
        loraFollowDutyCycle = new MutableLiveData<>(null);
        loraADR = new MutableLiveData<>(null);
        loraDataType = new MutableLiveData<>(null);
        loraVersion = new MutableLiveData<>(null);
        loraDeviceAddress = new MutableLiveData<>(null);
        loraSignalStrength = new MutableLiveData<>(null);
        loraBaseStationCount = new MutableLiveData<>(null);
        loraConnectionStatus = new MutableLiveData<>(null);

        // Created with no value, so getValue() returns null until a read posts either the -999999
        // marker or the register contents.
        loraAdditionalSettings1 = new MutableLiveData<>();
        loraAdditionalSettings2 = new MutableLiveData<>();

        // Starts at 1. read_mb_registers and write_mb_registers post 1 when they begin and 0 only
        // after their last retry fails, so 0 marks an exhausted attempt.
        resultOfExecutor = new MutableLiveData<>(1);
        loraSentPacketCount = new MutableLiveData<>(null);
        loraNextAiringTime = new MutableLiveData<>(null);
    }

    /**
     * Returns true only if each string listed here and the firmware version in
     * MainActivity.admodel holds a value; the first null found returns false at once. An empty
     * string passes, since only null is tested.
     */
    public boolean checkForNullStrings () {
        if(loraDevEUI.getValue() == null) return false;
        if(loraAppSKey.getValue() == null) return false;
        if(loraNwkSKey.getValue() == null) return false;
        if(loraAppEUI.getValue() == null) return false;
        if(loraIntervalBetweenTelegrams.getValue() == null) return false;
        if(loraActivationMode.getValue() == null) return false;
        if(loraConfirmationOfDataDelivery.getValue() == null) return false;
        if(loraFollowDutyCycle.getValue() == null) return false;
        if(loraADR.getValue() == null) return false;
        if(loraDataType.getValue() == null) return false;
        if(loraVersion.getValue() == null) return false;
        // This value comes from the shared admodel rather than from this model, so a missing
        // device firmware version also counts as not loaded.
        if(MainActivity.admodel.deviceFirmwareVersion.getValue() == null) return false;
        if(loraDeviceAddress.getValue() == null) return false;
        if(loraSignalStrength.getValue() == null) return false;
        if(loraBaseStationCount.getValue() == null) return false;
        return loraConnectionStatus.getValue()!=null;
    }

    // Код операции, выполняемой в read_or_write
    public int currentTaskCode;
    // Данные для записи (адрес устройства)
    public String currentPayload;

    /**
     * read_or_write posts only the address, EUI and key fields among these, as upper-case hex or
     * "..." while in progress. It never posts the others, so they change only through these public
     * references.
     */
    public MutableLiveData<String> loraDevEUI;
    public MutableLiveData<String> loraAppSKey;
    public MutableLiveData<String> loraNwkSKey;
    public MutableLiveData<String> loraAppEUI;
    public MutableLiveData<String> loraIntervalBetweenTelegrams;
    public MutableLiveData<String> loraActivationMode;
    public MutableLiveData<String> loraConfirmationOfDataDelivery;
    public MutableLiveData<String> loraFollowDutyCycle;
    public MutableLiveData<String> loraADR;
    public MutableLiveData<String> loraDataType;
    public MutableLiveData<String> loraVersion;
    public MutableLiveData<String> loraDeviceAddress;
    public MutableLiveData<String> loraSignalStrength;
    public MutableLiveData<String> loraBaseStationCount;
    public MutableLiveData<String> loraConnectionStatus;

    /**
     * Raw 32-bit settings words read from registers 433041 and 433055. In the first, the write
     * cases treat the low 16 bits as one field and bits 16 to 20 as separate on/off bits; -999999
     * is posted as a marker while a read or write runs.
     */
    public MutableLiveData<Integer> loraAdditionalSettings1;
    public MutableLiveData<Integer> loraAdditionalSettings2;

    // операция выполнена или нет (всегда 1 если успешно)
    public MutableLiveData<Integer> resultOfExecutor;
    /**
     * The packet count is decimal text and the airing time is formatted date text; each shows
     * "..." while its read runs.
     */
    public MutableLiveData<String> loraSentPacketCount;
    public MutableLiveData<String> loraNextAiringTime;

    /**
     * Builds an indented XML document with a Device root holding LoraSettings, LoraState and
     * DeviceSettings. Values are taken with getValue() at call time, so a value posted but not yet
     * applied by LiveData is not included.
     */
    public String CreateXMLString() {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // Опорная запись
            xmlSerializer.startDocument("UTF-8", true);
            // Set after startDocument and before the first tag, so the whole element tree is
            // written with line breaks and indentation.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Начало тегов
            xmlSerializer.startTag("", "Device");

                // Лора настройки
                xmlSerializer.startTag("", "LoraSettings");

                    // Each value goes in as element text through XmlSerializer.text, which escapes
                    // characters such as < and & in it. The tag order written here is the order in
                    // the output.
                    xmlSerializer.startTag("", "DevAddr");
                    xmlSerializer.text(loraDeviceAddress.getValue());
                    xmlSerializer.endTag("", "DevAddr");
                    xmlSerializer.startTag("", "DevEUI");
                    xmlSerializer.text(loraDevEUI.getValue());
                    xmlSerializer.endTag("", "DevEUI");
                    xmlSerializer.startTag("", "AppSKey");
                    xmlSerializer.text(loraAppSKey.getValue());
                    xmlSerializer.endTag("", "AppSKey");
                    xmlSerializer.startTag("", "NwkSKey");
                    xmlSerializer.text(loraNwkSKey.getValue());
                    xmlSerializer.endTag("", "NwkSKey");
                    xmlSerializer.startTag("", "AppEUI");
                    xmlSerializer.text(loraAppEUI.getValue());
                    xmlSerializer.endTag("", "AppEUI");
                    xmlSerializer.startTag("", "MessageInterval");
                    xmlSerializer.text(loraIntervalBetweenTelegrams.getValue());
                    xmlSerializer.endTag("", "MessageInterval");
                    xmlSerializer.startTag("", "ActivationMode");
                    xmlSerializer.text(loraActivationMode.getValue());
                    xmlSerializer.endTag("", "ActivationMode");
                    xmlSerializer.startTag("", "FollowDutyCycle");
                    xmlSerializer.text(loraFollowDutyCycle.getValue());
                    xmlSerializer.endTag("", "FollowDutyCycle");
                    xmlSerializer.startTag("", "ADR");
                    xmlSerializer.text(loraADR.getValue());
                    xmlSerializer.endTag("", "ADR");
                    xmlSerializer.startTag("", "Confirmation");
                    xmlSerializer.text(loraConfirmationOfDataDelivery.getValue());
                    xmlSerializer.endTag("", "Confirmation");
                    xmlSerializer.startTag("", "DataType");
                    xmlSerializer.text(loraDataType.getValue());
                    xmlSerializer.endTag("", "DataType");
                    // Carries loraVersion; this is a separate value from the DeviceFirmwareVersion
                    // written from admodel further down.
                    xmlSerializer.startTag("", "LoraFirmwareVersion");
                    xmlSerializer.text(loraVersion.getValue());
                    xmlSerializer.endTag("", "LoraFirmwareVersion");

                xmlSerializer.endTag("", "LoraSettings");

                // Лора состояние
                xmlSerializer.startTag("", "LoraState");

                    // Signal strength, gateway count and connection status are written exactly as
                    // stored, with no formatting.
                    xmlSerializer.startTag("", "LoraSignalStrength");
                    xmlSerializer.text(loraSignalStrength.getValue());
                    xmlSerializer.endTag("", "LoraSignalStrength");
                    xmlSerializer.startTag("", "GatewaysCount");
                    xmlSerializer.text(loraBaseStationCount.getValue());
                    xmlSerializer.endTag("", "GatewaysCount");
                    xmlSerializer.startTag("", "LoraConnectionStatus");
                    xmlSerializer.text(loraConnectionStatus.getValue());
                    xmlSerializer.endTag("", "LoraConnectionStatus");

                xmlSerializer.endTag("", "LoraState");

                // Настройки устройства
                xmlSerializer.startTag("", "DeviceSettings");

                    // All three device values come from the shared MainActivity.admodel, so this
                    // section depends on that static being set.
                    xmlSerializer.startTag("", "DeviceSerialNumber");
                    xmlSerializer.text(MainActivity.admodel.deviceSerialNumber.getValue());
                    xmlSerializer.endTag("", "DeviceSerialNumber");
                    xmlSerializer.startTag("", "DeviceDn");
                    xmlSerializer.text(MainActivity.admodel.deviceDn.getValue());
                    xmlSerializer.endTag("", "DeviceDn");
                    xmlSerializer.startTag("", "DeviceFirmwareVersion");
                    xmlSerializer.text(MainActivity.admodel.deviceFirmwareVersion.getValue());
                    xmlSerializer.endTag("", "DeviceFirmwareVersion");

                xmlSerializer.endTag("", "DeviceSettings");

            xmlSerializer.endTag("", "Device");
            // Конец тегов
            xmlSerializer.endDocument();
        } catch (Exception exception) {

        }
        // Returns the text collected in the writer; after a normal run that is the whole document,
        // closed by endDocument.
        return writer.toString();
    }

    /**
     * Runs the one operation named by currentTaskCode, so that field, and currentPayload for the
     * address write, must be set first. A code that matches no case falls through to the end,
     * where isNfcExecuting is lowered. postValue hands each value to observers on the main thread
     * and may be called from any thread.
     */
    public void read_or_write() {
        // The READ_LORA_ and WRITE_LORA_ codes select a read or a write; a write reads the same
        // registers back and posts what the device reports, not what was sent.
        switch (currentTaskCode) {
            // Reads two registers (4 bytes) at 433015. "..." is posted first and stays in place if
            // the read returns null.
            case Constants.READ_LORA_DEVICE_ADDRESS: { // чтение адреса устройства
                loraDeviceAddress.postValue("...");
                byte[] response = read_mb_registers(433015, 2);
                if(response != null) {
                    // response[2] is the response byte count, and register data starts at index 3
                    // after the header bytes; a count of 128 or more would be a negative Java byte
                    // here.
                    byte[] regs = new byte[response[2]];
                    System.arraycopy(response, 3, regs, 0, response[2]);
                    // The 4 bytes become a long, and %08x pads it to 8 hex digits. For example,
                    // bytes 00 00 1A 2B give "00001A2B" after upper-casing with the default
                    // locale.
                    long value = ModbusObjects.registersToUnsignedInt(regs);
                    StringBuilder str = new StringBuilder(String.format("%08x", value));
                    loraDeviceAddress.postValue(str.toString().toUpperCase(Locale.getDefault()));
                }
                break;
            }
            // "..." is posted before writing, and the value that replaces it comes from the
            // read-back, not from currentPayload.
            case Constants.WRITE_LORA_DEVICE_ADDRESS: { // запись адреса устройства
                loraDeviceAddress.postValue("...");
                try {
                    // Raised before the writes, since read_mb_registers, which also raises it,
                    // runs only after them. It is lowered after the switch.
                    MainActivity.isNfcExecuting = true;
                        // currentPayload is the address as decimal text, up to 2^32-1; the cast
                        // keeps its low 32 bits, as the other writes do.
                        ModbusObjects.writeUnsigned32Register(433015,
                                (int) Long.parseLong(currentPayload));

                        // подтверждение изменения регистров
                        ModbusObjects.writeUnsigned8Register(400070, 1);
                    byte[] response = read_mb_registers(433015, 2);
                    if(response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, response[2]);
                        long value = ModbusObjects.registersToUnsignedInt(regs);
                        StringBuilder str = new StringBuilder(String.format("%08x", value));
                        loraDeviceAddress.postValue(str.toString().toUpperCase(Locale.getDefault()));
                    }
                } catch (Exception i) {
                    // On an exception the field keeps showing "..." and only this log line records
                    // the failure.
                    Log.e("WRITE", "LORA_DEV_ADDRESS");
                }
                break;
            }
            // DevEUI spans four registers (8 bytes) starting at 433017.
            case Constants.READ_LORA_DEVEUI: { // чтение DevEUI
                loraDevEUI.postValue("...");
                byte[] response = read_mb_registers(433017, 4);
                if(response != null) {
                    // слова меняются местами: сначала второе, затем первое
                    byte[] regs = new byte[response[2]];
                    // Words are swapped on assembly: bytes 7..10 (second register pair) go first,
                    // bytes 3..6 second. response[2] is the byte count, so for 4 registers regs is
                    // 8 bytes long.
                    System.arraycopy(response, 7, regs, 0, 4);
                    System.arraycopy(response, 3, regs, 4, 4);
                    long value = ModbusObjects.registersToInt(regs);
                    StringBuilder str = new StringBuilder(String.format("%16x", value));
                    loraDevEUI.postValue(str.toString().toUpperCase(Locale.getDefault()));
                }
                break;
            }
            case Constants.WRITE_LORA_DEVEUI: // запись DevEUI
            case Constants.WRITE_LORA_APPEUI: { // запись AppEUI
                // DevEUI and AppEUI share this path. devEUI picks the LiveData, the container ID
                // and the read-back address (433017 or 433037).
                boolean devEUI = currentTaskCode == Constants.WRITE_LORA_DEVEUI;
                MutableLiveData<String> eui = devEUI ? loraDevEUI : loraAppEUI;
                eui.postValue("...");
                // The new EUI is taken from the MBContainer that HashHelper holds for this ID, not
                // from currentPayload. Its two 32-bit registers must already hold decimal text for
                // the value to write.
                MBContainer container = HashHelper.getContainerByID(devEUI ? Constants.LORA_DEVEUI : Constants.LORA_APPEUI);
                MBRegister reg1 = container.getRegisterU32_1();
                MBRegister reg2 = container.getRegisterU32_2();
                // Each register value is decimal text up to 2^32-1. The int casts below keep the
                // low 32 bits, so 4294967295 is sent as -1, which has the same bit pattern.
                long value1 = Long.parseLong(reg1.getRegValue());
                long value2 = Long.parseLong(reg2.getRegValue());
                try {
                    // The two halves are written in container order, each to its own register's
                    // address, then 1 goes to 400070 before the read-back.
                    ModbusObjects.writeUnsigned32Register(reg1.getRegAddress(), (int) (value1));
                    ModbusObjects.writeUnsigned32Register(reg2.getRegAddress(), (int) (value2));
                    ModbusObjects.writeUnsigned8Register(400070, 1);

                    // The read-back uses the same word swap as the READ_LORA_DEVEUI and
                    // READ_LORA_APPEUI cases, so the posted text matches what those reads would
                    // show.
                    byte[] response = read_mb_registers(devEUI ? 433017 : 433037, 4);
                    if(response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 7, regs, 0, 4);
                        System.arraycopy(response, 3, regs, 4, 4);
                        long value = ModbusObjects.registersToInt(regs);
                        StringBuilder str = new StringBuilder(String.format("%16x",
                                value));
                        eui.postValue(str.toString().toUpperCase(Locale.getDefault()));
                    }
                } catch (Exception i) {
                    Log.e("WRITE", devEUI ? "LORA_DEVEUI" : "LORA_APPEUI");
                }
                break;
            }
            // AppSKey spans eight registers (16 bytes) starting at 433021.
            case Constants.READ_LORA_APPSKEY: { // чтение AppSKey
                loraAppSKey.postValue("...");
                byte[] response = read_mb_registers(433021, 8);
                if(response != null) {
                    byte[] high = new byte[8];
                    byte[] low = new byte[8];
                    // The 8 registers are split into two 64-bit halves; high takes the last 8
                    // payload bytes as bytes 15..18 then 11..14, and low takes bytes 7..10 then
                    // 3..6, so in each half the later register pair comes first, as in read_all.
                    System.arraycopy(response, 15, high, 0, 4);
                    System.arraycopy(response, 11, high, 4, 4);
                    System.arraycopy(response, 7, low, 0, 4);
                    System.arraycopy(response, 3, low, 4, 4);
                    // Each 8-byte half becomes one 64-bit value. part1 and part2 are each printed
                    // as 16 hex characters and joined, so the key string is 32 characters long.
                    long part1 = ModbusUtil.registersToLong(high);

                    long part2 = ModbusUtil.registersToLong(low);
                    StringBuilder str = new StringBuilder ("");
                    str.append(String.format("%16x", part1).toUpperCase(Locale.getDefault()));
                    str.append(String.format("%16x", part2).toUpperCase(Locale.getDefault()));
                    loraAppSKey.postValue(str.toString());
                }
                break;
            }
            case Constants.WRITE_LORA_APPSKEY: // запись AppSKey
            case Constants.WRITE_LORA_NWKSKEY: { // запись NwkSKey
                // AppSKey and NwkSKey share this path. appSKey selects the LiveData, the container
                // ID and the read-back start (433021 or 433029).
                boolean appSKey = currentTaskCode == Constants.WRITE_LORA_APPSKEY;
                MutableLiveData<String> key = appSKey ? loraAppSKey : loraNwkSKey;
                key.postValue("...");
                MBContainer container = HashHelper.getContainerByID(appSKey ? Constants.LORA_APPSKEY : Constants.LORA_NWKSKEY);

                // A key is held as four 32-bit registers in the HashHelper container, each with
                // decimal text that is cast to int the same way as for the EUIs.
                MBRegister reg1 = container.getRegisterU32_1();
                MBRegister reg2 = container.getRegisterU32_2();
                MBRegister reg3 = container.getRegisterU32_3();
                MBRegister reg4 = container.getRegisterU32_4();

                long value1 = Long.parseLong(reg1.getRegValue());
                long value2 = Long.parseLong(reg2.getRegValue());
                long value3 = Long.parseLong(reg3.getRegValue());
                long value4 = Long.parseLong(reg4.getRegValue());
                try {
                    // Written one after another, each to its own address. An exception in any
                    // write skips the remaining writes, the 400070 write and the read-back, and
                    // goes to the catch.
                    ModbusObjects.writeUnsigned32Register(reg1.getRegAddress(), (int) (value1));
                    ModbusObjects.writeUnsigned32Register(reg2.getRegAddress(), (int) (value2));
                    ModbusObjects.writeUnsigned32Register(reg3.getRegAddress(), (int) (value3));
                    ModbusObjects.writeUnsigned32Register(reg4.getRegAddress(), (int) (value4));

                    ModbusObjects.writeUnsigned8Register(400070, 1);

                    // The read-back is decoded exactly as in READ_LORA_APPSKEY.
                    byte[] response = read_mb_registers(appSKey ? 433021 : 433029, 8);

                    if(response != null) {

                        byte[] high = new byte[8];
                        byte[] low = new byte[8];
                        System.arraycopy(response, 15, high, 0, 4);
                        System.arraycopy(response, 11, high, 4, 4);
                        System.arraycopy(response, 7, low, 0, 4);
                        System.arraycopy(response, 3, low, 4, 4);
                        long part1 = ModbusUtil.registersToLong(high);

                        long part2 = ModbusUtil.registersToLong(low);
                        StringBuilder str = new StringBuilder ("");
                        str.append(String.format("%16x", part1).toUpperCase(Locale.getDefault()));
                        str.append(String.format("%16x", part2).toUpperCase(Locale.getDefault()));
                        key.postValue(str.toString());
                    }
                } catch (Exception i) {
                    Log.e("WRITE", appSKey ? "LORA_APPSKEY" : "LORA_NWKSKEY");
                }
                break;
            }
            // NwkSKey occupies the eight registers starting at 433029, directly after AppSKey's
            // eight at 433021, and is decoded the same way.
            case Constants.READ_LORA_NWKSKEY: { // чтение NwkSKey
                loraNwkSKey.postValue("...");
                byte[] response = read_mb_registers(433029, 8);
                if(response!=null) {
                    byte[] high = new byte[8];
                    byte[] low = new byte[8];
                    System.arraycopy(response, 15, high, 0, 4);
                    System.arraycopy(response, 11, high, 4, 4);
                    System.arraycopy(response, 7, low, 0, 4);
                    System.arraycopy(response, 3, low, 4, 4);
                    long part1 = ModbusUtil.registersToLong(high);

                    long part2 = ModbusUtil.registersToLong(low);
                    StringBuilder str = new StringBuilder ("");
                    str.append(String.format("%16x", part1).toUpperCase(Locale.getDefault()));
                    str.append(String.format("%16x", part2).toUpperCase(Locale.getDefault()));
                    loraNwkSKey.postValue(str.toString());
                }
                break;
            }
            // AppEUI is four registers at 433037, with the same word swap as DevEUI.
            case Constants.READ_LORA_APPEUI: { // чтение AppEUI
                loraAppEUI.postValue("...");
                byte[] response = read_mb_registers(433037, 4);
                if(response != null) {
                    byte[] regs = new byte[response[2]];
                    System.arraycopy(response, 7, regs, 0, 4);
                    System.arraycopy(response, 3, regs, 4, 4);
                    long part2 = ModbusObjects.registersToInt(regs); // Результат - как в хексах
                    StringBuilder str = new StringBuilder("");
                    str.append(String.format("%16x", part2).toUpperCase(Locale.getDefault()));
                    loraAppEUI.postValue(str.toString());
                }
                break;
            }
            // Posts -999999 as an in-progress marker; it stays in place if the read fails.
            case Constants.READ_LORA_ADDITIONAL_SETTINGS: { // чтение дополнительных настроек
                loraAdditionalSettings1.postValue(-999999);
                byte[] response = read_mb_registers(433041, 2);
                if (response != null) {
                    byte[] regs = new byte[response[2]];
                    // Exactly 4 bytes are copied whatever response[2] holds, so a shorter response
                    // would throw.
                    System.arraycopy(response, 3, regs, 0, 4);
                    // The 4 bytes become the 32-bit settings word whose low 16 bits and bits 16 to
                    // 20 are changed by the write cases below.
                    int value = (int) ModbusObjects.registersToInt(regs);
                    loraAdditionalSettings1.postValue(value);
                }
                break;
            }
            // This is a read-modify-write. The wanted bit comes from the getForWrite() text and
            // the current word from getRegValue(), both on the MBRegister that HashHelper holds
            // for LORA_ADDITIONAL_SETTINGS.
            case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_OPERATION_MODE: { // режим работы (бит 16)
                MBRegister reg = HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS);
                int info = Integer.parseInt(reg.getForWrite());
                long value = Long.parseLong(reg.getRegValue());
                // 1 sets bit 16 and 0 clears it; any other value leaves the word unchanged, but it
                // is still written. For example, word 5 with info 1 becomes 5 | 65536 = 65541.
                if (info == 1) value |= (1 << 16);
                if (info == 0) value &= ~(1 << 16);
                try {
                    loraAdditionalSettings1.postValue(-999999);
                    ModbusObjects.writeUnsigned32Register(reg.getRegAddress(), (int) (value));
                    ModbusObjects.writeUnsigned8Register(400070, 1);
                    // The cached value is updated only after both writes succeed, so the next
                    // read-modify-write starts from the word just sent.
                    reg.setRegValue(Long.toString(value));
                    byte[] response = read_mb_registers(433041, 2);
                    if (response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, 4);
                        int outvalue = (int) ModbusObjects.registersToInt(regs);
                        loraAdditionalSettings1.postValue(outvalue);
                    }
                } catch (Exception i) {
                    Log.e("WRITE", "LORA_ADDITIONAL_SETTINGS_OPERATION_MODE");
                }
                break;
            }
            case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL: { // интервал между телеграммами (младшие 16 бит)
                MBRegister reg = HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS);
                int info = Integer.parseInt(reg.getForWrite());
                long value = Long.parseLong(reg.getRegValue());
                // ~(0xFFFF) is an int, widened to long with sign extension, so only the low 16
                // bits are cleared. For example, word 327683 (0x00050003) with info 20 becomes
                // 327680 and then 327700.
                value &= ~(0xFFFF);
                value |= info;
                try {
                    loraAdditionalSettings1.postValue(-999999);
                    ModbusObjects.writeUnsigned32Register(reg.getRegAddress(), (int) (value));
                    ModbusObjects.writeUnsigned8Register(400070, 1);
                    reg.setRegValue(Long.toString(value));
                    byte[] response = read_mb_registers(433041, 2);
                    if (response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, 4);
                        int outvalue = (int) ModbusObjects.registersToInt(regs);
                        loraAdditionalSettings1.postValue(outvalue);
                    }
                } catch (Exception i) {
                    Log.e("WRITE", "LORA_ADDITIONAL_SETTINGS_INTERVAL");
                }
                break;
            }
            case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_DUTY_CYCLE: { // соблюдение duty cycle (бит 18)
                MBRegister reg = HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS);
                int info = Integer.parseInt(reg.getForWrite());
                long value = Long.parseLong(reg.getRegValue());
                if (info == 1) {
                    // For example, word 5 with info 1 gets bit 18 (262144), giving 262149. Its low
                    // 16 bits are 5, below 11, so it becomes 262144 | 11 = 262155; bits above 15
                    // are kept.
                    value |= (1 << 18);
                    // The low 16 bits are compared with 11 when duty cycle is turned on; if they
                    // are below 11, the field is set to 11.
                    boolean spreadFactorGoodApproved = (value & 0xFFFF) >= 11;
                    if (!spreadFactorGoodApproved) {
                        value = (value & ~0xFFFFL) | (1 << 18) | (11);
                    }
                }
                // Clearing bit 18 leaves the low 16 bits alone, so turning it off keeps any raise
                // to 11 made when it was turned on.
                if (info == 0) value &= ~(1 << 18);

                try {

                    loraAdditionalSettings1.postValue(-999999);
                    ModbusObjects.writeUnsigned32Register(reg.getRegAddress(), (int) (value));
                    ModbusObjects.writeUnsigned8Register(400070, 1);
                    reg.setRegValue(Long.toString(value));
                    byte[] response = read_mb_registers(433041, 2);
                    if (response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, 4);
                        int outvalue = (int) ModbusObjects.registersToInt(regs);
                        loraAdditionalSettings1.postValue(outvalue);
                    }
                } catch (Exception i) {
                    Log.e("WRITE", "LORA_ADDITIONAL_SETTINGS_DUTY_CYCLE");
                }
                break;
            }
            case Constants.WRITE_LORA_ADAPTIVE_DATA_RATE: // адаптивная скорость передачи (бит 19)
            case Constants.WRITE_LORA_DATA_TYPE: { // тип данных (бит 20, установлен для архивных)
                // Two bits share this path: bit 19 for WRITE_LORA_ADAPTIVE_DATA_RATE, bit 20
                // otherwise. For example, setting bit 20 on word 0 gives 1048576.
                int bit = currentTaskCode == Constants.WRITE_LORA_ADAPTIVE_DATA_RATE ? 19 : 20;
                MBRegister reg = HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS);
                int info = Integer.parseInt(reg.getForWrite());
                long value = Long.parseLong(reg.getRegValue());
                if (info == 1) value |= (1 << bit);
                if (info == 0) value &= ~(1 << bit);
                try {
                    ModbusObjects.writeUnsigned32Register(reg.getRegAddress(), (int) (value));
                    ModbusObjects.writeUnsigned8Register(400070, 1);
                    reg.setRegValue(Long.toString(value));
                    byte[] response = read_mb_registers(433041, 2);
                    if (response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, 4);
                        int outvalue = (int) ModbusObjects.registersToInt(regs);
                        loraAdditionalSettings1.postValue(outvalue);
                    }
                } catch (Exception i) {
                    Log.e("WRITE", "LORA_ADAPTIVE_DATA_RATE");
                }
                break;
            }
            // Same read-modify-write as the other bits, here on bit 17 (131072).
            case Constants.WRITE_LORA_ADDITIONAL_SETTINGS_DATA_CONFIRMATION: { // подтверждение доставки данных (бит 17)
                MBRegister reg = HashHelper.getRegisterByID(Constants.LORA_ADDITIONAL_SETTINGS);
                int info = Integer.parseInt(reg.getForWrite());
                long value = Long.parseLong(reg.getRegValue());
                if (info == 1) value |= (1 << 17);
                if (info == 0) value &= ~(1 << 17);
                try {
                    loraAdditionalSettings1.postValue(-999999);
                    ModbusObjects.writeUnsigned32Register(reg.getRegAddress(), (int) (value));
                    ModbusObjects.writeUnsigned8Register(400070, 1);
                    reg.setRegValue(Long.toString(value));
                    byte[] response = read_mb_registers(433041, 2);
                    if (response != null) {
                        byte[] regs = new byte[response[2]];
                        System.arraycopy(response, 3, regs, 0, 4);
                        int outvalue = (int) ModbusObjects.registersToInt(regs);
                        loraAdditionalSettings1.postValue(outvalue);
                    }
                } catch (Exception i) {
                    Log.e("WRITE", "LORA_ADDITIONAL_SETTINGS_DATA_CONFIRMATION");
                }
                break;
            }
            // Two registers at 433051; the long from registersToUnsignedInt is posted as decimal
            // text.
            case Constants.READ_LORA_SENT_PACKET_COUNT: { // число отправленных пакетов
                loraSentPacketCount.postValue("...");
                byte[] response = read_mb_registers(433051, 2);
                if (response != null) {
                    byte[] regs = new byte[response[2]];
                    System.arraycopy(response, 3, regs, 0, response[2]);
                    long part1 = ModbusObjects.registersToUnsignedInt(regs);
                    loraSentPacketCount.postValue(String.valueOf(part1));
                }
                break;
            }
            case Constants.READ_LORA_NEXT_AIRING_TIME: { // время следующего выхода в эфир
                loraNextAiringTime.postValue("...");
                byte[] response = read_mb_registers(433053, 2);
                if (response != null) {
                    byte[] regs = new byte[response[2]];
                    System.arraycopy(response, 3, regs, 0, response[2]);
                    // The register value is treated as seconds since the Unix epoch and multiplied
                    // by 1000 to give Calendar's milliseconds.
                    long unixtime = ModbusObjects.registersToUnsignedInt(regs);
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat resultDate = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
                    calendar.setTimeInMillis(unixtime * 1000L);
                    // A nonzero time is shown in GMT+0, so 3600 prints "01:00:00 01.01.70". Zero
                    // is formatted in GMT+4 and prints "04:00:00 01.01.70".
                    if (unixtime != 0)
                        resultDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    else
                        resultDate.setTimeZone(TimeZone.getTimeZone("GMT+4"));
                    loraNextAiringTime.postValue(resultDate.format(calendar.getTime()));
                }
                break;
            }
            // The second settings word is two registers at 433055, with the same -999999 marker
            // and 4-byte decode as the first.
            case Constants.READ_LORA_ADDITIONAL_SETTINGS2:{ // чтение дополнительных настроек 2
                loraAdditionalSettings2.postValue(-999999);
                byte[] response = read_mb_registers(433055, 2);
                if(response!=null) {
                    byte[] regs = new byte[response[2]];
                    System.arraycopy(response, 3, regs, 0, 4);
                    int value = (int) ModbusObjects.registersToInt(regs);
                    loraAdditionalSettings2.postValue(value);
                }
                break;
            }
        }
        // Reached after the switch, whether the case posted a result or logged a failure, so
        // isNfcExecuting is lowered after each completed operation.
        MainActivity.isNfcExecuting = false;
    }

    /**
     * Reads regsLength registers at a logical address and returns the raw response bytes, or null
     * after 200 failed attempts. Callers index the result as a Modbus reply: byte 2 is the byte
     * count and register data starts at byte 3.
     */
    public byte[] read_mb_registers(int address, int regsLength) {
        int attempts = 200;
        byte[] result = null;
        // Addresses of 400000 and above are read as holding registers and lower ones as input
        // registers. Both branches convert the address with ModbusObjects.logToAbs first.
        if (address - 400000 >= 0) {
            MainActivity.isNfcExecuting = true;
            resultOfExecutor.postValue(1);
            // Only a thrown exception uses up an attempt. Each try closes nfcVTag whether it
            // worked or not, and each pass sleeps 50 ms, so a full failure spends at least 10
            // seconds sleeping.
            while (result == null) {
                if (attempts > 0) {
                    try {
                        result =
                                    ModbusFunctions.readHoldingRegisters(ModbusObjects.logToAbs(address), regsLength);
                        MainActivity.nfcVTag.close();
                    } catch (Exception err) {
                        attempts--;
                        try {
                            MainActivity.nfcVTag.close();
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                } else {
                    // After the last attempt, isNfcExecuting is lowered and 0 posted to
                    // resultOfExecutor before null is returned. Every caller here then leaves its
                    // placeholder in place.
                    MainActivity.isNfcExecuting = false;
                    resultOfExecutor.postValue(0);
                    return null;
                }
            }
        }
        else {
            // Same retry loop as above, using readInputRegisters.
            MainActivity.isNfcExecuting = true;
            resultOfExecutor.postValue(1);
            while (result == null) {
                if (attempts > 0) {
                    try {
                        result =
                                ModbusFunctions.readInputRegisters(ModbusObjects.logToAbs(address), regsLength);
                        MainActivity.nfcVTag.close();
                    } catch (Exception err) {
                        attempts--;
                        try {
                            MainActivity.nfcVTag.close();
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                } else {
                    MainActivity.isNfcExecuting = false;
                    resultOfExecutor.postValue(0);
                    return null;
                }
            }
        }
        // On success isNfcExecuting is left true; read_or_write lowers it after its switch.
        return result;
    }

 /**
  * Writes the given registers at address in one call, retrying up to 50 failed attempts with 200
  * ms pauses, at least 10 seconds in all. address is passed to writeMultipleRegisters as given,
  * with no logToAbs step, and success leaves isNfcExecuting raised.
  */
 public void write_mb_registers(int address, Register[] input) {
    MainActivity.isNfcExecuting = true;
    resultOfExecutor.postValue(1);
    int attempts = 50;
    boolean success = false;
    while (!success) {
        if (attempts > 0) {
            try {
                ModbusFunctions.writeMultipleRegisters(address, input);
                MainActivity.nfcVTag.close();
                success = true;
            } catch (Exception err) {
                // A failed write closes nfcVTag, just as a successful one does, before the next
                // pass.
                attempts--;

                try {
                    MainActivity.nfcVTag.close();
                } catch (Exception ignored) {
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        } else {
            // After the last failed attempt isNfcExecuting is lowered and 0 posted. The method
            // returns with no other sign of failure to the caller.
            MainActivity.isNfcExecuting = false;
            resultOfExecutor.postValue(0);
            return;
        }
    }
}

}
