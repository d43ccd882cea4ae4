/*
 * Robolectric tests for recording a trip from the main screen: start, recording in MainService,
 * pause through PauseService, comments, stop, resuming an unfinished trip, and sharing. The start
 * button asks the test trip server for a trip, whose id lands in Mapapalv2Activity.strTripID. The
 * services the screen starts are only recorded, so runStarted builds and starts the wanted one
 * from its intent. Fixes are simulated on the platform LocationManager, MainService turns them
 * into AppStatus positions, and idling lets timed sends reach the server, whose Trip records the
 * assertions read. Static fields of Mapapalv2Activity and AppStatus carry the trip between screens
 * and services, so several tests set them directly.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tripserver.TripServer;

public class TripTest extends AppTest {
    private Application app;
    private String sid;
    /**
     * Time of the last simulated fix in milliseconds. Each fix adds 3000 before use, so the first
     * is stamped 1_700_000_003_000 and fixes are 3 s apart.
     */
    private long fixTime = 1_700_000_000_000L;

    @Before
    public void walker() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sid = ServerTalk.user_register(URL, "walker", "secret1", "walker@example.org").getJSONObject("ret").getString("sid");
        loggedIn(sid, "walker", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    private static String text(Mapapalv2Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The service the activity started last, run as the system would. */
    private <T extends android.app.Service> ServiceController<T> runStarted(Class<T> type) {
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started = i;
            }
        }
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /**
     * strTripID leaves "0" only once the server has answered, and its new value is the key of the
     * Trip returned here.
     */
    private TripServer.Trip startedTrip(Mapapalv2Activity main) {
        main.findViewById(R.id.button_start).performClick();
        waitFor("the trip to start", () -> !Mapapalv2Activity.strTripID.equals("0"));
        return server.trips.get(Integer.valueOf(Mapapalv2Activity.strTripID));
    }

    /** A GPS fix, as the device hands it to the platform LocationManager. */
    private void fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setSpeed(2f);
        l.setBearing(90f);
        l.setTime(fixTime += 3000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fixes close together: MainService keeps the better one, at 59.3301, 18.0601. */
    private void onePosition() {
        // 8 m accuracy, then 5 m; the second, more accurate fix is the one kept.
        fix(59.3300, 18.0600, 8f);
        fix(59.3301, 18.0601, 5f);
    }

    @Test
    public void startRecordAndStopThroughTheServer() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        assertEquals("running", trip.status);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_pause_stop).getVisibility());
        File csv = new File(app.getFilesDir(), "mapapalv2_trip.csv");
        assertTrue(Files.readAllLines(csv.toPath()).get(0).startsWith("Latitude,Longitude,Accuracy"));

        ServiceController<MainService> service = runStarted(MainService.class);
        onePosition();
        assertEquals(1, (int) AppStatus.iPosCounter);
        assertEquals(2, Files.readAllLines(csv.toPath()).size());
        idleFor(3000);
        waitFor("the position on the server", () -> trip.positions.size() == 1);
        assertEquals(59.3301, trip.positions.get(0).lat, 1e-6);
        idleFor(1000);
        assertEquals("1", text(main, R.id.textView_positions));
        assertEquals("Recording", text(main, R.id.textView_recording));
        Marker running = map(main, R.id.map).markers.get(0);
        assertEquals(59.3301, running.position.latitude, 1e-9);
        assertEquals(R.drawable.map_running_trip, running.icon.resourceId);

        main.findViewById(R.id.button_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service is destroyed by hand, as the system would do after the stop, before the
        // summary is awaited.
        service.destroy();
        waitFor("the summary", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textView_message_title) != null);
        assertEquals("Trip summary", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_message_title)).getText().toString());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_meddelande)).getText().toString().contains("Positions: 1"));
        assertEquals("ended", trip.status);
        assertEquals("0", Mapapalv2Activity.strTripID);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Whether an alert with this message has been shown. */
    private static boolean shown(String message) {
        // Every shown dialog is searched, not only the latest, since another alert may have opened
        // on top of the wanted one.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startWithAnUnfinishedTripContinuesAndShowsTheServersMessage() throws Exception {
        String earlier = startTrip(sid, "earlier", "0");
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        assertEquals("running", trip.status);
        assertEquals("ended", server.trips.get(Integer.valueOf(earlier)).status);
        waitFor("the message", () -> shown("Your unfinished trip " + earlier + " was ended"));
    }

    @Test
    public void startAbortedOrRefusedByTheServerStartsNothing() throws Exception {
        JSONObject anonymous = ServerTalk.user_authenticate(URL, "Anonymous", "").getJSONObject("ret");
        for (int i = 0; i < TripServer.MAX_ANONYMOUS_TRIPS; i++) {
            ServerTalk.trip_start(URL, anonymous.getString("sid"), "", "0", "");
        }
        loggedIn(anonymous.getString("sid"), anonymous.getString("username"), true);
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.button_start).performClick();
        waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && alertMessage().startsWith("Anonymous use keeps"));
        assertEquals("0", Mapapalv2Activity.strTripID);
        assertEquals(TripServer.MAX_ANONYMOUS_TRIPS, server.trips.size());

        // Clearing recorded alerts makes the wait and getLatestAlertDialog see only the alert from
        // this second start.
        ShadowAlertDialog.reset();
        Mapapalv2Activity.s_sid = "gone";
        main.findViewById(R.id.button_start).performClick();
        waitForAlert(null);
        assertEquals("Unknown session, please log in again", alertMessage());
        assertEquals("0", Mapapalv2Activity.strTripID);
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_pause_stop).getVisibility());
    }

    @Test
    public void startWithServerDownShowsTheReason() throws Exception {
        // The alert repeats AppStatus.sMessage, the reason ServerTalk recorded, which must not be
        // empty.
        Mapapalv2Activity main = mainScreen();
        serverDown();
        main.findViewById(R.id.button_start).performClick();
        waitForAlert(null);
        assertEquals(AppStatus.sMessage, alertMessage());
        assertTrue(alertMessage().length() > 0);
        assertEquals("0", Mapapalv2Activity.strTripID);
    }

    @Test
    public void startAsksForPermissionOrGpsFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Mapapalv2Activity main = mainScreen();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        main.findViewById(R.id.button_start).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(server.trips.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        main.findViewById(R.id.button_start).performClick();
        assertEquals("GPS must be activated in settings", alertMessage());
        assertTrue(server.trips.isEmpty());
    }

    @Test
    public void mainServiceKeepsTheBetterOfTwoAccurateFixesAtMostEveryFiveSeconds() throws Exception {
        // No screen is opened here, so the static context, session and trip id are set before
        // MainService is created.
        Mapapalv2Activity.context = app;
        Mapapalv2Activity.s_sid = sid;
        Mapapalv2Activity.strTripID = startTrip(sid, "", "0");
        Robolectric.buildService(MainService.class).create();

        fix(59.30, 18.00, 150f);
        fix(59.31, 18.01, 150f);
        assertEquals("too inaccurate", 0, (int) AppStatus.iPosCounter);
        fix(59.32, 18.02, 9f);
        fix(59.33, 18.03, 30f);
        assertEquals(1, (int) AppStatus.iPosCounter);
        assertEquals(59.32, AppStatus.arrPositionData.get(0).dLat, 1e-9);
        fix(59.34, 18.04, 9f);
        fix(59.35, 18.05, 5f);
        assertEquals("within five seconds", 1, (int) AppStatus.iPosCounter);
        Thread.sleep(AppStatus.iPositionInterval + 100);
        fix(59.36, 18.06, 9f);
        fix(59.37, 18.07, 5f);
        assertEquals(2, (int) AppStatus.iPosCounter);
        assertEquals(59.37, AppStatus.arrPositionData.get(1).dLat, 1e-9);
        assertEquals(2, AppStatus.arrPositions.size());
        // Stored rows give latitude and longitude with seven decimals, then the accuracy.
        assertTrue(AppStatus.arrPositions.get(1).startsWith("59.3700000;18.0700000;5.0;"));
    }

    @Test
    public void aDestroyedMainServiceEndsItsLoopWhateverTheTripIdHasBecome() {
        Mapapalv2Activity.strTripID = "1234";
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        Mapapalv2Activity.strTripID = "offline";
        service.destroy();
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void positionsRecordedWhileTheServerIsDownReachItWhenTheTripStops() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        ServiceController<MainService> service = runStarted(MainService.class);
        String live = System.getProperty("trip.server");
        serverDown();
        onePosition();
        idleFor(3000);
        // bBusySendingPositions must also be false, so the check does not catch a send still in
        // progress.
        waitFor("the rows to wait", () -> ServerTalk.arrPositionsResend.size() == 1 && !AppStatus.bBusySendingPositions);
        assertTrue(AppStatus.arrPositions.isEmpty());
        assertTrue(trip.positions.isEmpty());

        System.setProperty("trip.server", live);
        main.findViewById(R.id.button_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        service.destroy();
        waitFor("the trip to end", () -> trip.status.equals("ended"));
        assertEquals(1, trip.positions.size());
        assertTrue(ServerTalk.arrPositionsResend.isEmpty());
    }

    /**
     * Types into the comment dialog's text field and confirms; idling lets the confirm handler
     * finish before the caller checks AppStatus.
     */
    private void comment(Mapapalv2Activity main, String text) {
        main.findViewById(R.id.layout_comment).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCommentGoesWithTheNextPosition() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        runStarted(MainService.class);
        comment(main, "");
        assertEquals("", AppStatus.sComment);
        comment(main, "Nice view");
        main.findViewById(R.id.layout_comment).performClick();
        assertEquals("Last comment has not been sent yet", alertMessage());
        onePosition();
        assertEquals("1. Nice view\n", AppStatus.sComments);
        assertEquals("", AppStatus.sComment);
        idleFor(3000);
        waitFor("the comment on the server", () -> trip.positions.size() == 1);
        assertEquals("Nice view", trip.positions.get(0).comment);

        main.findViewById(R.id.button_pause).performClick();
        main.findViewById(R.id.layout_comment).performClick();
        assertEquals("Resume trip first", alertMessage());
    }

    @Test
    public void pauseGivesWayToPauseServiceAndResumeBringsMainServiceBack() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        runStarted(MainService.class);
        main.findViewById(R.id.button_pause).performClick();
        assertTrue(stopped().contains(MainService.class.getName()));
        runStarted(PauseService.class);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        assertEquals("Trip paused ID:" + trip.id, shadowOf(nm).getNotification(223).extras.getString("android.text"));
        waitFor("the trip paused on the server", () -> trip.status.equals("paused"));
        assertEquals("Paused", text(main, R.id.textView_recording));

        main.findViewById(R.id.button_pause).performClick();
        assertTrue(stopped().contains(PauseService.class.getName()));
        runStarted(MainService.class);
    }

    @Test
    public void stopWithDeleteRemovesTheTripAndCancelKeepsItRunning() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        runStarted(MainService.class);
        onePosition();

        main.findViewById(R.id.button_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("" + trip.id, Mapapalv2Activity.strTripID);
        assertEquals("running", trip.status);

        main.findViewById(R.id.button_stop).performClick();
        android.app.AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) shadowOf(stop).getView().findViewById(R.id.checkbox)).setChecked(true);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the trip gone", () -> !server.trips.containsKey(trip.id) && Mapapalv2Activity.strTripID.equals("0"));
    }

    @Test
    public void stopWithServerDownKeepsTheTripAsCsv() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        runStarted(MainService.class);
        onePosition();
        serverDown();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        main.findViewById(R.id.button_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the trip saved", () -> Mapapalv2Activity.strTripID.equals("0"));
        String[] saved = app.getFilesDir().list((dir, name) -> name.matches("walker_\\d{8}_\\d{6}\\.csv"));
        assertEquals(1, saved.length);
        assertEquals("Trip saved as " + saved[0], alertMessage());
        assertFalse(new File(app.getFilesDir(), "mapapalv2_trip.csv").exists());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_pause_stop).getVisibility());
        assertEquals("running", trip.status);
    }

    @Test
    public void aTripEndedElsewhereStopsTheServiceAndTellsTheMainScreen() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = startedTrip(main);
        ServiceController<MainService> service = runStarted(MainService.class);
        ServerTalk.trip_end(URL, sid, "" + trip.id);
        idleFor(22000);
        // The wait ends on whichever appears first; one more second then lets the alert show
        // before it is asserted.
        waitFor("the alive check", () -> Mapapalv2Activity.bStoppedFromServer || shown("It was stopped from elsewhere"));
        idleFor(1000);
        assertTrue(shown("It was stopped from elsewhere"));
        assertEquals("0", Mapapalv2Activity.strTripID);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A trip of another session, left unfinished, that the next start finds in the settings. */
    private String unfinishedTrip(String status) throws Exception {
        String id = startTrip(sid, "Along the shore", "3");
        ServerTalk.add_positions(URL, sid, id, "59.3300000;18.0600000;5.0;1000;1.0;0.0;1.5;gps;;Start here|"
                + "59.3400000;18.0600000;5.0;61000;1.0;0.0;1.5;gps;;|");
        if (status.equals("paused")) {
            ServerTalk.trip_pause(URL, sid, id);
        }
        prefs("fb_briretro").putString("trip_id", id).commit();
        return id;
    }

    @Test
    public void anUnfinishedTripIsResumedAtStartWhenAsked() throws Exception {
        String id = unfinishedTrip("running");
        Mapapalv2Activity main = mainScreen();
        waitFor("the question", () -> shown("Resume trip " + id + "?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, Mapapalv2Activity.strTripID);
        assertEquals(2, (int) AppStatus.iPosCounter);
        assertEquals("Along the shore", Mapapalv2Activity.strDescription);
        assertEquals(1.11, AppStatus.dDistance, 0.005);
        assertEquals("1. Start here\n", AppStatus.sComments);
        runStarted(MainService.class);
    }

    @Test
    public void aPausedTripResumesPausedAndCancelDropsIt() throws Exception {
        String id = unfinishedTrip("paused");
        mainScreen();
        waitFor("the question", () -> shown("Resume trip " + id + "?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(PauseService.class);

        ShadowAlertDialog.reset();
        Mapapalv2Activity.strTripID = "0";
        unfinishedTrip("running");
        mainScreen();
        waitForAlert(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", Mapapalv2Activity.strTripID);
        waitFor("the stored trip dropped", () -> pref("trip_id").equals("0"));
    }

    @Test
    public void aRecreatedScreenRestoresTheTripFromItsSavedState() throws Exception {
        org.robolectric.android.controller.ActivityController<Mapapalv2Activity> first = Robolectric.buildActivity(Mapapalv2Activity.class).setup();
        TripServer.Trip trip = startedTrip(first.get());
        runStarted(MainService.class);
        onePosition();
        idleFor(3000);
        waitFor("the position on the server", () -> trip.positions.size() == 1);
        android.os.Bundle state = new android.os.Bundle();
        first.saveInstanceState(state);

        AppStatus.iPosCounter = 0;
        Mapapalv2Activity again = Robolectric.buildActivity(Mapapalv2Activity.class).setup(state).get();
        waitFor("the trip restored", () -> AppStatus.iPosCounter == 1);
        assertEquals("" + trip.id, Mapapalv2Activity.strTripID);
        assertEquals(View.VISIBLE, again.findViewById(R.id.textView_sharelink).getVisibility());
        runStarted(MainService.class);
        again.findViewById(R.id.textView_sharelink).performClick();
        assertEquals(trip.privatelink, shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheLinkOrSaysNoTripStarted() throws Exception {
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.lay3_shareall).performClick();
        assertEquals("No trip started", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        TripServer.Trip trip = startedTrip(main);
        runStarted(MainService.class);
        main.findViewById(R.id.lay3_shareall).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("View my trip \n" + trip.privatelink, send.getStringExtra(Intent.EXTRA_TEXT));

        onePosition();
        idleFor(2000);
        main.findViewById(R.id.button_view_last).performClick();
        assertEquals(trip.privatelink, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backEndsTheAppWithoutATripAndKeepsItRunningWithOne() throws Exception {
        Mapapalv2Activity main = mainScreen();
        startedTrip(main);
        main.onBackPressed();
        assertEquals("Briretro is still running", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        Mapapalv2Activity.strTripID = "0";
        stopped();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(stopped().contains(MainService.class.getName()));
    }
}
