/*
 * Robolectric tests of visit 2 for case 102. a21 takes the sowing data, a22 takes the technical
 * data plus a grid of chemical doses shown in a web view, and Guardar closes the visit and sends
 * it. Tests drive the screens through the UI and also call insertUpdateMain directly, to check
 * that a header saved once is later updated rather than inserted again. fixAndClick sends a
 * precise fix before each button. Doses link to the technical header by its id and are deleted
 * through the page's bridge, which sets their status to 0.
 */
package cyroto.mobile.semillas;

import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: visit 2 of case 102 (status 2), a21_datos_siembra then a22_datos_tecnicos, closed and sent. */
public class Visita2Test extends AppTestBase {

    /**
     * The dose table: used in queries and as the table argument the grid's buttons pass.
     */
    static final String QUIMICOS = "rel_datos_tecnicos_quimicos";

    @Test
    public void visit2IsCapturedClosedAndSent() {
        openCase102();
        fillA21("2025-02-01", "2025-02-03", "2025-06-01");
        fixAndClick(R.id.btnAvanzar);
        confirm();
        assertTrue(current() instanceof a22_datos_tecnicos);
        // Leaving a21 moves the case's local status row to 3.
        assertEquals("3", query("SELECT status FROM rel_status_caso_local WHERE caso_id = 102"));

        pick(R.id.cbo_limpieza_equipo, "Sí");
        type(R.id.txt_area, "2");
        type(R.id.txt_observacion, "Equipo lavado antes de aplicar");
        // Guardar saves the header, then closing the visit fails: a dose added next links to that header.
        assertTrue(((a22_datos_tecnicos) current()).insertUpdateMain());
        addDose("insecticidas", "Cipermetrina", "Litros por hectárea", "1.5");
        // The dose's foreign key must equal the saved header's id.
        assertEquals(query("SELECT id FROM inspeccion_datos_tecnicos"),
                query("SELECT inspeccion_datos_tecnico_id FROM " + QUIMICOS));
        fixAndClick(R.id.btnRetroceder);
        // Going back reloads a21 with the distance that was typed.
        assertEquals("0.25", textOf(R.id.txt_distancia_plantas));
        // A form reloaded from its row updates that row on each save.
        a21_datos_siembra a21 = (a21_datos_siembra) current();
        assertTrue(a21.insertUpdateMain());
        assertTrue(a21.insertUpdateMain());
        // Two saves of a reloaded form still leave one row.
        assertEquals("1", query("SELECT count(*) FROM inspeccion_datos_siembra"));
        fixAndClick(R.id.btnAvanzar);
        confirm();
        assertEquals("2", textOf(R.id.txt_area));
        a22_datos_tecnicos a22 = (a22_datos_tecnicos) current();
        assertTrue(a22.insertUpdateMain());
        assertTrue(a22.insertUpdateMain());
        assertEquals("1", query("SELECT count(*) FROM inspeccion_datos_tecnicos"));
        addDose("herbicidas", "Atrazina", "Kilogramos por hectárea", "2");
        // The grid lists the newest dose first, so ids.get(1) is the insecticide added earlier.
        List<String> ids = gridIds();
        assertEquals(2, ids.size());

        // The page's delete button for the first dose.
        WebView wv = view(R.id.wbv_detalles);
        ((WebAppInterface) shadowOf(wv).getJavascriptInterface("Android"))
                .eliminar(Integer.parseInt(ids.get(1)), QUIMICOS);
        idle();
        confirm();
        assertEquals(List.of(ids.get(0)), gridIds());
        assertTrue(grid().contains("<td class=''>Herbicida</td>"));
        // The deleted dose stays in the table with status 0 rather than being removed.
        assertEquals("0", query("SELECT status FROM " + QUIMICOS + " WHERE id = " + ids.get(1)));

        fixAndClick(R.id.btnGuardar);
        confirm();
        assertTrue(current() instanceof Seleccion);
        assertEquals("3", server.status("102"));
        // The case reaches status 3 both on the server and in the local database.
        assertEquals(3, db().getStatusForCaso("102"));
        Map<String, String> dosis = server.stored(QUIMICOS).get(0);
        // Only the remaining herbicide dose is sent; the one with status 0 is not.
        assertEquals(1, server.stored(QUIMICOS).size());
        assertEquals("4", dosis.get("tabla_id"));
        assertEquals("2", dosis.get("quimico_id"));
        assertEquals("2", dosis.get("unidad_medida_id"));
        Map<String, String> siembra = server.stored("inspeccion_datos_siembra").get(0);
        assertEquals(1, server.stored("inspeccion_datos_siembra").size());
        assertEquals("1", siembra.get("tipo_sembradora_id"));
        // fillA21 never types a density, so a21 fills it from the form, and the server receives
        // "50000".
        assertEquals("50000", siembra.get("densidad_poblacional"));
        assertEquals("2025-02-03", siembra.get("fecha_final_siembra"));
        assertEquals("2", server.stored("inspeccion_datos_tecnicos").get(0).get("area"));
        assertEquals("Equipo lavado antes de aplicar", server.stored("inspeccion_datos_tecnicos").get(0).get("observacion"));
        assertEquals(1, server.stored("inspeccion_siembra").size());
        assertEquals("1", query("SELECT status FROM inspeccion_datos_tecnicos"));
    }

