/*
 * Reacts to an NFC tag discovery intent by recording the tag in this model and in MainActivity
 * statics. It then reads the tag's text from an NDEF message or from raw NfcV block reads and
 * hands it to AboutDeviceFragment.parceMessage. RetrieveNDEFmessage picks the source,
 * getMessageNfcV drives the block reads using getMsgLength for the size, and setMessage forwards
 * the text. indicatorState carries a connection state of 0, 1 or 2. OnTagDiscovered sets it
 * directly, and a background loop, started when none is running, keeps refreshing it from
 * MainActivity.nfcVTag until an exception or onCleared clears isCheckEnabled.
 */
package models;

import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.example.monitor_ursv_311.app.MainActivity;
import com.vzljot.monitorursv311.R;

import fragments.AboutDeviceFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;

public class AboutDeviceViewModel extends ViewModel {
    public MutableLiveData<Integer> indicatorState;
    public byte[] TagId;
    public byte[] LastTagId;
    public Ndef ndef;
    public Tag tag;
    public boolean wasConnected = false;
    /**
     * Volatile because the polling thread reads this flag while the main thread sets it in
     * OnTagDiscovered and onCleared.
     */
    private volatile boolean isCheckEnabled = false;

    public MutableLiveData<Boolean> isNfcvConnected = new MutableLiveData<>(false);
    public MutableLiveData<String> deviceFirmwareVersion = new MutableLiveData<>("00:00:00:00");
    public MutableLiveData<String> deviceCheckSum = new MutableLiveData<>("0x0000");
    public MutableLiveData<String> deviceSerialNumber = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceDn = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceMode = new MutableLiveData<>("");
    public MutableLiveData<String> deviceK1 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceP1 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceK2 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceP2 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceOutput1 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceOutput2 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceKP1 = new MutableLiveData<>("0");
    public MutableLiveData<String> deviceKP2 = new MutableLiveData<>("0");

    public MutableLiveData<String> devNameForAST = new MutableLiveData<>("");

    public AboutDeviceViewModel() {
        indicatorState = new MutableLiveData<>();
    }

    public LiveData<Integer> getIndicatorState() {
        return indicatorState;
    }

    /**
     * LiveData's setValue must run on the main thread, so this method is for UI callers; the
     * polling thread uses the posting variant below.
     */
    public void updateIndicatorState(Integer state) {
        indicatorState.setValue(state);
    }

    public void updateIndicatorStateBackground(Integer state) {
        indicatorState.postValue(state);
    }

