/*
 * Drives the harvest-estimate screen for case 104, whose sowing type asks for 30 stations. open()
 * loads the case, gives a fix and picks the organ size. station(s) types the counts and the
 * enabled plant cells, then saves. Values follow formulas in s, r and k, so every average checked
 * after closing can be traced by hand.
 */
package cyroto.mobile.semillas;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Visit 4 (J12): a31_estimacion_cosecha on case 104, sowing type 2, so 30 stations. */
public class Visita4Test extends AppTestBase {

    /**
     * Index k of each suffix is the k in station()'s value r*(k+1)+s; num_of_sanos is k=4 and
     * num_of_danados is k=5, so their sum per plant is 11r+2.
     */
    private static final String[] COLS = {"altura_planta", "altura_insercion", "num_nudos", "num_ramas",
            "num_of_sanos", "num_of_danados", "num_of_semilla"};

    /** Opens case 104 with "Mediano" picked. */
    private void open() {
        openCase("SC-2025-104", 14.602, -90.498);
        assertTrue(current() instanceof a31_estimacion_cosecha);
        fix(14.602, -90.498, 5);
        Spinner size = view(R.id.cbo_tamano_organos);
        assertEquals("Mediano", size.getItemAtPosition(2));
        // The closing test expects tamano_organo_id 2 from this pick.
        size.setSelection(2);
    }

    /** Station s: s%3 lodged, 2 unproductive, 10+s productive; plant r's column k is r*(k+1)+s. */
    private void station(int s) {
        type(R.id.txt_area_descartada, "0.5");
        type(R.id.txt_num_acamadas, String.valueOf(s % 3));
        type(R.id.txt_num_improductivas, "2");
        type(R.id.txt_num_productivas, String.valueOf(10 + s));
        for (int r = 1; r <= 5; r++) {
            for (int k = 0; k < COLS.length; k++) {
                EditText cell = view(
                        app.getResources().getIdentifier("txt_pt" + r + "_" + COLS[k], "id", app.getPackageName()));
                // Cells of a plant that has been turned off are disabled and left empty, so the
                // disabled-plant test can reuse this method.
                if (cell.isEnabled()) {
                    cell.setText(String.valueOf(r * (k + 1) + s));
                }
            }
        }
        clickEnabled(R.id.btnGuardarEstacion);
    }

    private double num(Map<String, String> row, String column) {
        return Double.parseDouble(row.get(column));
    }

    @Test
    public void thirtyStationsAveragedClosedAndSent() {
        open();
        for (int s = 1; s <= 30; s++) {
            station(s);
        }
        // Station 1: 1+2+11 = 14 plants; fruiting organs per plant 6+7 .. 26+31, average 35.
        assertEquals(14, queryDouble("SELECT num_plantas FROM resumen_estacion_cosecha WHERE secuencial = 1"), 0);
        assertEquals(35, queryDouble("SELECT prom_or_frutales FROM resumen_estacion_cosecha WHERE secuencial = 1"), 0);
        assertEquals(View.GONE, view(R.id.div_datos_estacion).getVisibility());

        clickEnabled(R.id.btnGlobal);
        confirm();

        // Closing visit 4 moves case 104 to status 5 on the server; the 150 detail rows are 30
        // stations of five plants each.
        assertEquals("5", server.status("104"));
        assertTrue(current() instanceof Seleccion);
        assertEquals(30, server.stored("resumen_estacion_cosecha").size());
        assertEquals(150, server.stored("detalles_estimacion_cosecha").size());
        Map<String, String> main = server.stored("estimacion_cosecha").get(0);
        // Over the 30 stations: lodged averages 1, productive 10+s averages 25.5, total 28.5;
        // plant r's column k averages (k+1)*3 + 15.5.
        assertEquals(28.5, num(main, "prom_plantas"), 1e-9);
        assertEquals(25.5, num(main, "prom_p_productivas"), 1e-9);
        assertEquals(2, num(main, "prom_p_improductivas"), 1e-9);
        assertEquals(1, num(main, "prom_acamadas"), 1e-9);
        // For example, altura_planta (k=0) averages 3 + 15.5 = 18.5, and 30.5 healthy plus 33.5
        // damaged organs give 64.
        assertEquals(18.5, num(main, "prom_altura"), 1e-9);
        assertEquals(21.5, num(main, "prom_altura_insercion"), 1e-9);
        assertEquals(30.5, num(main, "prom_or_frutales_sanos"), 1e-9);
        assertEquals(64, num(main, "prom_or_frutales"), 1e-9);
        assertEquals(36.5, num(main, "prom_organos_semilla"), 1e-9);
        // 285000 is 28.5 plants times 10000.
        assertEquals(285000, num(main, "plantas_ha"), 1e-6);
        // Productive plants per hectare x healthy organs x seeds; the cursor's text keeps 6 digits.
        assertEquals(25.5 * 10000 * 30.5 * 36.5, num(main, "area_cosechar"), 500);
        assertEquals(2, num(main, "tamano_organo_id"), 0);
    }

    @Test
    public void disabledPlantLeftOutAndThirtyStationsAskedBeforeClosing() {
        open();
        // A long click on row 5's label asks to turn that plant off. After the confirmation its
        // cells are disabled, so station() skips them.
        view(R.id.lbl_row_5).performLongClick();
        idle();
        confirm();
        type(R.id.txt_num_acamadas, "3");
        type(R.id.txt_num_improductivas, "4");
        type(R.id.txt_num_productivas, "20");
        // The total is the sum of the three counts, 3 + 4 + 20 = 27; station(1) then types its own
        // counts over them.
        assertEquals("27", textOf(R.id.txt_ptas_totales));
        station(1);
        // Plants 1..4 only: heights 2, 3, 4, 5.
        assertEquals(3.5, queryDouble("SELECT prom_altura FROM resumen_estacion_cosecha"), 0);
        station(2);
        clickEnabled(R.id.btnGlobal);
        assertEquals("Debe capturar 30 estaciones.", lastAlert());
        // Two of 30 stations cannot close the visit, so the server keeps the case at 4.
        assertEquals("4", server.status("104"));
    }

    @Test
    public void seedCountOutOfRangeIsRefusedAndNothingStored() {
        open();
        type(R.id.txt_num_productivas, "5");
        // Plant 2's seed count of 10001 is refused, and nothing is written to either table.
        type(R.id.txt_pt2_num_of_semilla, "10001");
        clickEnabled(R.id.btnGuardarEstacion);
        assertEquals("Valor no válido de número de órganos frutales por semilla en la planta 2.", lastAlert());
        assertEquals(0, queryDouble("SELECT count(*) FROM resumen_estacion_cosecha"), 0);
        assertEquals(0, queryDouble("SELECT count(*) FROM estimacion_cosecha"), 0);
    }
}
