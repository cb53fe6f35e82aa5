/*
 * Hosts the app's single activity. It sets up the toolbar and navigation drawer, checks the device
 * and its IMEI, resets app state, refreshes the casos_local table when online and opens the
 * Seleccion screen. Drawer choices either swap fragments through FuncionesGenerales.changeFragment
 * or run actions such as sync, about and exit. State is shared with other screens through static
 * Constants fields (app, MyIMEI, selectedItem, tab_active). Barcode scan results come back through
 * onActivityResult, are sent to the server, and the returned report is shown.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class main extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {

    int fr_index = 0;
    Context cntxt;
    private boolean change_fragment = false;
    DBHelper dbH;
    FuncionesGenerales func;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permitting all operations on the main thread stops Android from throwing on network
        // access there, which the updateTable and getJSONFromUrl calls in this activity make
        // directly on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Other classes reach this activity through the static Constants.app reference.
        Constants.app=this;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.lblOptAbrir, R.string.lblOptCerrar);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        cntxt=this;
        func=new FuncionesGenerales(cntxt);
        // Opens the local database with the same name and version that sync_cat passes.
        dbH=new DBHelper(cntxt,"db_SICESE",null,59);
        Constants.MyIMEI = func.getIMEI();
        // The activity closes when func.puedeEjecutar rejects the device or when no IMEI could be
        // read.
        if(!func.puedeEjecutar(cntxt)) {
            finish();
        }
        if(Constants.MyIMEI==null || Constants.MyIMEI.isEmpty()) {
            finish();
        }
        func.resetApp();
        // casos_local is refreshed from the server only when there is a connection; a failed
        // update is logged and start-up still goes on to the Seleccion screen.
        if(func.isOnline()) {
            try {
                func.updateTable("casos_local");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Seleccion m=new Seleccion();
        func.changeFragment(cntxt,m);
    }
    @Override
    protected void onResume() {
        try{
            super.onResume();
            if(change_fragment==true){
                change_fragment=false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        // The GPS listener of the last screen stops with the app.
        if (Constants.mlocListener != null) Constants.mlocManager.removeUpdates(Constants.mlocListener);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer. Only with the drawer shut does it ask for
        // confirmation, and the null listener on No just dismisses the dialog.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

                new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(R.string.msg_saliendo))
                    .setMessage(getString(R.string.msg_salir))
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                .setNegativeButton(getString(R.string.lbl_no), null).show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the toolbar's options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(true);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Unchecking the previous item kept in Constants before checking the new one leaves only
        // one drawer entry marked.
        if(Constants.selectedItem != null) {
            Constants.selectedItem.setChecked(false);
        }

        int id = item.getItemId();
        Constants.selectedItem = item;
        Constants.selectedItem.setChecked(true);

        switch (id) {
            case R.id.nav_about:
                func.showAbout(cntxt);
                break;
            case R.id.nav_b1_descarte:
                b1_descarte b1 = new b1_descarte();
                func.changeFragment(cntxt, b1);
                break;
            case R.id.nav_exit:
                finish();
                break;
            case R.id.nav_preferencias:
                Preferencias pref = new Preferencias();
                func.changeFragment(cntxt, pref);
                break;
            case R.id.nav_revisar:
                Revisar r = new Revisar();
                func.changeFragment(cntxt, r);
                break;
            case R.id.nav_seleccion:
                Seleccion sel = new Seleccion();
                func.changeFragment(cntxt, sel);
                break;
            case R.id.nav_sincronizar:
                try {
                    func.updateTable("casos_local");
                    // After the refresh, the Seleccion screen is rebuilt to show the new data only
                    // when Constants.tab_active is 0; any other screen stays as it is. Sync errors
                    // are only logged, and the item still counts as handled.
                    if (Constants.tab_active == 0) {
                        Seleccion sel2 = new Seleccion();
                        func.changeFragment(cntxt, sel2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_subir_datos:
                Subir_datos sync1 = new Subir_datos();
                func.changeFragment(cntxt, sync1);
                break;
            case R.id.nav_update:
                sync_cat sync = new sync_cat();
                func.changeFragment(cntxt, sync);
                break;
            // Unknown item ids fall back to the Seleccion screen.
            default:
                Seleccion sel3 = new Seleccion();
                func.changeFragment(cntxt, sel3);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {
            // parseActivityResult yields null for results that do not come from the ZXing scanner,
            // and a cancelled scan has a result code other than RESULT_OK, so both are ignored.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && resultCode == RESULT_OK) {

                String scanContent = scanResult.getContents();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("code", scanContent));

                // The scanned text goes to the server as the code parameter. The reply must carry
                // the report markup in its view field, whose HTML body is passed to showRpt. A
                // missing view field or a null reply throws inside the inner try and is only
                // logged.
                JSONObject jSONObject = func.getJSONFromUrl(Constants.SERVER + "/fida/sicese.php/Publico/get_report_all_mobile/",params);
                try {
                    String html = func.getHTMLBodyFromString(jSONObject.getString("view"));
                    func.showRpt(cntxt, html);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
