package cyroto.mobile.semillas;

import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Global state shared by the activity, the fragments and the helpers. FuncionesGenerales.resetApp
 * replaces every map and set with a new empty one and fills MAP_FR_TITLES, MAP_FR_NAV and
 * HASH_OMITIR_DETALLE; the empty collections below only cover the time before that first call.
 */
public class Constants {

    // ---------------------------------------------------------------------------------------------
    // Application and UI
    // ---------------------------------------------------------------------------------------------

    /** The running activity; main.onCreate sets it. */
    public static AppCompatActivity app;

    /** Drawer item that is checked now, or null. */
    public static MenuItem selectedItem;

    /** Toast shown by FuncionesGenerales.alert, and the one shown before it. */
    public static Toast mToast;
    public static Toast lastMToast;

    /** Filled by main.onCreate from FuncionesGenerales.getIMEI. */
    public static String MyIMEI;

    /** When true, numeric capture fields start with random numbers instead of "0". */
    public static boolean debug = false;
    /** When true, Subir_datos shows the exception message instead of the generic error. */
    public static boolean isDebuggable = false;

    /** Tab number of the fragment on screen (0 is Seleccion). */
    public static int tab_active = 0;

    /**
     * Rows per page of the DataTables reports. setNumeroDeLineas changes it with the screen height;
     * 10 is the value it uses for the smallest screens.
     */
    public static int numeroDeLineas = 10;
    public static int numeroDeRegistros = 0;
    /**
     * Set by setValorReferencia with the screen width; the start values are those it uses for a
     * narrow screen.
     */
    public static float valorReferencia = 22f;
    public static int wbFontSize = 10;

    /** Addresses of the server and of the upload server; the start and the tests set them. */
    public static String SERVER = "https://server.example";
    public static String UPLOAD_SERVER = "https://uploads.example";

    // ---------------------------------------------------------------------------------------------
    // GPS
    // ---------------------------------------------------------------------------------------------

    public static LocationManager mlocManager;
    public static LocationListener mlocListener;

    public static boolean hasGPS = false;
    public static boolean hasFix = false;
    public static boolean hasAccuracy = false;

    /** Largest accepted accuracy radius, in metres; a fix at or below it counts as precise. */
    public static float MIN_ACCURACY = 20f;

    /** Half side, in metres, of the box DBHelper.getNearlyPoints searches around the position. */
    public static double distLat = 500;
    public static double distLon = 500;

    // ---------------------------------------------------------------------------------------------
    // Selected case (ubicación)
    // ---------------------------------------------------------------------------------------------

    /** caso_id of the selected case; -1 means none is selected. */
    public static int ubicacion_id = -1;
    /** A coordinate of exactly 0 is read as "no position". */
    public static float ubicacion_lat = 0;
    public static float ubicacion_lon = 0;

    /** How the case was chosen: 0 none, 1 nearby list, 2 QR text, 3 spinner. */
    public static int method = 0;
    /** Raw QR text, fields separated by "&"; "" when there is none. */
    public static String qrRawText = "";

    /** Status of the selected case; Seleccion.resetRegistro chooses the form from it. */
    public static int caso_status = 0;

    /** Id of the main record being captured; -1 means none. */
    public static int main_id = -1;

    public static int ubic_caso_id = 0;
    public static int ubic_lote_id = 0;
    public static int ubic_finca_id = 0;
    public static String ubic_caso_name = "";
    public static String ubic_caso_fecha = "";
    public static String ubic_productor_name = "";
    public static String ubic_finca_name = "";
    public static String ubic_lote_name = "";

    // ---------------------------------------------------------------------------------------------
    // Tables and column names
    // ---------------------------------------------------------------------------------------------

    /** Main table; every new DBCreation sets it to "casos" again. */
    public static String table1 = "casos";
    /** Visit detail table, joined to table1 through its visita_id column. */
    public static String table2 = "visitas_detalle";

    /** Column names shared by the capture tables (see DBCreation). */
    public static String nomStatus = "status";
    public static String nomIMEI = "imei";
    public static String nomFecha = "fecha";
    public static String nomFechaHora = "fecha_hora";
    public static String nomHoraSat = "fecha_hora_sat";
    public static String nomCreated = "created";
    /** The tables keep the update time in "modified"; none has an "updated" column. */
    public static String nomUpdated = "modified";

    /** Keys in MAP_REG of the two signature image paths. */
    public static String firma_1 = "firma_1";
    public static String firma_2 = "firma_2";

    // ---------------------------------------------------------------------------------------------
    // Shared maps
    // ---------------------------------------------------------------------------------------------

    /** Row of table1 being captured, column name to value. */
    public static Map<String, String> MAP_REG = new HashMap<>();
    /** Row of table2 being captured, column name to value. */
    public static Map<String, String> MAP_REG_DET = new HashMap<>();

    /** Captured rows: table name, then row key, then column name to value. */
    public static Map<String, Map<String, Map<String, String>>> MAP_APP = new HashMap<>();
    /** Local id of the row of each table ("table" or "table|n"); -1 means not saved yet. */
    public static Map<String, Integer> MAP_APP_IDS = new HashMap<>();
    /** All local ids of each table loaded by addCursorToMap. */
    public static Map<String, Set<Integer>> MAP_APP_IDS_HASH = new HashMap<>();

    /** Open fragments, keyed by their class or by their tab number (0, 2, 4, 16). */
    public static Map<Object, Fragment> MAP_FR = new HashMap<>();
    /** Title shown in the action bar for each fragment class. */
    public static Map<Class<?>, String> MAP_FR_TITLES = new HashMap<>();
    /** Drawer item id of each fragment class. */
    public static Map<Class<?>, Integer> MAP_FR_NAV = new HashMap<>();

    /** Column renames applied when a cursor is turned into JSON. */
    public static Map<String, String> MAP_CAMBIA_NOMBRE = new HashMap<>();
    /** Columns left out when a cursor is turned into JSON. */
    public static Set<String> HASH_OMITIR_DETALLE = new HashSet<>();
    /** Parameters of getJSONFromUrl whose value is an image path, sent as Base64. */
    public static Set<String> MAP_IMAGES = new HashSet<>();

    /** Number of detail rows counted for each table by hasFullRecords. */
    public static Map<String, Integer> MAP_TABLA_CUENTA = new HashMap<>();
    /** Open follow-ups: verificacion_id to its "observacion" and "recomendacion". */
    public static Map<Integer, Map<String, String>> MAP_SEGUIMIENTO = new HashMap<>();
    /** Id column of a catalogue table when it is not "id". */
    public static Map<String, String> mapCatalogosID = new HashMap<>();
}
