/*
 * Lets the user pick a stored case, either from a spinner filled from the casos_local table or
 * through a QR scan, and then opens the form fragment that matches the case's status. onCreateView
 * inflates the layout and registers the fragment in Constants.MAP_FR under tab 0. setDefaults then
 * starts GPS updates, fills the spinner, loads the registry maps and shows the case count.
 * Choosing a spinner entry writes the case id, method and status into Constants before
 * resetRegistro swaps in the form, so the next screen works from that shared state.
 */
package cyroto.mobile.semillas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

public class Seleccion extends Fragment {

    View rootView; Context cntxt;
    DBHelper dbH;
    FuncionesGenerales func;
    Spinner cbo; ListView lv;
    TextView tvLat, tvLon, tvAcc;
    TextView lblInfoBottom;
    boolean conListener = false;
    /**
     * Same SQL expression that builds each spinner label. The spinner fill and the lookup in
     * listenerToSpinner repeat it inline, and all copies must stay identical or a selection will
     * find no row.
     */
    String fldTabla = "parcel || '\n[' || codigo_caso || ']\n'";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If inflation or setup throws, the exception is only printed and null is returned, so the
        // fragment shows no view.
        View result = null;
        try {
            rootView = inflater.inflate(R.layout.seleccion, container, false);
            ListView lv = (ListView) rootView.findViewById(R.id.listPoints);
            cntxt = getActivity();
            // Registers this instance as tab 0 and marks tab 0 active, so it can be looked up by
            // tab index.
            Constants.MAP_FR.put(0, this);
            Constants.tab_active = 0;
            // rootView and cntxt must be set first, because setDefaults finds views in one and
            // builds its helpers from the other.
            setDefaults();
            result = rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setDefaults(){
        try{
            func = new FuncionesGenerales(cntxt);
            func.hideSoftKeyboard();
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_sel);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_sel);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_sel);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lv = (ListView) rootView.findViewById(R.id.listPoints);

