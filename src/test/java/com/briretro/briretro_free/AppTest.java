package com.briretro.briretro_free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tripserver.TripServer;

/** Starts the trip server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String URL = "https://www.trips.example/com/com.aspx";
    protected TripServer server;

    @Before
    public void startServer() throws Exception {
        server = new TripServer(0);
        System.setProperty("trip.server", "http://127.0.0.1:" + server.port());
        // the app's statics outlive an activity, as in one process
        Mapapalv2Activity.strTripID = "0";
        Mapapalv2Activity.s_sid = "";
        Mapapalv2Activity.strDescription = "";
        Mapapalv2Activity.bStoppedFromServer = false;
        AppStatus.sMessage = "";
        AppStatus.bPushOn = false;
        AppStatus.bGotFirstPos = false;
        AppStatus.iPosCounter = 0;
        AppStatus.arrPositions.clear();
        AppStatus.arrPositionData.clear();
        ServerTalk.arrPositionsResend.clear();
        prefs("MyPrefs").putBoolean("flag_disclosure_already_shown2", true).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // work still running in the background reaches no host that the code names
        serverDown();
    }

    /** Points the app at a port where nothing listens. */
    protected void serverDown() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("trip.server", "http://127.0.0.1:" + s.getLocalPort());
        }
    }

    /** Starts a trip on the server for the session and gives its id. */
    protected static String startTrip(String sid, String desc, String share) throws Exception {
        return ServerTalk.trip_start(URL, sid, desc, share, "").getJSONObject("ret").getString("trip_id");
    }

    protected static android.content.SharedPreferences.Editor prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit();
    }

    protected static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fb_briretro", 0).getString(key, "");
    }

    /** Stores a session as LoginScreen does. */
    protected static void loggedIn(String sid, String user, boolean anonymous) {
        prefs("fb_briretro").putString("sid", sid).putString("user", user).putBoolean("anonym", anonymous)
                .putString("sid_anonym", anonymous ? sid : "").putBoolean("user_show_about", false).commit();
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the activity to start another of the app's activities, and gives its class name. */
    protected static String waitForNext(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> {
            Intent i;
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0].getComponent().getClassName();
    }

    /** The services stopped since the last call. */
    protected static java.util.List<String> stopped() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Waits for an alert other than a progress spinner and other than the one given. */
    protected static android.app.AlertDialog waitForAlert(android.app.AlertDialog notThis) {
        waitFor("an alert", () -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != notThis && !(d instanceof android.app.ProgressDialog);
        });
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The GoogleMap that the activity's map fragment hands out. */
    protected static GoogleMap map(android.app.Activity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The main screen, started as the launcher flow starts it. */
    protected static Mapapalv2Activity mainScreen() {
        Mapapalv2Activity main = org.robolectric.Robolectric.buildActivity(Mapapalv2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
