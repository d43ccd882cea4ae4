/*
 * Drives the account screens end to end under Robolectric against the local TripServer that
 * AppTest starts for each test. Each test clicks through LaunchScreen, LoginScreen, RegisterScreen
 * or the main screen. It then runs the main looper until background calls finish, and checks which
 * activity was started, the "fb_briretro" preferences and the server's sessions and accounts maps.
 * Helpers create accounts directly through ServerTalk, so a test can begin from a registered or
 * logged-in state. serverDown points the app at a port where nothing listens, to exercise
 * connection failures.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Reads the text of the newest AlertDialog; it throws if no alert has been shown yet, so
     * callers first wait for one or trigger one synchronously.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Registers straight through ServerTalk and gives the new session id. The host in the URL does
     * not matter, because ServerTalk.url swaps in the trip.server host that AppTest sets. A null
     * answer or a missing "ret" makes the test throw.
     */
    private static String register(String user, String pw, String email) throws Exception {
        return ServerTalk.user_register("https://www.tripmapper.example/com/com.aspx", user, pw, email).getJSONObject("ret").getString("sid");
    }

    @Test
    public void useWithoutAccountGetsAnAnonymousSessionOnceThenReusesIt() {
        // The first anonymous start has to ask the server for a session, so the test waits for the
        // main screen rather than reading the started activity at once.
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        launch.findViewById(R.id.button_toanonym).performClick();
        assertEquals(Mapapalv2Activity.class.getName(), waitForNext(launch));
        // pref gives "" for a missing key, so the equality alone would pass with nothing stored;
        // the containsKey check below rules that out.
        String sid = pref("sid_anonym");
        assertEquals(sid, pref("sid"));
        assertTrue(server.sessions.containsKey(sid));
        assertTrue(server.accounts.get(server.sessions.get(sid)).anonymous);

        // The second launch is read without waiting, which expects it to reach the main screen
        // directly. The account count of 1 shows that the stored anonymous session was reused and
        // no second account was created.
        LaunchScreen again = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        again.findViewById(R.id.button_toanonym).performClick();
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sid, pref("sid"));
        assertEquals(1, server.accounts.size());
    }

    @Test
    public void useWithoutAccountWithServerDownShowsConnectionError() throws Exception {
        // serverDown must run before the click so the background call hits a closed port; the
        // empty sid afterwards shows nothing was stored.
        serverDown();
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        launch.findViewById(R.id.button_toanonym).performClick();
        waitForAlert(null);
        assertTrue(message().contains("Connection error"));
        assertEquals("", pref("sid"));
    }

    /**
     * Fills the login form and clicks; the answer arrives later, so callers wait with waitForNext
     * or waitForAlert.
     */
    private LoginScreen login(String user, String pw) {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText_username)).setText(user);
        ((EditText) screen.findViewById(R.id.editText_password)).setText(pw);
        screen.findViewById(R.id.button_login).performClick();
        return screen;
    }

    @Test
    public void loginOpensMainScreenAndTheNextStartSkipsLaunchAndLogin() throws Exception {
        register("walker", "secret1", "walker@example.org");
        LoginScreen screen = login("walker", "secret1");
        assertEquals(Mapapalv2Activity.class.getName(), waitForNext(screen));
        assertEquals("walker", pref("user"));
        assertEquals("walker", server.sessions.get(pref("sid")));

        // With a session stored, a fresh LaunchScreen finishes and starts the main screen, and a
        // fresh LoginScreen finishes too.
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        assertTrue(launch.isFinishing());
        assertEquals(Mapapalv2Activity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        LoginScreen loginAgain = Robolectric.buildActivity(LoginScreen.class).setup().get();
        assertTrue(loginAgain.isFinishing());
    }

    @Test
    public void loginWithWrongPasswordShowsServerMessageAndClearsSession() throws Exception {
        register("walker", "secret1", "walker@example.org");
        // A prior session is planted, so the test can show that a failed login clears it instead
        // of leaving the old sid in place.
        loggedIn("old-sid", "walker", true);
        login("walker", "wrong-pw");
        waitForAlert(null);
        assertEquals("Wrong username or password\nPlease try again", message());
        assertEquals("", pref("sid"));
    }

    @Test
    public void loginWithShortNameIsRefusedWithoutAskingTheServer() {
        // "walk" has four letters, below the 5-30 range, so the alert is there without waiting and
        // no session reaches the server.
        login("walk", "secret1");
        assertEquals("A Username or Password must be 5-30 letters!...", message());
        assertTrue(server.sessions.isEmpty());
    }

    private RegisterScreen registerScreen(String user, String email, String pw) {
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText_username_reg)).setText(user);
        ((EditText) screen.findViewById(R.id.editText_email_reg)).setText(email);
        ((EditText) screen.findViewById(R.id.editText_password_reg)).setText(pw);
        screen.findViewById(R.id.button_confirm_register).performClick();
        return screen;
    }

    @Test
    public void registerOpensMainScreenWithTheNewAccount() {
        // The email is checked on the server's account to show that the form's fields reached
        // user_register.
        RegisterScreen screen = registerScreen("runner", "jo.runner@example.org", "secret1");
        assertEquals(Mapapalv2Activity.class.getName(), waitForNext(screen));
        assertEquals("jo.runner@example.org", server.accounts.get("runner").email);
        assertEquals("runner", pref("user"));
    }

    @Test
    public void registerRefusesBadInputOnScreenAndShowsServerMessageForTakenName() throws Exception {
        // The screen's own check refuses both addresses, the second even though it contains an @,
        // and the three-letter name fails the length rule; the empty accounts map then shows that
        // none of these reached the server.
        registerScreen("runner", "bad-email", "secret1");
        assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
        registerScreen("runner", "runner.x@examplecom", "secret1");
        assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
        registerScreen("run", "runner@example.org", "secret1");
        assertEquals("Username and Password must be 5-30 letters!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.accounts.isEmpty());

        // With the name already taken on the server, the server's refusal text is shown as-is in
        // an alert.
        register("runner", "other12", "first@example.org");
        registerScreen("runner", "runner@example.org", "secret1");
        waitForAlert(null);
        assertEquals("The username runner is taken", message());
    }

    private void forgot(String nameOrEmail) {
        // Resetting first makes getLatestAlertDialog return the input dialog opened next; waiting
        // for an alert other than that dialog then picks up the server's answer.
        ShadowAlertDialog.reset();
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        screen.findViewById(R.id.textview_forgotpassword).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(nameOrEmail);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAlert(ask);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        register("walker", "secret1", "walker@example.org");
        forgot("walker@example.org");
        assertEquals("A new password has been sent to walker@example.org", message());
        forgot("nobody1");
        assertEquals("No user with that name or e-mail\nPlease try again", message());
        // Three letters get a different message from an unknown longer name, so the format refusal
        // and the failed lookup can be told apart.
        forgot("abc");
        assertEquals("Not a valid username or email.\nPlease try again", message());
    }

    /** Settings menu, then its remove-user row. */
    private static void removeUser(Mapapalv2Activity main) {
        main.findViewById(R.id.image_settings).performClick();
        // The settings menu is a plain dialog, so its row is looked up in the latest dialog's
        // views, not in the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_settings_logout).performClick();
    }

    @Test
    public void removeUserInactivatesTheAccountAndLogsOut() throws Exception {
        // Removal runs on a real registered session so the server can inactivate it; afterwards
        // the account is gone and the stored sid is empty.
        loggedIn(register("walker", "secret1", "walker@example.org"), "walker", false);
        Mapapalv2Activity main = mainScreen();
        removeUser(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LaunchScreen.class.getName(), waitForNext(main));
        assertNull(server.accounts.get("walker"));
        assertEquals("", pref("sid"));
    }

    @Test
    public void removeUserIsRefusedWhileATripRunsAndKeepsTheLoginWithServerDown() throws Exception {
        String sid = register("walker", "secret1", "walker@example.org");
        loggedIn(sid, "walker", false);
        Mapapalv2Activity main = mainScreen();
        // Any trip id other than "0" counts as a running trip. The refusal alert is there at once,
        // and the account is still on the server.
        Mapapalv2Activity.strTripID = "1234";
        removeUser(main);
        assertEquals("Please stop trip first", message());
        assertTrue(server.accounts.containsKey("walker"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the alert and idling leaves no dialog pending before the second attempt.
        shadowOf(Looper.getMainLooper()).idle();

        Mapapalv2Activity.strTripID = "0";
        // With the trip cleared and the server down, confirming gives a toast with the connection
        // failure. The screen stays open, and the session is kept.
        serverDown();
        removeUser(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the reason", () -> "Connection refused".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertEquals(sid, pref("sid"));
    }

    @Test
    public void mainLoginButtonSendsAnonymousToLoginAndLogsANamedUserOut() throws Exception {
        // A named user is logged out back to LaunchScreen with the sid cleared; an anonymous user
        // is sent to LoginScreen instead.
        loggedIn(register("walker", "secret1", "walker@example.org"), "walker", false);
        Mapapalv2Activity main = mainScreen();
        main.findViewById(R.id.button_main_login).performClick();
        assertEquals(LaunchScreen.class.getName(), waitForNext(main));
        assertEquals("", pref("sid"));

        // Authenticating as "Anonymous" with an empty password is how the test gets an anonymous
        // session from the server.
        String anonymousSid = ServerTalk.user_authenticate("https://www.tripmaps.example/com/com.aspx", "Anonymous", "")
                .getJSONObject("ret").getString("sid");
        loggedIn(anonymousSid, "Anonymous", true);
        Mapapalv2Activity anonymous = mainScreen();
        anonymous.findViewById(R.id.button_main_login).performClick();
        assertEquals(LoginScreen.class.getName(), waitForNext(anonymous));
    }

    private String token(String user) {
        // Reads the push token that the server keeps for the account; it throws if no account has
        // that name.
        return server.accounts.get(user).token;
    }

    @Test
    public void pushRegistrationSendsTheTokenAndBackInAnonymousModeDropsIt() throws Exception {
        JSONObject ret = ServerTalk.user_authenticate("https://www.tripmaps.example/com/com.aspx", "Anonymous", "").getJSONObject("ret");
        // The username is taken from the server's answer, because token() looks the account up by
        // that name.
        String user = ret.getString("username");
        loggedIn(ret.getString("sid"), user, true);
        Mapapalv2Activity main = mainScreen();
        // Push registration finishes in the background after the main screen starts, so the test
        // polls until the server holds a token and bPushOn is set.
        waitFor("the token on the server", () -> !token(user).isEmpty() && AppStatus.bPushOn);
        assertEquals(pref("firebase_registration_id"), token(user));

        // Back in anonymous mode drops the token on the server and clears bPushOn, then starts
        // LaunchScreen.
        main.onBackPressed();
        waitFor("the token dropped", () -> token(user).isEmpty() && !AppStatus.bPushOn);
        assertEquals(LaunchScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushRegistrationRefusedClearsTheToken() {
        // The server never issued this sid, so push registration is refused.
        loggedIn("unknown-sid", "walker", false);
        mainScreen();
        // String.valueOf turns a missing toast into "null", so startsWith never throws while
        // polling. The toast carries the server's message after the "Reg push:" prefix.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Reg push:Unknown session"));
        assertEquals("", pref("firebase_registration_id"));
        assertFalse(AppStatus.bPushOn);
    }
}
