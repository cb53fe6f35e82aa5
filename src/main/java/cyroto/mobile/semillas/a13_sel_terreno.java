/*
 * Captures a land-selection form for one location: a main seleccion_terreno row plus three
 * seleccion_terreno_ciclo detail rows keyed "1", "2" and "3". onCreateView prepares the maps, then
 * setDefaults starts GPS updates, fills the combos and resolves the location through getValues.
 * When a saved row matches, getValues reloads it with fillFormFromDB and resetForm(true). The
 * forward button runs validateAndSetValues, asks for confirmation, and insertUpdateMain then
 * inserts or updates all four rows. Static Constants fields carry shared state: MAP_APP caches the
 * detail maps across visits, MAP_APP_IDS holds the row ids that choose insert or update, and
 * MAP_REG holds the caso_id that validation requires.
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
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a13_sel_terreno extends Fragment {
	View rootView;
	Context cntxt;
	WebView wbv;
	DBHelper dbH;
	RelativeLayout RL;
	EditText edit;
	Spinner cbo;
	FuncionesGenerales func;
	/**
	 * Formats coordinates in setTopInfo with at most five decimals and no trailing zeros; for
	 * example -99.1332456 becomes -99.13325 and 19.5 stays 19.5.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	float accuracy = 10000;
	boolean hasAccuracy = false;
	/**
	 * Column values of the main seleccion_terreno row, keyed by column name. fillFormFromDB and
	 * validateAndSetValues fill it, insertUpdateMain stamps it, and setDefaults also hands it to
	 * MyLocationListener.
	 */
	Map<String,String> MAP_LOCAL;
    /**
     * Detail maps for cycles 1, 2 and 3. Each is re-read from MAP_LOCAL_ARR_2 before use, so it
     * points at the same object as the entry there.
     */
    Map<String,String> MAP_LOCAL_1;
    Map<String,String> MAP_LOCAL_2;
    Map<String,String> MAP_LOCAL_3;
    /**
     * Wraps MAP_LOCAL under key "0" so the saved main row can be cached in Constants.MAP_APP under
     * the main table name.
     */
    Map<String,Map<String, String>> MAP_LOCAL_ARR;
    /**
     * Maps "1", "2" and "3" to the three detail maps. The same instance is stored in
     * Constants.MAP_APP under bit_table2, so edits made here are visible on the next visit without
     * another put.
     */
    Map<String,Map<String, String>> MAP_LOCAL_ARR_2;

	String _htmlval;
	LocationManager mlocManager;
	Button btnGlobal;
	TextView tvLat, tvLon, tvAcc, tvDist, lblInfoBottom, lblInfoGPS;
	TextView txtVal1,txtVal2,txtVal3,txtVal4,txtVal5,txtVal6,txtVal7,txtVal8;
	/**
	 * Row id returned by inserting the main row; it becomes the seleccion_terreno_id value of each
	 * detail row.
	 */
	long main_id;
    /**
     * Main table name, also used as the MAP_APP_IDS key for the main row id; a value <= 0 there
     * means no row exists yet and the next save inserts.
     */
    String bit_table1 = "seleccion_terreno";
    /**
     * Detail table name; its row ids are kept in MAP_APP_IDS under this name plus "|1", "|2" or
     * "|3".
     */
    String bit_table2 = "seleccion_terreno_ciclo";
    /**
     * Foreign-key column linking each detail row to its main row, used both when inserting details
     * and when querying them in fillFormFromDB.
     */
    String main_table_id = "seleccion_terreno_id";
    static JSONObject jObj = null;


	public a13_sel_terreno() {
		// Required empty public constructor
	}

	/**
	 * Builds the view and prepares the detail maps before setDefaults runs, because setDefaults
	 * goes on to resetForm, which reads MAP_LOCAL_ARR_2.get("1") to "3". Any exception during
	 * setup is printed and a null view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.a13_sel_terreno, container, false);

			cntxt = getActivity();
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
			func.createMapApp(String.valueOf(Constants.ubicacion_id));
			// MAP_LOCAL and MAP_LOCAL_ARR start empty for every new view; the detail maps and
			// their container may be replaced just below.
			MAP_LOCAL = new HashMap<>();
            MAP_LOCAL_1 = new HashMap<>();
            MAP_LOCAL_2 = new HashMap<>();
            MAP_LOCAL_3 = new HashMap<>();
            MAP_LOCAL_ARR = new HashMap<>();
            MAP_LOCAL_ARR_2 = new HashMap<>();

			Constants.tab_active = 9;



            // On a first visit, three detail maps are seeded with the detail table's column keys
            // through initializeMapFromTable. They are stored under "1", "2" and "3" and cached in
            // MAP_APP, so the else branch finds them on later visits.
            if(Constants.MAP_APP.get(bit_table2)==null){
                MAP_LOCAL_ARR_2 = new HashMap<>();
                MAP_LOCAL_1 = new HashMap<>();
                MAP_LOCAL_2 = new HashMap<>();
                MAP_LOCAL_3 = new HashMap<>();
                func.initializeMapFromTable(bit_table2, MAP_LOCAL_1);
                func.initializeMapFromTable(bit_table2, MAP_LOCAL_2);
                func.initializeMapFromTable(bit_table2, MAP_LOCAL_3);
                MAP_LOCAL_ARR_2.put("1",MAP_LOCAL_1);
                MAP_LOCAL_ARR_2.put("2",MAP_LOCAL_2);
                MAP_LOCAL_ARR_2.put("3",MAP_LOCAL_3);
                Constants.MAP_APP.put(bit_table2, MAP_LOCAL_ARR_2);
            }else{
                // Keeps the cached container itself, so writes during this visit update the entry
                // in MAP_APP directly.
                MAP_LOCAL_ARR_2 = Constants.MAP_APP.get(bit_table2);

                // Reuses the detail maps cached by an earlier visit and points MAP_LOCAL_1,
                // MAP_LOCAL_2 and MAP_LOCAL_3 at the maps whose ciclo_id is 1, 2 or 3, moving each
                // from its row key to the key of its ciclo_id. Maps without a ciclo_id are skipped,
                // and a non-numeric ciclo_id throws out to the outer catch, which returns a null view.
                for (String key : new ArrayList<>(MAP_LOCAL_ARR_2.keySet())) {
                    if(MAP_LOCAL_ARR_2.get(key).containsKey("ciclo_id"))
                        switch (Integer.valueOf(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"))) {
                            case 1:
                                MAP_LOCAL_1 = MAP_LOCAL_ARR_2.get(key);
                                MAP_LOCAL_ARR_2.put(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"), MAP_LOCAL_1);
                                // Example: a map cached under "5" with ciclo_id "1" is also put
                                // under "1", then "5" is set to null, so only "1" points at it.
                                // When the key already equals ciclo_id, the put just rewrites the
                                // same entry and nothing is nulled.
                                if (!key.equals(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"))) MAP_LOCAL_ARR_2.put(key, null);
                                break;
                            case 2:
                                MAP_LOCAL_2 = MAP_LOCAL_ARR_2.get(key);
                                MAP_LOCAL_ARR_2.put(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"), MAP_LOCAL_2);
                                if (!key.equals(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"))) MAP_LOCAL_ARR_2.put(key, null);
                                break;
                            case 3:
                                MAP_LOCAL_3 = MAP_LOCAL_ARR_2.get(key);
                                MAP_LOCAL_ARR_2.put(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"), MAP_LOCAL_3);
                                if (!key.equals(MAP_LOCAL_ARR_2.get(key).get("ciclo_id"))) MAP_LOCAL_ARR_2.put(key, null);
                                break;
                        }
                }
            }

			setDefaults();

			return rootView;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	//listener para el combo de cultivos y variedades
	protected void listener(final Spinner spin){
        try {
            // A one-slot final array lets the anonymous listeners read the variety spinner chosen
            // in each case.
            final Spinner[] cbo_variedad = new Spinner[1];
            switch (spin.getId()) {
                case R.id.cbo_cultivo_1:
                    cbo_variedad[0] = (Spinner)rootView.findViewById(R.id.cbo_variedad_1);
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            // The placeholder entry, or a crop with no varieties, resets the
                            // variety combo.
                            if(spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {
                                try {
                                    // try-with-resources closes the cursor. An empty result resets
                                    // the variety combo, while an SQLiteException is only printed
                                    // and leaves the variety combo as it was.
                                    try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()))) {
                                        if (c.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], c);
                                        } else {
                                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                                        }
                                    }
                                }catch(SQLiteException e1){
                                    e1.printStackTrace();
                                }
                            }else
                                func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }
                    });
                    break;
                // Same behaviour as the first case, paired with cbo_variedad_2.
                case R.id.cbo_cultivo_2:
                    cbo_variedad[0] = (Spinner)rootView.findViewById(R.id.cbo_variedad_2);
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            if(spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {
                                try {
                                    try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()))) {
                                        if (c.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], c);
                                        } else {
                                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                                        }
                                    }
                                }catch(SQLiteException e1){
                                    e1.printStackTrace();
                                }
                            }else
                                func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }
                    });
                    break;
                // Same behaviour as the first case, paired with cbo_variedad_3.
                case R.id.cbo_cultivo_3:
                    cbo_variedad[0] = (Spinner)rootView.findViewById(R.id.cbo_variedad_3);
                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            if(spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {
                                try {
                                    try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString()))) {
                                        if (c.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], c);
                                        } else {
                                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                                        }
                                    }
                                }catch(SQLiteException e1){
                                    e1.printStackTrace();
                                }
                            }else
                                func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            func.resetCombo(cbo_variedad[0],getString(R.string.lbl_seleccione_cultivo));
                        }
                    });
                    break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

	/**
	 * Checks the preconditions, then every combo in screen order, writing each accepted value into
	 * MAP_LOCAL or its cycle's detail map as it goes. It returns false at the first failure, after
	 * an alert or after focusing the field. Because values are written along the way, a failure
	 * part-way leaves the earlier fields already updated in the maps. Each combo's selected text
	 * passes isNotEmpty and then isValidSelection, and ids are resolved from display text with
	 * getIDPorValor. Any exception shows a generic alert and returns false.
	 */
	private boolean validateAndSetValues(boolean silent) {
		boolean result;
		String msgValida, valueRoot;
		try {
			// Constants.hasGPS is set in setDefaults from isProviderEnabled; while it is false
			// nothing is validated and false is returned.
			if(Constants.hasGPS == false) {
				func.alert(getString(R.string.msg_habilitar_GPS));
				return Constants.hasGPS;
			}
			result = func.hasAllGPSValues();
			if(!result) {
				func.alert(getString(R.string.msg_esperando_posicion));
				return result;
			}
			// Without a caso_id in MAP_REG, which setTopInfo writes, the location state is cleared
			// (ubicacion_id -1, empty QR text, method 0). setDefaults then reruns, so
			// checkUbicacion hides the capture sections before the alert appears.
			result = Constants.MAP_REG.get("caso_id") != null && Constants.MAP_REG.get("caso_id") != "" ? true : false;
			if(!result) {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.method = 0;
				setDefaults();
				func.alert(getString(R.string.msg_error_no_QR));
				return result;
			}
			// A caso_id of "-1", which setTopInfo writes when there is no location, fails here
			// with the same reset. A non-numeric value throws and ends in the outer catch instead.
			result = Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0 ? true : false;
			if(!result) {
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.method = 0;
				setDefaults();
				func.alert(getString(R.string.msg_error_no_QR));
				return result;
			}
			result = Constants.hasAccuracy;
			if(!result) {
				func.alert(getString(R.string.msg_precision));
				return result;
			}
			// The header fields come first: season, weed type and sowing date go into MAP_LOCAL,
			// with the season and weed type stored as ids looked up from their display text.
			cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola);
			msgValida = getString(R.string.msg_valida_13_1);
			valueRoot = cbo.getSelectedItem().toString();
			result = func.isNotEmpty(valueRoot, msgValida);
			if(!result) {
				cbo.requestFocus();
				return result;
			}
			result = func.isValidSelection(valueRoot, msgValida);
			if(!result) {
				cbo.requestFocus();
				return result;
			}
			MAP_LOCAL.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_malezas);
            msgValida = getString(R.string.msg_valida_13_2);
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL.put("tipo_maleza_id", dbH.getIDPorValor("tipos_malezas", cbo.getSelectedItem().toString()));

            msgValida = getString(R.string.msg_valida_13_3);
            DateDisplayPicker picker = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_siembra);
            valueRoot = picker.getText().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                picker.requestFocus();
                return result;
            }
            // Only this check calls func.alert itself, since isDate receives no message. For
            // example, a picker text that isDate rejects shows msg_valida_13_3 and focuses the
            // picker.
            result = func.isDate(valueRoot);
            if (!result) {
                func.alert(msgValida);
                picker.requestFocus();
                return result;
            }
            // The date is stored exactly as the picker text, with no conversion.
            MAP_LOCAL.put("fecha_siembra", valueRoot);

            // Works on the map stored under "1", so edits reach the cached MAP_APP entry. ciclo_id
            // is forced to "1" even if the map came from a differently keyed row, and the message
            // resources receive the cycle number as a format argument.
            MAP_LOCAL_1 = MAP_LOCAL_ARR_2.get("1");

            MAP_LOCAL_1.put("ciclo_id", "1");
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_1);
            msgValida = getString(R.string.msg_valida_13_4,"1");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_1.put("cultivo_id", dbH.getIDPorValor("cultivos", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_1);
            msgValida = getString(R.string.msg_valida_13_5,"1");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_1.put("variedad_id", dbH.getIDPorValor("variedades", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_1);
            msgValida = getString(R.string.msg_valida_13_6,"1");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_1.put("categoria_id", dbH.getIDPorValor("categorias", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_1);
            msgValida = getString(R.string.msg_valida_13_7,"1");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            // Stored as the year text itself, not an id, because resetForm fills the year combo
            // from an array.
            MAP_LOCAL_1.put("ano_produccion", valueRoot);

            cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_1);
            msgValida = getString(R.string.msg_valida_13_8,"1");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_1.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));
            // This is the same object that was read above, so the put only re-confirms the entry.
            MAP_LOCAL_ARR_2.put("1", MAP_LOCAL_1);

            // Cycle 2 repeats the five checks of cycle 1 against the _2 spinners and MAP_LOCAL_2.
            MAP_LOCAL_2 = MAP_LOCAL_ARR_2.get("2");

            MAP_LOCAL_2.put("ciclo_id", "2");
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_2);
            msgValida = getString(R.string.msg_valida_13_4,"2");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_2.put("cultivo_id", dbH.getIDPorValor("cultivos", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_2);
            msgValida = getString(R.string.msg_valida_13_5,"2");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_2.put("variedad_id", dbH.getIDPorValor("variedades", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_2);
            msgValida = getString(R.string.msg_valida_13_6,"2");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_2.put("categoria_id", dbH.getIDPorValor("categorias", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_2);
            msgValida = getString(R.string.msg_valida_13_7,"2");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_2.put("ano_produccion", valueRoot);

            cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_2);
            msgValida = getString(R.string.msg_valida_13_8,"2");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_2.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));

            MAP_LOCAL_ARR_2.put("2", MAP_LOCAL_2);


            // Cycle 3 repeats the same checks against the _3 spinners; once it passes, all three
            // detail maps are complete.
            MAP_LOCAL_3 = MAP_LOCAL_ARR_2.get("3");

            MAP_LOCAL_3.put("ciclo_id", "3");
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_3);
            msgValida = getString(R.string.msg_valida_13_4,"3");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_3.put("cultivo_id", dbH.getIDPorValor("cultivos", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_3);
            msgValida = getString(R.string.msg_valida_13_5,"3");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_3.put("variedad_id", dbH.getIDPorValor("variedades", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_3);
            msgValida = getString(R.string.msg_valida_13_6,"3");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_3.put("categoria_id", dbH.getIDPorValor("categorias", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_3);
            msgValida = getString(R.string.msg_valida_13_7,"3");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_3.put("ano_produccion", valueRoot);

            cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_3);
            msgValida = getString(R.string.msg_valida_13_8,"3");
            valueRoot = cbo.getSelectedItem().toString();
            result = func.isNotEmpty(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            result = func.isValidSelection(valueRoot, msgValida);
            if (!result) {
                cbo.requestFocus();
                return result;
            }
            MAP_LOCAL_3.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));

            MAP_LOCAL_ARR_2.put("3", MAP_LOCAL_3);




		} catch(Exception ex) {
			func.alert("Hay un error en las validaciones");
			ex.printStackTrace();
			return false;
		}
		// Reached only when every check passed, so result is true here.
		return result;
	}




	/**
	 * Saves the form in one of two modes, chosen by MAP_APP_IDS for seleccion_terreno. With a
	 * value <= 0, it inserts the main row and then the three detail rows in cycle order, each
	 * carrying main_id, date stamps, status "3" and the IMEI, and records every new id in
	 * MAP_APP_IDS. With a positive value, it updates the main row and then detail rows 1, 2 and 3,
	 * stopping at the first failed update. Each path alerts its outcome and returns true only when
	 * all four rows succeed. It must run after validateAndSetValues has filled the maps.
	 */
	public boolean insertUpdateMain() {
		try {
            long detail_id1,detail_id2,detail_id3;

			MAP_LOCAL.put(Constants.nomFecha, func.hoy());
			MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
			MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
			MAP_LOCAL.put(Constants.nomStatus, "3");
			MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
			MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
			// A missing entry unboxes null and throws into the catch. resetForm(false) normally
			// sets this to -1, and getValues sets it to a found row id.
			if(Constants.MAP_APP_IDS.get(bit_table1) <= 0) {//insertar
				main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
				if(main_id > 0) {//si regresó el id > 0
					MAP_LOCAL_ARR.put("0", MAP_LOCAL);
					Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
					// Once the id is cached here, a later save takes the update branch unless
					// resetForm(false) sets it back to -1.
					Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);

                    MAP_LOCAL_1 = MAP_LOCAL_ARR_2.get(String.valueOf(1));
                    // Links the detail row to the new main row and forces its ciclo_id, then adds
                    // the same date, update, status and IMEI stamps the main row received.
                    MAP_LOCAL_1.put(main_table_id, String.valueOf(main_id));
                    MAP_LOCAL_1.put("ciclo_id", String.valueOf(1));
                    MAP_LOCAL_1.put(Constants.nomFecha, func.hoy());
                    MAP_LOCAL_1.put(Constants.nomFechaHora, func.ahora());
                    MAP_LOCAL_1.put(Constants.nomUpdated, func.ahora());
                    MAP_LOCAL_1.put(Constants.nomStatus, "3");
                    MAP_LOCAL_1.put(Constants.nomIMEI, func.getIMEI());

                    detail_id1 = func.insertFromMap(dbH, bit_table2, MAP_LOCAL_1);
                    if (detail_id1 <= 0) {
                        func.alert(getString(R.string.msg_error_insertar));
                        return false;
                    }

                    MAP_LOCAL_ARR_2.put(String.valueOf(1), MAP_LOCAL_1);
                    // Example: the cycle 1 id is stored under "seleccion_terreno_ciclo|1", the key
                    // the update branch reads back.
                    Constants.MAP_APP_IDS.put((bit_table2+"|"+String.valueOf(1)), (int) detail_id1);

                    MAP_LOCAL_2 = MAP_LOCAL_ARR_2.get(String.valueOf(2));
                    MAP_LOCAL_2.put(main_table_id, String.valueOf(main_id));
                    MAP_LOCAL_2.put("ciclo_id", String.valueOf(2));
                    MAP_LOCAL_2.put(Constants.nomFecha, func.hoy());
                    MAP_LOCAL_2.put(Constants.nomFechaHora, func.ahora());
                    MAP_LOCAL_2.put(Constants.nomUpdated, func.ahora());
                    MAP_LOCAL_2.put(Constants.nomStatus, "3");
                    MAP_LOCAL_2.put(Constants.nomIMEI, func.getIMEI());

                    detail_id2 = func.insertFromMap(dbH, bit_table2, MAP_LOCAL_2);
                    if (detail_id2 <= 0) {
                        func.alert(getString(R.string.msg_error_insertar));
                        return false;
                    }

                    MAP_LOCAL_ARR_2.put(String.valueOf(2), MAP_LOCAL_2);
                    Constants.MAP_APP_IDS.put((bit_table2+"|"+String.valueOf(2)), (int) detail_id2);



                    MAP_LOCAL_3 = MAP_LOCAL_ARR_2.get(String.valueOf(3));
                    MAP_LOCAL_3.put(main_table_id, String.valueOf(main_id));
                    MAP_LOCAL_3.put("ciclo_id", String.valueOf(3));
                    MAP_LOCAL_3.put(Constants.nomFecha, func.hoy());
                    MAP_LOCAL_3.put(Constants.nomFechaHora, func.ahora());
                    MAP_LOCAL_3.put(Constants.nomUpdated, func.ahora());
                    MAP_LOCAL_3.put(Constants.nomStatus, "3");
                    MAP_LOCAL_3.put(Constants.nomIMEI, func.getIMEI());

                    detail_id3 = func.insertFromMap(dbH, bit_table2, MAP_LOCAL_3);
                    if (detail_id3 <= 0) {
                        func.alert(getString(R.string.msg_error_insertar));
                        return false;
                    }

                    MAP_LOCAL_ARR_2.put(String.valueOf(3), MAP_LOCAL_3);
                    Constants.MAP_APP_IDS.put((bit_table2+"|"+String.valueOf(3)), (int) detail_id3);
                    // The detail maps now carry their foreign key and stamps and are cached for
                    // the next visit.
                    Constants.MAP_APP.put(bit_table2, MAP_LOCAL_ARR_2);

					func.alert(getString(R.string.msg_insertado));
					return true;
				}
				else
					func.alert(getString(R.string.msg_error_insertar));
					return false;
			}
			else {
				// Updates by the stored main id. MAP_LOCAL got fresh stamps above, while the
				// detail maps are saved with the values validateAndSetValues and earlier loads
				// left in them.
				if(dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL)) { //id
					MAP_LOCAL_ARR.put("0", MAP_LOCAL);
					Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    // Needs ids under "seleccion_terreno_ciclo|1", "|2" and "|3". fillFormFromDB
                    // or the insert branch records them. A missing id throws, and the catch below
                    // shows an alert and returns false.
                    if(dbH.updateWithMap(bit_table2, Constants.MAP_APP_IDS.get(bit_table2+"|1"), MAP_LOCAL_ARR_2.get("1")))
                    {
                        if(dbH.updateWithMap(bit_table2, Constants.MAP_APP_IDS.get(bit_table2+"|2"), MAP_LOCAL_ARR_2.get("2")))
                        {
                            if(dbH.updateWithMap(bit_table2, Constants.MAP_APP_IDS.get(bit_table2+"|3"), MAP_LOCAL_ARR_2.get("3")))
                            {
                                func.alert(getString(R.string.msg_actualizado));
                                Constants.MAP_APP.put(bit_table2, MAP_LOCAL_ARR_2);
                                return true;
                            }else{
                                func.alert(getString(R.string.msg_error_act_status));
                                return false;
                            }
                        }else{
                            func.alert(getString(R.string.msg_error_act_status));
                            return false;
                        }
                    } else{
                        func.alert(getString(R.string.msg_error_act_status));
                        return false;
                    }
                }
				else{
					func.alert(getString(R.string.msg_error_act_status));
					return false;
				}
			}
		}
		catch (Exception e) {
			// Any exception, including a missing id under MAP_APP_IDS, ends with an alert and
			// false from the return below.
			func.alert(getString(R.string.msg_error_act_status));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Handles the forward button. Nothing is saved unless validation passes and the user confirms,
	 * and the save runs later in the dialog callback, so this method returns before it. After a
	 * successful save, insertUpdateCaso is called with the location id and 3, and the screen moves
	 * to a14_resultado. On failure the form stays, since insertUpdateMain has already shown its
	 * alert.
	 */
	public void fnNext(View view) {
		try {
			if(validateAndSetValues(false)) {
				new AlertDialog.Builder(cntxt)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(getString(R.string.msg_guardando))
					.setMessage(getString(R.string.msg_seguro_guardar))
					.setNegativeButton(getString(R.string.lbl_no), null)
					.setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if(insertUpdateMain()) {
								func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
								a14_resultado nextScreen = new a14_resultado();
								func.changeFragment(cntxt, nextScreen);
							}						}
					}).show();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

	}

    //Regresa a la pantalla anterior
    public void fnPrevious(View view) {
        try{
            // Leaves without validating or saving anything and replaces this fragment with
            // a12_semilla_producir.
            a12_semilla_producir previousScreen=new a12_semilla_producir();
            func.changeFragment(cntxt, previousScreen);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

	/**
	 * Loads the saved rows for the main id in MAP_APP_IDS into the maps. Only columns whose names
	 * are already keys in MAP_LOCAL after initializeMapFromTable are copied from the main row.
	 * Detail rows for that main id are routed by ciclo_id into map 1, 2 or 3, and each row id is
	 * recorded under "seleccion_terreno_ciclo|n" for the update path; rows with any other ciclo_id
	 * are ignored. Exceptions are printed and swallowed.
	 */
	private void fillFormFromDB() {
		try {
			Cursor c;
			//main
			c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
			// With no main row, the cursor is closed and every map is left as it was.
			if(!c.moveToFirst()) {
				c.close();
				return;
			}
			//cargar los datos a MAP_LOCAL
			func.initializeMapFromTable(bit_table1, MAP_LOCAL);
			// Overwriting an existing key is not a structural change, so the put inside the keySet
			// loop is allowed. Values are copied as strings; an integer id of 12 becomes "12".
			for(String key: MAP_LOCAL.keySet())
				if(c.getColumnIndex(key) >= 0)
					MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
			c.close();
			//detail
			try (Cursor c2 = dbH.getAllDetallesWithMainId(bit_table2, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)), main_table_id, false)) {
				//cargar los datos a MAP_LOCAL_ARR_2
	            func.initializeMapFromTable(bit_table2, MAP_LOCAL_1);
	            func.initializeMapFromTable(bit_table2, MAP_LOCAL_2);
	            func.initializeMapFromTable(bit_table2, MAP_LOCAL_3);

	            if (c2.moveToFirst()){
	                do{
	                    // If two rows share a ciclo_id, the later one overwrites both the map
	                    // values and the stored id.
	                    switch(c2.getInt(c2.getColumnIndex("ciclo_id"))){
	                        case 1:
	                            for(String key: MAP_LOCAL_1.keySet())
	                                if(c2.getColumnIndex(key) >= 0)
	                                    MAP_LOCAL_1.put(key, c2.getString(c2.getColumnIndex(key)));
	                            Constants.MAP_APP_IDS.put(bit_table2+"|1",c2.getInt(c2.getColumnIndex("id")));
	                            break;
	                        case 2:
	                            for(String key: MAP_LOCAL_2.keySet())
	                                if(c2.getColumnIndex(key) >= 0)
	                                    MAP_LOCAL_2.put(key, c2.getString(c2.getColumnIndex(key)));
	                            Constants.MAP_APP_IDS.put(bit_table2+"|2",c2.getInt(c2.getColumnIndex("id")));
	                            break;
	                        case 3:
	                            for(String key: MAP_LOCAL_3.keySet())
	                                if(c2.getColumnIndex(key) >= 0)
	                                    MAP_LOCAL_3.put(key, c2.getString(c2.getColumnIndex(key)));
	                            Constants.MAP_APP_IDS.put(bit_table2+"|3",c2.getInt(c2.getColumnIndex("id")));
	                            break;
	                    }
	                }while(c2.moveToNext());

	            }

	            // The field references are put back under their keys, so MAP_LOCAL_ARR_2, and
	            // through it MAP_APP, holds the maps just loaded.
	            MAP_LOCAL_ARR_2.put("1", MAP_LOCAL_1);
	            MAP_LOCAL_ARR_2.put("2", MAP_LOCAL_2);
	            MAP_LOCAL_ARR_2.put("3", MAP_LOCAL_3);

	            func.printMap(MAP_LOCAL_1);
	            func.printMap(MAP_LOCAL_2);
	            func.printMap(MAP_LOCAL_3);
			}


		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enables or disables both navigation buttons together; resetForm ends by calling it with
	 * false.
	 */
	public void habilitar(boolean hab) {
		Button btnRetroceder, btnAvanzar;
		try {
			btnRetroceder = (Button)rootView.findViewById(R.id.btnRetroceder);
			btnRetroceder.setClickable(hab);
			btnRetroceder.setEnabled(hab);
			btnAvanzar = (Button)rootView.findViewById(R.id.btnAvanzar);
			btnAvanzar.setClickable(hab);
			btnAvanzar.setEnabled(hab);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Runs the screen setup in order. It finds the GPS text views, registers MyLocationListener
	 * for GPS updates with zero minimum time and distance, and records whether GPS is enabled. It
	 * then calls resetForm(false), getValues, checkUbicacion, setTopInfo and setButtonListeners.
	 * getValues must follow resetForm(false) because it may refill the combos with
	 * resetForm(true), and checkUbicacion and setTopInfo need the location that getValues
	 * resolves. validateAndSetValues also calls this method to reset the screen.
	 */
	public void setDefaults() {
		try {
				tvLat = (TextView)rootView.findViewById(R.id.txtLat_reg);
				tvLon = (TextView)rootView.findViewById(R.id.txtLon_reg);
				tvAcc = (TextView)rootView.findViewById(R.id.txtAcc_reg);
				// tvDist takes the same txtVal7 view that setTopInfo later looks up but does not
				// write.
				tvDist = (TextView)rootView.findViewById(R.id.txtVal7);
				lblInfoBottom = (TextView)rootView.findViewById(R.id.lblInfoBottom);
				lblInfoGPS = (TextView)rootView.findViewById(R.id.lblInfoGPS);

			Constants.mlocManager = null;
			// The location manager and listener live in Constants, so each call replaces the
			// references stored there.
			Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
			Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
			// validateAndSetValues refuses to save while this flag is false.
			Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				resetForm(false);
				getValues();
				checkUbicacion();
				setTopInfo();
				setButtonListeners();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Fills the static location fields according to Constants.method: 0 clears the location id, 2
	 * parses the QR text, and 1 and 3 read the ubicaciones row for the current id. With a positive
	 * id it then calls checkIfExistsOnTable with func.hoy(), the location and "3". If a row id
	 * comes back, it is stored and the form is reloaded from the database; otherwise -1 marks
	 * insert mode. Exceptions are printed and stop the method where they occur.
	 */
	public void getValues() {
		Cursor c;
		int id = 0;
		try {
			switch(Constants.method) {
				case 0://menú
					// The menu path has no location, so checkUbicacion will hide the form.
					Constants.ubicacion_id = -1;
					break;
				case 2://qr
					if(Constants.qrRawText.compareTo("") != 0) {
						// Fields are "&"-separated and read by position, skipping index 7. For
						// example, "15&4&7&2&A&B&C&x&D&19.4&-99.1" sets ubicacion_id 15, case 4,
						// parcel 7, field 2, the names A, B, C and D, and coordinates 19.4 and
						// -99.1. ubic_caso_fecha is not set on this path. Fewer than 11 parts or a
						// bad number throws and leaves the fields parsed so far in place; an empty
						// text changes nothing.
						String[] arr = Constants.qrRawText.split("&");
						Constants.ubicacion_id= Integer.valueOf(arr[0]);//ID de ubicacion insertado
						Constants.ubic_caso_id = Integer.valueOf(arr[1]);//ID del caso
						Constants.ubic_lote_id = Integer.valueOf(arr[2]);//ID de la parcela
						Constants.ubic_finca_id = Integer.valueOf(arr[3]);//ID del campo
						Constants.ubic_finca_name = arr[4];//Nombre de la finca
						Constants.ubic_lote_name = arr[5];//Nombre de la parcela
						Constants.ubic_caso_name = arr[6];//Código del caso
						Constants.ubic_productor_name = arr[8];//Nombre del productor
						Constants.ubicacion_lat = Float.valueOf(arr[9]);//Latitud
						Constants.ubicacion_lon = Float.valueOf(arr[10]);//Longitud
					}
					break;
				case 1://selector de ubicaciones
				case 3://registros pendientes
					// Methods 1 and 3 share this lookup; when no row is found an alert is shown
					// and the previous location values stay.
					c = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
					if(c.moveToFirst()) {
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
            if(Constants.ubicacion_id > 0) {
                id = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
                // A found id puts insertUpdateMain in update mode. fillFormFromDB must run before
                // resetForm(true), because resetForm selects the saved values from the maps that
                // fillFormFromDB fills.
                if(id > 0) {
                    Constants.MAP_APP_IDS.put(bit_table1, id);
                    fillFormFromDB();
                    resetForm(true);
                }
                else
                    Constants.MAP_APP_IDS.put(bit_table1, -1);//si no existe
            }
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Without a location the capture sections and buttons are hidden and the message explains why.
	 * It runs after getValues, so it sees the location resolved for the current method.
	 */
	private void checkUbicacion() {
		String msg = "";
		int vis = View.VISIBLE;
		try {
			// A zero or negative id, including the -1 set for method 0, hides the form and shows
			// the no-location message.
			if(Constants.ubicacion_id <= 0) {
				vis = View.GONE;
				msg = getString(R.string.edo_no_ubicacion);
			} else {
				vis = View.VISIBLE;
			}
			((LinearLayout)rootView.findViewById(R.id.divGPS)).setVisibility(vis);
			((LinearLayout)rootView.findViewById(R.id.divInfoGral)).setVisibility(vis);
			((LinearLayout)rootView.findViewById(R.id.divCaptura)).setVisibility(vis);
			((LinearLayout)rootView.findViewById(R.id.divBotones)).setVisibility(vis);
			((TextView)rootView.findViewById(R.id.lblInfoBottom)).setText(msg);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Shows the case header and records caso_id in MAP_REG, which validateAndSetValues requires. A
	 * zero latitude or longitude shows an alert and throws EmptyStackException only to jump to the
	 * catch, so false is returned with MAP_REG unchanged. A non-positive id stores caso_id "-1"
	 * and resets the location state.
	 */
	private boolean setTopInfo() {
		try {
			if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
				func.alert(getString(R.string.msg_error_no_QRPosicion));
				throw new EmptyStackException();
			}
			if(Constants.ubicacion_id > 0) {//se guarda la ubicación en Constants.MAP_REG y se muestra la información
				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
				txtVal1 = (TextView)rootView.findViewById(R.id.txtVal1); 
				txtVal2 = (TextView)rootView.findViewById(R.id.txtVal2); 
				txtVal3 = (TextView)rootView.findViewById(R.id.txtVal3); 
				txtVal4 = (TextView)rootView.findViewById(R.id.txtVal4); 
				txtVal5 = (TextView)rootView.findViewById(R.id.txtVal5);
				txtVal6 = (TextView)rootView.findViewById(R.id.txtVal6);
				txtVal7 = (TextView)rootView.findViewById(R.id.txtVal7);
				txtVal1.setText(Constants.ubic_caso_name);			txtVal2.setText(Constants.ubic_caso_fecha);
				txtVal3.setText(Constants.ubic_productor_name);		txtVal4.setText(Constants.ubic_finca_name);
				// Coordinates are shown longitude first; lon -99.1 and lat 19.4 display as "(
				// -99.1, 19.4 )".
				txtVal5.setText(Constants.ubic_lote_name);			txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
				return true;
			} else {
				// With the method cleared to 0, the next getValues takes the menu path and sets
				// the id to -1 again.
				Constants.ubicacion_id = -1;
				Constants.qrRawText = "";
				Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
				Constants.method = 0;
				return false;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Fills every combo and, when useDB is true, selects the saved values from MAP_LOCAL and the
	 * detail maps. Each stored id is turned back into display text with getValorPorID, and that
	 * text's position is found in the adapter. Each crop combo is filled with its listener
	 * removed, its variety combo is filled directly from the saved crop, and only then does
	 * listener() reattach the crop listener. When useDB is false, the main id is set to -1 so the
	 * next save inserts.
	 */
	private void resetForm(boolean useDB) {
        try {
            {
                String[] arr_year = new String[5];

                int ano = func.getCurrentYear();

                // Production years run downward from the current year: for a current year Y the
                // array holds Y, Y-1, Y-2, Y-3 and Y-4, filling all five slots.
                for (int i = 0, year = ano; year > ano - 5; year--, i++) {
                    arr_year[i] = String.valueOf(year);
                }

                try {
                    if (!useDB) {
                        Constants.MAP_APP_IDS.put(bit_table1, -1);
                    }
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola);
                    func.fillComboFromTable(dbH, "epoca_ciclos", cbo, true);
                    if (useDB) {
                        // Passing false to setSelection selects the item without animation.
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", MAP_LOCAL.get("epoca_ciclo_id"))), false);
                    }
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_malezas);
                    func.fillComboFromTable(dbH, "tipos_malezas", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("tipos_malezas", MAP_LOCAL.get("tipo_maleza_id"))), false);
                    }
                    DateDisplayPicker picker = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_siembra);

                    if (useDB) {
                        picker.setText(MAP_LOCAL.get("fecha_siembra"));
                    }


                    // Re-reads the map under "1", since onCreateView or fillFormFromDB may have
                    // changed which object the field points to.
                    MAP_LOCAL_1 = MAP_LOCAL_ARR_2.get("1");
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_1);
                    Spinner cboCultivo = cbo;
                    cbo.setOnItemSelectedListener(null);//Quito el evento para que no se dispare al llenar el cbo de cultivos
                    func.fillComboFromTable(dbH, "cultivos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("cultivos", MAP_LOCAL_1.get("cultivo_id"))), false);
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_1);
                    func.resetCombo(cbo,getString(R.string.lbl_seleccione_cultivo));
                    if (useDB) {
                        try {
                            // The saved crop was selected just above, so its text gives the crop
                            // id whose varieties fill this combo before the saved variety is
                            // located.
                            try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", cboCultivo.getSelectedItem().toString()))) {
                                if (c.moveToFirst()) {
                                    func.fillCombo(cbo, c);
                                }
                            }
                        }catch(SQLiteException e1){
                            e1.printStackTrace();
                        }
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("variedades", MAP_LOCAL_1.get("variedad_id"))));
                    }

                    //Le asigno el listener al cbo de cultivos
                    listener(cboCultivo);
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_1);
                    func.fillComboFromTable(dbH, "categorias", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("categorias", MAP_LOCAL_1.get("categoria_id"))));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_1);
                    // The year is matched on the stored text directly, since it is saved as text
                    // rather than an id.
                    func.fillComboWithArray(cbo, arr_year, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(MAP_LOCAL_1.get("ano_produccion")));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_1);
                    func.fillComboFromTable(dbH, "epoca_ciclos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", MAP_LOCAL_1.get("epoca_ciclo_id"))), false);
                    }

                    // Cycle 2 repeats the cycle 1 steps with its own spinners and MAP_LOCAL_2.
                    MAP_LOCAL_2 = MAP_LOCAL_ARR_2.get("2");
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_2);
                    cboCultivo = cbo;
                    cbo.setOnItemSelectedListener(null);//Quito el evento para que no se dispare al llenar el cbo de cultivos
                    func.fillComboFromTable(dbH, "cultivos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("cultivos", MAP_LOCAL_2.get("cultivo_id"))), false);
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_2);
                    func.resetCombo(cbo,getString(R.string.lbl_seleccione_cultivo));
                    if (useDB) {
                        try {
                            try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", cboCultivo.getSelectedItem().toString()))) {
                                if (c.moveToFirst()) {
                                    func.fillCombo(cbo, c);
                                }
                            }
                        }catch(SQLiteException e1){
                            e1.printStackTrace();
                        }
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("variedades", MAP_LOCAL_2.get("variedad_id"))));

                    }
                    //Le asigno el listener al cbo de cultivos
                    listener(cboCultivo);
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_2);
                    func.fillComboFromTable(dbH, "categorias", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("categorias", MAP_LOCAL_2.get("categoria_id"))));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_2);
                    func.fillComboWithArray(cbo, arr_year, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(MAP_LOCAL_2.get("ano_produccion")));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_2);
                    func.fillComboFromTable(dbH, "epoca_ciclos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", MAP_LOCAL_2.get("epoca_ciclo_id"))), false);
                    }

                    // Cycle 3 repeats the same steps with its own spinners and MAP_LOCAL_3.
                    MAP_LOCAL_3 = MAP_LOCAL_ARR_2.get("3");
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo_3);
                    cboCultivo = cbo;
                    cbo.setOnItemSelectedListener(null);//Quito el evento para que no se dispare al llenar el cbo de cultivos
                    func.fillComboFromTable(dbH, "cultivos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("cultivos", MAP_LOCAL_3.get("cultivo_id"))), false);
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_variedad_3);
                    func.resetCombo(cbo,getString(R.string.lbl_seleccione_cultivo));
                    if (useDB) {
                        try {
                            try (Cursor c = dbH.getVariedades(dbH.getIDPorValor("cultivos", cboCultivo.getSelectedItem().toString()))) {
                                if (c.moveToFirst()) {
                                    func.fillCombo(cbo, c);
                                }
                            }
                        }catch(SQLiteException e1){
                            e1.printStackTrace();
                        }
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("variedades", MAP_LOCAL_3.get("variedad_id"))));

                    }
                    //Le asigno el listener al cbo de cultivos
                    listener(cboCultivo);
                    cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria_3);
                    func.fillComboFromTable(dbH, "categorias", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("categorias", MAP_LOCAL_3.get("categoria_id"))));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_ano_produccion_3);
                    func.fillComboWithArray(cbo, arr_year, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(MAP_LOCAL_3.get("ano_produccion")));
                    }

                    cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca_agricola_3);
                    func.fillComboFromTable(dbH, "epoca_ciclos", cbo, true);
                    if (useDB) {
                        cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(dbH.getValorPorID("epoca_ciclos", MAP_LOCAL_3.get("epoca_ciclo_id"))), false);
                    }

                    // Leaves both navigation buttons disabled; setDefaults then calls
                    // setButtonListeners to attach their click handlers.
                    habilitar(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}

	/**
	 * Routes the forward and back buttons to fnNext and fnPrevious. setDefaults calls this last,
	 * so every setup attaches fresh handlers.
	 */
	public void setButtonListeners() {
		Button btnTmp = (Button)rootView.findViewById(R.id.btnAvanzar); btnTmp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {  fnNext(v); }});
		btnTmp = (Button)rootView.findViewById(R.id.btnRetroceder); btnTmp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {  fnPrevious(v); }});
	}

}
