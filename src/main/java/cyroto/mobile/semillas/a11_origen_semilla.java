/*
 * A form for seed-origin data tied to one location case, saved as one row per case per day in the
 * origen_semillas table. onCreateView builds the helpers and calls setDefaults. setDefaults starts
 * GPS updates, clears and refills the form and loads the case from the shared Constants fields,
 * either from the database or from QR text. If today's row for that case already exists, it is
 * loaded back into the widgets. The advance button runs fnNext, which validates the widgets into
 * MAP_LOCAL, asks for confirmation and then inserts or updates the row. On success it opens
 * a12_semilla_producir. State is shared through the static Constants maps and fields, which other
 * screens read and write too.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every widget lookup goes through rootView, so no method here works before onCreateView has
 * inflated it.
 */
public class a11_origen_semilla extends Fragment {

    /**
     * Inflated layout of the form; null until onCreateView runs.
     */
    View rootView;
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    RelativeLayout RL;
    Spinner cbo;
    TextView lblInfoBottom,lblInfoGPS;
    TextView txtVal1,txtVal2,txtVal3,txtVal4,txtVal5,txtVal6,txtVal7,txtVal8;
    EditText edit;
    Button btnGlobal;
    WebView wbv;String _htmlval;

    /**
     * Column-name to value map for the row being edited. It is filled by validateAndSetValues or
     * fillFormFromDB, written to the table by insertUpdateMain, and also handed to
     * MyLocationListener.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * Holds MAP_LOCAL under the key "1", and that wrapper is what gets stored in Constants.MAP_APP
     * for this table.
     */
    Map<String,  Map<String, String>> MAP_LOCAL_ARR;

