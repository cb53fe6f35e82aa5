/*
 * Shows the case, producer, farm and plot for the location chosen earlier, and follows the GPS fix
 * through a shared location listener. The user marks the seed-field selection as accepted, pending
 * or rejected, with a note, and saves it as one row of the seleccion_terreno table. onCreateView
 * calls setDefaults, which loads the location and any row already saved for today, then draws the
 * header and wires the buttons. Saving runs fnGuardar, validateAndSetValues and a confirm dialog,
 * then insertUpdateMain, closing the visit, the server send and finished. Most state is shared
 * through static Constants fields such as ubicacion_id, method, MAP_REG and MAP_APP_IDS.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a14_resultado extends Fragment {

	View rootView;
	Context cntxt;
	FuncionesGenerales func;
	DBHelper dbH;
	Button btnGlobal;
	Spinner cbo;
	EditText edit;
	TextView lblInfoBottom;
    TextView tvLat;
    TextView tvLon;
    TextView tvAcc;
	TextView tvDist;
	TextView lblInfoGPS;
	WebView wbv;
	RelativeLayout RL;

	LocationManager mlocManager;

	static JSONObject jObj;
	
	/**
	 * Used only for the coordinates in the header, with up to five decimals; under the default
	 * half-even rounding, -89.1234567 prints as -89.12346.
	 */
	DecimalFormat format  = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");

	SimpleDateFormat formatFecha=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	

    /**
     * Column name to value for the single row being edited; filled from the database, the radio
     * group and the notes, then passed whole to insert or update.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * Wraps MAP_LOCAL under the key "1" so it can be published in Constants.MAP_APP under the
     * table name.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;
    
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	TextView txtVal5;
	TextView txtVal6;
	TextView txtVal7;
	TextView txtVal8;
	

	/**
	 * Row id of the current record, taken from the today lookup in getValues or from the insert in
	 * insertUpdateMain.
	 */
	long main_id;
	float accuracy = 10000;
	boolean hasAccuracy = false;
	
	/**
	 * Table name used for every database call and as the key into Constants.MAP_APP_IDS and
	 * Constants.MAP_APP.
	 */
	String bit_table1 = "seleccion_terreno";
	String _htmlval;

	/**
	 * Visit number handed to cerrarVisita when the save is confirmed.
	 */
	int numero_visita = 1;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try{
			rootView = inflater.inflate(R.layout.a14_resultado, container, false);

			cntxt = getActivity();
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
			
			func.createMapApp(String.valueOf(Constants.ubicacion_id));

        	// Both maps must exist before setDefaults, because the location listener is given
        	// MAP_LOCAL and fillFormFromDB and resetForm read and write it.
        	MAP_LOCAL     = new HashMap<String, String>();
        	MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();


			Constants.tab_active = 10;

			setDefaults();

		}catch (Exception e){
			e.printStackTrace();
			// Returning null gives the fragment no view when any setup step throws.
			return null;
		}

		return rootView;
	}

	/**
	 * Checks run in a fixed order and the first failure alerts and returns false: GPS enabled, all
	 * GPS values present, a positive caso_id in MAP_REG, enough accuracy, then a checked status.
	 * estatus_seleccion and observacion reach MAP_LOCAL only after the status passes.
	 */
	private boolean validateAndSetValues(boolean forSending){
		String m = "";

		try{

			boolean hasOK = true;

			/*** Validaciones necesarias para guardar en el celular y luego guardar en servidor**/
			if (!Constants.hasGPS) {
				func.alert(getString(R.string.msg_habilitar_GPS));
				hasOK = Constants.hasGPS;
				return hasOK;
			}

			hasOK = func.hasAllGPSValues();
			if (!hasOK) {
				func.alert(getString(R.string.msg_esperando_posicion));
				return hasOK;
			}

			// setTopInfo stores caso_id; when it is missing or empty, the globals are reset to
			// method 0 and setDefaults redraws, which hides the capture sections.
			hasOK = (Constants.MAP_REG.get("caso_id") == null || Constants.MAP_REG.get("caso_id").isEmpty()) ? false : true;

			if (!hasOK) {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
	        	Constants.method = 0;
				setDefaults();
				func.alert(getString(R.string.msg_error_no_QR));
				return hasOK;
			}

			// setTopInfo stores "-1" when there is no location, so this fails; non-numeric text
			// throws and ends in the generic alert in the catch.
			hasOK = Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0 ? true : false;

			if (!hasOK) {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
	        	Constants.method = 0;
				setDefaults();
				func.alert(getString(R.string.msg_error_no_QR));
				return hasOK;
			}

			hasOK = Constants.hasAccuracy;
			if (!hasOK) {
				func.alert(getString(R.string.msg_precision));
				return hasOK;
			}

			//condiciones necesarias para considerar guardado para envío al servidor

            m = getString(R.string.msg_valida_13_8);

            // Status codes are accepted "1", rejected "2" and pending "3"; with nothing checked
            // the id is -1, no case matches and estado stays "-1".
            String estado = "-1";
            RadioGroup rdbGrp = (RadioGroup) rootView.findViewById(R.id.rdg_estatus);

			switch (rdbGrp.getCheckedRadioButtonId()) {
            case R.id.rdb_aceptado:
            	estado = "1";
                break;
            case R.id.rdb_pendiente:
            	estado = "3";
                break;
            case R.id.rdb_rechazado:
            	estado = "2";
                break;
            }

            if (Integer.valueOf(estado) <= 0) {
            	hasOK = false;
            	func.alert(m);
            	return hasOK;

            }else {

            	MAP_LOCAL.put("estatus_seleccion", estado);

            	EditText txtNotas = (EditText) rootView.findViewById(R.id.txt_notas);

            	// Si no fue aceptado, se requiere una nota
            	if (Integer.valueOf(estado) != 1) {
            		// The trimmed note must be longer than five characters, so "ok" (2) is refused
            		// and "faltan" (6) passes.
            		if (txtNotas.getText().toString().trim().length() <= 5) {
            			func.alert(getString(R.string.msg_valida_14_2));
            			return false;
            		}
            	}

            	String observacion = txtNotas.getText().toString().trim();
            	MAP_LOCAL.put("observacion", observacion);

            }

			return hasOK;

		}catch (Exception e){
			func.alert("Hay un error en las validaciones");
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Stamps date, date-time, update time, status and IMEI onto MAP_LOCAL; status is "2" when
	 * forSending and "3" otherwise. It inserts when no row id is stored for the table and
	 * otherwise updates that id, then publishes the map in Constants.
	 */
	public boolean insertUpdateMain(boolean forSending) {

		try {

			String hoy = func.hoy();
			String ahora = func.ahora();

        	MAP_LOCAL.put(Constants.nomFecha, hoy);
        	MAP_LOCAL.put(Constants.nomFechaHora, ahora);
        	MAP_LOCAL.put(Constants.nomUpdated, ahora);
            String status = (forSending) ? "2" : "3";
        	MAP_LOCAL.put(Constants.nomStatus, status);
        	MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            // caso_id in the row is the location id, not Constants.ubic_caso_id.
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));

        	// resetForm and getValues store -1 when no row exists yet, so -1 selects the insert
        	// path.
        	if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {

            	main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);

    			// Constants are only updated after a positive row id, so a failed insert leaves
    			// the stored id at -1 and the next save tries to insert again.
    			if(main_id>0) {
    	        	MAP_LOCAL_ARR.put("1", MAP_LOCAL);
    				Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
    				Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
    				return true;
    			} else {
    				func.alert(getString(R.string.msg_error_insertar));
    				return false;
    			}

        	} else {

    			if (dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)) {

    	        	//Actualizar en la matriz también
    	            MAP_LOCAL_ARR.put("1", MAP_LOCAL);
    				Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
    				Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
    				return true;

    			}else{
    				func.alert(getString(R.string.msg_error_act_status));
    				return false;

    			}
        	}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	
	/**
	 * Validation runs before the dialog, so nothing is written unless every check passes and the
	 * user then confirms with yes.
	 */
	public void fnGuardar(View v) {

		try {

			boolean validOK = false;


			validOK = validateAndSetValues(false);

			if (validOK) {

				new AlertDialog.Builder(cntxt)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle(getString(R.string.msg_guardando))
		        .setMessage(getString(R.string.msg_seguro_guardar))
		        .setNegativeButton(getString(R.string.lbl_no), null)
		        .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener(){

		            public void onClick(DialogInterface dialog, int which) {

		            	// Stops before closing the visit when the row could not be stored, so no
		            	// visit is closed without its record.
		            	if (!insertUpdateMain(true)) return;

		            	// Cerrar la visita
                        boolean isUpdated = func.cerrarVisita(numero_visita);
                        if( !isUpdated ){
                            func.alert(getString(R.string.msg_error_actualizar));
                            return;
                        }

                        // The case is marked with state 2 before the send and changed to state 1
                        // only when sendToServer succeeds.
                        func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);


                        // Both outcomes call finished, so the form resets and moves on even when
                        // the send fails; the row saved above stays in the local table.
                        if (func.sendToServer()) {
                            func.alert(getString(R.string.msg_insertado_linea));
                            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 1);
                            finished();
                        } else {
                            func.alert(getString(R.string.msg_error_no_linea));
                            finished();
                        }
		            }
		        }).show();

			}



		}catch (Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Goes back to the previous fragment without saving anything from this form.
	 */
	public void fnPrevious(View v) {

		try {

			Fragment myFragment  = new a13_seleccion_terreno_det();
			func.changeFragment(cntxt, myFragment);

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	


	
	/**
	 * Reads the row whose id is stored in MAP_APP_IDS. initializeMapFromTable fills MAP_LOCAL with
	 * the table's keys, and each key that matches a cursor column takes that column's value. When
	 * no row is found, MAP_LOCAL is left as it was.
	 */
	private void fillFormFromDB(){
		try{

			Cursor c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));

		    if(c.moveToFirst()){

		    	func.initializeMapFromTable(bit_table1, MAP_LOCAL);

				for (String key: MAP_LOCAL.keySet()) {

		    		if(c.getColumnIndex(key)>=0) {
		    			MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
		    		}

				}
			}
			c.close();

		}catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Sets both the back and save buttons to the same enabled and clickable state.
     */
    public void habilitar(boolean valor) {

		try {

			Button btn;

			btn = (Button) rootView.findViewById(R.id.btnRetroceder);
			btn.setClickable(valor);
			btn.setEnabled(valor);

			btn = (Button) rootView.findViewById(R.id.btnGlobal);
			btn.setClickable(valor);
			btn.setEnabled(valor);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs at creation, after a failed caso_id check and from finished. Each call builds a new
	 * listener and registers it with the GPS provider with zero minimum time and distance, so
	 * every fix is delivered. hasGPS is read only here, and validateAndSetValues relies on it.
	 */
	public void setDefaults(){
        try{

            tvLat = (TextView)rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView)rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView)rootView.findViewById(R.id.txtAcc_reg);
            tvDist= (TextView)rootView.findViewById(R.id.txtVal7);

            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager = null;
            Constants.mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

            // The listener gets the coordinate, accuracy and distance TextViews plus MAP_LOCAL,
            // the same map that insertUpdateMain later saves.
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);

            Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER );

            // Clears the form and sets the stored row id to -1 first, so getValues can then reload
            // a saved row and call resetForm(true) over the cleared state.
            resetForm(false);

            getValues();
            checkUbicacion();

            setTopInfo();

            setButtonListeners();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * How the location is read depends on Constants.method: 0 means none, 2 reads the QR text, and
     * 1 or 3 look the id up in the local ubicaciones table.
     */
    public void getValues() {
        try{

            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;

                case 2:
                    // Leer los datos del QR, separados por '&'
                    if (Constants.qrRawText.compareTo("") != 0) {
                        // For "15&7&3&2&F&L&C&x&P&13.7&-89.2" the location id is 15, case 7, plot
                        // 3, farm 2, latitude 13.7 and longitude -89.2; index 7 is not read. Text
                        // with fewer than eleven parts throws at the first missing index and is
                        // caught below, so fields assigned before it keep their new values.
                        String[] parts = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(parts[0]);
                        Constants.ubic_caso_id 		= Integer.valueOf(parts[1]);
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

                case 1:	case 3:

                    Cursor cUbic = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));

                    if(cUbic.moveToFirst()){

                        Constants.ubic_finca_name     = cUbic.getString(cUbic.getColumnIndex("field_name"));
                        Constants.ubic_lote_name     = cUbic.getString(cUbic.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha     = cUbic.getString(cUbic.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name         = cUbic.getString(cUbic.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name         = cUbic.getString(cUbic.getColumnIndex("productor"));

                        Constants.ubic_caso_id         = cUbic.getInt(cUbic.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id         = cUbic.getInt(cUbic.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id      = cUbic.getInt(cUbic.getColumnIndex("field_id"));
                        Constants.ubicacion_lat              = cUbic.getFloat(cUbic.getColumnIndex("latitud"));
                        Constants.ubicacion_lon              = cUbic.getFloat(cUbic.getColumnIndex("longitud"));
                    }else{
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    cUbic.close();
                    break;

            }

            // With a valid location, a row for today with status "3" is reloaded into the form;
            // otherwise -1 is stored so the next save inserts.
            if(Constants.ubicacion_id>0){
                int main_id_db = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");

                if(main_id_db>0){
                    Constants.MAP_APP_IDS.put(bit_table1, main_id_db);
                    main_id = main_id_db;

                    fillFormFromDB();

                    resetForm(true);
                }else{
                    Constants.MAP_APP_IDS.put(bit_table1, -1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The GPS, header, capture and button sections are shown or hidden together; without a
     * location only the bottom message is left.
     */
    private void checkUbicacion() {
        try{
            int t_visib = View.GONE;
            String msg_info = "";

            if(Constants.ubicacion_id<=0){
                msg_info = getString(R.string.edo_no_ubicacion);
                t_visib = View.GONE;
            }else{
                t_visib = View.VISIBLE;
            }

            LinearLayout div = (LinearLayout) rootView.findViewById(R.id.divGPS);
            div.setVisibility(t_visib);

            div = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            div.setVisibility(t_visib);

            div = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            div.setVisibility(t_visib);

            div = (LinearLayout) rootView.findViewById(R.id.divBotones);
            div.setVisibility(t_visib);

            ((TextView) rootView.findViewById(R.id.lblInfoBottom)).setText(msg_info);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

	/**
	 * A zero latitude or longitude alerts and throws, which skips the rest and returns false from
	 * the catch. A valid id is copied into MAP_REG, which validateAndSetValues checks later, and
	 * the header shows longitude before latitude.
	 */
	private boolean setTopInfo(){
		try{

			if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0){
				func.alert(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			}

			if(Constants.ubicacion_id>0){

				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));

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
				txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
				return true;

			}else{
				// Without a location the globals return to method 0 and caso_id becomes "-1", so
				// any save attempt fails validation.
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
	        	Constants.method = 0;
				return false;

			}

		}catch (Exception e){
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * fromDB false forgets the stored row id so the next save inserts; fromDB true refills the
	 * radio group and note from MAP_LOCAL. The form always ends with both buttons disabled.
	 */
	private void resetForm(boolean fromDB){
		try{
			int opt;

			if(!fromDB)
				Constants.MAP_APP_IDS.put(bit_table1, -1);

		    RadioGroup rdbGrp = (RadioGroup) rootView.findViewById(R.id.rdg_estatus);

		    rdbGrp.clearCheck();

			//Llenar en caso de que se busque en DB
            if (fromDB) {
            	String estatus = MAP_LOCAL.get("estatus_seleccion");
                opt = -1;

                if (estatus != null) 
                	opt = ((estatus.compareTo("2") == 0) ? 1 : (estatus.compareTo("3") == 0) ? 2 : (estatus.compareTo("1") == 0) ? 0 : -1);

                switch (opt) {

                case 0:
                    ((RadioButton) rootView.findViewById(R.id.rdb_aceptado)).setChecked(true);
                    break;

                case 1:
                    ((RadioButton) rootView.findViewById(R.id.rdb_rechazado)).setChecked(true);
                    break;

                case 2:
                    ((RadioButton) rootView.findViewById(R.id.rdb_pendiente)).setChecked(true);
                    break;
                }
            }

            EditText notas = (EditText) rootView.findViewById(R.id.txt_notas);
            notas.setText("");

			if (fromDB && MAP_LOCAL.get("observacion") != null) {
				notas.setText(MAP_LOCAL.get("observacion"));
			}

			habilitar(false);


		}catch (Exception e){
			e.printStackTrace();
		}


	}

	/**
	 * Back goes to fnPrevious and the global button to fnGuardar.
	 */
	public void setButtonListeners() {

		Button button = (Button) rootView.findViewById(R.id.btnRetroceder);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnPrevious(v);
			}
		});

		button = (Button) rootView.findViewById(R.id.btnGlobal);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fnGuardar(v);
			}
		});


	}

	/**
	 * Clears the form, then resets the location id, method and main id before setDefaults runs, so
	 * getValues keeps id -1 and checkUbicacion hides the sections before switching to the
	 * Seleccion fragment.
	 */
	public void finished() {

		resetForm(false);

    	Constants.ubicacion_id = -1;
    	Constants.method = 0;
		Constants.main_id = -1;

		setDefaults();

		Fragment myFragment = new Seleccion();
        func.changeFragment(cntxt, myFragment);

	}


}
