/*
 * Shows the device's position on a Google map, with an accuracy circle, a position marker, an
 * optional trip path, and speed and coordinate labels. onCreate asks for the map asynchronously,
 * and setup_mapview does the rest. It loads saved settings into the static AppStatus flags, seeds
 * AppStatus.locTemp from the newest last known location, wires the popup checkboxes, may start
 * GpsService, and schedules two Handler runnables. rInterval redraws the overlays through
 * update_mapview every four seconds, which ends in updateCameraPosition. rUpdateSpeed refreshes
 * the speed label every second. The back button, back press and onDestroy all cancel both
 * runnables and stop GpsService.
 */
package com.briretro.briretro_free;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * This shows how to create a simple activity with a map and a marker on the map.
 * <p>
 * Notice how we deal with the possibility that the Google Play services APK is not
 * installed/enabled/updated on a user's device.
 */
public class ShowMap_apiv2 extends FragmentActivity implements OnMapReadyCallback {

    final int RQS_GooglePlayServices = 1;
    private String sDescr = "";
    private String sTripId = "";
    private String sUsername = "";
    private boolean bBusyUpdateMap = false;

    private boolean bShowSpeedFromGPS = false;
    private String sSpeedFromGPS = "0";
    private double dLatfromGPS = 0;
    private double dLngfromGPS = 0;
    private long lTimeFromGPS = 0;

    private boolean bAutoZoom = true;
    private float iZoomLevel = 0;
    private long lLastPositionTime = 0;

    /**
     * Map delivered by onMapReady. Every drawing step returns early or throws into its catch while
     * this is still null.
     */
    private GoogleMap googleMap;
    private GoogleMap map = null;
    /**
     * Set for the length of one update_mapview call and cleared in its finally block. Timer ticks
     * and most checkbox handlers skip a redraw while it is set.
     */
    private boolean bBusyUpdatingMap = false;
    /**
     * False until the first update_mapview run has applied the stored zoom. After that, zoom
     * changes are read back from the camera instead of being forced.
     */
    private boolean bGotFirst_Pos = false;

    /**
     * Overlays created on first use and then moved or restyled in place, so each update reuses one
     * object instead of adding duplicates. p_path is reset to null when the path is hidden so it
     * can be created again.
     */
    private Circle c_radius = null;
    private Marker m_start = null;
    private Marker m_here = null;
    private Polyline p_path = null;

    /**
     * Created in setup_mapview on the UI thread. It posts rInterval and rUpdateSpeed, and the exit
     * paths remove both through it.
     */
    private Handler handler;
    /**
     * Kept in fields so the menu icon can attach them again after a back press has detached them
     * from the checkboxes.
     */
    private View.OnClickListener satClick, pathClick;

    /**
     * Location service fetched in setup_mapview and used for last known fixes and for
     * unregistering the listeners below.
     */
    private LocationManager lm;
    private LocationListener locationlistener;
    private LocationListener locationlistener2;
    private LocationListener locationlistener3;

    private boolean bMapReady = false;

