/*
 * Fragment for browsing the local database: a spinner lists the database's tables, and picking one
 * renders that table as HTML in the WebView through getTableInfo. On creation it registers itself
 * in Constants.MAP_FR under key 4 and marks tab 4 active. The Generar button runs fnGenerar, which
 * lists Constants.table1 rows between two dates. setDefaults runs before setButtonListeners
 * because fnGenerar relies on the func, dbH and wv it creates.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class Revisar extends Fragment {
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    Spinner cbo;
    WebView wv;
    String style;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            rootView = inflater.inflate(R.layout.revisar, container, false);
            // MyLocationListener.habilitar has no case for tab 4, so accuracy changes never toggle
            // this screen.
            Constants.MAP_FR.put(4,this);
            Constants.tab_active=4;
            setDefaults();
            setButtonListeners();
            return rootView;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when inflation or setup threw, so the fragment then has no view.
        return null;
    }
    public void setDefaults(){
        try{
            cntxt=getActivity();
            func=new FuncionesGenerales(cntxt);
            dbH=new DBHelper(cntxt,"db_SICESE",null,59);

            cbo=(Spinner)rootView.findViewById(R.id.cboTablas);
            wv=(WebView)rootView.findViewById(R.id.wbv);

            Cursor c=dbH.getTablesFromDatabase();

            // fillCombo must read every row before the cursor is closed on the next line.
            func.fillCombo(cbo,c,false);
            c.close();
            cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // getTableInfo lowercases its argument and matches "descartes" and "descartes
                    // local", so the name returned by changeSpaces must produce those strings for
                    // the special branches.
                    func.setHTMLValue(wv,getString(R.string.msg_cargando));
                    func.setHTMLValue(wv,getTableInfo(func.changeSpaces(cbo.getSelectedItem().toString(),false)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The WebView stays blank until a table is selected.
            wv.loadUrl("about:blank");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the date filter; when shown, both pickers start at dbH.getDateLimit("max"),
     * so the initial range covers a single day.
     */
    private void mostrarFiltroFecha(boolean value){
        int viewValue = value ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.divFechas).setVisibility(viewValue);
        if(value){
            DateDisplayPicker txtInicio = (DateDisplayPicker) rootView.findViewById(R.id.txtInicio);
            txtInicio.setText(dbH.getDateLimit("max"));
            DateDisplayPicker txtFin = (DateDisplayPicker) rootView.findViewById(R.id.txtFin);
            txtFin.setText(dbH.getDateLimit("max"));
        }
    }
    /**
     * Does nothing unless func.validaFecha accepts both dates; BETWEEN includes both ends, and the
     * rows are rendered with the "ver" action under Constants.table1.
     */
    public void fnGenerar(View v){
        String inicio = ((TextView) rootView.findViewById(R.id.txtInicio)).getText().toString();
        String fin = ((TextView) rootView.findViewById(R.id.txtFin)).getText().toString();

        if(func.validaFecha(inicio,fin)){
            final String query=getRegistrosQuery(" AND fecha BETWEEN '"+ inicio+"' AND '"+fin+"'");
            try(Cursor c=dbH.getCursorFromQuery(query)){
                String html=func.getHTMLTableFromCursor(c,"","","ver", Constants.table1);
                func.setHTMLValue(wv,html);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    private String getRegistrosQuery(String filtroFecha){
        // "WHERE 1 = 1" lets the filter begin with AND, so an empty filter still yields valid SQL.
        return "SELECT * FROM "+Constants.table1+" WHERE 1 = 1 "+filtroFecha;
    }
    private String getTableInfo(String table){
        try{
            DBCreation dbc=new DBCreation();
            dbc.getTables();
            // The helper is closed and recreated here, and each branch closes it again after
            // reading, so every call starts with a fresh helper.
            dbH.close();
            dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
            String html = "";
            String filtroFecha = "";
            Cursor c;

            // "descartes" reads three columns, "descartes local" reads the descartes_local table
            // and renders it under Constants.table1's name, and any other name reads every column;
            // an exception returns an empty string.
            switch(table.toLowerCase()){
                case "descartes":
                    mostrarFiltroFecha(false);
                    String query="SELECT descartes.caso_id, descartes.status, descartes.id  FROM "+table+" WHERE 1 = 1 "+filtroFecha;
                    c=dbH.getCursorFromQuery(query);
                    html=func.getHTMLTableFromCursor(c,"","","ver_descarte",table);
                    c.close();
                    dbH.close();
                    break;
                case "descartes local":
                    mostrarFiltroFecha(false);
                    String query2="SELECT *  FROM descartes_local WHERE 1 = 1 "+filtroFecha;
                    c=dbH.getCursorFromQuery(query2);
                    html=func.getHTMLTableFromCursor(c,"","","ver_descarte",Constants.table1);
                    c.close();
                    dbH.close();
                    break;
                default:
                    mostrarFiltroFecha(false);
                    // filtroFecha is appended right after the table name with no WHERE, so it must
                    // stay empty in this branch.
                    c=dbH.getCursorFromQuery("SELECT * FROM "+table.toLowerCase()+filtroFecha);
                    html=func.getHTMLTableFromCursor(c,"","","ver", table);
                    c.close();
                    dbH.close();
                    break;
            }
            return html;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    public void setButtonListeners(){
        Button btn = (Button)rootView.findViewById(R.id.btnGenerar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnGenerar(v);
            }
        });
    }
}
