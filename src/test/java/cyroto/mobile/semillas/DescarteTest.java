/*
 * Drives the discard screen b1_descarte through the UI as a user would. openDiscard starts the
 * app, downloads four catalogues, picks a case after a 5 m fix, opens the drawer item and sends a
 * second fix while that screen is showing. One test checks the stored row, the record the local
 * server received, the case status and the rendered HTML format. Another reopens a same-day record
 * and expects it updated, not duplicated. Two tests expect a validation toast and an empty
 * descartes table.
 */
package cyroto.mobile.semillas;

import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: b1_descarte from the drawer after a case is picked, and its format (descarte.html). */
public class DescarteTest extends AppTestBase {

    @Test
    public void discardIsStoredSentAndItsFormatRendered() {
        openDiscard("SC-2025-104", 14.602, -90.498);
        // Prefilled from descartes_local: 2024-2025, Primera, Maíz, Certificada, HB-83, 2.5.
        assertEquals("HB-83", ((Spinner) view(R.id.cbo_cultivar)).getSelectedItem().toString());
        type(R.id.txt_sup_descarte, "0.5");
        type(R.id.txt_observacion, "Mezcla varietal en el lote");
        click(R.id.btnGuardar);
        confirm();

        // One concatenated string checks ten columns at once: sup_total 2.5 comes from the prefill
        // and sup_descarte 0.5 from the typed text.
        assertEquals("1|1|1|4|1|1|Finca Santa Elena|Lote 4|2.5|0.5", query("SELECT status||'|'||ciclo_id||'|'"
                + "||epoca_ciclo_id||'|'||categoria_id||'|'||cultivo_id||'|'||cultivar||'|'||field_name||'|'"
                + "||parcel_name||'|'||sup_total||'|'||sup_descarte FROM descartes WHERE caso_id = 104"));
        // The first descartes record the server received; the observation typed above must have
        // reached it unchanged.
        Map<String, String> sent = server.stored("descartes").get(0);
        assertEquals("Mezcla varietal en el lote", sent.get("observacion"));
        assertEquals("10", server.status("104"));

        click(R.id.btnPreview);
        String html = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.rpt))
                .getLastLoadDataWithBaseURL().data;
        // The format shows today as day/month/year without zero padding, since the Calendar ints
        // are concatenated, e.g. 5/3/2025; MONTH counts from 0, hence the +1.
        Calendar today = Calendar.getInstance();
        // Every VAR_ placeholder in the template must have been replaced.
        assertFalse(html, html.contains("VAR_"));
        assertTrue(html, html.contains(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1)
                + "/" + today.get(Calendar.YEAR)));
        for (String s : new String[] {"2024-2025", "Primera", "Certificada", "Finca Santa Elena", "Maíz", "HB-83",
                "2.5", "0.5", "Mezcla varietal en el lote"}) {
            assertTrue(s, html.contains(s));
        }
    }

    @Test
    public void aDiscardReopenedTheSameDayIsUpdatedAndItsFormatShown() {
        openDiscard("SC-2025-104", 14.602, -90.498);
        type(R.id.txt_sup_descarte, "0.5");
        click(R.id.btnGuardar);
        confirm();
        // The record stays open (status 3), as when its visit was not closed, and the screen is opened again.
        db().getWritableDatabase().execSQL("UPDATE descartes SET status = 3");
        nav(R.id.nav_b1_descarte);
        click(R.id.btnGuardar);
        confirm();
        // Still one row, so the second save updated the reopened record instead of inserting a new
        // one.
        assertEquals("1", query("SELECT count(*) FROM descartes"));
        click(R.id.btnPreview);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rpt) != null);
    }

    @Test
    public void anEmptyCategoryIsRejectedAndNothingStored() {
        openDiscard("SC-2025-101", 14.600, -90.500);
        choose(R.id.cbo_ciclo, "2025-2026");
        choose(R.id.cbo_epoca, "Postrera");
        choose(R.id.cbo_cultivo, "Frijol");
        type(R.id.txt_sup_total, "3");
        click(R.id.btnGuardar);
        // The category spinner is left unset, which must give the validation message
        // msg_valida_descarte_4 and store nothing.
        assertEquals(app.getString(R.string.msg_valida_descarte_4), lastAlert());
        assertEquals("0", query("SELECT count(*) FROM descartes"));
    }

    @Test
    public void aDiscardAreaAboveTheTotalIsRejected() {
        openDiscard("SC-2025-104", 14.602, -90.498);
        // 3 is above the prefilled total area of 2.5, so the save must be refused with
        // msg_valida_descarte_7.
        type(R.id.txt_sup_descarte, "3");
        click(R.id.btnGuardar);
        assertEquals(app.getString(R.string.msg_valida_descarte_7), lastAlert());
        assertEquals("0", query("SELECT count(*) FROM descartes"));
    }

    /** Catalogues downloaded, the case picked in Seleccion, the drawer's discard item, a fix. */
    private void openDiscard(String codigo, double lat, double lon) {
        openCase(codigo, lat, lon, "cultivos", "variedades", "categorias", "descartes_local");
        nav(R.id.nav_b1_descarte);
        assertTrue(current() instanceof b1_descarte);
        // A second precise fix, given once the discard screen is on screen.
        fix(lat, lon, 5);
    }
}
