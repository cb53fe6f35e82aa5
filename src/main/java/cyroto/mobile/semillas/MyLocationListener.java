/*
 * Receives location updates from the Android location service, shows the position in three text
 * views, and writes formatted latitude, longitude, accuracy and satellite time into the shared
 * map, which getDistance later reads back. Each fix updates the global flags in Constants, and
 * checkAccuracy compares the fix's accuracy with Constants.MIN_ACCURACY to enable or disable the
 * form of the active tab through habilitar. When search is on, nearby points from the database
 * fill the list, and tapping a row stores its id and status in Constants. The provider and status
 * callbacks either clear the display and flags through noGPS or reset the flags when GPS returns.
 */
package cyroto.mobile.semillas;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener{
    DBHelper dbH;
    FuncionesGenerales func;
    /**
     * Elapsed-realtime timestamp of the last fix, which onStatusChanged uses to decide whether the
     * fix is still fresh.
     */
    long mLastLocationMillis;
    /**
     * The constructor's noGPS call overwrites this with 100000 right away, and each fix then
     * replaces it with its accuracy in meters.
     */
    float accuracy = 10000;
    Location mLastLocation;
    TextView txtLat,txtLon,txtPrec,txtDist,txtInfo;
    /**
     * Map owned by the caller; the keys latitud, longitud, accuracy, Constants.nomHoraSat and
     * distancia_qr hold formatted strings rather than numbers.
     */
    Map<String,String> map;
    ListView mList;
    /**
     * Display format of up to five decimals using default-locale symbols, so 19.4326077 shows as
     * 19.43261 and the separator can be a comma on some devices.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
    boolean buscar = false;
    /**
     * Rows returned by fillList; the click listener reads column 0 as the location id and column 2
     * as the case status, so row order must match list positions.
     */
    String[] arr[];
    String [][] arr2[];
    Method fn;
    Context cntxt;
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    /**
     * English symbols keep '.' as the decimal separator so getDistance can parse these strings
     * with Double.valueOf; with the DOWN rounding set in the constructor, formatter2 turns
     * 12.34567 into 12.3456.
     */
    DecimalFormat  formatter =new DecimalFormat("#.##############",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat  formatter2 =new DecimalFormat("#.####",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat  formatter3 =new DecimalFormat("#.###",DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * txtDist and mList may be null, since every use checks them first; the other views are
     * written without null checks.
     */
    public MyLocationListener(Context cntxt, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtDist, ListView mList, boolean buscar, Map<String,String> map, TextView txtInfo){
        this.cntxt = cntxt;
        func=new FuncionesGenerales(this.cntxt);
        dbH=new DBHelper(this.cntxt,"db_SICESE",null,59);
        this.txtLat=txtLat;
        this.txtLon=txtLon;
        this.txtPrec=txtPrec;
        this.txtDist=txtDist;
        this.txtInfo = txtInfo;
        this.buscar = buscar;
        this.map = map;

        this.mList = mList;
        formatter.setRoundingMode(RoundingMode.DOWN);
        formatter2.setRoundingMode(RoundingMode.DOWN);
        formatter3.setRoundingMode(RoundingMode.DOWN);

        // Starts in the no-GPS state, with the flags false, the fields blank and the waiting
        // message shown until the first fix.
        noGPS(cntxt.getString(R.string.msg_esperando_posicion));
    }
    @Override
    public void onLocationChanged(Location location) {
        try{
            if (location == null) return;

            // A non-null location proves there is both GPS and a fix; hasAccuracy is decided
            // separately in checkAccuracy.
            Constants.hasGPS = true;
            Constants.hasFix = true;
            mLastLocationMillis = SystemClock.elapsedRealtime();
            mLastLocation = location;

            txtLat.setText(String.valueOf(format.format(location.getLatitude())));
            txtLon.setText(String.valueOf(format.format(location.getLongitude())));
            txtPrec.setText(String.valueOf(format.format(location.getAccuracy())));
            accuracy = location.getAccuracy();
            // checkAccuracy reads the field, so it must run after the assignment above.
            checkAccuracy();

            Date curDate = new Date(location.getTime());
            // location.getTime is UTC milliseconds, and the GMT zone keeps the saved time
            // independent of the device's zone.
            formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));

            // These entries must be written before getDistance runs below, because it rebuilds the
            // current position from them.
            map.put("latitud",formatter.format(location.getLatitude()));
            map.put("longitud",formatter.format(location.getLongitude()));
            map.put("accuracy",formatter2.format(location.getAccuracy()));
            map.put(Constants.nomHoraSat,String.valueOf(formatFecha.format(curDate)));

            // Cursor rows are only needed while fillList runs, and try-with-resources closes the
            // cursor even when filling fails.
            if(buscar&& mList!=null){
                try(Cursor c=dbH.getNearlyPoints(location.getLatitude(),location.getLongitude())){
                    if(c.moveToFirst()){
                        arr=null;
                        // arr is replaced on each fix and the listener reads it at click time, so
                        // a tap always indexes the latest rows.
                        arr= func.fillList(c,mList,location.getLongitude(),location.getLatitude());
                        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try{
                                    Constants.ubicacion_id=Integer.valueOf(arr[position][0]);
                                    Constants.caso_status=Integer.valueOf(arr[position][2]);
                                    Constants.method=1;
                                    ((Seleccion)Constants.MAP_FR.get(0)).resetRegistro(true);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        // When no nearby points are found, the list is emptied instead of keeping
                        // stale rows.
                        mList.setAdapter(null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (txtDist != null) {
                // A distance is shown only once a location id is selected and neither stored
                // coordinate is still -1.
                if(Constants.ubicacion_id>0&& Constants.ubicacion_lat!=-1&& Constants.ubicacion_lon!=-1){
                    getDistance(txtDist);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the target from Constants.ubicacion_lat/lon and the current position from the map
     * strings, shows the distance with two decimals and the direction from func.getOrien, and
     * stores the distance truncated to three decimals; for example, 1234.5678 m shows 1,234.57 in
     * an English locale and is stored as 1234.567.
     */
    private void getDistance(View v){
        try {
            Location ubicacion = new Location("QR");
            ubicacion.setLongitude(Constants.ubicacion_lon);
            ubicacion.setLatitude(Constants.ubicacion_lat);

            Location actual = new Location("GPS");
            actual.setLongitude(Double.valueOf(map.get("longitud")));
            actual.setLatitude(Double.valueOf(map.get("latitud")));

            TextView txtView=(TextView) v;

            // Bearing in degrees east of true north, in the range -180 to 180.
            float bear=actual.bearingTo(ubicacion);
            String orien=func.getOrien(bear);

            txtView.setText(format3.format(actual.distanceTo(ubicacion))+" m. | Dir: "+orien);
            map.put("distancia_qr",formatter3.format(actual.distanceTo(ubicacion)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps Constants.tab_active values 7 to 15, 17 and 18 to their fragment class in MAP_FR and
     * toggles that fragment only if it is registered and visible; any other tab value, such as 4
     * or 16, does nothing.
     */
    private void habilitar(boolean habilitado){
        switch(Constants.tab_active){
            case 7:
                a11_origen_semilla ia11=(a11_origen_semilla) Constants.MAP_FR.get(a11_origen_semilla.class);
                if(ia11!=null&&ia11.isVisible()) ia11.habilitar(habilitado);
                break;
            case 8: a12_semilla_producir ia12=(a12_semilla_producir) Constants.MAP_FR.get(a12_semilla_producir.class);
                if(ia12!=null&&ia12.isVisible()) ia12.habilitar(habilitado);
                break;
            case 9: a13_seleccion_terreno_det ia13=(a13_seleccion_terreno_det) Constants.MAP_FR.get(a13_seleccion_terreno_det.class);
                if(ia13!=null&&ia13.isVisible()) ia13.habilitar(habilitado);
                break;
            case 10: a14_resultado ia14=(a14_resultado) Constants.MAP_FR.get(a14_resultado.class);
                if(ia14!=null&&ia14.isVisible()) ia14.habilitar(habilitado);
                break;
            case 11: a21_datos_siembra ia21=(a21_datos_siembra) Constants.MAP_FR.get(a21_datos_siembra.class);
                if(ia21!=null&&ia21.isVisible()) ia21.habilitar(habilitado);
                break;
            case 12: a22_datos_tecnicos ia22=(a22_datos_tecnicos) Constants.MAP_FR.get(a22_datos_tecnicos.class);
                if(ia22!=null&&ia22.isVisible()) ia22.habilitar(habilitado);
                break;
            case 13: a23_evaluacion_tecnica ia23=(a23_evaluacion_tecnica) Constants.MAP_FR.get(a23_evaluacion_tecnica.class);
                if(ia23!=null&&ia23.isVisible()) ia23.habilitar(habilitado);
                break;
            case 14: a31_estimacion_cosecha ia31=(a31_estimacion_cosecha) Constants.MAP_FR.get(a31_estimacion_cosecha.class);
                if(ia31!=null&&ia31.isVisible()) ia31.habilitar(habilitado);
                break;
            case 15: a41_inspeccion_cosecha ia41=(a41_inspeccion_cosecha) Constants.MAP_FR.get(a41_inspeccion_cosecha.class);
                if(ia41!=null&&ia41.isVisible()) ia41.habilitar(habilitado);
                break;
            case 17: b1_descarte ib1=(b1_descarte) Constants.MAP_FR.get(b1_descarte.class);
                if(ib1!=null&&ib1.isVisible()) ib1.habilitar(habilitado);
                break;
            case 18: a51_inspeccion_cosecha_final ia51=(a51_inspeccion_cosecha_final) Constants.MAP_FR.get(a51_inspeccion_cosecha_final.class);
                if(ia51!=null&&ia51.isVisible()) ia51.habilitar(habilitado);
                break;
        }
    }
    /**
     * Clears the global flags, the shown coordinates, the distance and the list, then puts msg in
     * txtInfo; any exception is printed and the remaining steps are skipped.
     */
    private void noGPS(final String msg){
        try{
            Constants.hasGPS = false;
            Constants.hasAccuracy = false;
            Constants.hasFix = false;
            accuracy = 100000;

            txtLon.setText("");
            txtLat.setText("");
            txtPrec.setText("");
            if(txtDist!=null){
                txtDist.setText("");
            }
            if(mList!=null){
                mList.setAdapter(null);
            }
            txtInfo.setText(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Accuracy at or below the threshold sets hasAccuracy, clears the message and enables the
     * form; otherwise it shows the precision message and disables the form, but hasAccuracy is
     * left as it was, since only noGPS and onProviderEnabled clear it.
     */
    private void checkAccuracy(){
        try{
            if(accuracy<=Constants.MIN_ACCURACY) {
                Constants.hasAccuracy = true;
                func.setMsg("",txtInfo);
                habilitar(true);
            }else{
                func.setMsg(cntxt.getString(R.string.msg_precision),txtInfo);
                habilitar(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onProviderDisabled(String provider) {
        // The alert and message are shown first, then the form is disabled, and noGPS writes the
        // same message again after clearing the fields and flags.
        func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
        func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS),txtInfo);
        habilitar(false);
        noGPS(cntxt.getString(R.string.msg_habilitar_GPS));
    }

    @Override
    public void onProviderEnabled(String provider) {
        // GPS is on again, but there is no fix or accuracy until the next onLocationChanged call.
        Constants.hasAccuracy = false;
        Constants.hasFix = false;
        Constants.hasGPS = true;
        func.alert(cntxt.getString(R.string.msg_GPS_activado));
        func.setMsg(cntxt.getString(R.string.msg_GPS_activado),txtInfo);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch(status){
            case LocationProvider.AVAILABLE:
                Constants.hasFix = true;
                Constants.hasGPS = true;
                break;
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                // The fix counts as lost when the last location is more than 3 seconds old
                if(mLastLocation!=null){
                    Constants.hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
                }
                // With a last fix 2500 ms old, hasFix stays true; at 3200 ms it becomes false and
                // the waiting message appears; if no location ever arrived, the earlier hasFix
                // value decides.
                if(!Constants.hasFix){
                    func.setMsg(cntxt.getString(R.string.msg_esperando_posicion),txtInfo);
                }
                break;
        }
    }
}