    /**
     * Expects an intent carrying NfcAdapter.EXTRA_TAG; on API 33 and later the typed
     * getParcelableExtra overloads are used. The tag ID is copied into both this model and
     * MainActivity statics, and MainActivity.nfcVTag becomes the handle that the polling loop
     * checks.
     */
    public void OnTagDiscovered(Intent intent) {
        Log.d("TAG","OnTagDiscovered");
        Parcelable[] msgs = null;

        if (Build.VERSION.SDK_INT >= 33) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        } else {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage.class);
        } else {
            msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }

        LastTagId = TagId = tag.getId();
        MainActivity.TagId = tag.getId();
        MainActivity.LastTagId = tag.getId();
        ndef = Ndef.get(tag);
        MainActivity.nfcVTag = NfcV.get(tag);

        NdefMessage msg = null;
        // Only the first NDEF message from the intent is passed on; any further messages are
        // ignored.
        if (msgs != null) { msg = (NdefMessage)msgs[0]; }

        try {
            // Both wasConnected flags are set before reading, so a later disconnect shows state 2
            // rather than 0. RetrieveNDEFmessage catches its own exceptions, so reaching
            // updateIndicatorState(1) does not mean a message was read.
            wasConnected = true;
            MainActivity.wasConnected = true;
            RetrieveNDEFmessage(MainActivity.nfcVTag, ndef, tag, msg);
            updateIndicatorState(1);
            // One polling loop serves every tag, as it reads MainActivity.nfcVTag on each pass.
            if (!isCheckEnabled) {
                isCheckEnabled = true;
                periodicConnectionCheck();
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateIndicatorState(0);
        }
    }
    private void periodicConnectionCheck() {
        // A new pool is created per call and runs a single task. shutdown() refuses further tasks
        // but lets this one run until isCheckEnabled turns false.
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(() -> {
            while (isCheckEnabled) {
                try {
                    // Posts a state every 10 ms, about 100 times a second: 1 if the NfcV handle is
                    // connected, 2 if it is not but a tag had connected, and 0 if none ever did.
                    if (MainActivity.nfcVTag.isConnected()) {
                        updateIndicatorStateBackground(1);
                    } else {
                        if (MainActivity.wasConnected) {
                            updateIndicatorStateBackground(2);
                        } else {
                            updateIndicatorStateBackground(0);
                        }
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                    // Any exception, for example from isConnected, posts 2 or 0, clears
                    // isCheckEnabled to end the loop, and marks NfcV as disconnected. The next
                    // OnTagDiscovered then starts a fresh loop.
                    Log.d("TAG", "CheckConnectionException");
                    if (MainActivity.wasConnected) {
                        updateIndicatorStateBackground(2);
                    } else {
                        updateIndicatorStateBackground(0);
                    }
                    isCheckEnabled = false;
                    isNfcvConnected.postValue(false);
                }
            }
        });
        executorService.shutdown();
    }
    /**
     * Sources are tried in order: the intent's message, then the Ndef tech's cached message, then
     * raw NfcV block reads, and finally a toast. The whole NDEF message bytes, record headers
     * included, are decoded as US-ASCII with option 0. Exceptions here are printed and not
     * rethrown.
     */
    public void RetrieveNDEFmessage(NfcV nfcVTag, Ndef ndef, Tag tag, NdefMessage message) throws IOException, FormatException {
        try {
            if (message != null) {
                String text = new String(message.toByteArray(), StandardCharsets.US_ASCII);
                setMessage(text, 0);
            } else {
                if (ndef != null) {
                    NdefMessage cachedMessage = ndef.getCachedNdefMessage();
                    String text = new String(cachedMessage.toByteArray(), StandardCharsets.US_ASCII);
                    setMessage(text, 0);
                } else {
                    if (nfcVTag != null) {
                        getMessageNfcV(tag, nfcVTag);
                    } else {
                        Toast.makeText(ContextHelper.getAppContext(), ContextHelper.getAppContext().getString(R.string.device_nfcv_no_support), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMessageNfcV(Tag tag, NfcV nfcV) {
        StringBuilder builder = new StringBuilder();
        if (nfcV != null) {
            try {
                nfcV.connect();
                Thread.sleep(100);
                byte blockNumberHigh;
                int num, i, j, pages;
                double d;
                // getMsgLength returns 9999 when the tag has no NDEF message and 10000 when its
                // read failed; either value skips the block reads entirely.
                int length = getMsgLength(ContextHelper.getAppContext(), nfcV, tag);
                if ((length != 10000) && (length != 9999)) {
                    // num is length divided by 32, rounded up. A length of 72 gives 2 full units
                    // plus a remainder of 8, so num is 3.
                    d = (double) (length % 32);
                    num = length / 32;
                    if (d != 0) num++;

                    // Once num reaches 256, pages is num / 256 (300 gives 1), and each page j
                    // repeats all num reads with j as the block number's high byte. Below 256,
                    // only the single loop further down runs, with a high byte of 0.
                    if (num >= 256) pages = num / 256;
                    else pages = 0;

                    byte[] tagUid = tag.getId();

                    if (pages != 0) {
                        for (j = 0; j < pages; j++) {
                            for (i = 0; i < num; i++) {
                                byte[] cmd = new byte[]{
                                        (byte) 0x2A,    // Request Flags
                                        (byte) 0x23,    // READ MULTIPLE BLOCK
                                        tagUid[0],   // tag UID
                                        tagUid[1],
                                        tagUid[2],
                                        tagUid[3],
                                        tagUid[4],
                                        tagUid[5],
                                        tagUid[6],
                                        tagUid[7],
                                        (byte) (i * 32), // First Block Number
                                        (byte) j,
                                        (byte) 31 // Number of Blocks
                                };
                                byte[] reply = nfcV.transceive(cmd);
                                // The first reply byte is the ISO 15693 response flags byte, so it
                                // is dropped before the data is decoded as ASCII.
                                reply = ArrayUtils.remove(reply, 0);
                                String text = new String(reply, StandardCharsets.US_ASCII);
                                builder.append(text);
                            }
                        }
                    } else {
                        for (i = 0; i < num; i++) {
                            blockNumberHigh = (byte) 0x00;

                            byte[] cmd = new byte[]{
                                    (byte) 0x2A,    // Request Flags
                                    (byte) 0x23,    // READ MULTIPLE BLOCK
                                    tagUid[0],   // tag UID
                                    tagUid[1],
                                    tagUid[2],
                                    tagUid[3],
                                    tagUid[4],
                                    tagUid[5],
                                    tagUid[6],
                                    tagUid[7],
                                    (byte) (i * 32), // First Block Number
                                    blockNumberHigh,
                                    (byte) 31 // Number of Blocks
                            };
                            byte[] reply = nfcV.transceive(cmd);
                            reply = ArrayUtils.remove(reply, 0);
                            String text = new String(reply, StandardCharsets.US_ASCII);
                            builder.append(text);
                        }
                    }
                    nfcV.close();

                    // If fewer than 11 characters were read, substring throws, the catch below
                    // closes the tag, and no message is delivered.
                    StringBuilder strBld = new StringBuilder(builder.substring(11)); // убираем первые 11 символов заголовка
                    setMessage(strBld.toString(), 1);
                }
            } catch (Exception e) {
                // On any failure the tag is closed, with errors from close ignored, and setMessage
                // is not called.
                e.printStackTrace();
                try {
                    nfcV.close();
                } catch (IOException ignored) {
                }
            }
        }
        else Toast.makeText(ContextHelper.getAppContext(), ContextHelper.getAppContext().getString(R.string.no_nfcv), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads block 1, takes the reply's third byte as an unsigned message length, and returns it
     * plus 2. For example, a byte of 0x46 gives 70 and a result of 72.
     */
    public int getMsgLength(Context context, NfcV nfcVAdapter, Tag tag) {
        int len = 9998;

        try {
            byte[] tagUid = tag.getId();

            byte[] cmd = new byte[]{
                    (byte) 0x2A,    // Request Flags
                    (byte) 0x20,    // READ SINGLE BLOCK
                    tagUid[0],   // tag UID
                    tagUid[1],
                    tagUid[2],
                    tagUid[3],
                    tagUid[4],
                    tagUid[5],
                    tagUid[6],
                    tagUid[7],
                    (byte) 0x01, // Block Number
                    (byte) 0x00
            };

            byte[] res = nfcVAdapter.transceive(cmd);

            len = byteToHex(res[2]);

            // A second reply byte other than 0x03 means there is no NDEF message. The adapter is
            // then closed and 9999 is returned, even though len was already set.
            if (res[1] != 0x03) {
                Toast.makeText(context, context.getString(R.string.no_ndef_msg), Toast.LENGTH_SHORT).show();
                nfcVAdapter.close();
                return 9999; // no NDEF message on the tag
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If transceive threw, len is still 9998 and the result is 10000, the value getMessageNfcV
        // checks for. A reply shorter than three bytes throws an index exception that is not
        // caught here.
        len += 2;
        return len;
    }

    /**
     * Equivalent to sum & 0xFF through a hex round trip: (byte) 0xF0, which is -16, becomes "f0"
     * and then 240.
     */
    public int byteToHex(byte sum) {

        String strHex = Integer.toHexString(sum & 0xFF);
        long resultLong = Long.parseLong(strHex, 16);
        return (int) resultLong;
    }

    @Override
    protected void onCleared() {
        // The polling loop sees this flag on its next pass and ends its thread.
        isCheckEnabled = false;
    }

    /**
     * Option 0 marks text from NDEF message bytes, and option 1 marks text read through NfcV with
     * the 11-character header removed. An IOException from parceMessage is only printed.
     */
    public void setMessage(String msg, int option) {
        try {
            AboutDeviceFragment.parceMessage(msg, option, ContextHelper.getAppContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