    /**
     * Shows up to five decimals with trailing zeros dropped, so a coordinate of 19.4326077 appears
     * as 19.43261.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // -----------------------------------------
    TextView tvLat,tvLon,tvAcc,tvDist;
    LocationManager mlocManager;
    float accuracy=10000.0F;
    boolean hasAccuracy=false;
    // -----------------------------------------

    String bit_table1="origen_semillas"; long main_id;

    public a11_origen_semilla(){
        // Required empty public constructor
    }

    /**
     * The order matters: cntxt must be set before the helpers are built, and both maps must exist
     * before setDefaults, which passes MAP_LOCAL to the location listener and may fill it from the
     * database.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.a11_origen_semilla, container, false);
            cntxt= getActivity();
            func=new FuncionesGenerales(cntxt);
            dbH=new DBHelper(cntxt,"db_SICESE",
                    null,59);

            func.createMapApp(String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();

            Constants.tab_active=7;

            setDefaults();

        }catch(Exception e ){
            e.printStackTrace();
            // Any failure during setup returns null, so the fragment shows no view rather than a
            // half-built form.
            return null;
        }
        return rootView;
    }

    // --------------------------------------------------------------------------------------------
    // Listener para manejar cambios en selección de los spinners.
    protected void listener(final Spinner spin) {

        try {
            // A one-element array lets the anonymous listener below read a spinner assigned later
            // in the switch; only the crop case sets it.
            final Spinner cbo_variedad[] = new Spinner[1];

            // Only the crop and producer spinners get listeners; any other spinner passed in falls
            // to the default case and is left unchanged.
            switch (spin.getId()) {
                case R.id.cbo_cultivo:
                    cbo_variedad[0] = (Spinner) rootView.findViewById(R.id.cbo_variedad);
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                            // The selection is compared by its display text; when the prompt entry
                            // is chosen, the variety spinner goes back to its own prompt instead
                            // of loading varieties.
                            if (spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {

                                try {
                                    // The crop id is looked up from the chosen display text, and
                                    // the varieties for that id are then read.
                                    Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos",
                                            spin.getSelectedItem().toString()));
                                    try {
                                        // An empty variety result resets the variety spinner to its
                                        // prompt. The cursor is closed in either case.
                                        if (c.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], c);
                                        } else {
                                            func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
                                        }
                                    } finally{
                                        if (c != null) {
                                            c.close();
                                        }
                                    }
                                } catch (SQLiteException e){
                                    e.printStackTrace();
                                }
                            } else {
                                func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo) );
                            }
                        }
                        // With nothing selected the variety spinner is also reset, so it never
                        // keeps varieties of a crop that is no longer chosen.
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo) );
                        }
                    });
                    break;
                case R.id.cbo_productores:
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {

                            LinearLayout div_nombre_productor;
                            EditText texto;
                            // Siempre vamos a mostrar u ocultar el layout
                            div_nombre_productor=(LinearLayout)rootView.findViewById(R.id.div_nombre_productor);
                            texto=(EditText)rootView.findViewById(R.id.txt_productor);

                            // Only the "new producer" entry shows the free-text name row. Any
                            // other choice empties the text and hides the row, so a typed name
                            // does not linger behind a listed producer.
                            if(spin.getSelectedItem().toString().compareTo(getString(R.string.msg_productor_nuevo))==0){
                                div_nombre_productor.setVisibility(View.VISIBLE);
                            }else{
                                texto.setText("");
                                div_nombre_productor.setVisibility(View.GONE);

                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });


                    break;
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------

    // --------------------------------------------------------------------------------------------
    private boolean validateAndSetValues(boolean nextForm){
        // The checks run in a fixed order and stop at the first failure. Fields already accepted
        // stay written into MAP_LOCAL even when a later one fails.
        boolean flag=false;
        try{

            // Revisa que tengamos localizacion
            flag=Constants.hasGPS;
            // GPS must be enabled, and Constants.hasGPS is set from the provider state in
            // setDefaults.
            if(!flag){ func.alert(getString(R.string.msg_habilitar_GPS)); return flag;
            }
            // Debemos tener todos los valores del GPS activos
            flag=func.hasAllGPSValues();
            if(!flag){ func.alert(getString(R.string.msg_esperando_posicion)); return flag;
            }

            // caso_id in Constants.MAP_REG is written by setTopInfo from Constants.ubicacion_id; a
            // missing case clears the location state and rebuilds the whole form.
            flag= (Constants.MAP_REG.get("caso_id")!=null && Constants.MAP_REG.get("caso_id")!="")?true:false;
            if(!flag){
                // Resetting method to 0 makes the following setDefaults and getValues treat the
                // screen as having no location.
                Constants.ubicacion_id=-1; Constants.qrRawText="";
                Constants.method=0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return flag;
            }

            // A non-numeric caso_id makes Integer.valueOf throw. The outer catch then shows the
            // generic error and returns false.
            flag= Integer.valueOf(Constants.MAP_REG.get("caso_id"))>0?true:false;
            if(!flag){
                Constants.ubicacion_id=-1; Constants.qrRawText="";
                Constants.method=0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return flag;
            }

            // Constants.hasAccuracy is a shared flag, so the position must meet the accuracy
            // requirement before any field is checked.
            flag=Constants.hasAccuracy;
            if(!flag){ func.alert(getString(R.string.msg_precision));
                return flag;
            }


            // == CULTIVO ========================================================================
            cbo= rootView.findViewById(R.id.cbo_cultivo);
            // Crop, variety and category follow the same pattern: non-empty, then a valid
            // selection, then the id looked up from the display text is stored.
            String msg = getString(R.string.msg_valida_11_1);
            String content = cbo.getSelectedItem().toString();
            if (!func.isNotEmpty(content, msg)) {
                cbo.requestFocus();
                return false;
            }else if(!func.isValidSelection(content, msg)){
                cbo.requestFocus();
                return false;
            }
            // The stored value is the table id, not the text; for example, a crop shown as its
            // name is saved as the id getIDPorValor returns for that name.
            MAP_LOCAL.put("cultivo_id",dbH.getIDPorValor("cultivos",cbo.getSelectedItem().toString()));
            // === VARIEDAD ======================================================================
            cbo= rootView.findViewById(R.id.cbo_variedad);
            msg = getString(R.string.msg_valida_11_2);
            content = cbo.getSelectedItem().toString();
            if (!func.isNotEmpty(content, msg)) {
                cbo.requestFocus();
                return false;
            }else if(!func.isValidSelection(content, msg)){
                cbo.requestFocus();
                return false;
            }
            MAP_LOCAL.put("variedad_id",dbH.getIDPorValor("variedades",cbo.getSelectedItem().toString()));
            // === CATEGORIA =====================================================================
            cbo= rootView.findViewById(R.id.cbo_categoria);
            msg = getString(R.string.msg_valida_11_3);
            content = cbo.getSelectedItem().toString();
            if (!func.isNotEmpty(content, msg)) {
                cbo.requestFocus();
                return false;
            }else if(!func.isValidSelection(content, msg)){
                cbo.requestFocus();
                return false;
            }
            MAP_LOCAL.put("categoria_id",dbH.getIDPorValor("categorias",cbo.getSelectedItem().toString()));
            // === FECHA DE ANÁLISIS =============================================================
            msg = getString(R.string.msg_valida_11_4);
            // The analysis date is required and must pass func.isDate. The accepted text is stored
            // as typed.
            DateDisplayPicker fecha=(DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_analisis);
            // On an empty date the method returns without refocusing the picker; isNotEmpty
            // receives the message for that case.
            content =fecha.getText().toString();  flag=func.isNotEmpty(content, msg);
            if(!flag){ return flag;  }
            flag=func.isDate(content);
            if(!flag){ func.alert(msg); fecha.requestFocus(); return flag; }
            MAP_LOCAL.put("fecha_analisis",content);
            // === GERMINACIÓN ==================================================================================
            msg = getString(R.string.msg_valida_11_5);
            // Germination is optional. When the field is empty nothing is put, so MAP_LOCAL keeps
            // whatever germinacion value it already held, for example one loaded from today's row.
            edit= (EditText) rootView.findViewById(R.id.txt_germinacion);
            content = edit.getText().toString();
            flag=func.isNotEmpty(content, msg);
            if(flag){
                if (!flag) {
                    edit.requestFocus();
                    return flag;
                }
                flag=func.isNumeric(content);
                if(!flag){ func.alert(msg); edit.requestFocus();return flag; }
                // Float.valueOf is only reached after isNumeric passes; the value is then checked
                // against the bounds 0 and 100 by validaRango.
                flag=func.validaRango(Float.valueOf(content),msg,0,100);
                if(!flag){ func.alert(msg); edit.requestFocus();return flag; }
                MAP_LOCAL.put("germinacion",content);
            }
            // === PUREZA FISICA =======================================================================
            msg = getString(R.string.msg_valida_11_6);
            edit= (EditText) rootView.findViewById(R.id.txt_pureza);
            content = edit.getText().toString();
            // Physical purity follows the same optional, numeric, 0-to-100 rules as germination
            // and is stored under pureza_fisica.
            flag=func.isNotEmpty(content, msg);
            if(flag){
                if (!flag) {
                    edit.requestFocus();
                    return flag;
                }
                flag=func.isNumeric(content);
                if(!flag){ func.alert(msg); edit.requestFocus();return flag; }
                flag=func.validaRango(Float.valueOf(content),msg,0,100);
                if(!flag){ func.alert(msg); edit.requestFocus();return flag; }
                MAP_LOCAL.put("pureza_fisica",content);
            }
            // === CODIGO DE ETIQUETA ==================================================================
            msg = getString(R.string.msg_valida_11_7);
            // The label code is required and is stored as typed, with no format check.
            edit= (EditText) rootView.findViewById(R.id.txt_etiqueta);
            content = edit.getText().toString();
            flag=func.isNotEmpty(content, msg);
            if(!flag){  edit.requestFocus();return flag; }
            MAP_LOCAL.put("numero_etiqueta",content);
            // === AÑO DE PRODUCCIÓN === COMBO
            cbo= rootView.findViewById(R.id.cbo_ano_produccion);
            msg = getString(R.string.msg_valida_11_8);
            content = cbo.getSelectedItem().toString();
            // The year uses the isValidSelection variant with false. If the year is not valid it
            // is simply not stored, and validation does not stop here.
            flag=func.isValidSelection(content, msg,false);
            if (flag) {
                if (!flag) { cbo.requestFocus(); return flag; }
                MAP_LOCAL.put("ano_produccion",content);
            }
            // === PRODUCTOR DE ORIGEN ===
            cbo= rootView.findViewById(R.id.cbo_productores);
            // A listed producer is stored by its table id, while the "new producer" entry is
            // stored as id "0". If the selection is not valid, no id is put.
            msg = getString(R.string.msg_valida_11_10);
            content = cbo.getSelectedItem().toString();
            if(func.isValidSelection(content, msg,false)){
                if(content.compareTo(getString(R.string.msg_productor_nuevo))!=0) {
                    MAP_LOCAL.put("productor_origen_id", dbH.getIDPorValor("productores", content));
                }else{
                    MAP_LOCAL.put("productor_origen_id", "0");
                }
            }
            msg = getString(R.string.msg_valida_11_11);
            // content still holds the producer spinner text here. Only the "new producer" choice
            // requires the typed name; any other choice stores an empty name.
            if(content.compareTo(getString(R.string.msg_productor_nuevo))==0) {
                edit = (EditText) rootView.findViewById(R.id.txt_productor);
                content = edit.getText().toString();
                flag = func.isNotEmpty(content, msg);
                if (!flag) { edit.requestFocus(); return flag; }
                MAP_LOCAL.put("productor_origen_name", content);
            }else{
                // Insertamos el nombre vacío porque no se captura.
                MAP_LOCAL.put("productor_origen_name", "");
            }
            // === NUMERO DE LOTE === TEXTO = editable por el usuario
            msg = getString(R.string.msg_valida_11_9);
            // The lot number is required; it is the last check, so reaching the final return means
            // every required field passed.
            edit= (EditText) rootView.findViewById(R.id.txt_lote);
            content = edit.getText().toString();
            flag=func.isNotEmpty(content,msg);
            if(!flag){return false;}
            MAP_LOCAL.put("lote",content);
        }catch(Exception e){
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
            return false;
        }
        return flag;
    }
    // --------------------------------------------------------------------------------------------
    public boolean insertUpdateMain(){

        // The row is stamped with today's date, the current time as both creation and update time,
        // a fixed status value and the device IMEI before it is written.
        boolean result=false;
        try{
            MAP_LOCAL.put(Constants.nomFecha, func.hoy() );
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora() );
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora() );
            MAP_LOCAL.put(Constants.nomStatus,"3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());

            // The case id comes from Constants.ubicacion_id, not from the caso_id string that
            // validation checked in Constants.MAP_REG.
            MAP_LOCAL.put("caso_id",String.valueOf(Constants.ubicacion_id));

            // An id of -1, set by resetForm(false) or by getValues when no row exists for today,
            // selects insert; a positive id selects update. If the entry is absent, unboxing null
            // throws and the catch returns false.
            if(Constants.MAP_APP_IDS.get(bit_table1)<=0) {
                // :: INSERTAR
                main_id=func.insertFromMap(dbH,bit_table1,MAP_LOCAL);
                // Only a positive new row id counts as success. The id is then kept in
                // Constants.MAP_APP_IDS so a second save on this screen updates that row instead
                // of inserting again.
                if(main_id>0){
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1,MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1,(int)main_id);
                    result=true;
                    func.alert(getString(R.string.msg_insertado));
                }else{
                    func.alert(getString(R.string.msg_error_insertar));
                }
            }else{
                // :: ACTUALIZAR
                result=dbH.updateWithMap(bit_table1,Constants.MAP_APP_IDS.get(bit_table1),MAP_LOCAL);
                if(result){
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1,MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1,(int)main_id);
                    func.alert(getString(R.string.msg_actualizado));
                }else{
                    func.alert(getString(R.string.msg_error_act_status));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }
    // --------------------------------------------------------------------------------------------
    public void fnNext(View view){

        try{
            // The confirmation dialog is only built when validation passes; choosing "no" just
            // dismisses it with nothing saved.
            if(validateAndSetValues(false))
            // Guarda e inserta el registro
            new AlertDialog.Builder(cntxt)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(R.string.msg_guardando))
                    .setMessage(getString(R.string.msg_seguro_guardar))
                    .setNegativeButton(getString(R.string.lbl_no), null)
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The case is updated and the next screen opened only after the row
                            // was written; a failed save leaves the user on this form with the
                            // alert from insertUpdateMain.
                            if(insertUpdateMain()) {
                                func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
                                // Cambia el fragment
                                a12_semilla_producir a12 = new a12_semilla_producir();
                                func.changeFragment(cntxt, a12);
                            }
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    private void fillFormFromDB(){
        try{
            // Reads the row whose id getValues stored in Constants.MAP_APP_IDS; if no row matches,
            // MAP_LOCAL is left as it was.
            Cursor c=dbH.getWithId(bit_table1,String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
            if(c.moveToFirst()){
                func.initializeMapFromTable(bit_table1,MAP_LOCAL);// Inicializamos de nuevo

                Set<String> set = MAP_LOCAL.keySet();
                Iterator<String> iterator = set.iterator();
                // Only keys that also exist as cursor columns are overwritten. Replacing values of
                // existing keys is not a structural change, so iterating the key set while calling
                // put is allowed.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if(c.getColumnIndex(key)>=0) {
                        MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
                    }
                }

            }
            // The cursor is closed on the normal path; an exception before this point skips the
            // close.
            c.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    public void habilitar(boolean flag){
        try{
            // Both clickable and enabled are set so the button neither reacts nor looks active;
            // resetForm calls this with false as its last step.
            Button btnAvanzar=(Button) rootView.findViewById(R.id.btnAvanzar);
            btnAvanzar.setClickable(flag);
            btnAvanzar.setEnabled(flag);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    public void setDefaults(){
        try{
            // GPS ====================================================================================================
            // Inicializamos UI para GPS
            tvLat=(TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon=(TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc=(TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist=(TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom=(TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS=(TextView) rootView.findViewById(R.id.lblInfoGPS);

            // Inicializamos variables para el GPS
            Constants.mlocManager=null;
            // ========================================
            // Habilitamos el GPS, en este caso sin diálogos
            Constants.mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A new listener is built on every call; it gets the GPS text views, the info label
            // and MAP_LOCAL.
            Constants.mlocListener = new MyLocationListener(cntxt,tvLat,tvLon,tvAcc,tvDist,null,false,MAP_LOCAL,lblInfoGPS);
            // A minimum time and distance of 0 ask the GPS provider for every fix it produces.
            Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // hasGPS only records whether the provider is enabled at this moment;
            // validateAndSetValues reads it later.
            Constants.hasGPS= Constants.mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            // ----------------------------------------------------------------------------------------------------------
            resetForm(false); // No carga los valores de la tabla
            // ----------------------------------------------------------------------------------------------------------
            getValues();
            // By now resetForm(false) has marked the record as new and filled the lists, and
            // getValues may have replaced that with today's stored row. The location sections are
            // then shown or hidden, and the header filled, based on the resulting ubicacion_id.
            checkUbicacion();
            setTopInfo();

            setButtonListeners();
            // ----------------------------------------------------------------------------------------------------------
        }catch(Exception e ){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    public void getValues(){
        int key=0;
        String[] parts;
        try{

            // Constants.method picks the location source: 0 clears it, 1 and 3 read it from the
            // database by ubicacion_id, and 2 parses the QR text. Any other value leaves the
            // location state unchanged.
            switch (Constants.method){
                case 0:
                    Constants.ubicacion_id=-1;
                    break;
                case 3:
                case 1: // De búsqueda
                    // If no location row is found, the shared ubic_* fields keep their previous
                    // values and only an alert is shown.
                    Cursor c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    if (c.moveToFirst()) {
                        Constants.ubic_finca_name= c.getString(c.getColumnIndex( "field_name" ));
                        Constants.ubic_lote_name= c.getString(c.getColumnIndex( "parcel" ));
                        Constants.ubic_caso_fecha= c.getString(c.getColumnIndex( "fecha_apertura" ));
                        Constants.ubic_caso_name= c.getString(c.getColumnIndex( "codigo_caso" ));
                        Constants.ubic_productor_name= c.getString(c.getColumnIndex( "productor" ));

                        Constants.ubic_caso_id= c.getInt(c.getColumnIndex( "caso_id" ));
                        Constants.ubic_lote_id= c.getInt(c.getColumnIndex( "parcel_id" ));
                        Constants.ubic_finca_id= c.getInt(c.getColumnIndex( "field_id" ));
                        Constants.ubicacion_lat= c.getFloat(c.getColumnIndex( "latitud" ));
                        Constants.ubicacion_lon= c.getFloat(c.getColumnIndex( "longitud" ));
                    }else{
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    c.close();
                    break;
                case 2: // QR
                    if(Constants.qrRawText.compareTo("")!=0){
                        // The QR text is split on '&' and read by position, with index 7 skipped.
                        // For "12&5&8&3&F&L&C&D&P&19.43&-99.13" this gives ubicacion_id 12,
                        // ubic_caso_id 5, lat 19.43 and lon -99.13. With fewer than eleven parts,
                        // the array access throws after the earlier fields have already been set.
                        parts = Constants.qrRawText.split("&");
                        Constants.ubicacion_id=Integer.valueOf(parts[0]);

                        Constants.ubic_caso_id= Integer.valueOf(parts[1]);
                        Constants.ubic_lote_id= Integer.valueOf(parts[2]);
                        Constants.ubic_finca_id= Integer.valueOf(parts[3]);
                        Constants.ubic_finca_name= parts[4];
                        Constants.ubic_lote_name= parts[5];
                        Constants.ubic_caso_name= parts[6];
                        Constants.ubic_productor_name= parts[8];
                        Constants.ubicacion_lat= Float.valueOf(parts[9]);
                        Constants.ubicacion_lon= Float.valueOf(parts[10]);
                    }
                    break;
            }

            // Only a positive location id looks up an existing row, matched on today's date, this
            // id and the same status value that insertUpdateMain writes.
            if(Constants.ubicacion_id>0) {
                //:: VERIFICAMOS SI EXISTE EL REGISTRO
                key = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
                // A found row is loaded into MAP_LOCAL and then pushed into the widgets with
                // resetForm(true), which keeps the id instead of resetting it to -1.
                if (key > 0) {
                    // REGISTRO ENCONTRADO
                    Constants.MAP_APP_IDS.put(bit_table1, key);
                    main_id = key;
                    fillFormFromDB();
                    resetForm(true);
                } else {
                    // NUEVO REGISTRO
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }

         } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    private void checkUbicacion(){
        // ------------------------------------------------------------------
        try{
            String info="";
            int visibility=View.VISIBLE;
            // Without a location, the GPS, header, capture and button sections are all hidden and
            // only the explanatory label remains.
            if(Constants.ubicacion_id<=0) {
                visibility=View.GONE;
                info=getString(R.string.edo_no_ubicacion);
            }
            ((LinearLayout)rootView.findViewById(R.id.divGPS)).setVisibility(visibility);
            ((LinearLayout)rootView.findViewById(R.id.divInfoGral)).setVisibility(visibility);
            ((LinearLayout)rootView.findViewById(R.id.divCaptura)).setVisibility(visibility);
            ((LinearLayout)rootView.findViewById(R.id.divBotones)).setVisibility(visibility);

            ((TextView)rootView.findViewById(R.id.lblInfoBottom)).setText(info);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    private boolean setTopInfo(){
        boolean success=false;
        // ---------------------------------------------------------------------------
        try{

            // A coordinate exactly equal to 0 counts as missing. The exception only exits through
            // the catch, so success stays false and caso_id in MAP_REG is not updated.
            if(Constants.ubicacion_lat==0|| Constants.ubicacion_lon==0){
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }
            // ---------------------------------------------------------------------------

            if(Constants.ubicacion_id>0){
                // This is the caso_id that validateAndSetValues checks before saving.
                Constants.MAP_REG.put("caso_id",String.valueOf(Constants.ubicacion_id));
                // TOP INFO - DATOS GENERALES =============================================
                txtVal1=(TextView) rootView.findViewById(R.id.txtVal1);
                txtVal2=(TextView) rootView.findViewById(R.id.txtVal2);
                txtVal3=(TextView) rootView.findViewById(R.id.txtVal3);
                txtVal4=(TextView) rootView.findViewById(R.id.txtVal4);
                txtVal5=(TextView) rootView.findViewById(R.id.txtVal5);
                txtVal6=(TextView) rootView.findViewById(R.id.txtVal6);
                txtVal7=(TextView) rootView.findViewById(R.id.txtVal7);
                // ----------------------------------------
                txtVal1.setText(Constants.ubic_caso_name);
                txtVal2.setText(Constants.ubic_caso_fecha);
                txtVal3.setText(Constants.ubic_productor_name);
                txtVal4.setText(Constants.ubic_finca_name);
                txtVal5.setText(Constants.ubic_lote_name);
                // Longitude is printed before latitude, for example "( -99.1332, 19.4326 )".
                txtVal6.setText("( "+format.format(Constants.ubicacion_lon)+", "+format.format(Constants.ubicacion_lat)+" )");
                // ----------------------------------------
                success=true;
            }else{
                // ----------------------------------------
                Constants.ubicacion_id=-1;Constants.qrRawText="";
                // Storing "-1" as caso_id makes the positive-id check in validateAndSetValues fail
                // and block saving.
                Constants.MAP_REG.put("caso_id",String.valueOf(Constants.ubicacion_id));
                Constants.method=0;
                success=false;
            }
            // ----------------------------------------
        }catch(Exception e){
            e.printStackTrace();
        }
        return success;
    }
    // --------------------------------------------------------------------------------------------
    private void resetForm(boolean loadFromTable){
        try{
            EditText texto;
            Cursor c;

            // With false the record is marked as new; with true the id set by getValues is kept so
            // a save updates that row.
            if(!loadFromTable){
                // RESETEAMOS EL REGISTRO PARA INSERTAR NUEVO
                Constants.MAP_APP_IDS.put(bit_table1,-1);// Tabla / ID
            }

            // == GERMINACIÓN ====================================================================================
            texto= (EditText) rootView.findViewById(R.id.txt_germinacion);
            // Each field first gets its default (a random number in debug mode, otherwise "0"),
            // and a stored value replaces it only when loading.
            texto.setText(Constants.debug == true ? String.valueOf(func.randomNumber()) : "0");
            if (loadFromTable) { if (MAP_LOCAL.containsKey("germinacion") && MAP_LOCAL.get("germinacion") != null) {
                texto.setText(MAP_LOCAL.get("germinacion"));
            }}
            // === PUREZA FISICA =================================================================================
            texto= (EditText) rootView.findViewById(R.id.txt_pureza);
            texto.setText(Constants.debug == true ? String.valueOf(func.randomNumber()) : "0");
            if (loadFromTable) { if (MAP_LOCAL.containsKey("pureza_fisica") && MAP_LOCAL.get("pureza_fisica") != null) {
                texto.setText(MAP_LOCAL.get("pureza_fisica"));
            }}
            // === CODIGO DE ETIQUETA ============================================================================
            texto= (EditText) rootView.findViewById(R.id.txt_etiqueta);
            texto.setText("");
            if (loadFromTable) { if (MAP_LOCAL.containsKey("numero_etiqueta") && MAP_LOCAL.get("numero_etiqueta") != null) {
                texto.setText(MAP_LOCAL.get("numero_etiqueta"));
            }}
            // === NUMERO DE LOTE ================================================================================
            texto= (EditText) rootView.findViewById(R.id.txt_lote);
            texto.setText("");
            if (loadFromTable) { if (MAP_LOCAL.containsKey("lote") && MAP_LOCAL.get("lote") != null) {
                texto.setText(MAP_LOCAL.get("lote"));
            }}
            // === CULTIVO =======================================================================================
            Spinner cboCultivo=(Spinner) rootView.findViewById(R.id.cbo_cultivo);
            // The crop listener is removed while the list is refilled and the stored crop
            // restored. Otherwise the change could reload or reset the variety spinner in the
            // middle of the restore.
            cboCultivo.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH,"cultivos",cboCultivo,true);
            if (loadFromTable) { if (MAP_LOCAL.containsKey("cultivo_id") && MAP_LOCAL.get("cultivo_id") != null) {
                // The stored id is turned back into its display text and then into a list
                // position; passing false selects without animation.
                cboCultivo.setSelection(((ArrayAdapter) cboCultivo.getAdapter()).getPosition(dbH.getValorPorID("cultivos",MAP_LOCAL.get("cultivo_id"))), false);
            }}
            // === VARIEDAD ======================================================================================
            Spinner cboVariedad=(Spinner) rootView.findViewById(R.id.cbo_variedad);
            func.resetCombo(cboVariedad,getString(R.string.lbl_seleccione_cultivo));
            // Varieties depend on the crop, so the list is rebuilt from the crop just restored
            // before the stored variety can be selected in it.
            if (loadFromTable) { if (MAP_LOCAL.containsKey("variedad_id") && MAP_LOCAL.get("variedad_id") != null) {
                // ------------------------------------------------------
                try {// REFRESCAMOS LAS VARIEDADES CON EL CULTIVO ELEGIDO
                    // The variety list is rebuilt from the crop now selected in cboCultivo, so the
                    // crop must be restored before this. The stored variety is then selected from
                    // that list.
                    c = dbH.getVariedades(dbH.getIDPorValor("cultivos",cboCultivo.getSelectedItem().toString()));
                    try {if (c.moveToFirst()) { func.fillCombo(cboVariedad, c); }
                    } finally { if (c != null) { c.close(); } }
                } catch (SQLiteException e){
                    e.printStackTrace();
                }
                cboVariedad.setSelection(((ArrayAdapter) cboVariedad.getAdapter()).getPosition(dbH.getValorPorID("variedades",MAP_LOCAL.get("variedad_id"))));
                // ------------------------------------------------------
            }}
            // The listener is attached again only after both crop and variety have been restored.
            listener(cboCultivo);// :: LISTENER
            // === CATEGORÍA =====================================================================================
            Spinner cboCategoria=(Spinner) rootView.findViewById(R.id.cbo_categoria);
            func.fillComboFromTable(dbH,"categorias",cboCategoria,true);
            if (loadFromTable) { if (MAP_LOCAL.containsKey("categoria_id") && MAP_LOCAL.get("categoria_id") != null) {
                cboCategoria.setSelection(((ArrayAdapter) cboCategoria.getAdapter()).getPosition(dbH.getValorPorID("categorias",MAP_LOCAL.get("categoria_id"))));
            }}
            // === PRODUCTOR_ORIGEN_ID ===========================================================================
            String[] productores;
            Spinner cboProductores=(Spinner) rootView.findViewById(R.id.cbo_productores);
            try{
                // The producer list is built by hand: the prompt at index 0, every producer name
                // after it, and the "new producer" entry last.
                c = dbH.selectFromTable("productores",true);
                // ----------------------------------------------
                try {
                    if (c.moveToFirst()) {
                        // Two slots beyond the row count hold the prompt and the final entry; for
                        // example, three producers give an array of five.
                        productores = new String[c.getCount()+2];
                        int i=1;productores[0]=getString(R.string.msg_seleccione_cbo);
                        do{
                            productores[i]=c.getString(c.getColumnIndex( "name" ));
                            i++;
                        }while(c.moveToNext());

                        productores[i]=getString(R.string.msg_productor_nuevo);
                    } else {
                        // With no producers in the table, only the prompt and the "new producer"
                        // entry are offered.
                        productores = new String[]{getString(R.string.msg_seleccione_cbo),getString(R.string.msg_productor_nuevo)};
                    }

                    func.fillComboWithArray(cboProductores,productores);
                } finally { if (c != null) { c.close(); } }
                // ----------------------------------------------
            }catch(Exception e){
                e.printStackTrace();
            }
            if (loadFromTable) { if (MAP_LOCAL.containsKey("productor_origen_id") && MAP_LOCAL.get("productor_origen_id") != null) {
                EditText txtProductor=(EditText)rootView.findViewById(R.id.txt_productor);
                ArrayAdapter  adapter=(ArrayAdapter )cboProductores.getAdapter();
                // An id of "0" marks a producer entered by name, so the "new producer" entry is
                // selected and the stored name is put back into the text field.
                if(MAP_LOCAL.get("productor_origen_id").compareTo("0")!=0) {
                    cboProductores.setSelection(adapter.getPosition(dbH.getValorPorID("productores", MAP_LOCAL.get("productor_origen_id"))));
                    txtProductor.setText("");
                }else{
                    cboProductores.setSelection(adapter.getPosition(getString(R.string.msg_productor_nuevo)));
                    if (MAP_LOCAL.containsKey("productor_origen_name") && MAP_LOCAL.get("productor_origen_name") != null) {
                        txtProductor.setText(MAP_LOCAL.get("productor_origen_name"));
                    }
                }
            }}
            listener(cboProductores); // LISTENER
            // === AÑO DE PRODUCCIÓN =============================================================================
            String[] years= new String[5];
            // The loop fills the five slots with the current year Y and the four before it, in
            // order Y, Y-1, Y-2, Y-3, Y-4.
            int y = func.getCurrentYear();
            int k = y;
            int i=0;
            while (y > (k-years.length)) {
                years[i++] = String.valueOf(y--);
            }
            Spinner cboAno=(Spinner) rootView.findViewById(R.id.cbo_ano_produccion);
            func.fillComboWithArray(cboAno,years,true);
            if (loadFromTable) { if (MAP_LOCAL.containsKey("ano_produccion") && MAP_LOCAL.get("ano_produccion") != null) {
                cboAno.setSelection(((ArrayAdapter) cboAno.getAdapter()).getPosition(MAP_LOCAL.get("ano_produccion")));
            }}
            // === FECHA DE ANÁLISIS
            DateDisplayPicker fecha=(DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_analisis);
            // The date picker is only set when loading a stored row, so a new record keeps
            // whatever text the picker already shows.
            if (loadFromTable) { if (MAP_LOCAL.containsKey("fecha_analisis") && MAP_LOCAL.get("fecha_analisis") != null) {
                fecha.setText(MAP_LOCAL.get("fecha_analisis"));
            }}
            // ===================================================================================================
            habilitar(false);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // --------------------------------------------------------------------------------------------
    public void setButtonListeners(){

        // The advance button is wired to fnNext here; setDefaults calls this last, after the form
        // has been built.
        Button btnAvanzar=(Button) rootView.findViewById(R.id.btnAvanzar);
        btnAvanzar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnNext(view);
            }
        });

    }
    // --------------------------------------------------------------------------------------------
}
