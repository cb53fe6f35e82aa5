/*
 * Runs the technical-evaluation screen for one case location: it resolves the location from a
 * stored record or a scanned code, shows the case header and live GPS, and saves a main row,
 * station rows under it and five grid rows under each station in three local tables. setDefaults
 * drives setup through checkUbicacion, resetForm, getValues and setTopInfo, and getValues reloads
 * a matching status "3" main row for today's date through fillFormFromDB. The station button runs
 * validateAndSetValues, which stores form values in the shared maps, then insertUpdateResumen,
 * which writes the main row if needed, then the station and its grid rows, and merges the grid
 * columns back into the station. The final button closes the main row and the visit, tries an
 * upload and returns to the selection screen. Location and case state is shared with other screens
 * through static fields of Constants.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

public class a23_evaluacion_tecnica extends Fragment {

    static JSONObject jObj;

    RelativeLayout RL;

    Spinner cbo;
    View rootView;
    Context cntxt;
    DBHelper dbH;
    FuncionesGenerales func;

    String _htmlval;

    LocationManager mlocManager;
    TextView tvLat;
    TextView tvLon;
    TextView tvAcc;
    TextView tvDist;
    TextView lblInfoBottom;
    WebView wbv;
    EditText edit;
    HashSet<EditText> ET_RESET;
    TextView txtVal1;
    TextView txtVal2;
    TextView txtVal3;
    TextView txtVal4;
    TextView txtVal5;
    TextView txtVal6;
    TextView txtVal7;
    TextView txtVal8;
    TextView lblInfoGPS;

    Button btnGlobal;

    /**
     * Prints up to five decimals and drops trailing zeros; setTopInfo uses it for the reference
     * coordinates, so -78.5 prints as "-78.5".
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    float accuracy = 10000;
    boolean hasAccuracy = false;


    /**
     * Table names for the main record, its stations, and the grid rows of each station; every
     * insert, update and query in this class names one of these three.
     */
    String bit_table1 = "evaluacion_tecnica", bit_table2 = "resumen_estacion", bit_table3 = "detalles_evaluacion_tecnica";
    /**
     * Column in station and grid rows that holds the main row's id; station queries also filter on
     * it.
     */
    String main_table_id = "evaluacion_tecnica_id";
    /**
     * Column in grid rows that holds the owning station's id.
     */
    String main_table_id_2 = "resumen_estacion_id";

    /**
     * Passed to func.cerrarVisita when fnSaveRecord closes the record.
     */
    int numero_visita = 3;

    /**
     * Id of the main row. A value of 0 or less makes insertUpdateMain insert instead of update;
     * getValues sets it when a stored row for today and this location exists.
     */
    long main_id;
    /**
     * Id of the station being written. insertUpdateResumen resets it to 0 after each successful
     * save so the next station is inserted as a new row.
     */
    long resumen_id;

    /**
     * Station number shown in lbl_secuencial and stored in the station's "secuencial" column;
     * updateSecuencial turns null into "1".
     */
    String secuencial_estacion = null;

    /**
     * Column values of the main row. setDefaults hands this same instance to the location
     * listener, and the GPS columns later copied into station and grid rows are read from it.
     */
    Map<String, String> MAP_LOCAL; // ValoresMapLocal
    Map<String, String> MAP_LOCAL_1; // ValoresMapLocal
    Map<String, String> MAP_LOCAL_2; // ValoresMapLocal
    Map<String, String> MAP_LOCAL_3; // ValoresMapLocal
    Map<String, String> MAP_LOCAL_DET; // ValoresMapLocalSubmit


    Map<String, Map<String, String>> MAP_LOCAL_ARR; // grid de valores
    /**
     * Column values of the current station row: validateAndSetValues fills the counts,
     * insertUpdateResumen adds the keys, dates and GPS columns and writes it.
     */
    Map<String, String> MAP_LOCAL_RESUMEN; // ValoresMapLocalSubmit
    /**
     * Filled only by fillFormFromDB, one entry per stored status "3" station; its size sets the
     * next station number.
     */
    Map<String, Map<String, String>> MAP_LOCAL_RESUMEN_ARR; // grid de valores

    /**
     * Grid rows keyed "1" to "5". validateGrid and insertUpdateDetalle look up each of these keys,
     * so all five must exist; a row holding an "id" is updated and a row without one is inserted.
     */
    Map<String, Map<String, String>> MAP_LOCAL_DET_ARR; // grid de valores



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Any exception during setup is printed and the method returns null, leaving the fragment
        // without a view.
        try {
            rootView = inflater.inflate(R.layout.a23_evaluacion_tecnica, container, false);
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            // Local database helper used by every read and write in this class.
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
            func.createMapApp(String.valueOf(Constants.ubicacion_id));
            ET_RESET = new HashSet<EditText>();

            // Variables en las que guardo valores, para luego insertar a la BD
            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_DET = new HashMap<String, String>();

            MAP_LOCAL_RESUMEN = new HashMap<String, String>();

            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
            MAP_LOCAL_RESUMEN_ARR = new HashMap<String, Map<String, String>>();

            // The grid row maps must exist before setDefaults runs, because resetForm and the
            // record loaders it calls work on them.
            clearMapDetalles(); // inicializa

            Constants.tab_active = 13;
            // Must come after the maps above are created: setDefaults passes MAP_LOCAL to the
            // location listener and may fill the maps from stored rows.
            setDefaults();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return rootView;
    }

    /**
     * Checks GPS and case state, then validates the form fields in screen order and stores each
     * value in its map as soon as it passes. The first failure focuses that field and returns
     * false, so values of earlier fields may already be stored.
     */
    private boolean validateAndSetValues(int nivel) {
        try {

            // hasGPS is read in setDefaults when the listener is registered; with the provider off
            // the method returns that false value here.
            if (!Constants.hasGPS) {
                func.alert(getString(R.string.msg_habilitar_GPS));
                return Constants.hasGPS;
            }

            if (!func.hasAllGPSValues()) {
                func.alert(getString(R.string.msg_esperando_posicion));
                return false;
            }

            // The case id comes from Constants.MAP_REG, which setTopInfo writes; without one the
            // location state is reset and the form rebuilt before the alert.
            if (!(Constants.MAP_REG.get("caso_id") != null && (Constants.MAP_REG.get("caso_id") != ""))) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return false;
            }

            // setTopInfo stores "-1" when no location was chosen, so this check rejects that case
            // as well as a zero id.
            if (!(Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0)) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return false;
            }

            if (!Constants.hasAccuracy) {
                func.alert(getString(R.string.msg_precision));
                return Constants.hasAccuracy;
            }

            String mensaje;
            EditText editTextObj;
            String field_value;
            boolean isValid;

            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_1);
            // In each block isNotEmpty receives the message itself and no separate alert follows,
            // while the numeric and range checks alert here. Float.valueOf only runs after
            // isNumeric has passed.
            editTextObj = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            // The discarded area accepts bounds 0 to 10000 and goes into the main row; the counts
            // below use 0 to 999 and go into the station row, so an entry of 1200 plants is out of
            // range.
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 10000);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL.put("area_descartada", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_2);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_plantas);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            // Station columns are named differently from the field ids, e.g. txt_num_atipicas is
            // stored as prom_atipicas; resetForm reads them back under these same keys, so both
            // places must change together.
            MAP_LOCAL_RESUMEN.put("num_plantas", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_3);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_atipicas);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_atipicas", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_4);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_enfermas);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_enfermas", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_5);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_arvenses);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_arvenses", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_6);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_hembras_lp);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_hembras_LP", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_7);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_hembras_er);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_hembras_ER", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_8);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_machos_lp);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_machos_LP", field_value);
            ////////////////////////////////////////////////////////
            mensaje = getString(R.string.msg_valida_23_9);
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_plantas_polinizadas);
            field_value = editTextObj.getText().toString();

            isValid = func.isNotEmpty(field_value, mensaje);
            if (!isValid) {
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.isNumeric(field_value);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }
            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, 999);
            if (!isValid) {
                func.alert(mensaje);
                editTextObj.requestFocus();
                return isValid;
            }

            MAP_LOCAL_RESUMEN.put("prom_polinizadas", field_value);
            ////////////////////////////////////////////////////////
            if (!validateGrid()) {
                return false;
            }
            ////////////////////////////////////////////////////////
            editTextObj = (EditText) rootView.findViewById(R.id.txt_observacion);
            if (!(editTextObj.getText().toString().trim().length() > 0
                    && editTextObj.getText().toString().trim().length() <= 5)) {
                field_value = editTextObj.getText().toString().trim();
                MAP_LOCAL.put("observacion", field_value);
            } else {
                func.alert(getString(R.string.msg_valida_14_2));
                return false;
            }
            ////////////////////////////////////////////////////////

        } catch (Exception ex) {
            // Any exception, such as a missing view or a caso_id that is not an integer, ends here
            // as a generic alert and false.
            func.alert("Hay un error en las validaciones");
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the main row from MAP_LOCAL: inserts when main_id is 0 or less, otherwise copies
     * station columns into MAP_LOCAL and updates. Returns false only when an exception escapes; a
     * failed insert or update raises an alert and still returns true.
     */
    public boolean insertUpdateMain(boolean cerrar) { // main_id
        try {
            //graba en bit_table1
            MAP_LOCAL.put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd",new java.util.Date()).toString() );

            MAP_LOCAL.put(Constants.nomFechaHora,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );  // SysDateTime
            // An update keeps the creation time the row already has.
            if (main_id <= 0) MAP_LOCAL.put(Constants.nomCreated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // CreatedDate
            MAP_LOCAL.put(Constants.nomUpdated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // UpdatedDate
            // "2" when called from fnSaveRecord to close the record, "3" when insertUpdateResumen
            // creates the row while stations are being added.
            String status = cerrar?"2":"3";
            MAP_LOCAL.put(Constants.nomStatus, status);
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());  // IMEI

            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));  // caso_id
            // Looked up from the case on every save, so an update rewrites it with the current
            // value.
            MAP_LOCAL.put("tipo_siembra_id", String.valueOf(func.getTipoSiembraIdPorCaso (dbH, String.valueOf(Constants.ubicacion_id)) ));  // tipo_siembra_id

            if (main_id <= 0) {
                // The new row id becomes main_id, so later saves in this session update this row
                // and station rows use it as their foreign key.
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (main_id <= 0) {
                    func.alert(getString(R.string.msg_error_insertar));
                }
            } else {

                // Copies every column of the station rows tied to main_id into MAP_LOCAL; when
                // several rows match, the last row read sets each shared column name. A read error
                // is printed and the update goes ahead with what was copied.
                try (Cursor c = dbH.getResumenFromDetalles(bit_table2, main_table_id, String.valueOf(main_id))) {
                    if (c.moveToFirst()) {
                        do {
                            for (String s: c.getColumnNames()){
                                MAP_LOCAL.put(s, c.getString(c.getColumnIndex(s) ));
                            }
                        } while (c.moveToNext());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The copied columns include the station's own "id"; removing it keeps the update
                // from writing that value into the main row's key column.
                if (MAP_LOCAL.containsKey("id") ) {
                    MAP_LOCAL.remove("id");
                }
                if(!dbH.updateWithMap(bit_table1, "id=" + String.valueOf(main_id), MAP_LOCAL)) {
                    func.alert(getString(R.string.msg_error_actualizar));
                } else {
                    // Cierro el caso
                    if (cerrar ) {
                        func.insertUpdateCaso(dbH,String.valueOf(Constants.ubicacion_id), 2);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Saves one station: makes sure the main row exists, writes the station row and its five grid
     * rows, updates the station with the grid columns, then prepares the form for the next
     * station. Each failure alerts and returns before the form is cleared, so the entered values
     * stay on screen.
     */
    public void insertUpdateResumen(boolean cerrar) {   // resumen_id
        try {
            // Si es la primera fila, insertar el main
            if (func.puedeInsertar(dbH, bit_table1, (int) main_id)) {
                // The station needs main_id as its foreign key, so the main row has to be written
                // first; insertUpdateMain sets main_id when it inserts.
                insertUpdateMain(false);
            }
            //graba en Resumen
            MAP_LOCAL_RESUMEN.put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd",new java.util.Date()).toString() );

            MAP_LOCAL_RESUMEN.put(Constants.nomFechaHora,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );  // SysDateTime
            MAP_LOCAL_RESUMEN.put(Constants.nomCreated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // CreatedDate
            MAP_LOCAL_RESUMEN.put(Constants.nomUpdated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // UpdatedDate
            MAP_LOCAL_RESUMEN.put(Constants.nomStatus, "3");    // Status=3 (abierto)
            MAP_LOCAL_RESUMEN.put(Constants.nomIMEI, func.getIMEI());  // IMEI

            MAP_LOCAL_RESUMEN.put("caso_id", String.valueOf(Constants.ubicacion_id));  // caso_id
            // Copied before the insert so the station row carries the current GPS position and
            // satellite time.
            GPSPrincipalAResumen();

            MAP_LOCAL_RESUMEN.put(main_table_id, String.valueOf(main_id));
            // The on-screen number is stored with the station; fillFormWithResumenId reads it back
            // from this column.
            MAP_LOCAL_RESUMEN.put("secuencial", secuencial_estacion);

            if (resumen_id <= 0) {
                // A failed insert leaves resumen_id at 0 or less and stops the save, so no detail
                // row is written without its station.
                resumen_id = func.insertFromMap(dbH, bit_table2, MAP_LOCAL_RESUMEN);
                if (resumen_id <= 0) {
                    func.alert(getString(R.string.msg_error_insertar));
                    return;
                }
            }
            // Grid rows need both main_id and resumen_id, so they are written only after the
            // station insert succeeded.
            if (!insertUpdateDetalle()) {
                func.alert(getString(R.string.msg_error_insertar));
                return;
            }

            // Merges every column of this station's grid rows into the station map before the
            // update; with five rows, the last row read sets each shared column name.
            try (Cursor c = dbH.getResumenFromDetalles(bit_table3,main_table_id_2,String.valueOf(resumen_id))) {

                if (c.moveToFirst()) {
                    do {
                        for (String s : c.getColumnNames()){
                            MAP_LOCAL_RESUMEN.put(s, c.getString(c.getColumnIndex(s)));
                        }
                    } while (c.moveToNext());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // The merged columns include a grid row's "id"; it is removed so the update does not
            // write it into the station's key column.
            if (MAP_LOCAL_RESUMEN.containsKey("id") ) {
                MAP_LOCAL_RESUMEN.remove("id");
            }
            if(!dbH.updateWithMap(bit_table2, "id=" + String.valueOf(resumen_id), MAP_LOCAL_RESUMEN)) {
                func.alert(getString(R.string.msg_error_actualizar));
                return;
            }
            func.alert(getString(R.string.msg_actualizado));

            // Cleared so the next station save inserts a new row instead of updating this one.
            resumen_id = 0;

            updateWebViews();

            // clearEditText also replaces the grid row maps, dropping their ids, so the next
            // station's grid rows are inserted.
            clearEditText(); // limpia los campos

            // Advances the shown number, e.g. "3" becomes "4"; a value that is not an integer
            // throws into the catch below after the save has already been written.
            secuencial_estacion = String.valueOf (Integer.valueOf(secuencial_estacion)+1);
            updateSecuencial();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the five grid rows of the current station. Every row is written, including disabled
     * ones, which then hold only the GPS, date, status and key columns. Returns false when a row
     * is not written.
     */
    public boolean insertUpdateDetalle() {
        try {
            // Keys "1" to "5" must all exist in MAP_LOCAL_DET_ARR; a missing key throws and the
            // method returns false, possibly after earlier rows were already written.
            for (int i=1; i<=5; i++) {

                String row_id = String.valueOf(i);

                // Insertar en la debida fila
                MAP_LOCAL_DET_ARR.get(row_id).put("longitud", MAP_LOCAL.get("longitud"));
                MAP_LOCAL_DET_ARR.get(row_id).put("latitud", MAP_LOCAL.get("latitud"));
                MAP_LOCAL_DET_ARR.get(row_id).put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
                MAP_LOCAL_DET_ARR.get(row_id).put("accuracy", MAP_LOCAL.get("accuracy"));
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd",new java.util.Date()).toString() );
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomFechaHora,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );  // SysDateTime
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomCreated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // CreatedDate
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomUpdated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // UpdatedDate
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomStatus, "3");    // Status=3 (abierto)
                MAP_LOCAL_DET_ARR.get(row_id).put(Constants.nomIMEI, func.getIMEI());  // IMEI
                MAP_LOCAL_DET_ARR.get(row_id).put("caso_id", String.valueOf(Constants.ubicacion_id));  // caso_id

                MAP_LOCAL_DET_ARR.get(row_id).put("secuencial", row_id); // linea_num: se repite; similar a un secuencial
                MAP_LOCAL_DET_ARR.get(row_id).put(main_table_id, String.valueOf(main_id));
                MAP_LOCAL_DET_ARR.get(row_id).put(main_table_id_2, String.valueOf(resumen_id));

                // A row loaded from the database carries its "id" and is updated; a row without an
                // id is inserted, and the new id is not written back into the row map.
                if (MAP_LOCAL_DET_ARR.get(String.valueOf(i)).get("id") != null) {
                    if (Integer.valueOf(MAP_LOCAL_DET_ARR.get(String.valueOf(i)).get("id")) > 0) {
                        if (!dbH.updateWithMap(bit_table3, "id=" + MAP_LOCAL_DET_ARR.get(String.valueOf(i)).get("id"), MAP_LOCAL_DET_ARR.get(row_id))) return false;
                    }
                } else {
                    if (func.insertFromMap(dbH, bit_table3, MAP_LOCAL_DET_ARR.get(row_id)) <= 0) return false;

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void fnSavePoint(View vista) {
        try {
            if (!validateAndSetValues(3)) {
                return;
            }

            if (!func.puedeInsertar(dbH, bit_table3, (int) resumen_id)) {
                return;
            }
            insertUpdateDetalle();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler of btnGuardarEstacion: validates, asks puedeInsertar whether another station
     * may be added under main_id, saves it, passes 3 to insertUpdateCaso, and hides the station
     * section once hasFullRecords reports so for main_id.
     */
    public void fnSaveResumen(View vista) {
        try {
            if (!validateAndSetValues(2)) {
                return;
            }

            if (!func.puedeInsertar(dbH, bit_table2, (int) main_id)) {
                return;
            }
            insertUpdateResumen(true);
            func.insertUpdateCaso(dbH,String.valueOf(Constants.ubicacion_id), 3);

            if (func.hasFullRecords(dbH, bit_table2, (int) main_id, false)) {
                showDivEstacion(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or removes the station input section; GONE also frees its layout space.
     */
    public void showDivEstacion(boolean se_mostrara) {
        LinearLayout divEstacion = (LinearLayout) rootView.findViewById(R.id.div_datos_estacion);
        if (se_mostrara) {
            divEstacion.setVisibility(View.VISIBLE);
        } else {
            divEstacion.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler of btnGlobal: after validation and a hasFullRecords check on the stations of
     * main_id, asks for confirmation and only then closes and uploads the record.
     */
    public void fnSaveRecord(View vista) {
        try {
            if (!validateAndSetValues(1)) {
                return;
            }

            if (!func.hasFullRecords(dbH, bit_table2, (int) main_id)) {
                return;
            }

            new AlertDialog.Builder(cntxt)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(R.string.msg_guardando))
                    .setMessage(getString(R.string.msg_seguro_guardar))
                    .setNegativeButton(getString(R.string.lbl_no), null)
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Writes the main row with status "2". The case gets 2 before the
                            // upload and 1 only after sendToServer succeeds, so a failed upload
                            // leaves it at 2.
                            insertUpdateMain(true);
                            if (!func.cerrarVisita (numero_visita)) {
                                func.alert(getString(R.string.msg_error_actualizar));
                                return;
                            }
                            func.insertUpdateCaso(dbH,String.valueOf(Constants.ubicacion_id), 2);

                            // Both outcomes end in finished(), so the form is reset and the screen
                            // left whether or not the upload worked.
                            if (func.sendToServer()) {
                                func.alert(getString(R.string.msg_insertado_linea));
                                func.insertUpdateCaso(dbH,String.valueOf(Constants.ubicacion_id), 1);
                                finished();
                            } else {
                                func.alert(getString(R.string.msg_error_no_linea));
                                finished();
                            }
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored record for main_id: main columns into MAP_LOCAL, status "3" stations into
     * MAP_LOCAL_RESUMEN, the station list into the web view, then the grid of the last station
     * read. getValues calls resetForm(true) afterwards to copy these maps into the fields.
     */
    private void fillFormFromDB() {

        // 1. Get Main registry

        try (Cursor c = dbH.getWithId(bit_table1, String.valueOf(main_id))) {
            if (c.moveToFirst()) {
                // initializeMapFromTable runs first, so the loop below copies only columns whose
                // names are keys of MAP_LOCAL after that call; other cursor columns are skipped.
                func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                for (String s : MAP_LOCAL.keySet()) {
                    if (c.getColumnIndex(s) >= 0) {
                        MAP_LOCAL.put(s, c.getString(c.getColumnIndex(s)));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 2. Get Resumen Registry and grid

        int count_c = 1;
        // Only stations with status "3" are read, and each one's columns overwrite the same map in
        // turn.
        try (Cursor c = dbH.getAllDetallesWithMainId(bit_table2, String.valueOf(main_id), main_table_id, "3")) {
            func.initializeMapFromTable(bit_table2, MAP_LOCAL_RESUMEN);
            if (c.moveToFirst()) {
                do {
                    for (String s: c.getColumnNames()) {
                        MAP_LOCAL_RESUMEN.put(s, c.getString(c.getColumnIndex(s)));
                    }
                    MAP_LOCAL_RESUMEN_ARR.put(String.valueOf(count_c), MAP_LOCAL_RESUMEN);
                    if (MAP_LOCAL_RESUMEN.containsKey("id")) {
                        // After the loop resumen_id holds the id of the last station read, which
                        // step 4 loads; with no stations it keeps its earlier value.
                        resumen_id = Long.valueOf(MAP_LOCAL_RESUMEN.get("id"));
                    }
                    count_c++;
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // set el siguiente secuencial
        secuencial_estacion = String.valueOf (MAP_LOCAL_RESUMEN_ARR.size()+1);
        updateSecuencial();

        // 3. Actualizar listado (webview)
        updateWebViews();

        // 4. Obtener lo último
        fillFormWithResumenId(String.valueOf(resumen_id));

    }

    /**
     * Reads one station row into a local map for its secuencial, then its status "3" grid rows,
     * and writes each grid value into the matching field. MAP_LOCAL_RESUMEN is not changed here.
     */
    private void fillFormWithResumenId(String resumen_id_str) {
        try (Cursor c = dbH.getWithId(bit_table2, resumen_id_str)) {

            Map<String, String> MAP_LOCAL_RESUMEN_ARR_row = new HashMap<String, String>();

            // Rellena las cajas de texto generales
            func.initializeMapFromTable(bit_table2, MAP_LOCAL_RESUMEN_ARR_row);
            if (c.moveToFirst()) {
                do {
                    for (String s : c.getColumnNames()) {
                        MAP_LOCAL_RESUMEN_ARR_row.put(s, c.getString(c.getColumnIndex(s)));
                    }
                } while (c.moveToNext());
            }

            secuencial_estacion = MAP_LOCAL_RESUMEN_ARR_row.get("secuencial");
            updateSecuencial();

            // Rellena las filas de detalle
            try (Cursor c2 = dbH.getAllDetallesWithMainId(bit_table3, String.valueOf(resumen_id_str), main_table_id_2, "3")) {
                Map<String, Map<String, String>> map_detalles = new HashMap<String, Map<String, String>>();
                if (c2.moveToFirst()) {
                    do {
                        Map<String, String> temp_map = new HashMap<String, String>();
                        func.initializeMapFromTable(bit_table3, temp_map);
                        for (String s : c2.getColumnNames()) {
                            temp_map.put(s, c2.getString(c2.getColumnIndex(s)));
                        }
                        // Rows are keyed by their stored "secuencial", which insertUpdateDetalle
                        // writes as the row number "1" to "5".
                        map_detalles.put(c2.getString(c2.getColumnIndex("secuencial")), temp_map);
                    } while (c2.moveToNext());

                    clearMapDetalles(); // inicializa

                    // Reached only when at least one grid row was found. The loaded rows carry
                    // their "id", so the next insertUpdateDetalle updates them instead of
                    // inserting new ones.
                    MAP_LOCAL_DET_ARR = map_detalles;

                    int[] ids_filas = {R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };

                    for (int i = 0; i<ids_filas.length; i++) {
                        TableRow tr_R = (TableRow) rootView.findViewById(ids_filas[i]);
                        for (int j = 0; j < tr_R.getChildCount(); j++) {
                            if (tr_R.getChildAt(j) instanceof EditText) {
                                EditText editTextObj = (EditText) tr_R.getChildAt(j);
                                String aResName = getResources().getResourceName(editTextObj.getId());
                                String prefix_name = String.valueOf(i+1);
                                // Android resource names read package:id/entry; stripping
                                // "txt_ptN_" for row N leaves the column, so txt_pt2_hojas in row
                                // 2 shows column "hojas" of row "2". A row missing from the loaded
                                // map throws and stops the filling.
                                String maploc_value = aResName.replace(cntxt.getPackageName() + ":id/txt_pt" + prefix_name + "_", "");
                                editTextObj.setText(map_detalles.get(prefix_name).get(maploc_value));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables or disables both save buttons together; resetForm calls it with false.
     */
    public void habilitar(boolean isEnabled) {
        try {
            Button btnEstacion = (Button) rootView.findViewById(R.id.btnGuardarEstacion);
            btnEstacion.setClickable(isEnabled);
            btnEstacion.setEnabled(isEnabled);
            Button btnRegistro = (Button) rootView.findViewById(R.id.btnGlobal);
            btnRegistro.setClickable(isEnabled);
            btnRegistro.setEnabled(isEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the GPS views, registers a new location listener, then rebuilds the form in a fixed
     * order: section visibility, fields reset, case and stored record loaded, header filled,
     * listeners attached, station number shown. Called from onCreateView, finished and
     * validateAndSetValues.
     */
    public void setDefaults() {
        try {
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);

            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager = null;
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener receives the GPS labels and the MAP_LOCAL instance itself, the same map
            // the save methods read their GPS columns from.
            Constants.mlocListener = new MyLocationListener(
                    cntxt,
                    tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);

            // A minimum time and distance of 0 ask for every GPS update; hasGPS is read after
            // registering and gates validateAndSetValues.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            checkUbicacion();

            // resetForm(false) sets the fields to zero first; getValues may then load a stored
            // record and call resetForm(true) to overwrite them.
            resetForm(false);
            getValues();
            setTopInfo();
            setButtonListeners();
            updateSecuencial();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the location from Constants.method, then asks checkIfExistsOnTable for a main row
     * with today's date, this location and status "3". If one exists it becomes main_id and the
     * form is loaded from it; otherwise MAP_APP_IDS records -1.
     */
    public void getValues() {

        try {
            switch (Constants.method) {
                case 0: // Desubicado
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                {
                    // Methods 1 and 3 read the location from the local table; when no row matches
                    // it only alerts and leaves the earlier Constants values in place.
                    Cursor c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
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
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    c.close();
                    break;
                }
                case 2:
                {
                    // Method 2 splits the scanned text on "&" and reads indices 0 to 6 and 8 to
                    // 10, skipping 7, so at least eleven fields are needed. Fewer fields or a
                    // non-numeric id throw, and the catch below ends getValues before the record
                    // lookup.
                    if (Constants.qrRawText.compareTo("") != 0) {
                        String qrData[] = Constants.qrRawText.split("&");

                        Constants.ubicacion_id = Integer.valueOf(qrData[0]);         //  [0]
                        Constants.ubic_caso_id = Integer.valueOf(qrData[1]);         //  [1]
                        Constants.ubic_lote_id = Integer.valueOf(qrData[2]);         //  [2]
                        Constants.ubic_finca_id = Integer.valueOf(qrData[3]);        //  [3]
                        Constants.ubic_finca_name = qrData[4];                       //  [4]
                        Constants.ubic_lote_name = qrData[5];                        //  [5]
                        Constants.ubic_caso_name = qrData[6];                        //  [6]
                        Constants.ubic_productor_name = qrData[8];                   //  [8]
                        Constants.ubicacion_lat = Float.valueOf(qrData[9]);             //  [9]
                        Constants.ubicacion_lon = Float.valueOf(qrData[10]);            //  [10]
                    }
                }
            }

            // Method 0 has set the id to -1, so it skips the record lookup.
            if (Constants.ubicacion_id > 0) {
                int main_id_temp = func.checkIfExistsOnTable (dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
                if ( main_id_temp > 0 ) {
                    Constants.MAP_APP_IDS.put(bit_table1, main_id_temp);
                    main_id = main_id_temp;

                    fillFormFromDB();
                    resetForm(true);
                } else {
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the GPS, info, form and button sections only when a location id is set; otherwise
     * hides them and puts the no-location message at the bottom.
     */
    private void checkUbicacion () {
        try {
            int visibilityValue = View.GONE;
            String bottomTextValue = "";
            if (Constants.ubicacion_id <= 0) {
                bottomTextValue = getString(R.string.edo_no_ubicacion);
            } else {
                visibilityValue = View.VISIBLE;
            }

            LinearLayout divGPS = (LinearLayout) rootView.findViewById(R.id.divGPS);
            divGPS.setVisibility(visibilityValue);
            LinearLayout divInfoGral = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            divInfoGral.setVisibility(visibilityValue);


            LinearLayout divFormulario = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            divFormulario.setVisibility(visibilityValue);
            LinearLayout divBotones = (LinearLayout) rootView.findViewById(R.id.divBotones);
            divBotones.setVisibility(visibilityValue);

            TextView bottomText = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            bottomText.setText(bottomTextValue);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the header with the case data and stores caso_id in MAP_REG, which
     * validateAndSetValues checks before any save. Returns true only when the header was filled.
     */
    private boolean setTopInfo() {
        try {
            // A zero reference coordinate alerts and throws, so the catch below returns false
            // without touching MAP_REG or the header.
            if (Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }

            if (Constants.ubicacion_id > 0 ) {
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));  // caso_id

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

                // Longitude comes first, then latitude, each with up to five decimals: -78.5 and
                // -0.25 show as "( -78.5, -0.25 )".
                txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
                return true;

            } else {
                // Without a location the shared state is reset and caso_id is stored as "-1", so
                // validateAndSetValues refuses to save.
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                Constants.method = 0;
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the station fields to "0" and the remark to empty; with cargandoValores true it instead
     * shows the values from MAP_LOCAL and MAP_LOCAL_RESUMEN under the keys validateAndSetValues
     * writes. With false, the main id in MAP_APP_IDS becomes -1 and the grid is cleared. Either
     * way the station section is shown and both save buttons disabled.
     */
    private void resetForm(boolean cargandoValores) {
        try {
            showDivEstacion(true);

            if (!cargandoValores) {
                Constants.MAP_APP_IDS.put(bit_table1, -1);  // main_id
            }

            EditText edit = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            edit.setText("0");
            // When loading, the "0" is replaced, so a key missing from the map leaves the field
            // empty rather than zero.
            if (cargandoValores) {
                edit.setText(MAP_LOCAL.get("area_descartada"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_plantas);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("num_plantas"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_atipicas);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_atipicas"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_enfermas);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_enfermas"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_arvenses);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_arvenses"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_hembras_lp);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_hembras_LP"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_hembras_er);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_hembras_ER"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_machos_lp);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_machos_LP"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_num_plantas_polinizadas);
            edit.setText("0");
            if (cargandoValores) {
                edit.setText(MAP_LOCAL_RESUMEN.get("prom_polinizadas"));
            }
            edit = (EditText) rootView.findViewById(R.id.txt_observacion);
            edit.setText(null);
            if (cargandoValores) {
                edit.setText(MAP_LOCAL.get("observacion"));
            }

            WebView wbv_estaciones = (WebView) rootView.findViewById(R.id.wbv_estaciones);

            // Clearing is skipped while loading, so grid values written by fillFormWithResumenId
            // stay on screen.
            if (!cargandoValores) {
                clearEditText();
            }

            habilitar(false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Wires the two save buttons and the row labels; setDefaults calls it on every rebuild of the
     * form.
     */
    public void setButtonListeners() {
        ((Button) rootView.findViewById(R.id.btnGuardarEstacion)).setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fnSaveResumen(v);
                    }
                }
        );

        ((Button) rootView.findViewById(R.id.btnGlobal)).setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fnSaveRecord(v);
                    }
                }
        );

        // Each row label's tag must hold its row number "1" to "5", because fnEnableRow builds the
        // row id from it.
        View.OnLongClickListener longTagRowLabel = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return fnEnableRow(view.getTag().toString());
            }
        };

        // Set Long Click listener for labels
        ((TextView) rootView.findViewById(R.id.lbl_row_1)).setOnLongClickListener(longTagRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_2)).setOnLongClickListener(longTagRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_3)).setOnLongClickListener(longTagRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_4)).setOnLongClickListener(longTagRowLabel);
        ((TextView) rootView.findViewById(R.id.lbl_row_5)).setOnLongClickListener(longTagRowLabel);

    }

    /**
     * Activa/Desactiva los textBox de una fila / Depende del parametro rowname_num
     * @param rowname_num Nombre de la fila
     */
    private boolean fnEnableRow(String rowname_num) {
        try {
            // Looks up pt_row_N by name at run time, so the layout must keep that id pattern.
            int id_row_tr = getResources().getIdentifier("pt_row_" + rowname_num, "id", cntxt.getPackageName());
            TableRow tr_R = (TableRow) rootView.findViewById(id_row_tr);

            boolean enabled_row = false;

            // The dialog wording follows the first EditText of the row only; the loop stops there.
            for (int j = 0; j < tr_R.getChildCount(); j++) {
                if (tr_R.getChildAt(j) instanceof EditText) {
                    EditText editTextObj = (EditText) tr_R.getChildAt(j);
                    if (editTextObj.isEnabled()) {
                        enabled_row = true;
                    }
                    break;
                }
            }

            int str_title = R.string.msg_activando;
            int str_body = R.string.msg_seguro_activar;

            if (enabled_row) {
                str_title = R.string.msg_desactivando;
                str_body = R.string.msg_seguro_desactivar;
            }

            new AlertDialog.Builder(cntxt)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(str_title))
                .setMessage(getString(str_body))
                .setNegativeButton(getString(R.string.lbl_no), null)
                .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The row is looked up again when the dialog is confirmed.
                        int id_row_tr = getResources().getIdentifier("pt_row_" + rowname_num, "id", cntxt.getPackageName());
                        TableRow tr_R = (TableRow) rootView.findViewById(id_row_tr);

                        // Each field flips from its own state: enabled fields are emptied and
                        // disabled, disabled ones get "0" and are enabled. validateGrid skips
                        // disabled fields, so their columns are not stored, though
                        // insertUpdateDetalle still writes the row.
                        for (int j = 0; j < tr_R.getChildCount(); j++) {
                            if (tr_R.getChildAt(j) instanceof EditText) {
                                EditText editTextObj = (EditText) tr_R.getChildAt(j);

                                if (editTextObj.isEnabled()) {

                                    editTextObj.setText(null);
                                    editTextObj.setHint(R.string.lbl_hint_txt_vacio);
                                    editTextObj.setEnabled(false);
                                    editTextObj.setClickable(false);
                                } else {
                                    editTextObj.setText("0");
                                    editTextObj.setEnabled(true);
                                    editTextObj.setClickable(true);
                                }
                            }
                        }
                    }
                }).show();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Returning true marks the long click as handled.
        return true;
    }

    /**
     * Renders the stations of main_id with status above 0, newest first, as HTML in
     * wbv_estaciones; the SQL aliases become the cursor's column names in the grid.
     */
    public void updateWebViews() {
        try {

            try (Cursor cursorWebView = dbH.SelectFromTabla(bit_table2," id, secuencial as '#', num_plantas as plantas, ROUND(prom_altura,2) as 'Prom. Altura', ROUND(prom_hojas,2) as 'Prom. Hojas'  "," AND status > 0 AND " + main_table_id + " =  " + String.valueOf(main_id),"id DESC")) {

                WebView wbv_estaciones = (WebView) rootView.findViewById(R.id.wbv_estaciones);
                func.setHTMLValue(wbv_estaciones, func.getGridHTMLFromCursor(cursorWebView, bit_table2));

                // Set next secuencial_estacion
                updateSecuencial();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows the station number and sets it to "1" when none is set yet.
     */
    public void updateSecuencial() {
        TextView lbl_secuencial = (TextView) rootView.findViewById(R.id.lbl_secuencial);
        if (secuencial_estacion == null) {
            secuencial_estacion = "1";
        }
        lbl_secuencial.setText(secuencial_estacion);
    }

    private void GPSPrincipalADetalle() {
        for (int i=1; i<=5; i++) {
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("longitud", MAP_LOCAL.get("longitud"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("latitud", MAP_LOCAL.get("latitud"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("accuracy", MAP_LOCAL.get("accuracy"));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd",new java.util.Date()).toString() );
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomFechaHora,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );  // SysDateTime
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomCreated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // CreatedDate
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomUpdated,DateFormat.format("yyyy-MM-dd kk:mm:ss",new java.util.Date()).toString() );   // UpdatedDate
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomStatus, "1");    // Status=1
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put(Constants.nomIMEI, func.getIMEI());  // IMEI
            MAP_LOCAL_DET_ARR.get(String.valueOf(i)).put("caso_id", String.valueOf(Constants.ubicacion_id));  // caso_id
        }
    }

    /**
     * Copies the GPS columns and satellite time from MAP_LOCAL into the station map; a key missing
     * from MAP_LOCAL copies null.
     */
    private void GPSPrincipalAResumen() {
        MAP_LOCAL_RESUMEN.put("longitud", MAP_LOCAL.get("longitud"));
        MAP_LOCAL_RESUMEN.put("latitud", MAP_LOCAL.get("latitud"));
        MAP_LOCAL_RESUMEN.put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
        MAP_LOCAL_RESUMEN.put("accuracy", MAP_LOCAL.get("accuracy"));
        MAP_LOCAL_RESUMEN.put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
    }

    /**
     * Sets every grid field and station count to "0", or to func.randomNumber() when
     * Constants.debug is set, then replaces the grid row maps. Discarded area and remark are left
     * as they are.
     */
    private void clearEditText() {
        try {
            int[] ids_filas = {R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };

            // Rellena las cajas de la cuadrícula (aleatorios en modo debug)
            for (int i:ids_filas) {
                TableRow tr_R = (TableRow) rootView.findViewById(i);
                for (int j = 0; j < tr_R.getChildCount(); j++) {
                    if (tr_R.getChildAt(j) instanceof EditText) {
                        EditText editTextObj = (EditText) tr_R.getChildAt(j);
                        editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");

                    }
                }
            }

            EditText editTextObj = (EditText) rootView.findViewById(R.id.txt_num_plantas);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            // Focus goes to the plant count, the first station field in this list.
            editTextObj.requestFocus();

            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_atipicas);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_enfermas);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_arvenses);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_hembras_lp);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_hembras_er);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_machos_lp);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            editTextObj = (EditText) rootView.findViewById(R.id.txt_num_plantas_polinizadas);
            editTextObj.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");

            // New empty row maps drop any stored ids, so the next detail save inserts fresh rows.
            clearMapDetalles(); // reset
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Validates each enabled grid field and stores it in its row map; returns false at the first
     * bad field or on an exception.
     */
    private boolean validateGrid () {
        try {
            int[] ids_filas = {R.id.pt_row_1, R.id.pt_row_2, R.id.pt_row_3, R.id.pt_row_4, R.id.pt_row_5 };

            Map<String, Integer> mp_limite_input = new HashMap<String, Integer>();
            Map<String, String> mp_label_msg = new HashMap<String, String>();

            // Upper bound per column: an altura of 650 in row 3 fails against 500 and focuses that
            // field. A column suffix absent from this map gives a null bound whose unboxing
            // throws, so the method returns false.
            mp_limite_input.put("altura",      500);
            mp_limite_input.put("nudos",      1000);
            mp_limite_input.put("ramas",      1000);
            mp_limite_input.put("hojas",      1000);

            mp_label_msg.put("altura", "altura planta");
            mp_label_msg.put("nudos", "número de nudos");
            mp_label_msg.put("ramas", "número de ramas");
            mp_label_msg.put("hojas", "número de hojas");

            for (int i = 0; i<ids_filas.length; i++) {
                TableRow tr_R = (TableRow) rootView.findViewById(ids_filas[i]);
                for (int j = 0; j < tr_R.getChildCount(); j++) {
                    if (tr_R.getChildAt(j) instanceof EditText) {
                        EditText editTextObj = (EditText) tr_R.getChildAt(j);

                        if (editTextObj.isEnabled()) {

                            boolean isValid;
                            String aResName = getResources().getResourceName(editTextObj.getId());
                            String prefix_name = String.valueOf(i+1);
                            // The column name is the field's resource entry without the "txt_ptN_"
                            // prefix of this row.
                            String maploc_name = aResName.replace(cntxt.getPackageName() + ":id/txt_pt" + prefix_name + "_", "");

                            // The message names the column label and the row number.
                            String mensaje = getString(R.string.msg_valida_31_gen, mp_label_msg.get(maploc_name), prefix_name);

                            // IS REQUIRED ////////////////////////////////////////////
                            String field_value = editTextObj.getText().toString();

                            isValid = func.isNotEmpty(field_value, mensaje);
                            if (!isValid) {
                                editTextObj.requestFocus();
                                return isValid;
                            }
                            isValid = func.isNumeric(field_value);
                            if (!isValid) {
                                func.alert(mensaje);
                                editTextObj.requestFocus();
                                return isValid;
                            }
                            isValid = func.validaRango(Float.valueOf(field_value), mensaje , 0, mp_limite_input.get(maploc_name));
                            if (!isValid) {
                                func.alert(mensaje);
                                editTextObj.requestFocus();
                                return isValid;
                            }

                            // END VALIDATE AREA ////////////////////////////////////////////

                            String mapdetarr_name = String.valueOf(i+1);

                            // The row key matches the keys created by clearMapDetalles and read by
                            // insertUpdateDetalle.
                            MAP_LOCAL_DET_ARR.get(mapdetarr_name).put(maploc_name, field_value);

                        }
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces MAP_LOCAL_DET_ARR with five empty row maps keyed "1" to "5", the keys the grid
     * loops look up.
     */
    private void clearMapDetalles () {
        MAP_LOCAL_DET_ARR = new HashMap<String, Map<String, String>>();
        for (int i=1; i<=5; i++) {
            String row_id = String.valueOf(i);
            Map<String, String> MAP_LOCAL_DET_ROW = new HashMap<String, String>(); // ValoresMapLocal
            MAP_LOCAL_DET_ARR.put(row_id, MAP_LOCAL_DET_ROW);
        }
    }

    /**
     * Clears the form while the old location is still set, resets the shared location state,
     * rebuilds the defaults with no location, then switches to the Seleccion fragment.
     */
    public void finished() {
        resetForm(false);
        Constants.ubicacion_id = -1;
        Constants.method = 0;
        Constants.main_id = -1;
        setDefaults();
        android.support.v4.app.Fragment fr = new Seleccion();
        func.changeFragment(cntxt, fr);
    }
}
