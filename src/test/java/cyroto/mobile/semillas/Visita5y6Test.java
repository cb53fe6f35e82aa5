package cyroto.mobile.semillas;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J13 (a41, case 105 at status 5) and J14 (a51, case 106 at status 6). */
public class Visita5y6Test extends AppTestBase {

    @Test
    public void harvestInspectionIsStoredSentAndMovesTheCaseTo6() {
        openCase("SC-2025-105", 14.604, -90.500);
        type(R.id.txt_area_programada, "5");
        type(R.id.txt_area_ejecutada, "4");
        type(R.id.txt_area_descartada, "0.5");
        type(R.id.txt_quintales_cosechados, "100");
        type(R.id.txt_quintales_descartados, "10");
        type(R.id.txt_contenido_humedad_semilla, "12.5");
        type(R.id.txt_observacion, "Cosecha sin novedad");
        assertEquals("90.0", text(R.id.txt_quintales_reales));
        advanceAndConfirm();

        assertEquals(app.getString(R.string.msg_insertado_linea), lastAlert());
        assertTrue(current() instanceof Seleccion);
        assertEquals("1|5.0|4.0|0.5|100.0|10.0|90.0|12.5|1|Cosecha sin novedad", local(
                "SELECT status||'|'||area_programada||'|'||area_ejecutada||'|'||area_descartada||'|'||quintales_cosechados"
                + "||'|'||quintales_descartados||'|'||quintales_reales||'|'||humedad_semilla||'|'||ultima_visita"
                + "||'|'||observacion FROM inspeccion_cosecha WHERE caso_id = 105"));
        Map<String, String> sent = server.stored("inspeccion_cosecha").get(0);
        assertEquals("105", sent.get("caso_id"));
        assertEquals("90", sent.get("quintales_reales"));
        assertEquals("6", server.status("105"));
        assertEquals("6", local("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 105"));
    }

    @Test
    public void anotherVisitNeededKeepsTheCaseAt5() {
        openCase("SC-2025-105", 14.604, -90.500);
        current().getView().findViewById(R.id.rd_requiere_si).performClick();
        advanceAndConfirm();
        assertEquals("0", server.stored("inspeccion_cosecha").get(0).get("ultima_visita"));
        assertEquals("5", server.status("105"));
    }

    @Test
    public void harvestAreasAndQuintalsAboveTheirLimitsAreRejected() {
        openCase("SC-2025-105", 14.604, -90.500);
        type(R.id.txt_area_programada, "5");
        type(R.id.txt_area_ejecutada, "4");
        type(R.id.txt_area_descartada, "2");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_area_mayor), lastAlert());

        type(R.id.txt_area_descartada, "1");
        type(R.id.txt_quintales_cosechados, "10");
        type(R.id.txt_quintales_descartados, "12");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_quintales_mayor), lastAlert());
        assertTrue(ShadowDialog.getLatestDialog() == null);
        assertEquals("0", local("SELECT count(*) FROM inspeccion_cosecha"));
    }

    @Test
    public void aFixWorseThanTheLimitKeepsAvanzarOff() {
        openCase("SC-2025-105", 14.604, -90.500);
        fix(14.604, -90.500, Constants.MIN_ACCURACY + 30);
        assertFalse(current().getView().findViewById(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_precision), text(R.id.lblInfoGPS));
    }

    @Test
    public void finalInspectionPrefilledIsSentAndFinishesTheCase() {
        startApp();
        assertTrue(new FuncionesGenerales(activity).updateTable("inspeccion_cosecha_local", true));
        pick("SC-2025-106");
        fix(14.604, -90.498, 5);
        assertEquals("120", text(R.id.txt_quintales_cosechados));
        type(R.id.txt_quintales_descartados, "6");
        assertEquals("114.0", text(R.id.txt_quintales_reales));
        advanceAndConfirm();

        assertEquals("1|3.0|2.8|0.2|120.0|6.0|114.0|13.5", local("SELECT status||'|'||area_programada||'|'||area_ejecutada"
                + "||'|'||area_descartada||'|'||quintales_cosechados||'|'||quintales_descartados||'|'||quintales_reales"
                + "||'|'||humedad_semilla FROM inspeccion_cosecha_final WHERE caso_id = 106"));
        assertEquals("114", server.stored("inspeccion_cosecha_final").get(0).get("quintales_reales"));
        assertEquals("7", server.status("106"));
        assertEquals("7", local("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 106"));
        assertTrue(current() instanceof Seleccion);
    }

    @Test
    public void finalInspectionRejectsRealQuintalsAboveHarvested() {
        openCase("SC-2025-106", 14.604, -90.498);
        type(R.id.txt_area_programada, "3");
        type(R.id.txt_area_ejecutada, "3");
        type(R.id.txt_quintales_cosechados, "50");
        type(R.id.txt_quintales_reales, "60");
        type(R.id.txt_contenido_humedad_semilla, "12");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_41_quintales_reales), lastAlert());
        assertEquals("0", local("SELECT count(*) FROM inspeccion_cosecha_final"));
    }

    private void openCase(String codigo, double lat, double lon) {
        startApp();
        pick(codigo);
        fix(lat, lon, 5);
    }

    /** Picks the case in Seleccion's spinner as a user does. */
    private void pick(String codigo) {
        Spinner s = (Spinner) current().getView().findViewById(R.id.spin_list);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().contains("[" + codigo + "]")) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        fail("case not listed: " + codigo);
    }

    private void type(int id, String value) {
        ((EditText) current().getView().findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    private void advanceAndConfirm() {
        click(R.id.btnAvanzar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String local(String sql) {
        return DatabaseUtils.stringForQuery(new DBHelper(app, "db_SICESE", null, 59).getReadableDatabase(), sql, null);
    }
}
