/*
 * Robolectric tests of Subir_datos, which sends pending local records to the test server and
 * uploads the SQLite database file. By default AsyncTask work runs inline. holdTasks swaps in a
 * single-thread executor whose first job blocks on a latch, so a test can act on the UI while the
 * work is still queued. releaseTasks then opens the latch and waits for the worker.
 * pendingHarvestInspection builds one pending case with the app's own helpers before the screen is
 * opened.
 */
package cyroto.mobile.semillas;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 "Subir datos": pending cases sent, the database file uploaded. */
public class SubirDatosTest extends AppTestBase {

    /**
     * Counted down once by releaseTasks; the blocker queued in holdTasks waits on it. JUnit makes
     * a new test instance for each test, so each test gets a fresh latch and executor.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    /**
     * A single thread runs the queued tasks in order, so no task starts before the blocker
     * returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void tasksInline() {
        // Inline execution means a click's background work has finished when the click returns, so
        // its results can be asserted on the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Background tasks from now on run on a worker thread once released (or after 5 s). */
    private void holdTasks() {
        worker.execute(() -> {
            try {
                // The 5 s cap keeps the worker from blocking forever if a test never releases it.
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The executor is swapped in only after the blocker is queued, so the blocker holds the
        // thread before any app task arrives.
        ShadowPausedAsyncTask.overrideExecutor(worker);
    }

    /** Lets the held tasks run and waits for them (at most 10 s). */
    private void releaseTasks() throws InterruptedException {
        go.countDown();
        // shutdown lets the queued tasks finish but refuses new ones, and awaitTermination then
        // blocks for at most 10 s until they are done.
        worker.shutdown();
        worker.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Case 105's harvest inspection saved and closed as a41_inspeccion_cosecha does, not sent yet. */
    private void pendingHarvestInspection() {
        FuncionesGenerales func = new FuncionesGenerales(activity);
        // The database is opened under the name db_SICESE, the same key under which the upload
        // test finds the file on the server.
        DBHelper dbH = new DBHelper(activity, "db_SICESE", null, 59);
        Constants.ubicacion_id = 105;
        Map<String, String> row = new HashMap<>();
        row.put("area_programada", "5");
        row.put("quintales_reales", "200");
        row.put("ultima_visita", "1");
        row.put(Constants.nomFecha, func.hoy());
        row.put(Constants.nomFechaHora, func.ahora());
        row.put(Constants.nomUpdated, func.ahora());
        // The row is inserted with status 3. After the helpers below it reads 2 while pending and
        // 1 once sent, as the tests assert.
        row.put(Constants.nomStatus, "3");
        row.put(Constants.nomIMEI, func.getIMEI());
        row.put("caso_id", "105");
        assertTrue(func.insertFromMap(dbH, "inspeccion_cosecha", row) > 0);
        // Closing visit 5 and setting the case to 2 leaves one case pending, so the legend shows
        // "1".
        assertTrue(func.cerrarVisita(5));
        func.insertUpdateCaso(dbH, "105", 2);
    }

    private Subir_datos open() {
        nav(R.id.nav_subir_datos);
        return (Subir_datos) current();
    }

    private String pendingLegend(Subir_datos screen) {
        return ((TextView) screen.rootView.findViewById(R.id.lblConteo)).getText().toString();
    }

    private int localStatus() {
        return queryInt("SELECT status FROM inspeccion_cosecha WHERE caso_id = 105");
    }

    @Test
    public void sendsPendingCases() {
        startApp();
        pendingHarvestInspection();
        Subir_datos screen = open();
        assertEquals(app.getString(R.string.msg_registros_pendientes, "1"), pendingLegend(screen));
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_registros_insertados, "1"), lastAlert());
        assertEquals(app.getString(R.string.msg_registros_pendientes, "0"), pendingLegend(screen));
        assertEquals(1, localStatus());
        // The server's copy carries the typed quintales_reales, and the case moves to status 6 on
        // the server.
        assertEquals("200", server.stored("inspeccion_cosecha").get(0).get("quintales_reales"));
        assertEquals("6", server.status("105"));
    }

    @Test
    public void failedSendKeepsTheCasePending() {
        startApp();
        pendingHarvestInspection();
        Subir_datos screen = open();
        // With the server stopped the send fails: 0 records are inserted, 1 stays pending and the
        // local status stays 2.
        server.stop();
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_registros_insertados, "0"), lastAlert());
        assertEquals(app.getString(R.string.msg_registros_pendientes, "1"), pendingLegend(screen));
        assertEquals(2, localStatus());
    }

    @Test
    public void leavingWhileAFailedSendRunsStillReportsIt() throws Exception {
        startApp();
        pendingHarvestInspection();
        open();
        server.stop();
        holdTasks();
        click(R.id.btnGlobal);
        // The click has only queued the send, so the user leaves before it runs.
        nav(R.id.nav_seleccion); // the user leaves while the case is sent
        releaseTasks();
        // runOneTask delivers only the first message the worker posted, the insert error; idle()
        // then delivers the rest, the final count.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the worker's first message to the screen
        assertEquals(app.getString(R.string.msg_error_insertar), lastAlert());
        idle();
        assertEquals(app.getString(R.string.msg_registros_insertados, "0"), lastAlert());
        assertEquals(2, localStatus());
    }

    @Test
    public void nothingPendingSaysSo() {
        startApp();
        open();
        click(R.id.btnGlobal);
        assertEquals(app.getString(R.string.msg_error_cero_registros), lastAlert());
    }

    @Test
    public void uploadsTheDatabaseFile() throws Exception {
        startApp();
        open();
        holdTasks();
        click(R.id.btnSubirArchivo);
        // the screen is free while the file goes up
        assertEquals(app.getString(R.string.msg_esperando_subir_archivo), textOf(R.id.lblInfoSubirArchivo));
        releaseTasks();
        idle();
        assertEquals(app.getString(R.string.msg_ok_file_upload), lastAlert());
        // Once the upload finishes, the waiting label is cleared.
        assertEquals("", textOf(R.id.lblInfoSubirArchivo));
        byte[] file = server.uploads().get("db_SICESE");
        // Every SQLite file begins with the bytes "SQLite format 3", so the server received the
        // database file itself.
        assertTrue(new String(file, 0, 15, StandardCharsets.ISO_8859_1).equals("SQLite format 3"));
        // The device's IMEI is sent as a form field alongside the file.
        assertEquals(IMEI, server.uploadFields().get("db_SICESE").get("IMEI"));
    }
}
