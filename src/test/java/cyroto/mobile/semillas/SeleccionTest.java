package cyroto.mobile.semillas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 case selection and J3 QR report, on Seleccion. */
public class SeleccionTest extends AppTestBase {

    private TextView text(int id) {
        return ((Seleccion) current()).rootView.findViewById(id);
    }

    /** Picks in spin_list the case whose label holds the code, as a user does. */
    private void pick(String codigo) {
        Spinner spin = ((Seleccion) current()).rootView.findViewById(R.id.spin_list);
        for (int i = 1; i < spin.getCount(); i++) {
            if (spin.getItemAtPosition(i).toString().contains(codigo)) spin.setSelection(i);
        }
        idle();
    }

    @Test
    public void fixFillsReadoutAndNearbyList() {
        startApp();
        fix(14.6005, -90.4995, 5);
        assertEquals("14.6005", text(R.id.txtLat_sel).getText().toString());
        assertEquals("-90.4995", text(R.id.txtLon_sel).getText().toString());
        ListView list = ((Seleccion) current()).rootView.findViewById(R.id.listPoints);
        assertEquals(7, list.getAdapter().getCount()); // 107 is finished, so not listed
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Lote 1"));
    }

    @Test
    public void lowAccuracyAsksForABetterFix() {
        startApp();
        fix(14.6005, -90.4995, Constants.MIN_ACCURACY + 30);
        assertEquals(app.getString(R.string.msg_precision), text(R.id.lblInfoBottom).getText().toString());
    }

    @Test
    public void spinnerOpensTheScreenOfEachStatus() {
        startApp();
        Class<?>[] screens = {a11_origen_semilla.class, a21_datos_siembra.class, a23_evaluacion_tecnica.class,
                a31_estimacion_cosecha.class, a41_inspeccion_cosecha.class, a51_inspeccion_cosecha_final.class};
        for (int status = 1; status <= 6; status++) {
            activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                    activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_seleccion));
            idle();
            pick("SC-2025-10" + status);
            assertEquals(screens[status - 1], current().getClass());
            assertEquals(100 + status, Constants.ubicacion_id);
        }
    }

    @Test
    public void nearbyListOpensTheScreenOfThePickedCase() {
        startApp();
        fix(14.6019, -90.4981, 5); // next to case 104, status 4
        ListView list = ((Seleccion) current()).rootView.findViewById(R.id.listPoints);
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(104, Constants.ubicacion_id);
        assertTrue(current() instanceof a31_estimacion_cosecha);
    }

    @Test
    public void finishedCaseShowsItsMessage() {
        startApp();
        // Case 106 was finished since the list was drawn (a refresh that did not redraw it).
        new DBHelper(app, "db_SICESE", null, 59).getWritableDatabase()
                .execSQL("UPDATE casos_local SET estatus_caso_id = 7 WHERE caso_id = 106");
        pick("SC-2025-106");
        assertEquals(app.getString(R.string.inspeccion_finalizada), lastAlert());
        assertTrue(current() instanceof Seleccion);
    }

    @Test
    public void qrScanBringsTheCaseReport() {
        startApp();
        ((Seleccion) current()).rootView.findViewById(R.id.btnLeerQR).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "SC-2025-101"));
        idle();
        WebView report = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rpt);
        String html = shadowOf(report).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("SC-2025-101") && html.contains("Finca El Rosario"));
    }

    @Test
    public void qrOfflineSaysSo() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ((Seleccion) current()).rootView.findViewById(R.id.btnLeerQR).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_error_no_connection), lastAlert());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
