/*
 * Captures a harvest estimate for one location (case), stored as one main row, several station
 * summary rows and five detail rows per station. When the view is built, setDefaults starts the
 * GPS listener and resolves the location from the static Constants according to Constants.method.
 * If a row with status "3" already exists for today, it is loaded back into the form through
 * fillFormFromDB. Saving a station runs validateAndSetValues(2), then insertUpdateResumen, which
 * creates the main row if needed, inserts the summary, writes the detail rows and updates the
 * summary with figures read back from them. Closing the record runs validateAndSetValues(1),
 * requires complete summaries, updates the main row, closes the visit and tries to send to the
 * server. The state shared between these steps is MAP_LOCAL, MAP_LOCAL_RESUMEN, MAP_LOCAL_DET_ARR,
 * main_id, resumen_id and secuencial_estacion.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class a31_estimacion_cosecha extends Fragment {

    //Main ID
    long main_id, resumen_id;

    //dar formato a los números
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");

    //dar formato a fechas
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //Funciones generales
    FuncionesGenerales func;
    //Clase necesaria para accesar los datos en la base de datos
    DBHelper dbH;
    LocationManager mlocManager;
    //Valor de precisión
    float accuracy = 10000F;
    boolean hasAccuracy = false;
    //Tablas relacionadas: principal, resumen y detalle
    String bit_table1 = "estimacion_cosecha";
    String bit_table2 = "resumen_estacion_cosecha";
    /**
     * Detail rows carry both foreign keys below: main_table_id points to the main row and
     * main_table_id_2 points to their summary row.
     */
    String bit_table3 = "detalles_estimacion_cosecha";
    //Llaves foráneas hacia la tabla principal y la tabla resumen
    String main_table_id = "estimacion_cosecha_id";
    String main_table_id_2 = "resumen_estacion_cosecha_id";
    /**
     * Passed unchanged to func.cerrarVisita when the whole record is closed in fnSaveRecord.
     */
    int numero_visita = 4;
    /**
     * Station number shown in lbl_secuencial and written to each summary row. It stays null until
     * updateSecuencial sets "1" or a loaded summary supplies its own value. insertUpdateResumen
     * increments it with Integer.valueOf, so it must always hold a whole-number string.
     */
    String secuencial_estacion = null;
    //Declaración de componentes visuales
    TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom, lblInfoGPS, txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7, txtVal8;
    Button btnGlobal;
    WebView wbv;
    EditText edit;
    RelativeLayout RL;
    Spinner cbo;
    static JSONObject jObj;
    String _htmlval;
    Context cntxt;
    //Vista raíz del fragment
    View rootView;
    //Variables necesarias para Guardar///////////////////////
    HashSet<EditText> ET_RESET;
    /**
     * MAP_LOCAL holds the columns of the main row and is also handed to the location listener; the
     * save methods read longitud, latitud, distancia_qr, accuracy and the satellite time from it.
     * MAP_LOCAL_RESUMEN holds the columns of the summary row being saved or loaded.
     */
    Map<String, String> MAP_LOCAL, MAP_LOCAL_DET, MAP_LOCAL_RESUMEN, MAP_LOCAL_1, MAP_LOCAL_2 , MAP_LOCAL_3;
    /**
     * MAP_LOCAL_DET_ARR maps the row keys "1" to "5" to the column maps of the five grid rows.
     * validateGrid fills these maps and insertUpdateDetalle writes them.
     */
    Map<String,Map<String,String>> MAP_LOCAL_ARR , MAP_LOCAL_RESUMEN_ARR, MAP_LOCAL_DET_ARR;




    /**
     * Every map is created before setDefaults runs, because setDefaults passes MAP_LOCAL to the
     * location listener and may fill all the maps from the database. If any step throws, the
     * exception is printed and the method returns null instead of a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            //Se crea la instancia a la vista de interfaz que corresponde
            rootView = inflater.inflate(R.layout.a31_estimacion_cosecha, container, false);
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            // Every query and write in this fragment goes through this helper, opened on the named
            // local database.
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);

            //Creando el MapApp de este layout
            func.createMapApp(String.valueOf(Constants.ubicacion_id));

            ET_RESET = new HashSet<EditText>();
            //Campos que se agregarán a la tabla principal
            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_DET = new HashMap<String, String>();

            //MAP PARA LA TABLA RESUMEN
            MAP_LOCAL_RESUMEN = new HashMap<String, String>();

            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
            MAP_LOCAL_RESUMEN_ARR = new HashMap<String, Map<String, String>>();

            // Seeds MAP_LOCAL_DET_ARR with empty maps for rows "1" to "5". validateGrid and
            // insertUpdateDetalle index those keys directly.
            clearMapDetalles();

            //Actualizando el tab_active a la posición del fragment
            Constants.tab_active = 14;

            //Inicializando los defaults de esta vista
            setDefaults();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Checks the shared preconditions in this order: GPS on, GPS values present, a positive
     * caso_id in Constants.MAP_REG, accuracy reached. It then checks the form fields one by one
     * and copies each accepted value into MAP_LOCAL or MAP_LOCAL_RESUMEN, where the save methods
     * read it. It stops at the first failure, so the maps may be left partly updated. Mode 1
     * checks only the discarded area and the organ size. Modes 2 and 3 run the same extra checks:
     * the station counts, the observation and the grid.
     */
    private boolean validateAndSetValues(int modo) {
        //modo =  1 guardar todo
        //modo =  2 guardar resumen
        //modo =  3 guardar detalle
        boolean result = true;
        String msg = "";
        String val = "";
        EditText edit;

        try {

            if (!Constants.hasGPS) {
                result = false;
                msg = getString(R.string.msg_habilitar_GPS);
                func.alert(msg);
                return result;
            }
            if (!func.hasAllGPSValues()) {
                result = false;
                msg = getString(R.string.msg_esperando_posicion);
                func.alert(msg);
                return result;
            }

            // A missing caso_id clears the location state in Constants and redraws the whole form
            // through setDefaults before the alert, so the user has to pick a location again.
            if (!(Constants.MAP_REG.get("caso_id") != null && Constants.MAP_REG.get("caso_id") != "")) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                result = false;
                msg = getString(R.string.msg_error_no_QR);
                func.alert(msg);
                return result;
            } else if ((Integer.valueOf(Constants.MAP_REG.get("caso_id")) <= 0)) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                result = false;
                msg = getString(R.string.msg_error_no_QR);
                func.alert(msg);
                return result;
            }


            if (!Constants.hasAccuracy) {
                result = false;
                msg = getString(R.string.msg_precision);
                func.alert(msg);
                return result;
            }



            ////VALIDANDO LA CAPTURA
            msg = getString(R.string.msg_valida_31_1);
            // The discarded area must be non-empty and numeric, and must lie between 0 and 1e4
            // (10000). For example, "12.5" passes and "20000" is rejected.
            edit = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            val = edit.getText().toString();
            if (!func.isNotEmpty(val, msg)) {
                edit.requestFocus();
                return false;
            }
            if (!func.isNumeric(val)) {
                func.alert(msg);
                edit.requestFocus();
                return false;
            }
            if (!func.validaRango(Float.valueOf(val),msg, 0f ,1e4f)) {
                func.alert(msg);
                edit.requestFocus();
                return false;
            }
            MAP_LOCAL.put("area_descartada",val);

            ////VALIDANDO LA CAPTURA
            msg = getString(R.string.msg_valida_31_2);
            // The organ-size spinner is checked on its visible text. isValidSelection rejects
            // entries that do not count as a real choice.
            cbo = (Spinner) rootView.findViewById(R.id.cbo_tamano_organos);
            val = cbo.getSelectedItem().toString();
            if (!func.isNotEmpty(val, msg)) {
                cbo.requestFocus();
                return false;
            }
            if (!func.isValidSelection(val, msg)) {
                cbo.requestFocus();
                return false;
            }
            // The text shown is mapped back to its row id in tamano_organos. resetForm does the
            // reverse lookup with getValorPorID when a stored record is loaded.
            MAP_LOCAL.put("tamano_organo_id", dbH.getIDPorValor("tamano_organos", cbo.getSelectedItem().toString()));


            if ( (modo == 2) ||  (modo == 3) ){

                ////VALIDANDO LA CAPTURA
                msg = getString(R.string.msg_valida_31_3);
                // The fields for lodged, unproductive and productive plants follow the same
                // pattern: non-empty, numeric and in range. Each accepted value goes into the
                // summary map under its column name.
                edit = (EditText) rootView.findViewById(R.id.txt_num_acamadas);
                val = edit.getText().toString();
                if (!func.isNotEmpty(val, msg)) {
                    edit.requestFocus();
                    return false;
                }
                if (!func.isNumeric(val)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                // The three plant counts use bounds 0 to 999. The total below has a lower bound
                // of 0.1, so a station with zero plants is rejected.
                if (!func.validaRango(Float.valueOf(val),msg, 0f ,999f)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                MAP_LOCAL_RESUMEN.put("num_plantas_acamadas",val);


                ////VALIDANDO LA CAPTURA
                msg = getString(R.string.msg_valida_31_4);
                edit = (EditText) rootView.findViewById(R.id.txt_num_improductivas);
                val = edit.getText().toString();
                if (!func.isNotEmpty(val, msg)) {
                    edit.requestFocus();
                    return false;
                }
                if (!func.isNumeric(val)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                if (!func.validaRango(Float.valueOf(val),msg, 0f ,999f)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                MAP_LOCAL_RESUMEN.put("num_plantas_improductivas",val);


                ////VALIDANDO LA CAPTURA
                msg = getString(R.string.msg_valida_31_5);
                edit = (EditText) rootView.findViewById(R.id.txt_num_productivas);
                val = edit.getText().toString();
                if (!func.isNotEmpty(val, msg)) {
                    edit.requestFocus();
                    return false;
                }
                if (!func.isNumeric(val)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                if (!func.validaRango(Float.valueOf(val),msg, 0f ,999f)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                MAP_LOCAL_RESUMEN.put("num_plantas_productivas",val);


                ////VALIDANDO LA CAPTURA
                msg = getString(R.string.msg_valida_31_6);
                // The total is normally written by the sum watcher added in resetForm. Here it is
                // only checked for presence and range.
                edit = (EditText) rootView.findViewById(R.id.txt_ptas_totales);
                val = edit.getText().toString();
                if (!func.isNotEmpty(val, msg)) {
                    edit.requestFocus();
                    return false;
                }
                if (!func.isNumeric(val)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                if (!func.validaRango(Float.valueOf(val),msg, 0.1f ,999f)) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                }
                MAP_LOCAL_RESUMEN.put("num_plantas",val);



                edit = (EditText) rootView.findViewById(R.id.txt_observacion);
                // An observation of 1 to 5 trimmed characters is rejected, while an empty one or
                // one of 6 or more characters passes. For example, "ok" fails and "planta" passes.
                if ((edit.getText().toString().trim().length() > 0) && (edit.getText().toString().trim().length() <= 5)) {
                    msg = getString(R.string.msg_valida_14_2);
                    func.alert(msg);
                    return false;
                }
                val = edit.getText().toString().trim();
                // The observation is stored on the main row, not on the station summary.
                MAP_LOCAL.put("observacion", val);


                // validateGrid also copies the grid values into MAP_LOCAL_DET_ARR and derives
                // num_of_totales, so it must run before any detail write.
                if (!validateGrid())  return false;

            }

        } catch (Exception e) {
            // Any exception in the checks, such as a non-numeric caso_id or a spinner with nothing
            // selected, ends here and the method reports failure.
            msg = "Hay un error en las validaciones";
            func.alert(msg);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Adds dates, status, IMEI, case and planting type to MAP_LOCAL. With no main row yet, it
     * inserts one and stores the new id in main_id. Otherwise it merges into MAP_LOCAL the figures
     * that getResumenFromDetalles returns for this main row's summaries, derives plants per
     * hectare and updates the row. When finalizar is true, the status is "2" and the case is
     * updated with 2; otherwise the status is "3", which is the status getValues and
     * fillFormFromDB look for when reloading.
     */
    public boolean insertUpdateMain( boolean finalizar ) {
        String msg = "";

        try {

            // updated gets the current time on every call; created only on the insert, so an update
            // keeps the creation time the row already has.
            MAP_LOCAL.put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd", new Date()).toString());
            MAP_LOCAL.put(Constants.nomFechaHora, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            if (main_id <= 0) MAP_LOCAL.put(Constants.nomCreated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL.put(Constants.nomUpdated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            // The status value decides whether the row is later found again as an open record,
            // since getValues searches for status "3".
            MAP_LOCAL.put(Constants.nomStatus, finalizar?  "2" : "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            //Ligando al caso
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            //Obteniendo el tipo de siembra de este caso
            MAP_LOCAL.put("tipo_siembra_id", String.valueOf(func.getTipoSiembraIdPorCaso(dbH, String.valueOf(Constants.ubicacion_id))));

            // The insert branch returns right after the insert, so the merge of summary figures
            // and the case update only happen on a later call, once main_id is positive.
            if (main_id <= 0) {
                //Insertando main_id
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (main_id <= 0) {
                    msg = getString(R.string.msg_error_insertar);
                    func.alert(msg);
                }
                //Un registro recién insertado no se actualiza
                return true;
            } else {
                //Seleccionar el main para llenar el MAP_RES
                try (Cursor cRes = dbH.getResumenFromDetalles(bit_table2, main_table_id, String.valueOf(main_id))
                ) {
                    // Each column the cursor returns is copied into MAP_LOCAL, replacing any
                    // same-named value taken from the form. If several rows come back, the last
                    // row's values win.
                    if (cRes.moveToFirst()) {
                        //Agrega todos los valores del cursor al MAP
                        do {
                            //Obteniendo los nombresColumna de  la tabla
                            String[] nombresColumnas = cRes.getColumnNames();
                            for (String nombreColo : nombresColumnas) {
                                //Cargando los valores de cada columna en el array
                                MAP_LOCAL.put(nombreColo, cRes.getString(cRes.getColumnIndex(nombreColo)));
                            }
                        } while (cRes.moveToNext());
                    }//if (cRes.moveToFirst()) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Actualizando la cabecera de promedios
            if (MAP_LOCAL.containsKey("prom_plantas")){
                // Converts the per-square-metre average to a per-hectare figure by multiplying by
                // 1e4. For example, prom_plantas "2.5" gives plantas_ha "25000.0".
                MAP_LOCAL.put("plantas_ha", String.valueOf(Float.valueOf(MAP_LOCAL.get("prom_plantas")) * 1e4f));
            }

            //Removiendo el indice
            if (MAP_LOCAL.containsKey("id")){ MAP_LOCAL.remove("id"); }

            // The update targets only the row whose id is main_id. The id column was removed just
            // above, so a value copied from the cursor is not written into it.
            if (!dbH.updateWithMap(bit_table1, "id=" + String.valueOf(main_id), MAP_LOCAL)) {
                msg = getString(R.string.msg_error_actualizar);
                func.alert(msg);
            } else {
                //Actualizar a caso
                if (finalizar){
                    // The case is marked with 2 only when closing and only after the main row was
                    // updated.
                    func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
                }
            }//actualización del main

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Ensures a main row exists, then fills the summary map with dates, status "3", case, GPS
     * values copied from MAP_LOCAL, the main id and the station number. It inserts the summary
     * only when resumen_id is not positive, writes the five detail rows under it, merges the
     * figures read back from those details and updates the summary. On success it resets
     * resumen_id, refreshes the station table, clears the grid and advances the station number.
     * The finalizar argument is not read.
     */
    public void insertUpdateResumen( boolean finalizar ) {
        String msg = "";
        try {

            //Insertar el Main
            if (func.puedeInsertar(dbH, bit_table1, (int) main_id)) {
                // When puedeInsertar allows it for main_id, this inserts the main row if it is
                // missing. The summary below needs a positive main_id to point to.
                insertUpdateMain(false);
            }

            MAP_LOCAL_RESUMEN.put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd", new Date()).toString());
            MAP_LOCAL_RESUMEN.put(Constants.nomFechaHora, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_RESUMEN.put(Constants.nomCreated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_RESUMEN.put(Constants.nomUpdated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_RESUMEN.put(Constants.nomStatus, "3");
            MAP_LOCAL_RESUMEN.put(Constants.nomIMEI, func.getIMEI());
            //Ligando al caso
            MAP_LOCAL_RESUMEN.put("caso_id", String.valueOf(Constants.ubicacion_id));
            //Geo-Posicion
            //Asignando las variables GPS principales
            GPSPrincipalAResumen();
            // main_id must already be set here; otherwise the summary would point to a
            // non-positive id.
            MAP_LOCAL_RESUMEN.put(main_table_id, String.valueOf(main_id));

            MAP_LOCAL_RESUMEN.put("secuencial", secuencial_estacion);

            //Insertando el resumen
            if (resumen_id <= 0) {
                // When resumen_id is already positive, for example after fillFormFromDB loaded the
                // last station, no new row is inserted and the update further down rewrites that
                // existing summary.
                resumen_id = func.insertFromMap(dbH, bit_table2, MAP_LOCAL_RESUMEN);
                // A failed insert stops the save, so no detail row is written without its summary.
                if (resumen_id <= 0) {
                    func.alert(getString(R.string.msg_error_insertar));
                    return;
                }
            }

            //Preparando el DETALLE
            if (!insertUpdateDetalle()) {
                func.alert(getString(R.string.msg_error_insertar));
                return;
            }

            //Seleccionar el detalle para llenar el MAP_DET
            try (Cursor cRes = dbH.getResumenFromDetalles(bit_table3, main_table_id_2, String.valueOf(resumen_id))
            ) {
                // The columns that getResumenFromDetalles returns for this summary's detail rows
                // are copied into MAP_LOCAL_RESUMEN, replacing same-named entries, and the update
                // below stores them. updateWebViews later shows prom_or_frutales and
                // prom_organos_semilla from this table.
                if (cRes.moveToFirst()) {
                    //Agrega todos los valores del cursor al MAP
                    do {
                        //Obteniendo los nombresColumna de  la tabla
                        String[] nombresColumnas = cRes.getColumnNames();
                        for (String nombreColo : nombresColumnas) {
                            //Cargando los valores de cada columna en el array
                            MAP_LOCAL_RESUMEN.put(nombreColo, cRes.getString(cRes.getColumnIndex(nombreColo)));
                        }
                    } while (cRes.moveToNext());
                }//if (cRes.moveToFirst()) {

            } catch (Exception e) {
                e.printStackTrace();
            }

            //Removiendo el indice
            if (MAP_LOCAL_RESUMEN.containsKey("id")){ MAP_LOCAL_RESUMEN.remove("id"); }

            // A failed update alerts and stops, so the grid is not cleared as if it were saved.
            if (!dbH.updateWithMap(bit_table2, "id=" + String.valueOf(resumen_id), MAP_LOCAL_RESUMEN)) {
                msg = getString(R.string.msg_error_actualizar);
                func.alert(msg);
                return;
            }
            // The success alert is shown only after the summary update succeeded.
            msg = getString(R.string.msg_actualizado);
            func.alert(msg);

            //Despues de guardar un resumen
            resumen_id = 0;
            updateWebViews();

            //Limpiando el grid
            clearEditText();

            //Actualizando el secuencial y presentando el siguiente
            secuencial_estacion = String.valueOf( Integer.valueOf(secuencial_estacion)+1 );
            // The next station number is shown on the label. For example, after station "3" is
            // saved the label reads "4". A non-numeric value would throw on the line above, after
            // the data was already saved, and the catch below would absorb it.
            updateSecuencial();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the five detail rows. A row whose map already has a positive id is updated. A row
     * with no id is inserted. A row whose id is present but not positive is skipped. Returns false
     * when a row is not written.
     */
    public boolean insertUpdateDetalle( ) {

        try {

            // Rows "1" to "5" must all be present in MAP_LOCAL_DET_ARR. clearMapDetalles creates
            // them, while fillFormWithResumenId replaces the map with whatever secuencial keys the
            // stored rows carry. A missing key throws, and the catch returns false.
            for (int i=1; i<=5; ++i){
                String pt = String.valueOf(i);

                //Se prepara la geo-posición
                MAP_LOCAL_DET_ARR.get(pt).put("longitud", MAP_LOCAL.get("longitud"));
                // Each detail row takes the same GPS values as the main map, so all five rows of a
                // station share one position.
                MAP_LOCAL_DET_ARR.get(pt).put("latitud", MAP_LOCAL.get("latitud"));
                MAP_LOCAL_DET_ARR.get(pt).put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
                MAP_LOCAL_DET_ARR.get(pt).put("accuracy", MAP_LOCAL.get("accuracy"));
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));

                // created is rewritten on every call, including the update of an already stored
                // row.
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd", new Date()).toString());
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomFechaHora, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomCreated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomUpdated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                // Detail rows are written with status "3", the same open status the loaders filter
                // on.
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomStatus, "3");
                MAP_LOCAL_DET_ARR.get(pt).put(Constants.nomIMEI, func.getIMEI());
                //Ligando al caso
                MAP_LOCAL_DET_ARR.get(pt).put("caso_id", String.valueOf(Constants.ubicacion_id));
                //Posición
                MAP_LOCAL_DET_ARR.get(pt).put("secuencial", pt);
                //Ligando al padre
                MAP_LOCAL_DET_ARR.get(pt).put(main_table_id, String.valueOf(main_id));
                // resumen_id must be positive at this point. insertUpdateResumen stops before
                // reaching here if the summary insert failed.
                MAP_LOCAL_DET_ARR.get(pt).put(main_table_id_2, String.valueOf(resumen_id));

                // Only maps loaded from the database carry an id. Maps created by clearMapDetalles
                // have none, so after the grid is cleared every row is inserted again as a new
                // row.
                String id_fila = MAP_LOCAL_DET_ARR.get(String.valueOf(i)).get("id");

                if (id_fila != null) {
                    if (Integer.valueOf(id_fila)>0){
                        if (!dbH.updateWithMap(bit_table3, "id=" + id_fila, MAP_LOCAL_DET_ARR.get(pt))) return false;
                    }
                } else {
                    // insertFromMap is expected to return the new row id, and a non-positive
                    // result counts as a failed insert.
                    if (func.insertFromMap(dbH, bit_table3, MAP_LOCAL_DET_ARR.get(pt)) <= 0) return false;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Validates in mode 3, asks puedeInsertar about the detail table for resumen_id, then writes
     * the five rows. The result of insertUpdateDetalle is not checked here.
     */
    public void fnSavePoint(View V) {

        try {

            //Se valida el formulario
            if (!validateAndSetValues(3)) {
                return;
            }

            //revisar si el registro puede insertarse aún
            if (!func.puedeInsertar(dbH, bit_table3, (int) resumen_id)) {
                return;
            }

            insertUpdateDetalle();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler of the save-station button. It validates in mode 2, asks puedeInsertar whether
     * another summary may be added to main_id, saves the station and marks the case with 3. When
     * hasFullRecords reports the required summaries present, it hides the station inputs.
     */
    public void fnSaveResumen(View V) {
        try {

            //Se valida el formulario
            if (!validateAndSetValues(2)) {
                return;
            }

            //revisar si el registro puede insertarse aún
            if (!func.puedeInsertar(dbH, bit_table2, (int) main_id)) {
                return;
            }

            //Realizar la inserción !!
            insertUpdateResumen( true );

            // actualizando el caso para indicar que ya esta trabajado
            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);

            //Revisar si el main ya tiene todos los resumenes capturados
            if (func.hasFullRecords(dbH, bit_table2, (int) main_id, false)){
                // Hiding the station block removes its inputs from the layout (GONE), so no
                // further station can be entered until resetForm shows it again.
                showDivEstacion(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE removes the block from the layout entirely instead of leaving blank space.
     */
    public void showDivEstacion(boolean val){
        LinearLayout div = (LinearLayout) rootView.findViewById(R.id.div_datos_estacion);
        if (val){
            div.setVisibility(View.VISIBLE);
        } else {
            div.setVisibility(View.GONE);
        }

    }



    /**
     * Handler of the save-record button. Validation mode 1 checks only the discarded area and
     * organ size, and hasFullRecords must pass before the confirmation dialog appears. On "yes",
     * it updates the main row with finalizar=true, closes the visit, marks the case with 2, then
     * attempts the upload. Both outcomes of the upload end in finished().
     */
    public void fnSaveRecord(View V) {
        try {

            //Se valida el formulario en set todos los valores
            if (!validateAndSetValues(1)) {
                return;
            }

            //revisar si se puede cerrar el registro
            if (!func.hasFullRecords(dbH, bit_table2, (int) main_id) ) {
                return;
            }

            new AlertDialog.Builder(cntxt)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(R.string.msg_guardando))
                    .setMessage(getString(R.string.msg_seguro_guardar))
                    .setNegativeButton(getString(R.string.lbl_no), null)
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        // This runs later on the UI thread, after fnSaveRecord has already
                        // returned, so its failures are not seen by the try block around the
                        // builder.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // cerrando la visita
                            insertUpdateMain(true);

                            //Cerrar la visita
                            if (!func.cerrarVisita(numero_visita)) {
                                // If closing the visit fails, the case update and the upload are
                                // skipped, but the main row has already been rewritten with status
                                // "2".
                                func.alert(getString(R.string.msg_error_actualizar));
                                return;
                            }

                            // actualizando el caso
                            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);

                            if (func.sendToServer()) {
                                func.alert(getString(R.string.msg_insertado_linea));
                                // The case is marked with 1 only after a successful upload. A
                                // failed upload leaves it at 2.
                                func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 1);
                                finished();
                            } else {
                                func.alert(getString(R.string.msg_error_no_linea));
                                // The form is reset and the user is sent to the selection screen
                                // even when the upload failed; the data remains in the local
                                // tables.
                                finished();

                            }//if ( sendToServer() )///////////////////////////////

                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the form state for an existing main row: the main columns into MAP_LOCAL, then each
     * status "3" summary of that row into MAP_LOCAL_RESUMEN. It then refreshes the station table
     * and shows the last summary read, with its details, in the inputs. getValues calls it once
     * main_id has been set.
     */
    private void fillFormFromDB() {

        try {

            try (Cursor cRes = dbH.getWithId(bit_table1, String.valueOf(main_id)
            )) {
                if (cRes.moveToFirst()) {
                    //Iniciaizando el map
                    func.initializeMapFromTable( bit_table1, MAP_LOCAL);

                    // Only keys placed by initializeMapFromTable are filled, so cursor columns the
                    // map does not hold are ignored. Putting a value under an existing key is not
                    // a structural change, so the iteration stays valid.
                    for (String col : MAP_LOCAL.keySet()) {
                        if (cRes.getColumnIndex(col) >= 0) {
                            MAP_LOCAL.put(col, cRes.getString(cRes.getColumnIndex(col)));
                        }
                    }

                }// //if (cRes.moveToFirst()) {
            } catch (Exception e) {
                e.printStackTrace();
            }


            //Ahora se cargan los datos del RESUMEN
            try (Cursor cRes = dbH.getAllDetallesWithMainId(bit_table2, String.valueOf(main_id), main_table_id, "3")) {

                func.initializeMapFromTable( bit_table2, MAP_LOCAL_RESUMEN);
                // j numbers the summaries in cursor order, starting at 1.
                int j = 1;
                if (cRes.moveToFirst()) {
                    //Agrega todos los valores del cursor al MAP
                    do {
                        //Obteniendo los nombres de  la tabla
                        String[] nombresColumnas = cRes.getColumnNames();
                        for (String nombreColo : nombresColumnas) {
                            //Entonces se cargan al HashMap esos valores
                            MAP_LOCAL_RESUMEN.put(nombreColo, cRes.getString(cRes.getColumnIndex(nombreColo)));
                        }

                        //Ahora se agrega el HashMap al ArrayMap
                        MAP_LOCAL_RESUMEN_ARR.put(String.valueOf(j), MAP_LOCAL_RESUMEN);

                        //Carga el indice del resumen
                        if (MAP_LOCAL_RESUMEN.containsKey("id")){
                            // After the loop, resumen_id holds the id of the last row the cursor
                            // returned. Because insertUpdateResumen inserts only when resumen_id
                            // is not positive, the next station save updates that summary instead
                            // of adding one. With no summary rows, resumen_id keeps its previous
                            // value.
                            resumen_id = Long.valueOf(MAP_LOCAL_RESUMEN.get("id"));
                        }

                        //Incrementar contador de resumenes
                        j++;

                    } while (cRes.moveToNext());
                }//if (cRes.moveToFirst()) {


            } catch (Exception e) {
                e.printStackTrace();
            }

            //Actualizar los webview
            updateWebViews();

            //Se presentan los valores del último resumen
            fillFormWithResumenId(String.valueOf(resumen_id));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The resumen_id parameter hides the field of the same name. This method reads it and never
     * changes the field. It fills the four count inputs and the station number from the summary
     * row. It then loads that summary's detail rows keyed by their secuencial, makes them the new
     * MAP_LOCAL_DET_ARR (ids included, so later saves update those rows) and writes each value
     * into its grid cell.
     */
    private void fillFormWithResumenId(String resumen_id) {

        try {

            //Obteniendo el ResumenId de la tabla resumen
            try (Cursor cRes = dbH.getWithId(bit_table2, resumen_id)) {

                Map<String, String> map  = new HashMap<>();

                //Iniciaizando el map
                func.initializeMapFromTable( bit_table2, map);

                if (cRes.moveToFirst()) {
                    //Agrega todos los valores del cursor al MAP
                    do {
                        //Obteniendo los nombresColumna de  la tabla
                        String[] nombresColumnas = cRes.getColumnNames();
                        for (String nombreColo : nombresColumnas) {
                            //Cargando los valores de cada columna en el array
                            map.put(nombreColo, cRes.getString(cRes.getColumnIndex(nombreColo)));
                        }
                    } while (cRes.moveToNext());
                }//if (cRes.moveToFirst()) {

                //Colocando en el top
                ((EditText) rootView.findViewById(R.id.txt_num_acamadas)).setText(map.get("num_plantas_acamadas"));
                ((EditText) rootView.findViewById(R.id.txt_num_improductivas)).setText(map.get("num_plantas_improductivas"));
                ((EditText) rootView.findViewById(R.id.txt_num_productivas)).setText(map.get("num_plantas_productivas"));
                ((EditText) rootView.findViewById(R.id.txt_ptas_totales)).setText(map.get("num_plantas"));

                //Actualizar el secuencial
                secuencial_estacion = map.get("secuencial");
                // The station label now shows the number of the loaded summary, not the next free
                // one.
                updateSecuencial();

                //Ahora se cargan los datos del DETALLE
                try (Cursor cDet = dbH.getAllDetallesWithMainId(bit_table3, String.valueOf(resumen_id), main_table_id_2, "3")) {
                    // Keyed by the secuencial column, which insertUpdateDetalle writes as "1" to
                    // "5", so the keys match the grid rows.
                    Map<String, Map<String, String>> map_det = new HashMap<>();
                    if (cDet.moveToFirst()) {
                        //Agrega todos los valores del cursor al MAP
                        do {
                            Map<String, String> map_d  = new HashMap<>();
                            //Iniciaizando el map
                            func.initializeMapFromTable( bit_table3, map_d);

                            //Obteniendo los nombres de  la tabla
                            String[] nombresColumnas = cDet.getColumnNames();
                            for (String nombreColo : nombresColumnas) {
                                //Cargando los valores de cada columna en el array
                                map_d.put(nombreColo, cDet.getString(cDet.getColumnIndex(nombreColo)));
                            }
                            //Guardando el mapDetalle
                            map_det.put(cDet.getString(cDet.getColumnIndex("secuencial")), map_d);


                        } while (cDet.moveToNext());

                        // The loaded rows replace the defaults right after this call. Their id
                        // entries make insertUpdateDetalle update the stored rows rather than
                        // insert copies.
                        clearMapDetalles();
                        //Asignando detalle a global
                        MAP_LOCAL_DET_ARR = map_det;

                        //Colocando en el grid
                        int[] rowsNames = { R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };
                        for ( int ii=0; ii < rowsNames.length; ii++ ) {
                            TableRow TR = (TableRow) rootView.findViewById( rowsNames[ii] );
                            for(int i = 0; i < TR.getChildCount(); ++i) {
                                if(TR.getChildAt(i) instanceof EditText) {
                                    EditText txt = (EditText)TR.getChildAt(i);
                                    String resourceFieldName = getResources().getResourceName( txt.getId() );
                                    String pt = String.valueOf(ii+1);
                                    // Field names come from the view ids. For example, an id named
                                    // "<package>:id/txt_pt2_num_nudos" in row 2 becomes
                                    // "num_nudos", which is also the column name. Every grid
                                    // EditText id must follow the pattern txt_pt<row>_<column>.
                                    String fieldName = resourceFieldName.replace( cntxt.getPackageName()+":id/txt_pt" + pt +"_", "");
                                    // If no stored row has this row's secuencial, map_det.get(pt)
                                    // is null. The exception then stops the filling of the
                                    // remaining cells and ends in the outer catch.
                                    txt.setText( map_det.get(pt).get(fieldName) );
                                }
                            }
                        }

                    }//if (cDet.moveToFirst()) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns both save buttons (station and whole record) on or off together. resetForm calls it
     * with false.
     */
    public void habilitar(boolean val) {

        try {
            Button btn = (Button) rootView.findViewById(R.id.btnGuardarEstacion);
            btn.setClickable(val);
            btn.setEnabled(val);
            btn = (Button) rootView.findViewById(R.id.btnGlobal);
            btn.setClickable(val);
            btn.setEnabled(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreateView, from validateAndSetValues when the case is missing, and from
     * finished, so it must be safe to run again on the same view. It creates a fresh location
     * manager and listener in Constants, shows or hides the sections, resets the form, resolves
     * the location and loads any open record. It then fills the header, attaches the button
     * listeners and shows the station number. resetForm(false) runs before getValues so that a
     * loaded record's resetForm(true) is applied last.
     */
    public void setDefaults() {
        try {

            //Componentes de interfaz
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);
            Constants.mlocManager = null;
            //Estableciendo el servicio para obtener la posición del usuario
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            //Iniciando el listener
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
            // A minimum time and distance of 0 ask for every fix the GPS provider delivers. The
            // listener updates the coordinate labels passed to it.
            Constants.mlocManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);

            //Modificando la bandera hasGPS
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

            //Se para a obtener la ubicación
            checkUbicacion();

            // Limpiando los componentes con algunos valores seteados
            resetForm(false);

            //Obtener los valores segun sea el caso
            getValues();

            //Actualizar datos en el top layout
            setTopInfo();

            //Listeners
            setButtonListeners();

            //Actualizando el secuencial de la medida
            updateSecuencial();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the current location according to Constants.method. With 0, the location is
     * cleared. With 1 or 3, it is read from the local ubicaciones table by ubicacion_id. With 2,
     * it is parsed from the raw QR text. When a positive location results, it looks for an open
     * record for today and, if one exists, loads it into the form.
     */
    public void getValues() {
        Cursor c;
        try {
            switch ( Constants.method ) {
                case 0: //Menu
                    //Limpiar caso
                    Constants.ubicacion_id = -1;
                    break;
                case 1: //QR Leído
                case 3: //Seleccionar ubicación
                    //Leyendo la información disponible
                    c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    // No matching location leaves the previous Constants values in place and only
                    // shows an alert.
                    if (c.moveToFirst()) {
                        Constants.ubic_finca_name = c.getString(c.getColumnIndex("field_name"));
                        Constants.ubic_lote_name = c.getString(c.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha = c.getString(c.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name = c.getString(c.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name = c.getString(c.getColumnIndex("productor"));
                        Constants.ubic_caso_id = c.getInt(c.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id = c.getInt(c.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id = c.getInt(c.getColumnIndex("field_id"));
                        Constants.ubicacion_lat = c.getFloat(c.getColumnIndex("latitud"));
                        Constants.ubicacion_lon = c.getFloat(c.getColumnIndex("longitud"));
                    } else {
                        String msg = getString(R.string.edo_no_ubicacion);
                        func.alert(msg);
                    }
                    c.close();
                    break;
                case 2://QR Rápido
                    //Separar los valores del QR
                    if (Constants.qrRawText.compareTo("") != 0) {
                        // The QR text is split on "&". Parts 0 to 3 must be integers and parts 9
                        // and 10 floats, and part 7 is not read. A text with fewer than eleven
                        // parts or a malformed number throws, which the catch below absorbs,
                        // leaving Constants partly updated.
                        String[] parts = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(parts[0]);
                        Constants.ubic_caso_id = Integer.valueOf(parts[1]);
                        Constants.ubic_lote_id = Integer.valueOf(parts[2]);
                        Constants.ubic_finca_id = Integer.valueOf(parts[3]);
                        Constants.ubic_finca_name = parts[4];
                        Constants.ubic_lote_name = parts[5];
                        Constants.ubic_caso_name = parts[6];
                        Constants.ubic_productor_name = parts[8];
                        Constants.ubicacion_lat = Float.valueOf(parts[9]);
                        Constants.ubicacion_lon = Float.valueOf(parts[10]);
                    }
                    break;
            }

            if (Constants.ubicacion_id > 0){
                //Verificar que un registro de este día no exista ya en la aplicación para cargar ese
                int temp_id = func.checkIfExistsOnTable( dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3" );
                // A positive id means a matching row with status "3" was found for this location
                // and day. It is reopened instead of starting a new record; -1 in MAP_APP_IDS
                // marks a record still to be created.
                if (temp_id > 0){
                    //seleccionando el id del registro anterior para cargarlo
                    Constants.MAP_APP_IDS.put(bit_table1, temp_id);
                    main_id = temp_id;
                    //Cargando el registro existente
                    fillFormFromDB();
                    // Runs after fillFormFromDB so the discarded area, organ size and observation
                    // are taken from MAP_LOCAL. Passing true also keeps the grid values that
                    // fillFormWithResumenId placed.
                    resetForm(true);
                } else {
                    //Si no hay un registro en el mismo día se marca para crearlo
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no positive location, hides the GPS, information, capture and button sections and shows
     * the missing-location message. Otherwise it shows them and clears the message.
     */
    private void checkUbicacion() {
        int visible = View.VISIBLE;
        String msg = "";

        try {

            if (Constants.ubicacion_id <= 0) {
                visible = View.GONE;
                msg = getString(R.string.edo_no_ubicacion);

            } else {
                visible = View.VISIBLE;
            }

            LinearLayout div_GPS = (LinearLayout) rootView.findViewById(R.id.divGPS);
            div_GPS.setVisibility(visible);
            LinearLayout div_divInfoGral = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            div_divInfoGral.setVisibility(visible);
            LinearLayout div_divCaptura = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            div_divCaptura.setVisibility(visible);
            LinearLayout div_divBotones = (LinearLayout) rootView.findViewById(R.id.divBotones);
            div_divBotones.setVisibility(visible);
            TextView tv = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            tv.setText(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header labels from the location values in Constants and stores the case id in
     * Constants.MAP_REG, where validateAndSetValues checks it. Returns true only when the labels
     * were filled.
     */
    private boolean setTopInfo() {
        String val = "", msg = "";
        boolean bVal = false;
        try {

            // A latitude or longitude of exactly 0 counts as missing. The exception jumps to the
            // catch, so neither the labels nor MAP_REG are touched and the method returns false.
            if ((Constants.ubicacion_lat == 0) || (Constants.ubicacion_lon == 0)) {
                msg = getString(R.string.msg_error_no_QRPosicion);
                func.alert(msg);
                throw new EmptyStackException();
            }

            if (Constants.ubicacion_id > 0) {

                //Almacenando el caso_id
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));

                //Inicializando
                txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
                txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
                txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
                txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);
                txtVal5 = (TextView) rootView.findViewById(R.id.txtVal5);
                txtVal6 = (TextView) rootView.findViewById(R.id.txtVal6);
                txtVal7 = (TextView) rootView.findViewById(R.id.txtVal7);

                txtVal1.setText(Constants.ubic_caso_name);
                txtVal2.setText(Constants.ubic_caso_fecha);
                txtVal3.setText(Constants.ubic_productor_name);
                txtVal4.setText(Constants.ubic_finca_name);
                txtVal5.setText(Constants.ubic_lote_name);
                // Coordinates are shown as "( lon, lat )" rounded to five decimals. For example, a
                // longitude of -99.1234567 is shown as -99.12346.
                val = "( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )";
                txtVal6.setText(val);
                bVal = true;
            } else {
                //Reinicio
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                // Storing "-1" makes the next validation reject the save, because caso_id must be
                // positive.
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                Constants.method = 0;
                bVal = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bVal;
    }

    /**
     * With loadData false, it marks the main row as new and puts default values in the discarded
     * area, observation and grid. With true, it takes the discarded area, organ size and
     * observation from MAP_LOCAL and leaves the grid untouched. In both cases it shows the station
     * block, refills the organ combo, adds the sum watcher to the three count fields and disables
     * both save buttons. Each call adds another watcher to those fields.
     */
    private void resetForm(boolean loadData) {
        String val = "";
        try {

            showDivEstacion(true);

            if ( !loadData ) { Constants.MAP_APP_IDS.put(bit_table1, -1); }

            //Área descartada
            EditText edit = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            // In debug mode a random number is filled in instead of "0".
            edit.setText(   (Constants.debug) ? String.valueOf(func.randomNumber()) : "0"  );
            if (loadData) { edit.setText( MAP_LOCAL.get("area_descartada") ); }


            //////Combos de CAPTURA, inicializar los cbos
            //Tamaño de organos
            final Spinner cbo1 = (Spinner) rootView.findViewById(R.id.cbo_tamano_organos);
            func.fillComboFromTable(dbH, "tamano_organos", cbo1, true);
            if (loadData) {
                ArrayAdapter spinnerAdapter = (ArrayAdapter)cbo1.getAdapter();
                val = dbH.getValorPorID("tamano_organos", MAP_LOCAL.get("tamano_organo_id"));
                // The stored id is turned back into its display text, and the spinner is set to
                // that text's position without firing its selection listener.
                cbo1.setSelection( spinnerAdapter.getPosition(val) , false);
            }

            //Observación
            EditText edit_observacion = (EditText) rootView.findViewById(R.id.txt_observacion);
            edit_observacion.setText(null);
            if (loadData) { edit_observacion.setText( MAP_LOCAL.get("observacion") ); }

            //WebView de la tabla de resúmen de estaciones
            WebView wbv = (WebView) rootView.findViewById(R.id.wbv_estaciones);

            //Un listener para calcular el número de plantas totales
            TextWatcher watch = new TextWatcher() {
                // Recomputes the station total on every change in a count field. All four fields
                // must hold numbers, even though the total's old value is discarded. For example,
                // 3 lodged, 2 unproductive and 10 productive write "13" into the total.
                EditText eta, eti, etp, ett;
                String v1, v2, v3, v4;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing a field leaves the previous total in place, because empty text is
                    // ignored.
                    if (s.toString().trim().compareTo("") != 0){

                        eta = (EditText) rootView.findViewById(R.id.txt_num_acamadas);
                        eti = (EditText) rootView.findViewById(R.id.txt_num_improductivas);
                        etp = (EditText) rootView.findViewById(R.id.txt_num_productivas);
                        ett = (EditText) rootView.findViewById(R.id.txt_ptas_totales);

                        v1 = eta.getText().toString();
                        v2 = eti.getText().toString();
                        v3 = etp.getText().toString();
                        v4 = ett.getText().toString();

                        if ( (v1.trim().compareTo("") == 0) ){ return; }
                        if ( (v2.trim().compareTo("") == 0) ){ return; }
                        if ( (v3.trim().compareTo("") == 0) ){ return; }
                        if ( (v4.trim().compareTo("") == 0) ){ return; }

                        if (!func.isNumeric(v1)) return ;
                        if (!func.isNumeric(v2)) return ;
                        if (!func.isNumeric(v3)) return ;
                        if (!func.isNumeric(v4)) return ;

                        // The counts are parsed as integers, so the sum is whole. A decimal count
                        // would make Integer.valueOf throw inside the listener.
                        v4 = String.valueOf(  Integer.valueOf(v1)+ Integer.valueOf(v2)+ Integer.valueOf(v3)  );
                        ett.setText(v4);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            ((EditText) rootView.findViewById(R.id.txt_num_acamadas)).addTextChangedListener(watch);
            ((EditText) rootView.findViewById(R.id.txt_num_improductivas)).addTextChangedListener(watch);
            ((EditText) rootView.findViewById(R.id.txt_num_productivas)).addTextChangedListener(watch);


            //Limpiar el grid
            if ( !loadData ){
                //Se borra el grid
                clearEditText();
            }

            //Deshabilitar los botones de guardar
            habilitar( false );



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the two save buttons. The same long-click listener goes on the five row labels, each
     * carrying its row number as its tag.
     */
    public void setButtonListeners() {

        Button btnEstacion = (Button) rootView.findViewById(R.id.btnGuardarEstacion);
        btnEstacion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnSaveResumen(v);
            }
        });

        Button btnRegistro = (Button) rootView.findViewById(R.id.btnGlobal);
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnSaveRecord(v);
            }
        });


        //Cada uno de los labels recibe el long-click

        TextView.OnLongClickListener longClickRowLabel = new TextView.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The tag string is turned into the id name "pt_row_<tag>". A label without a tag
                // would fail on toString.
                return fnEnableRow(v.getTag().toString());
            }
        };

        //Label Row inicial
        ((TextView) rootView.findViewById(R.id.lbl_row_1)).setOnLongClickListener(longClickRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_2)).setOnLongClickListener(longClickRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_3)).setOnLongClickListener(longClickRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_4)).setOnLongClickListener(longClickRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_5)).setOnLongClickListener(longClickRowLabel);
    }

    /**
     * Looks at the first EditText in the row to pick the dialog texts, to enable or to disable. On
     * "yes", each EditText is flipped on its own state: an enabled one is emptied, given the empty
     * hint and disabled, and a disabled one gets "0" and is enabled. validateGrid skips disabled
     * cells, so a disabled row is neither checked nor copied into the detail map. Returns true so
     * the long-click counts as handled.
     */
    private boolean fnEnableRow(final String num_row) {
        // pregunta si se habilita o deshabilita el renglón
        try {

            boolean enabled_row = false;
            int textoMenu = 0, textoComentario = 0;

            //Revisar si el componente esta habilitado
            int resID = getResources().getIdentifier("pt_row_"+num_row , "id", cntxt.getPackageName());
            // The row is found by the id name "pt_row_<n>" built from the label tag.
            TableRow TR = (TableRow) rootView.findViewById( resID );

            //El primer EditText del renglón define si se habilita o deshabilita TODO el renglón
            for(int i = 0; i < TR.getChildCount(); ++i) {
                if(TR.getChildAt(i) instanceof EditText) {
                    enabled_row = ((EditText)TR.getChildAt(i)).isEnabled();
                    break;
                }
            }

            //Definiendo algunos textos
            textoMenu = R.string.msg_activando;
            textoComentario = R.string.msg_seguro_activar;
            if (enabled_row){
                textoMenu = R.string.msg_desactivando;
                textoComentario = R.string.msg_seguro_desactivar;
            }


            new AlertDialog.Builder(cntxt)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(textoMenu))
                    .setMessage(getString(textoComentario))
                    .setNegativeButton(getString(R.string.lbl_no), null)
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        // The row is looked up again inside the dialog callback, and only TR2 is
                        // used there.
                        public void onClick(DialogInterface dialog, int whichButton) {

                            //Revisar si el componente esta habilitado
                            int resID = getResources().getIdentifier("pt_row_"+num_row , "id", cntxt.getPackageName());
                            TableRow TR2 = (TableRow) rootView.findViewById( resID );

                            //----------Recorriendo los EditTexts para habilitar o deshabilitar---------------//
                            for(int i = 0; i < TR2.getChildCount(); ++i) {
                                if(TR2.getChildAt(i) instanceof EditText) {
                                    EditText child = (EditText)TR2.getChildAt(i);
                                    if (child.isEnabled() ){
                                        child.setText(null);
                                        child.setHint(R.string.lbl_hint_txt_vacio);
                                        child.setEnabled(false);
                                        child.setClickable(false);
                                    }else {
                                        child.setText("0");
                                        child.setEnabled(true);
                                        child.setClickable(true);
                                    }
                                }
                            }
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows the stored summaries of the current main row in the station table, newest id first,
     * with the two averages rounded to two decimals. It also refreshes the station label.
     */
    public void updateWebViews() {
        try {
            //Actualizando el webView de estaciones
            try (Cursor cRes = dbH.SelectFromTabla(bit_table2,
                    "id, secuencial as '#', num_plantas as plantas, " +
                        "ROUND(prom_or_frutales,2) as 'ORG. FRUT.', ROUND(prom_organos_semilla,2) as 'SEMILLA/OF'  " ,
                    " AND status > 0 AND "+main_table_id+" =  "+String.valueOf(main_id),"ID DESC")
            ) {

                //Asignando el webview ( tabla funcional )
                WebView wbv = (WebView) rootView.findViewById(R.id.wbv_estaciones);
                // getGridHTMLFromCursor turns the cursor into an HTML table and setHTMLValue loads
                // it into the web view. The cursor is closed when the try block ends.
                func.setHTMLValue( wbv , func.getGridHTMLFromCursor(cRes, bit_table2 ));

                //Actualizando el secuencial
                updateSecuencial();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void updateSecuencial( ){
        // Starts the station count at "1" when nothing has set it yet.
        if (secuencial_estacion == null){
            secuencial_estacion = "1";
        }
        TextView tv = (TextView) rootView.findViewById(R.id.lbl_secuencial);
        tv.setText( secuencial_estacion );
    }

    private void GPSPrincipalADetalle() {
        for (int i=1; i<=5; ++i){
            //Se prepara la geo-posición
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("longitud", MAP_LOCAL.get("longitud"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("latitud", MAP_LOCAL.get("latitud"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("accuracy", MAP_LOCAL.get("accuracy"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd", new Date()).toString());
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomFechaHora, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomCreated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomUpdated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomStatus, "1");
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomIMEI, func.getIMEI());
            //Ligando al caso
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("caso_id", String.valueOf(Constants.ubicacion_id));
        }
    }

    /**
     * Copies the position fields from MAP_LOCAL, the map the location listener received in
     * setDefaults. Keys missing there become null in the summary map.
     */
    private void GPSPrincipalAResumen() {
        //Se prepara la geo-posición
        MAP_LOCAL_RESUMEN.put("longitud", MAP_LOCAL.get("longitud"));
        MAP_LOCAL_RESUMEN.put("latitud", MAP_LOCAL.get("latitud"));
        MAP_LOCAL_RESUMEN.put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
        MAP_LOCAL_RESUMEN.put("accuracy", MAP_LOCAL.get("accuracy"));
        MAP_LOCAL_RESUMEN.put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
    }

    /**
     * Puts "0" (a random number in debug mode) in every grid cell and in the four count fields,
     * and moves focus to the first count.
     */
    private void clearEditText() {

        try {

            //Limpiando el grid de captura
            int[] rowsNames = { R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };

            for ( int ii=0; ii<rowsNames.length; ii++ ) {
                TableRow TR = (TableRow) rootView.findViewById( rowsNames[ii] );
                for(int i = 0; i < TR.getChildCount(); ++i) {
                    if(TR.getChildAt(i) instanceof EditText) {
                        EditText txt = (EditText)TR.getChildAt(i);
                        txt.setText((Constants.debug)? String.valueOf(func.randomNumber()) : "0");
                    }
                }
            }

            //Limpiando los otros
            EditText edit;
            // Setting the counts fires the sum watcher, so the total is recomputed along the way.
            // The last of these lines sets it to "0" anyway.
            edit = (EditText) rootView.findViewById(R.id.txt_num_acamadas);
            edit.setText(   (Constants.debug) ? String.valueOf(func.randomNumber()) : "0"  );
            edit.requestFocus();
            edit = (EditText) rootView.findViewById(R.id.txt_num_improductivas);
            edit.setText(   (Constants.debug) ? String.valueOf(func.randomNumber()) : "0"  );
            edit = (EditText) rootView.findViewById(R.id.txt_num_productivas);
            edit.setText(   (Constants.debug) ? String.valueOf(func.randomNumber()) : "0"  );
            edit = (EditText) rootView.findViewById(R.id.txt_ptas_totales);
            edit.setText(   (Constants.debug) ? String.valueOf(func.randomNumber()) : "0"  );

            // New empty detail maps drop any stored row ids, so the next station saves five new
            // detail rows.
            clearMapDetalles();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each of the five rows, checks every enabled cell against its field's upper bound, with a
     * message naming the field and row, and copies the value into that row's detail map. It then
     * stores num_of_totales as healthy plus damaged fruiting organs. Returns false at the first
     * bad cell or on any exception.
     */
    private boolean validateGrid() {

        String val = "";
        String msg = "";
        boolean result = true;

        try {

            int[] rowsNames = { R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };

            //Valores máximos de cada campo del grid
            HashMap<String, Integer> max_values = new HashMap<String, Integer>();
            // Upper bounds by column name; the lower bound is always 0. Each grid cell's column
            // name must be a key here; otherwise the bound lookup unboxes null and the catch
            // returns false.
            max_values.put("altura_planta", 500);
            max_values.put("altura_insercion", 500);
            max_values.put("num_nudos", 1000);
            max_values.put("num_ramas", 1000);
            max_values.put("num_of_sanos", 1000);
            max_values.put("num_of_danados", 1000);
            max_values.put("num_of_semilla", 10000);

            // The field descriptions are put into the validation message together with the row
            // number.
            HashMap<String,String> desc_values = new HashMap<String, String>();
            desc_values.put("altura_planta","altura planta");
            desc_values.put("altura_insercion","altura inserción");
            desc_values.put("num_nudos","número de nudos");
            desc_values.put("num_ramas","número de ramas");
            desc_values.put("num_of_sanos","número de órganos frutales sanos");
            desc_values.put("num_of_danados","número de órganos frutales dañados");
            desc_values.put("num_of_semilla","número de órganos frutales por semilla");


            for ( int ii=0; ii<rowsNames.length; ii++ ) {
                TableRow TR = (TableRow) rootView.findViewById( rowsNames[ii] );
                for(int i = 0; i < TR.getChildCount(); ++i) {
                    if(TR.getChildAt(i) instanceof EditText) {
                        EditText txt = (EditText)TR.getChildAt(i);
                        if (txt.isEnabled()){
                            String resourceFieldName = getResources().getResourceName( txt.getId() );
                            String pt = String.valueOf(ii+1);
                            // The same id-name pattern as in fillFormWithResumenId:
                            // "txt_pt3_num_ramas" in row 3 becomes "num_ramas".
                            String fieldName = resourceFieldName.replace( cntxt.getPackageName()+":id/txt_pt" + pt +"_", "");

                            msg = getString(R.string.msg_valida_31_gen, desc_values.get(fieldName), pt );
                            val = txt.getText().toString();
                            if (!func.isNotEmpty(val, msg)) {
                                txt.requestFocus();
                                return false;
                            }
                            if (!func.isNumeric(val)) {
                                func.alert(msg);
                                txt.requestFocus();
                                return false;
                            }
                            if (!func.validaRango(Float.valueOf(val),msg, 0f ,max_values.get(fieldName) )) {
                                func.alert(msg);
                                txt.requestFocus();
                                return false;
                            }
                            // The value is stored as typed, for example "12.0", and written to the
                            // database the same way.
                            MAP_LOCAL_DET_ARR.get(pt).put(fieldName,val);

                        }
                    }
                }

                //Aplicando MAP DE total de órganos frutales
                String pt = String.valueOf(ii+1);
                // A row whose two counts were never set, for example a row disabled before any
                // value was copied, gets no total.
                if (MAP_LOCAL_DET_ARR.get(pt).get("num_of_sanos")==null || MAP_LOCAL_DET_ARR.get(pt).get("num_of_danados")==null) continue;
                int v1 = Integer.valueOf( MAP_LOCAL_DET_ARR.get(pt).get("num_of_sanos") );
                int v2 = Integer.valueOf( MAP_LOCAL_DET_ARR.get(pt).get("num_of_danados") );
                // For example, 12 healthy and 3 damaged give num_of_totales "15". Both values must
                // be whole numbers, since Integer.valueOf rejects "2.5".
                int v3 = v1+v2;
                MAP_LOCAL_DET_ARR.get(pt).put("num_of_totales",String.valueOf(v3) );
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Replaces the whole detail map with five empty maps keyed "1" to "5". validateGrid and
     * insertUpdateDetalle look up those keys directly.
     */
    private void clearMapDetalles() {
        MAP_LOCAL_DET_ARR = new HashMap<>();
        for (int i=1; i<=5; ++i){
            String pt = String.valueOf(i);
            MAP_LOCAL_DET_ARR.put(pt, new HashMap<String, String>());
        }
    }


    /**
     * Clears the form, forgets the location and the global main id, and runs setDefaults, which
     * with ubicacion_id -1 hides the capture sections. It then switches to the selection fragment.
     * The fragment's own main_id field is left unchanged.
     */
    public void finished() {
        resetForm(false);
        Constants.ubicacion_id = -1;
        Constants.method = 0;
        Constants.main_id = -1;
        setDefaults();
        Seleccion seleccion = new Seleccion();
        func.changeFragment(cntxt, seleccion);
    }

}
