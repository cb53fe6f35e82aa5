/*
 * Fragment screen that records a planned seed production (seed type, area to sow, approximate
 * sowing date and estimated production) for the location chosen on an earlier screen. onCreateView
 * builds the helpers and calls setDefaults, which starts GPS updates, clears the form, resolves
 * the location from a QR string or the local database, and reloads today's record for that
 * location if one exists. The forward button runs validateAndSetValues, which checks GPS, location
 * and each field in turn and copies accepted values into MAP_LOCAL. After the user confirms,
 * insertUpdateMain inserts or updates the row and navigation moves on. Location ids, names and
 * record ids are shared with other screens through static Constants fields, which this class both
 * reads and overwrites.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a12_semilla_producir extends Fragment {
    View rootView;
	DBHelper dbH;
	Context cntxt;
    /**
     * Column-to-value map for the record being edited; validation fills it, fillFormFromDB loads
     * it, and insertUpdateMain writes it to the table.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * Wraps MAP_LOCAL under the key "1" so it can be stored in Constants.MAP_APP in the same
     * nested shape as other tables; it holds the same map object, not a copy.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;
    FuncionesGenerales func;
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7, txtVal8;
    String _htmlval;
    WebView wbv;
    RelativeLayout RL;
    Button btnGlobal;
    Spinner cbo;
    EditText edit;
    /**
     * Row id of the record in bit_table1, set when an existing record is found in getValues or
     * after an insert.
     */
    long main_id;
    static JSONObject jObj;
    /**
     * Up to five decimals, used in setTopInfo for the coordinates; for example -99.1234567 prints
     * as -99.12346.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    LocationManager mlocManager;
    float accuracy = 10000;
    boolean hasAccuracy = false;
    TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom, lblInfoGPS;
    /**
     * Table name, also used as the key for this record in Constants.MAP_APP and
     * Constants.MAP_APP_IDS.
     */
    String bit_table1 = "semilla_producir";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Any failure while inflating or setting up returns null instead of a view.
        try{
			rootView = inflater.inflate(R.layout.a12_semilla_producir, group, false);
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
            // Loads the shared app maps for the current Constants.ubicacion_id before setDefaults
            // may change that id.
            func.createMapApp(String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
            Constants.tab_active = 8;

            setDefaults();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return rootView;
    }

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a message and usually
	 * focuses the offending control; each accepted value is put into MAP_LOCAL as it passes, so a
	 * failed run can leave MAP_LOCAL partly updated. Any exception along the way shows a generic
	 * alert and returns false.
	 */
	private boolean validateAndSetValues(boolean pGoToCam) {
        boolean pValid = false;
        try{
            pValid = Constants.hasGPS;
            if(!pValid){
                func.alert(getString(R.string.msg_habilitar_GPS));
                return Constants.hasGPS;
            }
            pValid = func.hasAllGPSValues();
            if(!pValid){
                func.alert(getString(R.string.msg_esperando_posicion));
                return pValid;
            }

            // MAP_REG's "caso_id" is written by setTopInfo, so this passes only when setTopInfo
            // accepted a location; when it fails, the shared location state is cleared and the
            // form reset.
            pValid = Constants.MAP_REG.get("caso_id") != null && Constants.MAP_REG.get("caso_id") != "";
            if(!pValid){
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return pValid;
            }

            // A caso_id of "-1", as setTopInfo writes when there is no location, reaches this
            // check and is rejected the same way.
            pValid = Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0;
            if(!pValid){
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return pValid;
            }

            pValid = Constants.hasAccuracy;
            if(!Constants.hasAccuracy){
                func.alert(getString(R.string.msg_precision));
                return Constants.hasAccuracy;
            }

            // Derives categoria_id from the record saved on the seed-origin screen: the stored
            // origin id (or "0" when none is stored) selects that row in MAP_APP, its categoria_id
            // goes through getNextCategoria, and the result is saved with this record.
            String pVal = "0";
            String pMsg = "";
            if(Constants.MAP_APP_IDS.get("origen_semillas") != null){
                pVal = String.valueOf(Constants.MAP_APP_IDS.get("origen_semillas"));
            }
            if(Constants.MAP_APP.get("origen_semillas").get(pVal).get("categoria_id") != null){
                pVal = Constants.MAP_APP.get("origen_semillas").get(pVal).get("categoria_id");
                pVal = func.getNextCategoria(pVal);
                MAP_LOCAL.put("categoria_id", pVal);
            }

            pMsg = getString(R.string.msg_valida_12_2);
            cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo);
            // The spinner text is checked for emptiness and for being a real choice, then
            // converted to its id through the tipo_semillas table.
            pVal = cbo.getSelectedItem().toString();
            pValid = func.isNotEmpty(pVal, pMsg);
            if (!pValid) {
                cbo.requestFocus();
                return pValid;
            }
            pValid = func.isValidSelection(pVal, pMsg);
            if (!pValid) {
                cbo.requestFocus();
                return pValid;
            }
            pVal = dbH.getIDPorValor("tipo_semillas", cbo.getSelectedItem().toString());
            MAP_LOCAL.put("tipo_semilla_id", pVal);

            pMsg = getString(R.string.msg_valida_12_3);
            EditText edit = (EditText) rootView.findViewById(R.id.txt_superficie_sembrar);
            pVal = edit.getText().toString();
            pValid = func.isNotEmpty(pVal, pMsg);
            if (!pValid) {
                edit.requestFocus();
                return pValid;
            }
            pValid = func.isNumeric(pVal);
            if (!pValid) {
                func.alert(pMsg);
                edit.requestFocus();
                return pValid;
            }
            // Accepted range is 0.0001 to 10000; resetForm fills this field with "0" outside debug
            // mode, so an untouched form fails here.
            pValid = func.validaRango(Float.valueOf(pVal), pMsg, 0.0001f, 10000f);
            if(!pValid){
                func.alert(pMsg);
                edit.requestFocus();
                return pValid;
            }
            MAP_LOCAL.put("superficie", pVal);


            pMsg = getString(R.string.msg_valida_12_4);
            // The date is read as the picker's displayed text and stored in that text form once
            // isDate accepts it.
            DateDisplayPicker fecha = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_aprox_siembra);
            pVal = fecha.getText().toString();
            pValid = func.isNotEmpty(pVal, pMsg);
            if (!pValid) {
                fecha.requestFocus();
                return pValid;
            }
            pValid = func.isDate(pVal);
            if (!pValid) {
                func.alert(pMsg);
                fecha.requestFocus();
                return pValid;
            }
            MAP_LOCAL.put("fecha_aprox_siembra", pVal);


            pMsg = getString(R.string.msg_valida_12_5);
            edit = (EditText) rootView.findViewById(R.id.txt_produccion_estimada);
            pVal = edit.getText().toString();
            pValid = func.isNotEmpty(pVal, pMsg);
            if (!pValid) {
                edit.requestFocus();
                return pValid;
            }
            pValid = func.isNumeric(pVal);
            if (!pValid) {
                func.alert(pMsg);
                edit.requestFocus();
                return pValid;
            }
            // Same 0.0001 to 10000 range as the area field, so an untouched "0" is rejected here
            // too.
            pValid = func.validaRango(Float.valueOf(pVal), pMsg, 0.0001f, 10000f);
            if(!pValid){
                func.alert(pMsg);
                edit.requestFocus();
                return pValid;
            }
            MAP_LOCAL.put("produccion_estimada", pVal);

        } catch (Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
            return false;
        }
		// Reached only when every check passed, so pValid is true here.
		return pValid;
	}



    /**
     * Adds the date, timestamps, status "3", device IMEI, current year and caso_id to MAP_LOCAL,
     * then inserts or updates. The branch is chosen from Constants.MAP_APP_IDS for this table:
     * getValues and resetForm(false) set it to -1 when no record exists for today, which leads to
     * an insert; a positive id found by getValues leads to an update of that row.
     */
    public boolean insertUpdateMain(){
        boolean pOk = false;
        try{
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            // Status "3" matches the status that getValues passes to checkIfExistsOnTable, so a
            // record saved today is found again when the screen reopens.
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("ano", String.valueOf(func.getCurrentYear()));
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            if(Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                // A positive id means the insert succeeded; the new id is stored so that a second
                // save on this screen updates instead of inserting again.
                if (main_id > 0) {
                    pOk = true;
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_insertado));
                } else {
                    func.alert(getString(R.string.msg_error_insertar));
                }
            }else{
                if(dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)){
                    pOk = true;
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    // In this branch main_id is the id that getValues loaded for the existing
                    // record.
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                }else{
                    pOk = false;
                    func.alert(getString(R.string.msg_error_act_status));
                }
            }
        }catch(Exception e){
            pOk = false;
            e.printStackTrace();
        }
        return pOk;
    }



	/**
	 * Only a fully valid form opens the confirmation dialog; saving happens in the Yes handler, so
	 * declining leaves the database untouched but keeps the values already copied into MAP_LOCAL.
	 */
	public void fnNext(View v){
        try{
            if(validateAndSetValues(false)){
                (new AlertDialog.Builder( cntxt ))
                        .setIconAttribute( android.R.attr.alertDialogIcon )
                        .setTitle( getString(R.string.msg_guardando) )
                        .setMessage( getString(R.string.msg_seguro_guardar) )
                        .setNegativeButton( getString(R.string.lbl_no), null )
                        .setPositiveButton( getString(R.string.lbl_si), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                // The case update and the move to the terrain-selection screen run
                                // only after a successful insert or update; on failure
                                // insertUpdateMain has already shown an alert and the user stays
                                // here.
                                if(insertUpdateMain()){
                                    func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
                                    a13_seleccion_terreno_det f = new a13_seleccion_terreno_det();
                                    func.changeFragment(cntxt, f);
                                }
                            }
                        })
                        .show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns to the seed-origin screen without saving anything.
	 */
	public void fnPrevious(View v){
		try{
            a11_origen_semilla f = new a11_origen_semilla();
            func.changeFragment(cntxt, f);

        }catch (Exception e){
            e.printStackTrace();
        }
	}



    private void fillFormFromDB() {
        try{
            // Reads the row whose id getValues stored in MAP_APP_IDS; initializeMapFromTable sets
            // up MAP_LOCAL's keys for the table, and each key with a matching cursor column takes
            // that column's value, while other keys keep what the initializer gave them.
            Cursor cursor = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
            if(cursor.moveToFirst()){
                func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                for (String key : MAP_LOCAL.keySet()) {
                    if (cursor.getColumnIndex(key) >= 0) {
                        MAP_LOCAL.put(key, cursor.getString(cursor.getColumnIndex(key)));
                    }
                }
            }
            // The cursor is closed on the normal path; an exception before this point skips the
            // close.
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Sets both navigation buttons, back and forward, to the same enabled state; resetForm calls
     * it with false.
     */
    public void habilitar(boolean pStatus){
        try{
            Button btnAvanzar = (Button) rootView.findViewById(R.id.btnRetroceder);
            btnAvanzar.setClickable(pStatus);
            btnAvanzar.setEnabled(pStatus);

            btnAvanzar = (Button) rootView.findViewById(R.id.btnAvanzar);
            btnAvanzar.setClickable(pStatus);
            btnAvanzar.setEnabled(pStatus);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Order matters here: the GPS listener is registered first, resetForm(false) clears the record
     * id, getValues then resolves the location and may reload a saved record, and checkUbicacion
     * and setTopInfo read the location getValues produced.
     */
    public void setDefaults() {
        try{
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            // The location manager and listener live in Constants; the listener receives
            // MAP_LOCAL, so location readings can end up in this screen's record map.
            Constants.mlocManager = null;
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);

            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // Records whether the GPS provider is on; validateAndSetValues refuses to save when it
            // is off.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            resetForm(false);
            getValues();
            checkUbicacion();
            setTopInfo();
            setButtonListeners();
        }catch(Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Resolves the current location according to Constants.method: 2 parses the QR text, 0 clears
     * the location, and 1 or 3 look up Constants.ubicacion_id in the ubicaciones table. Any other
     * method value leaves the location unchanged.
     */
    public void getValues() {
        try{
            switch (Constants.method){
                case 2: //Desde QR
                    if(Constants.qrRawText.compareTo("")!=0){
                        // The QR text is split on "&" into fields in a fixed order: id, case id,
                        // lot id, farm id, farm, lot, case name, then producer and coordinates at
                        // positions 8 to 10; position 7 is not read. A text such as "12&..." gives
                        // ubicacion_id 12, and a text with fewer than 11 fields throws and is
                        // caught below.
                        String[] cadena = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(cadena[0]);
                        Constants.ubic_caso_id = Integer.valueOf(cadena[1]);
                        Constants.ubic_lote_id = Integer.valueOf(cadena[2]);
                        Constants.ubic_finca_id = Integer.valueOf(cadena[3]);
                        Constants.ubic_finca_name = cadena[4];
                        Constants.ubic_lote_name = cadena[5];
                        Constants.ubic_caso_name = cadena[6];
                        Constants.ubic_productor_name = cadena[8];
                        Constants.ubicacion_lat = Float.valueOf(cadena[9]);
                        Constants.ubicacion_lon = Float.valueOf(cadena[10]);
                    }
                    break;
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                    Cursor cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    if(cursor.moveToFirst()){
                        Constants.ubic_finca_name = cursor.getString(cursor.getColumnIndex("field_name"));
                        Constants.ubic_lote_name = cursor.getString(cursor.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha = cursor.getString(cursor.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name = cursor.getString(cursor.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name = cursor.getString(cursor.getColumnIndex("productor"));
                        Constants.ubic_caso_id = cursor.getInt(cursor.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id = cursor.getInt(cursor.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id = cursor.getInt(cursor.getColumnIndex("field_id"));
                        Constants.ubicacion_lat = cursor.getFloat(cursor.getColumnIndex("latitud"));
                        Constants.ubicacion_lon = cursor.getFloat(cursor.getColumnIndex("longitud"));

                    }else{
                        // No matching location row leaves the previous Constants values as they
                        // were and only shows a message.
                        func.alert( getString(R.string.edo_no_ubicacion) );
                    }
                    cursor.close();
                    break;
            }

            // With a valid location, a record saved today with status "3" is reloaded and shown;
            // otherwise the id is set to -1 so the next save inserts.
            if (Constants.ubicacion_id > 0) {
                int currentid = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
                if (currentid > 0) {
                    Constants.MAP_APP_IDS.put(bit_table1, currentid);
                    main_id = currentid;
                    fillFormFromDB();
                    // Called again with true so the fields show the values fillFormFromDB just
                    // loaded.
                    resetForm(true);
                } else {
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Hides the capture sections when there is no location. In setDefaults this runs after
     * getValues, so it sees the ubicacion_id that getValues resolved.
     */
    private void checkUbicacion(){
        try{
            String pMsg = "";
            int pVisibility = View.VISIBLE;
            // An id of 0 or -1 counts as no location, which hides the GPS, general information,
            // capture and button sections.
            if (Constants.ubicacion_id <= 0) {
                pVisibility = View.GONE;
                pMsg = getString(R.string.edo_no_ubicacion);
            }
            LinearLayout div = (LinearLayout) rootView.findViewById(R.id.divGPS);
            div.setVisibility( pVisibility );
            div = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            div.setVisibility( pVisibility );
            div = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            div.setVisibility( pVisibility );
            div = (LinearLayout) rootView.findViewById(R.id.divBotones);
            div.setVisibility( pVisibility );

            TextView lblInfo = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfo.setText( pMsg );
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the case, producer, farm, lot and coordinates at the top and writes caso_id into
     * MAP_REG, which validateAndSetValues requires. Both coordinates must be nonzero; otherwise an
     * alert is shown and the thrown exception is caught at once, so the method just returns false.
     */
    private boolean setTopInfo(){
        boolean pOk = false;
        try{
            if( Constants.ubicacion_lat != 0 && Constants.ubicacion_lon != 0) {
                if (Constants.ubicacion_id > 0) {
                    pOk = true;

                    Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                    txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
                    txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
                    txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3); //Productor
                    txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4); //Finca
                    txtVal5 = (TextView) rootView.findViewById(R.id.txtVal5); //Lote
                    txtVal6 = (TextView) rootView.findViewById(R.id.txtVal6); //Coordenadas
                    txtVal7 = (TextView) rootView.findViewById(R.id.txtVal7); //Distancia


                    txtVal1.setText(Constants.ubic_caso_name);
                    txtVal2.setText(Constants.ubic_caso_fecha);
                    txtVal3.setText(Constants.ubic_productor_name);
                    txtVal4.setText(Constants.ubic_finca_name);
                    txtVal5.setText(Constants.ubic_lote_name);
                    // Coordinates are shown longitude first, then latitude.
                    txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");

                }else{
                    // A location with coordinates but no positive id resets the shared location
                    // state and stores "-1" as caso_id, which validateAndSetValues then rejects.
                    pOk = false;
                    Constants.ubicacion_id = -1;
                    Constants.qrRawText = "";
                    Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                    Constants.method = 0;
                    pOk = false;
                }
            }else{
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return pOk;
    }



    /**
     * With false it also marks the record as unsaved (-1); with true it keeps the id found by
     * getValues and copies MAP_LOCAL values into the fields.
     */
    private void resetForm(boolean pFillWithDB){
        try{
            if(!pFillWithDB){
                Constants.MAP_APP_IDS.put(bit_table1, -1);
            }
            EditText edit = (EditText) rootView.findViewById(R.id.txt_superficie_sembrar);
            // Debug mode fills a random number so the form can pass the numeric checks; otherwise
            // "0", which fails the range check until edited.
            edit.setText( Constants.debug ? String.valueOf(func.randomNumber()) : "0" );
            if(pFillWithDB) edit.setText( MAP_LOCAL.get("superficie") );

            edit = (EditText) rootView.findViewById(R.id.txt_produccion_estimada);
            edit.setText( Constants.debug ? String.valueOf(func.randomNumber()) : "0" );
            if(pFillWithDB) edit.setText( MAP_LOCAL.get("produccion_estimada") );

            Spinner cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo);
            func.fillComboFromTable(dbH, "tipo_semillas", cbo, true);
            // The spinner is positioned by display text: the stored tipo_semilla_id is converted
            // back to its value and looked up in the adapter.
            if(pFillWithDB) cbo.setSelection( ((ArrayAdapter) cbo.getAdapter()).getPosition( dbH.getValorPorID("tipo_semillas", MAP_LOCAL.get("tipo_semilla_id")) ), false );

            DateDisplayPicker fecha = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_aprox_siembra);
            // The date is only set when reloading; a fresh form leaves the picker's text as it is.
            if(pFillWithDB) fecha.setText( MAP_LOCAL.get("fecha_aprox_siembra") );


            habilitar( false );

        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Both buttons are wired here, after resetForm has disabled them through habilitar(false).
     */
    public void setButtonListeners(){
        Button btnNext = (Button) rootView.findViewById(R.id.btnAvanzar);
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnNext( v );
            }
        } );

        Button btnRetroceder = (Button) rootView.findViewById(R.id.btnRetroceder);
        btnRetroceder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnPrevious( v );
            }
        });
    }


}
