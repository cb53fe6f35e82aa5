package cyroto.mobile.semillas;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        abrirCaso("SC-2025-101", 14.600, -90.500);
        llenarA11("95");
        avanzar(R.id.btnAvanzar);
        assertTrue(current() instanceof a12_semilla_producir);
        assertEquals(List.of("3|1|1|2|95"), filas("SELECT status, cultivo_id, variedad_id, categoria_id, germinacion FROM origen_semillas"));
        assertEquals(List.of("3"), filas("SELECT status FROM rel_status_caso_local WHERE caso_id = 101"));
        llenarA12();
        avanzar(R.id.btnAvanzar);
        llenarA13();
        avanzar(R.id.btnAvanzar);
        assertTrue(current() instanceof a14_resultado);
        ((TextView) vista(R.id.rdb_aceptado)).performClick();
        avanzar(R.id.btnGlobal);

        assertTrue(current() instanceof Seleccion);
        assertEquals("2", server.status("101"));
        assertEquals("1", server.stored("semilla_producir").get(0).get("tipo_semilla_id"));
        assertEquals("3", server.stored("semilla_producir").get(0).get("categoria_id"));
        assertEquals("2", server.stored("seleccion_terreno_ciclo").get(0).get("cultivo_id"));
        assertNotNull(server.stored("seleccion_terreno_ciclo").get(0).get("created"));
        assertEquals("1", server.stored("seleccion_terreno").get(0).get("estatus_seleccion"));
        assertEquals(List.of("1|1|1|1"), filas("SELECT o.status, s.status, t.status, c.status FROM origen_semillas o, "
                + "semilla_producir s, seleccion_terreno t, seleccion_terreno_ciclo c"));
        assertEquals(List.of("2"), filas("SELECT estatus_caso_id FROM casos_local WHERE caso_id = 101"));
    }

    @Test
    public void sinFixOConFixImprecisoElBotonQuedaApagado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        assertFalse(vista(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_esperando_posicion), texto(R.id.lblInfoGPS));
        fix(14.602, -90.496, Constants.MIN_ACCURACY + 30);
        assertFalse(vista(R.id.btnAvanzar).isEnabled());
        assertEquals(app.getString(R.string.msg_precision), texto(R.id.lblInfoGPS));
        fix(14.602, -90.496, Constants.MIN_ACCURACY);
        assertTrue(vista(R.id.btnAvanzar).isEnabled());
    }

    @Test
    public void germinacionFueraDeRangoYEtiquetaVaciaDejanElFormulario() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        llenarA11("150");
        vista(R.id.btnAvanzar).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_valida_11_5), lastAlert());
        escribir(R.id.txt_germinacion, "90");
        escribir(R.id.txt_etiqueta, "");
        vista(R.id.btnAvanzar).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_valida_11_7), lastAlert());
        assertTrue(current() instanceof a11_origen_semilla);
        assertEquals(List.of(), filas("SELECT id FROM origen_semillas"));
    }

    @Test
    public void productorNuevoPideNombreYRetrocederMuestraLoGuardado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        llenarA11("90");
        elegir(R.id.cbo_productores, app.getString(R.string.msg_productor_nuevo));
        assertEquals(View.VISIBLE, vista(R.id.div_nombre_productor).getVisibility());
        vista(R.id.btnAvanzar).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_valida_11_11), lastAlert());
        escribir(R.id.txt_productor, "Pedro Ixcot");
        avanzar(R.id.btnAvanzar);
        assertEquals(List.of("0|Pedro Ixcot"), filas("SELECT productor_origen_id, productor_origen_name FROM origen_semillas"));
        vista(R.id.btnRetroceder).performClick();
        idle();
        assertTrue(current() instanceof a11_origen_semilla);
        assertEquals("Pedro Ixcot", texto(R.id.txt_productor));
        assertEquals("HB-83", ((Spinner) vista(R.id.cbo_variedad)).getSelectedItem());
        assertEquals("2025-01-15", texto(R.id.txt_fecha_analisis));
    }

    @Test
    public void resultadoRechazadoPideObservacionYDejaElCasoRechazado() {
        abrirCaso("SC-2025-108", 14.602, -90.496);
        llenarA11("90");
        avanzar(R.id.btnAvanzar);
        llenarA12();
        avanzar(R.id.btnAvanzar);
        llenarA13();
        avanzar(R.id.btnAvanzar);
        ((TextView) vista(R.id.rdb_rechazado)).performClick();
        escribir(R.id.txt_notas, "mala");
        vista(R.id.btnGlobal).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_valida_14_2), lastAlert());
        assertTrue(current() instanceof a14_resultado);
        escribir(R.id.txt_notas, "Terreno con maleza");
        avanzar(R.id.btnGlobal);
        assertEquals("8", server.status("108"));
    }

    /** Catalogues as the catalogue update downloads them, then the case picked in Seleccion. */
    private void abrirCaso(String codigo, double lat, double lon) {
        startApp();
        FuncionesGenerales func = new FuncionesGenerales(activity);
        for (String t : new String[]{"cultivos", "variedades", "categorias", "productores"}) {
            assertTrue(func.updateTable(t, true));
        }
        fix(lat, lon, 5);
        elegir(R.id.spin_list, codigo);
        assertTrue(current() instanceof a11_origen_semilla);
    }

    private void llenarA11(String germinacion) {
        fix(Constants.ubicacion_lat, Constants.ubicacion_lon, 5);
        elegir(R.id.cbo_cultivo, "Maíz");
        elegir(R.id.cbo_variedad, "HB-83");
        elegir(R.id.cbo_categoria, "Básica");
        fecha(R.id.txt_fecha_analisis, 2025, 0, 15);
        escribir(R.id.txt_germinacion, germinacion);
        escribir(R.id.txt_etiqueta, "ET-1");
        elegir(R.id.cbo_productores, "María García Morales");
        escribir(R.id.txt_lote, "L-9");
    }

    private void llenarA12() {
        elegir(R.id.cbo_tipo, "Híbrido");
        escribir(R.id.txt_superficie_sembrar, "2.5");
        escribir(R.id.txt_produccion_estimada, "80");
        fecha(R.id.txt_fecha_aprox_siembra, 2025, 4, 20);
    }

    private void llenarA13() {
        elegir(R.id.cbo_epoca_agricola, "Primera");
        elegir(R.id.cbo_malezas, "Hoja ancha");
        fecha(R.id.txt_fecha_siembra, 2025, 5, 1);
        elegir(R.id.cbo_cultivo_1, "Frijol");
        elegir(R.id.cbo_variedad_1, "Ligero");
        elegir(R.id.cbo_categoria_1, "Registrada");
        elegir(R.id.cbo_ano_produccion_1, "2024");
        elegir(R.id.cbo_epoca_agricola_1, "Postrera");
        vista(R.id.btn_agregar_ciclo).performClick();
        idle();
    }

    /** Presses the button, answers "Sí" and gives the next screen its fix. */
    private void avanzar(int boton) {
        vista(boton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        fix(Constants.ubicacion_lat, Constants.ubicacion_lon, 5);
    }

    private View vista(int id) {
        return current().getView().findViewById(id);
    }

    private String texto(int id) {
        return ((TextView) vista(id)).getText().toString();
    }

    private void elegir(int id, String texto) {
        Spinner s = (Spinner) vista(id);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().contains(texto)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(texto + " no está en la lista");
    }

    private void escribir(int id, String texto) {
        ((EditText) vista(id)).setText(texto);
    }

    private void fecha(int id, int anio, int mes, int dia) {
        vista(id).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(anio, mes, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> filas(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = new DBHelper(app, "db_SICESE", null, 59).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }
}
