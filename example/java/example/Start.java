/*
 * Starts a local StubServer loaded from stubs/data.txt and points both server addresses in
 * Constants at it. It then sets the Robolectric device state: the phone-state permission, a device
 * id, the mock_location setting "0" and an enabled GPS provider. All of this happens before the
 * activity is built, so it is in place when setup() runs main's lifecycle. The main looper is
 * drained, the window is drawn to target/start.png and the action bar title is printed.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import cyroto.mobile.semillas.Constants;
import cyroto.mobile.semillas.main;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part and opens the app as the launcher would. The device is
 * Robolectric's shadows (an IMEI, mock location off, the GPS provider on) and the server is the
 * stand-in in stubs/, on this machine. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data.txt"));
        server.start();
        // Constants fields are static, so these addresses hold for every class that reads them for
        // the rest of the run.
        Constants.SERVER = server.url();
        Constants.UPLOAD_SERVER = server.url();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setup() takes main through create, start and resume and makes it visible, so the decor
        // view has been laid out and has a size.
        main activity = Robolectric.buildActivity(main.class).setup().get();
        // Runs the tasks still queued on the main looper after setup, so the screen drawn below is
        // the settled one.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; a width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getSupportActionBar().getTitle());
        server.stop();
    }
}
