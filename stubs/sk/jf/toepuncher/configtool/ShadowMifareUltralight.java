/*
 * Stand-in for the NFC tag, a device: a MIFARE Ultralight (16 pages) or Ultralight C (48 pages)
 * as a Robolectric shadow of android.nfc.tech.MifareUltralight, registered in robolectric.properties.
 * Each tag keeps its pages under its uid, as a chip keeps what was written to it; a page past the
 * last one is refused with an IOException, as the tag's refusal reaches the app on a phone.
 */
package sk.jf.toepuncher.configtool;

import android.nfc.tech.MifareUltralight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MifareUltralight.class)
public class ShadowMifareUltralight extends ShadowBasicTagTechnology {

    private static final Map<String, byte[][]> cipy = new HashMap<>();

    @RealObject
    private MifareUltralight mfu;

    private byte[][] stranky(int strana) throws IOException {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        int pocet = mfu.getType() == MifareUltralight.TYPE_ULTRALIGHT_C ? 48 : 16;
        byte[][] stranky = cipy.computeIfAbsent(Arrays.toString(mfu.getTag().getId()), k -> new byte[pocet][4]);
        // A negative page gives IOException here. The real class throws IndexOutOfBoundsException
        // instead.
        if (strana < 0 || strana >= pocet) throw new IOException("Transceive failed");
        return stranky;
    }

    @Implementation
    protected void writePage(int pageOffset, byte[] data) throws IOException {
        System.arraycopy(data, 0, stranky(pageOffset)[pageOffset], 0, 4);
    }

    @Implementation
    protected byte[] readPages(int pageOffset) throws IOException {
        byte[][] stranky = stranky(pageOffset);
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(stranky[(pageOffset + i) % stranky.length], 0, data, i * 4, 4);
        }
        return data;
    }
}
