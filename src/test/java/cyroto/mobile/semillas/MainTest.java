/*
 * Checks main's start-up: the first screen and its title, a finish when the device id is empty, a
 * start with no mock_location setting, and an offline restart that keeps the local list.
 */
package cyroto.mobile.semillas;

import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTestBase {

    @Test
    public void opensOnSeleccionWithItsTitle() {
        startApp();
        assertTrue(current() instanceof Seleccion);
        assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.title_seleccion),
                activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWithoutImei() {
        // Set before startApp so main reads the empty id during creation.
        setImei("");
        startApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWhereTheMockLocationSettingIsAbsent() {
        Settings.Secure.putString(app.getContentResolver(), "mock_location", null); // newer Android
        startApp();
        assertTrue(current() instanceof Seleccion);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineStartKeepsTheLocalList() {
        startApp();
        online(false);
        // Clears the toasts from the first start, so lastAlert only sees what the offline start
        // shows.
        ShadowToast.reset();
        startApp();
        assertNull(lastAlert()); // no refresh tried
        // The first, online start left 8 cases in the local list, and the offline start shows the
        // same count.
        assertEquals(app.getString(R.string.lblUbicInfo, 8), textOf(R.id.lblUbicInfo));
    }
}
