/*
 * Sends pending cases to the server one by one and uploads the local database file. On creation
 * the fragment registers itself as tab 2, counts the rows of Constants.table1 with status 2 and
 * shows that number. The global button collects the caso_id of each status-2 case and hands them
 * to CargarDatos, which sends them on a worker thread, records each outcome and then recounts. The
 * second button passes the database file path, with the device IMEI, to UploadFileToServer.
 */
package cyroto.mobile.semillas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//Main Class
public class Subir_datos extends Fragment {

    View rootView;
    DBHelper dbH;
    Context cntxt;
    /**
     * NUM_REG is the status-2 count shown in the legend. RegInsertados counts the cases the server
     * accepted in the current run and is reset each time fnCargarDatos starts.
     */
    private int NUM_REG, RegInsertados = 0;
    private JSONObject res;
    FuncionesGenerales func;
    int delay = 40;
    int maxBarValue = 200, typeBar = 1;
    TextView tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView  = inflater.inflate(R.layout.subir_datos, container, false);
        cntxt = getActivity();
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
        // Registers this fragment as tab 2 in the shared map and marks tab 2 active.
        Constants.MAP_FR.put(2, this);
        Constants.tab_active = 2;
        setDefaults();
        return rootView ;
    }

    public void setDefaults(){
        try{
            // Counts table1 rows with status 2, the same status value fnCargarDatos uses to select
            // cases for sending.
            NUM_REG = dbH.getNumRegistrosPorStatus(Constants.table1, 2);
            updateLegend();
            setButtonListeners();
            tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
            tv.setText("");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Works only when online. The cursor's caso_id values go into a map keyed 0, 1, 2 and so on,
     * because i grows only when a value is stored. CargarDatos walks keys 0 to size-1, so the keys
     * must stay contiguous. For three pending cases the map has keys 0 to 2 and one task starts.
     * With none, the zero-records alert is shown and no task runs.
     */
    public void fnCargarDatos(View v){
        RegInsertados = 0;
        if(func.isOnline()){
            int i = 0;
            try{
                dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
                Cursor c = dbH.selectClavesPorStatus(2);
                maxBarValue = NUM_REG;
                Map<Integer, String> mapCasos = new HashMap<Integer, String>();
                if(c.getCount() > 0){
                    if (c.moveToFirst()){
                        do{
                            int columnIndex=c.getColumnIndex("caso_id");
                            if(columnIndex>=0){
                                mapCasos.put(i,  func.getStringValueFromCursor(c, columnIndex));
                                i++;
                            }
                        } while(c.moveToNext());
                        // The task reads the ids from the map, not from the cursor, so the cursor
                        // can be closed right after execute.
                        new CargarDatos().execute(mapCasos);
                    } else {
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                } else {
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
                c.close();

            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    /**
     * Shows NUM_REG in the pending-records message. It must be called again whenever NUM_REG
     * changes.
     */
    public void updateLegend(){
        ((TextView) rootView.findViewById(R.id.lblConteo)).
                setText(cntxt.getString(R.string.msg_registros_pendientes, String.valueOf(NUM_REG)));
    }

    /**
     * Uploads the database file itself. The path comes from the readable database, the helper is
     * then closed, and the path goes to an UploadFileToServer task with the IMEI and APP fields.
     * The info label shows a waiting text until the task's result clears it or replaces it with
     * the error text.
     */
    public void fnSubirArchivo(View v){
        if(func.isOnline()){
            String filePath;
            try {
                tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
                tv.setText(getString(R.string.msg_esperando_subir_archivo));
                dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
                SQLiteDatabase db = dbH.getReadableDatabase();
                filePath = db.getPath();
                dbH.close();
                Map<String, String> map = new HashMap<String, String>();
                map.put("IMEI", Constants.MyIMEI);
                // Neither call changes the literal, so APP is sent as SICESE.
                map.put("APP", "SICESE".toUpperCase().replace(" ","_"));
                // The upload runs in the background; its answer is shown on the UI thread when it
                // ends. A null result from a failed request counts as an error.
                UploadFileToServer umc = new UploadFileToServer() {
                    @Override
                    protected void onPostExecute(String resX) {
                        super.onPostExecute(resX);
                        if("OK".equals(resX)){
                            func.alert(cntxt.getString(R.string.msg_ok_file_upload));
                            tv.setText("");
                        } else {
                            func.alert(cntxt.getString(R.string.msg_error_file_upload));
                            tv.setText(cntxt.getString(R.string.msg_error_file_upload));
                        }
                    }
                };
                umc.setFilePath(filePath); // String to file that is needed to be uploaded
                umc.setParametros(map);
                umc.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // Debuggable builds show the raw exception message. Other builds show the upload
                // error both in an alert and in the label.
                if(Constants.isDebuggable){ func.alert(e.getMessage()); } else { func.alert(getString(R.string.msg_error_file_upload)); tv.setText(getString(R.string.msg_error_file_upload)); }
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    public void setButtonListeners() {
        ((Button) rootView.findViewById(R.id.btnGlobal)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCargarDatos(v);
            }
        });
        ((Button) rootView.findViewById(R.id.btnSubirArchivo)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnSubirArchivo(v);
            }
        });
    }

    /**
     * Sends each case in turn. The dialog's maximum is the status-2 count, each accepted case
     * advances the bar by one, and on finish the count and legend are refreshed.
     */
    private class CargarDatos extends AsyncTask<Map <Integer, String>, Integer, String> {
        Cursor c;
        ProgressDialog dialog;
        /**
         * Computed when the task object is created with new, before onPreExecute uses it to size
         * the dialog.
         */
        int MAX_VAL = dbH.getNumRegistrosPorStatus(Constants.table1, 2);

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            // Tapping outside does not dismiss the dialog while cases are being sent.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is always 1 here and is published once per accepted case, so a failure
            // leaves the bar where it was.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Reports how many cases the server accepted, then recounts the status-2 rows so the
            // legend shows what is still pending.
            func.alert(cntxt.getString(R.string.msg_registros_insertados, String.valueOf(RegInsertados)));
            dialog.dismiss();
            NUM_REG = dbH.getNumRegistrosPorStatus(Constants.table1, 2);
            updateLegend();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Map <Integer, String>... params) {
            try{
                Map <Integer, String> mapCasos = params[0];
                String casoId;
                ArrayList <Integer> arrayIDs = new ArrayList<>();

                if(mapCasos.size() > 0) {
                    for (int i = 0; i < mapCasos.size(); i++) {
                        arrayIDs = new ArrayList<Integer>();
                        casoId = mapCasos.get(i);
                        if (func.sendToServer(casoId)) {
                            func.insertUpdateCaso(dbH, String.valueOf(casoId), 1);
                            publishProgress(1);
                            RegInsertados++;
                        } else {
                            // Shown on the UI thread; this loop runs on a worker thread.
                            ((Activity) cntxt).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    func.alert(cntxt.getString(R.string.msg_error_insertar));
                                    dialog.dismiss();
                                }
                            });
                            // A rejected case is passed with 2, the same status value this screen
                            // uses to count and select pending cases.
                            func.insertUpdateCaso(dbH, String.valueOf(casoId), 2);
                        }
                    }
                }
            } catch(Exception e) { e.printStackTrace(); }
            return null;
        }
    }

    enum types { INTEGER, INT, TEXT, REAL, NULL }

}
