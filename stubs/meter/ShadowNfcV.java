// Stand-in for the flow meter: a Robolectric shadow of android.nfc.tech.NfcV whose transceive
// reaches the meter's simulated tag (Meter) instead of a radio.
package meter;

import android.nfc.tech.NfcV;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    static Meter meter;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        // Any NfcV reaches the latest Meter.
        return meter.transceive(data);
    }
}
