package cyroto.mobile.semillas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.function.Function;
import java.util.function.Predicate;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: the device's stand-ins, the server's stand-in and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String IMEI = "356938035643809";

    protected StubServer server;
    protected main activity;
    protected Application app;

    @Before
    public void setUpHost() {
        server = new StubServer(Paths.get("stubs/data.txt"));
        server.start();
        Constants.SERVER = server.url();
        Constants.UPLOAD_SERVER = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setImei(IMEI);
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setImei(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** How many listeners are registered for GPS updates now. */
    protected int gpsListeners() {
        return shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    /** Opens main as the launcher does. */
    protected main startApp() {
        activity = Robolectric.buildActivity(main.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at the given place with the given accuracy in metres. */
    protected void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The device's network, on (Wi-Fi connected) or off. */
    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A view of the current fragment. */
    protected <T extends View> T view(int id) {
        return current().getView().findViewById(id);
    }

    protected String textOf(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Clicks a button that must be enabled. */
    protected void clickEnabled(int id) {
        assertTrue(view(id).isEnabled());
        click(id);
    }

    /** Presses the positive button of the dialog on top (android.app or support v7). */
    protected void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** Sets a date field through its picker; month counts from 0 as in DatePicker. */
    protected void date(int id, int year, int month, int day) {
        click(id);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        confirm();
    }

    /** Picks in a spinner the entry whose label is the given one. */
    protected void choose(int spinnerId, String label) {
        select(spinnerId, label::equals, "not in the list: " + label);
    }

    /** Starts the app, downloads the given catalogues and picks the case after a precise fix. */
    protected void openCase(String codigo, double lat, double lon, String... catalogues) {
        startApp();
        FuncionesGenerales func = new FuncionesGenerales(activity);
        for (String t : catalogues) {
            assertTrue(t, func.updateTable(t, true));
        }
        fix(lat, lon, 5);
        pickCase(codigo);
    }

    /** Picks the case in Seleccion's spinner as a user does. */
    protected void pickCase(String codigo) {
        select(R.id.spin_list, item -> item.contains("[" + codigo + "]"), "case not listed: " + codigo);
    }

    private void select(int spinnerId, Predicate<String> match, String missing) {
        Spinner s = view(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (match.test(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        fail(missing);
    }

    /** Opens a drawer item as a tap on it does. */
    protected void nav(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The app's local database. */
    protected DBHelper db() {
        return new DBHelper(app, "db_SICESE", null, 59);
    }

    /** The first column of the query's first row, or null when there is no row. */
    protected String query(String sql) {
        return first(sql, c -> c.getString(0));
    }

    protected int queryInt(String sql) {
        return first(sql, c -> c.getInt(0));
    }

    protected double queryDouble(String sql) {
        return first(sql, c -> c.getDouble(0));
    }

    private <T> T first(String sql, Function<Cursor, T> read) {
        try (Cursor c = db().getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? read.apply(c) : null;
        }
    }

    /** The text of the last message FuncionesGenerales.alert showed, or null. */
    protected String lastAlert() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.txtToast)).getText().toString();
    }
}
