/*
 * Shows and saves a final harvest inspection form for the location and case held in the shared
 * Constants state. On creation it binds the form to a per-table map kept in Constants.MAP_APP and
 * starts GPS updates. It then loads the location either from the database or from scanned QR text,
 * and pre-fills the fields from earlier data. The advance button runs validateAndSetValues, which
 * copies each checked field into MAP_LOCAL, and asks for confirmation. It then inserts or updates
 * the row, closes visit 6, marks the case status, tries an upload and returns to the Seleccion
 * fragment. Most cross-call state lives in static Constants fields, so the order of calls in
 * setDefaults matters.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment holding a single form whose record values travel through MAP_LOCAL, with the row id
 * kept in Constants.MAP_APP_IDS under bit_table1.
 */
public class a51_inspeccion_cosecha_final extends Fragment {

	DBHelper dbH;
	Context cntxt;

	FuncionesGenerales func;

	View rootView;
	RelativeLayout RL;

	/**
	 * Up to five decimals with trailing zeros dropped; setTopInfo uses it to print the location
	 * coordinates, so 14.634 prints as 14.634 and 14.0 as 14.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	
	SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	float accuracy = 10000;
	boolean hasAccuracy = false;
	
	Spinner cbo;
	EditText edit;
	
	/**
	 * Table name written to, and also the key into Constants.MAP_APP and Constants.MAP_APP_IDS.
	 */
	String bit_table1 = "inspeccion_cosecha_final";
	
	/**
	 * MAP_LOCAL maps column names to text values for the one record; MAP_LOCAL_ARR holds it under
	 * key "1" and is shared through Constants.MAP_APP.
	 */
	Map<String,String> MAP_LOCAL;
	Map<String, Map<String,String>> MAP_LOCAL_ARR;
	
	/**
	 * Row id of the saved record, set by an insert or by the same-day lookup in getValues.
	 */
	long main_id;
	long resumen_id;
	
	TextView txtVal1,txtVal2,txtVal3,txtVal4,txtVal5,txtVal6,txtVal7,txtVal8;
	TextView tvLat,tvLon,tvAcc,tvDist;
	TextView lblInfoBottom,lblInfoGPS;
	
	WebView wbv;
	
	/**
	 * Visit number passed to func.cerrarVisita after a successful save.
	 */
	int numero_visita=6;
	
	String _htmlval;
	
	LocationManager mlocManager;
	
	Button btnGlobal;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure during setup is printed and the fragment returns no view.
		try {
			rootView = inflater.inflate(R.layout.a51_inspeccion_cosecha_final, container, false);
			cntxt = this.getActivity();
			
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt,"db_SICESE",null,59);
			
			func.createMapApp(String.valueOf(Constants.ubicacion_id));
			
			// Tab marker 18 is written to shared state each time this view is created.
			Constants.tab_active = 18;
			
			// The first time, a fresh map is created and registered so later calls find the same
			// instance; afterwards the stored map is reused, keeping values entered earlier.
			if (Constants.MAP_APP.get(bit_table1)==null){
				MAP_LOCAL_ARR = new HashMap<String, Map<String,String>>();
				MAP_LOCAL = new HashMap<String, String>();
				MAP_LOCAL_ARR.put("1", MAP_LOCAL);
				Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
			} else {
				MAP_LOCAL_ARR = Constants.MAP_APP.get(bit_table1);
				MAP_LOCAL = MAP_LOCAL_ARR.get("1");
			}
			
			// Must run after MAP_LOCAL is bound, because it hands MAP_LOCAL to the location
			// listener and the form reset and load steps read it.
			setDefaults();
			
