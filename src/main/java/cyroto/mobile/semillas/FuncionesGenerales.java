/*
 * Gathers the helper routines the app's screens share around a local SQLite database, an HTTP
 * server, WebViews and global state held in Constants. Form fields go to the server as URL-encoded
 * POSTs, and the JSON reply drives either a full table reload (updateTable) or status updates
 * after a case is sent (sendToServer). populatingMap and addCursorToMap collect a case's rows from
 * many tables into nested maps keyed by table, record id and column, and register the ids in
 * Constants for cerrarVisita and the upload. Cursor data becomes spinner items, a distance-sorted
 * list, or HTML pages styled by getAllTableHeadersNoZoom and shown through setHTMLValue or the
 * showRpt dialogs. Validators report failures through alert, which reuses one shared toast, and
 * resetApp replaces and seeds the Constants maps that the JSON, title and counting helpers read.
 */
package cyroto.mobile.semillas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncionesGenerales {

	/**
	 * Context used by every method for system services, string resources, layouts and dialogs;
	 * hideSoftKeyboard, setupUI and confirmDialog cast it to Activity, so for those it must be an
	 * Activity.
	 */
	Context cntxt;
	private int colorID;
    private Drawable color;

	/**
	 * Static, so all instances share these three; getJSONFromUrl overwrites them on every call,
	 * and the returned object is simply the last one parsed.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	private String m_Text = "";

	Toast toast;

	int[] table_ids;

	/**
	 * Only stores the context; no other field is set up here, so the per-row arrays used by
	 * fillList stay null until that method runs.
	 */
	public FuncionesGenerales(Context c) {
		cntxt = c;
	}

	/**
	 * POSTs the pairs as a URL-encoded form, reads the whole reply as text and parses it as one
	 * JSONObject. Network exceptions are only printed; a failure while reading or parsing the
	 * reply gives null, so every caller has to null-check the result before reading keys.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {

		// Making HTTP request

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			// image fields are sent as Base64 strings
			if (Constants.MAP_IMAGES.size() > 0) {
				for (NameValuePair nvp : params) {
					String key = nvp.getName();
					String value = nvp.getValue();
					if (Constants.MAP_IMAGES.contains(key)) {
						String imgStr = convertBitmapToString(value);
						params.set(params.indexOf(nvp),
								new BasicNameValuePair(key, imgStr));
					}
				}
			}

			httpPost.setEntity(new UrlEncodedFormEntity(params));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Each byte of the reply is decoded as one ISO-8859-1 character, and each line is
			// rejoined with a newline so the parsed text keeps its line structure.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
			Log.e("JSON", json);
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
			// Null marks a read failure so the parse step below returns null instead of parsing
			// text from an earlier call.
			json = null;
		}

		// try parse the string to a JSON object
		try {
			// Both an unreadable reply and text that is not a JSON object end as null;
			// JSONException is caught here and never reaches the caller.
			jObj = json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			jObj = null;
		}

		// return JSON String
		return jObj;
	}

	/**
	 * Makes one BasicNameValuePair per entry, in the map's iteration order; on any exception the
	 * caller gets null rather than a partly filled list.
	 */
	public List<NameValuePair> getListFromMap(Map<String, String> _map) {
		List<NameValuePair> _lst_return = new ArrayList<NameValuePair>();
		try {
			for (String key : _map.keySet()) {
				_lst_return.add(new BasicNameValuePair(key, _map.get(key)));
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
			_lst_return = null;
		}

		return _lst_return;
	}

	/**
	 * Map<String,String> and this nested Map erase to the same type, so the boolean exists only to
	 * make this overload distinct. Each top-level key (a table name in sendToServer) becomes one
	 * form field whose value is the JSON text of its id → column → value map.
	 */
	public List<NameValuePair> getListFromMap(
			Map<String, Map<String, Map<String, String>>> _map, boolean useJSON) {
		List<NameValuePair> _lst_return = new ArrayList<NameValuePair>();
		try {
			for (String key : _map.keySet()) {
				JSONObject json = new JSONObject(_map.get(key));
				_lst_return.add(new BasicNameValuePair(key, json.toString()));
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
			_lst_return = null;
		}

		return _lst_return;
	}

	/**
	 * Chooses the DataTables page length from display height: below 800 px gives 10 rows, below
	 * 1000 px gives 15, otherwise 20; for example a height of 900 gives 15. getHeight returns -1
	 * on failure, and then the previous value is kept; the width-based settings are refreshed
	 * first in either case.
	 */
	public void setNumeroDeLineas() {
		int altura = getHeight();
		setValorReferencia();
		if (altura > 0) {
			if (altura < 800) {
				Constants.numeroDeLineas = 10;
			} else if (altura < 1000) {
				Constants.numeroDeLineas = 15;
			} else {
				Constants.numeroDeLineas = 20;
			}
		}
	}

	/**
	 * Width buckets: below 500 px sets valorReferencia 22 and font size 10; 500 to 799 px only
	 * sets font size 11 and leaves valorReferencia as it was; 800 px or more sets 23 and 12. A
	 * width of zero or less changes nothing.
	 */
	public void setValorReferencia() {
		int anchura = getWidth();
		if (anchura > 0) {
			if (anchura < 500) {
				Constants.valorReferencia = (float) 22.000;
				Constants.wbFontSize = 10;
			} else if (anchura < 800) {
				Constants.wbFontSize = 11;
			} else {
				Constants.valorReferencia = (float) 23.000;
				Constants.wbFontSize = 12;
			}
		}
	}

	/**
	 * Builds an INSERT with columns in the map's iteration order. Values that match isNumeric are
	 * written bare; all others go through sqlEscapeString, which wraps them in single quotes and
	 * doubles inner quotes, so {a=5, b=x'y} gives INSERT INTO t (a,b) VALUES (5,'x''y'). Values
	 * must be non-null, because isNumeric calls matches on them, and the map needs at least one
	 * entry for the parentheses to hold a column list.
	 */
	public String getInsertQry(String table, Map<String, String> _map) {
		String _qry = "INSERT INTO " + table + " ";
		String _cols = "(";
		String _vals = "(";

		for (String key : _map.keySet()) {
			_cols += key + ",";
			if (isNumeric(_map.get(key))) {
				_vals += _map.get(key) + ","; // if value is numeric don't put
												// quotes
			} else {
				_vals += DatabaseUtils.sqlEscapeString(_map.get(key)) + ",";
			}
		}

		// Removes the trailing comma the loop leaves after the last column and the last value.
		_cols = _cols.substring(0, _cols.length() - 1);
		_vals = _vals.substring(0, _vals.length() - 1);

		_cols += ")";
		_vals += ")";

		_qry += _cols + " VALUES " + _vals;
		return _qry;
	}

	/**
	 * Builds UPDATE t SET k = v, … WHERE id = <id>, using the same quoting rule as getInsertQry.
	 * The last character is cut to drop the trailing comma, which is only correct when the map has
	 * at least one entry.
	 */
	public String getUpdateQry(String table, int id, Map<String, String> _map) {
		String _qry = "UPDATE " + table + " SET ";
		for (String key : _map.keySet()) {
			_qry += key + " = ";
			if (isNumeric(_map.get(key))) {
				_qry += _map.get(key) + ",";
			} else {
				_qry += DatabaseUtils.sqlEscapeString(_map.get(key)) + ",";
			}
		}

		_qry = _qry.substring(0, _qry.length() - 1);
		_qry += " WHERE id = " + id;

		return _qry;
	}

	/**
	 * The id is an int, so the WHERE clause is always a plain numeric comparison on the id column.
	 */
	public String getDeleteQry(String table, int id) {
		String _qry = "DELETE FROM " + table;
		_qry += " WHERE id = " + id;
		return _qry;
	}

	/**
	 * Accepts an optional sign followed by digits with an optional fraction, or a bare fraction:
	 * "12", "-3.5" and ".5" match, while "1.", "1e3", "1,000" and "" do not. A code such as "007"
	 * also matches, so the query builders write it unquoted and SQLite reads the literal as the
	 * number 7.
	 */
	public boolean isNumeric(String str) {
		return str.matches("[+-]?(\\d+(\\.\\d+)?|\\.\\d+)");
	}

	/**
	 * Returns true when the text parses with the pattern yyyy-MM-dd; the parsed Date itself is
	 * discarded.
	 */
	public boolean isDate(String _dateToValidate) {
		boolean _res = false;
		try {

			// set the format to sdf
			SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd");

			// Non-lenient parsing rejects impossible fields, such as month 13 or day 30 of the
			// second month, instead of rolling them into a later date.
			_sdf.setLenient(false);

			// if not valid, it will throw ParseException
			Date date = _sdf.parse(_dateToValidate);

			_res = true;
		} catch (ParseException e) {
			_res = false;
		}

		return _res;
	}

	/**
	 * Counts a network that is still connecting as online, so a request started right after a true
	 * result may still fail.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) cntxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Shows _msg in the custom toast_layout as a long toast centered vertically. One Toast object
	 * is kept in Constants.mToast and reused, and the last one shown is cancelled if it is still
	 * visible, so a new message replaces the old one instead of queuing behind it. Any failure is
	 * only printed.
	 */
	public void alert(String _msg) {
		LayoutInflater li;
		// Create the layout for alert
		try {
			li = (LayoutInflater) cntxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.toast_layout, null);
			TextView tv = (TextView) v.findViewById(R.id.txtToast);
			tv.setText(_msg);

			// The instanceof test doubles as a null check, since nothing has been shown before the
			// first call.
			if (Constants.lastMToast instanceof Toast) {
				if (Constants.lastMToast.getView().getWindowVisibility() == View.VISIBLE) {
					Constants.lastMToast.cancel();
				}
			}

			// The empty branch means the shared toast is created only once, on the first call, and
			// its view is swapped on every later call.
			if (Constants.mToast instanceof Toast) {
			} else {
				Constants.mToast = new Toast(cntxt);
			}
			Constants.mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			Constants.mToast.setDuration(Toast.LENGTH_LONG);
			Constants.mToast.setView(v);
			Constants.mToast.show();
			Constants.lastMToast = Constants.mToast;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * A one-element final array is used because the anonymous click listeners can assign into an
	 * array element but not into a local variable. The dialog cannot be dismissed with back or an
	 * outside tap; only the two buttons close it.
	 */
	public boolean confirm(String _title, String _msg) {
		final boolean[] _bln_return = new boolean[1];
		new AlertDialog.Builder(cntxt)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(_title)
				.setMessage(_msg)
				.setCancelable(false)
				.setPositiveButton(cntxt.getString(R.string.lbl_si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								_bln_return[0] = true;
							}

						})
				.setNegativeButton(cntxt.getString(R.string.lbl_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								_bln_return[0] = false;
							}

						}).show();
		return _bln_return[0];
	}

	/**
	 * Uploads one file, with the given form fields, to the upload_file endpoint through
	 * HttpFileUploader; doStart's result is returned, and any exception turns into false.
	 */
	public boolean subirArchivo(String archivo, Map<String, String> params) {
		boolean res = false;
		try {
			String urlFile = Constants.SERVER + "/app/mobile.php/sicese/upload_file";
			String[] files = new String[1];
			files[0] = archivo;
			HttpFileUploader uploader = new HttpFileUploader(urlFile, params,
					files);
			res = uploader.doStart();
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		return res;
	}

	public JSONObject subirArchivo(String archivo,
			Map<String, String> params, boolean jSON) {
		JSONObject resp = null;
		try {

			String urlFile = Constants.SERVER + "/app/mobile.php/sicese/guarda_foto";
			String[] files = new String[1];
			files[0] = archivo;
			HttpFileUploader uploader = new HttpFileUploader(urlFile, params,
					files);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

	/**
	 * Replaces a local table with the server's copy. It posts the app name, table name, device id,
	 * response type and the local column list; "casos_local" uses its own endpoint. On an accepted
	 * reply it empties the table, runs every statement from "qry", and reports the outcome with
	 * alert toasts.
	 */
	public void updateTable(String tableName) {
		try {
			List<NameValuePair> params = null;
			params = new ArrayList<NameValuePair>();
			DBHelper helper = new DBHelper(cntxt,
					"db_SICESE", null, 59);
			// getDeviceId needs the phone-state permission; without it the call throws, and the
			// outer catch only prints the exception, so the user sees no message.
			TelephonyManager tm = (TelephonyManager) cntxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			params.add(new BasicNameValuePair("app", "SICESE"));
			params.add(new BasicNameValuePair("tabla", tableName));
			params.add(new BasicNameValuePair("imei", tm.getDeviceId()));
			params.add(new BasicNameValuePair("response", "JSON"));
			String cols = helper.getColumns(tableName, true);
			params.add(new BasicNameValuePair("columns", cols));
			params.add(new BasicNameValuePair("tabla", tableName));
			String postUrl = Constants.SERVER + "/app/mobile.php/sicese/update_table";

			if (tableName.compareTo("casos_local") == 0) {
				postUrl = Constants.SERVER + "/app/mobile.php/sicese/update_table_ubicaciones";
			}
			try {
				if (isOnline()) {
					JSONObject jsono = getJSONFromUrl(postUrl, params);

					// The reply counts as accepted only when "success" is present, non-null and
					// equal to 1 and "msg" equals "OK"; a non-numeric "success" makes getInt throw
					// JSONException, whose message is then shown as a toast.
					if (jsono != null && jsono.has("success")
							&& !jsono.isNull("success")
							&& jsono.getInt("success") == 1
							&& jsono.has("msg")
							&& !jsono.isNull("success")
							&& jsono.getString("msg")
									.compareTo("OK") == 0) {
						String qry = jsono.getString("qry");
						boolean success_sql = true;

						try {
							// The table is emptied and vacuumed before the server rows are run, so
							// reloaded rows replace the old ones instead of adding to them.
							boolean result = helper.execute("DELETE FROM "
									+ tableName + "; VACUUM;");
							// Statements arrive joined by the literal text "||"; split takes a
							// regex, so both pipes are escaped. Each part is URL-decoded, so %20
							// becomes a space and a '+' also becomes a space, which means a
							// literal plus sign has to arrive as %2B.
							String[] split_qry = qry.split("\\|\\|");

							// If the DELETE failed, the inserts are skipped so old and new rows
							// are never mixed; one failing statement marks the update as failed,
							// but the rest are still run.
							if (result) {
								for (int i = 0; i < split_qry.length; i++) {
									if (!helper.execute(URLDecoder.decode(
											split_qry[i], "UTF-8"))) {
										success_sql = false;
									}
								}

								if (success_sql) {
									// For "casos_local" the toast shows a name from resources
									// instead of the raw table name.
									String _msg = tableName;
									if (tableName
											.compareTo("casos_local") == 0) {
										_msg = cntxt
												.getString(R.string.tbl_main_name_alert);
									}
									alert(String.format(
											cntxt.getString(R.string.msg_tabla_actualizada),
											_msg));
								} else {
									alert(String.format(
											cntxt.getString(R.string.msg_error_update_table),
											tableName));
								}
							} else {
								alert(String.format(
										cntxt.getString(R.string.msg_error_update_table),
										tableName));
							}
						} catch (SQLiteException sqle) {
							this.alert(sqle.getMessage());
						}
					} else if (jsono != null && jsono.has("success")
							&& !jsono.isNull("success")
							&& jsono.getInt("success") < 0) {
						this.alert(cntxt
								.getString(R.string.msg_obtener_datos_no_act));
					} else {
						this.alert(cntxt
								.getString(R.string.msg_error_obtener_datos));
					}
				} else {
					// Without a network nothing is sent and the local table is left untouched.
					this.alert(cntxt.getString(R.string.msg_error_no_connection));
				}
			} catch (JSONException jsone) {
				this.alert(jsone.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same exchange as updateTable(String) but silent: outcomes go to the log instead of toasts.
	 * Returns true only when the DELETE succeeded and every statement from the server succeeded.
	 */
	public boolean updateTable(String tableName, boolean noAlert) {
		boolean isOk = false;
		try {
			List<NameValuePair> params = null;
			params = new ArrayList<NameValuePair>();
			DBHelper helper = new DBHelper(cntxt,
					"db_SICESE", null, 59);
			TelephonyManager tm = (TelephonyManager) cntxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			params.add(new BasicNameValuePair("app", "SICESE"));
			params.add(new BasicNameValuePair("tabla", tableName));
			params.add(new BasicNameValuePair("imei", tm.getDeviceId()));
			params.add(new BasicNameValuePair("response", "JSON"));
			String cols = helper.getColumns(tableName, true);
			params.add(new BasicNameValuePair("columns", cols));
			params.add(new BasicNameValuePair("tabla", tableName));
			String postUrl = Constants.SERVER + "/app/mobile.php/sicese/update_table";

			if (tableName.compareTo("casos_local") == 0) {
				postUrl = Constants.SERVER + "/app/mobile.php/sicese/update_table_ubicaciones";
			}
			try {
				if (isOnline()) {
					JSONObject jsono = getJSONFromUrl(postUrl, params);

					if (jsono != null && jsono.has("success")
							&& !jsono.isNull("success")
							&& jsono.getInt("success") == 1
							&& jsono.has("msg")
							&& !jsono.isNull("success")
							&& jsono.getString("msg")
									.compareTo("OK") == 0) {
						String qry = jsono.getString("qry");

						try {
							boolean result = helper.execute("DELETE FROM "
									+ tableName + "; VACUUM;");
							String[] split_qry = qry.split("\\|\\|");

							if (result) {
								// isOk is set true before the loop so that any single failing
								// statement sets it back to false, while later statements still
								// run.
								isOk = true;
								for (int i = 0; i < split_qry.length; i++) {
									if (!helper.execute(URLDecoder.decode(
											split_qry[i], "UTF-8"))) {
										isOk = false;
									}
								}
								if (isOk) {
									String _msg = tableName;
									if (tableName
											.compareTo("casos_local") == 0) {
										_msg = cntxt
												.getString(R.string.tbl_main_name_alert);
									}
									Log.d("FuncionesGenerales",
											"updateTable: "
													+ String.format(cntxt.getString(R.string.msg_tabla_actualizada),
															_msg));
								} else {
									Log.d("FuncionesGenerales",
											"updateTable: err->"
													+ String.format(cntxt.getString(R.string.msg_error_update_table),
															tableName));
								}
							} else {
								Log.d("FuncionesGenerales",
										"updateTable: err->"
												+ String.format(cntxt.getString(R.string.msg_error_update_table),
														tableName));
							}
						} catch (SQLiteException sqle) {
							Log.d("FuncionesGenerales",
									"updateTable: err->" + sqle.getMessage());
						}
					} else {
						Log.d("FuncionesGenerales",
								"updateTable: err->"
										+ cntxt.getString(R.string.msg_error_obtener_datos));
					}
				} else {
					Log.d("FuncionesGenerales",
							"updateTable: err->"
									+ cntxt.getString(R.string.msg_error_no_connection));
				}
			} catch (JSONException jsone) {
				Log.d("FuncionesGenerales", "JSON: err->" + jsone.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Copies the array into a list and binds it to the spinner using the platform's simple spinner
	 * item and dropdown layouts. A null array throws inside the try, so the spinner keeps its old
	 * adapter.
	 */
	public void fillComboWithArray(Spinner spn, String[] arr) {
		try {
			List<String> spinnerArray = new ArrayList<String>();

			for (int i = 0; i < arr.length; i++) {
				spinnerArray.add(arr[i]);
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
					android.R.layout.simple_spinner_item, spinnerArray);
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spn.setAdapter(arrayAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The placeholder text msg_seleccione_cbo is added as item 0, so array item i appears at
	 * spinner position i + 1; isValidSelection recognises this placeholder as "no choice".
	 */
	public void fillComboWithArray(Spinner spn, String[] arr, boolean first) {
		try {
			List<String> spinnerArray = new ArrayList<String>();

			spinnerArray.add(cntxt.getString(R.string.msg_seleccione_cbo));

			for (int i = 0; i < arr.length; i++) {
				spinnerArray.add(arr[i]);
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
					android.R.layout.simple_spinner_item, spinnerArray);
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spn.setAdapter(arrayAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only column 1 of each row becomes a spinner item; column 0 is read but not kept, so spinner
	 * positions follow the cursor's row order and carry no ids. The cursor is not closed here.
	 */
	public void fillCombo(Spinner spn, Cursor cr) {
		try {
			String nombre;
			int id;

			List<String> spinnerArray = new ArrayList<String>();
			if (cr.moveToFirst()) {
				do {
					id = cr.getInt(0);
					nombre = cr.getString(1);
					spinnerArray.add(nombre);
				} while (cr.moveToNext());
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
					android.R.layout.simple_spinner_item, spinnerArray);
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spn.setAdapter(arrayAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the overload above there is no try block, so cursor errors reach the caller; the
	 * fillComboFromTable variants catch them. With first set, row n of the cursor sits at position
	 * n + 1.
	 */
	public void fillCombo(Spinner spn, Cursor cr, boolean first) {
		String nombre;
		int id;

		List<String> spinnerArray = new ArrayList<String>();
		if (first) {
			spinnerArray.add(cntxt.getString(R.string.msg_seleccione_cbo));
		}
		if (cr.moveToFirst()) {
			do {
				id = cr.getInt(0);
				nombre = cr.getString(1);
				spinnerArray.add(nombre);
			} while (cr.moveToNext());
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, spinnerArray);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setAdapter(arrayAdapter);
	}

	/**
	 * Leaves the spinner with exactly one item, the given text, and drops any earlier items.
	 */
	public void resetCombo(Spinner spn, String text) {
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(text);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, spinnerArray);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setAdapter(arrayAdapter);
	}

	/**
	 * Same as fillComboWithArray but the placeholder is added only when first is true.
	 */
	public void fillComboWithList(Spinner spn, String[] arr, boolean first) {
		List<String> spinnerArray = new ArrayList<String>();

		if (first) {
			spinnerArray.add(cntxt.getString(R.string.msg_seleccione_cbo));
		}

		for (int i = 0; i < arr.length; i++) {
			spinnerArray.add(arr[i]);
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, spinnerArray);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setAdapter(arrayAdapter);
	}

	/**
	 * The cursor must have at least four columns, since columns 2 and 3 are read as floats; only
	 * the names in column 1 reach the spinner, in cursor order.
	 */
	public void fillComboUbicaciones(Spinner spn, float lon, float lat,
			Cursor cr) {
		String nombre;

		int id;
		float lon_ref, lat_ref;

		List<String> spinnerArray = new ArrayList<String>();

		if (cr.moveToFirst()) {
			do {
				id = cr.getInt(0);
				nombre = cr.getString(1);
				lon_ref = cr.getFloat(2);
				lat_ref = cr.getFloat(3);
				spinnerArray.add(nombre);
			} while (cr.moveToNext());
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, spinnerArray);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setAdapter(arrayAdapter);
	}

	/**
	 * String.valueOf turns a null element into the text "null" instead of throwing.
	 */
	public void fillCombo(Spinner spn, String[] arr) {
		List<String> spinnerArray = new ArrayList<String>();

		for (int i = 0; i < arr.length; i++) {
			spinnerArray.add(String.valueOf(arr[i]));
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, spinnerArray);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spn.setAdapter(arrayAdapter);
	}

	/**
	 * Per-row working arrays for fillList, indexed by cursor row; they are rebuilt on every call
	 * and remain on the instance afterwards.
	 */
	String[] texto;
	String[] orient;
	int[] ids;
	int[] status;
	String[][] datos;
	/**
	 * Each row is {original row index, distance in metres}, so that after sorting by distance the
	 * index still points back into texto, ids, status and orient.
	 */
	float[][] dists;

	/**
	 * Expects cursor columns id (0), name (1), longitude (2), latitude (3) and status (4). Each
	 * row's distance and bearing from the given GPS point come from Location.distanceTo and
	 * bearingTo. Rows are sorted nearest first, shown in the ListView as "name ( 1,234.5 m | Dir:
	 * NE )", and returned as {id, label, status} in the same order. An empty cursor or an
	 * exception returns null and leaves the list's adapter unchanged.
	 */
	public String[][] fillList(Cursor cr, ListView lst, double lon, double lat) {
		/**
		 * This function will fill the list with the human-readable names of the
		 * locations, sorted by the distance between the GPS point and the
		 * reference points of each cursor row.
		 * **/

		String[][] _separated_data = null;
		try {

			// The symbols fix '.' as the decimal separator and ',' for grouping whatever the
			// device locale; with the pattern "###,###,###.#" a distance of 1234.56 is shown as
			// "1,234.6".
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
					Locale.getDefault());
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			DecimalFormat formatter = new DecimalFormat("###,###,###.#",
					otherSymbols);

			String nombre;

			Location loc1 = new Location("QR");
			Location loc2 = new Location("GPS");

			loc2.setLongitude(lon);
			loc2.setLatitude(lat);

			if (cr.moveToFirst()) {
				texto = new String[cr.getCount()];
				orient = new String[cr.getCount()];
				ids = new int[cr.getCount()];
				status = new int[cr.getCount()];
				datos = new String[cr.getCount()][2];
				dists = new float[cr.getCount()][2];

				int i = 0;
				do {
					texto[i] = cr.getString(1);
					ids[i] = cr.getInt(0);
					status[i] = cr.getInt(4);

					loc1.setLongitude(cr.getDouble(2));
					loc1.setLatitude(cr.getDouble(3));

					// The row index is stored in a float, which holds whole numbers exactly up to
					// 2^24, far above any cursor size here.
					dists[i][0] = i;
					dists[i][1] = loc2.distanceTo(loc1);
					orient[i] = getOrien(loc2.bearingTo(loc1));

					i++;

				} while (cr.moveToNext());

				// Sorts ascending by distance; Arrays.sort on objects is stable, so rows at equal
				// distance keep their cursor order.
				Arrays.sort(dists, new Comparator<float[]>() {
					@Override
					public int compare(final float[] entry1,
							final float[] entry2) {
						final float dist1 = entry1[1];
						final float dist2 = entry2[1];
						if (dist1 > dist2) {
							return 1;
						} else if (dist1 < dist2) {
							return -1;
						} else {
							return 0;
						}
					}
				});

				int order[] = new int[dists.length];
				nombre = "";
				String[] arr_return = new String[dists.length];
				String[][] ret = new String[dists.length][3];

				for (int j = 0; j < dists.length; j++) {
					// Turns the stored float index back into the original row index to read that
					// row's id, name, status and bearing.
					int k = (int) dists[j][0];
					order[j] = ids[k];

					nombre = texto[k] + " ( "
							+ formatter.format(dists[j][1])
							+ " m | Dir: "
							+ orient[k] + " )";

					arr_return[j] = nombre;
					ret[j][0] = String.valueOf(ids[k]);
					ret[j][1] = nombre;
					ret[j][2] = String.valueOf(status[k]);
				}

				ArrayAdapter<String> arr_adapt = new ArrayAdapter<String>(cntxt,
						R.layout.spinner_item, arr_return);

				lst.setAdapter(arr_adapt);

				return ret;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			return _separated_data;
		}

		return _separated_data;
	}

	/**
	 * Appends to the vector without clearing it first; a null array throws inside the try, and the
	 * method then returns false.
	 */
	public boolean arrayToVector(String[] arr, Vector vec) {
		boolean res = true;
		try {
			for (int i = 0; i < arr.length; i++) {
				vec.add(arr[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Joins the elements' toString values with commas, so [1, 2, 3] gives "1,2,3". The vector must
	 * not be empty: the last-character cut would then call substring(0, -1), which throws.
	 */
	public String getStringFromVector(Vector vec) {
		String _ret = "";
		for (int idx = 0; idx < vec.size(); idx++) {
			_ret += vec.elementAt(idx).toString();
			_ret += ",";
		}
		_ret = _ret.substring(0, _ret.length() - 1);
		return _ret;
	}

	/**
	 * Same as the comma version but cuts sep.length() characters at the end, so [a, b] with " | "
	 * gives "a | b"; an empty vector again makes substring throw.
	 */
	public String getStringFromVector(Vector vec, String sep) {
		String _ret = "";
		for (int idx = 0; idx < vec.size(); idx++) {
			_ret += vec.elementAt(idx).toString();
			_ret += sep;
		}
		_ret = _ret.substring(0, _ret.length() - sep.length());
		return _ret;
	}

	/**
	 * Clears the vector, then splits on commas; blank or whitespace-only text leaves it empty.
	 * split drops trailing empty parts, so "a,b," gives [a, b], while "a,,b" gives [a, "", b].
	 */
	public void getVectorFromString(Vector vec, String cadena) {
		vec.clear();
		if (cadena.trim().length() > 0) {
			List<String> items = Arrays.asList(cadena.split(","));
			vec.addAll(items);
		}
	}

	public void getVectorFromString(Vector vec, String cadena, String sep) {
		vec.clear();
		if (cadena.trim().length() > 0) {
			// Pattern.quote makes the separator literal; without it "|" would be read as an empty
			// regex alternation and split between every character.
			List<String> items = Arrays.asList(cadena.split(Pattern.quote(sep)));
			vec.addAll(items);
		}
	}

	// VALIDACIONES
	public boolean validaRango(float val, String msg, float min, float max) {
		boolean _bln_return = true;
		if (!(val >= min && val <= max)) {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Returns the largest integer in the vector plus one, with the maximum starting at 1, so it
	 * yields the next free number: [3, 7, 5] gives 8, an empty vector gives 1, and [0] gives 2. An
	 * element that is not an integer string throws NumberFormatException to the caller.
	 */
	public int getMaxValueOfVector(Vector vec) {
		int _ret = 1;
		Object[] vec_array = vec.toArray();
		
		if (vec.size() > 0) {
			int maxi = 1;
			for (int i = 0; i < vec_array.length; i++) {
				if (Integer.valueOf(vec_array[i].toString()) >= maxi) {
					maxi = Integer.valueOf(vec_array[i].toString());
				}
			}
			_ret = maxi + 1;
		}

		return _ret;
	}
	
	/**
	 * Sum divided by size: [2, 4, 9] gives 5.0. For an empty vector this is the float division
	 * 0/0, so the result is NaN rather than an exception.
	 */
	public float getAvgValueOfVector(Vector vec) {
		float _ret = 0;
		Object[] vec_array = vec.toArray();
		
		if (vec.size() > 0) {
			for (int i = 0; i < vec_array.length; i++) {
				_ret += Float.valueOf(vec_array[i].toString());
			}			
		}

		return _ret / vec.size();
	}
	
	/**
	 * Counts elements strictly above zero; -1 signals that some element did not parse as a float.
	 */
	public int getPositivosFromVector(Vector vec) {
		int cont = 0;
		try {
			for (int i = 0; i < vec.size(); i++) {
				if (Float.valueOf(vec.get(i).toString()) > 0) {
					cont++;
				}
			}
		} catch (Exception ex) {
			cont = -1;
			ex.printStackTrace();
		}
		return cont;
	}

	/**
	 * Counts positions where either vector holds a positive value: [0, 2, 0] with [1, 0, 0] gives
	 * 2. Vectors of different sizes raise an exception inside the try, which yields -1.
	 */
	public int getPositivosFromVectors(Vector vec1, Vector vec2) {
		int cont = 0;
		try {
			if (vec1.size() != vec2.size()) {
				throw (new Exception(
						"Los vectores no tienen la misma medida: ["
								+ String.valueOf(vec1.size()) + " <> "
								+ String.valueOf(vec2.size())));
			}

			for (int i = 0; i < vec1.size(); i++) {
				if (Float.valueOf(vec1.get(i).toString()) > 0
						|| Float.valueOf(vec2.get(i).toString()) > 0) {
					cont++;
				}
			}
		} catch (Exception ex) {
			cont = -1;
			ex.printStackTrace();
		}
		return cont;
	}

	/**
	 * Strict comparison: an element equal to limit is not counted. -1 again marks a parse failure.
	 */
	public int getPositivosFromVector(Vector vec, float limit) {
		int cont = 0;
		try {
			for (int i = 0; i < vec.size(); i++) {
				if (Float.valueOf(vec.get(i).toString()) > limit) {
					cont++;
				}
			}
		} catch (Exception ex) {
			cont = -1;
			ex.printStackTrace();
		}

		return cont;
	}

	/**
	 * Compares parsed floats exactly, so "2" and "2.0" both count for a valor_cuenta of 2.
	 */
	public int getCuentaFromVector(Vector vec, float valor_cuenta) {
		int cont = 0;
		try {
			for (int i = 0; i < vec.size(); i++) {
				if (Float.valueOf(vec.get(i).toString()) == valor_cuenta) {
					cont++;
				}
			}
		} catch (Exception ex) {
			cont = -1;
			ex.printStackTrace();
		}
		return cont;
	}

	/**
	 * Adds every element parsed as a float; -1 is returned when any element fails to parse.
	 */
	public float getSumaFromVector(Vector vec) {
		float suma = 0;
		try {
			for (int i = 0; i < vec.size(); i++) {
				suma += Float.valueOf(vec.get(i).toString());
			}
		} catch (Exception ex) {
			suma = -1;
			ex.printStackTrace();
		}
		return suma;
	}

	/**
	 * Negative elements add nothing, so [3, -2, 4] gives 7; the boolean only distinguishes this
	 * overload.
	 */
	public float getSumaFromVector(Vector vec, boolean romper) {
		float suma = 0;
		try {
			for (int i = 0; i < vec.size(); i++) {
				if (Float.valueOf(vec.get(i).toString()) >= 0) {
					suma += Float.valueOf(vec.get(i).toString());
				} else {
					suma += 0;
				}
			}
		} catch (Exception ex) {
			suma = -1;
			ex.printStackTrace();
		}
		return suma;
	}

	/**
	 * Counts every value against every other value, which takes n² comparisons. Because only a
	 * strictly higher count replaces the current answer, ties go to the value that appears first:
	 * [2, 5, 5, 2] gives 2. An empty vector gives -1, and an element that is not a number throws
	 * to the caller.
	 */
	public float getModaFromVector(Vector vec) {
		int counts = 0;
		float _ret = -1;
		float _max_counts = 0;
		for (int i = 0; i < vec.size(); i++) {
			counts = 0;
			for (int j = 0; j < vec.size(); j++) {
				if (Float.valueOf(vec.get(j).toString()).floatValue() == Float.valueOf(vec
						.get(i).toString()).floatValue()) {
					counts++;
				}
			}

			if (counts > _max_counts) {
				_ret = Float.valueOf(vec.get(i).toString());
				_max_counts = counts;
			}
		}
		return _ret;
	}

	/**
	 * Inclusive limit: val equal to max passes. The boolean only selects this overload, the strict
	 * version being the one below.
	 */
	public boolean validaMax(float val, String msg, float max, boolean incluye) {
		boolean _bln_return = false;
		if (val <= max) {
			_bln_return = true;
		} else {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Strict limit: val equal to max fails and shows msg.
	 */
	public boolean validaMax(float val, String msg, float max) {
		boolean _bln_return = false;
		if (val < max) {
			_bln_return = true;
		} else {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Strict lower limit: val equal to min fails and shows msg.
	 */
	public boolean validaMin(float val, String msg, float min) {
		boolean _bln_return = false;
		if (val > min) {
			_bln_return = true;
		} else {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Inclusive lower limit: val equal to min passes; the boolean only selects this overload.
	 */
	public boolean validaMin(float val, String msg, float min, boolean incluye) {
		boolean _bln_return = false;
		if (val >= min) {
			_bln_return = true;
		} else {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Only the exact empty string fails; text of spaces passes, and a null value throws because
	 * compareTo is called on it.
	 */
	public boolean isNotEmpty(String val, String msg) {
		boolean _bln_return = false;
		if (val.compareTo("") != 0) {
			_bln_return = true;
		} else {
			alert(msg);
			_bln_return = false;
		}
		return _bln_return;
	}

	/**
	 * Each passed view is cast to TextView, so passing any other view type throws
	 * ClassCastException.
	 */
	public void setMsg(String msg, View... txts) {
		for (int x = 0; x < txts.length; x++) {
			TextView txt = (TextView) txts[x];
			txt.setText(msg);
		}
	}

	/**
	 * Fill combo box with values from table.
	 * 
	 * @param helper
	 *            DBHelper object
	 * @param table
	 *            Table for search
	 * @param theCombo
	 *            Spinner to fill
	 */
	public void fillComboFromTable(DBHelper helper, String table,
			Spinner theCombo) {
		try {
			Cursor cr = helper.selectFromTable(table);
			fillCombo(theCombo, cr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fill combo box with values from table.
	 * 
	 * @param helper
	 *            DBHelper object
	 * @param table
	 *            Table for search
	 * @param theCombo
	 *            Spinner to fill
	 * @param includeFirst
	 *            includeFirst Flag to include first item as "Seleccione..."
	 */
	public void fillComboFromTable(DBHelper helper, String table,
			Spinner theCombo, boolean includeFirst) {
		// try-with-resources closes the cursor once fillCombo has copied the names into the
		// adapter's list, so the spinner does not depend on the cursor afterwards.
		try (Cursor cr = helper.selectFromTable(table, true)) {
			fillCombo(theCombo, cr, includeFirst);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fill combo box with values from table.
	 * 
	 * @param helper
	 *            DBHelper object
	 * @param table
	 *            Table for search
	 * @param theCombo
	 *            Spinner to fill
	 * @param where
	 *            Optional where condition
	 */
	public void fillComboFromTable(DBHelper helper, String table,
			Spinner theCombo, String where) {
		try (Cursor cr = helper.selectFromTable(table, where)) {
			fillCombo(theCombo, cr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fill combo box with values from table.
	 * 
	 * @param helper
	 *            DBHelper object
	 * @param table
	 *            Table for search
	 * @param theCombo
	 *            Spinner to fill
	 * @param where
	 *            Optional where condition
	 * @param includeFirst
	 *            includeFirst Flag to include first item as "Seleccione..."
	 */
	public void fillComboFromTable(DBHelper helper, String table,
			Spinner theCombo, String where, boolean includeFirst) {
		try (Cursor cr = helper.selectFromTable(table, where)) {
			fillCombo(theCombo, cr, includeFirst);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks every matching row and keeps column 0 of the last one, so rows with ids 4 and 9 give
	 * 9; no row or an error gives -1.
	 */
	public int checkIfExists(DBHelper helper, String table,
			String fieldNameCrop, String fieldNameCropValue) {
		int id = -1;
		try (Cursor tmp_cr = helper.getIDFechaCampo(table,
				fieldNameCrop, fieldNameCropValue)) {
			if (tmp_cr.moveToFirst()) {
				do {
					id = tmp_cr.getInt(0);
				} while (tmp_cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	/**
	 * Same as checkIfExists with an extra status filter passed to the helper; the last row's
	 * column 0 wins, and -1 means none.
	 */
	public int checkIfExistsOnTable(DBHelper helper, String table,
			String fieldNameCrop, String fieldNameCropValue,
			String statusFilter) {
		int id = -1;
		try (Cursor tmp_cr = helper.getIDFechaCampo(table,
				fieldNameCrop, fieldNameCropValue, statusFilter)) {
			if (tmp_cr.moveToFirst()) {
				do {
					id = tmp_cr.getInt(0);
				} while (tmp_cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	/**
	 * Same last-row rule for detail rows matched by every entry in map; -1 means no match or an
	 * error.
	 */
	public int checkIfExistsDetalle(DBHelper helper, String table,
			Map<String, String> map) {
		int id = -1;
		try {
			Cursor cr = helper.getIDDetalleVerif(table, map);
			if (cr.moveToFirst()) {
				do {
					id = cr.getInt(0);
				} while (cr.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			id = -1;
		}
		return id;
	}

	/**
	 * Passes only when a main record exists (Constants.main_id > 0) and both signature paths in
	 * Constants.MAP_REG are non-blank. Checks run in that order, and only the first missing item
	 * is reported.
	 */
	public boolean hasFullRecords() {
		boolean res = false;
		int rows = Constants.numeroDeRegistros;

		if (Constants.main_id > 0) {
			if (Constants.MAP_REG.get(Constants.firma_2) != null
					&& Constants.MAP_REG.get(Constants.firma_2).trim()
							.compareTo("") != 0) {
				if (Constants.MAP_REG.get(Constants.firma_1) != null
						&& Constants.MAP_REG.get(Constants.firma_1).trim()
								.compareTo("") != 0) {
					res = true;
				} else {
					alert(cntxt.getString(R.string.msg_error_firma_1));
				}
			} else {
				alert(cntxt.getString(R.string.msg_error_firma_2));
			}
		} else {
			alert(cntxt.getString(R.string.msg_error_zero_muestreos));
		}
		return res;
	}

	/**
	 * Decides whether one more detail row may be added under resourceId. For the four known tables
	 * it counts the resource's rows that match the filter value "3" and all its rows; the limit is
	 * 3 by default, 5 for detalles_estimacion_cosecha, and the station count of the case for the
	 * two station-summary tables. Reaching the limit with filtered rows blocks with an alert. An
	 * unknown table is allowed without recording anything.
	 */
	public boolean puedeInsertar(DBHelper helper, String table,
			int resourceId) {

		boolean res = true;
		try {
			int countPendientesActualizar = 0;
			int cantidadRegistros = 0;

			int numMin = 3;

			if (resourceId > 0) {
				switch (table) {
				case "detalles_estimacion_cosecha": {
					countPendientesActualizar = helper
							.getCountDetallesWithMainId(table, "resumen_estacion_cosecha_id",
									String.valueOf(resourceId), "3");
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "resumen_estacion_cosecha_id",
							String.valueOf(resourceId), null);
					numMin = 5;
					break;
				}

				case "seleccion_terreno_ciclo": {
					countPendientesActualizar = helper
							.getCountDetallesWithMainId(table, "seleccion_terreno_id",
									String.valueOf(resourceId), "3");
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "seleccion_terreno_id",
							String.valueOf(resourceId), null);
					break;
				}

				case "resumen_estacion_cosecha": {
					countPendientesActualizar = helper
							.getCountDetallesWithMainId(table, "estimacion_cosecha_id",
									String.valueOf(resourceId), "3");
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "estimacion_cosecha_id",
							String.valueOf(resourceId), null);
					// The station limit is looked up for the case in Constants.ubicacion_id, not
					// for resourceId: a case whose tipo_siembra_id is 2 gets 30, any other gets
					// 10.
					numMin = getNumEstacionesPorCaso(helper,
							String.valueOf(Constants.ubicacion_id));
					break;
				}

				case "resumen_estacion": {
					countPendientesActualizar = helper
							.getCountDetallesWithMainId(table, "evaluacion_tecnica_id",
									String.valueOf(resourceId), "3");
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "evaluacion_tecnica_id",
							String.valueOf(resourceId), null);
					numMin = getNumEstacionesPorCaso(helper,
							String.valueOf(Constants.ubicacion_id));
					break;
				}
				default:
					return res;
				}

				// SET LIMIT TO 10 if not
				if (numMin < 0) {
					numMin = 10;
				}

				// A negative total, meaning the count failed, resets both counts to 0 so a failed
				// count never blocks insertion.
				if (cantidadRegistros < 0) {
					cantidadRegistros = countPendientesActualizar = 0;
				}
				// The total is published in Constants.MAP_TABLA_CUENTA for other code to read,
				// even when insertion is then blocked.
				Constants.MAP_TABLA_CUENTA.put(table, cantidadRegistros);
				if (countPendientesActualizar >= numMin) {
					res = false;
					alert(cntxt.getString(R.string.msg_error_completo,
							String.valueOf(numMin)));
				}
			} else {
				// With no header record yet, the table's count is recorded as 0 and insertion is
				// allowed.
				Constants.MAP_TABLA_CUENTA.put(table, 0);
			}
		} catch (Exception ex) {
			res = false;
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Delegates with alerts switched on.
	 */
	public boolean hasFullRecords(DBHelper helper, String table, int resourceId) {
		return hasFullRecords(helper, table, resourceId, true);
	}

	/**
	 * Checks that enough rows matching the filter value "3" exist under resourceId. For
	 * "seleccion_terreno_ciclo" any positive count passes; for the two station-summary tables the
	 * count must equal the case's station limit exactly, so with a limit of 10, 9 rows fail with a
	 * "not enough" alert and 10 rows pass. Any other table counts as zero rows.
	 */
	public boolean hasFullRecords(DBHelper helper, String table, int resourceId, boolean showAlert) {

		boolean res = true;

		if (resourceId > 0) {
			try {
				int cantidadRegistros;
				int numMin = -1;
				boolean islimited = true;
				switch (table) {
				case "seleccion_terreno_ciclo": {
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "seleccion_terreno_id",
							String.valueOf(resourceId), "3");
					islimited = false;
					numMin = 3;
					break;
				}

				case "resumen_estacion": {
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "evaluacion_tecnica_id",
							String.valueOf(resourceId), "3");
					numMin = getNumEstacionesPorCaso(helper,
							String.valueOf(Constants.ubicacion_id));
					break;
				}
				case "resumen_estacion_cosecha": {
					cantidadRegistros = helper.getCountDetallesWithMainId(
							table, "estimacion_cosecha_id",
							String.valueOf(resourceId), "3");
					numMin = getNumEstacionesPorCaso(helper,
							String.valueOf(Constants.ubicacion_id));
					break;
				}
				default:
					cantidadRegistros = -1;
					break;
				}

				// SET LIMIT TO 10 if not
				if (numMin < 0) {
					numMin = 10;
				}

				if (cantidadRegistros < 0) {
					cantidadRegistros = 0;
				}
				// The count is stored before the decision, so screens reading MAP_TABLA_CUENTA see
				// it whether or not the check passes.
				Constants.MAP_TABLA_CUENTA.put(table, cantidadRegistros);

				if (cantidadRegistros == 0) {
					if (showAlert) {
						alert(cntxt.getString(R.string.msg_error_zero_muestreos));
					}
					return false;
				} else if (cantidadRegistros > 0 && !islimited) {
					return true;
				} else if (islimited && cantidadRegistros == numMin) {
					return true;
				} else {
					if (showAlert) {
						alert(cntxt.getString(R.string.msg_error_not_enough,
								String.valueOf(numMin)));
					}
					res = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
		} else {
			// No header yet means no detail row captured.
			if (showAlert) {
				alert(cntxt.getString(R.string.msg_error_zero_muestreos));
			}
			res = false;
		}
		return res;
	}

	/**
	 * Clears the map, then adds one empty-string entry per column, taking each name from the
	 * "name" column of helper.getColumns. Returns true only when at least one column was found;
	 * because clearing happens first, a failed query leaves the map empty.
	 */
	public boolean initializeMapFromTable(String table,
			Map<String, String> _map2) {
		boolean res = false;
		DBHelper helper = new DBHelper(cntxt, "db_SICESE",
				null, 59);
		_map2.clear();

		try (Cursor cr = helper.getColumns(table)) {
			if (cr.moveToFirst()) {
				do {
					_map2.put(
							cr.getString(cr.getColumnIndex("name")),
							"");
				} while (cr.moveToNext());
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the device id only when it has at least 15 characters; shorter ids give null. Any
	 * exception, such as a missing permission or a null id, shows a no-IMEI toast and also gives
	 * null; puedeEjecutar relies on that null.
	 */
	public String getIMEI() {
		String IMEI = null;
		try {
			TelephonyManager tm = (TelephonyManager) cntxt
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm.getDeviceId().length() >= 15) {
				IMEI = tm.getDeviceId();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			alert("Este dispositivo no cuenta con un IMEI");
		}
		return IMEI;
	}

	/**
	 * Wraps mensaje in a page whose head holds the DataTables setup from getAllTableHeaders(true)
	 * plus a viewport tag and the Bootstrap stylesheet; relative links resolve against the asset
	 * folder set by setHTMLValue.
	 */
	public String getHTMLBodyFromString(String mensaje) {
		String _html = null;
		try {
			_html = "<!DOCTYPE HTML>";
			_html += "<html>";
			_html += "<head>";
			_html += getAllTableHeaders(true);
			_html += "<meta name=\"viewport\" content=\"width=device-width\">"
					+ "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
			_html += "<body>";
			_html += mensaje;
			_html += "</body>";
			_html += "</html>";
		} catch (Exception _ex) {
			_ex.printStackTrace();
			_html = null;
		}
		return _html;
	}

	/**
	 * Resets the web view to an empty page.
	 * */
	public void resetWebView(WebView wbView) {
		String _html = "";
		// An empty body turns the page into the shared header and styles with nothing to show,
		// which replaces whatever the WebView held.
		_html = getHTMLBodyFromString(_html);

		setHTMLValue(wbView, _html);
	}

	/**
	 * Renders every column of every row as a table with id main_table, which the DataTables script
	 * from getAllTableHeaders paginates. Headers are upper-cased with underscores turned into
	 * spaces, so "fecha_alta" becomes "FECHA ALTA"; a null cell prints as "null", and values are
	 * inserted as raw HTML. An empty cursor gives the localised "no records" text instead.
	 */
	public String getHTMLFromCursor(Cursor cr) {
		String _html = "";
		_html = "<!DOCTYPE HTML>";
		_html += "<html>";
		_html += "<head>";
		_html += getAllTableHeaders(true);
		_html += "<meta name=\"viewport\" content=\"width=device-width\">"
				+ "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
		_html += "<body>";
		if (cr.moveToFirst()) {
			_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
			_html += "<thead class='thead-inverse'>";

			_html += "<tr>";
			String[] columnas = cr.getColumnNames();
			for (int i = 0; i < columnas.length; i++) {
				_html += "<th>"
						+ columnas[i].toUpperCase().replace("_", " ")
						+ "</th>";
			}
			_html += "</tr>";

			_html += "<tbody>";
			do {
				_html += "<tr>";

				for (int i = 0; i < columnas.length; i++) {
					_html += "<td>" + cr.getString(i) + "</td>";
				}
				_html += "</tr>";
			} while (cr.moveToNext());
			_html += "</tbody>";
			_html += "</table>";

		} else {
			_html += "<center> " + cntxt.getString(R.string.msg_no_records)
					+ " </center>";
		}

		_html += "</body>";
		_html += "</html>";

		return _html;
	}

	/**
	 * btn_ver is raw head content, normally script functions the table's buttons call. The id
	 * column is hidden unless parent_id_field is empty.
	 */
	public String getHTMLTableFromCursor(Cursor cr, String btn_ver,
			String parent_id_field) {
		String _html = "";
		_html = "<!DOCTYPE HTML>";
		_html += "<html>";
		_html += "<head>";
		_html += getAllTableHeaders(true);

		_html += btn_ver;
		_html += "</head>";

		_html += "<body>";
		if (cr.moveToFirst()) {
			_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
			_html += "<thead class='thead-inverse'>";

			_html += "<tr>";
			String[] columnas = cr.getColumnNames();
			for (int i = 0; i < columnas.length; i++) {
				if (columnas[i].toLowerCase().compareTo("id") != 0
						|| parent_id_field.compareTo("") == 0) {
					_html += "<th>"
							+ columnas[i].toUpperCase().replace("_", " ")
							+ "</th>";
				}
			}
			_html += "</tr>";
			_html += "</thead>";

			_html += "<tbody>";
			do {
				_html += "<tr >";

				for (int i = 0; i < columnas.length; i++) {
					if (columnas[i].toLowerCase().compareTo("id") != 0
							|| parent_id_field.compareTo("") == 0) {
						String custom_style = "";

						// Status cells get a CSS class built from their value, so "Por enviar"
						// becomes c_por_enviar, which the style block in getAllTableHeadersNoZoom
						// colours.
						if (columnas[i].toLowerCase().compareTo("status") == 0) {
							custom_style = "c_"
									+ cr.getString(i).replace(" ", "_")
											.toLowerCase();
						}
						_html += "<td class='" + custom_style + "'>"
								+ cr.getString(i) + "</td>";

					}
				}
				_html += "</tr>";
			} while (cr.moveToNext());
			_html += "</tbody>";
			_html += "</table>";

		} else {
			_html += "<center> " + cntxt.getString(R.string.msg_no_records)
					+ " </center>";
		}

		_html += "</body>";
		_html += "</html>";

		return _html;
	}

	/**
	 * Produces an HTML fragment with no html, head or body tags, meant to be embedded in a larger
	 * page such as getHTMLVALRPT's report. It has no main_table id, so the DataTables script does
	 * not pick it up.
	 */
	public String getHTMLTableFromCursor(Cursor cr, String html_prefix,
			boolean local) {
		String _html = "";
		_html += html_prefix;
		if (cr.moveToFirst()) {
			_html += "<table class='table table-striped table-sm table-bordered' width = '100%'>";

			_html += "<tr>";
			String[] columnas = cr.getColumnNames();
			for (int i = 0; i < columnas.length; i++) {
				_html += "<th>" + columnas[i].toUpperCase().replace("_", " ")
						+ "</th>";
			}
			_html += "</tr>";

			_html += "<tbody>";

			// Rows are numbered from 1 and odd rows get class "non", even rows "par": rows 1 and 3
			// are "non", rows 2 and 4 "par".
			int row_number = 1; // to set style
			do {
				String row_class = "non";
				if (row_number % 2 == 0) {
					row_class = "par";
				}
				_html += "<tr class='" + row_class + "'>";

				for (int i = 0; i < columnas.length; i++) {
					_html += "<td>" + cr.getString(i) + "</td>";
				}
				_html += "</tr>";
				row_number++;
			} while (cr.moveToNext());
			_html += "</tbody>";
			_html += "</table>";

		} else {
			_html += "<center> " + cntxt.getString(R.string.msg_no_records)
					+ " </center>";
		}

		return _html;
	}

	/**
	 * The two script functions forward to the "Android" object that setHTMLValue registers on the
	 * WebView, so a button click in the page calls back into Java. id and table_id columns are
	 * hidden, cells use getStringValueFromCursor for type-aware text, and scaling is switched off
	 * through the no-zoom header.
	 */
	public String getGridHTMLFromCursor(Cursor cr, String table_name) {
		String btn_ver = "<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
		btn_ver += "<script>function eliminar(ind, tbl){Android.eliminar(ind, tbl);}</script>";
		String _html = "";
		_html = "<!DOCTYPE HTML>";
		_html += "<html>";
		_html += "<head>";
		_html += getAllTableHeadersNoZoom(true, true);

		_html += btn_ver;
		_html += "</head>";
		_html += "<body>";
		if (cr.moveToFirst()) {
			_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
			_html += "<thead class='thead-inverse'>";

			_html += "<tr>";
			String[] columnas = cr.getColumnNames();
			for (int i = 0; i < columnas.length; i++) {
				if (columnas[i].toLowerCase().compareTo("id") != 0
						&& columnas[i].toLowerCase().compareTo("table_id") != 0) {
					_html += "<th><div class\"rotate\">"
							+ columnas[i].toUpperCase().replace("_", " ")
							+ "</div></th>";
				}
			}
			_html += "<th></th>";

			_html += "</tr>";
			_html += "</thead>";

			_html += "<tbody>";
			do {
				_html += "<tr >";

				for (int i = 0; i < columnas.length; i++) {
					if (columnas[i].toLowerCase().compareTo("id") != 0
							&& columnas[i].toLowerCase().compareTo("table_id") != 0) {
						String custom_style = "";

						if (columnas[i].toLowerCase().compareTo("status") == 0) {
							custom_style = "c_"
									+ cr.getString(i).replace(" ", "_")
											.toLowerCase();
						}
						_html += "<td class='" + custom_style + "'>"
								+ getStringValueFromCursor(cr, i) + "</td>";
					}
				}
				_html += "<th>";
				// getColumnIndex returns -1 when the cursor has no id column; such rows get an
				// empty action cell instead of a button.
				if (cr.getColumnIndex("id") >= 0) {
					_html += "<div class=\"btn-group\">";
					// The button calls ver(id, 'table'), so the Java side learns both which record
					// and which table was chosen.
					_html += "<button type=\"button\" onclick=\"ver("
							+ String.valueOf(cr.getInt(cr
									.getColumnIndex("id")))
							+ ", '"
							+ table_name
							+ "');\" class='btn btn-sm btn-info'><b>&#x2263;</b></button>";
					_html += "</div>";

				}
				_html += "</th>";

				_html += "</tr>";
			} while (cr.moveToNext());
			_html += "</tbody>";
			_html += "</table>";

		} else {
			_html += "<center> " + cntxt.getString(R.string.msg_no_records)
					+ " </center>";
		}

		_html += "</body>";
		_html += "</html>";

		return _html;
	}

	/**
	 * Like getGridHTMLFromCursor, but action_name picks the script function each row's button
	 * calls, and four bridge functions are predefined: ver, ver2, ver_ubic and ver_descarte. The
	 * button always passes (id, 'table'); functions declared with fewer parameters simply ignore
	 * the extra argument in JavaScript.
	 */
	public String getHTMLTableFromCursor(Cursor cr, String btn_ver,
			String parent_id_field, String action_name, String table_name) {
		String btn_ver2 = "<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
		btn_ver2 += "<script>function ver2(ind){Android.ver2(ind);}</script>";
		btn_ver2 += "<script>function ver_ubic(ind, tbl, tbl_id){Android.ver_ubic(ind, tbl, tbl_id);}</script>";
		btn_ver2 += "<script>function ver_descarte(ind){Android.ver_descarte(ind);}</script>";
		String _html = "";
		_html = "<!DOCTYPE HTML>";
		_html += "<html>";
		_html += "<head>";
		_html += getAllTableHeaders(true);

		_html += btn_ver;

		_html += btn_ver2;

		_html += "</head>";
		_html += "<body>";
		if (cr.moveToFirst()) {
			_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
			_html += "<thead class='thead-inverse'>";

			_html += "<tr>";
			String[] columnas = cr.getColumnNames();
			for (int i = 0; i < columnas.length; i++) {
				if (columnas[i].toLowerCase().compareTo("id") != 0
						&& columnas[i].toLowerCase().compareTo("table_id") != 0) {
					_html += "<th>"
							+ columnas[i].toUpperCase().replace("_", " ")
							+ "</th>";
				}
			}
			_html += "<th></th>";

			_html += "</tr>";
			_html += "</thead>";

			_html += "<tbody>";
			do {
				_html += "<tr >";

				for (int i = 0; i < columnas.length; i++) {
					if (columnas[i].toLowerCase().compareTo("id") != 0
							&& columnas[i].toLowerCase().compareTo("table_id") != 0) {
						String custom_style = "";

						if (columnas[i].toLowerCase().compareTo("status") == 0) {
							custom_style = "c_"
									+ cr.getString(i).replace(" ", "_")
											.toLowerCase();
						}
						_html += "<td class='" + custom_style + "'>"
								+ getStringValueFromCursor(cr, i) + "</td>";
					}
				}
				_html += "<th>";
				if (cr.getColumnIndex("id") >= 0) {
					_html += "<button type=\"button\" onclick=\"" + action_name
							+ "("
							+ String.valueOf(cr.getInt(cr
									.getColumnIndex("id"))) + ", '"
							+ table_name + "');\" class='btn btn-info'>"
							+ "&nbsp;...&nbsp;" + "</button>";
				}
				_html += "</th>";

				_html += "</tr>";
			} while (cr.moveToNext());
			_html += "</tbody>";
			_html += "</table>";

		} else {
			_html += "<center> " + cntxt.getString(R.string.msg_no_records)
					+ " </center>";
		}

		_html += "</body>";
		_html += "</html>";

		return _html;
	}

	/**
	 * The zoomable variant; pages built with it let the user pinch-zoom.
	 */
	public String getAllTableHeaders(boolean paginate) {
		return getAllTableHeadersNoZoom(paginate, false);

	}

	/**
	 * Builds head content shared by all the table pages: a viewport tag (no_zoom fixes the scale
	 * at 1 and turns user scaling off), the Bootstrap and DataTables stylesheets, an inline style
	 * block and the DataTables initialisation for #main_table. Resource colours are masked with
	 * 0x00ffffff to drop alpha, so 0xFF3F51B5 becomes "3f51b5" in the CSS.
	 */
	public String getAllTableHeadersNoZoom(boolean paginate, boolean no_zoom) {
		String _html = "";

		if (no_zoom) {
			_html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1"
					+ ", maximum-scale=1, user-scalable=no ";
		} else {
			_html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1"
					+ ", user-scalable=yes ";
		}

		_html += " \">"
				+ "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />"
				+ "<link href=\"datatables.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
		// The c_enviado, c_eliminado, c_pendiente and c_por_enviar rules pair with the status
		// classes the table builders derive from a row's status text.
		_html += "<style type='text/css'>*{text-align:center !important; color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(R.color.secondary_text) & 0x00ffffff) + " !important;}table thead tr th{font: bold 15px tahoma; text-transform:capitalize; background-color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(
						R.color.tab_active_background) & 0x00ffffff)
				+ "; color: white;}td.c_enviado{background-color:rgba(0,200,0,.4);font-weight:bold; color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(
						R.color.tab_active_background) & 0x00ffffff)
				+ " !important;}"
				+ "td.c_eliminado{background-color:rgba(255,0,0,.4);font-weight:bold; color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(
						R.color.tab_active_background) & 0x00ffffff)
				+ " !important;}"
				+ "td.c_pendiente{background-color:rgba(20,169,255,.4);font-weight:bold; color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(
						R.color.tab_active_background) & 0x00ffffff)
				+ " !important;}"
				+ "td.c_por_enviar{background-color:rgba(218,228,68, .4);color: #"
				+ Integer.toHexString(cntxt.getResources().getColor(
						R.color.tab_active_background) & 0x00ffffff)
				+ " !important;font-weight:bold;}"
				+ ".rotate90 {    -webkit-transform: rotate(90deg);    -moz-transform: rotate(90deg);    -o-transform: rotate(90deg);    -ms-transform: rotate(90deg);    transform: rotate(90deg);}"
				+ "th.rotate {height: 150px;padding: 0px;/*width: 20px !important;*/font-weight: normal;}"
				+ ".rotate {             filter:  progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083);  /* IE6,IE7 */"
				+ "         -ms-filter: \"progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083)\"; /* IE8 */"
				+ "     -moz-transform: rotate(-90.0deg);  /* FF3.5+ */"
				+ "      -ms-transform: rotate(-90.0deg);  /* IE9+ */"
				+ "       -o-transform: rotate(-90.0deg);  /* Opera 10.5 */"
				+ "  -webkit-transform: rotate(-90.0deg);  /* Safari 3.1+, Chrome */"
				+ "          transform: rotate(-90.0deg);  /* Standard */}</style>";

		_html += "";
		_html += "<script type=\"text/javascript\" src=\"datatables.min.js\"></script>";
		// Searching, sorting and page-length changes are turned off, so rows stay in the cursor's
		// order.
		_html += "<script type=\"text/javascript\">" + "$(document).ready(function() {"
				+ "$('#main_table').DataTable({" + "\"bFilter\": false," + "\"bSort\": false,";

		// With paging on, the page length is Constants.numeroDeLineas as last set by
		// setNumeroDeLineas; with paging off the info line is hidden too.
		if (paginate) {
			_html += "\"bPaginate\": true," + "\"pageLength\": "
					+ Constants.numeroDeLineas + ",\n";
		} else {
			_html += "\"bPaginate\": false,\n";
			_html += "\"bInfo\": false,\n";
		}
		// The localised texts are placed inside JavaScript string literals without escaping, so
		// these resources must not contain double quotes or line breaks.
		_html += "\"bLengthChange\": false,"
				+ "\"language\": {"
				+ "            \"lengthMenu\": \""
				+ cntxt.getString(R.string.dt_length_menu)
				+ "\","
				+ "            \"zeroRecords\": \""
				+ cntxt.getString(R.string.dt_zero_records)
				+ "\","
				+ "            \"info\": \""
				+ cntxt.getString(R.string.dt_info)
				+ "\","
				+ "            \"sInfo\": \""
				+ cntxt.getString(R.string.dt_s_info)
				+ "\","
				+ "            \"infoFiltered\": \""
				+ cntxt.getString(R.string.dt_info_filtered)
				+ "\","
				+ "           \"infoEmpty\": \""
				+ cntxt.getString(R.string.dt_info_empty)
				+ "\","
				+ "            \"paginate\": {"
				+ "            \"next\": \""
				+ cntxt.getString(R.string.dt_next)
				+ "\","
				+ "            \"previous\": \""
				+ cntxt.getString(R.string.dt_previous)
				+ "\","
				+ "            \"first\": \""
				+ cntxt.getString(R.string.dt_first)
				+ "\","
				+ "            \"last\": \""
				+ cntxt.getString(R.string.dt_last)
				+ "\""
				+ "            }" + "        }" + "});" + "});" + "</script>";

		return _html;
	}

	/**
	 * Reads the secure setting "mock_location"; any value other than "0" counts as on, and a
	 * missing setting counts as off.
	 */
	public static boolean isMockLocationOn(Context context) {
		String s = Settings.Secure.getString(context.getContentResolver(),
				"mock_location");
		return s != null && !s.equals("0");
	}

	/**
	 * Gate run before work starts: a device without a usable IMEI gets msg_actualizado and false;
	 * then an active mock-location setting gets its own message and false.
	 */
	public boolean puedeEjecutar(Context context) {
		String imei = getIMEI();
		if (imei == null) {
			this.alert(context.getString(R.string.msg_actualizado));
			return false;
		} else {
			if (isMockLocationOn(context)) {
				this.alert(context.getString(R.string.msg_error_mock_gps));

				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Loads _html into the WebView with a fixed setup. It first shows about:blank to drop the
	 * previous page, installs plain clients so links stay inside the view, enables JavaScript, and
	 * registers WebAppInterface under the name "Android" that the generated ver and eliminar
	 * scripts call.
	 */
	@SuppressLint("JavascriptInterface")
	public void setHTMLValue(WebView webview, String _html) {
		try {
			// clear previous view
			webview.loadUrl("about:blank");
			webview.setWebViewClient(new WebViewClient());
			webview.setWebChromeClient(new WebChromeClient());
			// Software rendering is requested only from API 11 on, where setLayerType exists.
			if (getAPIVersion() >= 11) {
				webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webview.getSettings().setJavaScriptEnabled(true);
			webview.addJavascriptInterface(new WebAppInterface(cntxt, webview),
					"Android");

			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
			webview.setBackgroundColor(cntxt.getResources().getColor(
                    android.R.color.transparent));
			webview.setVerticalScrollBarEnabled(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);

			// The asset base URL lets relative links such as bootstrap.min.css and
			// datatables.min.js load from the app's assets folder.
			webview.loadDataWithBaseURL("file:///android_asset/", _html,
					"text/html", "utf-8", null);
			// Force redraw.
			webview.refreshDrawableState();
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Parses both "yyyy-MM-dd" strings by splitting on '-' and setting a Calendar, with the month
	 * minus 1 because Calendar months start at 0. Passes when neither date is after now and the
	 * first is not after the second. The Calendar keeps the current time of day, so today's date
	 * equals hoy exactly and passes. Calendar is lenient here, so month 13 rolls into the next
	 * year; malformed text gives false.
	 */
	public boolean validaFecha(String fecha1, String fecha2) {
		boolean res = true;

		Calendar c = Calendar.getInstance();
		Date hoy = c.getTime();
		Date dateFecha1;
		Date dateFecha2;

		try {
			String[] arr_fecha1 = fecha1.split("-");
			c.set(Integer.valueOf(arr_fecha1[0]),
					Integer.valueOf(arr_fecha1[1]) - 1,
					Integer.valueOf(arr_fecha1[2]));
			dateFecha1 = c.getTime();

			String[] arr_fecha2 = fecha2.split("-");
			c.set(Integer.valueOf(arr_fecha2[0]),
					Integer.valueOf(arr_fecha2[1]) - 1,
					Integer.valueOf(arr_fecha2[2]));
			dateFecha2 = c.getTime();

			if (dateFecha1.getTime() > hoy.getTime()) {
				res = false;
			} else if (dateFecha2.getTime() > hoy.getTime()) {
				res = false;
			} else if (dateFecha1.getTime() > dateFecha2.getTime()) {
				res = false;
			}
		} catch (Exception _ex) {
			res = false;
			_ex.printStackTrace();
		}

		return res;
	}

	/**
	 * date1 <= date2, true if date1 < date2 or date1 = date2
	 * */
	public boolean validaFechaMenor(String fecha1, String fecha2) {
		boolean res = true;

		Calendar c = Calendar.getInstance();
		Date hoy = c.getTime();
		Date dateFecha1;
		Date dateFecha2;

		try {
			String[] arr_fecha1 = fecha1.split("-");
			c.set(Integer.valueOf(arr_fecha1[0]),
					Integer.valueOf(arr_fecha1[1]) - 1,
					Integer.valueOf(arr_fecha1[2]));
			dateFecha1 = c.getTime();

			String[] arr_fecha2 = fecha2.split("-");
			c.set(Integer.valueOf(arr_fecha2[0]),
					Integer.valueOf(arr_fecha2[1]) - 1,
					Integer.valueOf(arr_fecha2[2]));
			dateFecha2 = c.getTime();

			if (dateFecha1.getTime() <= dateFecha2.getTime()) {
				res = true;
			} else {
				res = false;
			}
		} catch (Exception _ex) {
			res = false;
			_ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Parses the string form of the SDK level.
	 */
	public int getAPIVersion() {
		return Integer.valueOf(Build.VERSION.SDK);
	}

	public int getWidth() {
		WindowManager wm = (WindowManager) cntxt
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Width in pixels from Display.getWidth; a failure here is not caught, so it reaches
		// setValorReferencia's caller.
		return display.getWidth();
	}

	public int getHeight() {
		try {
			WindowManager wm = (WindowManager) cntxt
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			return display.getHeight();
		} catch (Exception ex) {
			ex.printStackTrace();
			// -1 tells setNumeroDeLineas to leave the row count unchanged.
			return -1;
		}
	}

	/**
	 * Builds the About dialog from the about layout: a fixed server label, the description and the
	 * credits, the credits formatted with the app name and the installed versionName.
	 */
	protected void showAbout(Context _cntxt) {
		try {
			LayoutInflater li = (LayoutInflater) _cntxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.about, null, false);
			TextView textView = (TextView) view.findViewById(R.id.about_credits);
			final int textColor = textView.getTextColors().getDefaultColor();
			textView.setTextColor(textColor);
			textView = (TextView) view.findViewById(R.id.pointing_server);
			String lbl_suport = "server.example/app";
			textView.setText(lbl_suport);
			textView.setTextColor(Color.GRAY);
			String versionName = _cntxt.getPackageManager().getPackageInfo(
					_cntxt.getPackageName(), 0).versionName;
			AlertDialog.Builder _adb = new AlertDialog.Builder(_cntxt);
			_adb.setIcon(R.mipmap.ic_launcher);
			_adb.setTitle(R.string.app_name);
			textView = (TextView) view.findViewById(R.id.about_text);
			textView.setText(_cntxt.getString(R.string.app_descrip,
					_cntxt.getString(R.string.app_name)));
			textView = (TextView) view.findViewById(R.id.about_credits);
			textView.setText(_cntxt.getString(R.string.app_credits,
					_cntxt.getString(R.string.app_name), versionName));
			_adb.setView(view);
			_adb.create();
			_adb.show();
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Opens a dialog with a DrawingView for a signature. Clear wipes the drawing. Save writes it
	 * to a file named after ahora() with spaces turned to underscores, stores the returned path in
	 * _map under indx, re-renders the report for Constants.main_id into wv and closes the dialog;
	 * a null path shows a save error and keeps the dialog open.
	 */
	protected void getSignature(final Context cntxt,
			final Map<String, String> _map, final String indx, final WebView wv) {
		try {
			LayoutInflater li = (LayoutInflater) cntxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.firma, null, false);
			AlertDialog.Builder _adb = new AlertDialog.Builder(cntxt);
			_adb.setIcon(R.mipmap.ic_launcher);
			_adb.setTitle(R.string.app_name);

			final DrawingView DV = (DrawingView) view
					.findViewById(R.id.drawingView);
			Button btn_clear = (Button) view.findViewById(R.id.btnClear);
			Button btn_firma = (Button) view
					.findViewById(R.id.btnGuardarFirma);

			_adb.setView(view);
			final AlertDialog _dial = _adb.create();
			_dial.show();

			View.OnClickListener cleanAction = new View.OnClickListener() {
				DrawingView _dv = null;

				@Override
				public void onClick(View v) {
					_dv.clearDrawing();
				}

				// init returns the listener itself so the DrawingView can be handed in and the
				// listener assigned in one expression.
				private View.OnClickListener init(DrawingView dv) {
					_dv = dv;
					return this;
				}
			}.init(DV);

			btn_clear.setOnClickListener(cleanAction);

			View.OnClickListener saveFirmaAction = new View.OnClickListener() {
				DrawingView _dv = null;

				@Override
				public void onClick(View v) {
					// The returned path is what getHTMLVALRPT and getTextRpt later put in an img
					// tag when it is stored under a signature key.
					String path = _dv.saveDrawing(ahora().replace(" ", "_"));
					if (path != null) {
						_map.put(indx, path);
						setHTMLValue(wv,
								getHTMLVALRPT(String.valueOf(Constants.main_id)));
						_dial.dismiss();
					} else {
						alert(cntxt
								.getString(R.string.msg_error_guardar_archivo));
					}
				}

				private View.OnClickListener init(DrawingView dv, WebView wv) {
					_dv = dv;
					return this;
				}
			}.init(DV, wv);
			btn_firma.setOnClickListener(saveFirmaAction);

		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Dialog showing one record as a vertical table: the non-paginated header from
	 * getAllTableHeaders(false) plus getHTMLFromRow's output, rendered through setHTMLValue.
	 */
	protected void viewDetail(Context cntxt, String tableName,
			String id) {
		try {
			LayoutInflater li = (LayoutInflater) cntxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.detalle, null, false);
			AlertDialog.Builder _adb = new AlertDialog.Builder(cntxt);
			_adb.setIcon(R.mipmap.ic_launcher);
			_adb.setTitle(R.string.app_name);

			String _html = getAllTableHeaders(false);
			_html += getHTMLFromRow(tableName, id);

			WebView wv = (WebView) view.findViewById(R.id.wbv_detail);
			setHTMLValue(wv, _html);

			_adb.setView(view);
			_adb.create();
			_adb.show();
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Same dialog as viewDetail, with tableId passed through to the three-argument row query.
	 */
	protected void viewDetail_ubic(Context cntxt, String tableName,
			String id, String tableId) {
		try {
			LayoutInflater li = (LayoutInflater) cntxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.detalle, null, false);
			AlertDialog.Builder _adb = new AlertDialog.Builder(cntxt);
			_adb.setIcon(R.mipmap.ic_launcher);
			_adb.setTitle(R.string.app_name);

			String _html = getAllTableHeaders(false);
			_html += getHTMLFromRow(tableName, id, tableId);

			WebView wv = (WebView) view.findViewById(R.id.wbv_detail);
			setHTMLValue(wv, _html);

			_adb.setView(view);
			_adb.create();
			_adb.show();
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * -1 on exception; otherwise whatever helper.insertar returns.
	 */
	public long insertFromMap(DBHelper helper, String table,
			Map<String, String> mapValues) {
		long id = -1;
		try {
			id = helper.insertar(table, mapValues);
		} catch (Exception _ex) {
			id = -1;
			_ex.printStackTrace();
		}
		return id;
	}

	/**
	 * Prints the WebView's current page through the system print service under the job name "<app
	 * name> Document" with default attributes.
	 */
	public void createWebPrintJob(Context cntxt, WebView webView) {

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) cntxt
				.getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView
				.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		String jobName = cntxt.getString(R.string.app_name) + " Document";
		printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
	}

	/**
	 * Runs SELECT * with "id = caso_id AND where", so where must be a non-empty SQL condition. All
	 * rows write into the same inner map under key 0, so the result has at most one entry, holding
	 * the last row's value for each column.
	 */
	public Map<Integer, Map<String, String>> getMapFromTable(
			DBHelper helper, String table, String caso_id, String where) {
		Map<String, String> map = new HashMap<String, String>();
		Map<Integer, Map<String, String>> mapRet = new HashMap<Integer, Map<String, String>>();
		try (Cursor cr = helper
				.getCursorFromQuery(
						"SELECT * FROM " + table + " WHERE id = " + caso_id
								+ " AND " + where)) {
			if (cr.moveToFirst()) {
				String[] columnas = cr.getColumnNames();
				do {
					for (String colName : columnas) {
						map.put(colName,
								getStringValueFromCursor(cr,
										cr.getColumnIndex(colName)));
					}
					mapRet.put(0, map);
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mapRet;
	}

	/**
	 * Chooses the getter from the cell's SQLite type. Integers come through getLong. Reals come
	 * through getFloat, so digits beyond about seven significant places are lost. A blob gives the
	 * byte array's identity text rather than its contents, and a NULL cell goes to the default
	 * branch and becomes the text "null".
	 */
	public String getStringValueFromCursor(Cursor cr, int index) {
		String _ret = "";
		switch (cr.getType(index)) {
		case Cursor.FIELD_TYPE_INTEGER:
			_ret = cr.getLong(index) + "";
			break;
		case Cursor.FIELD_TYPE_BLOB:
			_ret = cr.getBlob(index) + "";
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			_ret = String.valueOf(cr.getFloat(index));
			break;
		default:
			_ret = cr.getString(index) + "";
			break;
		}
		return _ret;
	}

	/**
	 * Turns every row into a JSONObject of string values, starting from the first row whatever the
	 * cursor's position. Columns listed in Constants.HASH_OMITIR_DETALLE are left out, and names
	 * in Constants.MAP_CAMBIA_NOMBRE are renamed. An error on one column skips that row's
	 * remaining columns but still adds the row. The cursor is closed at the end, so the caller
	 * must not use it afterwards.
	 */
	public JSONArray cur2Json(Cursor cursor) {

		JSONArray resultSet = new JSONArray();

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {

			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();

			for (int i = 0; i < totalColumn; i++) {
				try {
					String col_name = cursor.getColumnName(i);

					if (cursor.getColumnName(i) != null) {

						if (Constants.HASH_OMITIR_DETALLE.contains(col_name) == false) {
							if (Constants.MAP_CAMBIA_NOMBRE.containsKey(col_name)) {
								col_name = Constants.MAP_CAMBIA_NOMBRE
										.get(col_name);
							}
							rowObject.put(col_name, cursor.getString(i));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			resultSet.put(rowObject);
			cursor.moveToNext();
		}
		cursor.close();

		return resultSet;

	}

	/**
	 * Like cur2Json, plus a col_point entry "POINT(lon,lat)" built from the longitud and latitud
	 * columns, e.g. "POINT(-100.5,20.25)". It is written inside the column loop, so it is
	 * rewritten once per column with the same value; if either column is missing, getFloat(-1)
	 * throws and the rest of that row is skipped.
	 */
	public JSONArray cur2Json(Cursor cursor, String col_point) {

		JSONArray resultSet = new JSONArray();

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {

			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();

			for (int i = 0; i < totalColumn; i++) {
				try {
					String col_name = cursor.getColumnName(i);

					if (cursor.getColumnName(i) != null) {

						if (Constants.HASH_OMITIR_DETALLE.contains(col_name) == false) {
							if (Constants.MAP_CAMBIA_NOMBRE.containsKey(col_name)) {
								col_name = Constants.MAP_CAMBIA_NOMBRE
										.get(col_name);
							}
							rowObject.put(col_name, cursor.getString(i));
						}

					}
					rowObject.put(col_point, "POINT("
							+ String.valueOf(cursor.getFloat(cursor
									.getColumnIndex("longitud")))
							+ ","
							+ String.valueOf(cursor.getFloat(cursor
									.getColumnIndex("latitud"))) + ")");

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			resultSet.put(rowObject);
			cursor.moveToNext();
		}
		cursor.close();

		return resultSet;

	}

	/**
	 * Each of latitud, longitud and accuracy in Constants.MAP_REG must be neither "" nor exactly
	 * "0"; "0.0" passes, and a missing key throws NullPointerException.
	 */
	public boolean hasAllGPSValues() {
		return Constants.MAP_REG.get("latitud").toString().compareTo("") != 0
				&& Constants.MAP_REG.get("latitud").toString().compareTo("0") != 0
				&& Constants.MAP_REG.get("longitud").toString().compareTo("") != 0
				&& Constants.MAP_REG.get("longitud").toString().compareTo("0") != 0
				&& Constants.MAP_REG.get("accuracy").toString().compareTo("") != 0
				&& Constants.MAP_REG.get("accuracy").toString().compareTo("0") != 0;
	}

	// Funcionalidad para inhabilitar presionar controles desde el webview
	Map<Integer, View> mapControles = null;

	/**
	 * Registers the views that habilitar switches on and off together; the map replaces any
	 * earlier set.
	 */
	public void setControles(Map<Integer, View> mp) {
		mapControles = mp;
	}

	/**
	 * Sets both enabled and clickable on every registered view; with no map or an empty map it
	 * does nothing.
	 */
	public void habilitar(boolean habilitar) {
		try {
			if (mapControles != null && mapControles.size() > 0) {
				for (int idView : mapControles.keySet()) {
					View v = mapControles.get(idView);
					v.setEnabled(habilitar);
					v.setClickable(habilitar);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows msg when the item is a placeholder.
	 */
	public boolean isValidSelection(String item, String msg) {
		return isValidSelection(item, msg, true);
	}

	/**
	 * An item equal to any of the three placeholder texts (msg_seleccione_cbo, msg_seleccione,
	 * lbl_seleccione_cultivo) counts as no selection.
	 */
	public boolean isValidSelection(String item, String msg, boolean mostrar) {
		if (item.compareTo(cntxt.getString(R.string.msg_seleccione_cbo)) != 0
				&& item.compareTo(cntxt.getString(R.string.msg_seleccione)) != 0
				&& item.compareTo(cntxt
						.getString(R.string.lbl_seleccione_cultivo)) != 0) {
			return true;
		} else {
			if (mostrar) {
				alert(msg);
			}
			return false;
		}
	}

	/**
	 * Renders the first row of the query as a vertical table, one header and value pair per
	 * column, followed by any photo blocks. On an exception the exception's message is returned in
	 * place of HTML.
	 */
	private String getHTMLFromRow(String tableName, String id) {
		String data = "";
		String _html = "";
		String _html_photos = "";
		DBHelper helper = new DBHelper(cntxt,
				"db_SICESE", null, 59);
		// columns in this set are rendered as images
		Set<String> setVisibleColums = new HashSet<String>();
		try (Cursor cr = helper.selectDetalles(tableName, id)) {

			if (cr.moveToFirst()) {
				String[] columnas = cr.getColumnNames();
				_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
				for (int i = 0; i < columnas.length; i++) {
					_html += "<tr>";
					if (!setVisibleColums.contains(columnas[i])) {
						_html += "<th>"
								+ columnas[i].toUpperCase().replace("_", " ")
								+ "</th>";
						_html += "<td>" + cr.getString(i) + "</td>";
					} else {
						if (cr.getString(i).compareTo("") != 0) {
							try {
								// Reads the photo's EXIF orientation; 90° and 270° both get the
								// single rotate90 class, a +90° CSS rotation, and every photo is
								// drawn at 256×192 px.
								ExifInterface exif = new ExifInterface(cr.getString(i));
								String style = "";
								int orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_NORMAL);

								switch (orientation) {
								case ExifInterface.ORIENTATION_ROTATE_90:
									style = "rotate90";
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									style = "rotate90";
									break;
								}

								_html_photos += "<div><img width='"
										+ String.valueOf(256)
										+ "px' height='"
										+ String.valueOf(192) + "px' src='"
										+ cr.getString(i) + "' class='"
										+ style + "' /></div>";

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					_html += "</tr>";
				}
				_html += "</table>";
				_html += _html_photos;
				data = _html;
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
			data = _ex.getMessage();
		}

		return data;
	}

	/**
	 * Same layout as the two-argument version; tableId is passed on to the three-argument
	 * selectDetalles.
	 */
	private String getHTMLFromRow(String tableName, String id,
			String tableId) {
		String data = "";
		String _html = "";
		String _html_photos = "";
		DBHelper helper = new DBHelper(cntxt,
				"db_SICESE", null, 59);
		// columns in this set are rendered as images
		Set<String> setVisibleColums = new HashSet<String>();
		try (Cursor cr = helper.selectDetalles(tableName, id,
				tableId)) {

			if (cr.moveToFirst()) {
				String[] columnas = cr.getColumnNames();
				_html += "<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
				for (int i = 0; i < columnas.length; i++) {
					_html += "<tr>";
					if (!setVisibleColums.contains(columnas[i])) {
						_html += "<th>"
								+ columnas[i].toUpperCase().replace("_", " ")
								+ "</th>";
						_html += "<td>" + cr.getString(i) + "</td>";
					} else {
						if (cr.getString(i).compareTo("") != 0) {
							try {
								ExifInterface exif = new ExifInterface(cr.getString(i));
								String style = "";
								int orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_NORMAL);

								switch (orientation) {
								case ExifInterface.ORIENTATION_ROTATE_90:
									style = "rotate90";
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									style = "rotate90";
									break;
								}

								_html_photos += "<div><img width='"
										+ String.valueOf(256)
										+ "px' height='"
										+ String.valueOf(192) + "px' src='"
										+ cr.getString(i) + "' class='"
										+ style + "' /></div>";

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					_html += "</tr>";
				}
				_html += "</table>";
				_html += _html_photos;
				data = _html;
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
			data = _ex.getMessage();
		}

		return data;

	}

	/**
	 * Crops the centred square on the shorter side, then scales it to scale×scale without
	 * filtering. For 400×300: factor 300, longer 400, x = (400 − 300) / 2 = 50, y = 0, so a
	 * 300×300 square from x = 50 is scaled.
	 */
	public static Bitmap cropAndScale(Bitmap source, int scale) {
		int factor = source.getHeight() <= source.getWidth() ? source
				.getHeight() : source.getWidth();
		int longer = source.getHeight() >= source.getWidth() ? source
				.getHeight() : source.getWidth();
		int x = source.getHeight() >= source.getWidth() ? 0 : (longer - factor) / 2;
		int y = source.getHeight() <= source.getWidth() ? 0 : (longer - factor) / 2;
		source = Bitmap.createBitmap(source, x, y, factor, factor);
		source = Bitmap.createScaledBitmap(source, scale, scale, false);
		return source;
	}

	/**
	 * Current local time as "yyyy-MM-dd kk:mm:ss"; getSignature uses it, with spaces replaced, as
	 * a file name.
	 */
	public String ahora() {
		Date date = new Date();
		String fechaN = DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString();
		return fechaN;
	}

	public int getCurrentYear() {
		return Integer.valueOf(DateFormat.format("yyyy", new Date()).toString());
	}

	/**
	 * Same instant as ahora() without separators, 14 digits; the boolean only distinguishes the
	 * overload.
	 */
	public String ahora(boolean compact) {
		Date date = new Date();
		String fechaN = DateFormat.format("yyyyMMddkkmmss", date).toString();
		return fechaN;
	}

	public String hoy() {
		Date date = new Date();
		String fechaN = DateFormat.format("yyyy-MM-dd", date).toString();
		return fechaN;
	}

	/**
	 * Requires cntxt to be an Activity; sets the window's soft-input mode so the keyboard stays
	 * hidden.
	 */
	public void hideSoftKeyboard() {
		((Activity) cntxt).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Walks the view tree depth-first and gives every view except EditText a touch listener that
	 * hides the keyboard. Containers get the listener too before their children are visited; any
	 * touch listener already on those views is replaced.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		Activity activity = ((Activity) cntxt);
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					// Returning false leaves the touch unconsumed, so the view's normal click and
					// scroll handling still runs.
					return false;
				}

			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView);
			}
		}
	}

	/**
	 * Fills mapCatalog from two integer columns. The map is cleared only when the cursor has rows,
	 * so an empty cursor leaves its old contents; a repeated id keeps the last value.
	 */
	public void cursorToMap(Cursor c, Map<Integer, Integer> mapCatalog,
			String str_id, String str_name) {
		try {
			if (c.moveToFirst()) {
				mapCatalog.clear();
				do {
					mapCatalog.put(c.getInt(c.getColumnIndex(str_id)),
							c.getInt(c.getColumnIndex(str_name)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Map<Integer,Integer> and Map<Integer,String> erase to the same type, so the extra boolean is
	 * what lets this overload exist.
	 */
	public void cursorToMap(Cursor c, Map<Integer, String> mapCatalog,
			String str_id, String str_name, boolean remove_spaces) {
		try {
			if (c.moveToFirst()) {
				mapCatalog.clear();
				do {
					mapCatalog.put(c.getInt(c.getColumnIndex(str_id)),
							c.getString(c.getColumnIndex(str_name)));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread a dialog with a WebView showing _htmlCode, loaded from the asset base
	 * URL. Print sends the page to createWebPrintJob. Share opens a chooser for an ACTION_SEND
	 * with subject "<app> [today]" and the page converted by Html.fromHtml into styled text. The
	 * WebView gets no Android bridge, unlike setHTMLValue.
	 */
	protected void showRpt(final Context _cntxt, final String _htmlCode) {
		Activity _activity = (Activity) _cntxt;
		try {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String _html = _htmlCode;

					LayoutInflater li = (LayoutInflater) _cntxt
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view = li.inflate(R.layout.webview, null,
							false);
					final WebView _wb = (WebView) view.findViewById(R.id.rpt);
					AlertDialog.Builder _adb = new AlertDialog.Builder(
							_cntxt);
					_adb.setIcon(R.mipmap.ic_launcher);
					_adb.setTitle(R.string.title_activity_mostrar)
							.setPositiveButton(R.string.lbl_print,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Print
											createWebPrintJob(_cntxt, _wb);
										}
									})
							.setNegativeButton(R.string.lbl_share,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Share
											Intent emailIntent = new Intent(
													Intent.ACTION_SEND);
											emailIntent.setData(Uri
													.parse("mailto:"));
											emailIntent.setType("text/html");
											emailIntent.putExtra(
													Intent.EXTRA_SUBJECT,
													_cntxt.getString(R.string.app_name)
															+ " ["
															+ hoy() + "] ");
											emailIntent.putExtra(
													Intent.EXTRA_TEXT, Html
															.fromHtml("<p><b>&nbsp;</b></p>" + _html));
											_cntxt.startActivity(Intent
													.createChooser(
															emailIntent,
															_cntxt.getString(R.string.app_name)));
										}
									});
					_wb.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view,
								String url) {
						}

					});
					_wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					_wb.getSettings().setJavaScriptEnabled(true);
					_wb.getSettings().setLoadWithOverviewMode(true);
					_wb.getSettings().setUseWideViewPort(true);
					_wb.getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.NORMAL);
					_wb.setBackgroundColor(_cntxt.getResources().getColor(
                            android.R.color.transparent));
					_wb.setVerticalScrollBarEnabled(true);
					_wb.getSettings().setSupportZoom(true);
					_wb.getSettings().setBuiltInZoomControls(true);
					_wb.loadDataWithBaseURL("file:///android_asset/",
							_htmlCode, "text/html", "utf-8", null);
					_wb.refreshDrawableState();
					_adb.setView(view);
					_adb.create();
					_adb.show();
				}
			});
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * Same dialog as above, but Share sends getTextRpt(rowId), a text layout that reads better in
	 * mail than the WebView page.
	 */
	protected void showRpt(final Context _cntxt, final String _htmlCode,
			final String rowId, boolean coordinator) {
		Activity _activity = (Activity) _cntxt;
		try {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String _html = _htmlCode;

					LayoutInflater li = (LayoutInflater) _cntxt
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view = li.inflate(R.layout.webview, null,
							false);
					final WebView _wb = (WebView) view.findViewById(R.id.rpt);
					AlertDialog.Builder _adb = new AlertDialog.Builder(
							_cntxt);
					_adb.setIcon(R.mipmap.ic_launcher);
					_adb.setTitle(R.string.title_activity_mostrar)
							.setPositiveButton(R.string.lbl_print,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Print
											createWebPrintJob(_cntxt, _wb);
										}
									})
							.setNegativeButton(R.string.lbl_share,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Share
											Intent emailIntent = new Intent(
													Intent.ACTION_SEND);
											// The report text is built only when Share is tapped,
											// so it reflects the signatures stored at that moment.
											String _txt_msg = getTextRpt(rowId);
											emailIntent.setData(Uri
													.parse("mailto:"));
											emailIntent.setType("text/html");
											emailIntent.putExtra(
													Intent.EXTRA_SUBJECT,
													_cntxt.getString(R.string.app_name)
															+ " ["
															+ hoy() + "] ");
											emailIntent.putExtra(
													Intent.EXTRA_TEXT, Html
															.fromHtml(""
																	+ _txt_msg));
											_cntxt.startActivity(Intent
													.createChooser(
															emailIntent,
															_cntxt.getString(R.string.app_name)));
										}
									});
					_wb.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view,
								String url) {
						}

					});
					_wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					_wb.getSettings().setJavaScriptEnabled(true);
					_wb.getSettings().setLoadWithOverviewMode(true);
					_wb.getSettings().setUseWideViewPort(true);
					_wb.getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.NORMAL);
					_wb.setBackgroundColor(_cntxt.getResources().getColor(
                            android.R.color.transparent));
					_wb.setVerticalScrollBarEnabled(true);
					_wb.getSettings().setSupportZoom(true);
					_wb.getSettings().setBuiltInZoomControls(true);
					_wb.loadDataWithBaseURL("file:///android_asset/",
							_htmlCode, "text/html", "utf-8", null);
					_wb.refreshDrawableState();
					_adb.setView(view);
					_adb.create();
					_adb.show();
				}
			});
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}

	}

	/**
	 * Read-only variant with a caller-given title and no print or share buttons.
	 */
	protected void showRpt(final Context _cntxt, final String _htmlCode,
			final String title) {
		Activity _activity = (Activity) _cntxt;
		try {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String _html = _htmlCode;

					LayoutInflater li = (LayoutInflater) _cntxt
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view = li.inflate(R.layout.webview, null,
							false);
					final WebView _wb = (WebView) view.findViewById(R.id.rpt);
					AlertDialog.Builder _adb = new AlertDialog.Builder(
							_cntxt);

					_adb.setIcon(R.mipmap.ic_launcher);
					_adb.setTitle(title);
					_wb.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view,
								String url) {
						}

					});
					_wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					_wb.getSettings().setJavaScriptEnabled(true);
					_wb.getSettings().setLoadWithOverviewMode(true);
					_wb.getSettings().setUseWideViewPort(true);
					_wb.getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.NORMAL);
					_wb.setBackgroundColor(_cntxt.getResources().getColor(
                            android.R.color.transparent));
					_wb.setVerticalScrollBarEnabled(true);
					_wb.getSettings().setSupportZoom(true);
					_wb.getSettings().setBuiltInZoomControls(true);
					_wb.loadDataWithBaseURL("file:///android_asset/",
							_htmlCode, "text/html", "utf-8", null);
					_wb.refreshDrawableState();
					_adb.setView(view);
					_adb.create();
					_adb.show();
				}
			});
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}

	}

	/**
	 * Builds the mail version of a visit report. It looks up caso_id for rowId in
	 * Constants.table1, then writes a centred header (labels, company from getEmpresaFromUP, unit
	 * from casos_local), one text block per detail row from getHTMLTextFromCursor, and two
	 * signature lines, firma_2 first and then firma_1. A signature is shown as an image when its
	 * path in Constants.MAP_REG is non-blank and as an underline otherwise. No rows give a "not
	 * found" page; any outer failure gives null.
	 */
	public String getTextRpt(String rowId) {
		String _ret = null;
		try {
			DBHelper helper = new DBHelper(
					cntxt, "db_SICESE", null, 59);
			Map<String, String> _map_where = new HashMap<String, String>();
			_map_where.put("id", String.valueOf(rowId));
			String caso_id = helper.getColumnValueFromTable(
					Constants.table1, "caso_id", _map_where);

			try (Cursor cr = helper.getDetallesFromVisita(String
					.valueOf(rowId))) {

				if (cr.moveToFirst()) {
					_ret = getHTMLTextFromCursor(cr);
					try {
						_ret = "<center><h1>"
								+ cntxt.getString(R.string.lbl_comite)
								+ "</h1><h2>"
								+ cntxt.getString(R.string.lbl_programa)
								+ "</h2><h3>"
								+ cntxt.getString(R.string.lbl_tit_reporte)
								+ "</h3><h4><b>"
								+ cntxt.getString(R.string.empresa_fld)
								+ "</b>&nbsp;"

								+ helper.getEmpresaFromUP(caso_id)
								+ "</h4>" + "<h4><b>"
								+ cntxt.getString(R.string.up_fld) + "</b>&nbsp;"

								+ helper.getValorPorID(
										"casos_local", caso_id)
								+ "</h4>" + "</center>" + "<br><br>"
								+ "-------------------------------<br><br>"
								+ _ret + "<br>";

						if (Constants.MAP_REG.get(Constants.firma_2) == null
								|| Constants.MAP_REG
										.get(Constants.firma_2).trim()
										.compareTo("") == 0) {
							_ret = _ret
									+ "<h4>"
									+ "<b>"
									+ cntxt.getString(R.string.firma_2)
									+ ":</b>&nbsp;__________________________________________________</h4>";
						} else {
							_ret = _ret
									+ "<h4>"
									+ "<b>"
									+ cntxt.getString(R.string.firma_2)
									+ ":</b>&nbsp;"
									+ "<img src='"
									+ Constants.MAP_REG
											.get(Constants.firma_2)
									+ "' style=\"zindex:100; "
									+ "width:40%; height:40%;\"/></h4>";
						}

						_ret = _ret + "<br><br><br>";
						if (Constants.MAP_REG.get(Constants.firma_1) == null
								|| Constants.MAP_REG
										.get(Constants.firma_1).trim()
										.compareTo("") == 0) {
							_ret = _ret
									+ "<h4>"
									+ "<b>"
									+ cntxt.getString(R.string.firma_1)
									+ ":</b>&nbsp;__________________________________________________</h4>";
						} else {
							_ret = _ret
									+ "<h4>"
									+ "<b>"
									+ cntxt.getString(R.string.firma_1)
									+ ":</b>&nbsp;"
									+ "<img src='"
									+ Constants.MAP_REG
											.get(Constants.firma_1)
									+ "' style=\"zindex:100; "
									+ "width:40%; height:40%;\"/></h4>";
						}
					} catch (Exception _ex) {
						_ex.printStackTrace();
						// On a formatting error the error page itself is also shown as the toast
						// text, and returned.
						_ret = "<!DOCTYPE HTML>";
						_ret += "<html><body>Hubo un error al tratar de mostrar los datos.</body></html>";
						alert(_ret);
					}
				} else {
					_ret = "<!DOCTYPE HTML>";
					_ret += "<meta name=\"viewport\" content=\"width=device-width\">";
					_ret += "<html><body>No se encontraron registros.</body></html>";
				}

				helper.close();
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
			_ret = null;
		}
		return _ret;
	}

	/**
	 * Builds the on-screen visit report as a Bootstrap grid: an asset logo, the header rows, the
	 * detail table from getHTMLTableFromCursor's fragment, then firma_1 on the left and firma_2 on
	 * the right, each as its stored image or an underline. The caso_id lookup happens outside the
	 * try, so its exceptions reach the caller.
	 */
	public String getHTMLVALRPT(String rowId) {
		String _ret = "";
		DBHelper helper = new DBHelper(cntxt,
				"db_SICESE", null, 59);
		Map<String, String> _map_where = new HashMap<String, String>();
		_map_where.put("id", String.valueOf(rowId));
		String caso_id = helper.getColumnValueFromTable(
				Constants.table1, "caso_id", _map_where);

		try (Cursor cr = helper
				.getDetallesFromVisita(String.valueOf(rowId))) {

			if (cr.moveToFirst()) {
				_ret = getHTMLTableFromCursor(cr, "", true);
				try {
					_ret = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
							+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"bootstrap.min.css\">"
							+ "</head><body><div class=\"container\"><div class=\"row\">"
							+ "<div class=\"col-xs-2 text-right\">"
							+ "<img src=\"imgs/cesave.png\" height=\"80px\"/>"
							+ "</div><div class=\"col-xs-10 text-left\">"
							+ "<h1>"
							+ cntxt.getString(R.string.lbl_comite)
							+ "</h1></div></div><div class=\"row\">"
							+ "<div class=\"col-xs-12 text-center\">"
							+ "<h2>"
							+ cntxt.getString(R.string.lbl_programa)
							+ "</h2></div></div><div class=\"row\">"
							+ "<div class=\"col-xs-12 text-center\">"
							+ "<h3>"
							+ cntxt.getString(R.string.lbl_tit_reporte)
							+ "</h3></div></div><div class=\"row\">"
							+ "<div class=\"col-xs-12\">"
							+ "<h4 class=\"text-left\"><b>"
							+ cntxt.getString(R.string.empresa_fld)
							+ "</b> "
							+ helper.getEmpresaFromUP(caso_id)
							+ " </h4></div></div><div class=\"row\">"
							+ "<div class=\"col-xs-12\">"
							+ "<h4 class=\"text-left\"><b>"
							+ cntxt.getString(R.string.up_fld)
							+ "</b> "
							+ helper.getValorPorID(
									"casos_local", caso_id)
							+ "</h4></div></div><div class=\"row\">"
							+ _ret
							+ "</div>"
							+ "<div class=\"row\">"
							+ "<div class=\"col-xs-1 \"></div>"
							+ "<div class=\"col-xs-4  text-center \">"
							+ "<h4>"
							+ cntxt.getString(R.string.firma_1)
							+ "</h4>"
							+ "</div><div class=\"col-xs-1 \"></div>"
							+ "<div class=\"col-xs-4  text-center \">"
							+ "<h4>"
							+ cntxt.getString(R.string.firma_2)
							+ "</h4>"
							+ "</div><div class=\"col-xs-1 \"></div></div>"
							+ "<div class=\"row\"><div class=\"col-xs-1  \"></div>"
							+ "<div class=\"col-xs-4   text-center \">"
							+ "<h5>"
							+ cntxt.getString(R.string.enc_Firma)
							+ "</h5></div><div class=\"col-xs-1  \"></div>"
							+ "<div class=\"col-xs-4   text-center \">"
							+ "<h5>"
							+ cntxt.getString(R.string.enc_Firma)
							+ "</h5></div><div class=\"col-xs-1  \"></div>"
							+ "</div><div class=\"row\">" + "<div class=\"col-xs-1\"></div>";

					if (Constants.MAP_REG.get(Constants.firma_1) == null
							|| Constants.MAP_REG
									.get(Constants.firma_1).trim()
									.compareTo("") == 0) {
						_ret = _ret
								+ "<div class=\"col-xs-4 text-center\" "
										+ "style=\"border-style: none; border-bottom:solid 1px; margin-top:15px;\">"
										+ "</div>";
					} else {
						_ret = _ret
								+ "<div class=\"col-xs-4 text-center\" "
										+ "style=\"z-index=200\"><img src='"
										+ Constants.MAP_REG
												.get(Constants.firma_1)
										+ "' "
										+ "style=\"width:100%; height:30%;\"/></div>";
					}

					_ret += "<div class=\"col-xs-1\"></div>";

					if (Constants.MAP_REG.get(Constants.firma_2) == null
							|| Constants.MAP_REG
									.get(Constants.firma_2).trim()
									.compareTo("") == 0) {
						_ret = _ret
								+ "<div class=\"col-xs-4 text-center\" "
										+ "style=\"border-style: none; border-bottom:solid 1px; margin-top:15px;\">"
										+ "</div>";
					} else {
						_ret = _ret
								+ "<div class=\"col-xs-4 text-center\" "
										+ "style=\"z-index=200\"><img src='"
										+ Constants.MAP_REG
												.get(Constants.firma_2)
										+ "' "
										+ "style=\"width:100%; height:30%;\"/></div>";
					}

					_ret += "<div class=\"col-xs-1\"></div></div>"
							+ "<div class=\"row\">&nbsp;</div>" 
							+ "<div class=\"row\">&nbsp;</div>"
							+ "</div></body></html>";

				} catch (Exception _ex) {
					_ex.printStackTrace();
					_ret = "<!DOCTYPE HTML>";
					_ret += "<html><body>Hubo un error al tratar de mostrar los datos.</body></html>";
					alert(_ret);
				}
			} else {
				_ret = "<!DOCTYPE HTML>";
				_ret += "<html><body>No se encontraron registros.</body></html>";
			}
			helper.close();
		}
		return _ret;
	}

	/**
	 * Writes each row as bold column name, indented value, and a dashed separator after the row;
	 * an exception returns null.
	 */
	public String getHTMLTextFromCursor(Cursor cr) {
		String html = "";
		try {
			if (cr.moveToFirst()) {
				String[] arrColNames = new String[cr.getColumnNames().length];
				String[] arrColsTmp = cr.getColumnNames();
				do {
					for (int i = 0; i < arrColsTmp.length; i++) {
						html += "<b>" + arrColsTmp[i] + "</b>:<br>";
						html += "&nbsp;&nbsp;&nbsp;&nbsp;"
								+ cr.getString(cr.getColumnIndex(arrColsTmp[i]))
								+ "<br><br>";
					}
					html += "-------------------------------<br><br>";
				} while (cr.moveToNext());
			}
		} catch (Exception ex) {
			html = null;
			ex.printStackTrace();
		}
		return html;
	}

	/**
	 * Shows fragment in content_frame of the global Constants.app activity, not of cntxt, and
	 * records the instance in Constants.MAP_FR by class so updateWebViews can find it later. The
	 * action bar title becomes "<app> - <title>" from MAP_FR_TITLES, and the navigation drawer is
	 * closed. commit() schedules the replacement, so the new fragment's views do not exist yet
	 * when this returns.
	 */
	public boolean changeFragment(Context cntxt, Fragment fragment) {
		boolean res = false;
		try {
			AppCompatActivity _activity = (AppCompatActivity) cntxt;
			CharSequence title = cntxt.getString(R.string.app_name);
			// update the main content by replacing fragments
			if (fragment != null) {
				FragmentManager fragmentManager = Constants.app
						.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.content_frame, fragment);
				transaction.commit();
				Constants.MAP_FR.put(fragment.getClass(), fragment);
			}
			res = true;
			if (Constants.app.getSupportActionBar() != null) {

				Constants.app.getSupportActionBar().setTitle(
						title
								+ " - "
								+ Constants.MAP_FR_TITLES.get(fragment
										.getClass()));
			}

			DrawerLayout drawer = (DrawerLayout) Constants.app
					.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
		} catch (Exception _ex) {
			_ex.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * For each follow-up row, stores observacion and recomendacion in Constants.MAP_SEGUIMIENTO
	 * under the row's verificacion_id. The map is cleared only when the query finds nothing, so
	 * with rows present, entries for other ids stay in place.
	 */
	public boolean fillSeguimiento(DBHelper helper, String caso_id) {
		boolean res = false;
		try {

			try (Cursor cr = helper.getSeguimiento(caso_id)) {

				if (cr.moveToFirst()) {
					do {
						Map<String, String> _mp = new HashMap<String, String>();
						_mp.put("observacion", cr.getString(cr
								.getColumnIndex("observacion")));
						_mp.put("recomendacion", cr.getString(cr
								.getColumnIndex("recomendacion")));
						Constants.MAP_SEGUIMIENTO.put(cr.getInt(cr
								.getColumnIndex("verificacion_id")), _mp);
					} while (cr.moveToNext());
				} else {
					Constants.MAP_SEGUIMIENTO.clear();
				}

				res = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}

		return res;
	}

	/**
	 * Finds the bounding box of pixels that are not exactly Color.TRANSPARENT (ARGB 0) with four
	 * scans: leftmost column, top row, rightmost column and bottom row, each later scan narrowed
	 * by the earlier results. The crop is (bigX − smallX) × (bigY − smallY): content in columns
	 * 10..49 and rows 5..24 gives a 39×19 bitmap from (10, 5). A fully transparent bitmap keeps
	 * the defaults and comes back at full size.
	 */
	public static Bitmap trimBitmap(Bitmap bmp) {
		int imgHeight = bmp.getHeight();
		int imgWidth = bmp.getWidth();
		int[] pixels = new int[imgWidth * imgHeight];
		bmp.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

		int smallX = 0;
		int smallY = 0;
		int bigX = imgWidth;
		int bigY = imgHeight;

		// recorre de izquierda a derecha verticalmente
		findSmallX: for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				if (pixels[imgWidth * y + x] != Color.TRANSPARENT) {
					smallX = x;
					break findSmallX;
				}
			}
		}
		// recorre de arriba a abajo en horizontal
		findSmallY: for (int y = 0; y < imgHeight; y++) {
			for (int x = smallX; x < imgWidth; x++) {
				if (pixels[imgWidth * y + x] != Color.TRANSPARENT) {
					smallY = y;
					break findSmallY;
				}
			}
		}
		// recorre de derecha a izquierda horizontalmente
		findBigX: for (int x = imgWidth - 1; x >= smallX; x--) {
			for (int y = imgHeight - 1; y >= smallY; y--) {
				if (pixels[imgWidth * y + x] != Color.TRANSPARENT) {
					bigX = x;
					break findBigX;
				}
			}
		}
		// Recorre de abajo a arriba en un ancho calculado
		findBigY: for (int y = imgHeight - 1; y >= smallY; y--) {
			for (int x = imgWidth - 1; x >= smallX; x--) {
				if (pixels[imgWidth * y + x] != Color.TRANSPARENT) {
					bigY = y;
					break findBigY;
				}
			}
		}
		// Recorto la imagen y la devuelvo
		return Bitmap.createBitmap(bmp, smallX, smallY, (bigX - smallX),
				(bigY - smallY));
	}

	/**
	 * Decodes the file, re-encodes it as PNG, where the quality value has no effect because PNG is
	 * lossless, and returns it as Base64 with the DEFAULT flag, which wraps lines. A path that
	 * does not decode gives a null bitmap, and the compress call then throws.
	 */
	public String convertBitmapToString(String path) {
		String imgString = "";
		Bitmap bm = BitmapFactory.decodeFile(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
		byte[] b = baos.toByteArray();
		imgString = Base64.encodeToString(b, Base64.DEFAULT);
		return imgString;
	}

	public boolean writePDF(WebView view, String path) {
		boolean _bln_return = false;
		try {
			PdfDocument document = new PdfDocument();
			_bln_return = true;
		} catch (Exception _ex) {
			_ex.printStackTrace();
			_bln_return = false;
		}

		return _bln_return;
	}

	/**
	 * Logs the map as one JSON line under a fixed debug tag.
	 */
	public void printMap(Map<String, String> _map) {
		JSONObject jsonObject = new JSONObject(_map);
		String jsonString = jsonObject.toString();
		Log.d("SICESE ------>", jsonString);
	}

	/**
	 * Copies a cursor into _map[tableName] as record id → column → text and registers the ids in
	 * Constants. GPS columns are read with getDouble to keep full precision. For "descartes" rows
	 * with ids 7 and 9: MAP_APP_IDS gets "descartes"→7 and "descartes|2"→9,
	 * MAP_APP_IDS_HASH["descartes"] = {7, 9}, and _map["descartes"] = {"7": {...}, "9": {...}}.
	 * The cursor must have an "id" column.
	 */
	public boolean addCursorToMap(
			Map<String, Map<String, Map<String, String>>> _map, Cursor cr,
			String tableName) {
		boolean _bln_return = false;
		try {

			Map<String, Map<String, String>> _new_map = new HashMap<String, Map<String, String>>();
			// The id set is replaced before reading, so ids from an earlier call never carry over,
			// even when this cursor is empty and the method returns false.
			Constants.MAP_APP_IDS_HASH.put(tableName, new HashSet<Integer>());

			if (cr.moveToFirst()) {
				int i = 1;
				do {
					Map<String, String> _tmp_map = new HashMap<String, String>();
					String[] columnas = cr.getColumnNames();
					for (String colName : columnas) {

						switch (colName) {
						case "latitud":
						case "longitud":
						case "accuracy":
						case "distancia_qr": {
							_tmp_map.put(colName,
									String.valueOf(cr.getDouble(cr
											.getColumnIndex(colName))));
							break;
						}
						default: {
							_tmp_map.put(colName,
									cr.getString(cr.getColumnIndex(colName)));
						}
						}
					}

					int _id_map = cr.getInt(cr.getColumnIndex("id"));

					// set id to mapIds
					if (i > 1) {
						Constants.MAP_APP_IDS.put(tableName + "|"
								+ String.valueOf(i),
								cr.getInt(cr.getColumnIndex("id")));
					} else {
						Constants.MAP_APP_IDS.put(tableName,
								cr.getInt(cr.getColumnIndex("id")));
					}

					// add to hashSet
					Constants.MAP_APP_IDS_HASH.get(tableName).add(
							cr.getInt(cr.getColumnIndex("id")));

					_new_map.put(String.valueOf(_id_map), _tmp_map);

					i++;
				} while (cr.moveToNext());
				// A table enters the result only when it has rows; an empty table leaves any
				// existing entry under its name in place.
				_map.put(tableName, _new_map);
				_bln_return = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			_bln_return = false;
		}
		return _bln_return;
	}
    /**
     * Loads every table of case mainId in a fixed order, each header table followed by its detail
     * tables, into mapApp through addCursorToMap. Detail tables are fetched through their parent
     * table and the parent's key column. The first query that throws stops the whole load with
     * false; a table with no rows is simply missing from the map.
     */
    public boolean populatingMap(Map<String, Map<String, Map<String, String>>> mapApp, String mainId) {
        boolean res = true;
        try {
            DBHelper helper = new DBHelper(cntxt,
                    "db_SICESE", null, 59);

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "origen_semillas")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "origen_semillas");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "semilla_producir")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "semilla_producir");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "seleccion_terreno")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "seleccion_terreno");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "seleccion_terreno", "seleccion_terreno_ciclo", "seleccion_terreno" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "seleccion_terreno_ciclo");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }
            
            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "inspeccion_siembra")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "inspeccion_siembra");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "inspeccion_siembra", "inspeccion_datos_siembra", "inspeccion_siembra" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "inspeccion_datos_siembra");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "inspeccion_datos_tecnicos")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "inspeccion_datos_tecnicos");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            // Here the key column name is not the parent table name plus "_id", so it is spelled
            // out.
            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "inspeccion_datos_tecnicos", "rel_datos_tecnicos_quimicos", "inspeccion_datos_tecnico_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "rel_datos_tecnicos_quimicos");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }
            
            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "estimacion_cosecha")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "estimacion_cosecha");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "estimacion_cosecha", "resumen_estacion_cosecha",
                    "estimacion_cosecha" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "resumen_estacion_cosecha");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "resumen_estacion_cosecha", "detalles_estimacion_cosecha",
                    "resumen_estacion_cosecha" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "detalles_estimacion_cosecha");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "evaluacion_tecnica")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "evaluacion_tecnica");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "evaluacion_tecnica", "resumen_estacion",
                    "evaluacion_tecnica" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "resumen_estacion");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            try (Cursor cr = helper.getInfoCasoFromDetallesTable(
                    mainId, "resumen_estacion", "detalles_evaluacion_tecnica",
                    "resumen_estacion" + "_id")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "detalles_evaluacion_tecnica");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }

            
            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "inspeccion_cosecha")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "inspeccion_cosecha");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }
            
            
            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "inspeccion_cosecha_final")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "inspeccion_cosecha_final");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }
            
            

            try (Cursor cr = helper.getInfoCasoFromTable(mainId,
                    "descartes")) {
                if (cr != null) {
                    addCursorToMap(mapApp, cr, "descartes");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                res = false;
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            res = false;
        }
        return res;
    }

	/**
	 * Fills the global Constants.MAP_APP for the case and logs it. MAP_APP is not emptied first,
	 * so a table's entry is replaced only when the new cursor has rows.
	 */
	public boolean createMapApp(String mainId) {
		boolean _bln_return = false;
		try {

			_bln_return = populatingMap(Constants.MAP_APP, mainId);

			debug();
		} catch (Exception ex) {
			_bln_return = false;
			ex.printStackTrace();
		}

		return _bln_return;
	}

	/**
	 * Sends the case currently held in Constants.ubicacion_id.
	 */
	public boolean sendToServer() {
		return sendToServer(String.valueOf(Constants.ubicacion_id));
	}

	/**
	 * Collects the case into a fresh map and, when online, posts one JSON field per table plus
	 * IMEI, app name, start time and caso_id. On success every array or object in the reply names
	 * a table, and each "local_id" in it gets status "1" through helper.updateWithMap. Afterwards
	 * casos_local is reloaded and, on tab 0, the Seleccion screen is shown again. A refused send
	 * shows the server's "msg" in a dialog.
	 */
	public boolean sendToServer(String mainId) {
		boolean res = false;
		try {
			DBHelper helper = new DBHelper(cntxt,
					"db_SICESE", null, 59);
			List<NameValuePair> params = null;
			// Reset so that only ids collected for this case end up in MAP_APP_IDS_HASH.
			Constants.MAP_APP_IDS_HASH = new HashMap<>();

			HashMap<String, Map<String, Map<String, String>>> _map_2_send = new HashMap();
			populatingMap(_map_2_send, mainId);

			if (isOnline()) {
				params = getListFromMap(_map_2_send, true);
				params.add(new BasicNameValuePair("IMEI", getIMEI()));
				params.add(new BasicNameValuePair("APP", cntxt
						.getString(R.string.app_name)));
				params.add(new BasicNameValuePair("STARTED", ahora()));
				params.add(new BasicNameValuePair("caso_id", mainId));

				JSONObject jsono = getJSONFromUrl(Constants.SERVER + "/app/mobile.php/sicese/guarda_detalle", params);
                Map<String, String> mapStatus = new HashMap();
                mapStatus.put("status", "1");

				// A null reply or a missing "success" key throws here, and the outer catch turns
				// that into false.
				if (jsono.getInt("success") > 0) {
					res = true;
					Iterator<String> iter = jsono.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						Log.d(key, jsono.get(key).toString());
						Log.d("clase", jsono.get(key).getClass().toString());
						// Scalar keys such as "success" are neither arrays nor objects, so they
						// leave res unchanged and are skipped.
						if (jsono.get(key) instanceof JSONArray) {
							JSONArray arr = ((JSONArray) jsono.get(key));
							for (int i = 0; i < arr.length(); i++) {
								res = helper.updateWithMap(key, arr
										.getJSONObject(i).getInt("local_id"),
										mapStatus);
								// Stops at the first local row whose status could not be updated;
								// the check below then alerts and ends the loop over keys.
								if (!res) {
									break;
								}
							}

						} else if (jsono.get(key) instanceof JSONObject) {

							res = helper.updateWithMap(key, ((JSONObject) jsono
									.get(key)).getInt("local_id"), mapStatus);
						}
						if (!res) {
							alert(cntxt
									.getString(R.string.msg_error_act_status));
							break;
						}
					}

					if (res) {
						try {
							updateTable("casos_local");
							if (Constants.tab_active == 0) {
								Fragment fr = new Seleccion();
								changeFragment(cntxt, fr);
							}
						} catch (Exception _ex) {
							_ex.printStackTrace();
						}
					}

				} else {
					if (jsono.has("msg")) {
						confirmDialog(
								cntxt.getString(R.string.msg_error_no_linea),
								jsono.getString("msg"));
					}
					res = false;
				}
			} else {
				alert(cntxt.getString(R.string.msg_error_no_linea));
				res = false;
			}
		} catch (Exception ex) {
			res = false;
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * After detail rows change, asks the fragment that shows them to redraw its WebViews. The
	 * fragment must have been shown through changeFragment, which stored it in Constants.MAP_FR;
	 * otherwise the lookup gives null and the call throws.
	 */
	public void updateWebViews(String table_name) {

		switch (table_name) {
		case "detalles_estimacion_cosecha":
		case "resumen_estacion_cosecha":
			((a31_estimacion_cosecha) Constants.MAP_FR
					.get(a31_estimacion_cosecha.class)).updateWebViews();
			break;
		case "rel_datos_tecnicos_quimicos":
			((a22_datos_tecnicos) Constants.MAP_FR
					.get(a22_datos_tecnicos.class)).updateWebViews();
			break;
		default:
			break;
		}

	}

	/**
	 * Logs each table held in Constants.MAP_APP as JSON under a tag built from the table name.
	 */
	public void debug() {
		for (String sMainTableName : Constants.MAP_APP.keySet()) {
			JSONObject jsono = new JSONObject(
					Constants.MAP_APP.get(sMainTableName));
			Log.d("---" + sMainTableName + "---", jsono.toString());
		}
	}

	/**
	 * Replaces every shared map and set in Constants with a new empty one and resets the selection
	 * state, then seeds the fragment titles, navigation ids and the column list that cur2Json
	 * leaves out. New objects are assigned rather than the old ones cleared, so code still holding
	 * a reference to an old map keeps its old contents.
	 */
	public void resetApp() {
		Constants.MAP_REG = new HashMap<>();
		Constants.MAP_REG_DET = new HashMap<>();
		Constants.MAP_APP = new HashMap<>();
		Constants.MAP_APP_IDS = new HashMap<>();
		Constants.MAP_APP_IDS_HASH = new HashMap<>();
		Constants.MAP_FR = new HashMap<>();
		Constants.MAP_FR_TITLES = new HashMap<>();
		Constants.MAP_FR_NAV = new HashMap<>();
		Constants.MAP_CAMBIA_NOMBRE = new HashMap<>();
		Constants.MAP_TABLA_CUENTA = new HashMap<>();
		Constants.MAP_IMAGES = new HashSet<>();
		Constants.MAP_SEGUIMIENTO = new HashMap<>();
		Constants.HASH_OMITIR_DETALLE = new HashSet<>();
		Constants.mapCatalogosID = new HashMap<>();
		Constants.ubicacion_id = -1;
		Constants.method = 0;
		Constants.qrRawText = "";
		Constants.selectedItem = null;

		// Columns named nomUpdated are dropped from every JSON built by cur2Json.
		Constants.HASH_OMITIR_DETALLE.add(Constants.nomUpdated);

		Constants.MAP_FR_TITLES.put(Seleccion.class,
				cntxt.getString(R.string.title_seleccion));
		Constants.MAP_FR_TITLES.put(Preferencias.class,
				cntxt.getString(R.string.title_preferencias));
		Constants.MAP_FR_TITLES.put(Subir_datos.class,
				cntxt.getString(R.string.title_sincronizar));
		Constants.MAP_FR_TITLES.put(Revisar.class,
				cntxt.getString(R.string.title_revision));
		Constants.MAP_FR_TITLES.put(a11_origen_semilla.class,
				cntxt.getString(R.string.title_11));
		Constants.MAP_FR_TITLES.put(a12_semilla_producir.class,
				cntxt.getString(R.string.title_12));
		Constants.MAP_FR_TITLES.put(a13_sel_terreno.class,
				cntxt.getString(R.string.title_13));
		Constants.MAP_FR_TITLES.put(a13_seleccion_terreno_det.class,
				cntxt.getString(R.string.title_13));
		Constants.MAP_FR_TITLES.put(a14_resultado.class,
				cntxt.getString(R.string.title_14));
		Constants.MAP_FR_TITLES.put(a21_datos_siembra.class,
				cntxt.getString(R.string.title_21));
		Constants.MAP_FR_TITLES.put(a22_datos_tecnicos.class,
				cntxt.getString(R.string.title_22));

		Constants.MAP_FR_TITLES.put(a23_evaluacion_tecnica.class,
				cntxt.getString(R.string.title_23));
		Constants.MAP_FR_TITLES.put(a31_estimacion_cosecha.class,
				cntxt.getString(R.string.title_31));
		Constants.MAP_FR_TITLES.put(a41_inspeccion_cosecha.class,
				cntxt.getString(R.string.title_41));
		Constants.MAP_FR_TITLES.put(a51_inspeccion_cosecha_final.class,
				cntxt.getString(R.string.title_51));
		Constants.MAP_FR_TITLES.put(b1_descarte.class,
				cntxt.getString(R.string.title_b1));

		Constants.MAP_FR_TITLES.put(sync_cat.class,
				cntxt.getString(R.string.title_sincronizar));

		// Only these three screens get a navigation menu id; the others have titles but no menu
		// entry.
		Constants.MAP_FR_NAV.put(Seleccion.class, R.id.nav_seleccion);
		Constants.MAP_FR_NAV.put(Subir_datos.class, R.id.nav_subir_datos);
		Constants.MAP_FR_NAV.put(Revisar.class, R.id.nav_revisar);
	}

	/**
	 * nextInt(101) gives 0 to 100 inclusive.
	 */
	String randomNumber() {
		Random rand = new Random();
		int randomNum = rand.nextInt((100 - 0) + 1) + 0;
		return String.valueOf(randomNum);
	}

	/**
	 * Writes one rel_status_caso_local row with the new status and the same timestamp for created
	 * and modified through helper.insertReplace; true unless an exception occurs.
	 */
	boolean insertUpdateCaso(DBHelper helper, String caso_id,
			int new_status) {
		boolean res = false;
		try {
			Map<String, String> status_map = new HashMap<String, String>();
			status_map.put("status", String.valueOf(new_status));
			status_map.put("caso_id", caso_id);
			status_map.put("created",
					ahora());
			status_map.put("modified",
					ahora());
			helper.insertReplace("rel_status_caso_local",
					status_map);

			res = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Reads tipo_siembra_id of the case's casos_local rows: 2 gives 30 stations, any other value
	 * 10, and with several rows the last one wins. caso_id is pasted unquoted into the condition,
	 * so it has to be a number; no row or an error gives -1.
	 */
	int getNumEstacionesPorCaso(DBHelper helper, String caso_id) {
		int res = -1;
		try {
			try (Cursor cr = helper.SelectFromTabla(
					"casos_local", "tipo_siembra_id",
					"AND caso_id = " + caso_id)) {
				if (cr.moveToFirst()) {
					do {
						switch (cr.getInt(cr
								.getColumnIndex("tipo_siembra_id"))) {
						case 2:
							res = 30;
							break;
						default:
							res = 10;
						}
					} while (cr.moveToNext());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Same query as getNumEstacionesPorCaso, returning the raw tipo_siembra_id of the last row, or
	 * -1.
	 */
	int getTipoSiembraIdPorCaso(DBHelper helper, String caso_id) {
		int res = -1;
		try {
			try (Cursor cr = helper.SelectFromTabla(
					"casos_local", "tipo_siembra_id",
					"AND caso_id = " + caso_id)) {
				if (cr.moveToFirst()) {
					do {
						res = cr.getInt(cr
								.getColumnIndex("tipo_siembra_id"));
					} while (cr.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Recursively turns a JSONObject into plain Maps and Lists; JSONObject.NULL values are kept as
	 * that sentinel object, not turned into Java null.
	 */
	public static Map<String, Object> JSONToMap(JSONObject object)
			throws JSONException {
		Map<String, Object> map = new HashMap();

		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof JSONArray) {
				value = JSONToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = JSONToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Mirror of JSONToMap for arrays, keeping element order.
	 */
	public static List<Object> JSONToList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if ((value instanceof JSONArray)) {
				value = JSONToList((JSONArray) value);
			} else if ((value instanceof JSONObject)) {
				value = JSONToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Marks a visit as closed. The visit number picks its tables (1 to 6 and 10); the case is
	 * reloaded so MAP_APP_IDS_HASH holds its current ids, and each of those tables found for the
	 * case gets status "2" on all its ids at once. For visit 3 with resumen_estacion ids {4, 8}
	 * the call is updateStatusWithIds("resumen_estacion", "2", "4,8"). Any other number updates
	 * nothing and returns true.
	 */
	public boolean cerrarVisita(int visita) {
		boolean _bln_return = false;
		try {
			// Reset so that only ids found in this reload are updated.
			Constants.MAP_APP_IDS_HASH = new HashMap<>();
			Set<String> sTablesToUpdate = new HashSet<String>();

			HashMap<String, Map<String, Map<String, String>>> _map_2_send = new HashMap();
			populatingMap(_map_2_send, String.valueOf(Constants.ubicacion_id));
			switch (visita) {
			case 1:
				sTablesToUpdate.add("origen_semillas");
				sTablesToUpdate.add("semilla_producir");
				sTablesToUpdate.add("seleccion_terreno");
				sTablesToUpdate.add("seleccion_terreno_ciclo");
				break;
			case 2:
				sTablesToUpdate.add("inspeccion_siembra");
				sTablesToUpdate.add("inspeccion_datos_siembra");
				sTablesToUpdate.add("inspeccion_datos_tecnicos");
				sTablesToUpdate.add("rel_datos_tecnicos_quimicos");
				break;
			case 3:
				sTablesToUpdate.add("evaluacion_tecnica");
				sTablesToUpdate.add("resumen_estacion");
				sTablesToUpdate.add("detalles_evaluacion_tecnica");
				break;
			case 4:
				sTablesToUpdate.add("estimacion_cosecha");
				sTablesToUpdate.add("resumen_estacion_cosecha");
				sTablesToUpdate.add("detalles_estimacion_cosecha");
				break;
			case 5:
				sTablesToUpdate.add("inspeccion_cosecha");
				break;
			case 6:
				sTablesToUpdate.add("inspeccion_cosecha_final");
				break;
			case 10:
				sTablesToUpdate.add("descartes");
				break;
			default:
				break;
			}

			_bln_return = true;
			if (_map_2_send.size() > 0) {
				DBHelper helper = new DBHelper(cntxt,
						"db_SICESE", null, 59);

				Iterator<String> iter = _map_2_send.keySet().iterator();
				while (iter.hasNext()) {
					String iter_key = iter.next();
					if ((sTablesToUpdate.contains(iter_key))
							&& Constants.MAP_APP_IDS_HASH
									.containsKey(iter_key)) {
						// The ids come from a HashSet, so their order in the joined list is not
						// defined; the first failed update alerts and stops the loop.
						_bln_return = helper.updateStatusWithIds(
								iter_key,
								"2",
								Joiner.on(",").join(
										Constants.MAP_APP_IDS_HASH
												.get(iter_key)));
						if (!_bln_return) {
							alert(cntxt
									.getString(R.string.msg_error_act_status));
							break;
						} else {
							Log.d("UPDATE-", "Actualizado " + iter_key);
						}
					}
				}
			}
		} catch (Exception ex) {
			_bln_return = false;
			ex.printStackTrace();
		}

		return _bln_return;
	}

	/**
	 * Posts a non-cancelable dialog with a single OK button to the UI thread through
	 * runOnUiThread, so background code such as sendToServer can use it; cntxt must be an
	 * Activity.
	 */
	public void confirmDialog(final String _title, final String _msg) {
		try {
			((Activity) cntxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(cntxt)
							.setIcon(R.mipmap.ic_launcher)
							.setTitle(_title)
							.setMessage(_msg)
							.setCancelable(false)
							.setPositiveButton(cntxt.getString(R.string.lbl_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * pretty turns "fecha_alta" into "FECHA ALTA"; otherwise "Por Enviar" becomes "por_enviar",
	 * the form used in the c_ status classes.
	 */
	public String changeSpaces(String text, boolean pretty) {
		if (pretty) {
			return text.replace("_", " ").toUpperCase();
		} else {
			return text.replace(" ", "_").toLowerCase();
		}
	}

	/**
	 * Fills the descarte.html asset for one discard record: VAR_LBL_* markers get resource labels
	 * and VAR_VAL_* markers get row values. The first row consumes the markers, so any later rows
	 * leave the text unchanged. A missing asset, an unparsable date or a null column value ends in
	 * null.
	 */
	public String renderFormat(String descarte_id) {
		String html = null;
		final DBHelper helper = new DBHelper(cntxt, "db_SICESE", null,
				59);

		final String html_format = getStringFromHtml("descarte.html");
		try {
			html = html_format;
			try (Cursor cr = helper.selectDescarteInfo(descarte_id)) {

				if (cr != null) {
					if (cr.moveToFirst()) {
						do {

							String html_tmp = html.replace("VAR_TITULO_DOC",
									cntxt.getString(R.string.descarte_title))
									.replace("VAR_LBL_FECHA", cntxt.getString(R.string.descarte_lbl_fecha))
									.replace("VAR_LBL_FUNCIONARIO", cntxt.getString(R.string.descarte_lbl_funcionario))
									.replace("VAR_LBL_EPOCA", cntxt.getString(R.string.descarte_lbl_epoca))
									.replace("VAR_LBL_PRODUCTOR", cntxt.getString(R.string.descarte_lbl_productor))
									.replace("VAR_LBL_ARCHIVO", cntxt.getString(R.string.descarte_lbl_archivo))
									.replace("VAR_LBL_CICLO", cntxt.getString(R.string.descarte_lbl_ciclo));

							String fecha = cr.getString(cr.getColumnIndex("fecha"));
							// SimpleDateFormat is lenient by default here, so out-of-range fields
							// roll over instead of failing.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							Date actualDate = formatter.parse(fecha);
							Date currentDate = new Date();

							Calendar c = new GregorianCalendar();
							c.setTime(actualDate);

							// Calendar months start at 0, hence the +1 for the month shown.
							html = html_tmp.replace("VAR_VAL_FECHA_DIA", String.valueOf(c.get(Calendar.DAY_OF_MONTH)))
									.replace("VAR_VAL_FECHA_MES", String.valueOf(c.get(Calendar.MONTH) + 1))
									.replace("VAR_VAL_FECHA_ANO", String.valueOf(c.get(Calendar.YEAR)))
									.replace("VAR_VAL_CICLO",
											cr.getString(cr.getColumnIndex("ciclo_name")))
									.replace("VAR_VAL_EPOCA",
											cr.getString(cr.getColumnIndex("epoca_name")))
									.replace("VAR_VAL_CATEGORIA",
											cr.getString(cr.getColumnIndex("categoria_name")))
									.replace("VAR_VAL_NOM_CAMPO",
											cr.getString(cr.getColumnIndex("field_name")))
									.replace("VAR_VAL_NOM_CULTIVO",
											cr.getString(cr.getColumnIndex("cultivo_name")))
									.replace("VAR_VAL_NOM_CULTIVAR",
											helper.getValorPorID("variedades", cr.getString(cr.getColumnIndex("cultivar"))))
									.replace("VAR_VAL_MZ_TOTAL", cr.getString(cr.getColumnIndex("sup_total")))
									.replace("VAR_VAL_MZ_DESCARTE",
											cr.getString(cr.getColumnIndex("sup_descarte")))
									.replace("VAR_VAL_OBSERVACIONES",
											cr.getString(cr.getColumnIndex("observacion")));
						} while (cr.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			html = null;
		}
		return html;
	}

	/**
	 * Reads a UTF-8 asset and joins its lines with no line breaks, so the result is one long line
	 * and asset scripts cannot rely on line-ending comments. A missing asset gives null.
	 */
	public String getStringFromHtml(String filePath) {
		String ret = "";
		try {
			StringBuilder buf = new StringBuilder();
			InputStream in = cntxt.getAssets().open(filePath);
			BufferedReader in2 = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String str;

			while ((str = in2.readLine()) != null) {
				buf.append(str);
			}

			in2.close();
			ret = buf.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Steps "1" to "2", "2" to "3", "3" to "4" and "4" to "5"; "5" stays "5", and any other value
	 * gives "7". A null category makes the string switch throw, which is caught and gives null.
	 */
	public String getNextCategoria(String categoria) {
		String nextCategoria = null;
		try {
			switch (categoria) {
			case "1":
				nextCategoria = "2";
				break;
			case "2":
				nextCategoria = "3";
				break;
			case "3":
				nextCategoria = "4";
				break;
			case "4":
				nextCategoria = "5";
				break;
			case "5":
				nextCategoria = "5";
				break;
			default:
				nextCategoria = "7";
			}
		} catch (Exception ex) {
			nextCategoria = null;
			ex.printStackTrace();
		}
		return nextCategoria;
	}

	/**
	 * Maps a bearing in degrees, as Location.bearingTo returns it (-180 to 180, east positive), to
	 * one of eight 45° sectors centred on the compass points. Upper sector bounds are inclusive:
	 * 22.5 gives "N", 30 gives "NE", -22.5 gives "NW", and -100 gives "W". A value outside that
	 * range, or NaN, gives "".
	 */
	public String getOrien(float bearing) {
		String direction = "";
		// North
		if (bearing > -22.5 && bearing <= 0 || bearing > 0 && bearing <= 22.5) {
			direction = "N";
		}

		// NorthEast
		if (bearing > 22.5 && bearing <= 67.5) {
			direction = "NE";
		}

		// East
		if (bearing > 67.5 && bearing <= 112.5) {
			direction = "E";
		}

		// SouthEast
		if (bearing > 112.5 && bearing <= 157.5) {
			direction = "SE";
		}

		// South
		if (bearing > 157.5 && bearing <= 180 || bearing < -157.5
				&& bearing >= -180) {
			direction = "S";
		}

		// SouthWest
		if (bearing > -157.5 && bearing <= -112.5) {
			direction = "SW";
		}

		// West
		if (bearing > -112.5 && bearing <= -67.5) {
			direction = "W";
		}

		// NorthWest
		if (bearing > -67.5 && bearing <= -22.5) {
			direction = "NW";
		}

		return direction;
	}

	public boolean puedeInsertar() {
		return true;
	}

	public boolean showResumenCaso(int estado, boolean puedeEditar) {
		boolean _bln_return = true;
		return _bln_return;
	}
}
