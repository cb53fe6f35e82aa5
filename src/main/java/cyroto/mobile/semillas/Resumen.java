/*
 * Shows a fragment form that records seed-origin data for the current location and saves it as one
 * row of the "origen_semillas" table. On creation it finds or registers a master map in the static
 * Constants.MAP_APP, starts GPS updates, and clears the form. It then loads the location from the
 * database or from QR text, depending on Constants.method, and reloads a matching same-day row if
 * one exists. It also shows or hides the form sections and fills the header labels. Pressing the
 * advance button validates each field into the master map, inserts or updates the row according to
 * Constants.MAP_APP_IDS, and then switches to the next fragment. Most state is shared through
 * static Constants fields, so the order of these steps matters.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

public class  Resumen extends Fragment {
    TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom,lblInfoGPS;
    View rootView;
    Context cntxt;
    Spinner cbo;
    Button btnGlobal;
    EditText edit;
    /**
     * Column-name to value map for the master record; the same object sits under key "1" of
     * MAP_LOCAL_ARR and, through that, in Constants.MAP_APP, so writes here are visible from
     * Constants.
     */
    Map<String, String> MAP_LOCAL;
    Map<String, Map<String, String>> MAP_LOCAL_ARR;
    /**
     * Row id of the master record, taken from a successful insert or from an existing row found in
     * getValues.
     */
    long main_id;
    DBHelper dbH;
    /**
     * Serves as the database table name and as the key into Constants.MAP_APP and
     * Constants.MAP_APP_IDS.
     */
    String bit_table1 = "origen_semillas";

    FuncionesGenerales func;
    /**
     * Used by setTopInfo for coordinates: up to five decimals with trailing zeros dropped, so
     * 12.3456789 prints as 12.34568 and 1.5 prints as 1.5.
     */
    DecimalFormat format = new DecimalFormat("#.#####"); //coordenadas
    DecimalFormat format2 = new DecimalFormat("#.##"); //metros
    DecimalFormat format3 = new DecimalFormat("#,###,###.##"); //numeros
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    float accuracy=1000*10;
    LocationManager mlocManager;
    boolean hasAccuracy=false;
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7,txtVal8;

    WebView wbv;
    RelativeLayout RL;
    String _htmlval;

    /**
     * Returns the inflated view, or null if any step throws; func and dbH are created before
     * anything else because every later step uses them.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        try{

            rootView = inflater.inflate(
                    R.layout.a11_origen_semilla, container, false);

            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt,"db_SICESE",null,59);

            // Runs before the Constants.MAP_APP lookup below.
            func.createMapApp(String.valueOf(Constants.ubicacion_id));

            Constants.tab_active=7;

            // On first visit an empty master map is created and registered; otherwise the stored
            // map is reused, so values captured earlier in the session survive when the fragment
            // is recreated.
            if(Constants.MAP_APP.get(bit_table1)==null){
                MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
                MAP_LOCAL = new HashMap<String, String>();
                MAP_LOCAL_ARR.put("1",MAP_LOCAL); //el 1 indica el registro maestro donde se llenan datos principales
                Constants.MAP_APP.put(bit_table1,MAP_LOCAL_ARR);
            }else{
                MAP_LOCAL_ARR = Constants.MAP_APP.get(bit_table1);
                MAP_LOCAL = MAP_LOCAL_ARR.get("1");
            }

            // Must run after MAP_LOCAL is assigned, since the location listener and the form reset
            // both receive or read it.
            setDefaults();

            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Attaches a selection listener only when the spinner is the crop combo; for any other spinner
     * nothing is attached.
     */
    protected void listener(final Spinner spin){
        try {
            // The variety spinner is looked up once and kept in a one-element final array so the
            // anonymous listener can capture it.
            final Spinner[] cbo_variedad = new Spinner[1];

            //si cambia el combo de cultivos
            if(spin.getId()== R.id.cbo_cultivo){
                cbo_variedad[0] =(Spinner) rootView.findViewById(R.id.cbo_variedad);
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        // Selecting the placeholder prompt resets the varieties; any real crop is
                        // turned into its id by display text, and the varieties for that id are
                        // loaded.
                        if (spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo))!=0) {
                            //en base al catalogo modal para variedades, recuperamos los valores del APP, que son los que ya tienen el id
                            try {
                                Cursor result = dbH.getVariedades(dbH.getIDPorValor("cultivos",spin.getSelectedItem().toString()));
                                try {
                                    if (result.moveToFirst()) {
                                        // A non-empty cursor refills the variety combo; an empty
                                        // one leaves only the "select crop" prompt.
                                        func.fillCombo(cbo_variedad[0],result);
                                    } else {
                                        func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                                    }
                                } finally {
                                    // The cursor is closed whether filling or resetting succeeded
                                    // or threw.
                                    if (result != null) {
                                        result.close();
                                    }
                                }
                            } catch (SQLiteException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order: GPS enabled, position values present, a case id, GPS accuracy,
     * and then each form field in screen order. The first failure shows an alert, moves focus to
     * that field and returns false. Each accepted field is written to MAP_LOCAL at once, so a
     * failure part way through leaves the earlier fields already updated in the map.
     */
    private boolean validateAndSetValues(boolean fromButton){
        try {
            //validate GPS
            if(!Constants.hasGPS){
                func.alert(getString(R.string.msg_habilitar_GPS));
                return Constants.hasGPS;
            }

            if(!func.hasAllGPSValues()){
                func.alert(getString(R.string.msg_esperando_posicion));
                return false;
            }


            //verificamos que exista caso
            String caso_id = "";
            // A missing or empty caso_id in Constants.MAP_REG is treated as "".
            if(Constants.MAP_REG.get("caso_id")== null || Constants.MAP_REG.get("caso_id").length() == 0){
                caso_id = "";
            }else{
                caso_id = Constants.MAP_REG.get("caso_id");
            }

            // A zero or negative case id is rejected like an empty one; text that is not an
            // integer makes Integer.valueOf throw, which ends in the outer catch with the generic
            // validation alert.
            if(caso_id.length() == 0 || Integer.valueOf(Constants.MAP_REG.get("caso_id")) <= 0){
                // Clears the location state and rebuilds the whole screen through setDefaults
                // before alerting.
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                // This expression is false here, because the branch is only entered when its
                // opposite held.
                return caso_id.length() != 0 && Integer.valueOf(Constants.MAP_REG.get("caso_id"))>0;
            }

            //verificamos la precision
            if(!Constants.hasAccuracy){
                func.alert(getString(R.string.msg_precision));
                return Constants.hasAccuracy;
            }


            //*******VALIDA PASO 1**********//
            //VALIDA COMBOS
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo);
            // Each combo must pass both isNotEmpty and isValidSelection; what is stored is the id
            // looked up from the selected display text in the "cultivos" table, not the text
            // itself.
            String msg = getString(R.string.msg_valida_11_1);
            String val = cbo.getSelectedItem().toString();
            if(!func.isNotEmpty(val,msg)){
                cbo.requestFocus();
                return false;
            }
            if(!func.isValidSelection(val,msg)){
                cbo.requestFocus();
                return false;
            }else{
                MAP_LOCAL.put("cultivo_id",dbH.getIDPorValor("cultivos",cbo.getSelectedItem().toString()));
            }

            cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad);
            msg = getString(R.string.msg_valida_11_2);
            val = cbo.getSelectedItem().toString();
            if(!func.isNotEmpty(val,msg)){
                cbo.requestFocus();
                return false;
            }
            if(!func.isValidSelection(val,msg)){
                cbo.requestFocus();
                return false;
            }else{
                // The variety id is looked up by display text in the "variedades" table.
                MAP_LOCAL.put("variedad_id",dbH.getIDPorValor("variedades",cbo.getSelectedItem().toString()));
            }

            cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria);
            msg = getString(R.string.msg_valida_11_3);
            val = cbo.getSelectedItem().toString();
            if(!func.isNotEmpty(val,msg)){
                cbo.requestFocus();
                return false;
            }
            if(!func.isValidSelection(val,msg)){
                cbo.requestFocus();
                return false;
            }else{
                MAP_LOCAL.put("categoria_id",dbH.getIDPorValor("categorias",cbo.getSelectedItem().toString()));
            }

            //VALIDA FECHA
            msg = getString(R.string.msg_valida_11_4);
            // The analysis date must be non-empty and pass func.isDate; it is stored exactly as
            // typed.
            DateDisplayPicker textView=(DateDisplayPicker)rootView.findViewById(R.id.txt_fecha_analisis);
            val = textView.getText().toString();
            if(!func.isNotEmpty(val,msg)){
                textView.requestFocus();
                return false;
            }
            if(!func.isDate(val)){
                func.alert(msg);
                textView.requestFocus();
                return false;
            }else{
                MAP_LOCAL.put("fecha_analisis",val);
            }

            //VALIDA GERMINACION
            msg = getString(R.string.msg_valida_11_5);
            // Germination must be numeric and pass validaRango with bounds 0 and 100, so "85.5" is
            // accepted and "120" is rejected; the original string, not the parsed float, is
            // stored.
            EditText txt = (EditText) rootView.findViewById(R.id.txt_germinacion);
            val = txt.getText().toString();
            if(!func.isNotEmpty(val,msg)){
                txt.requestFocus();
                return false;
            }
            if(!func.isNumeric(val)){
                func.alert(msg);
                txt.requestFocus();
                return false;
            }else{
                if(!func.validaRango(Float.valueOf(val),msg,0,100)){
                    func.alert(msg);
                    txt.requestFocus();
                    return false;
                }
                MAP_LOCAL.put("germinacion",val);
            }

            //VALIDA PUREZA
            msg = getString(R.string.msg_valida_11_6);
            // Physical purity follows the same numeric and 0 to 100 rules as germination.
            txt = (EditText) rootView.findViewById(R.id.txt_pureza);
            val = txt.getText().toString();
            if(!func.isNotEmpty(val,msg)){
                txt.requestFocus();
                return false;
            }
            if(!func.isNumeric(val)){
                func.alert(msg);
                txt.requestFocus();
                return false;
            }else{
                if(!func.validaRango(Float.valueOf(val),msg,0,100)){
                    func.alert(msg);
                    txt.requestFocus();
                    return false;
                }
                MAP_LOCAL.put("pureza_fisica",val);
            }

            //VALIDA ETIQUETA
            msg = getString(R.string.msg_valida_11_7);
            // The label number and, further down, the lot only need to be non-empty; any text is
            // accepted.
            txt = (EditText) rootView.findViewById(R.id.txt_etiqueta);
            val = txt.getText().toString();
            if(!func.isNotEmpty(val,msg)){
                txt.requestFocus();
                return false;
            } else{
                MAP_LOCAL.put("numero_etiqueta",val);
            }

            //VALIDA AÑO PRODUCCION - COMBO
            cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion);
            // The production year is stored as the selected year text, not as an id.
            msg = getString(R.string.msg_valida_11_8);
            val = cbo.getSelectedItem().toString();
            if(!func.isNotEmpty(val,msg)){
                cbo.requestFocus();
                return false;
            }
            if(!func.isValidSelection(val,msg)){
                cbo.requestFocus();
                return false;
            }else{
                MAP_LOCAL.put("ano_produccion",val);
            }

            //VALIDA LOTE
            msg = getString(R.string.msg_valida_11_9);
            txt = (EditText) rootView.findViewById(R.id.txt_lote);
            val = txt.getText().toString();
            if(!func.isNotEmpty(val,msg)){
                txt.requestFocus();
                return false;
            } else{
                MAP_LOCAL.put("lote",val);
            }

            // Reached only when every check above passed and every field is now in MAP_LOCAL.
            return true;

        } catch (Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stamps the map with date, date-time, updated time, status "3", the value from func.getIMEI()
     * and caso_id taken from Constants.ubicacion_id, then writes the row. The method relies on
     * resetForm or getValues having stored an id under bit_table1; an absent entry would fail on
     * unboxing and end in the catch, which returns false.
     */
    public boolean insertUpdateMain(){
        try {
            //almacena fecha de inserción de registro
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());//fecha_hora
            MAP_LOCAL.put(Constants.nomUpdated,func.ahora());
            MAP_LOCAL.put(Constants.nomStatus,"3");
            MAP_LOCAL.put(Constants.nomIMEI,func.getIMEI());
            MAP_LOCAL.put("caso_id",String.valueOf(Constants.ubicacion_id));

            // An id of zero or less means no row exists yet, so the map is inserted; a positive id
            // means that row is updated with the whole map.
            if(Constants.MAP_APP_IDS.get(bit_table1)<=0){
                //ES NUEVO REGISTRO - insert
                main_id = func.insertFromMap(dbH,bit_table1,MAP_LOCAL);
                // A positive id means the insert succeeded; storing it in Constants.MAP_APP_IDS
                // sends the next save down the update path. For example, a first save that returns
                // 12 makes a second press update row 12.
                if(main_id>0){
                    //insertó
                    MAP_LOCAL_ARR.put("1",MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1,MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1,(int)main_id);
                    func.alert(getString(R.string.msg_insertado));
                    return true;
                }else{
                    //registro NO guardado
                    func.alert(getString(R.string.msg_error_insertar));
                    return false;
                }
            }else{
                //ya había sido guardado antes - update
                if(dbH.updateWithMap(bit_table1,Constants.MAP_APP_IDS.get(bit_table1),MAP_LOCAL)){
                    MAP_LOCAL_ARR.put("1",MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1,MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1,(int)main_id);
                    func.alert(getString(R.string.msg_actualizado));
                    return true;
                } else{
                    func.alert(getString(R.string.msg_error_act_status));
                    return false;
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each step runs only if the previous one returned true, so any validation or save failure
     * leaves the user on this screen.
     */
    public void fnNext(View v){
        try {
            if(validateAndSetValues(false)){
                if(insertUpdateMain()){
                    //next screen
                    a12_semilla_producir dest = new a12_semilla_producir();
                    func.changeFragment(cntxt,dest);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Reads the row whose id is stored for this table, re-initialises MAP_LOCAL for that table,
     * then copies each map key that matches a column. Keys with no matching column keep their
     * values, and if no row is found the map is left untouched.
     */
    private void fillFormFromDB(){
        try {
            Cursor cursor = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
            if (cursor.moveToFirst()) {
                func.initializeMapFromTable(bit_table1,MAP_LOCAL);
                for (String key : MAP_LOCAL.keySet()) {
                    if(cursor.getColumnIndex(key)>= 0){
                        // put only replaces the value of a key already present, so the keySet
                        // being iterated is not changed structurally.
                        MAP_LOCAL.put(key,cursor.getString(cursor.getColumnIndex(key)));
                    }
                }
            }
            cursor.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Sets both clickable and enabled so the advance button is fully on or off; resetForm always
     * calls this with false.
     */
    public void habilitar(boolean val){
        try {
            Button btn;
            btn = (Button) rootView.findViewById(R.id.btnAvanzar);
            btn.setClickable(val);
            btn.setEnabled(val);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Binds the GPS labels, replaces the shared location manager and listener, and then prepares
     * the form in a fixed order.
     */
    public void setDefaults(){
        try {
            //funciones GPS
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager=null;
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener receives the coordinate and accuracy labels and MAP_LOCAL.
            Constants.mlocListener = new MyLocationListener(cntxt,tvLat,tvLon,tvAcc,tvDist,null,false,MAP_LOCAL,lblInfoGPS);
            // A minimum time and distance of 0 ask for every GPS update the provider delivers;
            // whether GPS is enabled is recorded right after, for the check in
            // validateAndSetValues.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // The form is cleared and its id set to -1 before getValues, so a matching row found
            // there can refill the form without being wiped afterwards.
            resetForm(false);
            getValues();
            checkUbicacion();
            setTopInfo();
            setButtonListeners();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void getValues(){
        try {
            //1. get data from methods QR or manual

            switch (Constants.method){
                // Method 0 means no location was supplied; values 1 and 3 read the location from
                // the database; value 2 parses the QR text; any other value changes nothing here.
                case 0:
                    //no trajo nada
                    Constants.ubicacion_id=-1;
                    break;
                case 1:
                case 3:
                    //get label from DB
                    Cursor result = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    // When the location row is missing, only an alert is shown, and the Constants
                    // location fields keep their previous values.
                    if (result.moveToFirst()) {
                        Constants.ubic_finca_name = result.getString(result.getColumnIndex("field_name"));
                        Constants.ubic_lote_name = result.getString(result.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha = result.getString(result.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name = result.getString(result.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name = result.getString(result.getColumnIndex("productor"));
                        Constants.ubic_caso_id = result.getInt(result.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id = result.getInt(result.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id = result.getInt(result.getColumnIndex("field_id"));
                        Constants.ubicacion_lat = result.getFloat(result.getColumnIndex("latitud"));
                        Constants.ubicacion_lon = result.getFloat(result.getColumnIndex("longitud"));
                    } else {
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    result.close();
                    break;
                case 2:
                    //get label from Constants.qrRawText
                    if(Constants.qrRawText.compareTo("")!=0){
                        // The QR text is split on "&" and read by position, from index 0 to 10
                        // with index 7 skipped. Text with fewer than 11 fields, or a non-numeric
                        // id or coordinate, throws; the outer catch then skips the existing-row
                        // lookup below.
                        String[] arr = Constants.qrRawText.split("&");

                        //assign values from QR
                        Constants.ubicacion_id = Integer.valueOf(arr[0]); //0 ubicacion id
                        Constants.ubic_caso_id = Integer.valueOf(arr[1]); //1 caso
                        Constants.ubic_lote_id = Integer.valueOf(arr[2]); //2 lote
                        Constants.ubic_finca_id = Integer.valueOf(arr[3]); //3 finca
                        Constants.ubic_finca_name = arr[4]; //4 finca
                        Constants.ubic_lote_name = arr[5]; //5 lote
                        Constants.ubic_caso_name = arr[6]; //6 caso
                        Constants.ubic_productor_name = arr[8]; //8 productor
                        Constants.ubicacion_lat = Float.valueOf(arr[9]); //9 lat punto
                        Constants.ubicacion_lon = Float.valueOf(arr[10]); //10 lon punto
                    }

                    break;
            }

            // Looks for a row for this location using today's date from func.hoy(), the location
            // id and status "3", which is the same status that insertUpdateMain writes.
            if(Constants.ubicacion_id > 0){
                //si tiene una ubicación válida, entonces busque si ya existe para reasignar id en la sesion
                int id = func.checkIfExistsOnTable(dbH,bit_table1,func.hoy(),String.valueOf(Constants.ubicacion_id),"3");
                // When a row is found its id is reused and the form is refilled from it; otherwise
                // -1 makes the next save insert.
                if(id>0){
                    //if exists then retrieve bring details
                    Constants.MAP_APP_IDS.put(bit_table1,id);
                    main_id = id;
                    fillFormFromDB();
                    resetForm(true);
                }else{
                    Constants.MAP_APP_IDS.put(bit_table1,-1);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkUbicacion() {
        try {
            //verifica si hay ubicacion
            String msg;
            // Without a valid location the GPS, general info, capture and button sections are
            // hidden and a message is shown at the bottom; with one they are shown and the message
            // is cleared.
            int visibilidad;
            if (Constants.ubicacion_id<=0) {
                visibilidad = View.GONE;
                msg = getString(R.string.edo_no_ubicacion);
            } else {
                visibilidad = View.VISIBLE;
                msg = "";
            }

            ((LinearLayout)rootView.findViewById(R.id.divGPS)).setVisibility(visibilidad);
            ((LinearLayout)rootView.findViewById(R.id.divInfoGral)).setVisibility(visibilidad);
            ((LinearLayout)rootView.findViewById(R.id.divCaptura)).setVisibility(visibilidad);
            ((LinearLayout)rootView.findViewById(R.id.divBotones)).setVisibility(visibilidad);
            ((TextView) rootView.findViewById(R.id.lblInfoBottom)).setText(msg);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the location has non-zero coordinates and a positive id.
     */
    private boolean setTopInfo() {
        try {

            // A zero latitude or longitude alerts and throws; the local catch turns that into a
            // false result, and Constants.MAP_REG is not updated.
            if (Constants.ubicacion_lat==0f || Constants.ubicacion_lon==0f){
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }else if (Constants.ubicacion_id > 0) {

                // Storing the location id as caso_id is what lets validateAndSetValues pass its
                // case check.
                Constants.MAP_REG.put("caso_id",String.valueOf(Constants.ubicacion_id));
                txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1); //caso_name = codigo_caso
                txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2); //fecha
                txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3); //productor_name
                txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4); //finca_name = field_name
                txtVal5 = (TextView) rootView.findViewById(R.id.txtVal5); //lote_name = parcel
                txtVal6 = (TextView) rootView.findViewById(R.id.txtVal6); //gps
                txtVal7 = (TextView) rootView.findViewById(R.id.txtVal7);

                txtVal1.setText(Constants.ubic_caso_name);
                txtVal2.setText(Constants.ubic_caso_fecha);
                txtVal3.setText(Constants.ubic_productor_name);
                txtVal4.setText(Constants.ubic_finca_name);
                txtVal5.setText(Constants.ubic_lote_name);
                // Shows longitude first and then latitude, for example "( 12.34568, 1.5 )".
                txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
                return true;

            } else {
                // With no valid location the shared state is cleared and caso_id becomes "-1",
                // which validateAndSetValues rejects because it is not positive.
                Constants.ubicacion_id=-1;
                Constants.qrRawText="";
                Constants.MAP_REG.put("caso_id",String.valueOf(Constants.ubicacion_id));
                Constants.method=0;
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * With fromDB false the form gets default values and the stored id becomes -1; with fromDB
     * true every field is loaded from MAP_LOCAL, which fillFormFromDB has just filled.
     */
    private void resetForm(boolean fromDB){
        try {

            //ID
            //registro id = -1 si es nuevo
            if(!fromDB) Constants.MAP_APP_IDS.put(bit_table1,-1);

            //GERMINACION
            EditText edit =  (EditText) rootView.findViewById(R.id.txt_germinacion);
            // Text fields are first set to their default and then overwritten when loading from
            // the database.
            edit.setText("0");
            if(fromDB){
                edit.setText(MAP_LOCAL.get("germinacion"));
            }

            //PUREZA
            edit =  (EditText) rootView.findViewById(R.id.txt_pureza);
            edit.setText("0");
            if(fromDB){
                edit.setText(MAP_LOCAL.get("pureza_fisica"));
            }

            //ETIQUETA
            edit =  (EditText) rootView.findViewById(R.id.txt_etiqueta);
            edit.setText("");
            if(fromDB){
                edit.setText(MAP_LOCAL.get("numero_etiqueta"));
            }

            //LOTE
            edit =  (EditText) rootView.findViewById(R.id.txt_lote);
            edit.setText("");
            if(fromDB){
                edit.setText(MAP_LOCAL.get("lote"));
            }

            Spinner cbo_cultivo =  (Spinner) rootView.findViewById(R.id.cbo_cultivo);
            // The crop listener is removed while the crop combo is filled and selected, so setting
            // the saved crop does not trigger a variety reload that would reset the saved variety.
            cbo_cultivo.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH,"cultivos", cbo_cultivo,true);
            if(fromDB){
                // Selection is by adapter position of the display text returned for the stored id;
                // passing false sets it without animation.
                cbo_cultivo.setSelection(((ArrayAdapter)cbo_cultivo.getAdapter()).getPosition(dbH.getValorPorID("cultivos",MAP_LOCAL.get("cultivo_id"))), false);
            }

            Spinner cbo_variedad =  (Spinner) rootView.findViewById(R.id.cbo_variedad);
            // The variety combo is reset first; when loading, it is refilled from the selected
            // crop before the saved variety can be selected in it.
            func.resetCombo(cbo_variedad,getString(R.string.lbl_seleccione_cultivo));
            if(fromDB){
                try {
                    Cursor result = dbH.getVariedades(dbH.getIDPorValor("cultivos",cbo_cultivo.getSelectedItem().toString()));
                    try {
                        if (result.moveToFirst()) {
                            func.fillCombo(cbo_variedad,result);

                        }
                    } finally {
                        if (result != null) {
                            result.close();
                        }
                    }
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                }
                cbo_variedad.setSelection(((ArrayAdapter)cbo_variedad.getAdapter()).getPosition(dbH.getValorPorID("variedades",MAP_LOCAL.get("variedad_id"))));
            }
            // The crop listener is attached again only after both combos hold their restored
            // values.
            listener(cbo_cultivo);

            Spinner cbo_categoria =  (Spinner) rootView.findViewById(R.id.cbo_categoria);
            func.fillComboFromTable(dbH,"categorias", cbo_categoria,true);
            if(fromDB){
                cbo_categoria.setSelection(((ArrayAdapter)cbo_categoria.getAdapter()).getPosition(dbH.getValorPorID("categorias",MAP_LOCAL.get("categoria_id"))));
            }

            //AÑO PRODUCCION
            int currentYear = func.getCurrentYear();
            // If getCurrentYear returns N, the array holds N, N-1, N-2, N-3 and N-4; the loop
            // stops at N-5, so it fills exactly the five slots.
            String[] values = new String[5];
            int index=0;
            for(int y = currentYear;y>currentYear-5;y--){
                values[index]=String.valueOf(y);
                index++;
            }
            Spinner cbo_produccion =  (Spinner) rootView.findViewById(R.id.cbo_ano_produccion);
            func.fillComboWithArray(cbo_produccion,values, true);
            if(fromDB){
                cbo_produccion.setSelection(((ArrayAdapter)cbo_produccion.getAdapter()).getPosition(MAP_LOCAL.get("ano_produccion")));
            }

            //FECHA
            DateDisplayPicker textView=(DateDisplayPicker)rootView.findViewById(R.id.txt_fecha_analisis);
            // The analysis date is written only when loading; otherwise the picker keeps whatever
            // text it already had.
            if(fromDB){
                textView.setText(MAP_LOCAL.get("fecha_analisis"));
            }

            // The advance button is disabled after every reset.
            habilitar(false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setButtonListeners(){
        Button boton = (Button) rootView.findViewById(R.id.btnAvanzar);
        boton.setOnClickListener(new View.OnClickListener() {
            // Every click runs the full validate, save and navigate sequence in fnNext.
            public void onClick(View v) {
                // Perform action on click
                fnNext(v);
            }
        });
    }
}
