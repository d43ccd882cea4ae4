/*
 * Robolectric tests for the settings dialog behind the main screen's settings icon, the profile
 * picture picker and the pals list in friends_listactivity. Each test registers walker on the test
 * trip server through ServerTalk and logs in with the returned session id, so server-side effects
 * can be read from server.accounts and server.trips. Settings are checked in the fb_briretro
 * preferences and by reopening the dialog on a new main screen. Server round trips finish in the
 * background, so their results are awaited with waitFor rather than asserted at once.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tripserver.TripServer;

public class MenuTest extends AppTest {
    private Application app;
    private String sid;

    @Before
    public void walker() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sid = ServerTalk.user_register(URL, "walker", "secret1", "walker@example.org").getJSONObject("ret").getString("sid");
        loggedIn(sid, "walker", false);
    }

    /**
     * Each call clicks the settings icon and returns the newest dialog, so every use works on a
     * freshly opened menu.
     */
    private static Dialog menu(Mapapalv2Activity main) {
        main.findViewById(R.id.image_settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * orElse is always the opposite of the expected value, so a key that was never written fails
     * the assertion.
     */
    private static boolean pref(String key, boolean orElse) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fb_briretro", 0).getBoolean(key, orElse);
    }

    /**
     * Sound and units are toggled, and the second GPS performance choice is picked: item 1 stores
     * user_use_gps_accuracy as false and reads back as GPS, WiFi & Passive providers in a new
     * dialog.
     */
    @Test
    public void settingsAreStoredAndShownAgainNextTime() {
        Mapapalv2Activity main = mainScreen();
        Dialog menu = menu(main);
        menu.findViewById(R.id.layout_settings_soundeffects).performClick();
        menu.findViewById(R.id.layout_settings_unit).performClick();
        menu.findViewById(R.id.layout_settings_gps_performance).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(pref("sound", false));
        assertFalse(pref("user_use_metric", true));
        assertFalse(pref("user_use_gps_accuracy", true));

        Dialog again = menu(mainScreen());
        assertEquals("On", text(again, R.id.textview_settings_soundeffects));
        assertEquals("U.S. Standard ", text(again, R.id.textview_settings_unit));
        assertEquals("GPS, WiFi & Passive providers", text(again, R.id.textview_settings_gpsperformance));
        again.findViewById(R.id.imageview_close_settings).performClick();
        assertFalse(again.isShowing());
    }

    /**
     * setServices makes ActivityManager report MainService as running, although none was started
     * here. A new provider choice must then stop it and start it again.
     */
    @Test
    public void gpsProvidersRestartARunningMainService() throws Exception {
        Mapapalv2Activity main = mainScreen();
        Mapapalv2Activity.s_sid = sid;
        Mapapalv2Activity.strTripID = startTrip(sid, "", "0");
        stopped();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        menu(main).findViewById(R.id.layout_settings_gps_performance).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(stopped().contains(MainService.class.getName()));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * With no trip, the friends box is only stored, as user_share 2. With a trip running, the same
     * click changes the server trip's share to "0", and the menu reappears as a new dialog.
     */
    @Test
    public void privacyCheckBoxIsStoredWithoutATripAndSentWithOne() throws Exception {
        Mapapalv2Activity main = mainScreen();
        Dialog menu = menu(main);
        CheckBox friends = menu.findViewById(R.id.cbx_friends);
        friends.performClick();
        assertEquals(2, app.getSharedPreferences("fb_briretro", 0).getInt("user_share", -1));

        Mapapalv2Activity.s_sid = sid;
        Mapapalv2Activity.strTripID = startTrip(sid, "", "0");
        // This is the server's own Trip record, so the lambda below sees the change once the
        // request has been handled.
        TripServer.Trip trip = server.trips.get(Integer.valueOf(Mapapalv2Activity.strTripID));
        ((CheckBox) menu(main).findViewById(R.id.cbx_friends)).performClick();
        waitFor("the level on the server", () -> trip.share.equals("0"));
        waitFor("the menu again", () -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowsOpenTheirPagesAndAnonymousModeHidesAccountRows() throws Exception {
        Mapapalv2Activity main = mainScreen();
        menu(main).findViewById(R.id.layout_settings_mytrips).performClick();
        // The my-trips page carries the user name and session id as query parameters.
        assertEquals("https://m.briretro.com/?own=1&user=walker&sid=" + sid, shadowOf(main).getNextStartedActivity().getDataString());
        menu(main).findViewById(R.id.layout_settings_www).performClick();
        assertEquals("https://m.briretro.com/", shadowOf(main).getNextStartedActivity().getDataString());
        menu(main).findViewById(R.id.layout_settings_friends).performClick();
        assertEquals(friends_listactivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main).findViewById(R.id.layout_settings_about).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textView_version_about));
        // For a registered user the last-trip row is hidden; for the anonymous user below, six
        // account rows are hidden instead.
        assertEquals(View.GONE, menu(main).findViewById(R.id.layout_settings_lasttrip).getVisibility());

        loggedIn(sid, "Anonymous", true);
        Mapapalv2Activity anonymous = mainScreen();
        Dialog menu = menu(anonymous);
        for (int row : new int[] {R.id.layout_settings_mytrips, R.id.layout_settings_visibility, R.id.layout_settings_logout,
                R.id.layout_settings_friends, R.id.layout_settings_userimage, R.id.layout_settings_www}) {
            assertEquals(View.GONE, menu.findViewById(row).getVisibility());
        }
        // With no stored trip link, the row only shows a toast.
        menu.findViewById(R.id.layout_settings_lasttrip).performClick();
        assertEquals("No trip found", ShadowToast.getTextOfLatestToast());
        app.getSharedPreferences("fb_briretro", 0).edit().putString("", "http://127.0.0.1/t/1").commit();
        // Once a link is stored in the preferences, a new main screen's last-trip row opens it.
        Mapapalv2Activity withLastTrip = mainScreen();
        menu(withLastTrip).findViewById(R.id.layout_settings_lasttrip).performClick();
        assertEquals("http://127.0.0.1/t/1", shadowOf(withLastTrip).getNextStartedActivity().getDataString());
    }

    /** The picker's answer, as the system hands it back. */
    private static void picked(Mapapalv2Activity main, File file) {
        // Answers the chooser the screen started for a result with RESULT_OK and a file URI, as
        // the picker would.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPickedPictureIsScaledUploadedAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File png = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.image_me).performClick();
        picked(main, png);
        waitFor("the upload", () -> "Image Successfully uploaded!".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.accounts.get("walker").image);
        waitFor("the picture fetched back", () -> {
            Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.image_me)).getDrawable()).getBitmap();
            return shown.getWidth() == 320 && shown.getHeight() == 320;
        });

        File text = new File(app.getCacheDir(), "notes.txt");
        text.createNewFile();
        menu(main).findViewById(R.id.layout_settings_userimage).performClick();
        picked(main, text);
        waitFor("the refusal", () -> "Not a valid image".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePictureWithoutASessionGoesToLogIn() {
        loggedIn(sid, "walker", false);
        Mapapalv2Activity main = mainScreen();
        Mapapalv2Activity.s_sid = "";
        main.findViewById(R.id.image_me).performClick();
        assertEquals(LaunchScreen.class.getName(), waitForNext(main));
    }

    /**
     * Returns the adapter's items as strings in list order.
     */
    private static String[] pals(friends_listactivity screen) {
        String[] names = new String[screen.getListAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(screen.getListAdapter().getItem(i));
        }
        return names;
    }

    private static void add(friends_listactivity screen, String nameOrEmail) {
        ((EditText) screen.findViewById(R.id.editText_friend)).setText(nameOrEmail);
        screen.findViewById(R.id.button_addfriend).performClick();
    }

    @Test
    public void palsAreListedAddedAndRemovedOnTheServer() throws Exception {
        Mapapalv2Activity.s_sid = sid;
        for (String pal : new String[] {"runner", "hiker"}) {
            ServerTalk.user_register(URL, pal, "secret1", pal + "@example.org");
            server.accounts.get(pal).image = new byte[] {1};
        }
        friends_listactivity screen = Robolectric.buildActivity(friends_listactivity.class).setup().get();
        waitFor("an empty list", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 0);

        add(screen, "runner@example.org");
        waitFor("one pal", () -> screen.getListAdapter().getCount() == 1);
        assertEquals("runner", pals(screen)[0]);
        add(screen, "hiker");
        waitFor("two pals", () -> screen.getListAdapter().getCount() == 2);
        assertEquals("[runner, hiker]", java.util.Arrays.toString(pals(screen)));

        add(screen, "nobody1");
        waitFor("the server's answer", () -> "No user with that name or e-mail".equals(ShadowToast.getTextOfLatestToast()));
        add(screen, "abc");
        assertEquals("Username must be 5-30 letters.", ShadowToast.getTextOfLatestToast());

        // The context menu info gives position 0, the first row, which is runner, so the server's
        // pal set must keep only hiker.
        screen.onContextItemSelected(new RoboMenuItem(R.id.removepal) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        waitFor("one pal left", () -> screen.getListAdapter().getCount() == 1);
        assertEquals("hiker", pals(screen)[0]);
        assertEquals(Collections.singleton("hiker"), server.accounts.get("walker").pals);

        // Back from the list returns to the main screen.
        screen.onBackPressed();
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
