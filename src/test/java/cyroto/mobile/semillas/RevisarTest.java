/*
 * Robolectric tests that open Revisar from the drawer, pick a table in its spinner and read back
 * the HTML its web view was last given. The row buttons are exercised by calling the page's
 * JavaScript bridge object directly, as the page's onclick handlers would. Each test first builds
 * its data through the app itself, either by saving visit 5 of case 105 or by running the
 * catalogue sync. It then checks the list HTML, the detail dialog's HTML or the row's status
 * column in the local database.
 */
package cyroto.mobile.semillas;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the drawer's "Revisar", a local table as HTML and the row calls of WebAppInterface. */
public class RevisarTest extends AppTestBase {

    @Test
    public void visitRowIsListedAndItsDetailOpens() {
        // The saved visit becomes row 1 of inspeccion_cosecha, which is why every later call
        // passes id 1.
        saveVisit5();
        openRevisar();
        String html = show("inspeccion_cosecha");
        assertTrue(html.contains("<td class=''>105</td>"));
        assertTrue(html.contains("onclick=\"ver(1, 'inspeccion_cosecha');\""));

        // Calling ver on the bridge stands in for the row's onclick; idle() comes before the read
        // so that the detail dialog exists.
        page().ver(1, "inspeccion_cosecha");
        idle();
        assertTrue(detail().contains("<th>CASO ID</th><td>105</td>"));
        // ver_ubic with the same row and "0" must show the same case detail as ver.
        page().ver_ubic(1, "inspeccion_cosecha", "0");
        idle();
        assertTrue(detail().contains("<th>CASO ID</th><td>105</td>"));
    }

    @Test
    public void emptyTableSaysNoRecords() {
        // No visit is saved here, so descartes has no rows.
        startApp();
        openRevisar();
        String html = show("descartes");
        assertTrue(html.contains(app.getString(R.string.msg_no_records)));
        // With no rows, the page carries no buttons at all.
        assertFalse(html.contains("<button"));
    }

    @Test
    public void eliminarAsksAndSetsStatusZeroOnlyOnYes() {
        saveVisit5();
        openRevisar();
        page().eliminar(1, "inspeccion_cosecha");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", status());

        page().eliminar(1, "inspeccion_cosecha");
        idle();
        // Answering yes marks the row deleted by setting its status to 0 rather than removing it,
        // and shows the eliminado message.
        confirm();
        assertEquals("0", status());
        assertEquals(app.getString(R.string.msg_eliminado), lastAlert());
    }

    @Test
    public void localDiscardRowOpensItsOwnDetail() {
        // AsyncTask work runs inline, so the sync started by the click has filled descartes_local
        // before Revisar opens.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startApp();
        nav(R.id.nav_update);
        click(R.id.start_sync);
        openRevisar();
        assertTrue(show("descartes_local").contains("onclick=\"ver(1, 'descartes_local');\""));

        page().ver(1, "descartes_local");
        idle();
        // Passing detail() as the message makes a failed assertion print the dialog's HTML.
        assertTrue(detail(), detail().contains("<th>CASO ID</th><td>104</td>"));
        assertTrue(detail().contains("<td>Finca Santa Elena</td>"));
    }

    /** Visit 5 of case 105 (picked from the nearby list) saved and sent by a41: one row to review. */
    private void saveVisit5() {
        startApp();
        fix(14.604, -90.5, 5);
        ListView near = view(R.id.listPoints);
        // The whole nearby list is scanned, and every row whose text contains the case code is
        // clicked.
        for (int i = 0; i < near.getCount(); i++) {
            if (near.getItemAtPosition(i).toString().contains("SC-2025-105")) {
                near.performItemClick(null, i, i);
            }
        }
        idle();
        // A second fix goes to the capture screen that just opened, so that its buttons are
        // enabled.
        fix(14.604, -90.5, 5);
        view(R.id.rd_requiere_no).performClick();
        click(R.id.btnAvanzar);
        confirm();
    }

    private void openRevisar() {
        nav(R.id.nav_revisar);
        assertTrue(current() instanceof Revisar);
    }

    /** Picks the table in the spinner as the user does and returns the HTML the web view got. */
    private String show(String label) {
        choose(R.id.cboTablas, label);
        // getLastLoadDataWithBaseURL holds only the latest load, so the spinner choice must come
        // first.
        return shadowOf((WebView) view(R.id.wbv)).getLastLoadDataWithBaseURL().data;
    }

    /** The object the page's buttons call, as the web view holds it. */
    private WebAppInterface page() {
        WebView wv = view(R.id.wbv);
        // "Android" is the name under which the bridge object is registered on the list's web
        // view.
        return (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    private String detail() {
        // The detail is shown in the dialog's own web view, not in the list's.
        WebView wv = ShadowDialog.getLatestDialog().findViewById(R.id.wbv_detail);
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    private String status() {
        return query("SELECT status FROM inspeccion_cosecha WHERE id = 1");
    }
}
