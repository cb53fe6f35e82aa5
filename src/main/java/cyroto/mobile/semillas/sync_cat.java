/*
 * Shows a screen where the user chooses local tables and refreshes them from the server. On
 * creation it registers itself in Constants.MAP_FR under key 16, marks tab 16 active, and builds a
 * grid of checked checkboxes, one per table name returned by DBHelper. Pressing start collects the
 * checked names and hands them to the SyncCat task. That task calls FuncionesGenerales.updateTable
 * for each name in the background while a progress dialog counts successes. The counter
 * RegInsertados and the dialog maximum MAX_VALUE are fragment fields shared by the button handler
 * and the task, so both are set before each run.
 */
package cyroto.mobile.semillas;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONObject;

public class sync_cat extends Fragment {
    DBHelper dbH;
    View rootView;
    Context cntxt;
    FuncionesGenerales func;
    TextView tv;
    int  MAX_VALUE;
    private int NUM_REG;
    private int RegInsertados=0;
    private JSONObject res;

    int delay = 40;
    int maxBarValue = 200;
    int typeBar = 1;


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sync_cat, container, false);
        cntxt=getActivity();
        func=new FuncionesGenerales(cntxt);
        // Same database name and version as the main activity.
        dbH=new DBHelper(cntxt,"db_SICESE",null,59);
        // Key 16 in MAP_FR and tab_active 16 identify this screen to the rest of the app. The main
        // activity rebuilds Seleccion after a drawer sync only when tab_active is 0, so this
        // screen is left alone.
        Constants.MAP_FR.put(16,this);
        Constants.tab_active=16;
        setDefaults();
        return rootView;
    }

    public void setDefaults(){
        // A failure while building the list or wiring the buttons is only logged, which can leave
        // the screen partly set up.
        try {
            createList();
            setButtonListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void createList() {
        TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);
        // max is compared with the next column number, and the current row is flushed when that
        // number reaches 3, so each row ends up with at most two checkboxes.
        int max=3;
        int columns = 0;

        TableRow row = new TableRow(cntxt);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        row.setLayoutParams(params);

        // Only these names are passed to getTablesFromDatabase; the checkbox labels come from the
        // name column of the returned cursor.
        HashSet<String> tables = new HashSet<>();
        tables.add("categorias");
        tables.add("cultivos");
        tables.add("fertilizantes");
        tables.add("fungicidas");
        tables.add("herbicidas");
        tables.add("insecticidas");
        tables.add("nematicidas");
        tables.add("productores");
        tables.add("variedades");

        tables.add("inspeccion_cosecha_local");

        tables.add("descartes_local");

        // try-with-resources closes the cursor. An empty cursor adds no rows at all.
        try (Cursor c = dbH.getTablesFromDatabase(tables)) {

            if (c.moveToFirst()) {
                do {
                    String nombre = c.getString(c.getColumnIndex("name"));
                    int num=columns+1;

                    // Trace for five names: the first two get num 1 and 2. The third reaches 3, so
                    // the row is added and that name starts a new row as num 1. The fourth is 2,
                    // and the fifth reaches 3 again, giving rows of 2, 2 and 1.
                    if(num==max){
                        //Agregamos la fila a la tabla con nombres
                        tbl.addView(row);
                        //Reiniciamos la variable para una nueva fila
                        row = new TableRow(cntxt);
                        TableLayout.LayoutParams pr = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                                TableLayout.LayoutParams.MATCH_PARENT,1);
                        row.setLayoutParams(pr);
                        num = 1;
                    }

                    CheckBox cw = new CheckBox(cntxt);
                    cw.setText(nombre);
                    cw.setGravity(Gravity.LEFT);
                    TableRow.LayoutParams pm = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    cw.setLayoutParams(pm);
                    // Every table starts selected, so pressing start without changes refreshes all
                    // of them.
                    cw.setChecked(true);
                    row.addView(cw);

                    columns=num;
                } while (c.moveToNext());
                // The last row is added after the loop, because inside the loop a row is added
                // only when a new one begins.
                tbl.addView(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void fnStartSync(View v){
        try {
            HashSet<String> tables = new HashSet<>();

            TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);
            // The casts assume tbl holds only TableRows of CheckBoxes, as createList builds it.
            // Any other child throws, the error is logged, and no sync starts.
            for (int i = 0, j = tbl.getChildCount(); i < j; i++) {
                TableRow rows = (TableRow) tbl.getChildAt(i);
                for (int i2 = 0, j2 = rows.getChildCount(); i2 < j2; i2++) {
                    CheckBox cb = (CheckBox) rows.getChildAt(i2);
                    if(cb.isChecked()){
                        tables.add(cb.getText().toString());
                    }
                }
            }

            // Both fields must be set before execute, because onPreExecute reads MAX_VALUE as the
            // bar maximum and the task increments RegInsertados from zero.
            RegInsertados=0;
            MAX_VALUE = tables.size();
            new SyncCat().execute(tables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs each chosen table's update off the UI thread. The HashSet holds each name once, so no
     * table is updated twice in one run.
     */
    private class SyncCat extends AsyncTask<HashSet<String>, Integer,String> {
        ProgressDialog dialog;
        Cursor c;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VALUE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        };

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each published value is added to the bar, so a 1 advances it and a 0 leaves it
            // unchanged.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        };

        @Override
        protected void onPostExecute(String result) {
            // The alert reports RegInsertados, the number of tables whose update returned true,
            // not the number chosen.
            func.alert(cntxt.getString(R.string.msg_tablas_actualizadas,  String.valueOf(RegInsertados)));
            dialog.dismiss();
            super.onPostExecute(result);
        };

        @Override
        protected String doInBackground(HashSet<String>... tables) {

            try {
                HashSet<String> list = tables[0];
                try {
                    for (String t : list) {
                        // A failed table publishes 0, so with five chosen and four succeeding the
                        // bar stops at 4 of 5 and the message says 4. An exception from
                        // updateTable ends the loop: later tables are skipped, but onPostExecute
                        // still runs and reports the count so far.
                        if (func.updateTable(t, true) == true) {
                            publishProgress(1);
                            RegInsertados++;
                        } else {
                            publishProgress(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                func.alert(e.getMessage());
                dialog.dismiss();
            }
            return null;
        }
    }
    public void setButtonListeners(){
        Button btn=(Button)rootView.findViewById(R.id.start_sync);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnStartSync(v);
            }
        });

        // Select-all sets every checkbox in the grid to its own state, overriding individual
        // choices.
        CheckBox chk=(CheckBox) rootView.findViewById(R.id.chk_sel_all);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);
                    for (int i = 0, j = tbl.getChildCount(); i < j; i++) {
                        // The exact class comparison skips any child that is not exactly a
                        // TableRow or CheckBox, including subclasses.
                        if(tbl.getChildAt(i).getClass()==TableRow.class){
                            TableRow row=(TableRow)tbl.getChildAt(i);
                            for(int w=0,h=row.getChildCount();w<h;w++){
                                if(row.getChildAt(w).getClass()==CheckBox.class){
                                    CheckBox chk=(CheckBox) row.getChildAt(w);
                                    chk.setChecked(isChecked);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
