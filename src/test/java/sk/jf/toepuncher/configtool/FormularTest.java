/*
 * Drives the configuration activity's parameter panels through Robolectric and checks what their
 * buttons, pickers and spinners put into the fields. Each test gets a fresh activity from spusti
 * with the default time zone fixed, and zona puts the machine's zone back afterwards. klikni picks
 * a chip and presses buttons by their exact label inside that chip's panel, while text, nastav and
 * vyber read or set single views by id. The last test writes distinct values into every field,
 * destroys the activity and builds a new one to check that the values come back.
 */
package sk.jf.toepuncher.configtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FormularTest {

    private final TimeZone zona = TimeZone.getDefault();
    private ActivityController<KonfiguracneCipyZapis_Activity> c;
    private KonfiguracneCipyZapis_Activity a;

    @Before
    public void spusti() {
        // casTeraz and casNtp expect 5 and 30 after pressing Default, the hours and minutes of
        // this fixed offset, so those asserts do not depend on where the tests run.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +05:30 all year
        // setup() takes the activity through create, start and resume, so views and listeners are
        // ready before the first click.
        c = Robolectric.buildActivity(KonfiguracneCipyZapis_Activity.class).setup();
        a = c.get();
    }

    @After
    public void zona() {
        TimeZone.setDefault(zona);
    }

    // chooses the chip, then clicks the button of that text in its panel
    private void klikni(int chip, String... texty) {
        // The chip button and its panel are found by building the names btKCZ_n and llKCZ_n and
        // resolving them through the activity's getResID.
        a.findViewById(a.getResID("btKCZ_" + chip)).performClick();
        // Searching only inside this panel keeps a label such as "Default", which several panels
        // share, from reaching another chip's button.
        View panel = a.findViewById(a.getResID("llKCZ_" + chip));
        for (String text : texty) {
            ArrayList<View> najdene = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case,
            // so "+1" also returns "+10" and "+100"; the filter below keeps only a Button whose
            // text equals the label exactly.
            panel.findViewsWithText(najdene, text, View.FIND_VIEWS_WITH_TEXT);
            View tlacidlo = najdene.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(text))
                    .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
            tlacidlo.performClick();
        }
        // Runs whatever the clicks posted to the main looper, so the fields are up to date before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void nastav(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private int vyber(int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void stationTypACislo() {
        klikni(7, "Start");
        assertEquals("Start", text(R.id.etKCZ_station_typ));
        klikni(7, "Finish");
        assertEquals("Finish", text(R.id.etKCZ_station_typ));
        klikni(7, "Clear");
        assertEquals("Clear", text(R.id.etKCZ_station_typ));
        klikni(7, "Answer");
        assertEquals("Answer", text(R.id.etKCZ_station_typ));

        // Traced step by step the ID goes 1, 101, 91, 92, 102, 101, 1, so each step button adds or
        // subtracts exactly its amount.
        klikni(7, "1", "+100", "-10", "+1", "+10", "-1", "-100");
        assertEquals("1", text(R.id.etKCZ_station_id));
        // From 1 a step of -10 would go below 1, and the field keeps 1.
        klikni(7, "-10");
        assertEquals("1", text(R.id.etKCZ_station_id));
        // From 32760 a step of +10 leaves the value at 32760.
        nastav(R.id.etKCZ_station_id, "32760");
        klikni(7, "+10");
        assertEquals("32760", text(R.id.etKCZ_station_id));
    }

    @Test
    public void snCislo() {
        // The SN goes 1, 101, 91, 92, 102, 101.
        klikni(8, "1", "+100", "-10", "+1", "+10", "-1");
        assertEquals("101", text(R.id.etKCZ_sn_id));
        // 101 - 100 - 1 reaches 0, and a further -1 keeps 0, so the SN buttons stop at 0 while the
        // station ID buttons stop at 1.
        klikni(8, "-100", "-1");
        assertEquals("0", text(R.id.etKCZ_sn_id));
        klikni(8, "-1");
        assertEquals("0", text(R.id.etKCZ_sn_id));
    }

    @Test
    public void eventCisloAZaciatok() {
        // The event ID goes 1, 1001, 901, 1001, 991, 1001, 1000, 1001.
        klikni(6, "1", "+1000", "-100", "+100", "-10", "+10", "-1", "+1");
        assertEquals("1001", text(R.id.etKCZ_event_id));
        // 1001 - 1000 is 1, and -1 from there keeps 1.
        klikni(6, "-1000", "-1");
        assertEquals("1", text(R.id.etKCZ_event_id));
        // From 16777000 a step of +1000 leaves the value unchanged.
        nastav(R.id.etKCZ_event_id, "16777000");
        klikni(6, "+1000");
        assertEquals("16777000", text(R.id.etKCZ_event_id));

        // Clicking the start field opens a date dialog; confirming it opens a time dialog, which
        // is why the latest dialog is fetched again after idling.
        a.findViewById(R.id.etKCZ_event_start).performClick();
        DatePickerDialog datum = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, giving 2027-05-01 in the field.
        datum.updateDate(2027, 4, 1);
        datum.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog cas = (TimePickerDialog) ShadowDialog.getLatestDialog();
        cas.updateTime(9, 30);
        cas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027-05-01 09:30", text(R.id.etKCZ_event_start));
    }

    @Test
    public void pinyAUpgrade() {
        nastav(R.id.etKCZ_setpin_oldpin, "1111");
        nastav(R.id.etKCZ_setpin_newpin, "2222");
        // Each clear button empties only its own PIN field; the new PIN keeps 2222 until its own
        // button is pressed.
        klikni(10, "Clear old PIN");
        assertEquals("", text(R.id.etKCZ_setpin_oldpin));
        assertEquals("2222", text(R.id.etKCZ_setpin_newpin));
        klikni(10, "Clear new PIN");
        assertEquals("", text(R.id.etKCZ_setpin_newpin));

        nastav(R.id.etKCZ_ackpin_pin, "999");
        // Default replaces whatever was typed, even an empty URL, with the string resource the
        // field started from.
        klikni(5, "Default");
        assertEquals(a.getString(R.string.konfiguracne_cipy_zapis_ackpin_pin_text), text(R.id.etKCZ_ackpin_pin));
        nastav(R.id.etKCZ_upgrade_url, "");
        klikni(4, "Default");
        assertEquals(a.getString(R.string.konfiguracne_cipy_zapis_upgrade_url_text), text(R.id.etKCZ_upgrade_url));
    }

    @Test
    public void casTeraz() {
        // Values unlike the defaults are set first, so the asserts prove that Default overwrote
        // them.
        nastav(R.id.etKCZ_time_posun_hod, "-3");
        nastav(R.id.etKCZ_time_posun_min, "0");
        ((Spinner) a.findViewById(R.id.spKCZ_time_delay)).setSelection(0);
        klikni(2, "Default");
        assertEquals("5", text(R.id.etKCZ_time_posun_hod));
        assertEquals("30", text(R.id.etKCZ_time_posun_min));
        // Default also moves the delay spinner to position 3.
        assertEquals(3, vyber(R.id.spKCZ_time_delay));

        // One second of looper time lets the clock label refresh; its time must lie within 2
        // seconds of the real clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocalDateTime hodiny = LocalDateTime.parse(text(R.id.tvKCZ_time_time), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(hodiny, LocalDateTime.now())) <= 2);
    }

    @Test
    public void casNtp() {
        // Both clear buttons are pressed in one call; the empty concatenation shows the first and
        // last octets and the hostname were cleared.
        klikni(3, "IP clear", "Hostname clear");
        assertEquals("", text(R.id.etKCZ_timentp_ip_1) + text(R.id.etKCZ_timentp_ip_4) + text(R.id.etKCZ_timentp_hostname));
        klikni(3, "IP default");
        assertEquals("195.113.144.201", text(R.id.etKCZ_timentp_ip_1) + "." + text(R.id.etKCZ_timentp_ip_2) + "."
                + text(R.id.etKCZ_timentp_ip_3) + "." + text(R.id.etKCZ_timentp_ip_4));
        klikni(3, "Hostname default");
        assertEquals("tik.cesnet.cz", text(R.id.etKCZ_timentp_hostname));

        // With IP, hostname and offset all emptied, the single Default button refills all three
        // groups, and the offset comes back as 5:30.
        klikni(3, "IP clear", "Hostname clear");
        nastav(R.id.etKCZ_timentp_posun_hod, "0");
        nastav(R.id.etKCZ_timentp_posun_min, "0");
        klikni(3, "Default");
        assertEquals("195 tik.cesnet.cz 5:30", text(R.id.etKCZ_timentp_ip_1) + " " + text(R.id.etKCZ_timentp_hostname) + " "
                + text(R.id.etKCZ_timentp_posun_hod) + ":" + text(R.id.etKCZ_timentp_posun_min));
    }

    /**
     * Joins every server field and the positions of the coding and interval spinners into one
     * line, so a preset is compared in a single assert.
     */
    private String server() {
        return text(R.id.etKCZ_server_ip_1) + "." + text(R.id.etKCZ_server_ip_2) + "." + text(R.id.etKCZ_server_ip_3) + "."
                + text(R.id.etKCZ_server_ip_4) + ":" + text(R.id.etKCZ_server_port) + "/" + text(R.id.etKCZ_server_hosturl)
                + " coding " + vyber(R.id.spKCZ_server_coding) + " every " + text(R.id.etKCZ_server_posielanie)
                + " (" + vyber(R.id.spKCZ_server_posielanie) + ")";
    }

    @Test
    public void serverAHealth() {
        // Each preset button replaces every server field at once, including coding and the
        // interval spinner.
        klikni(9, "ANT");
        assertEquals("203.0.113.20:80/upload.example/upload-results.cgi?devid=$I&date=$D&ev=$E&type=$T&num=$N coding 1 every 1 (1)", server());
        klikni(9, "Preoresultat");
        assertEquals("46.30.215.133:80/preoresultat.se/input/ArduinoUpload.php coding 0 every 1 (1)", server());
        klikni(9, "AMS");
        assertEquals("192.168.43.1:1968/ant/AMS?res= coding 1 every 1 (1)", server());
        klikni(9, "Default");
        assertEquals("203.0.113.10:80/import.example/api/ant/import-answers coding 1 every 1 (1)", server());
        ((Spinner) a.findViewById(R.id.spKCZ_server_posielanie)).setSelection(3);
        // The idle lets the spinner's selection listener run, which writes 10 into the interval
        // field for position 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", text(R.id.etKCZ_server_posielanie));

        // Non-default health values are set first, so the assert after Default proves it reset
        // port, URL, both interval fields and both spinners.
        nastav(R.id.etKCZ_health_port, "1");
        ((Spinner) a.findViewById(R.id.spKCZ_health_akt_posielanie)).setSelection(4);
        ((Spinner) a.findViewById(R.id.spKCZ_health_pas_posielanie)).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Positions 4 and 6 of the active and passive spinners fill 30 and 120 into their fields.
        assertEquals("30 120", text(R.id.etKCZ_health_akt_posielanie) + " " + text(R.id.etKCZ_health_pas_posielanie));
        klikni(13, "Default");
        assertEquals("203.0.113.20:80/health.example/health.cgi 0 0 (0 0)", text(R.id.etKCZ_health_ip_1) + "."
                + text(R.id.etKCZ_health_ip_2) + "." + text(R.id.etKCZ_health_ip_3) + "." + text(R.id.etKCZ_health_ip_4) + ":"
                + text(R.id.etKCZ_health_port) + "/" + text(R.id.etKCZ_health_hosturl) + " "
                + text(R.id.etKCZ_health_akt_posielanie) + " " + text(R.id.etKCZ_health_pas_posielanie) + " ("
                + vyber(R.id.spKCZ_health_akt_posielanie) + " " + vyber(R.id.spKCZ_health_pas_posielanie) + ")");
    }

    @Test
    public void nastaveniaPrezijuRestart() {
        // Thirty-two fields, each given its own value "7" followed by its index, from "70" to
        // "731", so a value restored into the wrong field shows up.
        int[] polia = {R.id.etKCZ_timentp_ip_1, R.id.etKCZ_timentp_ip_2, R.id.etKCZ_timentp_ip_3, R.id.etKCZ_timentp_ip_4,
                R.id.etKCZ_timentp_hostname, R.id.etKCZ_upgrade_url, R.id.etKCZ_ackpin_pin, R.id.etKCZ_event_id,
                R.id.etKCZ_event_start, R.id.etKCZ_station_id, R.id.etKCZ_station_id_inc, R.id.etKCZ_station_typ,
                R.id.etKCZ_wifi_ssid, R.id.etKCZ_wifi_password, R.id.etKCZ_server_ip_1, R.id.etKCZ_server_ip_2,
                R.id.etKCZ_server_ip_3, R.id.etKCZ_server_ip_4, R.id.etKCZ_server_port, R.id.etKCZ_server_hosturl,
                R.id.etKCZ_setpin_oldpin, R.id.etKCZ_setpin_newpin, R.id.etKCZ_sn_id, R.id.etKCZ_sn_id_inc,
                R.id.etKCZ_auth_username, R.id.etKCZ_auth_password, R.id.etKCZ_health_ip_1, R.id.etKCZ_health_ip_2,
                R.id.etKCZ_health_ip_3, R.id.etKCZ_health_ip_4, R.id.etKCZ_health_port, R.id.etKCZ_health_hosturl};
        for (int i = 0; i < polia.length; i++) nastav(polia[i], "7" + i);
        ((Spinner) a.findViewById(R.id.spKCZ_upload_type)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spKCZ_time_delay)).setSelection(5);
        ((Spinner) a.findViewById(R.id.spKCZ_server_coding)).setSelection(0);
        ((Spinner) a.findViewById(R.id.spKCZ_server_posielanie)).setSelection(5);
        ((Spinner) a.findViewById(R.id.spKCZ_health_akt_posielanie)).setSelection(7);
        ((Spinner) a.findViewById(R.id.spKCZ_health_pas_posielanie)).setSelection(5);
        // Idling here lets the spinner listeners fill their fields before the next two lines
        // overwrite them, so the restart must keep the typed text rather than the spinner's value.
        shadowOf(Looper.getMainLooper()).idle();
        nastav(R.id.etKCZ_server_posielanie, "7");
        nastav(R.id.etKCZ_health_akt_posielanie, "45");
        // The first activity is destroyed before spusti builds a second, so the values can only
        // come back from what the activity stored, not from the old views.
        c.pause().stop().destroy();

        spusti();
        // The resource entry name is the assert message, so a failure names the field.
        for (int i = 0; i < polia.length; i++) assertEquals(a.getResources().getResourceEntryName(polia[i]), "7" + i, text(polia[i]));
        assertEquals("2 5 0 5 7 7", vyber(R.id.spKCZ_upload_type) + " " + vyber(R.id.spKCZ_time_delay) + " "
                + vyber(R.id.spKCZ_server_coding) + " " + vyber(R.id.spKCZ_server_posielanie) + " "
                + text(R.id.etKCZ_server_posielanie) + " " + vyber(R.id.spKCZ_health_akt_posielanie));
        // The passive interval was never typed over, so it shows 60, the value position 5 filled
        // in.
        assertEquals("45 60 5", text(R.id.etKCZ_health_akt_posielanie) + " " + text(R.id.etKCZ_health_pas_posielanie)
                + " " + vyber(R.id.spKCZ_health_pas_posielanie));
    }
}