    @Test
    public void densityKeepsItsPointUnderASpanishLocale() {
        Locale before = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so the old locale is restored in finally to
        // keep other tests unaffected.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            openCase102();
            fillA21("2025-02-01", "2025-02-03", "2025-06-01");
            // Even under a locale that writes decimals with a comma, the density is shown with a
            // point, and a21 still accepts it.
            assertEquals("50000.00", textOf(R.id.txt_densidad_poblacion));
            fixAndClick(R.id.btnAvanzar);
            confirm();
            assertTrue(current() instanceof a22_datos_tecnicos);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void endDateBeforeStartIsRefused() {
        openCase102();
        // The end date comes two days before the start, so a21 refuses it and saves no row.
        fillA21("2025-02-03", "2025-02-01", "2025-06-01");
        fixAndClick(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_revisar_fecha_1), lastAlert());
        assertTrue(current() instanceof a21_datos_siembra);
        assertEquals("0", query("SELECT count(*) FROM inspeccion_datos_siembra"));
    }

    @Test
    public void harvestBeforeEndIsRefused() {
        openCase102();
        // A harvest date one day before the end of sowing is refused, and no inspeccion_siembra
        // row is written.
        fillA21("2025-02-01", "2025-02-03", "2025-02-02");
        fixAndClick(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_revisar_fecha), lastAlert());
        assertEquals("0", query("SELECT count(*) FROM inspeccion_siembra"));
    }

    @Test
    public void doseNeedsItsChemicalTableAndAmount() {
        openCase102();
        fillA21("2025-02-01", "2025-02-03", "2025-06-01");
        fixAndClick(R.id.btnAvanzar);
        confirm();
        pick(R.id.cbo_limpieza_equipo, "No");
        type(R.id.txt_area, "2");
        // An empty dose is refused with msg_valida_22_3.
        addDose("insecticidas", "Imidacloprid", "Gramos por litro", "");
        assertEquals(app.getString(R.string.msg_valida_22_3), lastAlert());
        type(R.id.txt_dosis, "3");
        // Resetting the table spinner to its prompt makes the missing table refused, with
        // msg_valida_22_1.
        pick(R.id.cbo_tablas, app.getString(R.string.msg_seleccione_cbo));
        fixAndClick(R.id.btnAdd);
        assertEquals(app.getString(R.string.msg_valida_22_1), lastAlert());
        // Neither refused dose was stored.
        assertEquals("0", query("SELECT count(*) FROM " + QUIMICOS));
    }

    @Test
    public void inaccurateFixKeepsAvanzarDisabled() {
        openCase102();
        fix(14.602, -90.5, Constants.MIN_ACCURACY + 30);
        assertFalse(view(R.id.btnAvanzar).isEnabled());
        fix(14.602, -90.5, Constants.MIN_ACCURACY);
        assertTrue(view(R.id.btnAvanzar).isEnabled());
    }

    /** Starts the app with the catalogues a21 and a22 read, and picks case 102 in Seleccion. */
    private void openCase102() {
        // a21 and a22 read the insecticide and herbicide catalogues, so those are downloaded
        // before the case is picked.
        openCase("SC-2025-102", 14.602, -90.5, "insecticidas", "herbicidas");
        assertTrue(current() instanceof a21_datos_siembra);
    }

    private void fillA21(String inicio, String fin, String cosecha) {
        pick(R.id.cbo_tipo_sembradora, "Manual");
        pick(R.id.cbo_modalidad_siembra, "En surcos");
        type(R.id.txt_distancia_plantas, "0.25");
        type(R.id.txt_distancia_surcos, "0.8");
        type(R.id.txt_cantidad_semillas, "20");
        type(R.id.txt_relacion_hembramacho, "4");
        date(R.id.txt_fecha_de_inicio_de_siembra, inicio);
        date(R.id.txt_fecha_finalizacion, fin);
        date(R.id.txt_fecha_tentativa_cosecha, cosecha);
    }

    private void addDose(String tabla, String quimico, String unidad, String dosis) {
        pick(R.id.cbo_tablas, tabla);
        pick(R.id.cbo_quimico, quimico);
        pick(R.id.cbo_unidad_medida, unidad);
        type(R.id.txt_dosis, dosis);
        fixAndClick(R.id.btnAdd);
    }

    private void pick(int id, String item) {
        choose(id, item);
        // The selection is checked right away, so an item missing from the spinner fails here
        // instead of later.
        assertEquals(item, ((Spinner) view(id)).getSelectedItem().toString());
    }

    private void date(int id, String ymd) {
        String[] p = ymd.split("-");
        // The month is made zero-based: "2025-02-03" becomes date(id, 2025, 1, 3).
        date(id, Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    }

    /** The phone keeps sending fixes, and a capture screen enables its buttons on a precise one. */
    private void fixAndClick(int id) {
        fix(14.602, -90.5, 5);
        clickEnabled(id);
    }

    /** Row ids the dose grid passes to its buttons, newest first. */
    private List<String> gridIds() {
        // Captures the digits in each ver(<id>, 'rel_datos_tecnicos_quimicos') call, one per grid
        // row, in page order.
        Matcher m = Pattern.compile("ver\\((\\d+), '" + QUIMICOS + "'\\)").matcher(grid());
        List<String> ids = new ArrayList<>();
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    private String grid() {
        WebView wv = view(R.id.wbv_detalles);
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }
}
