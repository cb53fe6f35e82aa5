package cyroto.mobile.semillas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        setImei("");
        startApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineStartKeepsTheLocalList() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ShadowToast.reset();
        startApp();
        assertNull(lastAlert()); // no refresh tried
        TextView info = ((Seleccion) current()).rootView.findViewById(R.id.lblUbicInfo);
        assertEquals(app.getString(R.string.lblUbicInfo, 8), info.getText().toString());
    }
}
