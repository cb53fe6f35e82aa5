package cyroto.mobile.semillas;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 drawer "Sincronizar" and J5 catalogue update (sync_cat). */
public class SyncTest extends AppTestBase {

    @Before
    public void tasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void drawer(int id) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
    }

    private int rows(String table) {
        try (Cursor c = new DBHelper(app, "db_SICESE", null, 59).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void sincronizarBringsTheCases() {
        online(false);
        startApp();
        assertEquals(0, rows("casos_local"));
        online(true);
        drawer(R.id.nav_sincronizar);
        assertEquals(String.format(app.getString(R.string.msg_tabla_actualizada), app.getString(R.string.tbl_main_name_alert)),
                lastAlert());
        TextView info = ((Seleccion) current()).rootView.findViewById(R.id.lblUbicInfo);
        assertEquals(app.getString(R.string.lblUbicInfo, 8), info.getText().toString());
    }

    @Test
    public void catalogosDownloadsTheChosenTables() {
        startApp();
        drawer(R.id.nav_update);
        sync_cat screen = (sync_cat) current();
        TableLayout tbl = screen.rootView.findViewById(R.id.tbl_tables);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < tbl.getChildCount(); i++) {
            TableRow row = (TableRow) tbl.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) boxes.add((CheckBox) row.getChildAt(j));
        }
        assertEquals(11, boxes.size());
        CheckBox all = screen.rootView.findViewById(R.id.chk_sel_all);
        all.performClick();
        for (CheckBox b : boxes) assertFalse(b.isChecked());
        all.performClick();
        for (CheckBox b : boxes) assertTrue(b.isChecked());
        for (CheckBox b : boxes) {
            b.setChecked(b.getText().equals("cultivos") || b.getText().equals("variedades"));
        }
        screen.rootView.findViewById(R.id.start_sync).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_tablas_actualizadas, "2"), lastAlert());
        assertEquals(3, rows("cultivos"));
        assertEquals(5, rows("variedades"));
        assertEquals(0, rows("productores"));
    }
}
