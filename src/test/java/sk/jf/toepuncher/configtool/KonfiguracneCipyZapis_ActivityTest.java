/*
 * Starts the configuration activity the way the launcher does and checks its first screen and chip
 * navigation. spusti resolves the package's launch intent, asserts it points at this activity and
 * builds the activity from it. One test checks the screen on a device without NFC, the other that
 * a chosen chip survives a restart and how back steps out of a panel and then out of the activity.
 */
package sk.jf.toepuncher.configtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KonfiguracneCipyZapis_ActivityTest {

    private static ActivityController<KonfiguracneCipyZapis_Activity> spusti() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry names another activity.
        assertEquals(KonfiguracneCipyZapis_Activity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(KonfiguracneCipyZapis_Activity.class, launcher).setup();
    }

    @Test
    public void startBezNfcUkazeZoznamCipov() {
        KonfiguracneCipyZapis_Activity a = spusti().get();

        TextView status = a.findViewById(R.id.tvKCZ_status);
        // Robolectric's device has no NFC feature unless a test enables it, so the status shows
        // the unavailable text on a red background.
        assertEquals(a.getString(R.string.status_nfc_not_available), status.getText().toString());
        assertEquals(a.getColor(R.color.red), ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llKCZ_commands).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llKCZ_parameters).getVisibility());

        LinearLayout commands = a.findViewById(R.id.llKCZ_commands);
        // The command list holds 15 children, one per chip button.
        assertEquals(15, commands.getChildCount());
        assertEquals("STATION\nINFO", ((Button) a.findViewById(R.id.btKCZ_15)).getText().toString());
    }

    @Test
    public void volbaCipuAZpat() {
        ActivityController<KonfiguracneCipyZapis_Activity> c = spusti();
        KonfiguracneCipyZapis_Activity a = c.get();

        a.findViewById(R.id.btKCZ_7).performClick();
        assertEquals("STATION", ((Button) a.findViewById(R.id.btKCZ_title)).getText().toString());
        for (int i = 1; i <= 15; i++) {
            // Only the chosen panel is visible among llKCZ_1 to llKCZ_15.
            assertEquals("panel " + i, i == 7 ? View.VISIBLE : View.GONE, a.findViewById(a.getResID("llKCZ_" + i)).getVisibility());
        }
        assertEquals(View.GONE, a.findViewById(R.id.llKCZ_commands).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llKCZ_parameters).getVisibility());
        c.pause().stop().destroy();

        // A new activity still shows chip 7, so the choice outlives the destroyed one.
        c = spusti();
        a = c.get();
        assertEquals("STATION", ((Button) a.findViewById(R.id.btKCZ_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llKCZ_7).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llKCZ_15).getVisibility());

        a.findViewById(R.id.btKCZ_3).performClick();
        // The first back press leaves the panel and shows the list again without finishing; only a
        // second press, from the list, finishes.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llKCZ_commands).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llKCZ_parameters).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
