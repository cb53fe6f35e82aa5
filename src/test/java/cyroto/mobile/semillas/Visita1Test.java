/*
 * Robolectric tests of visit 1, which runs through a11 seed origin, a12 seed to produce, a13 land
 * selection with its earlier crop cycles, and a14 result. Each screen enables its buttons only on
 * a precise fix, so avanzar confirms a step and then sends the next screen a fresh fix. The tests
 * check the rows each screen saves locally, how validation keeps a form open, and what reaches the
 * test server once the visit is closed. filas turns query results into pipe-joined strings.
 * guardadoFalla installs or drops a SQLite trigger so that a save fails on demand.
 */
package cyroto.mobile.semillas;

import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J9: visit 1 (a11 seed origin, a12 seed to produce, a13 land selection, a14 result), closed and sent. */
public class Visita1Test extends AppTestBase {

    @Test
    public void visitaUnoDeSeleccionAlServidor() {
        // Case 101 is opened at its own coordinates, with the catalogues a11 reads downloaded
        // first.
        abrirCaso("SC-2025-101", 14.600, -90.500);
        llenarA11("95");
        avanzar(R.id.btnAvanzar);
        assertTrue(current() instanceof a12_semilla_producir);
        // After a11 the origin row is stored with status 3 and the germination typed, and the
        // case's status row also moves to 3.
        assertEquals(List.of("3|1|1|2|95"), filas("SELECT status, cultivo_id, variedad_id, categoria_id, germinacion FROM origen_semillas"));
        assertEquals(List.of("3"), filas("SELECT status FROM rel_status_caso_local WHERE caso_id = 101"));
        llenarA12();
        avanzar(R.id.btnAvanzar);
        llenarA13();
        avanzar(R.id.btnAvanzar);
        assertTrue(current() instanceof a14_resultado);
        view(R.id.rdb_aceptado).performClick();
        // On a14, btnGlobal closes the visit and sends it, which returns the app to Seleccion.
        avanzar(R.id.btnGlobal);

        assertTrue(current() instanceof Seleccion);
        // Accepting the land moves the case to status 2 on the server, and the local casos_local
        // row follows.
        assertEquals("2", server.status("101"));
        assertEquals("1", server.stored("semilla_producir").get(0).get("tipo_semilla_id"));
        assertEquals("3", server.stored("semilla_producir").get(0).get("categoria_id"));
        assertEquals("2", server.stored("seleccion_terreno_ciclo").get(0).get("cultivo_id"));
        assertNotNull(server.stored("seleccion_terreno_ciclo").get(0).get("created"));
        assertEquals("1", server.stored("seleccion_terreno").get(0).get("estatus_seleccion"));
        // The cross join of four tables yields a single line only if each table holds exactly one
        // row, and all four must have status 1 after sending.
        assertEquals(List.of("1|1|1|1"), filas("SELECT o.status, s.status, t.status, c.status FROM origen_semillas o, "
                + "semilla_producir s, seleccion_terreno t, seleccion_terreno_ciclo c"));
        assertEquals(List.of("2"), filas("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 101"));
    }

