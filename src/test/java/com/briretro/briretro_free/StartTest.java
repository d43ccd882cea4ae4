/*
 * Tests of the first screens, run without the test trip server. SplashScreen moves on to
 * LaunchScreen after a delay or on a tap. LaunchScreen shows the location disclosure once and
 * requests fine location when it is accepted, and its about button shows the build's version name.
 */
package com.briretro.briretro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLaunchScreenAfterItsDelayOrATap() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LaunchScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SplashScreen tapped = Robolectric.buildActivity(SplashScreen.class).setup().get();
        tapped.findViewById(R.id.ll_splash).performClick();
        Intent next = shadowOf(tapped).getNextStartedActivity();
        assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void firstStartShowsDisclosureAndAgreeStoresFlagAndAsksForLocation() {
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        Dialog disclosure = ShadowDialog.getLatestDialog();
        // The disclosure text is read as the first child of the agree button's parent layout.
        ViewGroup content = (ViewGroup) disclosure.findViewById(R.id.button_agree_disclosure).getParent();
        assertEquals(launch.getString(R.string.disclosure_text), ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(disclosure.isShowing());

        disclosure.findViewById(R.id.button_agree_disclosure).performClick();
        assertTrue(launch.getSharedPreferences("MyPrefs", 0).getBoolean("flag_disclosure_already_shown2", false));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(launch).getLastRequestedPermission().requestedPermissions[0]);

        // shown once only
        Robolectric.buildActivity(LaunchScreen.class).setup();
        // The latest dialog is still the first instance, so the second LaunchScreen opened no new
        // one.
        assertEquals(disclosure, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutDialogShowsTheVersion() {
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        launch.findViewById(R.id.button_about_login).performClick();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textView_version_about);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());
    }
}
