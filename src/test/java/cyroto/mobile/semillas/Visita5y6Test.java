/*
 * Covers the two harvest screens: one saves inspeccion_cosecha for case 105 and the other saves
 * inspeccion_cosecha_final for case 106. Each test opens a case with a fix through open() and
 * types the fields. advanceAndConfirm() then presses Avanzar and accepts the dialog. Results are
 * checked in the local tables, in what the server stored and in the case status on both sides.
 * Rejected input raises an alert before any dialog opens, so nothing is stored.
 */
package cyroto.mobile.semillas;

import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13 (a41, case 105 at status 5) and J14 (a51, case 106 at status 6). */
public class Visita5y6Test extends AppTestBase {

    @Test
    public void harvestInspectionIsStoredSentAndMovesTheCaseTo6() {
        open("SC-2025-105", 14.604, -90.500);
        type(R.id.txt_area_programada, "5");
        type(R.id.txt_area_ejecutada, "4");
        type(R.id.txt_area_descartada, "0.5");
        type(R.id.txt_quintales_cosechados, "100");
        type(R.id.txt_quintales_descartados, "10");
        type(R.id.txt_contenido_humedad_semilla, "12.5");
        type(R.id.txt_observacion, "Cosecha sin novedad");
        // Real quintals are harvested minus discarded: 100 - 10 = 90.0.
        assertEquals("90.0", textOf(R.id.txt_quintales_reales));
        advanceAndConfirm();

        assertEquals(app.getString(R.string.msg_insertado_linea), lastAlert());
        assertTrue(current() instanceof Seleccion);
        // With the another-visit choice left unchecked, the row keeps ultima_visita 1; the next
        // test covers the checked case.
        assertEquals("1|5.0|4.0|0.5|100.0|10.0|90.0|12.5|1|Cosecha sin novedad", query(
                "SELECT status||'|'||area_programada||'|'||area_ejecutada||'|'||area_descartada||'|'||quintales_cosechados"
                + "||'|'||quintales_descartados||'|'||quintales_reales||'|'||humedad_semilla||'|'||ultima_visita"
                + "||'|'||observacion FROM inspeccion_cosecha WHERE caso_id = 105"));
        Map<String, String> sent = server.stored("inspeccion_cosecha").get(0);
        assertEquals("105", sent.get("caso_id"));
        // The server receives the real quintals as "90", without the local ".0".
        assertEquals("90", sent.get("quintales_reales"));
        // Case 105 moves from status 5 to 6, both on the server and in casos_local.
        assertEquals("6", server.status("105"));
        assertEquals("6", query("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 105"));
    }

    @Test
    public void anotherVisitNeededKeepsTheCaseAt5() {
        open("SC-2025-105", 14.604, -90.500);
        // Asking for another visit sends ultima_visita 0, so the server leaves the case at 5.
        view(R.id.rd_requiere_si).performClick();
        advanceAndConfirm();
        assertEquals("0", server.stored("inspeccion_cosecha").get(0).get("ultima_visita"));
        assertEquals("5", server.status("105"));

        // Reopened the same day with its record still open (status 3): the choice comes back.
        db().getWritableDatabase().execSQL("UPDATE inspeccion_cosecha SET status = 3");
        fix(14.604, -90.500, 5);
        pickCase("SC-2025-105");
        assertTrue(((RadioButton) view(R.id.rd_requiere_si)).isChecked());
    }

    @Test
    public void aCasePickedBeforeAnyFixIsSavedWithTheFixGivenOnItsScreen() {
        // The case is picked before any fix exists, so the screen must save using the fix given
        // while it is shown.
        startApp();
        pickCase("SC-2025-105");
        fix(14.604, -90.500, 5);
        advanceAndConfirm();
        assertEquals(app.getString(R.string.msg_insertado_linea), lastAlert());
        assertEquals("1", query("SELECT count(*) FROM inspeccion_cosecha WHERE caso_id = 105"));
    }

