/*
 * Records a land-selection entry for the current case, with its crop cycles, in a local SQLite
 * database. onCreateView builds the helpers and calls setDefaults. setDefaults starts GPS updates,
 * resolves the case from the static Constants fields (QR text, a location list or manual), reloads
 * today's saved record when one exists and fills the spinners. The add-cycle button validates the
 * header and cycle fields into MAP_LOCAL and MAP_LOCAL_DET, saves the header through
 * insertUpdateMain, inserts one cycle row and advances secuencial_estacion. The next button saves
 * only the header, after a confirmation dialog, and moves on to the result screen. Much of the
 * state lives in Constants (ubicacion_id, method, MAP_REG, hasGPS, hasAccuracy), so values set by
 * other screens decide what this one shows and accepts.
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
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class a13_seleccion_terreno_det extends Fragment {
	
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	TextView txtVal5;
	TextView txtVal6;
	TextView txtVal7;
	TextView txtVal8;
	RelativeLayout RL;
	Spinner cbo;
	EditText edit;
	WebView wbv; String _htmlval;
	TextView lblInfoBottom;
	TextView lblInfoGPS;
	Button btnGlobal;
	static JSONObject jObj;
	
	/**
	 * Number of the cycle being entered, kept as text. It is null until updateSecuencial sets "1",
	 * is set past the saved rows by fillFormFromDB, and rises by one after each inserted cycle.
	 * The same value is written as ciclo_id and picks the cycle label.
	 */
	String secuencial_estacion;
	/**
	 * format prints the case coordinates in setTopInfo with at most five decimals and no trailing
	 * zeros, so 14.5 prints as "14.5".
	 */
	DecimalFormat format = new DecimalFormat("#.#####"); DecimalFormat format2 = new DecimalFormat("#.##"); DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Context cntxt; View rootView;
	LocationManager mlocManager; float accuracy = 10000; boolean hasAccuracy = false;
	TextView tvLat; TextView tvLon; TextView tvAcc; TextView tvDist;
	DBHelper dbH; FuncionesGenerales func; 
	/**
	 * main_id is 0 until getValues finds today's header row or insertUpdateMain inserts one. Once
	 * it is above 0, insertUpdateMain updates that row instead of inserting.
	 */
	long main_id; long resumen_id;
	/**
	 * bit_table1 holds the header rows and bit_table2 the cycle rows, which point back to their
	 * header through the column named by main_table_id.
	 */
	String bit_table1 = "seleccion_terreno"; String bit_table2 = "seleccion_terreno_ciclo"; String main_table_id = "seleccion_terreno_id";
	int numero_visita = 1;
	boolean registrosObligados = false;
	/**
	 * MAP_LOCAL collects the header columns. They come from validation, fillFormFromDB and the
	 * location listener, which setDefaults gives this same map. MAP_LOCAL_DET collects the columns
	 * of one cycle row.
	 */
	HashSet<EditText> ET_RESET;
	Map<String, String> MAP_LOCAL;
	Map<String, String> MAP_LOCAL_DET;
	Map<String, Map<String, String>> MAP_LOCAL_ARR; 
	Map<String, Map<String, String>> MAP_LOCAL_DET_ARR; 
	
	/**
	 * Inflates the layout, creates the helpers that every other method uses, clears the maps and
	 * runs setDefaults. Any exception is printed and null is returned as the view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
		try{	
			rootView = inflater.inflate(R.layout.a13_sel_terreno_det, container, false);
			cntxt = getActivity(); 
			func = new FuncionesGenerales(cntxt); 
			dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
			func.createMapApp(String.valueOf(Constants.ubicacion_id));			
			ET_RESET = new HashSet<EditText>();	
			MAP_LOCAL = new HashMap<String, String>();
			MAP_LOCAL_DET = new HashMap<String, String>();
			MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();
			MAP_LOCAL_DET_ARR = new HashMap<String, Map<String, String>>();
			Constants.tab_active = 9;
			setDefaults();

			return rootView;
		}
		catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }

   	}
	
	/**
	 * origen selects the checks. Every call first needs GPS enabled, a complete GPS fix, a
	 * positive caso_id in MAP_REG and Constants.hasAccuracy. Origen 1 and 3 then check the header
	 * spinners and the sowing date, and 3 also checks the five cycle spinners. Each check runs
	 * only while proceder is still true, so the first failure shows its message, focuses its field
	 * and ends the chain with false. Values that pass are turned into ids with getIDPorValor and
	 * stored as they go.
	 */
	private boolean validateAndSetValues(int origen){
		try{			
			boolean proceder; String msg;
			
			//valida el GPS
			proceder = Constants.hasGPS; 
			if (!proceder)
				func.alert(getString(R.string.msg_habilitar_GPS));
			else {
				proceder = func.hasAllGPSValues();
				if (!proceder)
					func.alert(getString(R.string.msg_esperando_posicion));
			}
			
			if (proceder){
				//valida datos de QR
				proceder = (Constants.MAP_REG.get("caso_id")!=null && Constants.MAP_REG.get("caso_id")!= "") ? true : false;	
				
				// A missing caso_id clears the scanned case and sets method 0. The setDefaults
				// call then redraws the screen: getValues sets ubicacion_id to -1 and
				// checkUbicacion hides the capture sections.
				if(!proceder){
        			Constants.ubicacion_id= -1;
        			Constants.qrRawText = "";
        			Constants.method = 0;
        			setDefaults();
            		func.alert(getString(R.string.msg_error_no_QR));
            		proceder = false;
            	}
            	else{
            		// A non-numeric caso_id throws here and lands in the catch at the end, which
            		// alerts and returns false.
            		proceder = Integer.valueOf(Constants.MAP_REG.get("caso_id")) >0 ? true : false;		
		        	if(!proceder){ 
		        		Constants.ubicacion_id= -1;
		        		Constants.qrRawText = "";
		        		Constants.method = 0;
		        		setDefaults();
		        		func.alert(getString(R.string.msg_error_no_QR));
		        		proceder = false;
		        	}
				}
			}  
        	
			if(proceder){
				//valida si existe precision
				proceder = Constants.hasAccuracy;
				if (!proceder)
					func.alert(getString(R.string.msg_precision));
			}
			
			if (proceder && (origen == 1 || origen == 3)){
				//epoca_ciclo_id
				cbo = (Spinner)rootView.findViewById(R.id.cbo_epoca_agricola);
				msg = getString(R.string.msg_valida_13_1);
				// isNotEmpty and isValidSelection both take msg and are expected to show it on
				// failure. isDate does not take it, so the date branch alerts with msg itself.
				proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
				if (!proceder)
					cbo.requestFocus();
				else{					
					proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
					if (!proceder)
						cbo.requestFocus();
					else
						MAP_LOCAL.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString())); 
				}
				
				//tipo_maleza_id
				if (proceder){ 
					cbo = (Spinner)rootView.findViewById(R.id.cbo_malezas);
					msg = getString(R.string.msg_valida_13_2);
					proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
					if (!proceder)
						cbo.requestFocus();
					else{					
						proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
						if (!proceder)
							cbo.requestFocus();
						else
							MAP_LOCAL.put("tipo_maleza_id", dbH.getIDPorValor("tipos_malezas", cbo.getSelectedItem().toString())); 
					}
				}
				
				//fecha siembra
				if (proceder){
					msg = getString(R.string.msg_valida_13_3);
					DateDisplayPicker datePicker = (DateDisplayPicker)rootView.findViewById(R.id.txt_fecha_siembra);
					proceder = func.isNotEmpty(datePicker.getText().toString(), msg);
					if (!proceder)
						datePicker.requestFocus();
					else{
						proceder = func.isDate(datePicker.getText().toString());
						if (!proceder){
							func.alert(msg);
							datePicker.requestFocus();
						}
						else
							MAP_LOCAL.put("fecha_siembra", datePicker.getText().toString());
					}
				}
			}
			
			// Only the add-cycle path reaches here. The messages below take the cycle number as
			// their format argument, so for cycle 2 msg_valida_13_4 is formatted with "2".
			if (proceder && origen == 3){//ingresando nuevo ciclo
				String estacion = secuencial_estacion;
				
				//ciclo_id
				MAP_LOCAL_DET.put("ciclo_id", estacion);
				
				//cultivo_id
				cbo = (Spinner)rootView.findViewById(R.id.cbo_cultivo_1);
				msg = getString(R.string.msg_valida_13_4, estacion);
				proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
				if (!proceder)
					cbo.requestFocus();
				else{					
					proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
					if (!proceder)
						cbo.requestFocus();
					else
						MAP_LOCAL_DET.put("cultivo_id", dbH.getIDPorValor("cultivos", cbo.getSelectedItem().toString()));
				}
				
				//variedad_id
				if (proceder){
					cbo = (Spinner)rootView.findViewById(R.id.cbo_variedad_1);
					msg = getString(R.string.msg_valida_13_5, estacion);
					proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
					if (!proceder)
						cbo.requestFocus();
					else{					
						proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
						if (!proceder)
							cbo.requestFocus();
						else
							MAP_LOCAL_DET.put("variedad_id", dbH.getIDPorValor("variedades", cbo.getSelectedItem().toString()));
					}
				}
				
				//categoria_id
				if (proceder){
					cbo = (Spinner)rootView.findViewById(R.id.cbo_categoria_1);
					msg = getString(R.string.msg_valida_13_6, estacion);
					proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
					if (!proceder)
						cbo.requestFocus();
					else{					
						proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
						if (!proceder)
							cbo.requestFocus();
						else
							MAP_LOCAL_DET.put("categoria_id", dbH.getIDPorValor("categorias", cbo.getSelectedItem().toString()));
					}
				}
				
				//ano_produccion
				if (proceder){
					cbo = (Spinner)rootView.findViewById(R.id.cbo_ano_produccion_1);
					msg = getString(R.string.msg_valida_13_7, estacion);
					proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
					if (!proceder)
						cbo.requestFocus();
					else{					
						proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
						if (!proceder)
							cbo.requestFocus();
						else
							MAP_LOCAL_DET.put("ano_produccion", cbo.getSelectedItem().toString());
					}
				}
				
				//epoca_ciclo_id
				if (proceder){
					cbo = (Spinner)rootView.findViewById(R.id.cbo_epoca_agricola_1);
					msg = getString(R.string.msg_valida_13_8, estacion);
					proceder = func.isNotEmpty(cbo.getSelectedItem().toString(), msg); 
					if (!proceder)
						cbo.requestFocus();
					else{					
						proceder = func.isValidSelection(cbo.getSelectedItem().toString(), msg);
						if (!proceder)
							cbo.requestFocus();
						else
							MAP_LOCAL_DET.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));
					}
				}
				
			}
			
			return proceder;
		}
		catch (Exception e) {
	        func.alert("Hay un error en las validaciones");
			e.printStackTrace();
	        return false;
	    }
	}

	/**
	 * Stamps the dates, status "3", IMEI and caso_id, then updates the row when main_id is set and
	 * inserts otherwise. A failed insert or update shows an alert and returns false, as does an
	 * exception.
	 */
	public boolean insertUpdateMain(){
		try{
			//levanta la capa principal
			MAP_LOCAL.put(Constants.nomFecha, android.text.format.DateFormat.format("yyyy-MM-dd", new Date()).toString());
			MAP_LOCAL.put(Constants.nomFechaHora, android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
			MAP_LOCAL.put(Constants.nomCreated, android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
			MAP_LOCAL.put(Constants.nomUpdated, android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
			MAP_LOCAL.put(Constants.nomStatus, "3"); MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI()); MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
			
			if (main_id > 0) {
				// Drops any id copied in by fillFormFromDB, so the update does not write the key
				// column. The row is chosen by the where clause instead.
				if(MAP_LOCAL.containsKey("id"))
					MAP_LOCAL.remove("id");
				boolean done = dbH.updateWithMap(bit_table1, "id=" + String.valueOf(main_id), MAP_LOCAL);
            	if (!done) {
            		func.alert(getString(R.string.msg_error_actualizar));
            		return false;
            	}
			}
			else{
				// A failed insert leaves main_id at 0 or below, so the next save tries to insert
				// again.
				main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
            	if (main_id <= 0) {
            		func.alert(getString(R.string.msg_error_insertar)); 
            		return false;
            	}
			}

			return true;
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Saves the header first so that main_id exists, then inserts one cycle row linked to it. Only
	 * after that insert succeeds do the counter advance and the grid, label and cycle spinners
	 * refresh. A failed header save returns before any cycle row is written.
	 */
	public void insertUpdateDetalle(){
		try{	
			if (!insertUpdateMain())
				return;
			
			//levanta la capa grid
			MAP_LOCAL_DET.put(Constants.nomCreated, android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
			MAP_LOCAL_DET.put(main_table_id, String.valueOf(main_id));
			// ciclo_id is taken from the counter at insert time, the same number the validation
			// messages showed.
			MAP_LOCAL_DET.put("ciclo_id", secuencial_estacion);
			MAP_LOCAL_DET.put(Constants.nomIMEI, func.getIMEI());
			MAP_LOCAL_DET.put(Constants.nomFecha, func.hoy());
			MAP_LOCAL_DET.put(Constants.nomFechaHora, func.ahora());
			MAP_LOCAL_DET.put(Constants.nomStatus, "3");
			if (func.insertFromMap(dbH, bit_table2, MAP_LOCAL_DET) <= 0) {
				func.alert(getString(R.string.msg_error_insertar));
				return;
			}

			// After cycle "2" is stored the counter becomes "3", and updateSecuencial then shows
			// lbl_ciclo_3. A non-numeric counter would throw here, after the row is already
			// inserted.
			secuencial_estacion = String.valueOf(Integer.valueOf(secuencial_estacion) + 1);
			updateSecuencial(); updateWebViews(); clearSelections();
		}
    	catch (Exception e){
    		e.printStackTrace();
    	}
	}


	/**
	 * Handler of the add-cycle button. When puedeInsertar refuses another cycle for main_id, the
	 * cycle section is hidden and nothing is saved. Otherwise the full checks (origen 3) run, then
	 * the cycle is saved and the case is updated with status 3.
	 */
	public void fnSavePoint(View v) {
		try {
			boolean proceder = func.puedeInsertar(dbH, bit_table2, (int)main_id);
			if (!proceder){
				showDivEstacion(false);
				return;
			}

            //guarda el punto
            proceder = validateAndSetValues(3);
            if(!proceder) return; 
            insertUpdateDetalle();
            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden cycle section takes no space in the layout.
	 */
	public void showDivEstacion(boolean show){
		LinearLayout divDatosEstacion = (LinearLayout) rootView.findViewById(R.id.div_datos_ciclos);
		if (show)
			divDatosEstacion.setVisibility(View.VISIBLE);
		else
			divDatosEstacion.setVisibility(View.GONE);
	}
	
	/**
	 * Handler of the next button. It needs hasFullRecords on the cycle table and the header checks
	 * (origen 1), then asks for confirmation. Only Yes saves the header, updates the case and
	 * opens a14_resultado. No leaves the header unsaved and stays here.
	 */
	public void fnNext(View v){
		try{
			boolean proceder = func.hasFullRecords(dbH, bit_table2, (int) main_id);
			if (!proceder) return;
            proceder = validateAndSetValues(1);
            if(!proceder) return;
            
            AlertDialog.Builder adb = new AlertDialog.Builder(cntxt).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getString(R.string.msg_saliendo)).setMessage(getString(R.string.msg_seguro_guardar));
	    	adb.setNegativeButton(getString(R.string.lbl_no), null);
	    	adb.setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() { 
	    		public void onClick(DialogInterface dialog, int which) {
	    			// If the header save fails, the user stays on this screen and the case is not
	    			// updated.
	    			if (!insertUpdateMain()) return;
		            func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
	    			a14_resultado nextScreen = new a14_resultado();
	    			func.changeFragment(cntxt, nextScreen);
				}
	    	});
	    	adb.show();			
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns to a12_semilla_producir without saving anything entered here.
	 */
	public void fnPrevious(View v){
		try{
			a12_semilla_producir nextScreen = new a12_semilla_producir();
			func.changeFragment(cntxt, nextScreen); 
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the header row of main_id into MAP_LOCAL, copying only keys that
	 * initializeMapFromTable created and that the cursor has as columns. It then loads the cycle
	 * rows of main_id with status "3" into MAP_LOCAL_DET. Each block has its own try and finally,
	 * so a failure reading the header still lets the cycles load, and each cursor is closed.
	 */
	private void fillFormFromDB(){
		Cursor cursor=null;
		try{			
			try{
				cursor = dbH.getWithId(bit_table1, String.valueOf(main_id));
				if(cursor.moveToFirst()){ 
					func.initializeMapFromTable(bit_table1, MAP_LOCAL);					
					for (String campo:MAP_LOCAL.keySet()){
						if (cursor.getColumnIndex(campo)>=0) 
							MAP_LOCAL.put(campo, cursor.getString(cursor.getColumnIndex(campo)));
					}
				}		
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				if (cursor != null) 
					cursor.close();
			}
			
			try{
				cursor = dbH.getAllDetallesWithMainId(bit_table2, String.valueOf(main_id), main_table_id, "3");
				func.initializeMapFromTable(bit_table2, MAP_LOCAL_DET);	
				
				if(cursor.moveToFirst()){
					// With two saved cycles the loop ends with i at 3, so the next cycle is
					// numbered 3.
					int i = 1;
					do {
						// Every column is copied over the same map, so after the loop
						// MAP_LOCAL_DET holds the last cycle row. resetForm(true) then shows that
						// row in the cycle spinners, and resumen_id ends as its id.
						for (String campo:cursor.getColumnNames()){
							MAP_LOCAL_DET.put(campo, cursor.getString(cursor.getColumnIndex(campo)));
						}
						MAP_LOCAL_DET_ARR.put(String.valueOf(i), MAP_LOCAL_DET);
						resumen_id = Long.valueOf(MAP_LOCAL_DET.get("id"));
						i++;						
				    } while(cursor.moveToNext());
					// The next cycle follows the saved ones, so a reopened record reuses no ciclo_id.
					secuencial_estacion = String.valueOf(i);
				}			
	        }
			catch (Exception e) {
	        	e.printStackTrace();
	        }
	        finally{
	        	if(cursor != null) 
	        		cursor.close();
	        }
			updateWebViews();
			
		}
		catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Enables or disables the add-cycle, next and previous buttons together. resetForm calls it
	 * with false.
	 */
	public void habilitar(boolean activo){
		try{
			Button btn = (Button)rootView.findViewById(R.id.btn_agregar_ciclo); btn.setClickable(activo); btn.setEnabled(activo);
			btn = (Button)rootView.findViewById(R.id.btnAvanzar); btn.setClickable(activo); btn.setEnabled(activo);
			btn = (Button)rootView.findViewById(R.id.btnRetroceder); btn.setClickable(activo); btn.setEnabled(activo);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here. resetForm(false) runs before getValues because getValues may call
	 * resetForm(true) to restore a saved record, and a later reset would clear it. checkUbicacion
	 * runs after getValues, so it uses the ubicacion_id that getValues resolved.
	 */
	public void setDefaults(){
		try{			
			tvLat = (TextView)rootView.findViewById(R.id.txtLat_reg);
			tvLon = (TextView)rootView.findViewById(R.id.txtLon_reg);
			tvAcc = (TextView)rootView.findViewById(R.id.txtAcc_reg);
			tvDist = (TextView)rootView.findViewById(R.id.txtVal7);
			lblInfoBottom = (TextView)rootView.findViewById(R.id.lblInfoBottom);
			lblInfoGPS = (TextView)rootView.findViewById(R.id.lblInfoGPS);
			
			// A new listener is registered with the GPS provider at 0 ms and 0 m, so every fix
			// updates the coordinate views and MAP_LOCAL. hasGPS is read once here and checked
			// later by validateAndSetValues.
			Constants.mlocManager = null;
			Constants.mlocManager = (LocationManager)(this.getActivity()).getSystemService(Context.LOCATION_SERVICE);
			Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
			Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
			Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


			resetForm(false);						
			getValues();
			checkUbicacion();
			setTopInfo();	
			setButtonListeners();
			updateSecuencial();
		}
		catch (Exception e){
			e.printStackTrace();			
		}
		
	}
	
	/**
	 * Resolves Constants.ubicacion_id and the case header fields from Constants.method. Method 0
	 * clears the case, 2 parses the QR text and 1 or 3 read the ubicaciones row. Any other method
	 * changes nothing. When the result is a positive id, today's header row with status "3" is
	 * looked up. If it is found it becomes main_id and is loaded through fillFormFromDB and
	 * resetForm(true).
	 */
	public void getValues(){
		try{		
			Cursor cursor;
			switch (Constants.method) {
				case 0://manual
					Constants.ubicacion_id = -1; 
					break;
				case 2://scanner o manual
					if (Constants.qrRawText.compareTo("")!=0){
						// Fields are read by position: 0 to 3 are the ubicacion, caso, lote and
						// finca ids, 4 to 6 the finca, lote and caso names, 8 the productor, 9 the
						// latitude and 10 the longitude; index 7 is not read. An empty QR text
						// leaves every field as it was. Too few pieces or a non-numeric id throws
						// into the catch below, after the earlier fields are already assigned.
						String[] pieces = Constants.qrRawText.split("&");

						Constants.ubicacion_id = Integer.valueOf(pieces[0]); 
						Constants.ubic_caso_id = Integer.valueOf(pieces[1]);
						Constants.ubic_lote_id = Integer.valueOf(pieces[2]);
						Constants.ubic_finca_id = Integer.valueOf(pieces[3]);
						Constants.ubic_finca_name = pieces[4];
						Constants.ubic_lote_name = pieces[5];
						Constants.ubic_caso_name = pieces[6];
						Constants.ubic_productor_name = pieces[8];

						Constants.ubicacion_lat = Float.valueOf(pieces[9]);
						Constants.ubicacion_lon = Float.valueOf(pieces[10]);
					}
					break;
				case 1://todas las fincas
				case 3://lista de puntos
					cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
					// An unknown ubicacion_id only alerts, and the case fields in Constants keep
					// their previous values.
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
					}
					else
						func.alert(getString(R.string.edo_no_ubicacion));
					cursor.close();
					
					break;
			}
			
			//aqui ubicacion_id ya es el caso_id
			if (Constants.ubicacion_id >0 ){
				int id = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
				// When no row exists for today, main_id keeps its value, which is 0 on a new
				// fragment, so insertUpdateMain will insert.
				if (id >0){
					Constants.MAP_APP_IDS.put(bit_table1,id); main_id = id; 
					fillFormFromDB(); resetForm(true);
				}
				else
					Constants.MAP_APP_IDS.put(bit_table1, -1);				
			}	 
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * With no positive ubicacion_id, the GPS, info, capture and button sections are hidden and the
	 * bottom label shows the no-location message. With one, they are shown and the label is
	 * cleared.
	 */
	private void checkUbicacion(){
		try{
			LinearLayout div1 = (LinearLayout)rootView.findViewById(R.id.divGPS);
			LinearLayout div2 = (LinearLayout)rootView.findViewById(R.id.divInfoGral);
			LinearLayout div3 = (LinearLayout)rootView.findViewById(R.id.divCaptura);
			LinearLayout div4 = (LinearLayout)rootView.findViewById(R.id.divBotones);
			int visibility; String msg;
			
			if (Constants.ubicacion_id <= 0){
				visibility = View.GONE;
				msg = getString(R.string.edo_no_ubicacion);
			}
			else{
				visibility = View.VISIBLE;
				msg = "";
			}
			
			div1.setVisibility(visibility); div2.setVisibility(visibility); div3.setVisibility(visibility); div4.setVisibility(visibility);
			TextView lblInfo = (TextView)rootView.findViewById(R.id.lblInfoBottom);
			lblInfo.setText(msg);	
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A zero latitude or longitude alerts and throws, the catch returns false, and the labels stay
	 * empty. A positive ubicacion_id is copied into MAP_REG as caso_id, which validateAndSetValues
	 * checks later. Otherwise the case state resets and caso_id becomes "-1", which fails that
	 * check.
	 */
	private boolean setTopInfo(){
		try{
			boolean result = false;
			if (Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0){
				func.alert(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			}
			
			if (Constants.ubicacion_id >0){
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
				// Longitude is printed before latitude, for example "( -89.5, 14.5 )".
				txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
				result = true;
			}
			else{  
				Constants.ubicacion_id= -1; Constants.qrRawText = ""; Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id)); Constants.method = 0;
				result = false;
			}
			
			return result;
		}
		catch (Exception e){
			e.printStackTrace();
			return false; 
		}

	}
	
	/**
	 * Refills every spinner from its table. When fromDB is true, it also selects the values
	 * already loaded into MAP_LOCAL and MAP_LOCAL_DET by turning each stored id into its text with
	 * getValorPorID and finding that text's adapter position. When fromDB is false, the header
	 * table's entry in MAP_APP_IDS is set to -1.
	 */
	private void resetForm(boolean fromDB){ 
		try{
			showDivEstacion(true);
			int i;
			if (!fromDB) 
				Constants.MAP_APP_IDS.put(bit_table1, -1);

			//Spinner
			Spinner cboEpoca = (Spinner)rootView.findViewById(R.id.cbo_epoca_agricola); 
			func.fillComboFromTable(dbH, "epoca_ciclos", cboEpoca, true);
			if (fromDB == true){
				String id = MAP_LOCAL.get("epoca_ciclo_id");
				int pos = ((ArrayAdapter)cboEpoca.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", id));
				cboEpoca.setSelection(pos, false);
			}

			Spinner cboMaleza = (Spinner)rootView.findViewById(R.id.cbo_malezas); 
			func.fillComboFromTable(dbH, "tipos_malezas", cboMaleza, true);
			if (fromDB == true){
				String id = MAP_LOCAL.get("tipo_maleza_id");
				int pos = ((ArrayAdapter)cboMaleza.getAdapter()).getPosition(dbH.getValorPorID("tipos_malezas", id));
				cboMaleza.setSelection(pos, false);
			}
			
			//DatePicker
			DateDisplayPicker datePicker = (DateDisplayPicker)rootView.findViewById(R.id.txt_fecha_siembra); 
			if (fromDB == true)
				datePicker.setText(MAP_LOCAL.get("fecha_siembra")); 
			
			//Spinner
			final String[] years = new String[5]; 
			Cursor cursor;
			int currentYear = func.getCurrentYear();
			// Years count down from the current year: for a current year Y the array holds Y, Y-1,
			// Y-2, Y-3 and Y-4.
			i = 0; for (int y = currentYear; y > currentYear - 5; y--){years[i] = String.valueOf(y); i++;}
			
			//Cultivo
			Spinner cboCultivo = (Spinner)rootView.findViewById(R.id.cbo_cultivo_1);
			cboCultivo.setOnItemSelectedListener(null);	//OJO: quita por un momento el listener para que no haga su trabajo 
			func.fillComboFromTable(dbH, "cultivos", cboCultivo, true);
			if (fromDB == true){
				String id = MAP_LOCAL_DET.get("cultivo_id");
				int pos = ((ArrayAdapter)cboCultivo.getAdapter()).getPosition(dbH.getValorPorID("cultivos", id));
				cboCultivo.setSelection(pos, false);
			}
			
			//Variedad
			Spinner cboVar = (Spinner)rootView.findViewById(R.id.cbo_variedad_1); 
			// The variety list is cleared here. It is refilled right away only when a saved, real
			// crop is selected; otherwise the crop handler fills it when a crop is chosen.
			func.resetCombo(cboVar, getString(R.string.lbl_seleccione_cultivo));
			if (fromDB == true && cboCultivo.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0){
				try {
					cursor = dbH.getVariedades(dbH.getIDPorValor("cultivos", cboCultivo.getSelectedItem().toString()));
					try{
						if(cursor.moveToFirst()){
							func.fillCombo(cboVar, cursor);	
						}
					}
					finally{
						if(cursor != null) cursor.close();	
					}
		        } 
		        catch (SQLiteException se ) {
		        	se.printStackTrace();
		        }
				cboVar.setSelection(((ArrayAdapter)cboVar.getAdapter()).getPosition(dbH.getValorPorID("variedades", MAP_LOCAL_DET.get("variedad_id"))));
			}	
			// Reattaches the crop handler that was removed before the crop spinner was refilled.
			listener(cboCultivo); 
			
			//Categoria
			Spinner cboCat = (Spinner)rootView.findViewById(R.id.cbo_categoria_1); 
			func.fillComboFromTable(dbH, "categorias", cboCat, true);
			if (fromDB == true){
				String id = MAP_LOCAL_DET.get("categoria_id");
				cboCat.setSelection(((ArrayAdapter)cboCat.getAdapter()).getPosition(dbH.getValorPorID("categorias", id)));
			}
	
			Spinner cboYear = (Spinner)rootView.findViewById(R.id.cbo_ano_produccion_1); 
			func.fillComboWithArray(cboYear, years, true);
			if (fromDB == true){
				String id = MAP_LOCAL_DET.get("ano_produccion");
				// The saved year is text, so its position is found directly, with no id lookup.
				cboYear.setSelection(((ArrayAdapter)cboYear.getAdapter()).getPosition(id));
			}	
			
			Spinner cboEpoca2 = (Spinner)rootView.findViewById(R.id.cbo_epoca_agricola_1); 
			func.fillComboFromTable(dbH, "epoca_ciclos", cboEpoca2, true);
			if (fromDB == true){
				String id = MAP_LOCAL_DET.get("epoca_ciclo_id");
				cboEpoca2.setSelection(((ArrayAdapter)cboEpoca2.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", id)), false);
			}
			
			habilitar(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects the add-cycle, previous and next buttons to fnSavePoint, fnPrevious and fnNext.
	 */
	public void setButtonListeners(){
		Button btnAddPoint = (Button)rootView.findViewById(R.id.btn_agregar_ciclo); 
		btnAddPoint.setOnClickListener( new View.OnClickListener() {			public void onClick(View v) { fnSavePoint(v); } });
		
		Button btnPrev= (Button)rootView.findViewById(R.id.btnRetroceder); 
		btnPrev.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { fnPrevious(v); } });
		
		Button btnNext = (Button)rootView.findViewById(R.id.btnAvanzar); 
		btnNext.setOnClickListener( new View.OnClickListener() {public void onClick(View v) { fnNext(v); } });
	}

    /**
     * Only the crop spinner gets a handler. Choosing a real crop loads its varieties into the
     * variety spinner. The placeholder, a crop with no varieties or onNothingSelected reset that
     * spinner to the choose-a-crop prompt. The one-element array gives the anonymous class a final
     * reference to the variety spinner.
     */
    protected void listener(final Spinner spin){
	    try{
	    	final Spinner[] cbo_variedad = new Spinner[1];
	    	
	    	if (spin.getId() == R.id.cbo_cultivo_1){ //Cultivo
	    		cbo_variedad[0]=(Spinner)rootView.findViewById(R.id.cbo_variedad_1);

	    		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    				if(spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0){
		    				
		    				try {
		    					Cursor cursor = dbH.getVariedades(dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()));
		    					try{
		    						if(cursor.moveToFirst()){
		    							func.fillCombo(cbo_variedad[0], cursor);	
		    						}
		    						else
		    							func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
		    					}
		    					finally{
		    						if(cursor != null) cursor.close();	
		    					}
		    		        } 
		    		        catch (SQLiteException se ) {
		    		        	se.printStackTrace();
		    		        }
		    			}
		    			else
		    				func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));

		    		}
		    		public void onNothingSelected(AdapterView<?> parent){
		    			func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
		    		}
	    		});
	    		
	    	}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Renders the cycle rows of main_id as HTML into the cycles WebView, then refreshes the cycle
     * label. The cursor is closed even if rendering fails.
     */
    public void updateWebViews(){
		Cursor cursor;
        try{
			cursor = dbH.SelectCiclos(String.valueOf(main_id));
			try {
				WebView webView = (WebView) rootView.findViewById(R.id.wbv_ciclos);
				func.setHTMLValue(webView, func.getGridHTMLFromCursor(cursor,bit_table2));
				updateSecuencial();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
			
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Turns the counter into the label shown above the cycle fields. "1" to "3" name the cycle
     * being entered, "4" reads as complete, and any other value shows the default text. A null
     * counter starts at "1", so after three saved cycles the counter is "4" and the complete label
     * appears.
     */
    public void updateSecuencial(){
    	try {
    		if (secuencial_estacion == null)
    			secuencial_estacion = "1";

    		String msg = "";
    		switch (secuencial_estacion){
    			case "1" : msg = getString(R.string.lbl_ciclo_1); break;
    			case "2" : msg = getString(R.string.lbl_ciclo_2); break;
    			case "3" : msg = getString(R.string.lbl_ciclo_3); break;
    			case "4" : msg = getString(R.string.lbl_ciclo_completo); break;
    			default  : msg = "Otro status"; break;
    		}
        	TextView lbl_ciclo_actual = (TextView) rootView.findViewById(R.id.lbl_ciclo_actual); 
        	lbl_ciclo_actual.setText(msg);
		} 	
    	catch (Exception e) {
			e.printStackTrace();
		}
    }


    
    /**
     * Copies the GPS fields of the header map (position, QR distance, accuracy and satellite time)
     * into the cycle map.
     */
    private void GPSPrincipalAResumen(){
    	MAP_LOCAL_DET.put("longitud", MAP_LOCAL.get("longitud"));
    	MAP_LOCAL_DET.put("latitud", MAP_LOCAL.get("latitud"));
    	MAP_LOCAL_DET.put("distancia_qr", MAP_LOCAL.get("distancia_qr"));
    	MAP_LOCAL_DET.put("accuracy", MAP_LOCAL.get("accuracy"));
    	MAP_LOCAL_DET.put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));
    }
    
    /**
     * Detaches each cycle spinner's handler and moves it back to position 0, then reattaches the
     * crop handler so the next crop choice reloads varieties. The header spinners and the sowing
     * date keep their values for the next cycle.
     */
    private void clearSelections(){
    	Spinner cborra = null; 
    	
    	cborra = (Spinner)rootView.findViewById(R.id.cbo_cultivo_1);
		cborra.setOnItemSelectedListener(null); cborra.setSelection(0);
		Spinner cboCultivo = cborra;
		
		cborra = (Spinner)rootView.findViewById(R.id.cbo_variedad_1);
		cborra.setOnItemSelectedListener(null); cborra.setSelection(0);
		
		cborra = (Spinner)rootView.findViewById(R.id.cbo_categoria_1);
		cborra.setOnItemSelectedListener(null); cborra.setSelection(0);
		
		cborra = (Spinner)rootView.findViewById(R.id.cbo_ano_produccion_1);
		cborra.setOnItemSelectedListener(null); cborra.setSelection(0);
		
		cborra = (Spinner)rootView.findViewById(R.id.cbo_epoca_agricola_1);
		cborra.setOnItemSelectedListener(null); cborra.setSelection(0);
		
		listener(cboCultivo);
    }
    
	/**
	 * Clears the form and the case state in Constants (ubicacion_id, method and main_id). It then
	 * runs setDefaults again, which with method 0 finds no case, and opens the Seleccion screen.
	 */
	public void finished(){  
		resetForm(false); 

		Constants.ubicacion_id = -1; Constants.method = 0; Constants.main_id = -1;
		setDefaults();
		
		Seleccion nextScreen = new Seleccion ();
		func.changeFragment(this.cntxt, nextScreen); 
	}

}
