/*
 * Captures the technical data of a field inspection and stores it in SQLite through DBHelper. The
 * header row holds the cleaned-equipment choice, area, observation and location fields. Detail
 * rows each link a chemical, unit and dose to that header. onCreateView takes the
 * sowing-inspection id from Constants.MAP_APP, then setDefaults starts GPS updates, loads the
 * case, reloads any header saved today and wires the buttons. Add validates a detail, creates or
 * updates the header and then inserts the detail. Guardar validates the header, asks for
 * confirmation, saves it, closes the visit and tries to send it to the server. The header id is
 * shared through Constants.MAP_APP_IDS under bit_table1, where -1 means not yet saved.
 */
package cyroto.mobile.semillas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class a22_datos_tecnicos extends Fragment {

    View rootView;
    /**
     * MAP_LOCAL holds the column values of the header row and MAP_LOCAL_DET those of one detail
     * row. MAP_LOCAL is also handed to the location listener in setDefaults, so both work on the
     * same map object.
     */
    Map<String, String> MAP_LOCAL, MAP_LOCAL_DET;
    /**
     * Wraps MAP_LOCAL under the key "1" or "3" before it is published into Constants.MAP_APP. The
     * map stored there is the same object as MAP_LOCAL, not a copy.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;
    EditText edit;
    TextView lblInfoBottom, lblInfoGPS;
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7, txtVal8;
    RelativeLayout RL;
    Button btnGlobal;
    Spinner cbo;
    TextView tvAcc, tvLat, tvLon, tvDist;
    DBHelper dbH;
    Context cntxt;
    long main_id;
    FuncionesGenerales func;
    LocationManager mlocManager;
    /**
     * Formats coordinates with at most five decimals, so -84.1234567 prints as -84.12346.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    WebView wbv;
    String inspeccion_siembra_id;
    String _htmlval;
    float accuracy = 10000f;
    boolean hasAccuracy = false;
    /**
     * bit_table1 is the header table and bit_table2 the detail table. bit_table1_id is the detail
     * column that points at the header, and updateWebViews filters on it.
     */
    String bit_table1 = "inspeccion_datos_tecnicos", bit_table2 = "rel_datos_tecnicos_quimicos";
    String bit_table1_id = "inspeccion_datos_tecnico_id";
    /**
     * Header id that new detail rows are linked to. It starts at 0 and is set by insertDetalles or
     * by resetForm(true).
     */
    long inspeccion_datos_tecnico_id;
    /**
     * Passed to func.cerrarVisita when the whole screen is saved.
     */
    int numero_visita=2;

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while building the view makes onCreateView return null instead of the
        // layout.
        try {
            rootView = inflater.inflate(R.layout.a22_datos_tecnicos, container, false);
            cntxt = getActivity();

            func = new FuncionesGenerales(this.getActivity());
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);

            // Runs before Constants.MAP_APP is read below, keyed by the current case id.
            func.createMapApp(String.valueOf(Constants.ubicacion_id));

            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_DET = new HashMap<String, String >();
            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();

            Constants.tab_active = 12;
            if (Constants.MAP_APP.containsKey("inspeccion_siembra")) {
                Map<String, Map<String, String>> arrRes = Constants.MAP_APP.get("inspeccion_siembra");
                // Keeps whichever key the iterator yields last; with a single sowing-inspection
                // entry that is its only key.
                Iterator<String> it = arrRes.keySet().iterator();
                while (it.hasNext()) {
                    inspeccion_siembra_id = it.next();
                }
            } else {
                //Si no esta registrado datos de siembra no se permite ingresar
                a21_datos_siembra datosSiembra = new a21_datos_siembra();
                // Execution still continues to setDefaults and returns the view, with
                // inspeccion_siembra_id left null.
                func.changeFragment(cntxt, datosSiembra);
            }

            setDefaults();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Validates the detail form in this order: equipment, area, table, chemical, unit, dose. It
     * stops at the first failure by focusing that field and returning false. Values checked before
     * the failure are already written into MAP_LOCAL or MAP_LOCAL_DET. An unexpected exception,
     * such as an empty spinner returning a null item, shows a generic alert and also returns
     * false.
     */
    private boolean validateAndSetValuesDetalles(boolean isSync)
    {
        try
        {

            boolean res=true;
            String value = "", msg = "";
            cbo=rootView.findViewById(R.id.cbo_limpieza_equipo);

            msg = getString(R.string.msg_valida_22_5);
            value = cbo.getSelectedItem().toString( );
            res = func.isNotEmpty(value, msg);
            if (!res) {
                cbo.requestFocus();
                return res;
            }
            res = func.isValidSelection(value, msg);
            if(!res){
                cbo.requestFocus( );
                return res;
            }
            else {
                // The spinner shows display text, so the stored value is the id that getIDPorValor
                // finds for that text in limpieza_equipos.
                MAP_LOCAL.put("equipo_limpio", dbH.getIDPorValor("limpieza_equipos", cbo.getSelectedItem().toString()));
            }

            msg = getString(R.string.msg_valida_22_6);
            edit  = rootView.findViewById(R.id.txt_area);
            value = edit.getText().toString();
            res   = func.isNotEmpty(value, msg);
            if (!res) {
                edit.requestFocus( );
                return res;
            }
            // isNumeric takes no message, so the alert for a non-numeric area is raised here
            // explicitly.
            res = func.isNumeric(value);
            if(!res){
                func.alert( msg );
                edit.requestFocus( );
                return res;
            }
            else {
                // A zero area is rejected, written "0" or "0.0".
                if (Float.valueOf(value) == 0) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                } else {
                    MAP_LOCAL.put("area", value);
                }
            }
            // The observation is stored here without the length rule that validateAndSetValues
            // applies.
            edit = rootView.findViewById(R.id.txt_observacion);
            MAP_LOCAL.put("observacion", edit.getText().toString().trim());

            cbo=rootView.findViewById(R.id.cbo_tablas);
            msg = getString(R.string.msg_valida_22_1);
            value = cbo.getSelectedItem().toString( );
            res = func.isNotEmpty(value, msg);
            if (!res) {
                cbo.requestFocus();
                return res;
            }
            res = func.isValidSelection(value, msg);
            if(!res){
                cbo.requestFocus( );
                return res;
            }
            else {
                MAP_LOCAL_DET.put("tabla_id", dbH.getIDPorValor("tablas",cbo.getSelectedItem().toString()));
            }

            // The text chosen in cbo_tablas is kept because it is used as the table name when
            // looking up the chemical's id below.
            String tabla = cbo.getSelectedItem().toString();

            cbo=rootView.findViewById(R.id.cbo_quimico);
            msg = getString(R.string.msg_valida_22_2);
            value = cbo.getSelectedItem().toString( );
            res = func.isNotEmpty(value, msg);
            if (!res) {
                cbo.requestFocus();
                return res;
            }
            res = func.isValidSelection(value, msg);
            if(!res){
                cbo.requestFocus( );
                return res;
            }
            else {
                MAP_LOCAL_DET.put("quimico_id", dbH.getIDPorValor(tabla,cbo.getSelectedItem().toString()));
            }

            cbo=rootView.findViewById(R.id.cbo_unidad_medida);
            msg = getString(R.string.msg_valida_22_4);
            value = cbo.getSelectedItem().toString( );
            res = func.isNotEmpty(value, msg);
            if (!res) {
                cbo.requestFocus();
                return res;
            }
            res = func.isValidSelection(value, msg);
            if(!res){
                cbo.requestFocus( );
                return res;
            }
            else {
                MAP_LOCAL_DET.put("unidad_medida_id", dbH.getIDPorValor("unidad_medidas",cbo.getSelectedItem().toString()));
            }

            msg = getString(R.string.msg_valida_22_3);
            edit  = rootView.findViewById(R.id.txt_dosis);
            value = edit.getText().toString();
            res   = func.isNotEmpty(value, msg);
            if (!res) {
                edit.requestFocus( );
                return res;
            }
            res = func.isNumeric(value);
            if(!res){
                func.alert( msg );
                edit.requestFocus( );
                return res;
            }
            else {
                // A zero dose is rejected the same way as a zero area, so "0" and "0.00" both
                // fail.
                if (Float.valueOf(value) == 0) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                } else {
                    MAP_LOCAL_DET.put("dosis", value);
                }
            }


            // Reaching this point means every check passed, so res is true.
            return res;
        }
        catch(Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves one detail row, first creating the header row if this screen has no header id yet. On
     * any failed insert it alerts and returns before the form is reset. Exceptions are only
     * printed.
     */
    public void insertDetalles()
    {
        try{
        // inspeccion_datos_tecnico_id stays 0 (or -1 after a failed insert) until the header
        // insert or update below sets it, or resetForm(true) reads it from MAP_LOCAL.
        if (this.inspeccion_datos_tecnico_id <= 0) {
            MAP_LOCAL.put(Constants.nomFecha, DateFormat.format("yyyy-MM-dd", new Date()).toString());
            MAP_LOCAL.put(Constants.nomFechaHora, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL.put(Constants.nomCreated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL.put(Constants.nomUpdated, DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL.put("inspeccion_siembra_id",inspeccion_siembra_id);

                // Re-puts the five location keys, so after this call each exists in MAP_LOCAL,
                // holding null when the location listener never set it.
                GPSPrincipalAResumen();

            // resetForm(false) during setDefaults stores -1 here, so this lookup normally finds a
            // value; a missing key would throw on unboxing and end in the catch below.
            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                this.main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                this.inspeccion_datos_tecnico_id = this.main_id;
                if (this.main_id > 0) {
                    // The key "3" marks this wrapper the same way the update branches of the save
                    // methods do.
                    MAP_LOCAL_ARR.put("3", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) this.main_id);
                    func.alert(getString(R.string.msg_insertado));
                } else {
                    func.alert(getString(R.string.msg_error_insertar));
                    return;
                }
            }

            else {
                // A header saved earlier (by Guardar, when closing the visit failed) is updated,
                // and the detail links to its id.
                this.inspeccion_datos_tecnico_id = Constants.MAP_APP_IDS.get(bit_table1);
                if (dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)) {
                    MAP_LOCAL_ARR.put("3", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) this.main_id);
                    func.alert(getString(R.string.msg_actualizado));
                } else {
                    func.alert(getString(R.string.msg_error_act_status));
                }
            }
        }
            // MAP_LOCAL_DET is reused between adds, so only its "id" key decides between updating
            // and inserting the detail.
            String id_rel = MAP_LOCAL_DET.get("id");

            // Links the detail to the header chosen above; the column name matches bit_table1_id
            // used by updateWebViews.
            MAP_LOCAL_DET.put("inspeccion_datos_tecnico_id", String.valueOf(this.inspeccion_datos_tecnico_id));
            MAP_LOCAL_DET.put(Constants.nomCreated, func.ahora());
            MAP_LOCAL_DET.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL_DET.put("caso_id", MAP_LOCAL.get("caso_id"));
            MAP_LOCAL_DET.put(Constants.nomStatus, "3");

            if (id_rel != null) {
                if (Integer.valueOf(id_rel) > 0) {
                    // The where clause matches on the header id, so every detail row of this
                    // header receives the values in MAP_LOCAL_DET.
                    dbH.updateWithMap(bit_table2, "inspeccion_datos_tecnico_id="+String.valueOf(this.inspeccion_datos_tecnico_id), MAP_LOCAL_DET);
                }
            } else if (func.insertFromMap(dbH, bit_table2, MAP_LOCAL_DET) <= 0) {
                func.alert(getString(R.string.msg_error_insertar));
                return;
            }
            func.alert(getString(R.string.msg_actualizado));
            // Redraws the detail grid for the current header id before the form is reset.
            updateWebViews();
            // Keeps the header fields on screen but reloads the combos and sets the dose back to
            // "0" for the next detail.
            resetForm(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public boolean insertUpdateMain()
    {
        boolean res = true;
        try {
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomCreated, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL.put("inspeccion_siembra_id",inspeccion_siembra_id);

            GPSPrincipalAResumen();

            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                this.main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (this.main_id > 0) {
                    // A fresh insert stores the header under key "1", while an update stores it
                    // under "3".
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_insertado));
                    return res;
                } else {
                    func.alert(getString(R.string.msg_error_insertar));
                    return false;
                }
            } else {
                if (dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)) {
                    MAP_LOCAL_ARR.put("3", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                } else {
                    func.alert(getString(R.string.msg_error_act_status));
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    public boolean insertOnly() {
        boolean res = true;

        try {
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL.put("inspeccion_siembra_id",inspeccion_siembra_id);

            GPSPrincipalAResumen();

            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                this.main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (this.main_id > 0) {
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_insertado));
                    return res;
                } else {
                    func.alert(getString(R.string.msg_error_insertar));
                    return false;
                }
            } else {
                if (dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)) {
                    MAP_LOCAL_ARR.put("3", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                } else {
                    func.alert(getString(R.string.msg_error_act_status));
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each put writes a key's current value back unchanged. The effect is that a key missing
     * before the call now maps to null.
     */
    private void GPSPrincipalAResumen()
    {
        MAP_LOCAL.put("longitud", MAP_LOCAL.get("longitud"));
        MAP_LOCAL.put("latitud", MAP_LOCAL.get("latitud"));
        MAP_LOCAL.put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
        MAP_LOCAL.put("accuracy", MAP_LOCAL.get("accuracy"));
        MAP_LOCAL.put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
    }


    /**
     * Updates every detail row of the current header with the values now in MAP_LOCAL_DET;
     * exceptions are only printed.
     */
    public void insertUpdateDetalle()
    {
        try {
            MAP_LOCAL_DET.put("inspeccion_datos_tecnico_id", String.valueOf(this.inspeccion_datos_tecnico_id));
            dbH.updateWithMap(bit_table2, "inspeccion_datos_tecnico_id=" + String.valueOf(this.inspeccion_datos_tecnico_id), MAP_LOCAL_DET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates only the header: equipment choice, a non-empty, numeric, non-zero area, and the
     * observation.
     */
    private boolean validateAndSetValues(boolean isSync)
    {
        try
        {

            boolean res=true;
            String value = "", msg = "";
            cbo=rootView.findViewById(R.id.cbo_limpieza_equipo);

            msg = getString(R.string.msg_valida_22_5);
            value = cbo.getSelectedItem().toString( );
            res = func.isNotEmpty(value, msg);
            if (!res) {
                cbo.requestFocus();
                return res;
            }
            res = func.isValidSelection(value, msg);
            if(!res){
                cbo.requestFocus( );
                return res;
            }
            else {
                MAP_LOCAL.put("equipo_limpio", dbH.getIDPorValor("limpieza_equipos", cbo.getSelectedItem().toString()));
            }


            msg = getString(R.string.msg_valida_22_6);
            edit  = rootView.findViewById(R.id.txt_area);
            value = edit.getText().toString();
            res   = func.isNotEmpty(value, msg);
            if (!res) {
                edit.requestFocus( );
                return res;
            }
            res = func.isNumeric(value);
            if(!res){
                func.alert( msg );
                edit.requestFocus( );
                return res;
            }
            else {
                if (Float.valueOf(value) == 0) {
                    func.alert(msg);
                    edit.requestFocus();
                    return false;
                } else {
                    MAP_LOCAL.put("area", value);
                }
            }

            edit  = rootView.findViewById(R.id.txt_observacion);

            // After trimming, an observation must be empty or longer than five characters. So ""
            // passes, "abc" fails and "abcdef" passes.
            if (edit.getText().toString().trim().length()>0 && edit.getText().toString().trim().length() <= 5) {
                func.alert(getString(R.string.msg_valida_14_2));
                return false;
            }
            else {
                value = edit.getText().toString().trim();
                MAP_LOCAL.put("observacion", value);
            }



            // All checks passed here, so res is true.
            return res;
        }
        catch(Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
        }
        return false;
    }


    public void add_detalle(View v)
    {
        try {
            // The detail is written only when every detail field validates.
            boolean res = validateAndSetValuesDetalles(false);

            if (res) {
                insertDetalles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is saved until the header validates and the user confirms in the dialog. Choosing No
     * closes the dialog with no action.
     */
    public void save_all(View v)
    {
        try {
            boolean res = validateAndSetValues(false);

            if (res) {
                new AlertDialog.Builder( cntxt )
                        .setIconAttribute( android.R.attr.alertDialogIcon )
                        .setTitle( getString( R.string.msg_guardando ) )
                        .setMessage( getString( R.string.msg_seguro_guardar ) )
                        .setNegativeButton( getString( R.string.lbl_no ), null )
                        .setPositiveButton( getString( R.string.lbl_si ), new DialogInterface.OnClickListener( ) {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // If the header cannot be saved, the dialog closes and the closing
                                // steps are skipped.
                                boolean main_saved = insertUpdateMain( );
                                if (main_saved) {
                                    // When closing the visit fails, the header stays saved with
                                    // its id in MAP_APP_IDS, and the user stays on this screen.
                                    if (func.cerrarVisita(numero_visita)) {
                                        func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
                                        // The case is marked 2 before sending and set to 1 only
                                        // when sending succeeds. Either way finished() resets the
                                        // screen and leaves it.
                                        if (func.sendToServer( ))
                                        {
                                            func.alert(getString(R.string.msg_insertado_linea));
                                            func.insertUpdateCaso( dbH, String.valueOf( Constants.ubicacion_id ), 1);
                                            finished();
                                        } else {
                                            func.alert(getString(R.string.msg_error_no_linea));
                                            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
                                            finished();
                                        }
                                    } else {
                                        func.alert(getString(R.string.msg_error_actualizar));
                                        return;
                                    }
                                }
                            }
                        } )
                        .show( );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves for the sowing screen without saving anything entered here.
     */
    public void fnPrevious(View v)
    {
        try {
            a21_datos_siembra datosSiembra = new a21_datos_siembra();
            func.changeFragment(cntxt, datosSiembra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the header row whose id is in MAP_APP_IDS into MAP_LOCAL. Only keys present after
     * initializeMapFromTable are copied, and keys with no matching cursor column keep their value.
     * If no row is found, MAP_LOCAL is left untouched.
     */
    @SuppressLint("Range")
    private void fillFormFromDB() {
        try {

            Cursor c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));

            if (c.moveToFirst( )) {
                func.initializeMapFromTable( bit_table1, MAP_LOCAL);
                for (String key : MAP_LOCAL.keySet()) {
                    int i = c.getColumnIndex( key );
                    if (i >= 0) {
                        MAP_LOCAL.put( key, c.getString( c.getColumnIndex( key ) ) );
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets clickable and enabled together on the add, back and save buttons.
     */
    public void habilitar(boolean isEnabled){
        try{
            Button btnGuardarLocal = rootView.findViewById(R.id.btnAdd);
            btnGuardarLocal.setClickable(isEnabled);
            btnGuardarLocal.setEnabled(isEnabled);
            Button btnCancelarLocal = rootView.findViewById(R.id.btnRetroceder);
            btnCancelarLocal.setClickable(isEnabled);
            btnCancelarLocal.setEnabled(isEnabled);
            Button btnFinalizarLocal = rootView.findViewById(R.id.btnGuardar);
            btnFinalizarLocal.setClickable(isEnabled);
            btnFinalizarLocal.setEnabled(isEnabled);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The GPS views are looked up before the listener that receives them is
     * created. resetForm(false) marks the header unsaved before getValues can replace that mark
     * with a header found for today. setTopInfo runs after getValues has loaded the case data it
     * shows.
     */
    public void setDefaults()
    {
        try {
            tvLat = rootView.findViewById(R.id.txtLat_reg);
            tvLon = rootView.findViewById(R.id.txtLon_reg);
            tvAcc = rootView.findViewById(R.id.txtAcc_reg);
            tvDist= rootView.findViewById(R.id.txtVal7);

            lblInfoBottom= rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS   = rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager = null;
            Constants.mlocManager = (LocationManager) getActivity( ).getSystemService(Context.LOCATION_SERVICE);
            // The listener receives MAP_LOCAL itself, the same map the save methods write to the
            // header table.
            Constants.mlocListener = new MyLocationListener(cntxt,tvLat,tvLon,tvAcc,tvDist,null,false,MAP_LOCAL,lblInfoGPS);
            // Minimum time and distance of 0 request updates as often as the GPS provider delivers
            // them.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);

            // Records whether GPS was enabled when the screen was set up; it is not rechecked
            // here.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            checkUbicacion( );
            resetForm(false);
            getValues( );
            setTopInfo( );
            setButtonListeners( );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("Range")
    public void getValues()
    {
        try
        {
            // Constants.method chooses where the case data comes from. 0 clears the case, 1 and 3
            // read it from the local ubicaciones record, and 2 parses the scanned QR text.
            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id=-1;
                    break;
                case 1:
                case 3:
                    Cursor ubicCursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    if (ubicCursor.moveToFirst()){
                        Constants.ubic_finca_name=ubicCursor.getString(ubicCursor.getColumnIndex("field_name"));
                        Constants.ubic_lote_name=ubicCursor.getString(ubicCursor.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha=ubicCursor.getString(ubicCursor.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name=ubicCursor.getString(ubicCursor.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name=ubicCursor.getString(ubicCursor.getColumnIndex("productor"));
                        Constants.ubic_caso_id=ubicCursor.getInt(ubicCursor.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id=ubicCursor.getInt(ubicCursor.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id=ubicCursor.getInt(ubicCursor.getColumnIndex("field_id"));
                        Constants.ubicacion_lat=ubicCursor.getFloat(ubicCursor.getColumnIndex("latitud"));
                        Constants.ubicacion_lon=ubicCursor.getFloat(ubicCursor.getColumnIndex("longitud"));
                    } else {
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    ubicCursor.close();
                    break;
                case 2:
                    // The QR text is split on "&" and read by position, with index 7 skipped. For
                    // example "12&34&5&6&F&L&C&x&P&9.9&-84.1" gives case 12, caso 34, lot 5, farm
                    // 6, latitude 9.9 and longitude -84.1. Fewer than 11 parts throws, and the
                    // catch below skips the rest.
                    if (Constants.qrRawText.compareTo("") != 0) {
                        String[] qrData = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(qrData[0]);
                        Constants.ubic_caso_id = Integer.valueOf(qrData[1]);
                        Constants.ubic_lote_id = Integer.valueOf(qrData[2]);
                        Constants.ubic_finca_id = Integer.valueOf(qrData[3]);
                        Constants.ubic_finca_name = qrData[4];
                        Constants.ubic_lote_name  = qrData[5];
                        Constants.ubic_caso_name  = qrData[6];
                        Constants.ubic_productor_name = qrData[8];
                        Constants.ubicacion_lat   = Float.valueOf(qrData[9]);
                        Constants.ubicacion_lon   = Float.valueOf(qrData[10]);
                    }
                    break;
            }

            // For a known case, looks for a header saved today with status "3". If one exists, its
            // id is adopted and the form is filled from it; otherwise -1 keeps the header unsaved.
            if (Constants.ubicacion_id>0) {

                int id = func.checkIfExistsOnTable( dbH, bit_table1,func.hoy(), String.valueOf( Constants.ubicacion_id) ,"3");

                if (id > 0) {
                    Constants.MAP_APP_IDS.put( bit_table1, id );
                    main_id = id;
                    fillFormFromDB( );
                    resetForm( true );
                } else {
                    Constants.MAP_APP_IDS.put( bit_table1, -1 );
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace( );
        }
    }

    /**
     * Without a positive case id, the GPS, info, capture and button sections are hidden and the
     * bottom label explains why.
     */
    private void checkUbicacion()
    {
        try {
            int visible =View.VISIBLE;
            String lblNotVisible="";

            if(Constants.ubicacion_id <= 0){
                visible = View.GONE;
                lblNotVisible=getString(R.string.edo_no_ubicacion);
            }

            LinearLayout divGPS      =rootView.findViewById(R.id.divGPS);
            LinearLayout divInfoGral =rootView.findViewById(R.id.divInfoGral);
            LinearLayout divCaptura  =rootView.findViewById(R.id.divCaptura);
            LinearLayout divBotones  =rootView.findViewById(R.id.divBotones);
            TextView lblBottom =rootView.findViewById(R.id.lblInfoBottom);

            divGPS.setVisibility(visible);
            divInfoGral.setVisibility(visible);
            divCaptura.setVisibility(visible);
            divBotones.setVisibility(visible);

            lblBottom.setText(lblNotVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    private boolean setTopInfo()
    {
        try
        {
            // A zero latitude or longitude alerts and then throws only to reach the catch, which
            // returns false without filling the labels.
            if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException( );
            }

            if (Constants.ubicacion_id>0) {

                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));

                txtVal1=rootView.findViewById(R.id.txtVal1);
                txtVal2=rootView.findViewById(R.id.txtVal2);
                txtVal3=rootView.findViewById(R.id.txtVal3);
                txtVal4=rootView.findViewById(R.id.txtVal4);
                txtVal5=rootView.findViewById(R.id.txtVal5);
                txtVal6=rootView.findViewById(R.id.txtVal6);
                txtVal7=rootView.findViewById(R.id.txtVal7);
                txtVal1.setText(Constants.ubic_caso_name);
                txtVal2.setText(Constants.ubic_caso_fecha);
                txtVal3.setText(Constants.ubic_productor_name);
                txtVal4.setText(Constants.ubic_finca_name);
                txtVal5.setText(Constants.ubic_lote_name);
                // Shows longitude before latitude. For example lon -84.1234567 and lat 9.87654321
                // appear as "( -84.12346, 9.87654 )".
                txtVal6.setText("( "+format.format(Constants.ubicacion_lon)+", "+format.format(Constants.ubicacion_lat)+" )");
                return true;
            }
            else {
                // A non-positive case id clears the QR text and the method so later screens start
                // with no case.
                Constants.ubicacion_id=-1;
                Constants.qrRawText="";
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                Constants.method = 0;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With mantener false the header is marked unsaved (-1) and the fields go back to defaults.
     * With mantener true the header values in MAP_LOCAL are put back into the fields, and the
     * header id is re-read when MAP_LOCAL has an "id". Either way the three buttons end disabled.
     */
    private void resetForm(boolean mantener)
    {
        try {
            edit= null;

            if (!mantener)
                Constants.MAP_APP_IDS.put( bit_table1, -1);

            Spinner cbo_limpieza_equip = rootView.findViewById( R.id.cbo_limpieza_equipo );
            func.fillComboFromTable(dbH,"limpieza_equipos",cbo_limpieza_equip,true);
            if (mantener) {
                // The stored equipment id is turned back into its display text so the spinner can
                // find its position.
                cbo_limpieza_equip.setSelection(((ArrayAdapter<String>) cbo_limpieza_equip.getAdapter( )).getPosition(dbH.getValorPorID("limpieza_equipos",MAP_LOCAL.get("equipo_limpio"))), false);
            }

            cbo = (Spinner) rootView.findViewById( R.id.cbo_tablas );
            // The chemical-loading listener is detached while the table list is refilled, and
            // listener() attaches it again afterwards.
            cbo.setOnItemSelectedListener( null );
            func.fillComboFromTable(dbH,"tablas",cbo,true);
            listener(cbo);

            Spinner cbo_unidades_med = rootView.findViewById( R.id.cbo_unidad_medida );
            func.fillComboFromTable(dbH,"unidad_medidas",cbo_unidades_med,true);

            edit = (EditText)rootView.findViewById( R.id.txt_area );
            // "0" is only a placeholder; validation rejects a zero area, so the user must enter a
            // real value.
            edit.setText( "0" );
            if (mantener) {
                edit.setText( MAP_LOCAL.get( "area" ) );
            }

            edit = (EditText)rootView.findViewById( R.id.txt_dosis );
            // The dose is reset to "0" even when keeping the header, so each new detail needs its
            // own dose.
            edit.setText( "0" );

            edit= (EditText)rootView.findViewById( R.id.txt_observacion );
            edit.setText( null );
            if (mantener) {
                edit.setText( MAP_LOCAL.get( "observacion" ) );
            }

            if (mantener && MAP_LOCAL.containsKey( "id" )) {
                this.inspeccion_datos_tecnico_id = Long.valueOf( MAP_LOCAL.get( "id" ) );
                updateWebViews();
            }

            habilitar(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the cbo_tablas spinner gets a listener. Picking a table reloads the chemical spinner
     * with getQuimicos for that table's text. Picking the placeholder, or nothing, resets the
     * chemical spinner to its own placeholder. The one-element array gives the anonymous listener
     * a fixed reference to the chemical spinner.
     */
    protected void listener(Spinner spin) {
        try {
            final Spinner[]  cbo_quimicos = new Spinner[1];

            if (spin.getId( ) == R.id.cbo_tablas) {
                cbo_quimicos[0] = (Spinner) rootView.findViewById( R.id.cbo_quimico );
                spin.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener( ) {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (spin.getSelectedItem( ).toString( ).compareTo(getString( R.string.msg_seleccione_cbo )) != 0) {
                            try (Cursor quimicos = dbH.getQuimicos(spin.getSelectedItem( ).toString( ))) {
                                // An empty query result leaves the chemical spinner as it was; the
                                // cursor is closed by try-with-resources.
                                if (quimicos.moveToFirst( )) {
                                    func.fillCombo( cbo_quimicos[0], quimicos);
                                }
                            }
                            catch (SQLiteException sqlException) {
                                sqlException.printStackTrace( );
                            }
                        }
                        else{
                            func.resetCombo(cbo_quimicos[0], getString(R.string.lbl_seleccione_quimico));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        func.resetCombo(cbo_quimicos[0], getString(R.string.lbl_seleccione_quimico));
                    }
                } );
            }
        } catch (Exception e) {
            e.printStackTrace( );
        }
    }

    /**
     * Connects the add, save and back buttons to add_detalle, save_all and fnPrevious.
     */
    public void setButtonListeners()
    {
        Button btnAdd = rootView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_detalle(v);
            }
        });

        Button btnSave = rootView.findViewById(R.id.btnGuardar);
        btnSave.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_all(v);
            }
        });

        Button btnPrevious = rootView.findViewById(R.id.btnRetroceder);
        btnPrevious.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnPrevious(v);
            }
        });
    }

    /**
     * Lists the detail rows of the current header, newest id first, in the wbv_detalles WebView.
     * tabla_id 2 to 5 map to their own labels, and any other value, such as 1, shows as Fungicida.
     * With a header id of 0 only rows stored with id 0 match.
     */
    public void updateWebViews() {
        try {
            try (
                    Cursor c = dbH.SelectFromTabla(bit_table2, "id, " +
                            "case when tabla_id = 2 then 'Fertilizante' " +
                            "when tabla_id = 3 then 'Insecticida' " +
                            "when tabla_id = 4 then 'Herbicida' " +
                            "when tabla_id = 5 then 'Nematicida' " +
                            "else 'Fungicida' end as 'Químico', dosis as Dosis "
                            , " AND status > 0 AND " + bit_table1_id + " =  " + String.valueOf(this.inspeccion_datos_tecnico_id), "ID DESC" )) {
                wbv = rootView.findViewById( R.id.wbv_detalles );
                func.setHTMLValue( wbv, func.getGridHTMLFromCursor( c, bit_table2 ) );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resetForm(false) marks the header unsaved before the case globals are cleared. setDefaults
     * then rebuilds the screen with no case, hiding its sections, before control moves to
     * Seleccion.
     */
    public void finished() {
        resetForm(false);

        Constants.ubicacion_id  = -1;
        Constants.method        = 0;
        Constants.main_id       = -1;

        setDefaults();

        Seleccion seleccion = new Seleccion( );
        func.changeFragment(cntxt, seleccion);
    }

}
