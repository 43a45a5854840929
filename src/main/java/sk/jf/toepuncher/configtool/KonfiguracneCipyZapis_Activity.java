/*
 * An Android screen that writes configuration commands onto MIFARE Ultralight NFC tags. The user
 * picks one command kind from a row of buttons, fills in that kind's fields, then holds a tag to
 * the phone. While the screen is in front, tag taps arrive in onNewIntent. There the fields for
 * the selected kind are validated, packed into a 160-byte image and written page by page, and
 * station or SN ids may be incremented for the next tag. Every field, plus the selected kind, is
 * kept in the "app" SharedPreferences: it is saved on pause, stop, back and each tag attempt, and
 * reloaded on create and resume. A shared Handler drives a live clock, a countdown to the moment a
 * TIME (NOW) tag was set for, and a beep when that countdown ends.
 */
package sk.jf.toepuncher.configtool;

import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class KonfiguracneCipyZapis_Activity extends AppCompatActivity {

    TextView tvStatus, tvTime_time, tvTime_settime, tvTime_seconds, tvStation_typ;
    Button btTitle;
    ImageButton ibPrepinac;
    EditText etStation_id,
            etStation_id_inc,
            etSetpin_oldpin,
            etSetpin_newpin,
            etAckpin_pin,
            etSn_id,
            etSn_id_inc,
            etEvent_id,
            etEvent_start,
            etTime_posun_hod,
            etTime_posun_min,
            etTimeNtp_ip1,
            etTimeNtp_ip2,
            etTimeNtp_ip3,
            etTimeNtp_ip4,
            etTimeNtp_hostname,
            etTimeNtp_posun_hod,
            etTimeNtp_posun_min,
            etWifi_ssid,
            etWifi_password,
            etUpgrade_url,
            etServer_ip1,
            etServer_ip2,
            etServer_ip3,
            etServer_ip4,
            etServer_port,
            etServer_hosturl,
            etServer_posielanie,
            etAuth_username,
            etAuth_password,
            etHealth_ip1,
            etHealth_ip2,
            etHealth_ip3,
            etHealth_ip4,
            etHealth_port,
            etHealth_hosturl,
            etHealth_akt_posielanie,
            etHealth_pas_posielanie;
    /**
     * Several spinners here pair with an EditText holding the same setting as a number; the
     * spinner listeners in onCreate and the mappings in getSavedSettings keep the two in step.
     */
    Spinner spUpload_type, spTime_delay, spServer_posielanie, spServer_coding, spHealth_akt_posielanie, spHealth_pas_posielanie;
    NfcAdapter nfcAdapter;
    /**
     * Holds the label text of the selected command button, not an index. kontrola and onNewIntent
     * compare it against literal labels, so those strings must match the button texts exactly,
     * including the embedded newline in "TIME\n(NOW)". The default "STATION\nINFO" matches no
     * validation branch, so it always passes, and onNewIntent writes the fallback marker bytes for
     * it.
     */
    String chip = "STATION\nINFO";
    /**
     * Number of button/panel pairs prepni walks through; the layout must contain ids btKCZ_1 to
     * btKCZ_15 and llKCZ_1 to llKCZ_15, because each lookup result is dereferenced without a null
     * check.
     */
    int pocet_druhov_cipov = 15;
    LinearLayout llCommands;
    /**
     * Epoch milliseconds that the countdown runs toward; set in onNewIntent just before
     * mUpdateTimeTask is first posted, and read on every tick.
     */
    private long endTime;

    ScrollView llParameters;

    /**
     * Passed as the tech-list argument of enableForegroundDispatch in onResume, together with the
     * ACTION_TAG_DISCOVERED filter.
     */
    private final String[][] techList = new String[][] { new String[] {} };

    /**
     * Created while the activity is constructed, so it is bound to the main thread; all three
     * Runnables below run there and can touch views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Builds a fresh ToneGenerator on each run and plays one 300 ms tone on the alarm stream at
     * full volume; it is posted once, when the countdown reaches zero.
     */
    private Runnable mBeepEndTask = new Runnable() {
        public void run() {
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 300);
        }
    };

    /**
     * Started in onCreate and reposted every 300 ms with no stop condition, so the clock field
     * keeps showing the device's local time for as long as the activity lives.
     */
    private Runnable mUpdateActualTimeTask = new Runnable() {
        public void run() {
            Calendar calendar = Calendar.getInstance();
            // Pattern matches the one used for the set-time field in onNewIntent, so the running
            // clock and the target time can be compared by eye.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String text = sdf.format(calendar.getTime());
            tvTime_time.setText(text);
            mHandler.postDelayed(mUpdateActualTimeTask, 300);
        }
    };

    /**
     * Countdown tick: computes the seconds left until endTime and reposts itself every 50 ms. For
     * example, 3.26 s left shows as "3.3". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            final long start = Calendar.getInstance().getTimeInMillis();
            double elapsedSeconds = (endTime - start) / 1000.0;
            String currentTime = String.format("%.1f", elapsedSeconds);
            tvTime_seconds.setText(currentTime);

            // Once the target moment has passed, the display is pinned to "0.0"; that format
            // string has no specifier, so its argument is ignored. The beep is then queued and no
            // further tick is posted. removeCallbacks also drops any copy that is still pending.
            if (elapsedSeconds <= 0) {
                tvTime_seconds.setText(String.format("0.0", elapsedSeconds));
                mHandler.post(mBeepEndTask);
                mHandler.removeCallbacks(mUpdateTimeTask);
            } else {
                mHandler.postDelayed(mUpdateTimeTask, 50);
            }
        }
    };

    /**
     * Shared by the date and time pickers in clickEventStart. It starts at the current moment and
     * keeps the last picked value, so reopening the pickers begins from the previous choice.
     */
    Calendar event_date = Calendar.getInstance();

    /**
     * Copies the stored preferences into the widgets, with a default for each key never saved. It
     * runs from onCreate after every view is bound, and again from onResume, which follows
     * onPause's save, so edits survive the round trip. The two UTC-offset pairs are not stored:
     * they are recomputed from the device time zone on every call.
     */
    protected void getSavedSettings() {

        SharedPreferences saveSettings = getSharedPreferences("app", MODE_PRIVATE);

        // Restores the selected command kind; onCreate then calls prepni(null) to show the panel
        // belonging to it.
        chip = saveSettings.getString("application_last_button", "STATION\nINFO");
        // Replaces the default position 1 chosen in onCreate whenever a value has been saved.
        spUpload_type.setSelection(saveSettings.getInt("application_upload_type",0));
        int timentp_posun_hod;
        int timentp_posun_min;

        Calendar calendar = Calendar.getInstance();

        // Total offset from UTC in milliseconds, including daylight saving. Example: UTC+5:30
        // gives 19,800,000 ms, so hours = 5 and minutes = (19,800,000 − 18,000,000) / 60,000 = 30.
        // Integer division truncates toward zero.
        int timezone_offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        timentp_posun_hod = timezone_offset / 1000 / 60 / 60;
        timentp_posun_min = (timezone_offset - (timentp_posun_hod * 60 * 60 * 1000)) / 1000 / 60;

        etTime_posun_hod.setText(Integer.toString(timentp_posun_hod));
        etTime_posun_min.setText(Integer.toString(timentp_posun_min));

        // Position 3 is the same default that onCreate and time_default use; onNewIntent maps it
        // to a 10-second delay.
        spTime_delay.setSelection(saveSettings.getInt("application_time_delay",3));

        etTimeNtp_ip1.setText(saveSettings.getString("application_timentp_ip1", "195"));
        etTimeNtp_ip2.setText(saveSettings.getString("application_timentp_ip2", "113"));
        etTimeNtp_ip3.setText(saveSettings.getString("application_timentp_ip3", "144"));
        etTimeNtp_ip4.setText(saveSettings.getString("application_timentp_ip4", "201"));
        etTimeNtp_hostname.setText(saveSettings.getString("application_timentp_hostname", "tik.cesnet.cz"));

        // The NTP offset fields receive the same computed values as the TIME (NOW) offset fields
        // above.
        etTimeNtp_posun_hod.setText(Integer.toString(timentp_posun_hod));
        etTimeNtp_posun_min.setText(Integer.toString(timentp_posun_min));

        etUpgrade_url.setText(saveSettings.getString("application_upgrade_url", getString(R.string.konfiguracne_cipy_zapis_upgrade_url_text)));

        etAckpin_pin.setText(saveSettings.getString("application_ackpin_pin", getString(R.string.konfiguracne_cipy_zapis_ackpin_pin_text)));

        etEvent_id.setText(saveSettings.getString("application_event_id", ""));
        etEvent_start.setText(saveSettings.getString("application_event_start", ""));

        etStation_id.setText(saveSettings.getString("application_station_id", "1"));
        etStation_id_inc.setText(saveSettings.getString("application_station_id_inc", "1"));
        tvStation_typ.setText(saveSettings.getString("application_station_typ", "Answer"));

        etWifi_ssid.setText(saveSettings.getString("application_wifi_ssid", ""));
        etWifi_password.setText(saveSettings.getString("application_wifi_password", ""));

        etServer_ip1.setText(saveSettings.getString("application_server_ip1", "203"));
        etServer_ip2.setText(saveSettings.getString("application_server_ip2", "0"));
        etServer_ip3.setText(saveSettings.getString("application_server_ip3", "113"));
        etServer_ip4.setText(saveSettings.getString("application_server_ip4", "10"));
        etServer_port.setText(saveSettings.getString("application_server_port", "80"));
        // The send interval is stored as a number and mapped back to a spinner position: 0, 1, 5,
        // 10 and 15 select positions 0 to 4, and any other value selects position 5. The spinner
        // listener in onCreate writes nothing for position 5, so a hand-typed value already placed
        // in the text field is left as it is. Keep this mapping and that listener in step.
        int application_server_posielanie = saveSettings.getInt("application_server_posielanie", 1);
        etServer_posielanie.setText(Integer.toString(application_server_posielanie));
        if (application_server_posielanie == 0) spServer_posielanie.setSelection(0);
        else if (application_server_posielanie == 1) spServer_posielanie.setSelection(1);
        else if (application_server_posielanie == 5) spServer_posielanie.setSelection(2);
        else if (application_server_posielanie == 10) spServer_posielanie.setSelection(3);
        else if (application_server_posielanie == 15) spServer_posielanie.setSelection(4);
        else spServer_posielanie.setSelection(5);

        // Stores the spinner position itself; onNewIntent writes that position into the SERVER
        // image as the coding byte.
        spServer_coding.setSelection(saveSettings.getInt("application_server_coding", 1));

        etServer_hosturl.setText(saveSettings.getString("application_server_hosturl", "import.example/api/ant/import-answers"));

        etSetpin_oldpin.setText(saveSettings.getString("application_setpin_oldpin", ""));
        etSetpin_newpin.setText(saveSettings.getString("application_setpin_newpin", ""));

        etSn_id.setText(saveSettings.getString("application_sn_id", "1"));
        etSn_id_inc.setText(saveSettings.getString("application_sn_id_inc", "1"));

        etAuth_username.setText(saveSettings.getString("application_auth_username", ""));
        etAuth_password.setText(saveSettings.getString("application_auth_password", ""));

        etHealth_ip1.setText(saveSettings.getString("application_health_ip1", "203"));
        etHealth_ip2.setText(saveSettings.getString("application_health_ip2", "0"));
        etHealth_ip3.setText(saveSettings.getString("application_health_ip3", "113"));
        etHealth_ip4.setText(saveSettings.getString("application_health_ip4", "20"));
        etHealth_port.setText(saveSettings.getString("application_health_port", "80"));

        // Same scheme as the server interval, with steps 0, 1, 5, 10, 30, 60 and 120 on positions
        // 0 to 6, and position 7 for any other value, which the listener leaves alone.
        int application_health_act_sending = saveSettings.getInt("application_health_act_sending", 0);
        etHealth_akt_posielanie.setText(Integer.toString(application_health_act_sending));
        if (application_health_act_sending == 0) spHealth_akt_posielanie.setSelection(0);
        else if (application_health_act_sending == 1) spHealth_akt_posielanie.setSelection(1);
        else if (application_health_act_sending == 5) spHealth_akt_posielanie.setSelection(2);
        else if (application_health_act_sending == 10) spHealth_akt_posielanie.setSelection(3);
        else if (application_health_act_sending == 30) spHealth_akt_posielanie.setSelection(4);
        else if (application_health_act_sending == 60) spHealth_akt_posielanie.setSelection(5);
        else if (application_health_act_sending == 120) spHealth_akt_posielanie.setSelection(6);
        else spHealth_akt_posielanie.setSelection(7);

        // The passive interval uses the same array and mapping as the active one directly above.
        int application_health_pas_sending = saveSettings.getInt("application_health_pas_sending", 0);
        etHealth_pas_posielanie.setText(Integer.toString(application_health_pas_sending));
        if (application_health_pas_sending == 0) spHealth_pas_posielanie.setSelection(0);
        else if (application_health_pas_sending == 1) spHealth_pas_posielanie.setSelection(1);
        else if (application_health_pas_sending == 5) spHealth_pas_posielanie.setSelection(2);
        else if (application_health_pas_sending == 10) spHealth_pas_posielanie.setSelection(3);
        else if (application_health_pas_sending == 30) spHealth_pas_posielanie.setSelection(4);
        else if (application_health_pas_sending == 60) spHealth_pas_posielanie.setSelection(5);
        else if (application_health_pas_sending == 120) spHealth_pas_posielanie.setSelection(6);
        else spHealth_pas_posielanie.setSelection(7);

        etHealth_hosturl.setText(saveSettings.getString("application_health_hosturl", "health.example/health.cgi"));
    }

    /**
     * Writes every field, the selected kind and the spinner positions back under the same keys
     * getSavedSettings reads. It is called on pause, on stop, after each tag attempt, when a kind
     * is chosen, when the panels are toggled and before leaving on back.
     */
    protected void saveSettings() {

        SharedPreferences.Editor saveSettings = getSharedPreferences("app", MODE_PRIVATE).edit();

        saveSettings.putString("application_last_button", chip);
        saveSettings.putInt("application_upload_type", spUpload_type.getSelectedItemPosition());

        saveSettings.putInt("application_time_delay",spTime_delay.getSelectedItemPosition());

        saveSettings.putString("application_timentp_ip1", etTimeNtp_ip1.getText().toString());
        saveSettings.putString("application_timentp_ip2", etTimeNtp_ip2.getText().toString());
        saveSettings.putString("application_timentp_ip3", etTimeNtp_ip3.getText().toString());
        saveSettings.putString("application_timentp_ip4", etTimeNtp_ip4.getText().toString());
        saveSettings.putString("application_timentp_hostname", etTimeNtp_hostname.getText().toString());

        saveSettings.putString("application_upgrade_url", etUpgrade_url.getText().toString());

        saveSettings.putString("application_ackpin_pin", etAckpin_pin.getText().toString());

        saveSettings.putString("application_event_id", etEvent_id.getText().toString());
        saveSettings.putString("application_event_start", etEvent_start.getText().toString());

        saveSettings.putString("application_station_id", etStation_id.getText().toString());
        saveSettings.putString("application_station_id_inc", etStation_id_inc.getText().toString());
        saveSettings.putString("application_station_typ", tvStation_typ.getText().toString());

        saveSettings.putString("application_wifi_ssid", etWifi_ssid.getText().toString());
        saveSettings.putString("application_wifi_password", etWifi_password.getText().toString());

        saveSettings.putString("application_server_ip1", etServer_ip1.getText().toString());
        saveSettings.putString("application_server_ip2", etServer_ip2.getText().toString());
        saveSettings.putString("application_server_ip3", etServer_ip3.getText().toString());
        saveSettings.putString("application_server_ip4", etServer_ip4.getText().toString());
        saveSettings.putString("application_server_port", etServer_port.getText().toString());
        // An empty or non-numeric interval is skipped rather than stored, so the key keeps its
        // earlier value and the next reload shows that value instead of the text that was typed.
        try {
            saveSettings.putInt("application_server_posielanie", Integer.parseInt(etServer_posielanie.getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        saveSettings.putInt("application_server_coding", spServer_coding.getSelectedItemPosition());
        saveSettings.putString("application_server_hosturl", etServer_hosturl.getText().toString());

        saveSettings.putString("application_setpin_oldpin", etSetpin_oldpin.getText().toString());
        saveSettings.putString("application_setpin_newpin", etSetpin_newpin.getText().toString());

        saveSettings.putString("application_sn_id", etSn_id.getText().toString());
        saveSettings.putString("application_sn_id_inc", etSn_id_inc.getText().toString());

        saveSettings.putString("application_auth_username", etAuth_username.getText().toString());
        saveSettings.putString("application_auth_password", etAuth_password.getText().toString());

        saveSettings.putString("application_health_ip1", etHealth_ip1.getText().toString());
        saveSettings.putString("application_health_ip2", etHealth_ip2.getText().toString());
        saveSettings.putString("application_health_ip3", etHealth_ip3.getText().toString());
        saveSettings.putString("application_health_ip4", etHealth_ip4.getText().toString());
        saveSettings.putString("application_health_port", etHealth_port.getText().toString());
        saveSettings.putString("application_health_hosturl", etHealth_hosturl.getText().toString());
        // Both health intervals follow the same skip-on-bad-number rule as the server interval.
        try {
            saveSettings.putInt("application_health_act_sending", Integer.parseInt(etHealth_akt_posielanie.getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        try {
            saveSettings.putInt("application_health_pas_sending", Integer.parseInt(etHealth_pas_posielanie.getText().toString()));
        } catch (NumberFormatException nfe) {
        }

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a getSavedSettings call right after already sees the new values.
        saveSettings.apply();
    }

    /**
     * Sets up the screen. Every view and spinner adapter is bound before getSavedSettings, because
     * that method dereferences all of them. prepni(null) then shows the panel of the restored kind
     * without saving. The performClick runs the toggle button's click handler, and the clock task
     * is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfiguracne_cipy_zapis);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tvStatus = findViewById(R.id.tvKCZ_status);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC state is reported once here. Without an adapter, or with NFC switched off, tag
        // dispatch is never enabled in onResume and onNewIntent does nothing but save.
        if ((nfcAdapter == null) || !nfcAdapter.isEnabled()) {
            tvStatus.setText(R.string.status_nfc_not_available);
            tvStatus.setBackgroundResource(R.color.red);
        } else {
            tvStatus.setText(R.string.status_nfc_available);
            tvStatus.setBackgroundResource(R.color.green);
        }

        btTitle = findViewById(R.id.btKCZ_title);

        llCommands = findViewById(R.id.llKCZ_commands);
        llParameters = findViewById(R.id.llKCZ_parameters);

        ibPrepinac = findViewById(R.id.ibKCZ_commands_parameters);

        spUpload_type = findViewById(R.id.spKCZ_upload_type);
        ArrayAdapter<CharSequence> adapter_upload_type = ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_zapis_upload_type_array, android.R.layout.simple_spinner_item);
        adapter_upload_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUpload_type.setAdapter(adapter_upload_type);
        // Initial position before saved settings are loaded; getSavedSettings overrides it.
        spUpload_type.setSelection(1);

        etAckpin_pin = findViewById(R.id.etKCZ_ackpin_pin);

        tvStation_typ = findViewById(R.id.etKCZ_station_typ);
        etStation_id = findViewById(R.id.etKCZ_station_id);
        etStation_id_inc = findViewById(R.id.etKCZ_station_id_inc);

        etSetpin_oldpin = findViewById(R.id.etKCZ_setpin_oldpin);
        etSetpin_newpin = findViewById(R.id.etKCZ_setpin_newpin);

        etSn_id = findViewById(R.id.etKCZ_sn_id);
        etSn_id_inc = findViewById(R.id.etKCZ_sn_id_inc);

        etEvent_id = findViewById(R.id.etKCZ_event_id);
        etEvent_start = findViewById(R.id.etKCZ_event_start);

        tvTime_time = findViewById(R.id.tvKCZ_time_time);
        tvTime_settime = findViewById(R.id.tvKCZ_time_settime);
        tvTime_seconds = findViewById(R.id.tvKCZ_time_seconds);

        etTime_posun_hod = findViewById(R.id.etKCZ_time_posun_hod);
        etTime_posun_min = findViewById(R.id.etKCZ_time_posun_min);

        spTime_delay = findViewById(R.id.spKCZ_time_delay);
        ArrayAdapter<CharSequence> adapter_time_delay= ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_time_delay_array, android.R.layout.simple_spinner_item);
        adapter_time_delay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTime_delay.setAdapter(adapter_time_delay);
        spTime_delay.setSelection(3);

        etTimeNtp_ip1 = findViewById(R.id.etKCZ_timentp_ip_1);
        etTimeNtp_ip2 = findViewById(R.id.etKCZ_timentp_ip_2);
        etTimeNtp_ip3 = findViewById(R.id.etKCZ_timentp_ip_3);
        etTimeNtp_ip4 = findViewById(R.id.etKCZ_timentp_ip_4);
        etTimeNtp_hostname = findViewById(R.id.etKCZ_timentp_hostname);
        etTimeNtp_posun_hod = findViewById(R.id.etKCZ_timentp_posun_hod);
        etTimeNtp_posun_min = findViewById(R.id.etKCZ_timentp_posun_min);

        etWifi_ssid = findViewById(R.id.etKCZ_wifi_ssid);
        etWifi_password = findViewById(R.id.etKCZ_wifi_password);

        etUpgrade_url = findViewById(R.id.etKCZ_upgrade_url);

        etServer_ip1 = findViewById(R.id.etKCZ_server_ip_1);
        etServer_ip2 = findViewById(R.id.etKCZ_server_ip_2);
        etServer_ip3 = findViewById(R.id.etKCZ_server_ip_3);
        etServer_ip4 = findViewById(R.id.etKCZ_server_ip_4);
        etServer_port = findViewById(R.id.etKCZ_server_port);

        etServer_posielanie = findViewById(R.id.etKCZ_server_posielanie);
        spServer_posielanie = findViewById(R.id.spKCZ_server_posielanie);

        ArrayAdapter<CharSequence> adapter_server_posielanie = ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_zapis_server_posielanie_array, android.R.layout.simple_spinner_item);
        adapter_server_posielanie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spServer_posielanie.setAdapter(adapter_server_posielanie);

        // Copies the chosen preset into the numeric text field: positions 0 to 4 give 0, 1, 5, 10
        // and 15. Any later position writes nothing, so the user can type a custom interval. The
        // field, not the spinner, is what gets validated, saved and written to the tag.
        spServer_posielanie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) etServer_posielanie.setText("0");
                else if (position == 1) etServer_posielanie.setText("1");
                else if (position == 2) etServer_posielanie.setText("5");
                else if (position == 3) etServer_posielanie.setText("10");
                else if (position == 4) etServer_posielanie.setText("15");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spServer_coding = findViewById(R.id.spKCZ_server_coding);
        ArrayAdapter<CharSequence> adapter_server_coding = ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_zapis_server_coding_array, android.R.layout.simple_spinner_item);
        adapter_server_coding.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spServer_coding.setAdapter(adapter_server_coding);

        etServer_hosturl = findViewById(R.id.etKCZ_server_hosturl);

        etAuth_username = findViewById(R.id.etKCZ_auth_username);
        etAuth_password = findViewById(R.id.etKCZ_auth_password);

        etHealth_ip1 = findViewById(R.id.etKCZ_health_ip_1);
        etHealth_ip2 = findViewById(R.id.etKCZ_health_ip_2);
        etHealth_ip3 = findViewById(R.id.etKCZ_health_ip_3);
        etHealth_ip4 = findViewById(R.id.etKCZ_health_ip_4);
        etHealth_port = findViewById(R.id.etKCZ_health_port);
        etHealth_hosturl = findViewById(R.id.etKCZ_health_hosturl);

        etHealth_akt_posielanie = findViewById(R.id.etKCZ_health_akt_posielanie);
        spHealth_akt_posielanie = findViewById(R.id.spKCZ_health_akt_posielanie);

        ArrayAdapter<CharSequence> adapter_health_akt_posielanie = ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_zapis_health_posielanie_array, android.R.layout.simple_spinner_item);
        adapter_health_akt_posielanie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spHealth_akt_posielanie.setAdapter(adapter_health_akt_posielanie);
        // Default shown before getSavedSettings replaces it with the stored interval.
        spHealth_akt_posielanie.setSelection(1);

        spHealth_akt_posielanie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions 0 to 6 give 0, 1, 5, 10, 30, 60 and 120; position 7 leaves the typed
                // value untouched, matching getSavedSettings.
                if (position == 0) etHealth_akt_posielanie.setText("0");
                else if (position == 1) etHealth_akt_posielanie.setText("1");
                else if (position == 2) etHealth_akt_posielanie.setText("5");
                else if (position == 3) etHealth_akt_posielanie.setText("10");
                else if (position == 4) etHealth_akt_posielanie.setText("30");
                else if (position == 5) etHealth_akt_posielanie.setText("60");
                else if (position == 6) etHealth_akt_posielanie.setText("120");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        etHealth_pas_posielanie = findViewById(R.id.etKCZ_health_pas_posielanie);
        spHealth_pas_posielanie = findViewById(R.id.spKCZ_health_pas_posielanie);

        ArrayAdapter<CharSequence> adapter_health_pas_posielanie = ArrayAdapter.createFromResource(this, R.array.konfiguracne_cipy_zapis_health_posielanie_array, android.R.layout.simple_spinner_item);
        adapter_health_pas_posielanie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spHealth_pas_posielanie.setAdapter(adapter_health_pas_posielanie);
        // Default for the passive interval, again replaced by the stored value right after.
        spHealth_pas_posielanie.setSelection(1);

        spHealth_pas_posielanie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Same position-to-value table as the active interval listener above.
                if (position == 0) etHealth_pas_posielanie.setText("0");
                else if (position == 1) etHealth_pas_posielanie.setText("1");
                else if (position == 2) etHealth_pas_posielanie.setText("5");
                else if (position == 3) etHealth_pas_posielanie.setText("10");
                else if (position == 4) etHealth_pas_posielanie.setText("30");
                else if (position == 5) etHealth_pas_posielanie.setText("60");
                else if (position == 6) etHealth_pas_posielanie.setText("120");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Must come after all the findViewById calls and adapters above, or the restore would hit
        // unbound views.
        getSavedSettings();

        // A null view tells prepni to use the restored kind and not to save during start-up.
        prepni(null);

        ibPrepinac.performClick();

        mHandler.postDelayed(mUpdateActualTimeTask, 300);
    }

    /**
     * While this activity is in front, foreground dispatch routes tag discoveries to it.
     * FLAG_ACTIVITY_SINGLE_TOP makes the tap arrive in onNewIntent on this instance instead of
     * starting a new copy. Settings are reloaded afterwards, so values stored by onPause reappear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {
            Intent intent = new Intent(this, KonfiguracneCipyZapis_Activity.class).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and flags 0; the intent simply targets this activity class.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            IntentFilter filter = new IntentFilter();
            filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            // Only ACTION_TAG_DISCOVERED is listed, so every tag type is delivered here and
            // onNewIntent itself checks for MIFARE Ultralight.
            IntentFilter[] filters = new IntentFilter[] { filter, };

            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
        }
        getSavedSettings();
    }

    /**
     * Foreground dispatch is turned off before pause completes, as the platform requires, and all
     * fields are saved so onResume can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        saveSettings();
    }

    /**
     * Saves once more, so edits made between pause and stop are kept as well.
     */
    @Override
    protected void onStop(){
        super.onStop();
        saveSettings();
    }

    /**
     * Formats each byte as two lowercase hex digits. For a Byte argument, %02x adds 256 to
     * negative values, so {0x0A, (byte)0xFF} yields "0aff". The Formatter is closed once its text
     * has been taken.
     */
    private String byteToHex(byte[] bytes){
        Formatter formatter = new Formatter();
        for(byte b : bytes){
            formatter.format("%02x",b);
        }
        String s = formatter.toString();
        formatter.close();
        return s;
    }

    /**
     * Posts the status text and color after timedelay milliseconds. onNewIntent relies on this
     * ordering: the orange "received" status is posted with delay 0 and the final green or red one
     * with 200 ms, so the outcome always lands last.
     */
    protected void showStatus(int resID, int resColorID, int timedelay){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                tvStatus.setText(resID);
                tvStatus.setBackgroundResource(resColorID);
            }
        }, timedelay);
    }

    /**
     * Validates only the fields of the selected kind and returns true when all pass. Every error
     * marker is cleared first, so messages left on other panels from an earlier attempt vanish. On
     * failure a red status is shown after 200 ms and the tag is not written. The ranges checked
     * here match the byte widths that onNewIntent packs each value into.
     */
    protected boolean kontrola(){
        etAckpin_pin.setError(null);

        etStation_id.setError(null);
        etStation_id_inc.setError(null);

        etSetpin_oldpin.setError(null);
        etSetpin_newpin.setError(null);

        etSn_id.setError(null);
        etSn_id_inc.setError(null);

        etEvent_id.setError(null);
        etEvent_start.setError(null);

        etTimeNtp_ip1.setError(null);
        etTimeNtp_ip2.setError(null);
        etTimeNtp_ip3.setError(null);
        etTimeNtp_ip4.setError(null);
        etTimeNtp_hostname.setError(null);
        etTimeNtp_posun_hod.setError(null);
        etTimeNtp_posun_min.setError(null);

        etTime_posun_hod.setError(null);
        etTime_posun_min.setError(null);

        etWifi_ssid.setError(null);
        etWifi_password.setError(null);

        etUpgrade_url.setError(null);

        etServer_ip1.setError(null);
        etServer_ip2.setError(null);
        etServer_ip3.setError(null);
        etServer_ip4.setError(null);
        etServer_port.setError(null);
        etServer_posielanie.setError(null);
        etServer_hosturl.setError(null);

        etAuth_username.setError(null);
        etAuth_password.setError(null);

        etHealth_ip1.setError(null);
        etHealth_ip2.setError(null);
        etHealth_ip3.setError(null);
        etHealth_ip4.setError(null);
        etHealth_port.setError(null);
        etHealth_hosturl.setError(null);
        etHealth_akt_posielanie.setError(null);
        etHealth_pas_posielanie.setError(null);


        boolean error = false;

        // UPLOAD has only a spinner, so there is nothing to check.
        if (chip.equals("UPLOAD")){

        }

        else if (chip.equals("STATION")){

            // Station id must be present and at most 32767; the increment applied after a
            // successful write must lie between −99 and 99.
            if (etStation_id.getText().toString().equals("")){
                etStation_id.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etStation_id.getText().toString()) > 32767) {
                etStation_id.setError(getResources().getString(R.string.error_cislo_0_32767));
                error = true;
            }

            if (etStation_id_inc.getText().toString().equals("")){
                etStation_id_inc.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int station_id_inc = Integer.parseInt(etStation_id_inc.getText().toString());
                if ((station_id_inc < -99) || (station_id_inc > 99)) {
                    etStation_id_inc.setError(getResources().getString(R.string.error_cislo_m99_p99));
                    error = true;
                }
            }

        }

        else if (chip.equals("SN")){

            // SN id must be 1 to 65535, since it is packed into two bytes; zero is rejected
            // explicitly.
            if (etSn_id.getText().toString().equals("")){
                etSn_id.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int sn_id = Integer.parseInt(etSn_id.getText().toString());
                if ((sn_id == 0) || (sn_id > 65535)) {
                    etSn_id.setError(getResources().getString(R.string.error_cislo_1_65535));
                    error = true;
                }
            }

            if (etSn_id_inc.getText().toString().equals("")){
                etSn_id_inc.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int sn_id_inc = Integer.parseInt(etSn_id_inc.getText().toString());
                if ((sn_id_inc < -99) || (sn_id_inc > 99)) {
                    etSn_id_inc.setError(getResources().getString(R.string.error_cislo_m99_p99));
                    error = true;
                }
            }

        }

        else if (chip.equals("EVENT")){

            // Event id must fit in three bytes: 1 to 16,777,215. The start date is only checked
            // for presence here, and it is parsed later in onNewIntent.
            if (etEvent_id.getText().toString().equals("")){
                etEvent_id.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int event_id = Integer.parseInt(etEvent_id.getText().toString());
                if ((event_id == 0) || (event_id > 16777215)) {
                    etEvent_id.setError(getResources().getString(R.string.error_cislo_1_16777215));
                    error = true;
                }
            }

            if (etEvent_start.getText().toString().equals("")){
                etEvent_start.setError(getResources().getString(R.string.error_datum_prazdne));
                error = true;
            }
        }

        else if (chip.equals("SETPIN")){

            // Both PINs are packed as two bytes, so each must be at most 65535.
            if (etSetpin_oldpin.getText().toString().equals("")){
                etSetpin_oldpin.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etSetpin_oldpin.getText().toString()) > 65535) {
                etSetpin_oldpin.setError(getResources().getString(R.string.error_cislo_0_65535));
                error = true;
            }

            if (etSetpin_newpin.getText().toString().equals("")){
                etSetpin_newpin.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etSetpin_newpin.getText().toString()) >65535) {
                etSetpin_newpin.setError(getResources().getString(R.string.error_cislo_0_65535));
                error = true;
            }

        }

        else if (chip.equals("TIME\n(NTP)")){

            // At least one of the four IP parts or the hostname must be filled; otherwise all five
            // fields are flagged together.
            if (etTimeNtp_ip1.getText().toString().equals("") &&
                    etTimeNtp_ip2.getText().toString().equals("") &&
                    etTimeNtp_ip3.getText().toString().equals("") &&
                    etTimeNtp_ip4.getText().toString().equals("") &&
                    etTimeNtp_hostname.getText().toString().equals("")){

                etTimeNtp_ip1.setError(getResources().getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny));
                etTimeNtp_ip2.setError(getResources().getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny));
                etTimeNtp_ip3.setError(getResources().getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny));
                etTimeNtp_ip4.setError(getResources().getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny));
                etTimeNtp_hostname.setError(getResources().getString(R.string.error_minimalne_1_parameter_musi_byt_vyplneny));

                error = true;
            }
            else {
                // IP parts are checked unless only the hostname is given
                if (!etTimeNtp_ip1.getText().toString().equals("") ||
                        !etTimeNtp_ip2.getText().toString().equals("") ||
                        !etTimeNtp_ip3.getText().toString().equals("") ||
                        !etTimeNtp_ip4.getText().toString().equals("") ||
                        etTimeNtp_hostname.getText().toString().equals("")){

                    // The two checks accept a complete IP with or without a hostname, or a
                    // hostname alone. With a partial IP and a hostname, only the empty IP parts
                    // are flagged. With a partial IP and no hostname, both the empty parts and the
                    // hostname are flagged.
                    if (etTimeNtp_ip1.getText().toString().equals("")){
                        etTimeNtp_ip1.setError(getResources().getString(R.string.error_cislo_prazdne));
                        error = true;
                    }
                    else if (Integer.parseInt(etTimeNtp_ip1.getText().toString()) > 255) {
                        etTimeNtp_ip1.setError(getResources().getString(R.string.error_cislo_0_255));
                        error = true;
                    }

                    if (etTimeNtp_ip2.getText().toString().equals("")){
                        etTimeNtp_ip2.setError(getResources().getString(R.string.error_cislo_prazdne));
                        error = true;
                    }
                    else if (Integer.parseInt(etTimeNtp_ip2.getText().toString()) > 255) {
                        etTimeNtp_ip2.setError(getResources().getString(R.string.error_cislo_0_255));
                        error = true;
                    }

                    if (etTimeNtp_ip3.getText().toString().equals("")){
                        etTimeNtp_ip3.setError(getResources().getString(R.string.error_cislo_prazdne));
                        error = true;
                    }
                    else if (Integer.parseInt(etTimeNtp_ip3.getText().toString()) > 255) {
                        etTimeNtp_ip3.setError(getResources().getString(R.string.error_cislo_0_255));
                        error = true;
                    }

                    if (etTimeNtp_ip4.getText().toString().equals("")){
                        etTimeNtp_ip4.setError(getResources().getString(R.string.error_cislo_prazdne));
                        error = true;
                    }
                    else if (Integer.parseInt(etTimeNtp_ip4.getText().toString()) > 255) {
                        etTimeNtp_ip4.setError(getResources().getString(R.string.error_cislo_0_255));
                        error = true;
                    }
                }

                // This condition is false only when all four IP parts are filled and the hostname
                // is empty, so a hostname is demanded exactly when the IP is incomplete.
                if (etTimeNtp_ip1.getText().toString().equals("") ||
                        etTimeNtp_ip2.getText().toString().equals("") ||
                        etTimeNtp_ip3.getText().toString().equals("") ||
                        etTimeNtp_ip4.getText().toString().equals("") ||
                        (!etTimeNtp_hostname.getText().toString().equals(""))){

                    if (etTimeNtp_hostname.getText().toString().equals("")){
                        etTimeNtp_hostname.setError(getResources().getString(R.string.error_text_prazdne));
                        error = true;
                    }
                }
            }

            // Hour offset −18 to 18 and minute offset 0 to 59, each later written as a single
            // byte.
            if (etTimeNtp_posun_hod.getText().toString().equals("")){
                etTimeNtp_posun_hod.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int timentp_posun_hod = Integer.parseInt(etTimeNtp_posun_hod.getText().toString());
                if ((timentp_posun_hod < -18) || (timentp_posun_hod > 18)) {
                    etTimeNtp_posun_hod.setError(getResources().getString(R.string.error_cislo_m18_p18));
                    error = true;
                }
            }

            if (etTimeNtp_posun_min.getText().toString().equals("")){
                etTimeNtp_posun_min.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int timentp_posun_min = Integer.parseInt(etTimeNtp_posun_min.getText().toString());
                if ((timentp_posun_min < 0) || (timentp_posun_min > 59)) {
                    etTimeNtp_posun_min.setError(getResources().getString(R.string.error_cislo_0_59));
                    error = true;
                }
            }
        }

        else if (chip.equals("TIME\n(NOW)")){

            // Same offset ranges as the NTP branch, applied to the TIME (NOW) fields.
            if (etTime_posun_hod.getText().toString().equals("")){
                etTime_posun_hod.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int time_posun_hod = Integer.parseInt(etTime_posun_hod.getText().toString());
                if ((time_posun_hod < -18) || (time_posun_hod > 18)) {
                    etTime_posun_hod.setError(getResources().getString(R.string.error_cislo_m18_p18));
                    error = true;
                }
            }

            if (etTime_posun_min.getText().toString().equals("")){
                etTime_posun_min.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else {
                int time_posun_min = Integer.parseInt(etTime_posun_min.getText().toString());
                if ((time_posun_min < 0) || (time_posun_min > 59)) {
                    etTime_posun_min.setError(getResources().getString(R.string.error_cislo_0_59));
                    error = true;
                }
            }
        }

        else if (chip.equals("ACKPIN")) {

            // The PIN is packed into bytes 16 and 17, so it must be at most 65535.
            if (etAckpin_pin.getText().toString().equals("")){
                etAckpin_pin.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etAckpin_pin.getText().toString()) > 65535) {
                etAckpin_pin.setError(getResources().getString(R.string.error_cislo_0_65535));
                error = true;
            }

        }

        else if (chip.equals("WIFI")) {

            // Both SSID and password must be non-empty; onNewIntent copies them into fixed tag
            // regions.
            if (etWifi_ssid.getText().toString().equals("")){
                etWifi_ssid.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }

            if (etWifi_password.getText().toString().equals("")){
                etWifi_password.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }

        }

        else if (chip.equals("UPGRADE")) {
            if (etUpgrade_url.getText().toString().equals("")) {
                etUpgrade_url.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }
        }

        else if (chip.equals("SERVER")) {

            // Each octet must be at most 255 and the port at most 65535. The send interval is
            // capped at 255 because it is written as a single byte.
            if (etServer_ip1.getText().toString().equals("")){
                etServer_ip1.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_ip1.getText().toString()) > 255) {
                etServer_ip1.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etServer_ip2.getText().toString().equals("")){
                etServer_ip2.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_ip2.getText().toString()) > 255) {
                etServer_ip2.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etServer_ip3.getText().toString().equals("")){
                etServer_ip3.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_ip3.getText().toString()) > 255) {
                etServer_ip3.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etServer_ip4.getText().toString().equals("")){
                etServer_ip4.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_ip4.getText().toString()) > 255) {
                etServer_ip4.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etServer_port.getText().toString().equals("")){
                etServer_port.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_port.getText().toString()) > 65535) {
                etServer_port.setError(getResources().getString(R.string.error_cislo_0_65535));
                error = true;
            }

            if (etServer_posielanie.getText().toString().equals("")){
                etServer_posielanie.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etServer_posielanie.getText().toString()) > 255) {
                etServer_posielanie.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            // The host URL only has to be non-empty.
            if (etServer_hosturl.getText().toString().equals("")){
                etServer_hosturl.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }
        }

        else if (chip.equals("AUTH")) {

            // Username and password must both be non-empty.
            if (etAuth_username.getText().toString().equals("")){
                etAuth_username.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }

            if (etAuth_password.getText().toString().equals("")){
                etAuth_password.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }
        }

        else if (chip.equals("HEALTH")) {

            // Same octet and port limits as SERVER; both intervals are single bytes, so each is
            // capped at 255.
            if (etHealth_ip1.getText().toString().equals("")){
                etHealth_ip1.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_ip1.getText().toString()) > 255) {
                etHealth_ip1.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etHealth_ip2.getText().toString().equals("")){
                etHealth_ip2.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_ip2.getText().toString()) > 255) {
                etHealth_ip2.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etHealth_ip3.getText().toString().equals("")){
                etHealth_ip3.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_ip3.getText().toString()) > 255) {
                etHealth_ip3.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etHealth_ip4.getText().toString().equals("")){
                etHealth_ip4.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_ip4.getText().toString()) > 255) {
                etHealth_ip4.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etHealth_port.getText().toString().equals("")){
                etHealth_port.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_port.getText().toString()) > 65535) {
                etHealth_port.setError(getResources().getString(R.string.error_cislo_0_65535));
                error = true;
            }

            if (etHealth_hosturl.getText().toString().equals("")){
                etHealth_hosturl.setError(getResources().getString(R.string.error_text_prazdne));
                error = true;
            }

            if (etHealth_akt_posielanie.getText().toString().equals("")){
                etHealth_akt_posielanie.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_akt_posielanie.getText().toString()) > 255) {
                etHealth_akt_posielanie.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }

            if (etHealth_pas_posielanie.getText().toString().equals("")){
                etHealth_pas_posielanie.setError(getResources().getString(R.string.error_cislo_prazdne));
                error = true;
            }
            else if (Integer.parseInt(etHealth_pas_posielanie.getText().toString()) > 255) {
                etHealth_pas_posielanie.setError(getResources().getString(R.string.error_cislo_0_255));
                error = true;
            }
        }

        // A single status for all errors; the individual messages sit on the fields themselves.
        if (error) {
            showStatus(R.string.status_attribute_error, R.color.red, 200);
            return false;
        }
        return true;
    }

    /**
     * Runs for each tag delivered by foreground dispatch. It writes only if kontrola passes and
     * NFC is still enabled. The status first turns orange, and after 200 ms turns green or red.
     * Settings are saved whether or not anything was written, which also stores ids incremented
     * after a success.
     */
    @Override
    protected void onNewIntent(Intent intent) {
            if (kontrola() == true) {
                if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {

                    showStatus(R.string.status_received, R.color.orange, 0);

                    MifareUltralight mfu = null;

                    // Only tags that list MIFARE Ultralight among their technologies are written;
                    // any other tag gets the "unknown tag" status and no data.
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (Arrays.asList(tag.getTechList()).contains(MifareUltralight.class.getName())) {
                        mfu = MifareUltralight.get(tag);

                        // The image holds 40 pages of 4 bytes and starts as all zeros. Bytes 18
                        // and 19 are a two-byte marker naming the command, and payload fields
                        // follow from byte 20 (ACKPIN also uses 16 and 17). Each branch fills only
                        // its own bytes, so strings shorter than their area are followed by zeros.
                        // d is the 4-byte page buffer reused for every write.
                        byte[] data = new byte[160];
                        byte[] d = new byte[4];

                        if (chip.equals("UPLOAD")) {

                            data[18] = 0x55;
                            data[19] = 0x21;

                            // Spinner positions 0, 1 and 2 select three different bytes; any other
                            // position falls back to the byte used for position 0.
                            if (spUpload_type.getSelectedItemPosition() == 0) {
                                data[20] = 0x49;
                            } else if (spUpload_type.getSelectedItemPosition() == 1) {
                                data[20] = 0x45;
                            } else if (spUpload_type.getSelectedItemPosition() == 2) {
                                data[20] = 0x46;
                            } else {
                                data[20] = 0x49;
                            }

                        } else if (chip.equals("TIME\n(NOW)") ||
                                chip.equals("TIME\n(NTP)")) {

                            data[18] = 0x54;
                            data[19] = 0x21;

                            if (chip.equals("TIME\n(NOW)")) {

                                // Offsets are stored as one byte each, hours as a two's-complement
                                // byte, so −5 becomes 0xFB.
                                data[20] = (byte) ((Integer.parseInt(etTime_posun_hod.getText().toString()) >> 0 ) & 0xFF);
                                data[21] = (byte) ((Integer.parseInt(etTime_posun_min.getText().toString()) >> 0 ) & 0xFF);

                                // The reference moment is 2020-01-01 00:00:00 UTC, with its
                                // milliseconds cleared so the difference below is a whole number
                                // of seconds.
                                Calendar utc_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                utc_calendar.set(2020, Calendar.JANUARY, 1 ,0, 0, 0);
                                utc_calendar.set(Calendar.MILLISECOND, 0);

                                Calendar time_calendar = Calendar.getInstance();
                                time_calendar.set(Calendar.MILLISECOND,0);

                                // Delay options: position 0 keeps the current second; 1, 2 and 3
                                // add 2, 5 and 10 seconds. Position 4 moves to the next half
                                // minute, so 12:00:17 becomes 12:00:30 and 12:00:45 becomes
                                // 12:01:00. Position 5 moves to the start of the next minute, so
                                // even 12:00:00 becomes 12:01:00.
                                if (spTime_delay.getSelectedItemPosition() == 1) {
                                    time_calendar.add(Calendar.SECOND, 2);
                                } else if (spTime_delay.getSelectedItemPosition() == 2) {
                                    time_calendar.add(Calendar.SECOND, 5);
                                } else if (spTime_delay.getSelectedItemPosition() == 3) {
                                    time_calendar.add(Calendar.SECOND, 10);
                                } else if (spTime_delay.getSelectedItemPosition() == 4) {

                                    if (time_calendar.get(Calendar.SECOND) < 30) {
                                        time_calendar.set(Calendar.SECOND, 30);
                                    } else {
                                        time_calendar.set(Calendar.SECOND, 0);
                                        time_calendar.add(Calendar.MINUTE, 1);
                                    }
                                } else if (spTime_delay.getSelectedItemPosition() == 5) {
                                    time_calendar.set(Calendar.SECOND, 0);
                                    time_calendar.add(Calendar.MINUTE, 1);
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                tvTime_settime.setText(sdf.format(time_calendar.getTime()));

                                // Any countdown or beep from an earlier tag is cancelled, so each
                                // write restarts the countdown toward its own target; the first
                                // tick follows after 100 ms.
                                mHandler.removeCallbacks(mUpdateTimeTask);
                                mHandler.removeCallbacks(mBeepEndTask);
                                endTime = time_calendar.getTimeInMillis();
                                mHandler.postDelayed(mUpdateTimeTask, 100);

                                // local time in seconds since 2020-01-01 00:00
                                int time = (int)((time_calendar.getTimeInMillis() + time_calendar.get(Calendar.ZONE_OFFSET) + time_calendar.get(Calendar.DST_OFFSET) - utc_calendar.getTimeInMillis()) / 1000);

                                // Seconds are written little-endian into bytes 24 to 27; 3610 =
                                // 0x0E1A gives 0x1A, 0x0E, 0x00 and 0x00.
                                data[24] = (byte) ((time >> 0) & 0xFF);
                                data[25] = (byte) ((time >> 8) & 0xFF);
                                data[26] = (byte) ((time >> 16) & 0xFF);
                                data[27] = (byte) ((time >> 24) & 0xFF);
                            } else {

                                // Offsets go into bytes 20 and 21, and IP octets into bytes 28 to
                                // 31. Empty IP fields leave their byte zero, which is how a
                                // hostname-only setting appears. The hostname starts at byte 32,
                                // one byte per character, and the byte cast keeps each char's low
                                // 8 bits.
                                data[20] = (byte) ((Integer.parseInt(etTimeNtp_posun_hod.getText().toString()) >> 0 ) & 0xFF);
                                data[21] = (byte) ((Integer.parseInt(etTimeNtp_posun_min.getText().toString()) >> 0 ) & 0xFF);
                                if (!etTimeNtp_ip1.getText().toString().equals("")) data[28] = (byte) ((Integer.parseInt(etTimeNtp_ip1.getText().toString()) >> 0 ) & 0xFF);
                                if (!etTimeNtp_ip2.getText().toString().equals("")) data[29] = (byte) ((Integer.parseInt(etTimeNtp_ip2.getText().toString()) >> 0 ) & 0xFF);
                                if (!etTimeNtp_ip3.getText().toString().equals("")) data[30] = (byte) ((Integer.parseInt(etTimeNtp_ip3.getText().toString()) >> 0 ) & 0xFF);
                                if (!etTimeNtp_ip4.getText().toString().equals("")) data[31] = (byte) ((Integer.parseInt(etTimeNtp_ip4.getText().toString()) >> 0 ) & 0xFF);
                                String text_url = etTimeNtp_hostname.getText().toString();
                                for (int i = 0; i < text_url.length(); i++) {
                                    data[32 + i] = (byte) text_url.charAt(i);
                                }

                            }

                        } else if (chip.equals("UPGRADE")) {

                            // The URL is copied one byte per character from byte 20 onward.
                            data[18] = 0x40;
                            data[19] = 0x21;

                            String text_url = etUpgrade_url.getText().toString();
                            for (int i = 0; i < text_url.length(); i++) {
                                data[20 + i] = (byte) text_url.charAt(i);
                            }

                        } else if (chip.equals("ACKPIN")) {

                            data[18] = 0x50;
                            data[19] = 0x21;

                            // The PIN goes little-endian into bytes 16 and 17, ahead of the
                            // marker; 1234 = 0x04D2 gives 0xD2, then 0x04.
                            data[16] = (byte) ((Integer.parseInt(etAckpin_pin.getText().toString()) >> 0 ) & 0xFF);
                            data[17] = (byte) ((Integer.parseInt(etAckpin_pin.getText().toString()) >> 8 ) & 0xFF);

                        } else if (chip.equals("EVENT")) {

                            data[18] = 0x45;
                            data[19] = 0x26;

                            // Three little-endian bytes; 70000 = 0x011170 gives 0x70, 0x11 and
                            // 0x01.
                            data[20] = (byte)((Integer.parseInt(etEvent_id.getText().toString()) >> 0) & 0xFF);
                            data[21] = (byte)((Integer.parseInt(etEvent_id.getText().toString()) >> 8) & 0xFF);
                            data[22] = (byte)((Integer.parseInt(etEvent_id.getText().toString()) >> 16) & 0xFF);

                            Calendar utc_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            utc_calendar.set(2020, Calendar.JANUARY, 1 ,0, 0, 0);
                            utc_calendar.set(Calendar.MILLISECOND, 0);

                            // Defaults to now. If the text does not parse as "yyyy-MM-dd HH:mm",
                            // the empty catch leaves the current moment in place, and that is what
                            // gets written. Parsed times carry zero seconds.
                            Calendar time_calendar = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                            try {
                                Date date = sdf.parse(etEvent_start.getText().toString());
                                time_calendar.setTime(date);
                            } catch (ParseException e) {
                            }

                            // Same local-seconds-since-reference computation as in TIME (NOW);
                            // 2020-01-02 00:00 local time gives 86400.
                            int time = (int)((time_calendar.getTimeInMillis() + time_calendar.get(Calendar.ZONE_OFFSET) + time_calendar.get(Calendar.DST_OFFSET) - utc_calendar.getTimeInMillis()) / 1000);

                            data[24] = (byte) ((time >> 0) & 0xFF);
                            data[25] = (byte) ((time >> 8) & 0xFF);
                            data[26] = (byte) ((time >> 16) & 0xFF);
                            data[27] = (byte) ((time >> 24) & 0xFF);
                        } else if (chip.equals("STATION")) {

                            data[18] = 0x42;
                            data[19] = 0x26;

                            // The type text comes from the typ* buttons. "Answer", "Start" and
                            // "Finish" map to three letters, while "Clear" and any other text map
                            // to 'X'.
                            if (tvStation_typ.getText().toString().equals("Answer")) {
                                data[30] = (byte) 'C';
                            } else if (tvStation_typ.getText().toString().equals("Start")) {
                                data[30] = (byte) 'S';
                            } else if (tvStation_typ.getText().toString().equals("Finish")) {
                                data[30] = (byte) 'F';
                            } else {
                                data[30] = (byte) 'X';
                            }

                            // Clear writes id 0. Otherwise the cast keeps only the low 8 bits of
                            // the id, so 300 becomes 44.
                            if (tvStation_typ.getText().toString().equals("Clear")){
                                data[31] = 0;
                            } else {
                                data[31] = (byte) Integer.parseInt(etStation_id.getText().toString());
                            }

                        } else if (chip.equals("SN")) {

                            data[18] = 0x4E;
                            data[19] = 0x26;

                            // SN id as two little-endian bytes in 28 and 29.
                            data[28] = (byte)((Integer.parseInt(etSn_id.getText().toString()) >> 0) & 0xFF);
                            data[29] = (byte)((Integer.parseInt(etSn_id.getText().toString()) >> 8) & 0xFF);

                        } else if (chip.equals("SERVER")) {

                            data[18] = 0x53;
                            data[19] = 0x26;

                            // Layout: IP octets in 20 to 23, port little-endian in 24 and 25, send
                            // interval in 26, coding spinner position in 27, and host URL from 28.
                            // Port 1968 = 0x07B0 gives 0xB0, then 0x07.
                            data[20] = (byte) ((Integer.parseInt(etServer_ip1.getText().toString()) >> 0 ) & 0xFF);
                            data[21] = (byte) ((Integer.parseInt(etServer_ip2.getText().toString()) >> 0 ) & 0xFF);
                            data[22] = (byte) ((Integer.parseInt(etServer_ip3.getText().toString()) >> 0 ) & 0xFF);
                            data[23] = (byte) ((Integer.parseInt(etServer_ip4.getText().toString()) >> 0 ) & 0xFF);
                            data[24] = (byte) ((Integer.parseInt(etServer_port.getText().toString()) >> 0 ) & 0xFF);
                            data[25] = (byte) ((Integer.parseInt(etServer_port.getText().toString()) >> 8 ) & 0xFF);
                            data[26] = (byte) ((Integer.parseInt(etServer_posielanie.getText().toString()) >> 0 ) & 0xFF);
                            data[27] = (byte) ((spServer_coding.getSelectedItemPosition() >> 0 ) & 0xFF);

                            String text_url = etServer_hosturl.getText().toString();
                            for (int i = 0; i < text_url.length(); i++) {
                                data[28 + i] = (byte) text_url.charAt(i);
                            }

                        } else if (chip.equals("SETPIN")) {

                            data[18] = 0x50;
                            data[19] = 0x26;

                            // Old PIN in bytes 20 and 21, new PIN in 22 and 23, each
                            // little-endian.
                            data[20] = (byte) ((Integer.parseInt(etSetpin_oldpin.getText().toString()) >> 0 ) & 0xFF);
                            data[21] = (byte) ((Integer.parseInt(etSetpin_oldpin.getText().toString()) >> 8 ) & 0xFF);
                            data[22] = (byte) ((Integer.parseInt(etSetpin_newpin.getText().toString()) >> 0 ) & 0xFF);
                            data[23] = (byte) ((Integer.parseInt(etSetpin_newpin.getText().toString()) >> 8 ) & 0xFF);

                        } else if (chip.equals("WIFI")) {

                            data[18] = 0x57;
                            data[19] = 0x26;

                            // The SSID starts at byte 20 and the password at byte 52, so the SSID
                            // area is 32 bytes long.
                            String text_ssid = etWifi_ssid.getText().toString();
                            for (int i = 0; i < text_ssid.length(); i++) {
                                data[20 + i] = (byte) text_ssid.charAt(i);
                            }

                            String text_password = etWifi_password.getText().toString();
                            for (int i = 0; i < text_password.length(); i++) {
                                data[52 + i] = (byte) text_password.charAt(i);
                            }

                        } else if (chip.equals("AUTH")) {

                            data[18] = 0x41;
                            data[19] = 0x26;

                            // Same two-region layout as WIFI: username from byte 20, password from
                            // byte 52.
                            String text_username = etAuth_username.getText().toString();
                            for (int i = 0; i < text_username.length(); i++) {
                                data[20 + i] = (byte) text_username.charAt(i);
                            }

                            String text_password = etAuth_password.getText().toString();
                            for (int i = 0; i < text_password.length(); i++) {
                                data[52 + i] = (byte) text_password.charAt(i);
                            }

                        } else if (chip.equals("HEALTH")) {

                            data[18] = 0x48;
                            data[19] = 0x26;

                            // Unlike SERVER, the port sits in bytes 26 and 27, because 24 and 25
                            // hold the active and passive intervals written further down. The URL
                            // starts at byte 28.
                            data[20] = (byte) ((Integer.parseInt(etHealth_ip1.getText().toString()) >> 0 ) & 0xFF);
                            data[21] = (byte) ((Integer.parseInt(etHealth_ip2.getText().toString()) >> 0 ) & 0xFF);
                            data[22] = (byte) ((Integer.parseInt(etHealth_ip3.getText().toString()) >> 0 ) & 0xFF);
                            data[23] = (byte) ((Integer.parseInt(etHealth_ip4.getText().toString()) >> 0 ) & 0xFF);
                            data[26] = (byte) ((Integer.parseInt(etHealth_port.getText().toString()) >> 0 ) & 0xFF);
                            data[27] = (byte) ((Integer.parseInt(etHealth_port.getText().toString()) >> 8 ) & 0xFF);

                            String text_url = etHealth_hosturl.getText().toString();
                            for (int i = 0; i < text_url.length(); i++) {
                                data[28 + i] = (byte) text_url.charAt(i);
                            }

                            data[24] = (byte) ((Integer.parseInt(etHealth_akt_posielanie.getText().toString()) >> 0 ) & 0xFF);
                            data[25] = (byte) ((Integer.parseInt(etHealth_pas_posielanie.getText().toString()) >> 0 ) & 0xFF);

                        } else if (chip.equals("CLEAR")) {

                            // CLEAR carries no payload, only its marker.
                            data[18] = 0x43;
                            data[19] = 0x26;

                        } else {
                            // Reached for any label not listed above, such as the default
                            // "STATION\nINFO".
                            data[18] = 0x00;
                            data[19] = 0x3F;
                        }

                        try {
                            // An IOException from connect or any page write skips the id increment
                            // and the success status; finally still closes the connection.
                            mfu.connect();

                            // pages 4..39 are written from the buffer
                            for (int i = 0; i <= 39; i++) {

                                // Pages 0 to 3 are skipped, so bytes 0 to 15 of the buffer are
                                // never sent.
                                if (i >= 4) {

                                    // Page i takes buffer bytes 4i to 4i+3, so page 5 receives
                                    // bytes 20 to 23, where each command's payload begins.
                                    d[0] = data[(i * 4) + 0];
                                    d[1] = data[(i * 4) + 1];
                                    d[2] = data[(i * 4) + 2];
                                    d[3] = data[(i * 4) + 3];

                                    mfu.writePage(i, d);

                                }
                            }

                            // The increment runs only after every page is written, ready for the
                            // next tag. Station id 7 with increment 1 becomes 8; a Clear write
                            // leaves the id unchanged.
                            if (chip.equals("STATION")) {
                                if (!tvStation_typ.getText().toString().equals("Clear")) {
                                    etStation_id.setText(Integer.toString(Integer.parseInt(etStation_id.getText().toString())
                                            + Integer.parseInt(etStation_id_inc.getText().toString())));
                                }
                            } else if (chip.equals("SN")) {
                                etSn_id.setText(Integer.toString(Integer.parseInt(etSn_id.getText().toString())
                                        + Integer.parseInt(etSn_id_inc.getText().toString())));
                            }

                            // Posted with 200 ms delay so it replaces the orange "received" status
                            // shown at delay 0.
                            showStatus(R.string.status_ok, R.color.green, 200);

                        } catch (IOException e) {
                            showStatus(R.string.status_ioexception_writing, R.color.red, 200);
                        } finally {
                            try {
                                mfu.close();
                            } catch (IOException e) {
                                showStatus(R.string.status_ioexception_closing, R.color.red, 200);
                            }
                        }
                    } else {
                        showStatus(R.string.status_unknown_tag, R.color.orange, 200);
                    }
                }
            }

        // Runs even when validation failed or no tag was written, so the fields and any new ids
        // are stored every time.
        saveSettings();

        super.onNewIntent(intent);
    }

    /**
     * Looks up a view id by its resource name at run time; getIdentifier returns 0 when no such
     * name exists.
     */
    public int getResID (String id_name) {
        return getResources().getIdentifier(id_name, "id", getPackageName());
    }

    /**
     * Selects a command kind. A button click passes the button, and its text becomes chip; null
     * keeps the restored value. The matching button is highlighted and underlined with its panel
     * shown and the title set, while all others are reset and their panels hidden. It then
     * switches from the command list to the parameter view, and saves only for real clicks.
     */
    public void prepni(View v){
        int i;

        if (v != null) chip = ((Button) v).getText().toString();

        // Matching is by button text, so chip must equal one label exactly or no panel is shown.
        for (i = 1; i <= pocet_druhov_cipov; i++) {

            Button bt = findViewById(getResID("btKCZ_" + i));
            LinearLayout ll = findViewById(getResID("llKCZ_" + i));

            if (bt.getText().toString().equals(chip)){
                bt.setBackgroundColor(0xFF005B9F);
                bt.setTextColor(Color.WHITE);
                bt.setPaintFlags(bt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                ll.setVisibility(View.VISIBLE);

                if (btTitle != null) btTitle.setText(chip);

            } else {
                bt.setBackgroundColor(0xFF028CD1);
                bt.setTextColor(Color.BLACK);
                bt.setPaintFlags(bt.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                ll.setVisibility(View.GONE);
            }
        }

        llCommands.setVisibility(View.GONE);
        llParameters.setVisibility(View.VISIBLE);

        // Skipped during onCreate, where saving would only write back what was just loaded.
        if (v != null) saveSettings();
    }

    /**
     * These four setters decide the station type letter that onNewIntent writes; "Clear" also
     * forces the id byte to 0 and suppresses the id increment.
     */
    public void typControl(View v){
        tvStation_typ.setText("Answer");
    }

    public void typStart(View v){
        tvStation_typ.setText("Start");
    }

    public void typFinish(View v){
        tvStation_typ.setText("Finish");
    }

    public void typClear(View v){
        tvStation_typ.setText("Clear");
    }

    /**
     * An emptied PIN field fails kontrola for SETPIN until a value is entered again.
     */
    public void oldpin_null(View v){
        etSetpin_oldpin.setText("");
    }

    public void newpin_null(View v){
        etSetpin_newpin.setText("");
    }

    /**
     * Two-step picker: choosing a date sets the day part of event_date and then opens the time
     * picker, which sets hour and minute and clears seconds. The result is written as "yyyy-MM-dd
     * HH:mm", the pattern onNewIntent parses. The time picker is opened in 12-hour mode.
     */
    public void clickEventStart (View v) {
        new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                event_date.set(year, monthOfYear, dayOfMonth);
                new TimePickerDialog(datePicker.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        event_date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        event_date.set(Calendar.MINUTE, minute);
                        event_date.set(Calendar.SECOND, 0);
                        event_date.set(Calendar.MILLISECOND,0);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        etEvent_start.setText(sdf.format(event_date.getTime()));
                    }
                }, event_date.get(Calendar.HOUR_OF_DAY), event_date.get(Calendar.MINUTE), false).show();
            }
        }, event_date.get(Calendar.YEAR), event_date.get(Calendar.MONTH), event_date.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Fills all SERVER fields with a preset; the interval text "1" and spinner position 1 agree
     * with the listener's mapping.
     */
    public void preconfAnt(View v){
        etServer_ip1.setText("203");
        etServer_ip2.setText("0");
        etServer_ip3.setText("113");
        etServer_ip4.setText("20");
        etServer_port.setText("80");
        etServer_hosturl.setText("upload.example/upload-results.cgi?devid=$I&date=$D&ev=$E&type=$T&num=$N");
        spServer_coding.setSelection(1);
        etServer_posielanie.setText("1");
        spServer_posielanie.setSelection(1);
    }

    /**
     * Another server preset; it differs from the others in address, port, URL and coding position
     * 0.
     */
    public void preconfPreoresultat(View v){
        etServer_ip1.setText("46");
        etServer_ip2.setText("30");
        etServer_ip3.setText("215");
        etServer_ip4.setText("133");
        etServer_port.setText("80");
        etServer_hosturl.setText("preoresultat.se/input/ArduinoUpload.php");
        spServer_coding.setSelection(0);
        etServer_posielanie.setText("1");
        spServer_posielanie.setSelection(1);
    }

    /**
     * Preset with a non-default port and coding position 1.
     */
    public void preconfAms(View v){
        etServer_ip1.setText("192");
        etServer_ip2.setText("168");
        etServer_ip3.setText("43");
        etServer_ip4.setText("1");
        etServer_port.setText("1968");
        etServer_hosturl.setText("ant/AMS?res=");
        spServer_coding.setSelection(1);
        etServer_posielanie.setText("1");
        spServer_posielanie.setSelection(1);
    }

    /**
     * Restores the same values getSavedSettings uses when nothing has been stored.
     */
    public void server_default(View v) {
        etServer_ip1.setText("203");
        etServer_ip2.setText("0");
        etServer_ip3.setText("113");
        etServer_ip4.setText("10");
        etServer_port.setText("80");
        etServer_hosturl.setText("import.example/api/ant/import-answers");
        spServer_coding.setSelection(1);
        etServer_posielanie.setText("1");
        spServer_posielanie.setSelection(1);
    }

    /**
     * Toggles between the command list and the current parameter panel, then saves. onBackPressed
     * calls it with null to leave the parameters.
     */
    public void prepinacCommandsParameters(View v){

        if (llCommands.getVisibility() == View.GONE) {
            llCommands.setVisibility(View.VISIBLE);
            llParameters.setVisibility(View.GONE);
        } else {
            llCommands.setVisibility(View.GONE);
            llParameters.setVisibility(View.VISIBLE);
        }
        saveSettings();
    }


    /**
     * Adds count to the station id, treating an empty or non-numeric field as 0. A result outside
     * 0 to 32767 is dropped and the field keeps its old text, so 5 minus 10 leaves 5.
     */
    public void setX(View v, int count){

        int set_id;

        try {
            set_id = Integer.parseInt(etStation_id.getText().toString());
        } catch (NumberFormatException nfe) {
            set_id = 0;
        }

        set_id += count;

        if ((set_id >= 0) && (set_id <= 32767)) {
            etStation_id.setText(String.valueOf(set_id));
        }
    }

    /**
     * Resets the station id to 1; the P/M buttons below step it through setX.
     */
    public void set1(View v){
        etStation_id.setText("1");
    }

    public void setP1(View v){
        setX(v, 1);
    }

    public void setM1(View v){
        setX(v, -1);
    }

    public void setP10(View v){
        setX(v, 10);
    }

    public void setM10(View v){
        setX(v, -10);
    }

    public void setP100(View v){
        setX(v, 100);
    }

    public void setM100(View v){
        setX(v, -100);
    }

    public void setSN1(View v){
        etSn_id.setText("1");
    }

    /**
     * Same stepping as setX but on the SN id, also limited to 0 to 32767.
     */
    public void setSNX(View v, int count){

        int set_id;

        try {
            set_id = Integer.parseInt(etSn_id.getText().toString());
        } catch (NumberFormatException nfe) {
            set_id = 0;
        }

        set_id += count;

        if ((set_id >= 0) && (set_id <= 32767)) {
            etSn_id.setText(String.valueOf(set_id));
        }
    }

    public void setSNP1(View v){
        setSNX(v, 1);
    }

    public void setSNM1(View v){
        setSNX(v, -1);
    }

    public void setSNP10(View v){
        setSNX(v, 10);
    }

    public void setSNM10(View v){
        setSNX(v, -10);
    }

    public void setSNP100(View v){
        setSNX(v, 100);
    }

    public void setSNM100(View v){
        setSNX(v, -100);
    }

    public void setEVENT1(View v){
        etEvent_id.setText("1");
    }

    /**
     * Event id stepping; zero is refused as well as values above 16,777,215, matching kontrola. 50
     * minus 100 leaves 50.
     */
    public void setEVENTX(View v, int count){

        int set_id;

        try {
            set_id = Integer.parseInt(etEvent_id.getText().toString());
        } catch (NumberFormatException nfe) {
            set_id = 0;
        }

        set_id += count;

        if ((set_id > 0) && (set_id <= 16777215)) {
            etEvent_id.setText(String.valueOf(set_id));
        }
    }


    public void setEVENTP1(View v){
        setEVENTX(v, 1);
    }

    public void setEVENTM1(View v){
        setEVENTX(v, -1);
    }

    public void setEVENTP10(View v){
        setEVENTX(v, 10);
    }

    public void setEVENTM10(View v){
        setEVENTX(v, -10);
    }

    public void setEVENTP100(View v){
        setEVENTX(v, 100);
    }

    public void setEVENTM100(View v){
        setEVENTX(v, -100);
    }

    public void setEVENTP1000(View v){ setEVENTX(v, 1000); }

    public void setEVENTM1000(View v){
        setEVENTX(v, -1000);
    }

    /**
     * Same NTP address defaults as getSavedSettings.
     */
    public void timentp_ipDefault(View v) {
        etTimeNtp_ip1.setText("195");
        etTimeNtp_ip2.setText("113");
        etTimeNtp_ip3.setText("144");
        etTimeNtp_ip4.setText("201");
    }

    /**
     * Clearing all four parts leaves the hostname as the only NTP target, which kontrola accepts
     * if the hostname is filled.
     */
    public void timentp_ipClear(View v) {
        etTimeNtp_ip1.setText("");
        etTimeNtp_ip2.setText("");
        etTimeNtp_ip3.setText("");
        etTimeNtp_ip4.setText("");
    }

    public void timentp_hostnameDefault(View v) {
        etTimeNtp_hostname.setText("tik.cesnet.cz");
    }

    public void timentp_hostnameClear(View v) {
        etTimeNtp_hostname.setText("");
    }

    /**
     * Restores the URL from the same string resource that getSavedSettings falls back to.
     */
    public void upgrade_default(View v) {
        etUpgrade_url.setText(R.string.konfiguracne_cipy_zapis_upgrade_url_text);
    }

    public void ackpin_default(View v) {
        etAckpin_pin.setText(R.string.konfiguracne_cipy_zapis_ackpin_pin_text);
    }

    /**
     * Restores address and hostname defaults and recomputes both offsets from the current time
     * zone, as getSavedSettings does.
     */
    public void timentp_default(View v) {
        int timentp_posun_hod;
        int timentp_posun_min;

        timentp_ipDefault(v);
        timentp_hostnameDefault(v);

        Calendar calendar = Calendar.getInstance();

        int timezone_offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        timentp_posun_hod = timezone_offset / 1000 / 60 / 60;
        timentp_posun_min = (timezone_offset - (timentp_posun_hod * 60 * 60 * 1000)) / 1000 / 60;

        etTimeNtp_posun_hod.setText(Integer.toString(timentp_posun_hod));
        etTimeNtp_posun_min.setText(Integer.toString(timentp_posun_min));
    }

    /**
     * Recomputes the TIME (NOW) offsets from the device zone and selects delay position 3, which
     * onNewIntent turns into 10 seconds.
     */
    public void time_default(View v) {
        int time_posun_hod;
        int time_posun_min;

        Calendar calendar = Calendar.getInstance();

        int time_offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        time_posun_hod = time_offset / 1000 / 60 / 60;
        time_posun_min = (time_offset - (time_posun_hod * 60 * 60 * 1000)) / 1000 / 60;

        etTime_posun_hod.setText(Integer.toString(time_posun_hod));
        etTime_posun_min.setText(Integer.toString(time_posun_min));

        spTime_delay.setSelection(3);
    }

    /**
     * Health defaults set both intervals to 0 and their spinners to position 0, which differs from
     * the position 1 chosen in onCreate.
     */
    public void health_default(View v) {

        etHealth_ip1.setText("203");
        etHealth_ip2.setText("0");
        etHealth_ip3.setText("113");
        etHealth_ip4.setText("20");
        etHealth_port.setText("80");
        etHealth_hosturl.setText("health.example/health.cgi");
        etHealth_akt_posielanie.setText("0");
        spHealth_akt_posielanie.setSelection(0);
        etHealth_pas_posielanie.setText("0");
        spHealth_pas_posielanie.setSelection(0);
    }

    /**
     * With parameters visible, back returns to the command list; the toggle also saves. From the
     * command list, back saves and leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (llParameters.getVisibility() == View.VISIBLE) {
            prepinacCommandsParameters(null);
        } else {
            saveSettings();
            super.onBackPressed();
        }
    }
}
