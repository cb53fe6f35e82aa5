/*
 * Lets JavaScript in a WebView page trigger native Android actions: deleting a row after
 * confirmation, or opening detail and report screens. JavaScript bridge calls arrive off the UI
 * thread, so each exposed method posts its work to a Handler on the main looper and returns at
 * once. The constructor creates the handler, the FuncionesGenerales helper and the DBHelper once,
 * and every bridge method shares them. Each method converts its numeric id to a String before
 * passing it on.
 */
package cyroto.mobile.semillas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface {
  Context cntxt;
  Handler handler;
  FuncionesGenerales func;
  DBHelper dbH;
  WebView wv;

  WebAppInterface(Context c, WebView w){
    cntxt = c;
    // Bound to the main looper so posted Runnables can build dialogs and touch views, which must
    // happen on the UI thread.
    handler = new Handler(cntxt.getMainLooper());
    func = new FuncionesGenerales(cntxt);
    dbH = new DBHelper(cntxt, "db_SICESE", null, 59);
    wv = w;
  }

  /**
   * Only queues the Runnable, so the calling JavaScript does not wait for the dialog or view it
   * opens.
   */
  private void runOnUiThread(Runnable runnable) {
    handler.post(runnable);
  }

  @JavascriptInterface
  public void eliminar(final int _ind, final String _tbl){
    try{
      // The row is not removed here; on confirmation a map setting status to "0" is passed to
      // updateWithMap for row _ind of table _tbl.
      final Map filt = new HashMap();
      filt.put("status", "0");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Not cancelable, so the dialog closes only through yes or no; only yes changes data.
            new AlertDialog.Builder(cntxt)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(cntxt.getString(R.string.msg_confirmar))
                    .setMessage(cntxt.getString(R.string.msg_seguro_eliminar))
                    .setCancelable(false)
                    .setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface di, int i) {
                        dbH.updateWithMap(_tbl, _ind, filt);
                        func.alert(cntxt.getString(R.string.msg_eliminado));
                        // Runs after the update so views for _tbl can reflect the new status.
                        func.updateWebViews(_tbl);
                      }
                    }).setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                      }
                    }).show();
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
    }catch (Exception e){
      // Only covers posting; errors inside run happen later and are caught by the inner handler.
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void ver(final int id, final String tbl){
    try{
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            func.viewDetail(cntxt, tbl, String.valueOf(id));
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void ver_descarte(final int ind){
    try{
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // ver_descarte and ver2 build their HTML with different helpers; ver2 also passes the
            // id and true to showRpt.
            String HTML = func.renderFormat(String.valueOf(ind));
            func.showRpt(cntxt, HTML);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void ver2(final int id){
    try{
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            String HTML = func.getHTMLVALRPT(String.valueOf(id));
            func.showRpt(cntxt, HTML, String.valueOf(id), true );
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void ver_ubic(final int id, final String tbl, final String tbl_id){
    try{
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // tbl_id is forwarded to the helper along with the table and id.
            func.viewDetail_ubic(cntxt, tbl, String.valueOf(id), tbl_id );
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      });
    }catch (Exception e){
      e.printStackTrace();
    }
  }

}
