package cyroto.mobile.semillas;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubs.StubServer;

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

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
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
