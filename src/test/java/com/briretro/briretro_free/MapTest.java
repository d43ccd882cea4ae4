/*
 * Robolectric tests for the map screen ShowMap_apiv2, the map on the main screen, and the
 * notifications that MyFirebaseMessagingService posts. Each test is logged in as walker with fine
 * location granted, and reaches the map screen through the main screen's map button. Fixes are fed
 * either through the platform LocationManager and GpsService or straight into AppStatus.locTemp.
 * The main looper is then run so the screen's timed refresh draws the fix, and the assertions read
 * the GoogleMap's markers, circles, polylines and camera together with the screen's labels. The
 * push tests call onMessageReceived directly and inspect the single notification it posts.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapTest extends AppTest {
    private Application app;

    @Before
    public void walker() {
        app = RuntimeEnvironment.getApplication();
        loggedIn("sid-of-walker", "walker", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppStatus.locTemp = null;
        AppStatus.bUseMetric = true;
    }

    /**
     * Builds a GPS fix with a fixed speed of 10 m/s and the current time; the speed labels checked
     * later come from that 10 m/s.
     */
    private static Location fix(double lat, double lng, float accuracy, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setBearing(bearing);
        l.setSpeed(10f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Clicking the main screen's map button must start ShowMap_apiv2 with tripid "0", the value
     * while no trip runs, and that same intent then builds the screen. Idling afterwards runs
     * whatever the screen posted during setup.
     */
    private ShowMap_apiv2 mapScreen() {
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.button_to_map).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMap_apiv2.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("tripid"));
        ShowMap_apiv2 screen = Robolectric.buildActivity(ShowMap_apiv2.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(ShowMap_apiv2 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The screen's GpsService start is only recorded, not run, so the test creates the service
     * from that intent before simulating the fix, then checks that the fix reaches
     * AppStatus.locTemp and the map.
     */
    @Test
    public void theMapScreenDrawsTheFixFromGpsServiceAndLeavesWithBack() {
        ShowMap_apiv2 screen = mapScreen();
        idleFor(2000); // the speed label's first run finds no fix yet
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), gps.getComponent().getClassName());
        Robolectric.buildService(GpsService.class, gps).create();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(59.3300, 18.0600, 25f, 90f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(59.33, AppStatus.locTemp.getLatitude(), 1e-9);

        // Another 3000 ms lets the repeating refresh run now that locTemp holds the fix: the 25 m
        // accuracy becomes the circle radius, and 10 m/s × 3.6 gives the label 36 km/h.
        idleFor(3000);
        GoogleMap map = map(screen, R.id.map_v2);
        Marker here = map.markers.get(0);
        assertEquals(59.33, here.position.latitude, 1e-9);
        // Tilt starts on here, so the marker keeps map_template; compass icons appear only with
        // tilt off, as the next two tests show.
        assertEquals(R.drawable.map_template, here.icon.resourceId);
        assertEquals(25.0, map.circles.get(0).radius, 1e-9);
        assertEquals(1, map.polylines.size());
        assertEquals(59.33, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("36", text(screen, R.id.textView_mapv2_speed));
        assertEquals("km/h", text(screen, R.id.textView_mapv2_unit));
        assertEquals("Lat: 59.3300000", text(screen, R.id.textView_mapv2_lat));
        assertEquals("Lng: 18.0600000", text(screen, R.id.textView_mapv2_lng));

        // Back must stop GpsService, start the main screen and finish this one.
        screen.findViewById(R.id.button_back_to_main).performClick();
        assertTrue(stopped().contains(GpsService.class.getName()));
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Each checkbox acts on the map at once. AppStatus.bSat and bMapTilt are then set to the
     * opposite of the stored choices before reopening, so the reopened boxes match only if the
     * screen reads the stored settings rather than those statics.
     */
    @Test
    public void thePopupsCheckBoxesChangeTheMapAndAreReadBackNextTime() {
        AppStatus.locTemp = fix(59.3300, 18.0600, 25f, 90f);
        ShowMap_apiv2 screen = mapScreen();
        GoogleMap map = map(screen, R.id.map_v2);
        screen.findViewById(R.id.imageView_menu_pop_mapv2).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_menu_pop_mapv2).getVisibility());

        screen.findViewById(R.id.cbx_mapv2_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        screen.findViewById(R.id.cbx_mapv2_path).performClick();
        assertTrue(map.polylines.isEmpty());
        screen.findViewById(R.id.cbx_mapv2_path).performClick();
        assertEquals(1, map.polylines.size());
        // Tilt off flattens the camera to 0 and switches the marker to a compass icon; a bearing
        // of 90 degrees gives map_e.
        screen.findViewById(R.id.cbx_mapv2_tilt).performClick();
        assertEquals(R.drawable.map_e, map.markers.get(0).icon.resourceId);
        assertEquals(0f, map.getCameraPosition().tilt, 0);
        screen.findViewById(R.id.cbx_mapv2_keep_screen_on).performClick();
        assertFalse(screen.findViewById(R.id.rel_lay_mapv2).getKeepScreenOn());
        screen.findViewById(R.id.cbx_mapv2_center).performClick();
        assertFalse(AppStatus.bMapFollow);

        // Back closes the open popup instead of leaving the screen.
        screen.onBackPressed();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_menu_pop_mapv2).getVisibility());
        // Path is switched off and on again, so the stored value ends checked.
        screen.findViewById(R.id.imageView_menu_pop_mapv2).performClick();
        screen.findViewById(R.id.cbx_mapv2_path).performClick();
        assertTrue(map.polylines.isEmpty());
        screen.findViewById(R.id.cbx_mapv2_path).performClick();
        AppStatus.bSat = false;
        AppStatus.bMapTilt = true;
        ShowMap_apiv2 again = mapScreen();
        assertTrue(((CheckBox) again.findViewById(R.id.cbx_mapv2_sat)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbx_mapv2_tilt)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbx_mapv2_keep_screen_on)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbx_mapv2_center)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cbx_mapv2_path)).isChecked());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(again, R.id.map_v2).mapType);
    }

    /**
     * Walks the marker through a table of bearings with tilt stored as off. It includes the edges
     * the screen draws: exactly 0 gives map_none, 11.25 already gives NNE, 348.5 is still NNW and
     * 348.6 wraps to N.
     */
    @Test
    public void theMarkerShowsTheCompassBandOfTheBearingWithTiltOff() {
        app.getSharedPreferences("save_mapsettings", 0).edit().putBoolean("bMapTilt", false).commit();
        AppStatus.locTemp = fix(59.3300, 18.0600, 25f, 0f);
        ShowMap_apiv2 screen = mapScreen();
        GoogleMap map = map(screen, R.id.map_v2);
        float[] bearings = {0f, 5f, 11.25f, 33.5f, 100f, 200f, 300f, 348.5f, 348.6f};
        int[] icons = {R.drawable.map_none, R.drawable.map_n, R.drawable.map_nne, R.drawable.map_ne, R.drawable.map_e,
                R.drawable.map_ssw, R.drawable.map_wnw, R.drawable.map_nnw, R.drawable.map_n};
        for (int i = 0; i < bearings.length; i++) {
            AppStatus.locTemp = fix(59.3300, 18.0600, 25f, bearings[i]);
            // Each round replaces locTemp and waits 4000 ms, so the timed refresh redraws the
            // marker from the new bearing.
            idleFor(4000);
            assertEquals("bearing " + bearings[i], icons[i], map.markers.get(0).icon.resourceId);
        }
        // In imperial units, 10 m/s is about 22.37 mph, which is shown with one decimal as 22.4.
        AppStatus.bUseMetric = false;
        idleFor(1000);
        assertEquals("mph", text(screen, R.id.textView_mapv2_unit));
        assertEquals("22.4", text(screen, R.id.textView_mapv2_speed));
    }

    /**
     * The fix is simulated before the main screen exists, yet its map centres on it at zoom 14 and
     * tilt 64; tapping the map fragment's view opens the map screen.
     */
    @Test
    public void theMainScreensMapStartsAtTheLastFixAndAClickOpensTheMapScreen() {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(57.7000, 11.9700, 10f, 0f));
        Mapapalv2Activity main = mainScreen();
        GoogleMap map = map(main, R.id.map);
        assertEquals(57.70, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0);
        assertEquals(64f, map.getCameraPosition().tilt, 0);

        main.getFragmentManager().findFragmentById(R.id.map).getView().performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMap_apiv2.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Cancelling all notifications first makes the count of one refer to this message alone. A
     * null tripUrl leaves the trip_url key out, while an empty string sends the key empty.
     */
    private Notification push(String title, String tripUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", "Anna started a trip");
        if (tripUrl != null) {
            data.put("trip_url", tripUrl);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * A link posts on the trip channel with notify_trip and opens the link with ACTION_VIEW. An
     * empty or missing link posts on admin_channel and opens Mapapalv2Activity, and that
     * notification also carries a Start trip action that opens the same activity.
     */
    @Test
    public void pushMessagesPostNotificationsOnTheirChannels() {
        Notification trip = push("Trip running", "http://127.0.0.1/t/7");
        assertEquals("briretro_app", trip.getChannelId());
        assertEquals(R.drawable.notify_trip, trip.getSmallIcon().getResId());
        Intent opens = shadowOf(trip.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://127.0.0.1/t/7", opens.getDataString());

        Notification admin = push("News", "");
        assertEquals("admin_channel", admin.getChannelId());
        assertEquals(R.drawable.push, admin.getSmallIcon().getResId());
        assertEquals("Anna started a trip", admin.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(admin.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Start trip", admin.actions[0].title.toString());
        assertTrue(shadowOf(admin.actions[0].actionIntent).isActivity());
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(admin.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        Notification noLink = push("News", null);
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(noLink.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
