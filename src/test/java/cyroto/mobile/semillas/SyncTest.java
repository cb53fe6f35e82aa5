/*
 * Robolectric tests of the drawer's Sincronizar, which downloads the cases into casos_local. They
 * also cover sync_cat, which downloads the catalogue tables ticked in a grid of check boxes.
 * AsyncTask work runs inline by default, so each download has finished by the next line. One test
 * collects the task instead and runs it after the user has left the screen. Results are read from
 * the last alert and from row counts in the local tables.
 */
package cyroto.mobile.semillas;

import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4 drawer "Sincronizar" and J5 catalogue update (sync_cat). */
public class SyncTest extends AppTestBase {

    @Before
    public void tasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private int rows(String table) {
        // The table name is concatenated into the SQL, so only the fixed names used in these tests
        // are passed.
        return queryInt("SELECT COUNT(*) FROM " + table);
    }

    @Test
    public void sincronizarBringsTheCases() {
        // Starting offline leaves casos_local empty, so the 8 cases counted later come from
        // Sincronizar alone.
        online(false);
        startApp();
        assertEquals(0, rows("casos_local"));
        online(true);
        nav(R.id.nav_sincronizar);
        assertEquals(String.format(app.getString(R.string.msg_tabla_actualizada), app.getString(R.string.tbl_main_name_alert)),
                lastAlert());
        assertEquals(app.getString(R.string.lblUbicInfo, 8), textOf(R.id.lblUbicInfo));
    }

    @Test
    public void sincronizarWithTheServerDownSaysSoAndKeepsTheCases() {
        startApp();
        server.stop();
        nav(R.id.nav_sincronizar);
        assertEquals(app.getString(R.string.msg_error_obtener_datos), lastAlert());
        // The failed download leaves the 8 cases loaded at start-up in place.
        assertEquals(8, rows("casos_local"));
    }

    @Test
    public void catalogosDownloadsTheChosenTables() {
        startApp();
        nav(R.id.nav_update);
        sync_cat screen = (sync_cat) current();
        TableLayout tbl = screen.rootView.findViewById(R.id.tbl_tables);
        List<CheckBox> boxes = new ArrayList<>();
        // The boxes sit in several table rows, so every cell of every row is collected.
        for (int i = 0; i < tbl.getChildCount(); i++) {
            TableRow row = (TableRow) tbl.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) boxes.add((CheckBox) row.getChildAt(j));
        }
        assertEquals(11, boxes.size());
        CheckBox all = screen.rootView.findViewById(R.id.chk_sel_all);
        // All boxes start ticked, so the first click on select-all clears them all and the second
        // ticks them all again.
        all.performClick();
        for (CheckBox b : boxes) assertFalse(b.isChecked());
        all.performClick();
        for (CheckBox b : boxes) assertTrue(b.isChecked());
        for (CheckBox b : boxes) {
            // Only two boxes stay ticked, so the alert reports 2 tables and productores stays
            // empty.
            b.setChecked(b.getText().equals("cultivos") || b.getText().equals("variedades"));
        }
        click(R.id.start_sync);
        assertEquals(app.getString(R.string.msg_tablas_actualizadas, "2"), lastAlert());
        assertEquals(3, rows("cultivos"));
        assertEquals(5, rows("variedades"));
        assertEquals(0, rows("productores"));
    }

    @Test
    public void leavingWhileTheCataloguesDownloadStillReportsThem() {
        startApp();
        nav(R.id.nav_update);
        List<Runnable> held = new ArrayList<>();
        // The task is collected instead of run, so the click returns with the download still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(R.id.start_sync);
        nav(R.id.nav_seleccion);
        // The download runs after the screen was left, and with all 11 boxes ticked by default the
        // alert must still report 11 tables.
        held.get(0).run();
        idle();
        assertEquals(app.getString(R.string.msg_tablas_actualizadas, "11"), lastAlert());
        assertEquals(3, rows("cultivos"));
    }
}