    /**
     * Coordinates of the last known fix chosen in setup_mapview, used to centre the camera once at
     * startup.
     */
    double dLat = 0;
    double dLng = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.mapview_apiv2);

            // The map arrives later through onMapReady. The request is made before the Play
            // services check, so the callback is registered either way.
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map_v2);
            mapFrag.getMapAsync(this);

            sTripId = Mapapalv2Activity.strTripID;

            // With Play services present, setup runs now, and onMapReady runs it again once the
            // map exists. Otherwise Play services shows its own error dialog, and no setup happens
            // from here.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext()) == ConnectionResult.SUCCESS) {
                setup_mapview();
            } else {
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getBaseContext());
                // 0x0a is only the request code handed to the dialog for its result.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, availability, 0x0a);
                dialog.show();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before setup_mapview runs, because the map type, camera and
        // overlays in setup all go through googleMap.
        this.googleMap = googleMap;
        setup_mapview();
    }

    /**
     * The first back press only closes an open settings popup and detaches the satellite and path
     * checkbox listeners, which the menu icon attaches again. Otherwise it stops updates and the
     * GPS service, closes this screen without animation, and opens the main activity.
     */
    @Override
    public void onBackPressed() {
        try {

            // The popup visibility decides the branch, so a single back press never both closes
            // the popup and leaves the screen.
            LinearLayout ll = (LinearLayout) findViewById(R.id.layout_menu_pop_mapv2);
            if (ll.getVisibility() == View.VISIBLE) {
                ll.setVisibility(View.INVISIBLE);
                CheckBox cbx = (CheckBox) findViewById(R.id.cbx_mapv2_sat);
                cbx.setOnClickListener(null);
                cbx = (CheckBox) findViewById(R.id.cbx_mapv2_path);
                cbx.setOnClickListener(null);
            } else {
                removeAllLocationlisteners();
                try {
                    // handler is only assigned inside setup_mapview, so it can be null if setup
                    // failed early; the catch covers that case.
                    handler.removeCallbacks(rInterval);
                    handler.removeCallbacks(rUpdateSpeed);
                } catch (Exception e3) {
                    /* empty */
                }
                // The service is stopped before finishing, so leaving the map also ends location
                // tracking. The main activity is then started explicitly as the next screen.
                stopService(new Intent(ShowMap_apiv2.this, GpsService.class));

                finish();
                overridePendingTransition(0, 0);

                Intent intent = new Intent(ShowMap_apiv2.this, Mapapalv2Activity.class);
                startActivity(intent);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Unregisters each of the three listener fields that is non-null from lm. Any failure is
     * swallowed so the exit paths that call this still go on to stop the runnables and the
     * service.
     */
    private void removeAllLocationlisteners() {
        try {
            if (locationlistener != null)
                lm.removeUpdates(locationlistener);
            if (locationlistener2 != null)
                lm.removeUpdates(locationlistener2);
            if (locationlistener3 != null)
                lm.removeUpdates(locationlistener3);
        } catch (Exception e) {
        }
    }

    /**
     * true means satellite imagery: white text with a black shadow. false means the normal map:
     * black text with a white shadow. A shadow radius of 4 with zero offset draws an even halo so
     * the labels stay readable on either background.
     */
    private void setTextForSatellite(boolean b) {
        try {
            TextView tv_speed = (TextView) findViewById(R.id.textView_mapv2_speed);
            TextView tv_speed_unit = (TextView) findViewById(R.id.textView_mapv2_unit);
            TextView tv_lat = (TextView) findViewById(R.id.textView_mapv2_lat);
            TextView tv_lng = (TextView) findViewById(R.id.textView_mapv2_lng);

            if (b) {
                int iShadow = 0xFF000000;
                float fShadowSize = 4f;
                tv_speed.setTextColor(0xFFFFFFFF);
                tv_speed.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_speed_unit.setTextColor(0xFFFFFFFF);
                tv_speed_unit.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_lat.setTextColor(0xFFFFFFFF);
                tv_lat.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_lng.setTextColor(0xFFFFFFFF);
                tv_lng.setShadowLayer(fShadowSize, 0, 0, iShadow);
            } else {
                int iShadow = 0xFFFFFFFF;
                float fShadowSize = 4f;
                tv_speed.setTextColor(0xFF000000);
                tv_speed.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_speed_unit.setTextColor(0xFF000000);
                tv_speed_unit.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_lat.setTextColor(0xFF000000);
                tv_lat.setShadowLayer(fShadowSize, 0, 0, iShadow);
                tv_lng.setTextColor(0xFF000000);
                tv_lng.setShadowLayer(fShadowSize, 0, 0, iShadow);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the five map flags with commit, which stores them synchronously before returning.
     * load_map_settings must use the same file name and keys.
     */
    private void save_map_settings() {
        try {
            SharedPreferences pref = getSharedPreferences("save_mapsettings", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("bMapTilt", AppStatus.bMapTilt);
            editor.putBoolean("bMapShowPath", AppStatus.bMapShowPath);
            editor.putBoolean("bMapFollow", AppStatus.bMapFollow);
            editor.putBoolean("bMapKeepScreenOn", AppStatus.bMapKeepScreenOn);
            editor.putBoolean("bSat", AppStatus.bSat);
            editor.commit();
        } catch (Exception e) {
            AppStatus.log(this, "Exception:ShowMap:save_settings " + e.getMessage());
        }
    }

    /**
     * A missing key falls back to its default. Satellite starts off; tilt, path, keep-screen-on
     * and follow start on.
     */
    private void load_map_settings() {
        try {
            SharedPreferences pref = getSharedPreferences("save_mapsettings", Context.MODE_PRIVATE);

            AppStatus.bSat = pref.getBoolean("bSat", false);
            AppStatus.bMapTilt = pref.getBoolean("bMapTilt", true);
            AppStatus.bMapShowPath = pref.getBoolean("bMapShowPath", true);
            AppStatus.bMapKeepScreenOn = pref.getBoolean("bMapKeepScreenOn", true);
            AppStatus.bMapFollow = pref.getBoolean("bMapFollow", true);
        } catch (Exception e) {
            AppStatus.log(this, "Exception:ShowMap:load_settings " + e.getMessage());
        }
    }

    private void setup_mapview() {
        try {

            load_map_settings();

            // Every entry to the map starts at zoom 16. Manual zoom changes are only picked up
            // later in update_mapview.
            AppStatus.fZoom = 16;

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            final RelativeLayout rel_map = (RelativeLayout) findViewById(R.id.rel_lay_mapv2);

            try {
                // Without fine-location permission no fix is seeded, so AppStatus.locTemp keeps
                // whatever value it already had.
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    Location gps_Location = null;
                    Location network_Location = null;

                    gps_Location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    network_Location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    boolean bAdd = false;

                    // Prefer the most recent of both last known locations
                    if (gps_Location != null && network_Location != null) {
                        // Ties go to GPS. Example: a GPS fix with time 1000 and a network fix with
                        // time 2000 picks the network fix.
                        if (gps_Location.getTime() >= network_Location.getTime()) {
                            dLat = gps_Location.getLatitude();
                            dLng = gps_Location.getLongitude();
                            AppStatus.locTemp = gps_Location;
                        } else {
                            dLat = network_Location.getLatitude();
                            dLng = network_Location.getLongitude();
                            AppStatus.locTemp = network_Location;
                        }
                        bAdd = true;
                    } else {
                        // At most one of the two fixes is non-null in this branch, so only one
                        // assignment runs. If both are null, bAdd stays false.
                        if (network_Location != null) {
                            dLat = network_Location.getLatitude();
                            dLng = network_Location.getLongitude();

                            AppStatus.locTemp = network_Location;
                            bAdd = true;
                        }
                        if (gps_Location != null) {
                            dLat = gps_Location.getLatitude();
                            dLng = gps_Location.getLongitude();
                            AppStatus.locTemp = gps_Location;
                            bAdd = true;
                        }
                    }

                    // Only move the camera when a location is known
                    if (bAdd) {
                        LatLng position = new LatLng(dLat, dLng);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                    }

                }
            } catch (Exception e) {
            }


            // A Handler built with no arguments binds to the calling thread's looper, so both
            // runnables run on the UI thread and may touch views.
            handler = new Handler();

            Button btn_back = (Button) findViewById(R.id.button_back_to_main);
            // Repeats the exit branch of onBackPressed, so the runnables, listeners and service
            // are torn down the same way from either exit.
            btn_back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    removeAllLocationlisteners();

                    try {
                        handler.removeCallbacks(rInterval);
                        handler.removeCallbacks(rUpdateSpeed);
                    } catch (Exception e3) {
                        /* empty */
                    }
                    try {
                        stopService(new Intent(ShowMap_apiv2.this, GpsService.class));
                        finish();
                        overridePendingTransition(0, 0);

                        Intent intent = new Intent(ShowMap_apiv2.this, Mapapalv2Activity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final ImageView imgview = (ImageView) findViewById(R.id.imageView_menu_pop_mapv2);
            imgview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening the popup attaches the satellite and path listeners again, because a
                    // back press that closed the popup set them to null.
                    LinearLayout ll = (LinearLayout) findViewById(R.id.layout_menu_pop_mapv2);
                    if (ll.getVisibility() == View.VISIBLE) {
                        ll.setVisibility(View.INVISIBLE);
                    } else {
                        ll.setVisibility(View.VISIBLE);
                        ((CheckBox) findViewById(R.id.cbx_mapv2_sat)).setOnClickListener(satClick);
                        ((CheckBox) findViewById(R.id.cbx_mapv2_path)).setOnClickListener(pathClick);
                    }
                }
            });


            final CheckBox cbx_s = (CheckBox) findViewById(R.id.cbx_mapv2_sat);
            // The checkbox and the map type are both set from the loaded flag before any listener
            // is attached, so setting the checked state here fires no handler.
            if (AppStatus.bSat) {
                cbx_s.setChecked(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                cbx_s.setChecked(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            setTextForSatellite(AppStatus.bSat);

            // Each toggle saves all five flags, recolours the labels to suit the new background,
            // and redraws at once unless an update is already running.
            cbx_s.setOnClickListener(satClick = new View.OnClickListener() {
                public void onClick(View v) {
                    if (((CheckBox) findViewById(R.id.cbx_mapv2_sat)).isChecked()) {
                        AppStatus.bSat = true;
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else {
                        AppStatus.bSat = false;
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                    save_map_settings();
                    setTextForSatellite(AppStatus.bSat);
                    if (bBusyUpdatingMap == false)
                        update_mapview();
                }

            });

            final CheckBox cbx_p = (CheckBox) findViewById(R.id.cbx_mapv2_path);
            cbx_p.setChecked(AppStatus.bMapShowPath);
            cbx_p.setOnClickListener(pathClick = new View.OnClickListener() {
                public void onClick(View v) {
                    if (((CheckBox) findViewById(R.id.cbx_mapv2_path)).isChecked()) {
                        AppStatus.bMapShowPath = true;
                    } else {
                        AppStatus.bMapShowPath = false;
                    }
                    save_map_settings();
                    // An immediate redraw happens only when sTripId is "0" and no update is
                    // running. Otherwise the new path setting shows on the next rInterval tick.
                    if (bBusyUpdatingMap == false && sTripId.equals("0")) {
                        update_mapview();
                    }
                }

            });

            final CheckBox cbx_t = (CheckBox) findViewById(R.id.cbx_mapv2_tilt);
            cbx_t.setChecked(AppStatus.bMapTilt);
            cbx_t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (((CheckBox) findViewById(R.id.cbx_mapv2_tilt)).isChecked()) {
                        AppStatus.bMapTilt = true;
                    } else {
                        AppStatus.bMapTilt = false;
                    }
                    save_map_settings();
                    // Redraws without checking bBusyUpdatingMap. updateCameraPosition inside the
                    // redraw then switches between the tilted, rotated camera and the flat,
                    // north-up one.
                    update_mapview();
                }

            });

            final CheckBox cbx_center = (CheckBox) findViewById(R.id.cbx_mapv2_center);
            if (AppStatus.bMapFollow) {
                cbx_center.setChecked(true);
            } else {
                cbx_center.setChecked(false);
            }
            // Follow mode makes updateCameraPosition centre on the current location. Turning it
            // off keeps the camera on whatever target the user panned to.
            cbx_center.setOnClickListener(v -> {
                if (((CheckBox) findViewById(R.id.cbx_mapv2_center)).isChecked()) {
                    AppStatus.bMapFollow = true;
                } else {
                    AppStatus.bMapFollow = false;
                }
                save_map_settings();
                if (bBusyUpdatingMap == false)
                    update_mapview();
            });

            final CheckBox cbx_k = (CheckBox) findViewById(R.id.cbx_mapv2_keep_screen_on);
            if (AppStatus.bMapKeepScreenOn) {
                cbx_k.setChecked(true);
                // Keep-screen-on is set on the root layout view, so it holds only while this
                // layout is shown.
                rel_map.setKeepScreenOn(true);
            } else {
                cbx_k.setChecked(false);
                rel_map.setKeepScreenOn(false);
            }
            cbx_k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (((CheckBox) findViewById(R.id.cbx_mapv2_keep_screen_on)).isChecked()) {
                        AppStatus.bMapKeepScreenOn = true;
                        rel_map.setKeepScreenOn(true);
                    } else {
                        AppStatus.bMapKeepScreenOn = false;
                        rel_map.setKeepScreenOn(false);
                    }
                    save_map_settings();
                    if (bBusyUpdatingMap == false)
                        update_mapview();
                }

            });

            setTextForSatellite(AppStatus.bSat);

            // Moves the camera to the seeded location at zoom 16 before the first timer tick,
            // provided a fix exists.
            updateCameraPosition();

            if (Mapapalv2Activity.strTripID.equals("0")) {
                // GpsService is started only for trip id "0", and only when findService reports it
                // is not already running.
                if (AppStatus.findService("com.briretro.briretro_free.GpsService") == false) {
                    Intent intent2 = new Intent(ShowMap_apiv2.this, GpsService.class);
                    startService(intent2);
                }
            }

            // The first redraw comes after one second and then every four seconds. The speed label
            // starts after two seconds and then updates every second.
            handler.postDelayed(rInterval, 1000);
            handler.postDelayed(rUpdateSpeed, 2000);

            // Reached only if every earlier step succeeded, since any exception jumps past it to
            // the catch.
            bMapReady = true;

        } catch (Exception e2) {
        }
    }


    /**
     * Reposts itself every 4000 ms whether or not it redrew. A tick that lands during a running
     * update is skipped rather than queued.
     */
    private Runnable rInterval = new Runnable() {
        public void run() {
            if (bBusyUpdatingMap == false)
                update_mapview();
            handler.postDelayed(rInterval, 4000);
        }
    };

    /**
     * Refreshes the start marker, the path polyline, the accuracy circle and the position marker
     * from AppStatus, then recentres the camera. It needs both a map and AppStatus.locTemp, and
     * returns at once if either is missing.
     */
    private void update_mapview() {
        // Check if we were successful in obtaining the map.
        if (googleMap == null)
            return;
        if (AppStatus.locTemp == null)
            return;

        try {
            bBusyUpdatingMap = true;

            if (bGotFirst_Pos) {
                // Zoom was changed manually
                if (AppStatus.fZoom != googleMap.getCameraPosition().zoom) {
                    AppStatus.fZoom = googleMap.getCameraPosition().zoom;
                    updateCameraPosition();
                }
            } else {
                // On the first run, the camera zooms to the stored level over 1000 ms before the
                // flag is set, so this branch runs only once.
                CameraUpdate cu = CameraUpdateFactory.zoomTo(AppStatus.fZoom);
                googleMap.animateCamera(cu, 1000, null);
                updateCameraPosition();
                bGotFirst_Pos = true;
            }

            // Draw trip path
            if (AppStatus.bMapShowPath) {
                // Both lists get the same points. rectOptions shapes the polyline the first time
                // it is created, and lstLatLng replaces its points on later runs, keeping the
                // translucent blue colour and width 6.
                List<LatLng> lstLatLng = new ArrayList<LatLng>();
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.color(0x660000FF);
                rectOptions.width(6f);
                rectOptions.visible(true);
                int i = 0;
                for (PositionData data : AppStatus.arrPositionData) {
                    LatLng latLng = new LatLng(data.dLat, data.dLng);
                    lstLatLng.add(latLng);
                    rectOptions.add(new LatLng(data.dLat, data.dLng));
                    // The first stored position is the trip start. Its marker is added once and
                    // only moved afterwards; with no stored positions, no start marker is touched.
                    if (i == 0) {
                        if (m_start == null) {
                            m_start = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title("Start")
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.map_start_trip)));
                        } else {
                            m_start.setPosition(latLng);
                        }
                    }
                    i++;
                }
                // The current fix is appended as the final vertex so the line runs up to the live
                // position, but only when AppStatus.dLat is non-zero.
                if (AppStatus.dLat != 0) {
                    rectOptions.add(new LatLng(AppStatus.locTemp.getLatitude(), AppStatus.locTemp.getLongitude()));
                    lstLatLng.add(new LatLng(AppStatus.locTemp.getLatitude(), AppStatus.locTemp.getLongitude()));
                }
                if (p_path == null)
                    p_path = googleMap.addPolyline(rectOptions);
                else
                    p_path.setPoints(lstLatLng);
            } else {
                if (p_path != null) {
                    p_path.remove();
                    p_path = null;
                }
            }

            // Draw position point
            if (AppStatus.locTemp.getLatitude() != 0) {
                LatLng latlng_cur = new LatLng(AppStatus.locTemp.getLatitude(), AppStatus.locTemp.getLongitude());

                // The circle radius is the fix accuracy in metres. Example: an accuracy of 12
                // draws a 12 m translucent circle with a solid blue outline.
                if (c_radius == null)
                    c_radius = googleMap.addCircle(new CircleOptions().center(latlng_cur).radius(AppStatus.locTemp.getAccuracy()).fillColor(0x220000FF).strokeWidth(2f).strokeColor(0xFF0000FF));
                else {
                    c_radius.setCenter(latlng_cur);
                    c_radius.setRadius(AppStatus.locTemp.getAccuracy());
                    c_radius.setStrokeColor(0xFF0000FF);
                }

                // In tilt mode the camera rotates with the bearing, so a fixed template icon is
                // used. In flat mode the icon itself shows the heading through get_direction_icon.
                if (AppStatus.bMapTilt) {
                    if (m_here == null) {
                        m_here = googleMap.addMarker(new MarkerOptions()
                                .position(latlng_cur)
                                .title("Info")
                                .snippet("Accuracy:" + AppStatus.locTemp.getAccuracy() + "m")
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.map_template)));
                    } else {
                        m_here.setPosition(latlng_cur);
                        m_here.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_template));
                        m_here.setTitle("Info");
                        m_here.setSnippet("Accuracy:" + AppStatus.locTemp.getAccuracy() + "m");
                    }
                } else {
                    if (m_here == null) {
                        m_here = googleMap.addMarker(new MarkerOptions()
                                .position(latlng_cur)
                                .title("Accuracy")
                                .snippet("" + AppStatus.locTemp.getAccuracy())
                                .icon(BitmapDescriptorFactory.fromResource(get_direction_icon(AppStatus.locTemp.getBearing()))));

                    } else {
                        m_here.setPosition(latlng_cur);
                        m_here.setIcon(BitmapDescriptorFactory.fromResource(get_direction_icon(AppStatus.locTemp.getBearing())));
                        m_here.setTitle("Info");
                        m_here.setSnippet("Accuracy:" + AppStatus.locTemp.getAccuracy() + "m");
                    }
                }
            }

            // Runs after the overlays are updated, so the camera and the coordinate labels follow
            // the newest fix on each redraw.
            updateCameraPosition();

        } catch (Exception e) {
        } finally {
            // Always cleared, even after an exception, so later ticks are not blocked for good.
            bBusyUpdatingMap = false;
        }
    }

    /**
     * Animates the camera to the current fix in follow mode, or to the camera's own target
     * otherwise, keeping fZoom either way. It also writes that target into the latitude and
     * longitude labels.
     */
    private void updateCameraPosition() {
        if (AppStatus.locTemp == null)
            return;
        try {
            LatLng target;
            // The decimal separator is pinned to '.', and seven places are always shown whatever
            // the locale. Example: 53.558 is printed as 53.5580000.
            final DecimalFormat df = new DecimalFormat("0.0000000");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(symbols);

            TextView tv_lat = (TextView) findViewById(R.id.textView_mapv2_lat);
            TextView tv_lng = (TextView) findViewById(R.id.textView_mapv2_lng);
            if (AppStatus.bMapFollow) {
                target = new LatLng(AppStatus.locTemp.getLatitude(), AppStatus.locTemp.getLongitude());
            } else {
                // Outside follow mode the current camera target is reused, so zoom, tilt and
                // bearing are reapplied without moving the view away from where the user panned.
                double dlatc = googleMap.getCameraPosition().target.latitude;
                double dlngc = googleMap.getCameraPosition().target.longitude;
                target = new LatLng(dlatc, dlngc);
            }
            tv_lat.setText("Lat: " + df.format(target.latitude));
            tv_lng.setText("Lng: " + df.format(target.longitude));

            if (AppStatus.bMapTilt) {
                // Tilt grows with zoom: fZoom 16 gives a 64 degree tilt, and 14.5 gives 58.
                // Bearing comes from AppStatus.fBea.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(target)
                        .zoom(AppStatus.fZoom)
                        .bearing(AppStatus.fBea)
                        .tilt(AppStatus.fZoom * 4)
                        .build(); // Creates a CameraPosition from the builder
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                // The flat mode forces bearing 0 and tilt 0, giving a north-up, top-down view at
                // the same zoom and target.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(target)
                        .zoom(AppStatus.fZoom)
                        .bearing(0)
                        .tilt(0)
                        .build(); // Creates a CameraPosition from the builder
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Updates the speed label once a second in km/h or mph according to AppStatus.bUseMetric. The
     * repost comes first, so an exception, for example with no location yet, skips only this
     * cycle.
     */
    private Runnable rUpdateSpeed = new Runnable() {
        public void run() {
            try {
                // Rescheduled before any work, so the one-second cycle continues even when reading
                // the location throws.
                handler.postDelayed(rUpdateSpeed, 1000);
                TextView tv_speed = (TextView) findViewById(R.id.textView_mapv2_speed);
                TextView tv_unit = (TextView) findViewById(R.id.textView_mapv2_unit);

                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                // "#.#" shows at most one decimal and drops a trailing zero. Example: 12.34
                // becomes "12.3" and 12.0 becomes "12".
                DecimalFormat df = new DecimalFormat("#.#");
                df.setDecimalFormatSymbols(symbols);
                if (AppStatus.bUseMetric) {
                    // The boolean passed to meter_per_second_to_kmh matches the unit text written
                    // beside it, so the number and its label change together.
                    tv_speed.setText(df.format(AppStatus.meter_per_second_to_kmh(AppStatus.locTemp.getSpeed(), true)));
                    tv_unit.setText("km/h");
                } else {
                    tv_speed.setText(df.format(AppStatus.meter_per_second_to_kmh(AppStatus.locTemp.getSpeed(), false)));
                    tv_unit.setText("mph");
                }
            } catch (Exception e) {
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The same teardown as the exit paths. Removing callbacks or stopping the service a second
        // time after a back press is harmless, and handler being null is caught.
        super.onDestroy();
        try {
            removeAllLocationlisteners();
            handler.removeCallbacks(rInterval);
            handler.removeCallbacks(rUpdateSpeed);

            stopService(new Intent(ShowMap_apiv2.this, GpsService.class));

        } catch (Exception e3) {
            /* empty */
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Maps a bearing in degrees to one of sixteen compass icons, each sector about 22.5 degrees
     * wide. A bearing of exactly 0 returns map_none instead of north. Example: 90 falls in 78.5 to
     * 101 and gives map_e, and 350 is above 348.5 and gives map_n.
     */
    private int get_direction_icon(float b) {
        int iReturn = R.drawable.map_none;
        if (b != 0) {
            if (b >= 0 && b < 11.25 || b > 348.5 && b <= 360) iReturn = R.drawable.map_n;
            else if (b >= 11.25 && b < 33.5) iReturn = R.drawable.map_nne;
            else if (b >= 33.5 && b < 56) iReturn = R.drawable.map_ne;
            else if (b >= 56 && b < 78.5) iReturn = R.drawable.map_ene;
            else if (b >= 78.5 && b < 101) iReturn = R.drawable.map_e;
            else if (b >= 101 && b < 123.5) iReturn = R.drawable.map_ese;
            else if (b >= 123.5 && b < 146) iReturn = R.drawable.map_se;
            else if (b >= 146 && b < 168.5) iReturn = R.drawable.map_sse;
            else if (b >= 168.5 && b < 191) iReturn = R.drawable.map_s;
            else if (b >= 191 && b < 213.5) iReturn = R.drawable.map_ssw;
            else if (b >= 213.5 && b < 236) iReturn = R.drawable.map_sw;
            else if (b >= 236 && b < 258.5) iReturn = R.drawable.map_wsw;
            else if (b >= 258.5 && b < 281) iReturn = R.drawable.map_w;
            else if (b >= 281 && b < 303.5) iReturn = R.drawable.map_wnw;
            else if (b >= 303.5 && b < 326) iReturn = R.drawable.map_nw;
            else if (b >= 326 && b <= 348.5) iReturn = R.drawable.map_nnw;
        }
        return iReturn;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so no options menu entries come from here.
        return true;
    }

    static final LatLng HAMBURG = new LatLng(53.558, 9.927);
    static final LatLng KIEL = new LatLng(53.551, 9.993);

}
