/*
 * Robolectric tests of Seleccion, the case picker. A GPS fix fills the coordinate readout and the
 * list of nearby cases, and both the case spinner and the nearby list open the capture screen that
 * matches the case's status. The QR button starts a ZXing scan for a result, and feeding back a
 * scanned code brings a case report into a dialog. Location updates reach the screen through the
 * listeners registered on the shadow LocationManager. Results are read from views, from the last
 * alert and from the static fields Constants.hasFix and Constants.ubicacion_id.
 */
package cyroto.mobile.semillas;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 case selection and J3 QR report, on Seleccion. */
public class SeleccionTest extends AppTestBase {

    @Test
    public void fixFillsReadoutAndNearbyList() {
        startApp();
        // Each fix is sent with accuracy 5, well under Constants.MIN_ACCURACY, so it counts as
        // precise.
        fix(14.6005, -90.4995, 5);
        assertEquals("14.6005", textOf(R.id.txtLat_sel));
        assertEquals("-90.4995", textOf(R.id.txtLon_sel));
        ListView list = view(R.id.listPoints);
        assertEquals(7, list.getAdapter().getCount()); // 107 is finished, so not listed
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Lote 1"));
    }

    @Test
    public void lowAccuracyAsksForABetterFix() {
        startApp();
        // An accuracy 30 above MIN_ACCURACY is refused, and the bottom label asks for a better fix
        // instead of showing the list.
        fix(14.6005, -90.4995, Constants.MIN_ACCURACY + 30);
        assertEquals(app.getString(R.string.msg_precision), textOf(R.id.lblInfoBottom));
    }

    @Test
    public void providerOutOfServiceCountsAnOldFixAsLost() {
        startApp();
        fix(14.6005, -90.4995, 5);
        // Four seconds pass on the main looper first, so the fix is already old when the provider
        // reports it is unavailable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The status change goes to every listener registered for GPS, the way the platform would
        // deliver it.
        for (LocationListener l : shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            l.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        }
        assertFalse(Constants.hasFix);
        assertEquals(app.getString(R.string.msg_esperando_posicion), textOf(R.id.lblInfoBottom));
    }

    @Test
    public void spinnerOpensTheScreenOfEachStatus() {
        startApp();
        // The screens are indexed by status minus one: status 1 opens a11_origen_semilla and
        // status 6 opens a51_inspeccion_cosecha_final.
        Class<?>[] screens = {a11_origen_semilla.class, a21_datos_siembra.class, a23_evaluacion_tecnica.class,
                a31_estimacion_cosecha.class, a41_inspeccion_cosecha.class, a51_inspeccion_cosecha_final.class};
        for (int status = 1; status <= 6; status++) {
            // The test returns to Seleccion each round because picking a case leaves that screen.
            nav(R.id.nav_seleccion);
            // Cases SC-2025-101 to 106 have statuses 1 to 6. For status 3, for example,
            // "SC-2025-103" should open a23_evaluacion_tecnica and set ubicacion_id to 103.
            pickCase("SC-2025-10" + status);
            assertEquals(screens[status - 1], current().getClass());
            assertEquals(100 + status, Constants.ubicacion_id);
        }
    }

    @Test
    public void nearbyListOpensTheScreenOfThePickedCase() {
        startApp();
        fix(14.6019, -90.4981, 5); // next to case 104, status 4
        ListView list = view(R.id.listPoints);
        // The fix is next to case 104, so the first row of the nearby list is that case.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(104, Constants.ubicacion_id);
        assertTrue(current() instanceof a31_estimacion_cosecha);
    }

    @Test
    public void finishedCaseShowsItsMessage() {
        startApp();
        // Case 106 was finished since the list was drawn (a refresh that did not redraw it).
        db().getWritableDatabase()
                .execSQL("UPDATE casos_local SET estatus_caso_id = 7 WHERE caso_id = 106");
        // The spinner still offers 106, so the screen must check the stored status when the case
        // is picked and stay on Seleccion.
        pickCase("SC-2025-106");
        assertEquals(app.getString(R.string.inspeccion_finalizada), lastAlert());
        assertTrue(current() instanceof Seleccion);
    }

    @Test
    public void qrScanBringsTheCaseReport() {
        startApp();
        click(R.id.btnLeerQR);
        // The scan is started for a result, so the test takes the outgoing intent and answers it
        // itself.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // The scanned text is carried in Intents.Scan.RESULT with RESULT_OK, and the report it
        // brings must name case 101's code and farm.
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
        online(false);
        click(R.id.btnLeerQR);
        assertEquals(app.getString(R.string.msg_error_no_connection), lastAlert());
        // With no connection the app refuses before scanning, so no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
