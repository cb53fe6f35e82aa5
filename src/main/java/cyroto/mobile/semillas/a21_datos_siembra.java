/*
 * Captures the sowing data of one inspection for a location chosen earlier, by list or by QR, and
 * saves it to the local database before moving on to a22_datos_tecnicos. onCreateView builds the
 * helpers and maps. setDefaults then registers a GPS listener, hides the form when no location is
 * set, and loads the location. When a row for today already exists, it also refills the form from
 * that row. The advance button validates each field in a fixed order and asks for confirmation.
 * insertUpdateMain then writes a header row once and inserts or updates the detail row. Shared
 * state lives in static Constants fields, mainly ubicacion_id, method, MAP_REG and MAP_APP_IDS.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import java.util.Locale;
import java.util.Map;

/**
 * Fragment shown as tab 11. Most of its work goes through the helpers func and dbH and the static
 * Constants fields.
 */
public class a21_datos_siembra extends  Fragment {
    View rootView;
    Context cntxt;
    String _htmlval;
    /**
     * Column values for the header row in inspeccion_siembra, built only while no header id exists
     * yet.
     */
    Map<String, String> MAP_LOC;
    /**
     * Column values for the detail row in inspeccion_datos_siembra. Validation writes the form
     * values here, the location listener receives this map at setup, and fillFormFromDB loads a
     * saved row into it.
     */
    Map<String, String> MAP_LOCAL;
    /**
     * Holds MAP_LOCAL under key "1" and is published to Constants.MAP_APP under the detail table
     * name after a successful save.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;
    FuncionesGenerales func;
    DBHelper dbH;
    /**
     * inspeccion_id is the header row id. It stays 0 until insertUpdateMain inserts a header or
     * resetForm(true) reads it from a saved row. main_id is the detail row id.
     */
    long inspeccion_id, main_id;
    EditText edit;
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");

    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The detail table name is also the key into Constants.MAP_APP_IDS and Constants.MAP_APP.
     */
    String bit_table = "inspeccion_siembra", bit_table1 = "inspeccion_datos_siembra";
    TextView tvLat, tvLon, tvAcc, tvDist;
    float accuracy = 10000;
    TextView lblInfoBottom, lblInfoGPS;
    boolean hasAccuracy = false;
    LocationManager mlocManager;
    Spinner cbo;
    Button btnGlobal;
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7,txtVal8;
    WebView wbv;
    RelativeLayout RL;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.a21_datos_siembra, container, false);
            cntxt = this.getActivity();

            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
            func.createMapApp(String.valueOf(Constants.ubicacion_id));
            Constants.tab_active = 11;

            // The maps must exist before setDefaults, which hands MAP_LOCAL to the location
            // listener and may fill it from the database; if they were created later, the listener
            // would hold null.
            MAP_LOCAL_ARR = new HashMap<>();
            MAP_LOC = new HashMap<>();
            MAP_LOCAL = new HashMap<>();

            setDefaults();
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure makes the fragment return no view.
            return null;
        }
        return rootView;
    }

    /**
     * Checks GPS state, the selected case and every form field in order, stopping at the first
     * failure with an alert and focus on that field. Each value that passes is stored in MAP_LOCAL
     * under its column name, so on failure the values checked before it are already in the map.
     */
    private boolean validateAndSetValues(boolean verificar) {
        boolean continuar = false;
        try {

            // Order of checks: GPS enabled, position known, case set, accuracy reached, then the
            // fields. Field errors appear only once the GPS and case checks pass.
            continuar = Constants.hasGPS;
            if (!continuar) {
                func.alert(getString(R.string.msg_habilitar_GPS));
                return continuar;
            }

            continuar = func.hasAllGPSValues();
            if (!continuar) {
                func.alert(getString(R.string.msg_esperando_posicion));
                return continuar;
            }

            // caso_id in MAP_REG is set by setTopInfo. With no case, the global selection is
            // cleared and setDefaults reruns the whole setup, which hides the form.
            continuar = ((Constants.MAP_REG.get("caso_id") != null) && (Constants.MAP_REG.get("caso_id") != ""));
            if (!continuar) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return continuar;
            }

            // A non-numeric caso_id makes Integer.valueOf throw, which the catch turns into the
            // generic alert and false.
            continuar = (Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0);
            if (!continuar) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return continuar;
            }


            continuar = Constants.hasAccuracy;
            if (!continuar) {
                func.alert(getString(R.string.msg_precision));
                return continuar;
            }

            cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo_sembradora);
            String m1 = getString(R.string.msg_valida_21_1);
            String s1 = cbo.getSelectedItem().toString();
            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                cbo.requestFocus();
                return continuar;
            }
            continuar = func.isValidSelection(s1, m1);
            if (!continuar) {
                cbo.requestFocus();
                return continuar;
            }
            // Spinners hold display text. getIDPorValor turns it into the id stored in the row,
            // and resetForm(true) maps it back with getValorPorID.
            MAP_LOCAL.put("tipo_sembradora_id", dbH.getIDPorValor("tipo_sembradora", cbo.getSelectedItem().toString()));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_modalidad_siembra);
            m1 = getString(R.string.msg_valida_21_2);
            s1 = cbo.getSelectedItem().toString();
            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                cbo.requestFocus();
                return continuar;
            }
            continuar = func.isValidSelection(s1, m1);
            if (!continuar) {
                cbo.requestFocus();
                return continuar;
            }
            MAP_LOCAL.put("modalidad_siembraid", dbH.getIDPorValor("modalidades_siembra", cbo.getSelectedItem().toString()));

            m1 = getString(R.string.msg_valida_21_31);
            EditText etxt = (EditText) rootView.findViewById(R.id.txt_distancia_plantas);
            s1 = etxt.getText().toString();

            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.isNumeric(s1);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            // Spacing must pass validaRango with bounds 0 and 1000000 before the zero check that
            // follows.
            continuar = func.validaRango(Float.valueOf(s1), m1, 0, 1000000);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            // A zero value is rejected, written "0" (the value resetForm writes into each numeric
            // field) or "0.0".
            if (Float.valueOf(s1) == 0) {
                func.alert(m1);
                etxt.requestFocus();
                return false;
            }
            MAP_LOCAL.put("distancia_plantas", s1);

            m1 = getString(R.string.msg_valida_21_32);
            etxt = (EditText) rootView.findViewById(R.id.txt_distancia_surcos);
            s1 = etxt.getText().toString();

            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.isNumeric(s1);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.validaRango(Float.valueOf(s1), m1, 0, 1000000);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            if (Float.valueOf(s1) == 0) {
                func.alert(m1);
                etxt.requestFocus();
                return false;
            }

            MAP_LOCAL.put("distancia_surcos", s1);

            // Population density is normally written by setDensidadPoblacional from the two
            // spacings, but it is validated like them here.
            m1 = getString(R.string.msg_valida_21_3);
            etxt = (EditText) rootView.findViewById(R.id.txt_densidad_poblacion);
            s1 = etxt.getText().toString();

            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.isNumeric(s1);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.validaRango(Float.valueOf(s1), m1, 0, 1000000);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            if (Float.valueOf(s1) == 0) {
                func.alert(m1);
                etxt.requestFocus();
                return false;
            }
            MAP_LOCAL.put("densidad_poblacional", s1);


            m1 = getString(R.string.msg_valida_21_4);
            etxt = (EditText) rootView.findViewById(R.id.txt_cantidad_semillas);
            s1 = etxt.getText().toString();

            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.isNumeric(s1);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            // Seed quantity gets no range check, only non-empty, numeric and not zero.
            if (Float.valueOf(s1) == 0) {
                func.alert(m1);
                etxt.requestFocus();
                return false;
            }
            MAP_LOCAL.put("cantidad_semillas", s1);

            // relacion_h_m is only checked for being non-empty and numeric, with no range or zero
            // check.
            m1 = getString(R.string.msg_valida_21_5);
            etxt = (EditText) rootView.findViewById(R.id.txt_relacion_hembramacho);
            s1 = etxt.getText().toString();

            continuar = func.isNotEmpty(s1, m1);
            if (!continuar) {
                etxt.requestFocus();
                return continuar;
            }
            continuar = func.isNumeric(s1);
            if (!continuar) {
                func.alert(m1);
                etxt.requestFocus();
                return continuar;
            }
            MAP_LOCAL.put("relacion_h_m", s1);


            m1 = getString(R.string.msg_valida_21_6);
            // Dates are read as DateDisplayPicker text and must pass isDate before any comparison.
            DateDisplayPicker etxtd = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_de_inicio_de_siembra);
            String sFechaInicio = etxtd.getText().toString();

            continuar = func.isNotEmpty(sFechaInicio, m1);
            if (!continuar) {
                etxtd.requestFocus();
                return continuar;
            }
            continuar = func.isDate(sFechaInicio);
            if (!continuar) {
                func.alert(m1);
                etxtd.requestFocus();
                return continuar;
            }
            MAP_LOCAL.put("fecha_inicio_siembra", sFechaInicio);

            m1 = getString(R.string.msg_valida_21_7);
            etxtd = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_finalizacion);
            String sFechaFin = etxtd.getText().toString();

            continuar = func.isNotEmpty(sFechaFin, m1);
            if (!continuar) {
                etxtd.requestFocus();
                return continuar;
            }
            continuar = func.isDate(sFechaFin);
            if (!continuar) {
                func.alert(m1);
                etxtd.requestFocus();
                return continuar;
            }

            // validaFechaMenor is called with start then end here, and with end then harvest
            // below, so the three dates are checked as a chain.
            continuar = func.validaFechaMenor(sFechaInicio, sFechaFin);
            if (!continuar) {
                func.alert(getString(R.string.msg_revisar_fecha_1));
                etxtd.requestFocus();
                return continuar;
            }
            MAP_LOCAL.put("fecha_final_siembra", sFechaFin);

            m1 = getString(R.string.msg_valida_21_8);
            etxtd = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_tentativa_cosecha);
            String sFechaCosecha = etxtd.getText().toString();

            continuar = func.isNotEmpty(sFechaCosecha, m1);
            if (!continuar) {
                etxtd.requestFocus();
                return continuar;
            }
            continuar = func.isDate(sFechaCosecha);
            if (!continuar) {
                func.alert(m1);
                etxtd.requestFocus();
                return continuar;
            }

            continuar = func.validaFechaMenor(sFechaFin, sFechaCosecha);
            if (!continuar) {
                func.alert(getString(R.string.msg_revisar_fecha));
                etxtd.requestFocus();
                return continuar;
            }
            MAP_LOCAL.put("fecha_tentativa_cosecha", sFechaCosecha);


        } catch (Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
            return false;
        }

        return continuar;
    }

    /**
     * Saves in two steps. A header row in inspeccion_siembra is inserted only when inspeccion_id
     * is 0. The detail row is then inserted when Constants.MAP_APP_IDS holds no positive id for
     * it, otherwise updated by that id. Returns true only when the detail row was written;
     * exceptions are printed and give false, so fnNext stays on this screen.
     */
    public boolean insertUpdateMain() {
        boolean continuar = false;

        try {

            if (inspeccion_id == 0) {
                MAP_LOC.put(Constants.nomFecha, func.hoy());
                MAP_LOC.put(Constants.nomFechaHora, func.ahora());
                MAP_LOC.put(Constants.nomUpdated, func.ahora());
                MAP_LOC.put(Constants.nomStatus, "3");
                MAP_LOC.put(Constants.nomIMEI, func.getIMEI());
                MAP_LOC.put("caso_id", String.valueOf(Constants.ubicacion_id));
                // GPS values must be copied into MAP_LOC before the header insert, since
                // GPSPrincipalAResumen reads them from MAP_LOCAL.
                GPSPrincipalAResumen();
                inspeccion_id = func.insertFromMap(dbH, bit_table, MAP_LOC);
            }

            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));
            // Links the detail row to its header through the id obtained above, or through the one
            // loaded by resetForm(true).
            MAP_LOCAL.put("inspeccion_siembra_id", String.valueOf(inspeccion_id));

            // getValues and resetForm(false) store -1 here when no saved row exists for today,
            // which selects the insert path.
            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (main_id > 0) {
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    // Storing the new id makes a later save from this screen update the same row
                    // instead of inserting another.
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    continuar = true;
                    func.alert(getString(R.string.msg_insertado));
                } else {
                    continuar = false;
                    func.alert(getString(R.string.msg_error_insertar));
                }
            } else {

                // The update targets the id stored in MAP_APP_IDS, which getValues set from the
                // saved row or the insert branch set on an earlier save.
                continuar = dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL);
                if (continuar) {
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                } else {
                    func.alert(getString(R.string.msg_error_act_status));
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return continuar;
    }

    /**
     * Copies position, QR distance, accuracy and satellite time from the detail map into the
     * header map; keys absent from MAP_LOCAL are copied as null.
     */
    private void GPSPrincipalAResumen() {
        MAP_LOC.put("longitud", MAP_LOCAL.get("longitud"));
        MAP_LOC.put("latitud", MAP_LOCAL.get("latitud"));
        MAP_LOC.put("distancia_qr", MAP_LOCAL.get("distancia_qr"));

        MAP_LOC.put("accuracy", MAP_LOCAL.get("accuracy"));
        MAP_LOC.put(Constants.nomHoraSat, MAP_LOCAL.get(Constants.nomHoraSat));

    }

    /**
     * Runs validation first and shows the confirmation dialog only if every check passed.
     */
    public void fnNext(View v) {
        try {

            if (validateAndSetValues(false)) {
                new AlertDialog.Builder(cntxt)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getString(R.string.msg_guardando))
                        .setMessage(getString(R.string.msg_seguro_guardar))
                        .setNegativeButton(getString(R.string.lbl_no), null)
                        .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (insertUpdateMain()) {
                                    // After a successful save, the case is marked with status 3
                                    // and the screen is replaced by a22_datos_tecnicos. A failed
                                    // save leaves the user here with the alert from
                                    // insertUpdateMain.
                                    func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 3);
                                    a22_datos_tecnicos siguiente = new a22_datos_tecnicos();
                                    func.changeFragment(cntxt, siguiente);
                                }
                            }
                        }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Loads the saved detail row whose id is in Constants.MAP_APP_IDS into MAP_LOCAL.
     */
    private void fillFormFromDB() {
        try {
            Cursor c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)));
            if (c.moveToFirst()) {
                func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                // Only keys present in MAP_LOCAL after initializeMapFromTable that also match a
                // cursor column are overwritten; other keys keep their values. With no row, the
                // map stays as it was.
                for (String key : MAP_LOCAL.keySet()) {
                    if (c.getColumnIndex(key) >= 0) MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the advance button. resetForm ends with habilitar(false), so the button
     * is disabled after each reset.
     */
    public void habilitar(boolean value) {
        try {
            Button btn = (Button) rootView.findViewById(R.id.btnAvanzar);
            btn.setClickable(value);
            btn.setEnabled(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen state in a fixed order: view lookups, location listener, visibility check,
     * cleared form, location data and any saved row, header info, and the listeners last.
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
            // The listener receives the coordinate views and MAP_LOCAL, which is why the views are
            // looked up and the maps created before this line.
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
            // Zero minimum time and zero minimum distance ask for every GPS update.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // GPS availability is read once here, and validateAndSetValues checks this stored
            // value.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            checkUbicacion();
            resetForm(false);

            getValues();
            setTopInfo();
            // Attaching listeners after getValues means that on first setup the texts written by
            // resetForm(true) do not run the density watcher, so a saved density is kept as
            // loaded.
            setButtonListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the location for the current Constants.method. Method 0 clears the selection, 1 and 3
     * read it from the ubicaciones table by ubicacion_id, and 2 parses the QR text. With a
     * positive id it then looks for a detail row using today's date, the id and "3", and loads it
     * into the form when found.
     */
    public void getValues() {
        try {
            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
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

                    } else func.alert(getString(R.string.edo_no_ubicacion));
                    c.close();
                    break;
                case 2:
                    if (Constants.qrRawText.compareTo("") != 0) {//Cuando viene de la lectura del qr
                        // Fields are taken by position from the ampersand-separated QR text. A
                        // missing field or a non-numeric number throws, and the catch ends the
                        // method, skipping the saved-row lookup.
                        String[] qrData = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(qrData[0]);
                        Constants.ubic_caso_id = Integer.valueOf(qrData[1]);
                        Constants.ubic_lote_id = Integer.valueOf(qrData[2]);
                        Constants.ubic_finca_id = Integer.valueOf(qrData[3]);
                        Constants.ubic_finca_name = qrData[4];
                        Constants.ubic_lote_name = qrData[5];
                        Constants.ubic_caso_name = qrData[6];


                        Constants.ubic_productor_name = (qrData[8]);

                        Constants.ubicacion_lat = Float.valueOf(qrData[9]);
                        Constants.ubicacion_lon = Float.valueOf(qrData[10]);

                    }
                    break;
            }
            // An id of -1 or 0 means no location, so no lookup is made and MAP_APP_IDS keeps what
            // resetForm(false) set.
            if (Constants.ubicacion_id > 0) {
                int existe = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
                if (existe > 0) {
                    // The found id becomes both the update target for insertUpdateMain and main_id
                    // before the form is filled.
                    Constants.MAP_APP_IDS.put(bit_table1, existe);
                    main_id = existe;
                    fillFormFromDB();
                    resetForm(true);
                } else Constants.MAP_APP_IDS.put(bit_table1, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the GPS, info, capture and button sections only when a location id is set. Otherwise
     * it hides them and shows the no-location message at the bottom.
     */
    private void checkUbicacion() {
        try {
            int visibility = View.VISIBLE;
            String msg = "";
            if (Constants.ubicacion_id <= 0) {
                visibility = View.GONE;
                msg = getString(R.string.edo_no_ubicacion);
            }
            LinearLayout divGPS = (LinearLayout) rootView.findViewById(R.id.divGPS);
            divGPS.setVisibility(visibility);
            LinearLayout divInfoGral = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            divInfoGral.setVisibility(visibility);
            LinearLayout divCaptura  = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            divCaptura.setVisibility(visibility);
            LinearLayout divBotones  = (LinearLayout) rootView.findViewById(R.id.divBotones);
            divBotones.setVisibility(visibility);
            TextView lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoBottom.setText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows case, date, producer, field, lot and location coordinates in the header, and records
     * the case id in MAP_REG for validateAndSetValues. Returns false when either coordinate is 0
     * or no location is set.
     */
    private boolean setTopInfo() {
        try {
            if(Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0 ){
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                // Thrown only to jump to the catch, which returns false after the alert.
                throw new EmptyStackException();
            }

            if (Constants.ubicacion_id > 0) {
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
                // Coordinates print as (lon, lat) with up to five decimals and no trailing zeros,
                // so a longitude of -99.5 shows as "-99.5".
                txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");


            } else {
                // Without a location the selection is reset and MAP_REG gets "-1", which later
                // fails the positive caso_id check.
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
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
     * Sets every field to its default and, when fill is true, writes the values from MAP_LOCAL
     * into them. With fill false it also marks that no saved row exists. It ends by disabling the
     * advance button.
     */
    private void resetForm(boolean fill) {
        try {
            if (!fill) {
                Constants.MAP_APP_IDS.put(bit_table1, -1);
            }
            EditText et;
            Spinner cbo;

            et = (EditText) rootView.findViewById(R.id.txt_distancia_plantas);
            // Each numeric field is set to "0" first, then overwritten from the map when fill is
            // true.
            et.setText("0");
            if (fill) et.setText(MAP_LOCAL.get("distancia_plantas"));

            et = (EditText) rootView.findViewById(R.id.txt_distancia_surcos);
            et.setText("0");
            if (fill) et.setText(MAP_LOCAL.get("distancia_surcos"));

            et = (EditText) rootView.findViewById(R.id.txt_densidad_poblacion);
            et.setText("0");
            if (fill) et.setText(MAP_LOCAL.get("densidad_poblacional"));

            et = (EditText) rootView.findViewById(R.id.txt_cantidad_semillas);
            et.setText("0");
            if (fill) et.setText(MAP_LOCAL.get("cantidad_semillas"));

            et = (EditText) rootView.findViewById(R.id.txt_relacion_hembramacho);
            et.setText("0");
            if (fill) et.setText(MAP_LOCAL.get("relacion_h_m"));

            cbo = (Spinner) rootView.findViewById(R.id.cbo_tipo_sembradora);
            // The item listener is removed before the spinner is refilled from its lookup table.
            cbo.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "tipo_sembradora", cbo, true);
            if (fill) {
                String valor = dbH.getValorPorID("tipo_sembradora", MAP_LOCAL.get("tipo_sembradora_id"));
                // Selection is by the adapter position of the stored text; false turns off the
                // selection animation.
                cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(valor), false);
            }

            cbo = (Spinner) rootView.findViewById(R.id.cbo_modalidad_siembra);
            cbo.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "modalidades_siembra", cbo, true);
            if (fill) {
                String valor = dbH.getValorPorID("modalidades_siembra", MAP_LOCAL.get("modalidad_siembraid"));
                cbo.setSelection(((ArrayAdapter<String>) cbo.getAdapter()).getPosition(valor), false);
            }


            DateDisplayPicker dp;
            dp = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_de_inicio_de_siembra);
            if (fill) dp.setText(MAP_LOCAL.get("fecha_inicio_siembra"));
            dp = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_finalizacion);
            if (fill) dp.setText(MAP_LOCAL.get("fecha_final_siembra"));

            dp = (DateDisplayPicker) rootView.findViewById(R.id.txt_fecha_tentativa_cosecha);
            if (fill) dp.setText(MAP_LOCAL.get("fecha_tentativa_cosecha"));

            // The header id comes from the loaded row, so a save then reuses that header instead
            // of inserting a new one.
            if (fill) inspeccion_id = Long.valueOf(MAP_LOCAL.get("inspeccion_siembra_id"));

            habilitar(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the advance button to fnNext and recalculates population density whenever either
     * spacing changes. A long press on the row spacing field toggles manual density entry.
     */
    public void setButtonListeners() {

        ((Button) rootView.findViewById(R.id.btnAvanzar))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fnNext(v);
                    }
                });


        // **************************** CALCULO DE DENSIDAD POBLACIONAL ****************************
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // All three callbacks recalculate. beforeTextChanged still sees the old text, so
                // the last run, from afterTextChanged, sets the final value.
                setDensidadPoblacional();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDensidadPoblacional();
            }

            @Override
            public void afterTextChanged(Editable s) {
                setDensidadPoblacional();
            }
        };

        EditText etplantas = (EditText) rootView.findViewById(R.id.txt_distancia_plantas);
        etplantas.addTextChangedListener(textWatcher);

        EditText etsurcos = (EditText) rootView.findViewById(R.id.txt_distancia_surcos);
        etsurcos.addTextChangedListener(textWatcher);

        TextView  txtviewdensidad = (TextView) rootView.findViewById(R.id.lbl_densidad_poblacion);
        // Una pulsacion larga habilita o deshabilita la edicion manual de la densidad
        etsurcos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EditText et =(EditText) rootView.findViewById(R.id.txt_densidad_poblacion);
                boolean value = !et.isEnabled();
                et.setEnabled(value);
                et.setFocusable(value);
                // Returning true consumes the long press so no other long-click handling follows.
                return true;
            }
        });

    }

    /**
     * Derives population density from row spacing and plant spacing and writes it with two
     * decimals into the density field.
     */
    public void setDensidadPoblacional() {
        try {
            EditText et1 = (EditText) rootView.findViewById(R.id.txt_distancia_surcos);
            EditText et2 = (EditText) rootView.findViewById(R.id.txt_distancia_plantas);

            float densidad = 0f;
            // Both fields must pass isNumeric; otherwise density stays 0 and nothing is written.
            if (func.isNumeric(et1.getText().toString().trim()) && func.isNumeric(et2.getText().toString().trim())) {
                // The 7056 factors cancel, leaving 10000 / (rows × plants). For example, rows 0.8
                // and plants 0.25 give 10000 / 0.2 = 50000, shown as "50000.00".
                densidad = 7056.0f / (Float.valueOf(et1.getText().toString()) * Float.valueOf(et2.getText().toString())) * 10000.0f / 7056.0f;
            }

            // A zero spacing gives an infinite result and a negative one gives a negative result.
            // Neither is written, so the field keeps its previous value.
            if (densidad > 0f && densidad != Float.POSITIVE_INFINITY && densidad != Float.NEGATIVE_INFINITY && densidad != Float.NaN) {

                ((TextView) rootView.findViewById(R.id.txt_densidad_poblacion)).setText(String.format(Locale.US, "%.02f", densidad));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