    @Test
    public void harvestAreasAndQuintalsAboveTheirLimitsAreRejected() {
        open("SC-2025-105", 14.604, -90.500);
        type(R.id.txt_area_programada, "5");
        type(R.id.txt_area_ejecutada, "4");
        // A discarded area of 2, with 5 programmed and 4 executed, is refused with the area alert.
        // Lowering it to 1 lets the next press reach the quintal check.
        type(R.id.txt_area_descartada, "2");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_area_mayor), lastAlert());

        type(R.id.txt_area_descartada, "1");
        type(R.id.txt_quintales_cosechados, "10");
        // Discarding 12 of 10 harvested quintals is refused. Neither alert opens a dialog, and no
        // row is stored.
        type(R.id.txt_quintales_descartados, "12");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_quintales_mayor), lastAlert());
        assertTrue(ShadowDialog.getLatestDialog() == null);
        assertEquals("0", query("SELECT count(*) FROM inspeccion_cosecha"));
    }

    @Test
    public void aFixWorseThanTheLimitKeepsAvanzarOff() {
        open("SC-2025-105", 14.604, -90.500);
        // A fix 30 worse than the limit turns Avanzar off and shows the precision message in the
        // GPS label.
        fix(14.604, -90.500, Constants.MIN_ACCURACY + 30);
        assertFalse(view(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_precision), textOf(R.id.lblInfoGPS));
    }

    @Test
    public void finalInspectionPrefilledIsSentAndFinishesTheCase() {
        // The extra catalogue prefills case 106's harvest: the 120 quintals checked here, and the
        // areas and 13.5 humidity found in the stored row below.
        open("SC-2025-106", 14.604, -90.498, "inspeccion_cosecha_local");
        assertEquals("120", textOf(R.id.txt_quintales_cosechados));
        type(R.id.txt_quintales_descartados, "6");
        // 120 - 6 = 114.0 real quintals.
        assertEquals("114.0", textOf(R.id.txt_quintales_reales));
        advanceAndConfirm();

        assertEquals("1|3.0|2.8|0.2|120.0|6.0|114.0|13.5", query("SELECT status||'|'||area_programada||'|'||area_ejecutada"
                + "||'|'||area_descartada||'|'||quintales_cosechados||'|'||quintales_descartados||'|'||quintales_reales"
                + "||'|'||humedad_semilla FROM inspeccion_cosecha_final WHERE caso_id = 106"));
        assertEquals("114", server.stored("inspeccion_cosecha_final").get(0).get("quintales_reales"));
        // Closing the final visit moves case 106 from 6 to 7, both on the server and locally.
        assertEquals("7", server.status("106"));
        assertEquals("7", query("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 106"));
        assertTrue(current() instanceof Seleccion);
    }

    @Test
    public void finalInspectionRejectsRealQuintalsAboveHarvested() {
        open("SC-2025-106", 14.604, -90.498);
        type(R.id.txt_area_programada, "3");
        type(R.id.txt_area_ejecutada, "3");
        type(R.id.txt_quintales_cosechados, "50");
        // Real quintals are typed by hand here, 60 against 50 harvested, and the save is refused.
        type(R.id.txt_quintales_reales, "60");
        type(R.id.txt_contenido_humedad_semilla, "12");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_quintales_reales), lastAlert());
        assertEquals("0", query("SELECT count(*) FROM inspeccion_cosecha_final"));
    }

    /** The case opened, and the fix its capture screen waits for. */
    private void open(String codigo, double lat, double lon, String... catalogues) {
        openCase(codigo, lat, lon, catalogues);
        // The fix is given at the case's own coordinates, and any catalogues are passed on to
        // openCase, as the prefilled final-inspection test does.
        fix(lat, lon, 5);
    }

    private void advanceAndConfirm() {
        click(R.id.btnAvanzar);
        confirm();
    }
}
