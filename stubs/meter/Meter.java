// Stand-in for the flow meter (a device, not rebuilt here): the memory of its M24LR64 NFC-V tag
// and the Modbus slave behind the tag's mailbox, with data from stubs/meter.properties.
package meter;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Properties;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

import utils.RequestUtil;

public final class Meter {
    public static final String DATA_FILE = "stubs/meter.properties";

    private static final int BLOCKS = 2048;
    private static final int REQUEST_BLOCK = 64;
    private static final int RESPONSE_BLOCK = 80;
    private static final int REGISTERS = 34000;
    private static final int NFC_V = 5; // TagTechnology.NFC_V

    private final byte[] memory = new byte[BLOCKS * 4];
    private final byte[] uid;
    private final NdefMessage deviceInfo;
    private final SimpleRegister[] holding = new SimpleRegister[REGISTERS];
    private final SimpleInputRegister[] input = new SimpleInputRegister[REGISTERS];

    /** The meter described by the data file, made the one that every NfcV tag reaches. */
    public Meter(Properties data) {
        uid = RequestUtil.hexToBytes(data.getProperty("uid"));
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < REGISTERS; i++) {
            holding[i] = new SimpleRegister(0);
            input[i] = new SimpleInputRegister(0);
            image.addRegister(holding[i]);
            image.addInputRegister(input[i]);
        }
        ModbusCoupler.getReference().setProcessImage(image);

        StringBuilder text = new StringBuilder();
        for (int i = 0; data.getProperty("info." + i) != null; i++) {
            text.append(i == 0 ? "" : "\r\n").append(data.getProperty("info." + i));
        }
        deviceInfo = new NdefMessage(NdefRecord.createTextRecord("en", text.toString()));
        byte[] record = deviceInfo.toByteArray();
        ByteBuffer tlv = ByteBuffer.wrap(memory);
        tlv.put(new byte[]{(byte) 0xE1, 0x40, (byte) (BLOCKS * 4 / 8), 0x00, 0x03, (byte) record.length});
        tlv.put(record).put((byte) 0xFE);

