/*
 * Shows a capture form for a discard record tied to one location case and saves it to the local
 * "descartes" table, with GPS tracking running in the background. onCreateView builds the helpers
 * and maps and then calls setDefaults. setDefaults starts location updates, shows or hides the
 * panels, clears the form, loads values from a QR text or the ubicaciones table, and fills the
 * header. Any draft row or record already saved today is loaded back into the form. Saving runs
 * validateAndSetValues, then a confirmation dialog, then insertUpdateMain, then closes the visit
 * and tries to send to the server. State shared with other screens lives in static Constants
 * fields, above all ubicacion_id, method, MAP_REG and MAP_APP_IDS.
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
import java.util.Map;

public class b1_descarte extends Fragment {

    /**
     * setTopInfo binds txtVal1 to txtVal7 and writes the case, date, producer, field, parcel and
     * coordinates into the first six.
     */
    TextView txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtVal7, txtVal8;
    FuncionesGenerales func;
    DBHelper dbH;
    Spinner cbo;
    String _htmlval;
    EditText edit;
    Context cntxt;
    WebView wbv;
    RelativeLayout RL;
    Button btnGlobal;
    View rootView;
    /**
     * Formats the location coordinates in the header with at most five decimals. For example, a
     * latitude of 19.4326077 is shown as 19.43261.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Global object to accesss phone location
    LocationManager mlocManager;

    //Global to store values to save
    Map<String, String> MAP_LOCAL;
    /**
     * Holds MAP_LOCAL under the key "1" so that a successful save can publish it to
     * Constants.MAP_APP under the table name.
     */
    Map<String, Map<String, String>> MAP_LOCAL_ARR;

    //Objects to access GPS location
    float accuracy = 10000;
    /**
     * setDefaults binds these views and hands them to the location listener, which writes GPS
     * readings into them.
     */
    TextView tvLat, tvLon, tvAcc, lblInfoGPS, tvDist, lblInfoBottom;
    boolean hasAccuracy = false;

    //Related to Activity
    int numero_visita = 10;
    /**
     * Table name used for the insert and update, for the lookup of today's record, and as the key
     * in Constants.MAP_APP_IDS and Constants.MAP_APP.
     */
    String bit_table1 = "descartes";
    /**
     * Row id of the current record. A successful insert sets it, and so does getValues when it
     * finds a record saved today. fnPreview does nothing while it is 0.
     */
    long main_id;

    /**
     * Starts false and becomes true in finished(). habilitar uses it to pick the save button or
     * the preview button.
     */
    boolean puedeImprimir = false;

    /**
     * Returns null if any step throws, so the fragment then has no view. The maps must be created
     * before setDefaults, because the location listener receives MAP_LOCAL and getValues fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.b1_descarte, container, false);
            cntxt = getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);

            func.createMapApp(String.valueOf(Constants.ubicacion_id));
            MAP_LOCAL = new HashMap<String, String>();
            MAP_LOCAL_ARR = new HashMap<String, Map<String, String>>();

            Constants.tab_active = 17;

            setDefaults();
            return rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    //Sets the depending dropdown
    protected void listener(final Spinner spin) {
        try {
            // The spinner is held in a one-element final array so the anonymous listener below can
            // capture it.
            final Spinner[] cbo_variedad = new Spinner[1];
            // Only the crop spinner has a case here. Any other spinner passed in gets no listener.
            switch (spin.getId()) {
                case R.id.cbo_cultivo:
                    cbo_variedad[0] = (Spinner) rootView.findViewById(R.id.cbo_cultivar);
                    spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                                   long arg3) {
                            // The placeholder entry, or a crop with no varieties, clears the
                            // variety list, so no variety of an earlier crop can be saved.
                            if (spin.getSelectedItem().toString().compareTo(getString(R.string.msg_seleccione_cbo)) != 0) {
                                try {
                                    // Looks up the crop id from the displayed text. The variety
                                    // cursor is closed by try-with-resources. A SQLiteException is
                                    // only logged, and the variety list keeps its previous
                                    // contents.
                                    String id = dbH.getIDPorValor("cultivos", spin.getSelectedItem().toString());
                                    try (Cursor c = dbH.getVariedades(id)) {
                                        if (c.moveToFirst()) {
                                            func.fillCombo(cbo_variedad[0], c);
                                        } else {
                                            func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
                                        }
                                    }
                                } catch (SQLiteException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                //Impide capturar variedades si no ha seleccionado un cultivo
                                func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));
                            }

                        }

                        // An empty selection clears the variety list in the same way as the
                        // placeholder entry does.
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            func.resetCombo(cbo_variedad[0], getString(R.string.lbl_seleccione_cultivo));

                        }

                    });

                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure: GPS enabled, GPS values
     * present, a positive case id, accuracy, the five spinners, the two areas, then the note. Each
     * failure alerts or focuses the field and returns false. MAP_LOCAL may then hold the values
     * checked before that failure. On success, MAP_LOCAL holds the ids and text to save. Any
     * exception shows a generic alert and returns false.
     */
    private boolean validateAndSetValues(boolean valida_existe) {
        try {

            boolean siguiente = Constants.hasGPS;

            //Para validar que este habilitado el GPS
            if (siguiente == false) {
                // Constants.hasGPS is set in setDefaults from isProviderEnabled, when the fragment
                // opens.
                func.alert(getString(R.string.msg_habilitar_GPS));
                return siguiente;
            }
            siguiente = func.hasAllGPSValues();
            //Para validar si ya inicializo la ubicacion por GPS... Esto evitará que al primer
            //intento de no imprima el valor por defecto 0.0 al no tener aún el valor
            if (siguiente == false) {
                func.alert(getString(R.string.msg_esperando_posicion));
                return siguiente;
            }

            //Validar el caso
            siguiente = Constants.MAP_REG.get("caso_id") != null && Constants.MAP_REG.get("caso_id") != "";
            if (siguiente) {
                // setTopInfo stores the case id as text. "12" passes, while "-1" (stored when
                // there is no location) and "0" fail. Non-numeric text throws, and the outer catch
                // turns that into the generic alert.
                siguiente = Integer.valueOf(Constants.MAP_REG.get("caso_id")) > 0;
            }
            //Para validar el método aplicado
            if (siguiente == false) {
                // Clears the location state and rebuilds the screen. Inside setDefaults,
                // checkUbicacion sees ubicacion_id -1 and hides the capture panels, and getValues
                // takes the method 0 branch.
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return siguiente;
            }

            //Para validar la precisión
            siguiente = Constants.hasAccuracy;
            if (siguiente == false) {
                func.alert(getString(R.string.msg_precision));
                return siguiente;
            }

        /*  Para validar el dropdown ciclo  */
            String mensajeError = getString(R.string.msg_valida_descarte_1);
            //Capture the selected text
            cbo = (Spinner) rootView.findViewById(R.id.cbo_ciclo);
            // Each spinner goes through a text check and a selection check with the same message.
            // The displayed text is then mapped to its table id with getIDPorValor.
            String selectedVal = cbo.getSelectedItem().toString();

            siguiente = func.isNotEmpty(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            siguiente = func.isValidSelection(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            // The selected text is stored as an id: cycle, season, crop and category under their
            // _id keys, and the variety under "cultivar".
            MAP_LOCAL.put("ciclo_id", dbH.getIDPorValor("ciclos", cbo.getSelectedItem().toString()));

        /* Para validar el dropdown época */
            mensajeError = getString(R.string.msg_valida_descarte_2);
            //Capture the selected text
            cbo = (Spinner) rootView.findViewById(R.id.cbo_epoca);
            selectedVal = cbo.getSelectedItem().toString();

            siguiente = func.isNotEmpty(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            siguiente = func.isValidSelection(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            MAP_LOCAL.put("epoca_ciclo_id", dbH.getIDPorValor("epoca_ciclos", cbo.getSelectedItem().toString()));

        /* Para validar el dropdown cultivo */
            mensajeError = getString(R.string.msg_valida_descarte_3);
            //Capture the selected text
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivo);
            selectedVal = cbo.getSelectedItem().toString();

            siguiente = func.isNotEmpty(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }

            siguiente = func.isValidSelection(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            MAP_LOCAL.put("cultivo_id", dbH.getIDPorValor("cultivos", cbo.getSelectedItem().toString()));

        /* Para validar el dropdown categoría */
            mensajeError = getString(R.string.msg_valida_descarte_4);
            //Capture the selected text
            cbo = (Spinner) rootView.findViewById(R.id.cbo_categoria);
            selectedVal = cbo.getSelectedItem().toString();

            siguiente = func.isNotEmpty(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            siguiente = func.isValidSelection(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }
            MAP_LOCAL.put("categoria_id", dbH.getIDPorValor("categorias", cbo.getSelectedItem().toString()));

        /* Para validar el dropdown cultivar  */
            mensajeError = getString(R.string.msg_valida_descarte_5);
            //Capture the selected text
            cbo = (Spinner) rootView.findViewById(R.id.cbo_cultivar);
            selectedVal = cbo.getSelectedItem().toString();

            siguiente = func.isNotEmpty(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }

            siguiente = func.isValidSelection(selectedVal, mensajeError);
            if (siguiente == false) {
                cbo.requestFocus();
                return siguiente;
            }

            // The variety id comes from the "variedades" table and is stored under the key
            // "cultivar". resetForm later reads it back under the same key.
            MAP_LOCAL.put("cultivar", dbH.getIDPorValor("variedades", cbo.getSelectedItem().toString()));

        /* Para el text sup total */
            mensajeError = getString(R.string.msg_valida_descarte_6);
            EditText txtVal = (EditText) rootView.findViewById(R.id.txt_sup_total);
            String textoOrigen = txtVal.getText().toString();

            siguiente = func.isNotEmpty(textoOrigen, mensajeError);
            if (siguiente == false) {
                txtVal.requestFocus();
                return siguiente;
            }

            // isNumeric runs before Float.valueOf, so the parse below only sees text that passed
            // this check.
            siguiente = func.isNumeric(textoOrigen);
            if (siguiente == false) {
                func.alert(mensajeError);
                txtVal.requestFocus();
                return siguiente;
            }

            // Checks the total area against a minimum of 0. For example, "12.5" parses to 12.5.
            siguiente = func.validaMin(Float.valueOf(textoOrigen), mensajeError, 0);
            if (siguiente == false) {
                func.alert(mensajeError);
                txtVal.requestFocus();
                return siguiente;
            }
            // The raw text is saved, not the parsed value. The parsed total is kept as the upper
            // bound for the discard area.
            MAP_LOCAL.put("sup_total", textoOrigen);
            Float sup_total = Float.valueOf(textoOrigen);

        /* Para el text sup descarte */
            mensajeError = getString(R.string.msg_valida_descarte_7);
            txtVal = (EditText) rootView.findViewById(R.id.txt_sup_descarte);
            textoOrigen = txtVal.getText().toString();

            siguiente = func.isNotEmpty(textoOrigen, mensajeError);
            if (siguiente == false) {
                txtVal.requestFocus();
                return siguiente;
            }

            siguiente = func.isNumeric(textoOrigen);
            if (siguiente == false) {
                func.alert(mensajeError);
                txtVal.requestFocus();
                return siguiente;
            }

            // The bounds passed are 0 and the total just read. With a total of 12.5, a discard
            // area of 15 lies outside that range.
            siguiente = func.validaRango(Float.valueOf(textoOrigen), mensajeError, 0, sup_total);
            if (siguiente == false) {
                func.alert(mensajeError);
                txtVal.requestFocus();
                return siguiente;
            }
            MAP_LOCAL.put("sup_descarte", textoOrigen);


        /* Para el text observación */
            EditText edit = (EditText) rootView.findViewById(R.id.txt_observacion);

            //Si se captura, debe tener más de 5 caracteres
            if (edit.getText().toString().trim().length() > 0 && edit.getText().toString().trim().length() <= 5) {
                func.alert(getString(R.string.msg_valida_14_2));
                return false;
            }
            textoOrigen = edit.getText().toString().trim();
            // Stores the trimmed note, which may be an empty string.
            MAP_LOCAL.put("observacion", textoOrigen);

            // Every earlier failure has already returned, so the value here is true.
            return siguiente;
        } catch (Exception e) {
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the record's metadata to MAP_LOCAL: date, timestamps, status "3", IMEI, case id, and
     * field and parcel ids and names. It then inserts a new row or updates the known one,
     * depending on the id stored for the table in Constants.MAP_APP_IDS.
     */
    public boolean insertUpdateMain() {
        try {

            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            // getValues looks for today's record with status "3", so a record saved here is found
            // again when the screen reopens the same day.
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("caso_id", String.valueOf(Constants.ubicacion_id));

            MAP_LOCAL.put("field_id", String.valueOf(Constants.ubic_finca_id));
            MAP_LOCAL.put("field_name", String.valueOf(Constants.ubic_finca_name));

            MAP_LOCAL.put("parcel_id", String.valueOf(Constants.ubic_lote_id));
            MAP_LOCAL.put("parcel_name", String.valueOf(Constants.ubic_lote_name));

            MAP_LOCAL.put(Constants.nomCreated, func.ahora());


            // resetForm and getValues store -1 here when no record exists yet, which selects the
            // insert branch.
            if (Constants.MAP_APP_IDS.get(bit_table1) <= 0) {
                // insertFromMap returns the new row id. Only a positive id counts as success.
                main_id = func.insertFromMap(dbH, bit_table1, MAP_LOCAL);
                if (main_id > 0) {

                    // Publishes the saved map and its id in shared state, so a later save in this
                    // session takes the update branch instead of inserting again.
                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_insertado));
                    return true;
                } else {
                    func.alert(getString(R.string.msg_error_insertar));
                    return false;
                }
            } else {
                // Updates the row whose id is stored for this table. On success it does the same
                // bookkeeping as the insert branch.
                boolean actualizado = dbH.updateWithMap(bit_table1, Constants.MAP_APP_IDS.get(bit_table1), MAP_LOCAL);
                if (actualizado) {

                    MAP_LOCAL_ARR.put("1", MAP_LOCAL);
                    Constants.MAP_APP.put(bit_table1, MAP_LOCAL_ARR);
                    Constants.MAP_APP_IDS.put(bit_table1, (int) main_id);
                    func.alert(getString(R.string.msg_actualizado));
                    return true;
                } else {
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
     * Validates before showing the confirmation dialog, so the dialog appears only for a complete
     * form. Choosing "no" does nothing.
     */
    public void fnGuardar(View v) {

        try {
            if (validateAndSetValues(false)) {

                new AlertDialog.Builder(cntxt)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(getString(R.string.msg_guardando))
                        .setMessage(getString(R.string.msg_seguro_guardar))
                        .setNegativeButton(getString(R.string.lbl_no), null)
                        .setPositiveButton(getString(R.string.lbl_si),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // insertUpdateMain shows its own alert when the insert or
                                        // update fails, and the visit is then left open.
                                        if (insertUpdateMain()) {
                                            //Close the visit
                                            if (func.cerrarVisita(numero_visita)) {
                                                // The case is marked 2 before the send and changed
                                                // to 1 only when sendToServer succeeds, so a failed
                                                // send leaves it at 2.
                                                func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 2);
                                                if (func.sendToServer()) {
                                                    func.insertUpdateCaso(dbH, String.valueOf(Constants.ubicacion_id), 1);
                                                    func.alert(getString(R.string.msg_insertado_linea));
                                                    finished();

                                                } else {
                                                    func.alert(getString(R.string.msg_error_no_linea));
                                                    // finished() also runs when the send fails, because
                                                    // the record is already saved locally. The save
                                                    // button is disabled and preview is enabled.
                                                    finished();

                                                }
                                            } else {
                                                // If the visit cannot be closed, the buttons stay as
                                                // they are and the user can try again.
                                                func.alert(getString(R.string.msg_error_actualizar));
                                            }
                                        }
                                    }
                                }).show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void fnPreview(View v) {
        // main_id is set by a successful insert in this instance or when getValues loads today's
        // record. Without either it stays 0, so preview does nothing.
        if (main_id > 0) {
            func.showRpt(cntxt, func.renderFormat(String.valueOf(main_id)));
        }
    }


    /**
     * Reloads MAP_LOCAL from the stored row of the table. initializeMapFromTable prepares the
     * map's keys, and then only keys that are also cursor columns get the row's values. Nothing
     * changes if the row is not found.
     */
    private void fillFormFromDB() {
        try {

            try (Cursor c = dbH.getWithId(bit_table1, String.valueOf(Constants.MAP_APP_IDS.get(bit_table1)))) {
                if (c.moveToFirst()) {
                    //Para rellenar los campos del formulario
                    func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                    for (String key : MAP_LOCAL.keySet()) {
                        if (c.getColumnIndex(key) >= 0) {
                            MAP_LOCAL.put(key, c.getString(c.getColumnIndex(key)));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Before finished() it turns the save button on or off, and after finished() the preview
     * button.
     */
    public void habilitar(boolean opc) {
        try {
            if (puedeImprimir == false) {
                Button btn = (Button) rootView.findViewById(R.id.btnGuardar);
                btn.setClickable(opc);
                btn.setEnabled(opc);
            } else {
                Button btn = (Button) rootView.findViewById(R.id.btnPreview);
                btn.setClickable(opc);
                btn.setEnabled(opc);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * The order matters. checkUbicacion uses the ubicacion_id set before this screen opened.
     * resetForm clears the form before getValues may refill it. setTopInfo then fills the header
     * and MAP_REG. An exception in any step skips the steps after it, including
     * setButtonListeners.
     */
    public void setDefaults() {

        try {
            //Start using the location
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal7);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            Constants.mlocManager = null;
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener gets the GPS text views and MAP_LOCAL. It is replaced on every call,
            // which also happens after a failed case check.
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist, null, false, MAP_LOCAL, lblInfoGPS);
            // With a minimum time of 0 and a minimum distance of 0, updates arrive as often as the
            // GPS provider delivers them.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            // Read later by validateAndSetValues as its first check.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            //Validate if a ubicacion has been selected
            checkUbicacion();

            //First, reset the form
            resetForm(false);

            //Now, process the info retrieved in the QR
            getValues();

            //Set the top general info data
            setTopInfo();

            setButtonListeners();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Constants.method selects where the location data comes from. With 0 there is no location.
     * With 1 or 3 the data is read from the ubicaciones table by the known id. With 2 it is parsed
     * from the QR text. With a valid id, a draft row and then a record saved today are loaded into
     * the form.
     */
    public void getValues() {
        try {

            switch (Constants.method) {
                case 0:
                    Constants.ubicacion_id = -1;
                    break;
                case 1:
                case 3:
                    //Codigo cuando entra por Georreferenciacion... entónces obtenemos valores de la BD según el ID que ya se conoce
                    Cursor mCur_Georref = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                    if (mCur_Georref.moveToFirst()) {
                        Constants.ubic_finca_name = mCur_Georref.getString(mCur_Georref.getColumnIndex("field_name"));
                        Constants.ubic_lote_name = mCur_Georref.getString(mCur_Georref.getColumnIndex("parcel"));
                        Constants.ubic_caso_fecha = mCur_Georref.getString(mCur_Georref.getColumnIndex("fecha_apertura"));
                        Constants.ubic_caso_name = mCur_Georref.getString(mCur_Georref.getColumnIndex("codigo_caso"));
                        Constants.ubic_productor_name = mCur_Georref.getString(mCur_Georref.getColumnIndex("productor"));
                        Constants.ubic_caso_id = mCur_Georref.getInt(mCur_Georref.getColumnIndex("caso_id"));
                        Constants.ubic_lote_id = mCur_Georref.getInt(mCur_Georref.getColumnIndex("parcel_id"));
                        Constants.ubic_finca_id = mCur_Georref.getInt(mCur_Georref.getColumnIndex("field_id"));
                        Constants.ubicacion_lat = mCur_Georref.getFloat(mCur_Georref.getColumnIndex("latitud"));
                        Constants.ubicacion_lon = mCur_Georref.getFloat(mCur_Georref.getColumnIndex("longitud"));
                    } else {
                        func.alert(getString(R.string.edo_no_ubicacion));
                    }
                    mCur_Georref.close();
                    break;
                case 2:
                    //Valores separados por "&" leídos del QR
                    if (Constants.qrRawText.compareTo("") != 0) {
                        // Fields are split on "&" and read by position: 0 location id, 1 case id,
                        // 2 parcel id, 3 field id, 4 field name, 5 parcel name, 6 case code, 8
                        // producer, 9 latitude, 10 longitude. Index 7 is not read. For example,
                        // "15&7&3&2&F1&L1&C1&X&P1&19.4&-99.1" gives location 15 at latitude 19.4
                        // and longitude -99.1. Fewer than 11 fields throw, and the outer catch
                        // skips the rest of this method.
                        String[] separated = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(separated[0]);
                        Constants.ubic_caso_id = Integer.valueOf(separated[1]);
                        Constants.ubic_lote_id = Integer.valueOf(separated[2]);
                        Constants.ubic_finca_id = Integer.valueOf(separated[3]);
                        Constants.ubic_finca_name = separated[4];
                        Constants.ubic_lote_name = separated[5];
                        Constants.ubic_caso_name = separated[6];
                        Constants.ubic_productor_name = separated[8];
                        Constants.ubicacion_lat = Float.valueOf(separated[9]);
                        Constants.ubicacion_lon = Float.valueOf(separated[10]);
                    }
                    break;
            }

            // Without a location the method stops here, leaving the -1 id that resetForm(false)
            // stored.
            if (Constants.ubicacion_id <= 0) {
                return;
            }

            // Loads a row from "descartes_local" for this location into MAP_LOCAL and shows it.
            // This has its own catch, so a failure here does not stop the check for today's record
            // below.
            try (Cursor mCur = dbH.getInfoCasoFromTable(String.valueOf(Constants.ubicacion_id), "descartes_local", "")) {

                if (mCur.moveToFirst()) {
                    //Para rellenar los campos del formulario
                    func.initializeMapFromTable(bit_table1, MAP_LOCAL);
                    for (String key : MAP_LOCAL.keySet()) {
                        if (mCur.getColumnIndex(key) >= 0) {
                            MAP_LOCAL.put(key, mCur.getString(mCur.getColumnIndex(key)));
                        }
                    }
                    resetForm(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Searches for a record from today for this location with status "3", the status
            // insertUpdateMain writes. Because it runs after the draft load, its values replace
            // the draft's values. resetForm(true) keeps the stored id.
            int id = func.checkIfExistsOnTable(dbH, bit_table1, func.hoy(), String.valueOf(Constants.ubicacion_id), "3");
            if (id > 0) {
                Constants.MAP_APP_IDS.put(bit_table1, id);
                main_id = id;
                fillFormFromDB();
                resetForm(true);
            } else {
                // -1 makes the next save insert a new row.
                Constants.MAP_APP_IDS.put(bit_table1, -1);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    /**
     * With no location, all capture panels are hidden and the message at the bottom is shown.
     * Otherwise they are visible and the message is empty.
     */
    private void checkUbicacion() {
        try {
            int visibilidad = View.GONE;
            String mensaje = "";
            if (Constants.ubicacion_id <= 0) {
                mensaje = getString(R.string.edo_no_ubicacion);
                visibilidad = View.GONE;
            } else {
                visibilidad = View.VISIBLE;
            }

            LinearLayout div = (LinearLayout) rootView.findViewById(R.id.divGPS);
            div.setVisibility(visibilidad);

            div = (LinearLayout) rootView.findViewById(R.id.divInfoGral);
            div.setVisibility(visibilidad);

            div = (LinearLayout) rootView.findViewById(R.id.divCaptura);
            div.setVisibility(visibilidad);

            div = (LinearLayout) rootView.findViewById(R.id.divBotones);
            div.setVisibility(visibilidad);

            div = (LinearLayout) rootView.findViewById(R.id.divBotones);
            div.setVisibility(visibilidad);

            TextView lbl = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lbl.setText(mensaje);


        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Returns true only when both coordinates are nonzero and the location id is positive. It then
     * stores the case id in MAP_REG, where validateAndSetValues reads it, and fills the header. A
     * positive id with coordinates such as 19.4326077 and -99.1234567 shows "( -99.12346, 19.43261
     * )", longitude first.
     */
    private boolean setTopInfo() {
        try {
            if (Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                // The throw only jumps to the catch below, which logs it and returns false.
                // MAP_REG is left unchanged on this path.
                throw new EmptyStackException();


            } else {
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
                    txtVal6.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");
                    return true;
                } else {
                    // Resets the shared state to "no location" and stores "-1" as the case id,
                    // which the case check in validateAndSetValues rejects.
                    Constants.ubicacion_id = -1;
                    Constants.qrRawText = "";
                    Constants.MAP_REG.put("caso_id", String.valueOf(Constants.ubicacion_id));
                    Constants.method = 0;
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * With false, the stored id is set to -1 and every field is cleared to its default. With true,
     * the values in MAP_LOCAL are restored: each stored id is turned back into its display text
     * with getValorPorID, and that text is selected by its adapter position.
     */
    private void resetForm(boolean llenar_general) {
        try {
            if (!llenar_general) {
                Constants.MAP_APP_IDS.put(bit_table1, -1);
            }

            //Ciclos
            Spinner cb = (Spinner) rootView.findViewById(R.id.cbo_ciclo);
            // Listeners are removed before the lists are refilled. Only the crop spinner gets one
            // back, through listener() further down.
            cb.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "ciclos", cb, true);
            if (llenar_general && MAP_LOCAL.containsKey("ciclo_id") && MAP_LOCAL.get("ciclo_id") != null) {

                ArrayAdapter myAdap = (ArrayAdapter) cb.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = myAdap.getPosition(dbH.getValorPorID("ciclos", MAP_LOCAL.get("ciclo_id")));
                cb.setSelection(spinnerPosition, false);
            }

            //Épocas
            cb = (Spinner) rootView.findViewById(R.id.cbo_epoca);
            cb.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "epoca_ciclos", cb, true);
            if (llenar_general && MAP_LOCAL.containsKey("epoca_ciclo_id") && MAP_LOCAL.get("epoca_ciclo_id") != null) {

                ArrayAdapter myAdap = (ArrayAdapter) cb.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = myAdap.getPosition(dbH.getValorPorID("epoca_ciclos", MAP_LOCAL.get("epoca_ciclo_id")));
                cb.setSelection(spinnerPosition, false);

            }

            //Cultivos
            Spinner cbCultivo = (Spinner) rootView.findViewById(R.id.cbo_cultivo);
            cbCultivo.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "cultivos", cbCultivo, true);
            if (llenar_general && MAP_LOCAL.containsKey("cultivo_id") && MAP_LOCAL.get("cultivo_id") != null) {

                ArrayAdapter myAdap = (ArrayAdapter) cbCultivo.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = myAdap.getPosition(dbH.getValorPorID("cultivos", MAP_LOCAL.get("cultivo_id")));
                cbCultivo.setSelection(spinnerPosition, false);

            }

            //Variedades/Cultivares
            Spinner cbVariedad = (Spinner) rootView.findViewById(R.id.cbo_cultivar);
            func.resetCombo(cbVariedad, getString(R.string.lbl_seleccione_cultivo));

            if (llenar_general && MAP_LOCAL.containsKey("cultivar") && MAP_LOCAL.get("cultivar") != null && MAP_LOCAL.get("cultivar").compareTo("") != 0) {
                try {
                    // The variety list is loaded for the crop selected just above, so this must
                    // run after the crop is restored.
                    final String bdId = dbH.getIDPorValor("cultivos", cbCultivo.getSelectedItem().toString());
                    try (Cursor c = dbH.getVariedades(bdId)) {
                        if (c.moveToFirst()) {
                            func.fillCombo(cbVariedad, c);
                        }
                    }
                } catch (SQLiteException se) {
                    se.printStackTrace();
                }

                ArrayAdapter myAdap = (ArrayAdapter) cbVariedad.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = myAdap.getPosition(dbH.getValorPorID("variedades", MAP_LOCAL.get("cultivar")));
                cbVariedad.setSelection(spinnerPosition);
            }

            //Now, listen to those values
            listener(cbCultivo);

            //Categorias
            cb = (Spinner) rootView.findViewById(R.id.cbo_categoria);
            cb.setOnItemSelectedListener(null);
            func.fillComboFromTable(dbH, "categorias", cb, true);
            if (llenar_general && MAP_LOCAL.containsKey("categoria_id") && MAP_LOCAL.get("categoria_id") != null) {
                ArrayAdapter myAdap = (ArrayAdapter) cb.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = myAdap.getPosition(dbH.getValorPorID("categorias", MAP_LOCAL.get("categoria_id")));
                cb.setSelection(spinnerPosition, false);

            }


            //Total Superficie
            EditText edit = (EditText) rootView.findViewById(R.id.txt_sup_total);
            // Defaults to "0", or to a random number when Constants.debug is set. A stored value
            // replaces it only in fill mode.
            edit.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            if (llenar_general && MAP_LOCAL.containsKey("sup_total") && MAP_LOCAL.get("sup_total") != null) {
                edit.setText(MAP_LOCAL.get("sup_total"));
            }

            //Superficie Descarte
            edit = (EditText) rootView.findViewById(R.id.txt_sup_descarte);
            edit.setText(Constants.debug ? String.valueOf(func.randomNumber()) : "0");
            if (llenar_general && MAP_LOCAL.containsKey("sup_descarte") && MAP_LOCAL.get("sup_descarte") != null) {
                edit.setText(MAP_LOCAL.get("sup_descarte"));
            }


            //Observación
            edit = (EditText) rootView.findViewById(R.id.txt_observacion);
            // Cleared first. In fill mode the stored note is shown, and it may be null.
            edit.setText(null);
            if (llenar_general) {
                edit.setText(MAP_LOCAL.get("observacion"));
            }
            //Disable the buttons
            habilitar(false);

            puedeImprimir = false;
            Button btnPreview = (Button) rootView.findViewById(R.id.btnPreview);
            btnPreview.setClickable(false);
            btnPreview.setEnabled(false);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Wires the save and preview buttons to fnGuardar and fnPreview.
     */
    public void setButtonListeners() {

        Button btnSave = (Button) rootView.findViewById(R.id.btnGuardar);
        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                fnGuardar(v);

            }
        });

        Button btnPreview = (Button) rootView.findViewById(R.id.btnPreview);
        btnPreview.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                fnPreview(v);

            }
        });

    }

    /**
     * Called after a save whether or not the server send succeeded. The save button is turned off
     * and preview on, and puedeImprimir is set so that habilitar now controls the preview button.
     */
    public void finished() {
        puedeImprimir = true;
        Button btnSave = (Button) rootView.findViewById(R.id.btnGuardar);
        btnSave.setEnabled(false);
        btnSave.setClickable(false);
        Button btnPreview = (Button) rootView.findViewById(R.id.btnPreview);
        btnPreview.setEnabled(true);
        btnPreview.setClickable(true);

    }
}
