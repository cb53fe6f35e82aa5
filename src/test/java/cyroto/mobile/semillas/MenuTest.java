/*
 * Checks three drawer items and the back key. About must open a dialog with the formatted
 * description and version text. Preferencias must show a "Tablas" group with one checked box per
 * DBCreation table, in the same order. The exit item must finish main, and the GPS listener is
 * only gone once the activity is destroyed. Back asks before finishing and finishes only on the
 * positive button; with the drawer open, back closes it and shows no dialog.
 */
package cyroto.mobile.semillas;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 about, J16 preferences and J17 exit, from the drawer and the back key. */
public class MenuTest extends AppTestBase {

    @Test
    public void aboutShowsNameDescriptionAndVersion() {
        startApp();
        nav(R.id.nav_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // app_descrip is a format string, filled here with "SICESE".
        assertEquals(app.getString(R.string.app_descrip, "SICESE"), text(about, R.id.about_text));
        assertEquals("SICESE versión 1.0", text(about, R.id.about_credits));
    }

    @Test
    public void preferencesListOneCheckboxPerTable() {
        startApp();
        nav(R.id.nav_preferencias);
        assertTrue(current() instanceof Preferencias);
        assertEquals("SICESE - " + app.getString(R.string.title_preferencias),
                activity.getSupportActionBar().getTitle().toString());
        PreferenceGroup tablas = (PreferenceGroup) ((Preferencias) current()).getPreferenceScreen().getPreference(0);
        assertEquals("Tablas", tablas.getTitle().toString());
        // The keys must follow getTables() index by index, so the order of the tables matters as
        // well as their number.
        String[] tables = new DBCreation().getTables();
        assertEquals(tables.length, tablas.getPreferenceCount());
        for (int i = 0; i < tables.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) tablas.getPreference(i);
            assertEquals(tables[i], box.getKey());
            assertTrue(box.isChecked());
        }
    }

    @Test
    public void exitItemFinishesAndStopsTheGps() {
        // The controller is kept, unlike in startApp, so the test can call destroy() later.
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        idle();
        // Exactly one GPS listener is registered once main has started.
        assertEquals(1, gpsListeners());
        nav(R.id.nav_exit);
        assertTrue(activity.isFinishing());
        // finish() only marks the activity; destroy() runs onDestroy, and after that the count
        // must drop from 1 to 0.
        controller.destroy();
        assertEquals(0, gpsListeners());
    }

    @Test
    public void backAsksAndFinishesOnlyOnYes() {
        startApp();
        activity.onBackPressed();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithDrawerOpenClosesIt() {
        startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without an animation.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) {  // the slide runs frame by frame in computeScroll
            // 60 steps of 16 ms give about 960 ms of looper time, and computeScroll moves the
            // slide forward after each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // No exit dialog may appear: back only closed the drawer.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