			return rootView;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only a spinner with id cbo_cultivo gets a handler: picking a real crop fills the variety
	 * spinner from the database, and the placeholder or no selection resets it.
	 */
	protected void listener(final Spinner spin){
		try {
			// One-element array so the anonymous listener can read the variety spinner found here.
			final Spinner cbo_variedad[] = {null};
			
			if (spin.getId() == R.id.cbo_cultivo){
				cbo_variedad[0] = (Spinner) rootView.findViewById(R.id.cbo_variedad);
				
				spin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// The placeholder entry is recognised by comparing its text with the
						// msg_seleccione_cbo string.
						if (spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo))!=0){
							try {
								Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()));
								try {
									// An empty cursor leaves the variety spinner with whatever it
									// held before.
									if (c.moveToFirst()){
										func.fillCombo(cbo_variedad[0], c);
									}
								} finally {
									// Closes the cursor even if filling the combo throws.
									if (c != null) c.close();
								}
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						} else {
							func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
					}
				});
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with an alert and, for fields,
	 * focus on that field. Each field that passes is copied into MAP_LOCAL at once, so a later
	 * failure leaves earlier values already updated.
	 */
	private boolean validateAndSetValues(boolean savingAndGoingBack){
		try {
			boolean valid = true;
		
			String ctrl = "";
			EditText et;
			
			// Returns the flag itself, which is false on this path.
			if (!Constants.hasGPS) { func.alert(getString(R.string.msg_habilitar_GPS)); return Constants.hasGPS; }
			
			valid = func.hasAllGPSValues();
			if (!valid) { func.alert(getString(R.string.msg_esperando_posicion)); return valid; }
			
			// A missing case id clears the global location state and reloads the form defaults
			// before the no-QR alert.
			valid = (Constants.MAP_REG.get("caso_id")==null ? false : (Constants.MAP_REG.get("caso_id")=="" ? false : true));
			if (!valid) {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.method = 0;
				setDefaults();
				func.alert(getString(R.string.msg_error_no_QR)); return valid; 
			} else {
				// A non-numeric case id throws here and ends in the generic alert of the outer
				// catch.
				valid = Integer.valueOf(Constants.MAP_REG.get("caso_id"))>0;
				if (!valid) {
					Constants.ubicacion_id = -1;
					Constants.qrRawText = "";
					Constants.method = 0;
					setDefaults();
					func.alert(getString(R.string.msg_error_no_QR)); return valid; 
				}
			}
			
			// The accuracy flag is read from Constants, not from this fragment's own accuracy
			// fields.
			valid = Constants.hasAccuracy;
			if (!valid) { func.alert(getString(R.string.msg_precision)); return valid; }
			
			
			// Planned area must be present and numeric, and the zero test compares text, so only
			// the exact string 0 is rejected.
			et = (EditText) rootView.findViewById(R.id.txt_area_programada); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_1));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_1)); et.requestFocus(); return valid; }
			if (ctrl.equals("0")){
				func.alert(getString(R.string.msg_valida_41_1));
				et.requestFocus();
				return false;
			}
			float area_programada = Float.valueOf(ctrl);
			MAP_LOCAL.put("area_programada", ctrl);
			
			
			et = (EditText) rootView.findViewById(R.id.txt_area_ejecutada); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_2));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_2)); et.requestFocus(); return valid; }
			if (ctrl.equals("0")){
				func.alert(getString(R.string.msg_valida_41_2));
				et.requestFocus();
				return false;
			}
			float area_ejecutada = Float.valueOf(ctrl);
			MAP_LOCAL.put("area_ejecutada", ctrl);
			
			
			// Discarded area may be zero, but must fall within 0 to 10000.
			et = (EditText) rootView.findViewById(R.id.txt_area_descartada); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_3));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_3)); et.requestFocus(); return valid; }
			float area_descartada = Float.valueOf(ctrl);
			valid = func.validaRango(Float.valueOf(ctrl), getString(R.string.msg_valida_41_3), 0f, 10000f);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_3)); et.requestFocus(); return valid; }
			MAP_LOCAL.put("area_descartada", ctrl);
			
			
			et = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_4));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_4)); et.requestFocus(); return valid; }
			if (ctrl.equals("0")){
				func.alert(getString(R.string.msg_valida_41_4));
				et.requestFocus();
				return false;
			}
			float quintales_cosechados = Float.valueOf(ctrl);
			MAP_LOCAL.put("quintales_cosechados", ctrl);
			
			
			// Discarded quintals only need to be present and numeric; zero is accepted.
			et = (EditText) rootView.findViewById(R.id.txt_quintales_descartados); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_5));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_5)); et.requestFocus(); return valid; }
			float quintales_descartados = Float.valueOf(ctrl);
			MAP_LOCAL.put("quintales_descartados", ctrl);
			
			
			et = (EditText) rootView.findViewById(R.id.txt_quintales_reales); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_6));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_6)); et.requestFocus(); return valid; }
			if (ctrl.equals("0")){
				func.alert(getString(R.string.msg_valida_41_6));
				et.requestFocus();
				return false;
			}
			float quintales_reales = Float.valueOf(ctrl);
			MAP_LOCAL.put("quintales_reales", ctrl);
			
			// Harvested must be at least the real quintals: 50 harvested with 48 real passes, and
			// 50 with 52 fails. No field gets focus in this case.
			if (quintales_cosechados < quintales_reales) { func.alert(getString(R.string.msg_valida_41_quintales_reales)); return false; }
				
			
			// Moisture must be between 0 and 100 and is stored under the key humedad_semilla.
			et = (EditText) rootView.findViewById(R.id.txt_contenido_humedad_semilla); 
			ctrl = et.getText().toString();
			valid = func.isNotEmpty(ctrl,getString(R.string.msg_valida_41_7));
			if (!valid) { et.requestFocus(); return valid; }
			valid = func.isNumeric(ctrl);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_7)); et.requestFocus(); return valid; }
			valid = func.validaRango(Float.valueOf(ctrl), getString(R.string.msg_valida_41_7), 0f, 100f);
			if (!valid) { func.alert(getString(R.string.msg_valida_41_7)); et.requestFocus(); return valid; }
			MAP_LOCAL.put("humedad_semilla", ctrl);
			

			// The observation is optional, but if given, its trimmed text must be longer than 5
			// characters: "ok" is rejected and an empty field is accepted. It is stored trimmed.
			et = (EditText) rootView.findViewById(R.id.txt_observacion); 
			if (et.getText().toString().trim().length()>0 && et.getText().toString().trim().length() <= 5) {
				func.alert(getString(R.string.msg_valida_14_2)); return false;
			}
			ctrl = et.getText().toString().trim();
			MAP_LOCAL.put("observacion", ctrl);


			
			// Reaching here means every check passed.
			return valid;
		} catch (Exception e){
			// Parse errors or missing views from any step above end here as a false result.
			func.alert("Hay un error en las validaciones");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stamps date, time, status, device id and case id into MAP_LOCAL. It then inserts when no row
	 * id is stored (zero or -1) and otherwise updates the stored row. It alerts in both cases and
	 * returns true only on success.
	 */
	public boolean insertUpdateMain(){
		try {
			MAP_LOCAL.put(Constants.nomFecha, func.hoy());
			MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
			MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
			// Status 3 is the value getValues searches for, so a record saved today is found and
			// reloaded on the next visit to this form.
			MAP_LOCAL.put(Constants.nomStatus, "3");
			MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
			MAP_LOCAL.put("caso_id",String.valueOf(Constants.ubicacion_id));
			// resetForm(false) and getValues store -1 here when no row exists, which sends the
			// first save down the insert path.
			if (Constants.MAP_APP_IDS.get(bit_table1)<=0){
				main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
				if (main_id > 0){
					MAP_LOCAL_ARR.put("1", MAP_LOCAL);
					Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
					// Remembering the new id makes the next save of the same form an update.
					Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
					func.alert(getString(R.string.msg_insertado)); 
					return true;
				} else {
					func.alert(getString(R.string.msg_error_insertar)); 
					return false;
				}	
				
			} else {
				boolean updOK = dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL);
				
				if (updOK){
					MAP_LOCAL_ARR.put("1", MAP_LOCAL);
					Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
					// Writes back main_id, which getValues set when it found an existing row.
					Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
					func.alert(getString(R.string.msg_actualizado)); 
					return true;
				} else {
					func.alert(getString(R.string.msg_error_act_status)); 
					return false;
				}
			}		
			
		} catch (Exception e){
			e.printStackTrace();
		}	
		return false;
	}
	
	public void fnNext(View v){
		try {
			// The dialog is shown only after validation succeeds, so MAP_LOCAL already holds the
			// checked values when Yes is pressed.
			boolean setValuesOK = validateAndSetValues(false);
			if (setValuesOK){
				
				new AlertDialog.Builder(cntxt)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle(getString(R.string.msg_guardando))
		        .setMessage(getString(R.string.msg_seguro_guardar))
		        .setNegativeButton(getString(R.string.lbl_no), null) //do nothing
		        .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// On a failed save nothing else runs; insertUpdateMain has already
	                    	// shown its alert.
	                    	boolean insertOk = insertUpdateMain();
							if (insertOk){
								
								boolean cerrarVisita = func.cerrarVisita(numero_visita);
								// If the visit cannot be closed, the form stays open and no case
								// status is written.
								if (!cerrarVisita) {
									func.alert(getString(R.string.msg_error_actualizar));
									return;
								}
								// Case status 2 is written before the upload attempt and is
								// replaced by 1 only when sendToServer returns true; both outcomes
								// leave the form.
								func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
								
								boolean s2s = func.sendToServer();
								if (s2s){
									func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 1);
									func.alert(getString(R.string.msg_insertado_linea));
									finished();
								} else {
									func.alert(getString(R.string.msg_error_no_linea));
									finished();
								}
							}
	                    }
	                 })
		        .show();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the form and stored row id, resets location globals, and rebinds the form with no
	 * location. Then it switches to the Seleccion fragment.
	 */
	public void finished() {
		resetForm(false);
		Constants.ubicacion_id = -1;
		Constants.method = 0;
		Constants.main_id = -1;
		setDefaults();
		
		Seleccion fragment = new Seleccion();
		func.changeFragment(cntxt,fragment);
	}
	
	/**
	 * Reads the row whose id is stored for this table. After initializeMapFromTable prepares
	 * MAP_LOCAL, each key that matches a cursor column is overwritten with the stored text. Keys
	 * with no matching column keep their values.
	 */
	private void fillFormFromDB(){
		try {
			Cursor c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
			int iCol=-1;
			if (c.moveToFirst()){
				func.initializeMapFromTable(bit_table1, MAP_LOCAL);
				
				for (String key2 : MAP_LOCAL.keySet() ){
					iCol = c.getColumnIndex(key2);
					if (iCol>=0) MAP_LOCAL.put(key2, c.getString(c.getColumnIndex(key2)));
				}
			}
			// Reached only without an exception, so an error above leaves the cursor open.
			c.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets both clickable and enabled on the advance button; resetForm calls this with false.
	 */
	public void habilitar(boolean ok){
		try {
			Button btn;
			
			btn = (Button) rootView.findViewById(R.id.btnAvanzar);
			btn.setClickable(ok);
			btn.setEnabled(ok);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here. GPS listening starts first and writes into MAP_LOCAL. Then the sections
	 * are shown or hidden, the form is cleared, location and earlier data are loaded, the header
	 * is filled, and the button is wired.
	 */
	public void setDefaults() {
		try {
			this.tvLat = (TextView)rootView.findViewById(R.id.txtLat_reg);
			this.tvLon = (TextView)rootView.findViewById(R.id.txtLon_reg);
			this.tvAcc = (TextView)rootView.findViewById(R.id.txtAcc_reg);
			this.tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
			this.lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
			this.lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

			Constants.mlocManager = null;
			Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// A new listener is built on every call and receives the coordinate views plus
			// MAP_LOCAL.
			Constants.mlocListener = new MyLocationListener(cntxt,tvLat,tvLon,tvAcc,tvDist,null,false,MAP_LOCAL,lblInfoGPS);
            // Register the listener with the Location Manager to receive location updates
			Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, Constants.mlocListener);
			// Validation reads this flag first, so a disabled GPS provider blocks saving.
			Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			// Visibility is decided from ubicacion_id as it stands before getValues runs.
			checkUbicacion();
			resetForm(false);
			
			getValues();
			setTopInfo();
			
			setButtonListeners();
			
		} catch (Exception e ) { 
			e.printStackTrace();
		}
	}


	/**
	 * Loads the current location by Constants.method: 0 clears it, 1 and 3 read it from the
	 * database, and 2 parses the scanned text. For a valid location it pre-fills MAP_LOCAL and the
	 * form, first from the local inspection table and then from any record saved today.
	 */
	public void getValues(){
		try {
			
			Cursor c = null;
			
			switch (Constants.method) {
				case 0:
					Constants.ubicacion_id = -1;
					break;
				case 1:
				case 3:
					c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
					 if (c.moveToFirst()){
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
				case 2:
					// The scanned text is split on & and read by position: 0 location id, 1 case,
					// 2 lot, 3 farm ids, 4 to 6 names, 8 producer, 9 latitude, 10 longitude. Index
					// 7 is not read. Fewer than 11 parts throw and leave the globals partly set.
					if (Constants.qrRawText.compareTo("")!=0){
						String[] sep = Constants.qrRawText.split("&");
						
						Constants.ubicacion_id = Integer.valueOf(sep[0]);
						
						Constants.ubic_caso_id = Integer.valueOf(sep[1]);
						Constants.ubic_lote_id = Integer.valueOf(sep[2]);
						Constants.ubic_finca_id = Integer.valueOf(sep[3]);
						
						Constants.ubic_finca_name = sep[4];
						Constants.ubic_lote_name = sep[5];
						Constants.ubic_caso_name = sep[6];
						Constants.ubic_productor_name = sep[8];
						
						Constants.ubicacion_lat = Float.valueOf(sep[9]);
						Constants.ubicacion_lon = Float.valueOf(sep[10]);
					}
					 break;
			}
			
			
			if (Constants.ubicacion_id > 0) {
				try {
					// Copies matching columns from the case data in inspeccion_cosecha_local into
					// MAP_LOCAL as starting values.
					c = dbH.getInfoCasoFromTable(String.valueOf(Constants.ubicacion_id), "inspeccion_cosecha_local" , "");
					if (c.moveToFirst()){
						func.initializeMapFromTable(bit_table1, MAP_LOCAL);
						
						for (String key2 : MAP_LOCAL.keySet() ){
							int iCol = c.getColumnIndex(key2);
							if (iCol>=0) MAP_LOCAL.put(key2, c.getString(c.getColumnIndex(key2)));
						}
						
						// Loading mode fills fields from MAP_LOCAL without clearing the stored row
						// id.
						resetForm(true);
					}
					
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					if (c != null) c.close();
				}
				
				// Looks for a status 3 row for today and this location. If one exists, its values
				// override those just loaded and it becomes the row to update.
				int id = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id),"3");
				if (id > 0){
					Constants.MAP_APP_IDS.put(bit_table1, id);
					main_id = id;
					fillFormFromDB();
					resetForm(true);
				} else {
					// No row for today, so the next save inserts.
					Constants.MAP_APP_IDS.put(bit_table1, -1);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			
		}
	}

	/**
	 * With no location, hides the GPS, info, capture and button sections and shows the no-location
	 * message. Otherwise it shows them and clears the message.
	 */
	private void checkUbicacion () {
		try {
			
			String msg = "";
			int state = View.VISIBLE;
			LinearLayout div;
			
			if (Constants.ubicacion_id <= 0) { 
				msg = getString(R.string.edo_no_ubicacion);
				state = View.GONE;
			} 

			div = (LinearLayout) rootView.findViewById(R.id.divGPS);
			div.setVisibility(state);

			div = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
			div.setVisibility(state);
			
			div = (LinearLayout) rootView.findViewById(R.id.divCaptura);
			div.setVisibility(state);
			
			div = (LinearLayout) rootView.findViewById(R.id.divBotones);
			div.setVisibility(state);
			
			TextView lbl = (TextView) rootView.findViewById(R.id.lblInfoBottom);
			lbl.setText(msg);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private boolean setTopInfo(){
		try {
			// A zero latitude or longitude counts as missing position. Throwing only jumps to the
			// catch below, which returns false without filling the header.
			if (Constants.ubicacion_lat==0||Constants.ubicacion_lon==0){
				func.alert(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			} 

			if (Constants.ubicacion_id > 0) {
				// This case id in MAP_REG is what validateAndSetValues later checks before saving.
				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));

				txtVal1 = (TextView)rootView.findViewById(R.id.txtVal1);
				txtVal2 = (TextView)rootView.findViewById(R.id.txtVal2);
				txtVal3 = (TextView)rootView.findViewById(R.id.txtVal3);
				txtVal4 = (TextView)rootView.findViewById(R.id.txtVal4);
				txtVal5 = (TextView)rootView.findViewById(R.id.txtVal5);
				txtVal6 = (TextView)rootView.findViewById(R.id.txtVal6);
				txtVal7 = (TextView)rootView.findViewById(R.id.txtVal7);
				
				txtVal1.setText(Constants.ubic_caso_name);
				txtVal2.setText(Constants.ubic_caso_fecha);
				txtVal3.setText(Constants.ubic_productor_name);
				txtVal4.setText(Constants.ubic_finca_name);
				txtVal5.setText(Constants.ubic_lote_name);
				// Longitude comes first, so a location at latitude 14.6349 and longitude -90.51234
				// shows as ( -90.51234, 14.6349 ).
				txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
			} else {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				// Writing -1 makes later validation fail with the no-QR alert.
				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
				Constants.method = 0;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sets each number field to 0 and the observation to empty. In loading mode each field is then
	 * replaced by its non-blank MAP_LOCAL value. A plain reset also marks that no saved row
	 * exists. The advance button ends up disabled.
	 */
	private void resetForm(boolean isLoading){
		try {
			EditText et;
			
			if (!isLoading) Constants.MAP_APP_IDS.put(bit_table1, -1);

			et = (EditText) rootView.findViewById(R.id.txt_area_programada);
			et.setText("0");
			if (isLoading) {
				if (MAP_LOCAL.containsKey("area_programada") && MAP_LOCAL.get("area_programada")!=null) {
					if (MAP_LOCAL.get("area_programada").trim().length()>0) et.setText(MAP_LOCAL.get("area_programada"));
				}
			}
			
			et = (EditText) rootView.findViewById(R.id.txt_area_ejecutada);
			et.setText("0");
			if (isLoading) {
				if (MAP_LOCAL.containsKey("area_ejecutada") && MAP_LOCAL.get("area_ejecutada")!=null) {
					if (MAP_LOCAL.get("area_ejecutada").trim().length()>0) et.setText(MAP_LOCAL.get("area_ejecutada"));
				}
			}
			
			
			et = (EditText) rootView.findViewById(R.id.txt_area_descartada);
			et.setText("0");
			if (isLoading) {
				if (MAP_LOCAL.containsKey("area_descartada") && MAP_LOCAL.get("area_descartada")!=null) {
					if (MAP_LOCAL.get("area_descartada").trim().length()>0) et.setText(MAP_LOCAL.get("area_descartada"));
				}
			}
			
			et = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
			et.setText("0");
			// The watcher sits on harvested and discarded only. Loading those fields recalculates
			// real quintals, but the real field is loaded after them, so its stored value is what
			// remains.
			et.addTextChangedListener(txtW);
			if (isLoading) {
				if (MAP_LOCAL.containsKey("quintales_cosechados") && MAP_LOCAL.get("quintales_cosechados")!=null) {
					if (MAP_LOCAL.get("quintales_cosechados").trim().length()>0) et.setText(MAP_LOCAL.get("quintales_cosechados"));
				}
			}
			
			
			et = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
			et.setText("0");
			et.addTextChangedListener(txtW);
			if (isLoading) {
				if (MAP_LOCAL.containsKey("quintales_descartados") && MAP_LOCAL.get("quintales_descartados")!=null) {
					if (MAP_LOCAL.get("quintales_descartados").trim().length()>0) et.setText(MAP_LOCAL.get("quintales_descartados"));
				}
			}
			
			
			et = (EditText) rootView.findViewById(R.id.txt_quintales_reales);
			et.setText("0");
			if (isLoading) {
				if (MAP_LOCAL.containsKey("quintales_reales") && MAP_LOCAL.get("quintales_reales")!=null) {
					if (MAP_LOCAL.get("quintales_reales").trim().length()>0) et.setText(MAP_LOCAL.get("quintales_reales"));
				}
			}
			
			
			et = (EditText) rootView.findViewById(R.id.txt_contenido_humedad_semilla);
			et.setText("0");
			if (isLoading) {
				if (MAP_LOCAL.containsKey("humedad_semilla") && MAP_LOCAL.get("humedad_semilla")!=null) {
					if (MAP_LOCAL.get("humedad_semilla").trim().length()>0) et.setText(MAP_LOCAL.get("humedad_semilla"));
				}
			}
			

			et = (EditText) rootView.findViewById(R.id.txt_observacion);
			et.setText(null);
			if (isLoading) {
				if (MAP_LOCAL.containsKey("observacion") && MAP_LOCAL.get("observacion")!=null) {
					if (MAP_LOCAL.get("observacion").trim().length()>0) et.setText(MAP_LOCAL.get("observacion"));
				}
			}
			

			habilitar(false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Keeps quintales reales = quintales cosechados - quintales descartados
	TextWatcher txtW = new TextWatcher(){

		// Views are looked up on each change because this watcher is built by a field initializer,
		// before rootView exists.
		EditText etCosechados;
		EditText etDescartados;
		EditText etReales;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Blank text is ignored, so clearing either field leaves real quintals unchanged.
				if (s.toString().trim().compareTo("")!=0){
					etCosechados = (EditText) rootView.findViewById(R.id.txt_quintales_cosechados);
					etDescartados = (EditText) rootView.findViewById(R.id.txt_quintales_descartados);
					etReales = (EditText) rootView.findViewById(R.id.txt_quintales_reales);
					if (etCosechados.getText().toString().trim().compareTo("") != 0 && etDescartados.getText().toString().trim().compareTo("") != 0){
						if (func.isNumeric(etCosechados.getText().toString()) && func.isNumeric(etDescartados.getText().toString())){
							// Recalculates only when both values are numeric and non-negative. For
							// example, 120 harvested and 15.5 discarded set real quintals to
							// 104.5, and 120 with 0 sets 120.0.
							if (Float.valueOf(etCosechados.getText().toString())>=0 && Float.valueOf(etDescartados.getText().toString())>=0){
								etReales.setText(String.valueOf(Float.valueOf(etCosechados.getText().toString()) - Float.valueOf(etDescartados.getText().toString())));
							}
						}
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};

	/**
	 * setOnClickListener replaces any earlier listener, so repeated setDefaults calls still leave
	 * one handler on the advance button.
	 */
	public void setButtonListeners() {
		Button btn;

		btn = (Button) rootView.findViewById(R.id.btnAvanzar);
		btn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				fnNext (v);
			}
		});
		
	}

}