        for (String key : data.stringPropertyNames()) {
            String value = data.getProperty(key);
            if (key.startsWith("input.") || key.startsWith("holding.")) {
                setRegisters(Integer.parseInt(key.substring(key.indexOf('.') + 1)), value);
            } else if (key.startsWith("hourly.")) {
                putRecord(256, 7, key, value, false);
            } else if (key.startsWith("daily.")) {
                putRecord(928, 8, key, value, true);
            } else if (key.startsWith("monthly.")) {
                putRecord(1664, 8, key, value, true);
            }
        }
        ShadowNfcV.meter = this;
    }

    public static Properties data(String path) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            data.load(in);
        }
        return data;
    }

    /** The intent that Android hands the app when this meter's tag comes into the field. */
    public Intent tagIntent(boolean withNdefMessage) {
        Tag tag = Tag.createMockTag(uid, new int[]{NFC_V}, new Bundle[]{new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (withNdefMessage) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{deviceInfo});
        return intent;
    }

    /** One 16-bit register: 3xxxxx input, 4xxxxx holding. */
    public synchronized int register(int address) {
        int offset = address % 100000 - 1;
        return address / 100000 == 3 ? input[offset].getValue() : holding[offset].getValue();
    }

    /** Two registers, high word first, as the app reads a 32-bit value. */
    public long register32(int address) {
        return ((long) register(address) << 16) | register(address + 1);
    }

    private void setRegisters(int address, String typed) {
        String type = typed.substring(0, typed.indexOf(':'));
        String value = typed.substring(typed.indexOf(':') + 1);
        int offset = address % 100000 - 1;
        byte[] words;
        switch (type) {
            case "u16":
                words = ModbusUtil.unsignedShortToRegister(Integer.decode(value));
                break;
            case "f32":
                words = ModbusUtil.floatToRegisters(Float.parseFloat(value));
                break;
            case "hex":
                words = new byte[value.length() / 2];
                for (int chunk = 0; chunk < value.length() / 8; chunk++) {
                    int end = value.length() - chunk * 8;
                    System.arraycopy(RequestUtil.hexToBytes(value.substring(end - 8, end)), 0, words, chunk * 4, 4);
                }
                break;
            default: // u32, i32
                words = ModbusUtil.intToRegisters((int) (long) Long.decode(value));
        }
        for (int i = 0; i < words.length / 2; i++) {
            int word = ((words[2 * i] & 0xFF) << 8) | (words[2 * i + 1] & 0xFF);
            if (address / 100000 == 3) input[offset + i].setValue(word);
            else holding[offset + i].setValue(word);
        }
    }

    /** An archive record in the layout ArchiveModel reads: little-endian, "doubles" as int32 + float32. */
    private void putRecord(int firstBlock, int blocksPerRecord, String key, String value, boolean longTimes) {
        String[] f = value.split(";");
        int slot = Integer.parseInt(key.substring(key.indexOf('.') + 1));
        ByteBuffer record = ByteBuffer.wrap(memory, (firstBlock + slot * blocksPerRecord) * 4, blocksPerRecord * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        record.putInt((int) Long.parseLong(f[0]));
        for (int i = 1; i <= 2; i++) {
            double volume = Double.parseDouble(f[i]);
            record.putInt((int) volume).putFloat((float) (volume - (int) volume));
        }
        record.putShort(Short.parseShort(f[3]));
        if (longTimes) record.putInt(Integer.parseInt(f[4])).putInt(Integer.parseInt(f[5]));
        else record.putShort(Short.parseShort(f[4])).putShort(Short.parseShort(f[5]));
    }

    /** ISO 15693 addressed request [flags, command, uid x8, block lo, block hi, ...] to the tag. */
    synchronized byte[] transceive(byte[] request) throws IOException {
        // A request shorter than 12 bytes, or one whose bytes 2 to 9 are not this UID, fails with
        // a plain IOException, so non-addressed requests are never answered. An ISO 15693 tag
        // answers those too, and Android's NfcV reports a tag that does not answer with
        // TagLostException.
        if (request.length < 12 || !Arrays.equals(Arrays.copyOfRange(request, 2, 10), uid)) {
            throw new IOException("Tag was lost.");
        }
        int block = (request[10] & 0xFF) | (request[11] & 0xFF) << 8;
        int count = request[1] == 0x23 ? (request[12] & 0xFF) + 1 : 1;
        if (block + count > BLOCKS) return new byte[]{0x01, 0x10};
        // The flags byte is never read. For an ISO 15693 read with the option flag set, a real tag
        // puts a block security status byte before each block's data; this stub never adds it. Any
        // other command gets the error answer below.
        switch (request[1]) {
            case 0x20: // read single block
            case 0x23: // read multiple blocks
                byte[] answer = new byte[1 + count * 4];
                System.arraycopy(memory, block * 4, answer, 1, count * 4);
                return answer;
            case 0x21: // write single block
                System.arraycopy(request, 12, memory, block * 4, 4);
                if (block >= REQUEST_BLOCK && block < RESPONSE_BLOCK) onRequestBlock(block);
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, 0x01};
        }
    }

    /**
     * The Modbus mailbox: once the last block of a request frame [number, function, data, CRC] with
     * a valid CRC stands from block 64, the answer [number, function, data, CRC] goes to block 80.
     */
    private void onRequestBlock(int block) throws IOException {
        int start = REQUEST_BLOCK * 4;
        int length = memory[start + 1] == 0x10 ? 9 + (memory[start + 6] & 0xFF) : 8;
        if (block != REQUEST_BLOCK + (length - 1) / 4) return;
        byte[] frame = Arrays.copyOfRange(memory, start, start + length);
        int[] crc = ModbusUtil.calculateCRC(frame, 0, length - 2);
        if (frame[length - 2] != (byte) crc[0] || frame[length - 1] != (byte) crc[1]) return;

        ModbusRequest request = ModbusRequest.createModbusRequest(frame[1] & 0xFF);
        request.setHeadless();
        request.readFrom(new DataInputStream(new ByteArrayInputStream(frame, 0, length - 2)));
        if (request instanceof WriteMultipleRegistersRequest) {
            // jamod reads this reference as a signed short; the LoRa registers lie above 32767
            WriteMultipleRegistersRequest write = (WriteMultipleRegistersRequest) request;
            write.setReference(write.getReference() & 0xFFFF);
        }
        ModbusResponse response = request.createResponse();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request.getUnitID());
        out.write(response.getFunctionCode());
        response.writeData(new DataOutputStream(out));
        byte[] answer = out.toByteArray();
        crc = ModbusUtil.calculateCRC(answer, 0, answer.length);
        answer = Arrays.copyOf(answer, answer.length + 2);
        answer[answer.length - 2] = (byte) crc[0];
        answer[answer.length - 1] = (byte) crc[1];
        System.arraycopy(answer, 0, memory, RESPONSE_BLOCK * 4, answer.length);
    }
}