    @Test
    public void sinFixOConFixImprecisoElBotonQuedaApagado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        // Before any fix arrives, Avanzar is off and the GPS label says it is waiting for a
        // position.
        assertFalse(view(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_esperando_posicion), textOf(R.id.lblInfoGPS));
        fix(14.602, -90.496, Constants.MIN_ACCURACY + 30);
        assertFalse(view(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_precision), textOf(R.id.lblInfoGPS));
        // An accuracy exactly equal to MIN_ACCURACY is accepted, so the limit is inclusive.
        fix(14.602, -90.496, Constants.MIN_ACCURACY);
        assertTrue(view(R.id.btnAvanzar).isEnabled());
    }

    @Test
    public void germinacionFueraDeRangoYEtiquetaVaciaDejanElFormulario() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        // A germination of 150 is out of range and is refused with msg_valida_11_5.
        llenarA11("150");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_11_5), lastAlert());
        // With the germination fixed to 90, the empty label is what now refuses the form, with
        // msg_valida_11_7.
        type(R.id.txt_germinacion, "90");
        type(R.id.txt_etiqueta, "");
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_11_7), lastAlert());
        assertTrue(current() instanceof a11_origen_semilla);
        // Neither refusal saved anything, so origen_semillas is still empty.
        assertEquals(List.of(), filas("SELECT id FROM origen_semillas"));
    }

    @Test
    public void productorNuevoPideNombreYRetrocederMuestraLoGuardado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        llenarA11("90");
        // Choosing the new-producer entry shows the name field, and leaving it empty is refused.
        choose(R.id.cbo_productores, app.getString(R.string.msg_productor_nuevo));
        assertEquals(View.VISIBLE, view(R.id.div_nombre_productor).getVisibility());
        click(R.id.btnAvanzar);
        assertEquals(app.getString(R.string.msg_valida_11_11), lastAlert());
        type(R.id.txt_productor, "Pedro Ixcot");
        avanzar(R.id.btnAvanzar);
        // A new producer is stored with id 0 and the typed name.
        assertEquals(List.of("0|Pedro Ixcot"), filas("SELECT productor_origen_id, productor_origen_name FROM origen_semillas"));
        // Going back reloads a11 from the saved row, including the spinner choice and the date.
        click(R.id.btnRetroceder);
        assertTrue(current() instanceof a11_origen_semilla);
        assertEquals("Pedro Ixcot", textOf(R.id.txt_productor));
        assertEquals("HB-83", ((Spinner) view(R.id.cbo_variedad)).getSelectedItem());
        // The date helper takes a zero-based month, so 2025, 0, 15 is shown as "2025-01-15".
        assertEquals("2025-01-15", textOf(R.id.txt_fecha_analisis));
    }

    @Test
    public void resultadoRechazadoPideObservacionYDejaElCasoRechazado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        llenarA11("90");
        avanzar(R.id.btnAvanzar);
        llenarA12();
        avanzar(R.id.btnAvanzar);
        llenarA13();
        // Back to a12 and on again: a13 reopens its record and the next cycle follows the saved one.
        click(R.id.btnRetroceder);
        fix(Constants.ubicacion_lat, Constants.ubicacion_lon, 5);
        avanzar(R.id.btnAvanzar);
        llenarA13();
        // The second pass through a13 adds a second cycle after the saved one, so the ciclo_id
        // values are 1 and 2.
        assertEquals(List.of("1", "2"), filas("SELECT ciclo_id FROM seleccion_terreno_ciclo ORDER BY id"));
        // A save that fails keeps a13, then a14, open.
        guardadoFalla(true);
        click(R.id.btnAvanzar);
        confirm();
        assertTrue(current() instanceof a13_seleccion_terreno_det);
        guardadoFalla(false);
        avanzar(R.id.btnAvanzar);
        view(R.id.rdb_rechazado).performClick();
        type(R.id.txt_notas, "mala");
        // The note "mala" is refused with msg_valida_14_2, and a14 stays open.
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_valida_14_2), lastAlert());
        assertTrue(current() instanceof a14_resultado);
        type(R.id.txt_notas, "Terreno con maleza");
        guardadoFalla(true);
        click(R.id.btnGlobal);
        confirm();
        assertTrue(current() instanceof a14_resultado);
        // The failed save on a14 leaves seleccion_terreno at status 3.
        assertEquals(List.of("3"), filas("SELECT status FROM seleccion_terreno"));
        guardadoFalla(false);
        avanzar(R.id.btnGlobal);
        // A rejected result sends case 108 to status 8 on the server.
        assertEquals("8", server.status("108"));
    }

    /** Catalogues as the catalogue update downloads them, then the case picked in Seleccion. */
    private void abrirCaso(String codigo, double lat, double lon) {
        // The four catalogues named here are the ones a11 to a13 fill their spinners from.
        openCase(codigo, lat, lon, "cultivos", "variedades", "categorias", "productores");
        assertTrue(current() instanceof a11_origen_semilla);
    }

    private void llenarA11(String germinacion) {
        fix(Constants.ubicacion_lat, Constants.ubicacion_lon, 5);
        choose(R.id.cbo_cultivo, "Maíz");
        choose(R.id.cbo_variedad, "HB-83");
        choose(R.id.cbo_categoria, "Básica");
        date(R.id.txt_fecha_analisis, 2025, 0, 15);
        type(R.id.txt_germinacion, germinacion);
        type(R.id.txt_etiqueta, "ET-1");
        choose(R.id.cbo_productores, "María García Morales");
        type(R.id.txt_lote, "L-9");
    }

    private void llenarA12() {
        choose(R.id.cbo_tipo, "Híbrido");
        type(R.id.txt_superficie_sembrar, "2.5");
        type(R.id.txt_produccion_estimada, "80");
        date(R.id.txt_fecha_aprox_siembra, 2025, 4, 20);
    }

    private void llenarA13() {
        choose(R.id.cbo_epoca_agricola, "Primera");
        choose(R.id.cbo_malezas, "Hoja ancha");
        date(R.id.txt_fecha_siembra, 2025, 5, 1);
        choose(R.id.cbo_cultivo_1, "Frijol");
        choose(R.id.cbo_variedad_1, "Ligero");
        choose(R.id.cbo_categoria_1, "Registrada");
        choose(R.id.cbo_ano_produccion_1, "2024");
        choose(R.id.cbo_epoca_agricola_1, "Postrera");
        click(R.id.btn_agregar_ciclo);
    }

    /** Presses the button, answers "Sí" and gives the next screen its fix. */
    private void avanzar(int boton) {
        click(boton);
        confirm();
        fix(Constants.ubicacion_lat, Constants.ubicacion_lon, 5);
    }

    /** Makes the store refuse, or accept again, the screens' saves of seleccion_terreno (not the status updates). */
    private void guardadoFalla(boolean falla) {
        // The trigger fires only on updates that touch fecha_siembra, so status-only updates still
        // pass. DROP removes it by name, so calls must alternate true and false.
        db().getWritableDatabase().execSQL(falla
                ? "CREATE TRIGGER falla BEFORE UPDATE OF fecha_siembra ON seleccion_terreno BEGIN SELECT RAISE(ABORT, 'falla'); END"
                : "DROP TRIGGER falla");
    }

    private List<String> filas(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // Columns are joined with "|", and a NULL column is appended as "null".
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }
}
