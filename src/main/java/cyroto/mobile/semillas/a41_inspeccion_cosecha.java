/*
 * Drives a harvest-inspection capture screen: it works out the current location (from a DB row or
 * a QR string), shows its header data, checks the typed area and quintal values, and saves them to
 * the local SQLite table "inspeccion_cosecha". Form values live in MAP_LOCAL, which is shared
 * through Constants.MAP_APP so it outlives this fragment instance, and the row id lives in
 * Constants.MAP_APP_IDS. Setup runs onCreateView, then setDefaults, then checkUbicacion,
 * resetForm, getValues, setTopInfo and setButtonListeners in that order. Saving runs fnNext,
 * validateAndSetValues, a confirm dialog, insertUpdateMain, closing the visit, a server send and
 * finished.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

public class a41_inspeccion_cosecha extends Fragment  {

    FuncionesGenerales func;
    View rootView;
    DBHelper dbH;
    Context cntxt;
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Button btnGlobal;
    Spinner cbo;
    EditText edit;
    String _htmlval;
    WebView wbv;
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7, txtVal8;
    TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom, lblInfoGPS;
    RelativeLayout RL;
    LocationManager mlocManager;
    float accuracy = 10000;
    boolean hasAccuracy = false;

    /**
     * main_id is set from an insert result or from the row found for today in getValues.
     */
    long main_id, resumen_id;
    /**
     * Used as the table name for SQLite calls and as the key into Constants.MAP_APP and
     * Constants.MAP_APP_IDS.
     */
    String bit_table1 = "inspeccion_cosecha";
    /**
     * Passed to func.cerrarVisita once a save succeeds.
     */
    int numero_visita = 5;


    /**
     * Holds the column-name to value pairs for one record; keys such as "area_programada" match
     * the table's columns.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * Wraps MAP_LOCAL under the key "1" so it can be stored in Constants.MAP_APP.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;


    public a41_inspeccion_cosecha() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is printed and null is returned, so the fragment then shows
        // no view.
        try {
            rootView = inflater.inflate(R.layout.a41_inspeccion_cosecha, container, false);

            cntxt=getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(getActivity(), "db_SICESE" , null, 59);
            func.createMapApp(String.valueOf(Constants.ubicacion_id));

            Constants.tab_active = 15;

            // Reuses a map already registered for this table if there is one, so values typed
            // earlier survive when the fragment is rebuilt; otherwise it registers a new empty
            // one.
            if(Constants.MAP_APP.get(bit_table1)==null){
                MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
                MAP_LOCAL = new HashMap<String, String>();
                MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
            }else{
                MAP_LOCAL_ARR = Constants.MAP_APP.get(bit_table1);
                MAP_LOCAL = MAP_LOCAL_ARR.get("1");
            }
            // Must run after MAP_LOCAL is set, because setDefaults passes it to the location
            // listener and getValues may fill it from the DB.
            setDefaults();



        }catch (Exception e) { e.printStackTrace(); return null;}
        return rootView;
    }


    /**
     * Only the cultivo spinner gets a handler; any other spinner passed in is left unchanged.
     */
    protected void listener(Spinner spin) {
        try {
            // A one-element array lets the anonymous listener below reach the variety spinner,
            // because a captured local must be effectively final.
            final Spinner[] cbo_variedad = new Spinner[1];

            if (spin.getId() == R.id.cbo_cultivo) {
                cbo_variedad[0] = (Spinner) rootView.findViewById(R.id.cbo_variedad);
                //Cargar evento de selección del combo
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        try {
                            // When the placeholder entry is picked, the variety spinner is reset
                            // to its own prompt instead of being filled.
                            if (spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {
                                try {
                                    // Looks up the cultivo's id by its shown text, then loads its
                                    // varieties; the cursor is closed in finally even if filling
                                    // fails.
                                    final Cursor cur = dbH.getVariedades( dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()) );
                                    try{
                                        if (cur.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], cur);
                                        }
                                    }finally { cur.close(); }
                                }catch (SQLiteException e) { e.printStackTrace(); }
                            } else { func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo)); }
                        }finally {} }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
                    }
                });

            }

        }catch (Exception e){e.printStackTrace();}
    }



    /**
     * Returns false on the first failed check and focuses the field at fault. Values that pass are
     * written into MAP_LOCAL, so a later failure still leaves earlier fields stored there. An
     * empty field is skipped and keeps whatever MAP_LOCAL already held for that key.
     */
    private boolean validateAndSetValues(boolean validateForm){
        try {
            // GPS must be on and have a full fix before anything in the form is checked.
            if (!Constants.hasGPS) { func.alert(getString(R.string.msg_habilitar_GPS)); return false;}
            if(!func.hasAllGPSValues()) { func.alert(getString(R.string.msg_esperando_posicion));  return false;}

            // A missing or blank caso_id in MAP_REG clears the selection, rebuilds the screen
            // through setDefaults and rejects the save.
            if (Constants.MAP_REG.get("caso_id") != null && Constants.MAP_REG.get("caso_id") != ""){}
            else{ Constants.ubicacion_id=-1; Constants.qrRawText=""; Constants.method=0; setDefaults();   func.alert(getString(R.string.msg_error_no_QR));
                return false; }
            // A caso_id that parses to 0 or less gets the same reset; a value that does not parse
            // throws and lands in the catch below.
            if ( Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0){}
            else{Constants.ubicacion_id=-1; Constants.qrRawText=""; Constants.method=0; setDefaults(); func.alert(getString(R.string.msg_error_no_QR));
                return false;
            }

            // Rejects the save until the location listener reports enough accuracy.
            if (!Constants.hasAccuracy) { func.alert(getString(R.string.msg_precision)); return false;}

            //VALIDACIÓN DE AREA EJECUTADA + DESCARTADA <= AREA PROGRAMADA
            double vADescartada = 0;
            // These sums parse raw text before the per-field isNumeric checks, so non-numeric text
            // here throws and ends in the generic error alert of the catch.
            double vAEjecutada = 0;
            double vAProgramada = 0;

            EditText area_descartada = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            if (area_descartada.getText().toString().trim().length() > 0) { vADescartada = Double.valueOf ( area_descartada.getText().toString() ); }
            EditText area_ejecutada = (EditText) rootView.findViewById(R.id.txt_area_ejecutada);
            // The discarded area is added in, so the sum is executed plus discarded, e.g. 5 + 2 =
            // 7. If the executed field is blank the sum stays 0 and the check below is skipped.
            if (area_ejecutada.getText().toString().trim().length() > 0) { vAEjecutada = vADescartada + Double.valueOf(area_ejecutada.getText().toString()); }
            EditText area_programada = (EditText) rootView.findViewById(R.id.txt_area_programada);
            if (area_programada.getText().toString().trim().length() > 0) { vAProgramada = Double.valueOf(area_programada.getText().toString()); }
            // With programada 6 and the sum 7, the save is rejected; both values must be above 0
            // for the check to apply.
            if (vAEjecutada > 0 && vAProgramada > 0 && vAEjecutada > vAProgramada) {
                func.alert(getString(R.string.msg_valida_41_area_mayor));
                area_programada.requestFocus();
                return false;
            }

            // VALIDACIÓN DE QUINTALES COSECHADOS (QC) >= QUINTALES DESCARTADOS (QD)
            Float qqCosechados = 0f;
            Float qqDescartados = 0f;
            EditText txt_quintales_descartados = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
            if (txt_quintales_descartados.getText().toString().trim().length() > 0) { qqDescartados = Float.valueOf(txt_quintales_descartados.getText().toString());}
            EditText txt_quintales_cosechados = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
            if (txt_quintales_cosechados.getText().toString().trim().length() > 0) { qqCosechados = Float.valueOf(txt_quintales_cosechados.getText().toString());}
            // E.g. 30 discarded against 25 harvested is rejected; a 0 or empty value on either
            // side skips the check.
            if (qqDescartados > 0 && qqCosechados > 0 && qqDescartados > qqCosechados) {
                func.alert(getString(R.string.msg_valida_41_quintales_mayor));
                txt_quintales_cosechados.requestFocus();
                return false;
            }


            // VALIDACIÓN DE VALORES CAPTURADOS
            String msg2;
            String txt;

            msg2 = getString(R.string.msg_valida_41_1);
            EditText area_programada_a41 = (EditText) rootView.findViewById(R.id.txt_area_programada);
            txt = area_programada_a41.getText().toString();
            // The literal "0" is rejected, but text such as "0.0" passes because it is compared as
            // a string.
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { area_programada_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); area_programada_a41.requestFocus(); return false; }
                if (txt.equals("0") ) { func.alert(msg2);  area_programada_a41.requestFocus(); return false; }
                MAP_LOCAL.put("area_programada", txt);
            }

            msg2 = getString(R.string.msg_valida_41_2);
            EditText area_ejecutada_a41 = (EditText) rootView.findViewById(R.id.txt_area_ejecutada);
            txt = area_ejecutada_a41.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { area_ejecutada_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); area_ejecutada_a41.requestFocus(); return false; }
                if (txt.equals("0") ) { func.alert(msg2); area_ejecutada_a41.requestFocus(); return false; }
                MAP_LOCAL.put("area_ejecutada", txt);
            }

            msg2 = getString(R.string.msg_valida_41_3);
            EditText area_descartada_a41 = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            txt = area_descartada_a41.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { area_descartada_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); area_descartada_a41.requestFocus(); return false; }
                // Discarded area may be 0; only emptiness and numeric form are checked.
                MAP_LOCAL.put("area_descartada", txt);
            }

            msg2 = getString(R.string.msg_valida_41_4);
            EditText txt_quintales_cosechados_a41 = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
            txt = txt_quintales_cosechados_a41.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { txt_quintales_cosechados_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); txt_quintales_cosechados_a41.requestFocus(); return false; }
                if (txt.equals("0") ) { func.alert(msg2); txt_quintales_cosechados_a41.requestFocus(); return false; }
                MAP_LOCAL.put("quintales_cosechados", txt);
            }

            msg2 = getString(R.string.msg_valida_41_5);
            EditText txt_quintales_descartados_a41 = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
            txt = txt_quintales_descartados_a41.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { txt_quintales_descartados_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); txt_quintales_descartados_a41.requestFocus(); return false; }
                MAP_LOCAL.put("quintales_descartados", txt);
            }


            msg2 = getString(R.string.msg_valida_41_6);
            EditText txt_quintales_reales_a41 = (EditText) rootView.findViewById(R.id.txt_quintales_reales);
            txt = txt_quintales_reales_a41.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { txt_quintales_reales_a41.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); txt_quintales_reales_a41.requestFocus(); return false; }
                MAP_LOCAL.put("quintales_reales", txt);
            }

            msg2 = getString(R.string.msg_valida_41_7);
            EditText txt_contenido_humedad_semilla = (EditText) rootView.findViewById(R.id.txt_contenido_humedad_semilla);
            txt = txt_contenido_humedad_semilla.getText().toString();
            if (txt.trim().length() > 0) {
                if (!func.isNotEmpty(txt, msg2)) { txt_contenido_humedad_semilla.requestFocus(); return false; }
                if (!func.isNumeric(txt)) { func.alert(msg2); txt_contenido_humedad_semilla.requestFocus(); return false; }
                // Moisture must fall within 0 to 100, checked through func.validaRango.
                if (!func.validaRango(Float.valueOf(txt), msg2, 0, 100)) { func.alert(msg2); txt_contenido_humedad_semilla.requestFocus(); return false; }
                MAP_LOCAL.put("humedad_semilla", txt);
            }

            msg2 = getString(R.string.msg_valida_41_8);
            RadioButton rd_requiere_si = (RadioButton) rootView.findViewById(R.id.rd_requiere_si);
            RadioButton rd_requiere_no = (RadioButton) rootView.findViewById(R.id.rd_requiere_no);
            // One of the two radio buttons must be checked. The stored value is inverted relative
            // to the labels: "no" saves "1" and "si" saves "0". resetForm reads it back the same
            // way.
            if (!(rd_requiere_si.isChecked()) && !(rd_requiere_no.isChecked())) { func.alert(msg2); return false; }
            else{ txt = rd_requiere_no.isChecked() ? "1" : "0"; MAP_LOCAL.put("ultima_visita", txt );}


            EditText observacion = (EditText) rootView.findViewById(R.id.txt_observacion);
            // A note of 1 to 5 characters after trimming is rejected, while an empty note or one
            // longer than 5 characters is stored trimmed.
            if (observacion.getText().toString().trim().length() > 0 && observacion.getText().toString().trim().length() <= 5) { func.alert(getString(R.string.msg_valida_14_2));  return false; }
            else { txt = observacion.getText().toString().trim();    MAP_LOCAL.put("observacion", txt); }

        }catch (Exception e){  func.alert("Hay un error en las validaciones"); e.printStackTrace(); return false; }
        return true;
    }


    /**
     * Stamps MAP_LOCAL with date, time, update time, status "3", IMEI and caso_id, then inserts or
     * updates depending on the id stored for the table. Returns true only on success. If no id is
     * stored for the table, the unboxing throws and the catch returns false.
     */
    public boolean insertUpdateMain(){
        try {
            // The date and status "3" written here are what getValues matches when it looks for
            // today's record for the same case.
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            // caso_id is taken from Constants.ubicacion_id, not from any field of the form.
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));

            // An id of 0 or less (resetForm(false) sets -1) means there is no row yet, so the
            // record is inserted.
            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                // SE INSERTA EL REGISTRO EN LA TABLA DE LOCAL SQLITE
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (main_id > 0) {
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int)main_id);
                    func.alert(getString(R.string.msg_insertado));
                    return true;
                } else { func.alert(getString(R.string.msg_error_insertar)); }
            } else {
                // SE ACTUALIZA EL REGISTRO EN SQLITE
                int id = Constants.MAP_APP_IDS.get(bit_table1);
                // Updates the row whose id is stored for the table, using every key currently in
                // MAP_LOCAL.
                boolean exito = dbH.updateWithMap(bit_table1, id, MAP_LOCAL );
                if (!exito) {  func.alert(getString(R.string.msg_error_act_status));  return false; }
                else {
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    // Stores main_id as the table's id; main_id is the value set by getValues or
                    // by the last insert.
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                    return true;
                }
            }

        }catch (Exception e) { e.printStackTrace(); }
        return false;
    }



    /**
     * Nothing is saved unless validation passes, and even then only after the user confirms; the
     * "no" button has no listener and just closes the dialog.
     */
    public void fnNext(View v){
        try {
            if(validateAndSetValues(false)) {
                new AlertDialog.Builder(cntxt).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getString(R.string.msg_guardando))
                        .setMessage(getString(R.string.msg_seguro_guardar)).setNegativeButton(getString(R.string.lbl_no), null)
                        .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // If the record save fails, the visit is not closed and nothing is
                                // sent.
                                if (insertUpdateMain()) {
                                    // SE CIERRA LA VISITA
                                    if(!func.cerrarVisita(numero_visita)){ func.alert(getString(R.string.msg_error_actualizar)); return; }

                                    // The case is updated with 2 before the send and with 1 only
                                    // after the send succeeds, so a failed send leaves it at 2.
                                    func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
                                    // finished runs whether or not the send succeeds; only the
                                    // alert text differs.
                                    if (func.sendToServer()) {
                                        func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 1);
                                        func.alert(getString(R.string.msg_insertado_linea));
                                        finished();
                                    } else { func.alert(getString(R.string.msg_error_no_linea)); finished();}
                        }
                    }}).show();
            }
        }catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * Clears the form and the shared location state, rebuilds this screen with no location, then
     * switches to the Seleccion fragment.
     */
    public void finished(){
        resetForm(false);
        // With method 0, the setDefaults call below keeps ubicacion_id at -1, so checkUbicacion
        // hides the capture sections.
        Constants.ubicacion_id = -1; Constants.method=0; Constants.main_id = -1;
        setDefaults();
        Seleccion se = new Seleccion();
        func.changeFragment(cntxt, se);
    }

    /**
     * Loads the row whose id is stored in MAP_APP_IDS for the table and copies its columns into
     * MAP_LOCAL. If no row is found, MAP_LOCAL is left unchanged.
     */
    private void fillFormFromDB(){
        try {
            Cursor cur = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
            if (cur.moveToFirst()) {
                // Resets the map's keys from the table first; the loop then only overwrites keys
                // that have a matching column, so other keys keep the reset value.
                func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                for (String key : MAP_LOCAL.keySet()) {
                    if ( cur.getColumnIndex(key) >=0 ){MAP_LOCAL.put(key, cur.getString(cur.getColumnIndex(key)));}
                }

            }
            cur.close();
        }catch(Exception e){e.printStackTrace();}
    }


    /**
     * Sets both clickable and enabled on the next button together.
     */
    public void habilitar(boolean st){
        try{
            Button btnNext = (Button) rootView.findViewById(R.id.btnAvanzar); btnNext.setClickable(st); btnNext.setEnabled(st);
        }catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Rebuilds the whole screen state. It is called on create, after a failed caso_id check, and
     * from finished.
     */
    public void setDefaults(){
        try {

            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager = null;
            // The shared manager is replaced on every call. Its new listener gets this fragment's
            // GPS labels and MAP_LOCAL.
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
            // A minimum time and distance of 0 request every GPS fix the provider delivers.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // hasGPS reflects whether the GPS provider is enabled at this moment;
            // validateAndSetValues checks it before saving.
            Constants.hasGPS =  Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Order matters: resetForm(false) clears the stored id before getValues may restore
            // today's record and refill the fields.
            checkUbicacion();
            resetForm(false);
            getValues();
            setTopInfo();
            setButtonListeners();

        }catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Fills the shared location fields in Constants according to Constants.method. If a case is
     * set, it then looks for a record saved today for that case.
     */
    public  void getValues(){
        try{
            switch(Constants.method){
                // Method 0 means no location: the id is cleared and the today-record lookup below
                // is skipped.
                case 0: Constants.ubicacion_id=-1; break;
                // Methods 1 and 3 read the location row by ubicacion_id; if none is found, an
                // alert is shown and the old Constants values are kept.
                case 1:
                case 3:
                    Cursor cur = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    if (cur.moveToFirst()) {
                        Constants.ubic_finca_name = cur.getString(cur.getColumnIndex("field_name"));
                        Constants.ubic_lote_name = cur.getString(cur.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha = cur.getString(cur.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name = cur.getString(cur.getColumnIndex("codigo_caso")) ;
                        Constants.ubic_productor_name = cur.getString(cur.getColumnIndex("productor"));
                        Constants.ubic_caso_id = cur.getInt(cur.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id = cur.getInt(cur.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id = cur.getInt(cur.getColumnIndex("field_id"));
                        Constants.ubicacion_lat = cur.getFloat(cur.getColumnIndex("latitud"));
                        Constants.ubicacion_lon = cur.getFloat(cur.getColumnIndex("longitud"));
                    }else{ func.alert(getString(R.string.edo_no_ubicacion));  }
                    cur.close();
                    break;
                // Method 2 takes the location from the QR text; an empty text leaves every value
                // as it was.
                case 2:
                    if (Constants.qrRawText.compareTo("") != 0) {
                        // Fields are "&"-separated in a fixed order: indexes 0 to 3 are ids, 4 to
                        // 6 and 8 are names, and 9 and 10 are longitude-paired coordinates. Index
                        // 7 is not read. A text with fewer than 11 fields throws, and the catch
                        // ends the method.
                        String[] rawQR = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(rawQR[0]);
                        Constants.ubic_caso_id = Integer.valueOf(rawQR[1]);
                        Constants.ubic_lote_id = Integer.valueOf(rawQR[2]);
                        Constants.ubic_finca_id = Integer.valueOf(rawQR[3]);
                        Constants.ubic_finca_name = rawQR[4];
                        Constants.ubic_lote_name = rawQR[5];
                        Constants.ubic_caso_name = rawQR[6];
                        Constants.ubic_productor_name = rawQR[8];
                        Constants.ubicacion_lat = Float.valueOf(rawQR[9]);
                        Constants.ubicacion_lon = Float.valueOf(rawQR[10]);
                    }
                    break;
            }

            //básicamente es válido que el caso_id sea válido, lo demás son datos son que son extra de confirmar
            if(Constants.ubicacion_id > 0){

                //info del formulario en BD del día de hoy para el caso, con estatus 3
                int chk = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");

                // When today's record exists, its id is stored so the next save updates it instead
                // of inserting a new one.
                if( chk > 0){
                    Constants.MAP_APP_IDS.put(bit_table1, chk);
                    main_id = chk;
                    fillFormFromDB();  //llena el MAP_LOCAL
                    resetForm(true); //aquí solamente restaura los valores del MAP_LOCAL y los pone en en layout
                }else{
                    // -1 makes the next insertUpdateMain insert a new row.
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Hides the GPS, info, capture and button sections together when no location is chosen, and
     * writes the no-location message to the bottom label, or clears it.
     */
    private void checkUbicacion (){
        try {
            int show = View.VISIBLE;
            String alert = "";
            // The capture sections are shown unless no location is selected.
            if (Constants.ubicacion_id <= 0) { show = View.GONE; alert = getString(R.string.edo_no_ubicacion);  }

            ((LinearLayout) rootView.findViewById(R.id.divGPS)).setVisibility(show);
            ((LinearLayout) rootView.findViewById(R.id.divInfoGral)).setVisibility(show);
            ((LinearLayout) rootView.findViewById(R.id.divCaptura)).setVisibility(show);
            ((LinearLayout) rootView.findViewById(R.id.divBotones)).setVisibility(show);

            ((TextView) rootView.findViewById(R.id.lblInfoBottom)).setText(alert);

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns false when there is no location, or when latitude or longitude is 0. In the 0 case,
     * the thrown EmptyStackException is caught right here, so caso_id is not written to MAP_REG.
     */
    private boolean setTopInfo(){
        try {
            if(Constants.ubicacion_lat ==0 || Constants.ubicacion_lon==0){ func.alert(getString(R.string.msg_error_no_QRPosicion));  throw new EmptyStackException();}
            if (Constants.ubicacion_id > 0){
                // validateAndSetValues depends on this caso_id entry; without it the save is
                // refused.
                Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id) );
                txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
                txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
                txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
                txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);
                txtVal5 = (TextView) rootView.findViewById(R.id.txtVal5);
                txtVal6 = (TextView) rootView.findViewById(R.id.txtVal6);
                txtVal7 = (TextView) rootView.findViewById(R.id.txtVal7);
                txtVal1.setText( Constants.ubic_caso_name );
                txtVal2.setText( Constants.ubic_caso_fecha );
                txtVal3.setText( Constants.ubic_productor_name );
                txtVal4.setText( Constants.ubic_finca_name );
                txtVal5.setText( Constants.ubic_lote_name );
                // Shown as "(longitude, latitude)" with up to five decimals, e.g. -87.123456
                // becomes -87.12346. txtVal7 is not written here; the same view is given to
                // MyLocationListener as tvDist.
                txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
            }else{Constants.ubicacion_id=-1; Constants.qrRawText=""; Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id) ); Constants.method=0; return false;}
        }catch (Exception e){e.printStackTrace();return false;  }
        return true;
    }




    /**
     * Shared by the harvested and discarded fields so that edits to either one recompute the net
     * quintals field.
     */
    TextWatcher txtW = new TextWatcher() {
        EditText etCosechados, etDescartados, etReales;
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if( s.toString().trim().compareTo("") != 0 ) {
                    etCosechados = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
                    etDescartados = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
                    etReales = (EditText) rootView.findViewById(R.id.txt_quintales_reales);
                    if ( etCosechados.getText().toString().trim().compareTo("") != 0 && etDescartados.getText().toString().trim().compareTo("") != 0  ) {
                        if ( func.isNumeric(etCosechados.getText().toString()) && func.isNumeric(etDescartados.getText().toString()) ) {
                            // Both values must be non-empty, numeric and not negative. Then net =
                            // harvested minus discarded, e.g. 120 and 20 give "100.0", as
                            // String.valueOf on a float adds ".0".
                            if ( Float.valueOf( etCosechados.getText().toString() ) >= 0 && Float.valueOf( etDescartados.getText().toString() ) >= 0 ) {
                                etReales.setText( String.valueOf( Float.valueOf( etCosechados.getText().toString() ) - Float.valueOf( etDescartados.getText().toString() ) ) );
                            }
                        }
                    }
                }
            } catch (Exception e) {  e.printStackTrace(); }
        }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void afterTextChanged(Editable s) { }
    };

    /**
     * With restore false it clears the stored id so the next save inserts; with true it copies
     * MAP_LOCAL values back into the fields. In both cases it ends by disabling the next button.
     */
    private void resetForm(boolean restore){
        try {

            if (restore == false) { Constants.MAP_APP_IDS.put(bit_table1, -1); }

            EditText ed = (EditText) rootView.findViewById(R.id.txt_area_programada);
            if (restore == true) { ed.setText(MAP_LOCAL.get("area_programada")); }

            EditText ed2 = (EditText) rootView.findViewById(R.id.txt_area_ejecutada);
            if (restore == true) { ed2.setText(MAP_LOCAL.get("area_ejecutada")); }

            EditText ed3 = (EditText) rootView.findViewById(R.id.txt_area_descartada);
            if (restore == true) { ed3.setText(MAP_LOCAL.get("area_descartada")); }

            EditText ed4 = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
            // The watcher is added to both quintal fields before they are filled, so restoring
            // them also recomputes the net quintals.
            ed4.addTextChangedListener(txtW);
            if (restore == true) { ed4.setText(MAP_LOCAL.get("quintales_cosechados")); }

            EditText ed5 = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
            ed5.addTextChangedListener(txtW);
            if (restore == true) { ed5.setText(MAP_LOCAL.get("quintales_descartados")); }

            EditText ed6 = (EditText) rootView.findViewById(R.id.txt_quintales_reales);
            if (restore == true) {  ed6.setText(MAP_LOCAL.get("quintales_reales")); }

            EditText ed7 = (EditText) rootView.findViewById(R.id.txt_contenido_humedad_semilla);
            if (restore == true) {  ed7.setText(MAP_LOCAL.get("humedad_semilla")); }

            EditText ed8 = (EditText) rootView.findViewById(R.id.txt_observacion);
            // The note is always cleared first, so a reset without restore leaves it empty.
            ed8.setText(null);
            if (restore == true) { ed8.setText(MAP_LOCAL.get("observacion")); }

            RadioButton rd_requiere_si = (RadioButton) rootView.findViewById(R.id.rd_requiere_si);
            RadioButton rd_requiere_no = (RadioButton) rootView.findViewById(R.id.rd_requiere_no);
            rd_requiere_si.setChecked(false);
            // "no" is the default choice; when restoring, only a stored "0" selects "si", matching
            // how validateAndSetValues saves it.
            rd_requiere_no.setChecked(true);
            if (restore == true) { if ( "0".equals(MAP_LOCAL.get("ultima_visita")) ){ rd_requiere_si.setChecked(true); }    else { rd_requiere_no.setChecked(true); }
            }

            habilitar(false);

        }catch (Exception e) { e.printStackTrace();  }
    }

    /**
     * Wires the next button to fnNext; setDefaults calls this on every rebuild.
     */
    public void setButtonListeners(){
        Button btn_next = (Button) rootView.findViewById(R.id.btnAvanzar);
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnNext(v);
            }
        });
    }


}