            // MYLOCATIONLISTENER USAGE
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener is handed the three coordinate labels, the list, the bottom label and
            // the shared MAP_REG. It is created only after those views are found, so it never
            // receives nulls for them.
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, null, lv,
                    true, Constants.MAP_REG, lblInfoBottom);
            // A minimum time and distance of 0 request every fix the GPS provider delivers. hasGPS
            // is read right after registration, so it reflects whether the provider was enabled at
            // that moment.
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            cbo = null;
            cbo = (Spinner) rootView.findViewById(R.id.spin_list);
            // Each item's text is the parcel, a newline, the case code in brackets and another
            // newline. listenerToSpinner maps that exact text back to caso_id.
            func.fillComboFromTable(dbH, "casos_local", cbo, "caso_id,parcel || '\n[' || codigo_caso || ']\n'", true);
            // Position 0 is selected without animation before the listener is attached, so the
            // initial selection opens no form.
            cbo.setSelection(0,false);
            listenerToSpinner(cbo);

            // Loads the rows of the two configured tables into the shared MAP_REG and MAP_REG_DET
            // maps.
            func.initializeMapFromTable(Constants.table1, Constants.MAP_REG);
            func.initializeMapFromTable(Constants.table2, Constants.MAP_REG_DET);

            // Called with false, resetRegistro does nothing, so opening this screen never jumps to
            // a form by itself.
            resetRegistro(false);
            setButtonListeners();
            updateList();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the spinner's dropdown in code, as if the user had tapped it, so the list-all button
     * shows every case label.
     */
    public void fnListAll(View v){
        try{
            cbo = (Spinner) rootView.findViewById(R.id.spin_list);
            cbo.performClick();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Starts a ZXing QR scan only when func.isOnline() is true; otherwise it shows the
     * no-connection alert. The integrator is built on the hosting Activity, so the scan result
     * goes to that Activity's onActivityResult, not to this fragment.
     */
    public void fnLeerQr(View v){
        try{
            if(func.isOnline()){
                IntentIntegrator integrator = new IntentIntegrator((Activity) cntxt);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setBeepEnabled(true);
                // Lets the scan screen rotate instead of staying in one orientation.
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            } else {
                func.alert(getString(R.string.msg_error_no_connection));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows how many rows casos_local holds. With at least one, the list and its title are shown
     * and the label gives the count in the info color. With zero, both are hidden and an
     * error-colored message appears. If the count cursor has no row, the views are left as they
     * were. If the query throws, the exception message replaces the label text.
     */
    private void updateList(){
        Cursor c;
        TextView tv = (TextView) rootView.findViewById(R.id.lblUbicInfo);
        TextView tvT = (TextView) rootView.findViewById(R.id.lblTitleUbic);
        try{
            c = dbH.getCountFromTable("casos_local", true);
            if (c.moveToFirst()){
                int numUbic = c.getInt(0);
                if(numUbic > 0){
                    lv.setVisibility(View.VISIBLE);
                    tvT.setVisibility(View.VISIBLE);
                    tv.setText(getString(R.string.lblUbicInfo, numUbic));
                    tv.setTextColor(getResources().getColor(R.color.info_text));
                } else {
                    lv.setVisibility(View.GONE);
                    tvT.setVisibility(View.GONE);
                    tv.setText(getString(R.string.msg_no_ubicaciones));
                    tv.setTextColor(getResources().getColor(R.color.error_color));
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            tv.setText(e.getMessage());
            tv.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    /**
     * When chg is true, maps Constants.caso_status to a screen. Statuses 1 to 6 each open a form
     * through func.changeFragment, and 7 to 10 each show a status alert. Any other value shows the
     * raw status; for example, 0 gives "Estatus inspección: 0". With chg false, nothing happens.
     */
    public void resetRegistro(boolean chg){
        Fragment newFragment = null;
        if(chg) {
            switch(Constants.caso_status) {
                case 1: {
                    newFragment = new a11_origen_semilla();
                    break;
                }
                case 2: {
                    newFragment = new a21_datos_siembra();
                    break;
                }
                case 3: {
                    newFragment = new a23_evaluacion_tecnica();
                    break;
                }
                case 4: {
                    newFragment = new a31_estimacion_cosecha();
                    break;
                }
                case 5: {
                    newFragment = new a41_inspeccion_cosecha();
                    break;
                }
                case 6: {
                    newFragment = new a51_inspeccion_cosecha_final();
                    break;
                }
                case 7: {
                    func.alert(getString(R.string.inspeccion_finalizada));
                    break;
                }
                case 8: {
                    func.alert(getString(R.string.inspeccion_rechazada));
                    break;
                }
                case 9: {
                    func.alert(getString(R.string.inspeccion_pendiente));
                    break;
                }
                case 10: {
                    func.alert(getString(R.string.inspeccion_descarte));
                    break;
                }
                default: {
                    func.alert("Estatus inspección: " + Constants.caso_status);
                    break;
                }
            }
            // Only statuses 1 to 6 set newFragment, so for the alert cases the user stays on this
            // screen.
            if (newFragment != null){
                func.changeFragment(cntxt, newFragment);
            }
        }
    }

    /**
     * Wires the QR button to fnLeerQr and the list button to fnListAll. rootView must already be
     * inflated.
     */
    public void setButtonListeners() {
        ((Button) rootView.findViewById(R.id.btnLeerQR)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnLeerQr(v);
            }
        });
        ((Button) rootView.findViewById(R.id.btnListAll)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnListAll(v);
            }
        });
    }

    public void listenerToSpinner(Spinner spinner){
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is skipped, so selecting the first entry never loads a case.
                if(pos != 0){
                    try {
                        SQLiteDatabase sql = dbH.getWritableDatabase();
                        // Finds the case by comparing the displayed label with the same
                        // concatenation used to fill the spinner. If two cases share parcel and
                        // code, the first matching row is taken.
                        Cursor c = sql.rawQuery("SELECT caso_id FROM casos_local WHERE parcel || '\n[' || codigo_caso || ']\n' = ?",
                                new String[] {parent.getItemAtPosition(pos).toString()});
                        try {
                            if (c.moveToFirst()) {
                                // Method, case id and status are stored in Constants before
                                // resetRegistro(true), which reads caso_status to choose the form.
                                Constants.method = 3;
                                Constants.ubicacion_id = c.getInt(c.getColumnIndex("caso_id"));
                                Constants.caso_status = dbH.getStatusForCaso(String.valueOf(Constants.ubicacion_id));
                                resetRegistro(true);
                            }
                        } finally {
                            if(c != null)
                                c.close();
                        }

                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the shared selection: method 0, case id -1 and the stored QR text.
                Constants.method = 0;
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
            }
        });
    }
}
