/*
 * Drives the technical-evaluation screen for case 103. open() loads the case and gives it a fix,
 * and station(s) types one station's counts and five plants, then saves. Each test checks the
 * alert, the local tables and what the server stored. Every value is a formula in s, so the
 * expected averages can be traced by hand.
 */
package cyroto.mobile.semillas;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visit 3 (J11): a23_evaluacion_tecnica on case 103, sowing type 1, so 10 stations. */
public class Visita3Test extends AppTestBase {

    /**
     * Index k of each suffix is the k in station()'s value r*(k+1)+s, so altura is k=0 and hojas
     * is k=3.
     */
    private static final String[] COLS = {"altura", "nudos", "ramas", "hojas"};

    private void open() {
        openCase("SC-2025-103", 14.600, -90.498);
        assertTrue(current() instanceof a23_evaluacion_tecnica);
        fix(14.600, -90.498, 5);
    }

    /** Station s: 10+s plants, s%2 atypical, s sick, 3 weeds; plant r's column k is r*(k+1)+s. */
    private void station(int s) {
        type(R.id.txt_area_descartada, "1.5");
        type(R.id.txt_num_plantas, String.valueOf(10 + s));
        type(R.id.txt_num_atipicas, String.valueOf(s % 2));
        type(R.id.txt_num_enfermas, String.valueOf(s));
        type(R.id.txt_num_arvenses, "3");
        for (int r = 1; r <= 5; r++) {
            for (int k = 0; k < COLS.length; k++) {
                // Field ids are looked up by name, txt_pt1_altura through txt_pt5_hojas, so one
                // loop fills all twenty cells; for s = 1, plant 3's ramas gets 3*3+1 = 10.
                type(app.getResources().getIdentifier("txt_pt" + r + "_" + COLS[k], "id", app.getPackageName()),
                        String.valueOf(r * (k + 1) + s));
            }
        }
        clickEnabled(R.id.btnGuardarEstacion);
    }

    @Test
    public void tenStationsAveragedClosedAndSent() {
        open();
        station(1);
        // The station's averages are those of its five plants: (2+3+4+5+6)/5 = 4, and so on.
        assertEquals("Registro actualizado.", lastAlert());
        assertEquals(4, queryDouble("SELECT prom_altura FROM resumen_estacion WHERE secuencial = 1"), 0);
        assertEquals(13, queryDouble("SELECT prom_hojas FROM resumen_estacion WHERE secuencial = 1"), 0);
        // The station list is HTML loaded into a WebView; 11.0 is station 1's 10+1 plants, and 4.0
        // and 13.0 match the height and leaf averages above.
        WebView list = view(R.id.wbv_estaciones);
        String html = shadowOf(list).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<td class=''>1</td><td class=''>11.0</td><td class=''>4.0</td><td class=''>13.0</td>"));
        for (int s = 2; s <= 10; s++) {
            station(s);
        }
        // After the tenth station the entry block is hidden; the 50 detail rows are ten stations
        // of five plants each.
        assertEquals(View.GONE, view(R.id.div_datos_estacion).getVisibility());
        assertEquals(50, queryDouble("SELECT count(*) FROM detalles_evaluacion_tecnica"), 0);

        // Closing needs the confirmation dialog; after it the server moves case 103 from status 3
        // to 4.
        clickEnabled(R.id.btnGlobal);
        confirm();

        assertEquals("4", server.status("103"));
        assertTrue(current() instanceof Seleccion);
        assertEquals(10, server.stored("resumen_estacion").size());
        assertEquals(50, server.stored("detalles_evaluacion_tecnica").size());
        Map<String, String> main = server.stored("evaluacion_tecnica").get(0);
        // Over the ten stations: plants 11..20, heights 3+s, knots 6+s, branches 9+s, leaves 12+s.
        assertEquals(15.5, Double.parseDouble(main.get("prom_plantas")), 1e-9);
        assertEquals(155000, Double.parseDouble(main.get("plantas_ha")), 1e-6);
        assertEquals(8.5, Double.parseDouble(main.get("prom_altura")), 1e-9);
        assertEquals(11.5, Double.parseDouble(main.get("prom_nudos")), 1e-9);
        assertEquals(14.5, Double.parseDouble(main.get("prom_ramas")), 1e-9);
        assertEquals(17.5, Double.parseDouble(main.get("prom_hojas")), 1e-9);
        assertEquals(0.5, Double.parseDouble(main.get("prom_atipicas")), 1e-9);
        assertEquals(5.5, Double.parseDouble(main.get("prom_enfermas")), 1e-9);
        assertEquals(1, queryDouble("SELECT status FROM evaluacion_tecnica"), 0);
    }

    @Test
    public void poorFixBlocksSavingAndHeightOutOfRangeIsRefused() {
        open();
        // A fix 30 worse than the limit turns saving off, and a fix exactly at the limit turns it
        // back on.
        fix(14.600, -90.498, Constants.MIN_ACCURACY + 30);
        assertFalse(view(R.id.btnGuardarEstacion).isEnabled());
        fix(14.600, -90.498, Constants.MIN_ACCURACY);
        // A height of 501 is out of range, so the save is refused with the plant named, and
        // neither the station nor the evaluation header is written.
        type(R.id.txt_pt3_altura, "501");
        clickEnabled(R.id.btnGuardarEstacion);
        assertEquals("Valor no válido de altura planta en la planta 3.", lastAlert());
        assertEquals(0, queryDouble("SELECT count(*) FROM resumen_estacion"), 0);
        assertEquals(0, queryDouble("SELECT count(*) FROM evaluacion_tecnica"), 0);
    }

    @Test
    public void failedStationUpdateIsNotReportedAsSaved() {
        open();
        // The trigger aborts every UPDATE on resumen_estacion, so saving station 1 fails in the
        // database; the alert must be the update error, and the form keeps the 11 typed plants.
        db().getWritableDatabase().execSQL(
                "CREATE TRIGGER no_update BEFORE UPDATE ON resumen_estacion BEGIN SELECT RAISE(ABORT, 'full'); END");
        station(1);
        assertEquals(app.getString(R.string.msg_error_actualizar), lastAlert());
        assertEquals("11", textOf(R.id.txt_num_plantas));
    }

    @Test
    public void sowingTypeOneAsksForTenStationsBeforeClosing() {
        open();
        type(R.id.txt_area_descartada, "1.5");
        // With no station saved, closing is refused before any confirmation dialog opens.
        clickEnabled(R.id.btnGlobal);
        assertEquals("No hay muestreos capturados.", lastAlert());
        assertNull(ShadowDialog.getLatestDialog());
        station(1);
        station(2);
        clickEnabled(R.id.btnGlobal);
        // Two stations are too few for sowing type 1, so the case stays at status 3 on the server.
        assertEquals("Debe capturar 10 estaciones.", lastAlert());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("3", server.status("103"));
    }
}
