/*
 * Tests the Description screen, which sets the trip description from a list of quick picks or from
 * typed text, and the main screen's privacy-level dialog. Each test starts with a registered,
 * logged-in account. runningTrip also starts a trip on the local TripServer and puts its id into
 * the main screen's statics, so changes are expected to reach the server's Trip object. Ending
 * that trip, or taking the server down, shows that a refused or failed change leaves the old
 * value.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import tripserver.TripServer;

public class DescriptionTest extends AppTest {
    /**
     * Session of the account registered before each test; runningTrip and the direct trip_end
     * calls use it.
     */
    private String sid;

    @Before
    public void walker() throws Exception {
        sid = ServerTalk.user_register(URL, "walker", "secret1", "walker@example.org").getJSONObject("ret").getString("sid");
        loggedIn(sid, "walker", false);
    }

    /** A trip that runs on the server, as the main screen knows it. */
    private TripServer.Trip runningTrip() throws Exception {
        // These statics are what the screens read, so they are set here as the main screen would
        // hold them. The returned Trip is the server's own object, and later asserts read its
        // fields directly.
        Mapapalv2Activity.s_sid = sid;
        Mapapalv2Activity.strTripID = startTrip(sid, "", "0");
        return server.trips.get(Integer.valueOf(Mapapalv2Activity.strTripID));
    }

    private static Description descriptionScreen() {
        Description screen = Robolectric.buildActivity(Description.class).setup().get();
        // Idling lets work posted during setup finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Sets the text and presses add; any server answer arrives later.
     */
    private static void type(Description screen, String text) {
        ((AutoCompleteTextView) screen.findViewById(R.id.editText_add_description)).setText(text);
        screen.findViewById(R.id.button_add_description).performClick();
    }

    /**
     * All typed descriptions kept in one string, with <|> around each entry.
     */
    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("save_autoc", 0).getString("save_descr", "");
    }

    @Test
    public void theMainScreenOpensDescriptionAndShowsThePickedOneOnReturn() {
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.layout_description).performClick();
        assertEquals(Description.class.getName(), waitForNext(main));

        Description screen = descriptionScreen();
        ListAdapter picks = screen.getListAdapter();
        assertEquals(5, picks.getCount());
        assertEquals("To work", picks.getItem(0));
        assertEquals("Heading home", picks.getItem(1));
        assertEquals("To school", picks.getItem(2));
        // Picking row 1 closes the screen and sets the description at once, with no waiting.
        shadowOf(screen.getListView()).performItemClick(1);
        assertTrue(screen.isFinishing());
        assertEquals("Heading home", Mapapalv2Activity.strDescription);

        // The label is checked only after the looper clock moves 1600 ms ahead, by which time the
        // main screen shows the picked text in quotes.
        idleFor(1600);
        assertEquals("\"Heading home\" ", ((TextView) main.findViewById(R.id.text_description)).getText().toString());
    }

    @Test
    public void typedDescriptionsAreRememberedOnceEach() {
        type(descriptionScreen(), "Home office");
        type(descriptionScreen(), "Home");
        // The repeated "Home office" is not added again, so the stored string still ends with
        // "Home office" then "Home". Splitting on it with limit -1 gives one more part than
        // occurrences, so one occurrence gives 2 parts and 2 - 1 = 1.
        type(descriptionScreen(), "Home office");
        assertEquals("Home office", Mapapalv2Activity.strDescription);
        assertTrue(stored().endsWith("<|>Home office<|>Home<|>"));
        assertEquals(1, stored().split("Home office", -1).length - 1);

        AutoCompleteTextView typed = descriptionScreen().findViewById(R.id.editText_add_description);
        List<String> offered = new java.util.ArrayList<>();
        for (int i = 0; i < typed.getAdapter().getCount(); i++) {
            offered.add(String.valueOf(typed.getAdapter().getItem(i)));
        }
        assertTrue(offered.contains("Home office"));
        assertTrue(offered.contains("Home"));
    }

    @Test
    public void aQuickPickIsEditedWithALongPress() {
        Description screen = descriptionScreen();
        // Opens the edit action as a long press on row 3 would, through a menu item whose menu
        // info names position 3.
        screen.onContextItemSelected(new RoboMenuItem(R.id.editdesc) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 3, 3);
            }
        });
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(edit).getView()).setText("To the lake");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edited pick shows in the open list and in a newly built screen, so the change
        // outlives this screen.
        assertEquals("To the lake", screen.getListAdapter().getItem(3));
        assertEquals("To the lake", descriptionScreen().getListAdapter().getItem(3));

        // Back from Description starts the main screen.
        screen.onBackPressed();
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void duringATripTheDescriptionGoesToTheServer() throws Exception {
        TripServer.Trip trip = runningTrip();
        Description screen = descriptionScreen();
        type(screen, "Evening walk");
        // The screen is done once it finishes, and by then the server's Trip already holds the
        // typed text.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Evening walk", trip.desc);
        assertEquals("Evening walk", Mapapalv2Activity.strDescription);
        assertTrue(stored().contains("<|>Evening walk<|>"));

        Description pick = descriptionScreen();
        // A quick pick during a trip goes to the server as well.
        shadowOf(pick.getListView()).performItemClick(0);
        waitFor("the screen to close", pick::isFinishing);
        assertEquals("To work", trip.desc);
    }

    @Test
    public void aRefusedOrUnsentDescriptionLeavesTheOldOne() throws Exception {
        TripServer.Trip trip = runningTrip();
        Mapapalv2Activity.strDescription = "Morning walk";
        // Ending the trip on the server makes the next update fail; the alert shows the server's
        // message, and the description keeps its old value.
        ServerTalk.trip_end(URL, sid, "" + trip.id);
        Description refused = descriptionScreen();
        type(refused, "Evening walk");
        AlertDialog said = waitForAlert(null);
        assertEquals("The trip has ended", shadowOf(said).getMessage().toString());
        assertEquals("Morning walk", Mapapalv2Activity.strDescription);

        // With nothing listening, the new alert carries the failure text; waitForAlert(said) skips
        // the earlier alert.
        serverDown();
        Description unsent = descriptionScreen();
        type(unsent, "Night walk");
        waitForAlert(said);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().isEmpty());
        assertEquals("Morning walk", Mapapalv2Activity.strDescription);
    }

    private static void privacy(Mapapalv2Activity main, int item) {
        main.findViewById(R.id.layout_privacy_level).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static int storedShare() {
        // -1 when no level has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fb_briretro", 0).getInt("user_share", -1);
    }

    @Test
    public void privacyLevelWithoutATripChangesTheLabelAndTheStoredLevel() {
        Mapapalv2Activity main = mainScreen();
        // Item 2 is stored as level 3, so each item maps to a level one higher; its label starts
        // with "Anyone".
        privacy(main, 2);
        assertTrue(((TextView) main.findViewById(R.id.textView_privacy_level)).getText().toString().startsWith("Anyone"));
        assertEquals(3, storedShare());
    }

    @Test
    public void privacyLevelDuringATripIsSentAndRolledBackWhenRefused() throws Exception {
        Mapapalv2Activity main = mainScreen();
        TripServer.Trip trip = runningTrip();
        privacy(main, 1);
        // With a trip running, item 1 reaches the server as share "2" and is stored as 2.
        waitFor("the level on the server", () -> trip.share.equals("2") && storedShare() == 2);

        ServerTalk.trip_end(URL, sid, "" + trip.id);
        // The ended trip refuses item 2, so the stored level and strShare both return to 2, and
        // the server keeps 2.
        privacy(main, 2);
        waitFor("the level rolled back", () -> storedShare() == 2 && Mapapalv2Activity.strShare.equals("2"));
        assertEquals("2", trip.share);

        serverDown();
        // With the server down, choosing item 0 ends in an alert titled "Alert".
        privacy(main, 0);
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Alert"));
    }
}
