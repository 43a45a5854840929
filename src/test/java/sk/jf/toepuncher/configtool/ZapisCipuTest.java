/*
 * Writes each chip's command to a simulated NFC tag and checks the exact bytes it leaves.
 * telefonSNfc turns on the NFC feature and adapter and starts the activity; a test picks a chip,
 * fills its fields, and priloz delivers a tag the way Android's NFC dispatch does.
 * ShadowMifareUltralight keeps each tag's pages under its uid, stranky reads pages 4 to 39 back,
 * and ocakavane builds the expected 160-byte image, in which every byte not named stays zero.
 * Status text and colour, field errors and fields advanced after a write are asserted as well.
 */
package sk.jf.toepuncher.configtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class ZapisCipuTest {

    /**
     * Times on the tag are counted in seconds from this moment.
     */
    private static final LocalDateTime ROK_2020 = LocalDateTime.of(2020, 1, 1, 0, 0);

    private ActivityController<KonfiguracneCipyZapis_Activity> c;
    private KonfiguracneCipyZapis_Activity a;
    /**
     * Static, like the shadow's page map, so each tag in the whole run gets a new id and starts
     * blank; as a byte it cycles through 256 values before ids repeat.
     */
    private static byte uid = 1; // a new, blank chip for every tag

    @Before
    public void telefonSNfc() {
        Application app = RuntimeEnvironment.getApplication();
        // Without both the feature and an enabled adapter the activity reports NFC as unavailable.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        c = Robolectric.buildActivity(KonfiguracneCipyZapis_Activity.class).setup();
        a = c.get();
    }

    // the Tag that Android's NFC service hands over: an NXP Ultralight (C), or a tag of NfcA only
    private Tag cip(boolean ultralight, boolean ulc) {
        Bundle nfca = new Bundle();
        nfca.putShort("sak", (short) 0);
        nfca.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ul = new Bundle();
        // This flag decides the type the tag reports: the shadow gives an Ultralight C 48 pages
        // and a plain Ultralight 16.
        ul.putBoolean(MifareUltralight.EXTRA_IS_UL_C, ulc);
        byte[] id = {0x04, uid++, 0x22, 0x33, 0x44, 0x55, 0x66};
        // Without the MIFARE_ULTRALIGHT technology, MifareUltralight.get cannot open the tag,
        // which is the unknown-tag case.
        if (!ultralight) return Tag.createMockTag(id, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfca}, 0L);
        return Tag.createMockTag(id, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[] {nfca, ul}, 0L);
    }

    private Tag priloz() {
        return priloz(cip(true, true));
    }

    private Tag priloz(Tag tag) {
        // newIntent hands the tag to the resumed activity through onNewIntent, and a second of
        // looper time lets the write and the status update finish.
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return tag;
    }

    // pages 4..39 of the tag, at their offsets in the app's 160-byte buffer
    private static byte[] stranky(Tag tag) throws Exception {
        MifareUltralight mfu = MifareUltralight.get(tag);
        mfu.connect();
        byte[] data = new byte[160];
        // Each readPages returns four pages, 16 bytes; i = 4, 8 ... 36 covers pages 4 to 39 and
        // puts page p at byte p*4, so bytes 0 to 15 stay zero.
        for (int i = 4; i <= 36; i += 4) System.arraycopy(mfu.readPages(i), 0, data, i * 4, 16);
        mfu.close();
        return data;
    }

    private static byte[] ocakavane(int prikaz1, int prikaz2, Object... poleHodnota) {
        byte[] data = new byte[160];
        // The two command bytes sit at 18 and 19, the last two bytes of page 4.
        data[18] = (byte) prikaz1;
        data[19] = (byte) prikaz2;
        // Arguments come in pairs of start offset and value: a String goes in one byte per char,
        // an int array one byte per element, cut to a byte so both 0xD2 and -5 fit;
        // ocakavane(0x55, 0x21, 20, "F") sets bytes 18, 19 and 20 only.
        for (int i = 0; i < poleHodnota.length; i += 2) {
            int kde = (Integer) poleHodnota[i];
            Object hodnota = poleHodnota[i + 1];
            if (hodnota instanceof String) {
                for (char ch : ((String) hodnota).toCharArray()) data[kde++] = (byte) ch;
            } else {
                for (int b : (int[]) hodnota) data[kde++] = (byte) b;
            }
        }
        return data;
    }

    private EditText et(int id) {
        return a.findViewById(id);
    }

    private void nastav(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private void assertStatus(int text, int farba) {
        TextView status = a.findViewById(R.id.tvKCZ_status);
        assertEquals(a.getString(text), status.getText().toString());
        // The colour is read from the status background, which is a ColorDrawable.
        assertEquals(a.getColor(farba), ((ColorDrawable) status.getBackground()).getColor());
    }

    @Test
    public void upload() throws Exception {
        // The chip is chosen before any tag arrives, and the command written depends on it.
        a.findViewById(R.id.btKCZ_1).performClick();
        ((Spinner) a.findViewById(R.id.spKCZ_upload_type)).setSelection(2);
        Tag tag = priloz();
        // Upload type position 2 writes 'F' at byte 20.
        assertArrayEquals(ocakavane(0x55, 0x21, 20, "F"), stranky(tag));
        assertStatus(R.string.status_ok, R.color.green);
    }

    @Test
    public void timeNowOdpocitaAZapipne() throws Exception {
        a.findViewById(R.id.btKCZ_2).performClick();
        nastav(R.id.etKCZ_time_posun_hod, "-5");
        nastav(R.id.etKCZ_time_posun_min, "30");
        ((Spinner) a.findViewById(R.id.spKCZ_time_delay)).setSelection(1);
        // Taken before the tag is delivered; with delay position 1 the written time is expected
        // about 2 seconds ahead of now.
        LocalDateTime teraz = LocalDateTime.now().plusSeconds(2);
        byte[] data = stranky(priloz());

        // Bytes 24 to 27 are read as an unsigned little-endian count of seconds since ROK_2020;
        // bytes 00 01 00 00 would give 256.
        int cas = (data[24] & 0xFF) | (data[25] & 0xFF) << 8 | (data[26] & 0xFF) << 16 | (data[27] & 0xFF) << 24;
        // The time bytes are copied from the tag itself, so this checks everything else: offset -5
        // and 30 at 20 and 21 and zeros elsewhere.
        assertArrayEquals(ocakavane(0x54, 0x21, 20, new int[] {-5, 30}, 24, new int[] {data[24], data[25], data[26], data[27]}), data);
        // The 2-second tolerance covers the time spent between now() and the write.
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(ROK_2020, teraz) - cas) <= 2);
        // The displayed set time is the written number of seconds turned back into a date.
        assertEquals(ROK_2020.plusSeconds(cas).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                ((TextView) a.findViewById(R.id.tvKCZ_time_settime)).getText().toString());
        assertStatus(R.string.status_ok, R.color.green);

        TextView sekundy = a.findViewById(R.id.tvKCZ_time_seconds);
        // The countdown is still running; the comma is replaced because the decimal separator
        // follows the locale.
        assertTrue(Double.parseDouble(sekundy.getText().toString().replace(',', '.')) > 0);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // Real time passes as well as looper time, so whichever clock the countdown reads has
        // passed its target before the checks.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0.0", sekundy.getText().toString());
        // By the time the countdown shows 0.0, exactly one tone has been played.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void timeNtp() throws Exception {
        a.findViewById(R.id.btKCZ_3).performClick();
        nastav(R.id.etKCZ_timentp_ip_1, "10");
        nastav(R.id.etKCZ_timentp_ip_2, "1");
        nastav(R.id.etKCZ_timentp_ip_3, "2");
        nastav(R.id.etKCZ_timentp_ip_4, "3");
        nastav(R.id.etKCZ_timentp_hostname, "ntp.example");
        nastav(R.id.etKCZ_timentp_posun_hod, "2");
        nastav(R.id.etKCZ_timentp_posun_min, "0");
        // Offset hours and minutes at 20 and 21, the four octets at 28 to 31 and the hostname from
        // 32.
        assertArrayEquals(ocakavane(0x54, 0x21, 20, new int[] {2, 0}, 28, new int[] {10, 1, 2, 3}, 32, "ntp.example"),
                stranky(priloz()));

        // the hostname alone is enough
        for (int id : new int[] {R.id.etKCZ_timentp_ip_1, R.id.etKCZ_timentp_ip_2, R.id.etKCZ_timentp_ip_3, R.id.etKCZ_timentp_ip_4}) {
            nastav(id, "");
        }
        // Empty octets leave bytes 28 to 31 zero and raise no error.
        assertArrayEquals(ocakavane(0x54, 0x21, 20, new int[] {2, 0}, 32, "ntp.example"), stranky(priloz()));
        assertStatus(R.string.status_ok, R.color.green);
    }

    @Test
    public void upgrade() throws Exception {
        a.findViewById(R.id.btKCZ_4).performClick();
        // With nothing typed, the field's default URL resource is written from byte 20.
        assertArrayEquals(ocakavane(0x40, 0x21, 20, a.getString(R.string.konfiguracne_cipy_zapis_upgrade_url_text)),
                stranky(priloz()));
    }

    @Test
    public void ackpin() throws Exception {
        a.findViewById(R.id.btKCZ_5).performClick();
        nastav(R.id.etKCZ_ackpin_pin, "1234");
        // 1234 is 0x04D2, written little-endian as D2 04 at bytes 16 and 17.
        assertArrayEquals(ocakavane(0x50, 0x21, 16, new int[] {0xD2, 0x04}), stranky(priloz()));
    }

    @Test
    public void event() throws Exception {
        a.findViewById(R.id.btKCZ_6).performClick();
        nastav(R.id.etKCZ_event_id, "70000");
        nastav(R.id.etKCZ_event_start, "2020-01-02 00:00");
        // 70000 is 0x011170, three bytes 70 11 01; 2020-01-02 00:00 is 86400 seconds after
        // ROK_2020, 0x015180, four bytes 80 51 01 00.
        assertArrayEquals(ocakavane(0x45, 0x26, 20, new int[] {0x70, 0x11, 0x01}, 24, new int[] {0x80, 0x51, 0x01, 0x00}),
                stranky(priloz()));
    }

    @Test
    public void stationPosunieIdAleClearNie() throws Exception {
        a.findViewById(R.id.btKCZ_7).performClick();
        nastav(R.id.etKCZ_station_typ, "Start");
        nastav(R.id.etKCZ_station_id, "5");
        nastav(R.id.etKCZ_station_id_inc, "2");
        // The type goes in as its first letter 'S' with ID 5 at bytes 30 and 31, and after the
        // write the ID field moves by the increment: 5 + 2 = 7.
        assertArrayEquals(ocakavane(0x42, 0x26, 30, new int[] {'S', 5}), stranky(priloz()));
        assertEquals("7", et(R.id.etKCZ_station_id).getText().toString());
        assertStatus(R.string.status_ok, R.color.green);

        nastav(R.id.etKCZ_station_typ, "Clear");
        // Clear writes 'X' with ID 0, and the ID field is not advanced.
        assertArrayEquals(ocakavane(0x42, 0x26, 30, new int[] {'X', 0}), stranky(priloz()));
        assertEquals("7", et(R.id.etKCZ_station_id).getText().toString());
    }

    @Test
    public void snPosunieId() throws Exception {
        a.findViewById(R.id.btKCZ_8).performClick();
        nastav(R.id.etKCZ_sn_id, "300");
        nastav(R.id.etKCZ_sn_id_inc, "-1");
        // 300 is 0x012C, written as 2C 01; the increment -1 then leaves 299 in the field.
        assertArrayEquals(ocakavane(0x4E, 0x26, 28, new int[] {0x2C, 0x01}), stranky(priloz()));
        assertEquals("299", et(R.id.etKCZ_sn_id).getText().toString());
    }

    @Test
    public void server() throws Exception {
        a.findViewById(R.id.btKCZ_9).performClick();
        nastav(R.id.etKCZ_server_port, "8080");
        ((Spinner) a.findViewById(R.id.spKCZ_server_posielanie)).setSelection(5);
        nastav(R.id.etKCZ_server_posielanie, "7");
        ((Spinner) a.findViewById(R.id.spKCZ_server_coding)).setSelection(0);
        nastav(R.id.etKCZ_server_hosturl, "results.example/in");
        assertArrayEquals(ocakavane(0x53, 0x26, 20, new int[] {203, 0, 113, 10, 0x90, 0x1F, 7, 0}, 28, "results.example/in"),
                stranky(priloz()));
    }

    @Test
    public void setpin() throws Exception {
        a.findViewById(R.id.btKCZ_10).performClick();
        nastav(R.id.etKCZ_setpin_oldpin, "1111");
        nastav(R.id.etKCZ_setpin_newpin, "2222");
        // 1111 is 0x0457 and 2222 is 0x08AE, each written little-endian.
        assertArrayEquals(ocakavane(0x50, 0x26, 20, new int[] {0x57, 0x04, 0xAE, 0x08}), stranky(priloz()));
    }

    @Test
    public void wifi() throws Exception {
        a.findViewById(R.id.btKCZ_11).performClick();
        nastav(R.id.etKCZ_wifi_ssid, "toe");
        nastav(R.id.etKCZ_wifi_password, "secret");
        // The second text starts at byte 52, page 13.
        assertArrayEquals(ocakavane(0x57, 0x26, 20, "toe", 52, "secret"), stranky(priloz()));
    }

    @Test
    public void auth() throws Exception {
        a.findViewById(R.id.btKCZ_12).performClick();
        nastav(R.id.etKCZ_auth_username, "user");
        nastav(R.id.etKCZ_auth_password, "pass");
        assertArrayEquals(ocakavane(0x41, 0x26, 20, "user", 52, "pass"), stranky(priloz()));
    }

    @Test
    public void health() throws Exception {
        a.findViewById(R.id.btKCZ_13).performClick();
        nastav(R.id.etKCZ_health_port, "8080");
        ((Spinner) a.findViewById(R.id.spKCZ_health_akt_posielanie)).setSelection(7);
        ((Spinner) a.findViewById(R.id.spKCZ_health_pas_posielanie)).setSelection(7);
        nastav(R.id.etKCZ_health_akt_posielanie, "10");
        nastav(R.id.etKCZ_health_pas_posielanie, "60");
        assertArrayEquals(ocakavane(0x48, 0x26, 20, new int[] {203, 0, 113, 20, 10, 60, 0x90, 0x1F}, 28, "health.example/health.cgi"),
                stranky(priloz()));
    }

    @Test
    public void clear() throws Exception {
        a.findViewById(R.id.btKCZ_14).performClick();
        // Only the two command bytes are written.
        assertArrayEquals(ocakavane(0x43, 0x26), stranky(priloz()));
    }

    @Test
    public void stationInfoJePredvolena() throws Exception {
        // With no chip chosen, a tag still gets a command, 0x00 0x3F.
        assertArrayEquals(ocakavane(0x00, 0x3F), stranky(priloz()));
        assertStatus(R.string.status_ok, R.color.green);
    }

    @Test
    public void chybnePoliaNicNezapisu() throws Exception {
        a.findViewById(R.id.btKCZ_8).performClick();
        // SN 0 is outside 1 to 65535 and an empty increment is refused, so the tag stays all zero
        // while each field carries its own error.
        nastav(R.id.etKCZ_sn_id, "0");
        nastav(R.id.etKCZ_sn_id_inc, "");
        Tag tag = priloz();
        assertArrayEquals(new byte[160], stranky(tag));
        assertEquals(a.getString(R.string.error_cislo_1_65535), et(R.id.etKCZ_sn_id).getError().toString());
        assertEquals(a.getString(R.string.error_cislo_prazdne), et(R.id.etKCZ_sn_id_inc).getError().toString());
        assertStatus(R.string.status_attribute_error, R.color.red);

        // The same tag is used again to prove that a second refused write leaves it blank too.
        a.findViewById(R.id.btKCZ_3).performClick();
        for (int id : new int[] {R.id.etKCZ_timentp_ip_1, R.id.etKCZ_timentp_ip_2, R.id.etKCZ_timentp_ip_3,
                R.id.etKCZ_timentp_ip_4, R.id.etKCZ_timentp_hostname}) {
            nastav(id, "");
        }
        priloz(tag);
        // With the IP and hostname all empty, the error is put on the hostname field.
        assertEquals(a.getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny),
                et(R.id.etKCZ_timentp_hostname).getError().toString());
        assertArrayEquals(new byte[160], stranky(tag));
    }

    @Test
    public void prazdnePosielanieJeChybaPolaNieAplikacie() throws Exception {
        a.findViewById(R.id.btKCZ_13).performClick();
        ((Spinner) a.findViewById(R.id.spKCZ_health_akt_posielanie)).setSelection(7);
        // Idling lets the spinner's listener fill the field before it is emptied, so the empty
        // text is what the write sees.
        shadowOf(Looper.getMainLooper()).idle();
        nastav(R.id.etKCZ_health_akt_posielanie, "");
        Tag tag = priloz();
        // The empty interval is reported on its own field, with the attribute-error status.
        assertEquals(a.getString(R.string.error_cislo_prazdne), et(R.id.etKCZ_health_akt_posielanie).getError().toString());
        assertStatus(R.string.status_attribute_error, R.color.red);
        assertArrayEquals(new byte[160], stranky(tag));
        c.pause().stop();
    }

    @Test
    public void opravenyHealthPortStratiChybu() throws Exception {
        a.findViewById(R.id.btKCZ_13).performClick();
        // 70000 is above 65535, so the port field gets an error.
        nastav(R.id.etKCZ_health_port, "70000");
        priloz();
        assertEquals(a.getString(R.string.error_cislo_0_65535), et(R.id.etKCZ_health_port).getError().toString());
        nastav(R.id.etKCZ_health_port, "80");
        priloz();
        assertStatus(R.string.status_ok, R.color.green);
        // A later valid write clears the error the earlier one set.
        assertNull(et(R.id.etKCZ_health_port).getError());
    }

    @Test
    public void neznamyAleboMalyCip() throws Exception {
        // A tag with NfcA only is reported as unknown, in orange.
        priloz(cip(false, false));
        assertStatus(R.string.status_unknown_tag, R.color.orange);

        a.findViewById(R.id.btKCZ_7).performClick();
        nastav(R.id.etKCZ_station_id, "5");
        // A plain Ultralight has only 16 pages, so a write past page 15 throws IOException, the
        // status turns red and the station ID is not advanced.
        priloz(cip(true, false));
        assertStatus(R.string.status_ioexception_writing, R.color.red);
        assertEquals("5", et(R.id.etKCZ_station_id).getText().toString());
    }
}
