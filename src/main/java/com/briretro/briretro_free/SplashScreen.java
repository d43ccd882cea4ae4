/*
 * Shows the splash layout and moves on to LaunchScreen after 3000 ms or on the first tap,
 * whichever comes first. The tap and onDestroy both clear the handler's pending callbacks, so
 * LaunchScreen is started once per visit. Each route finishes this activity, so back does not
 * return here. It then starts LaunchScreen with NO_HISTORY, which drops LaunchScreen from the
 * stack once the user leaves it. showPermissionDisclosure offers a location and notification
 * disclosure: accepting stores a preference flag and continues, and denying ends the process.
 */
package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

public class SplashScreen extends Activity {

  //after about 3 seconds, the intro screen begins loading the main screen.
  private SharedPreferences mSharedPreferences;
    private boolean bDisclosureHasBeenShown = false;
    /**
     * Main-thread handler that holds the delayed start; removeCallbacksAndMessages(null) drops
     * everything it has queued.
     */
    private final Handler handler = new Handler(); //counting 3 secs
    @Override public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      setContentView(R.layout.splash_screen);
    	// MyPrefs is opened here and again in the ACCEPT handler, which reopens it before writing.
    	mSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        bDisclosureHasBeenShown = true;

      ((RelativeLayout) findViewById(R.id.ll_splash)).setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
    			  // The timed start is cancelled first; otherwise LaunchScreen would be started a
    			  // second time when the delay ran out.
    			  handler.removeCallbacksAndMessages(null);  
	              finish();
	              overridePendingTransition(0, 0);
	              Intent ii = new Intent(SplashScreen.this, LaunchScreen.class);
	              ii.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	              startActivity(ii);
	          }
      });
      // Runs 3000 ms after onCreate, unless a tap or onDestroy has removed it first.
      handler.postDelayed(new Runnable() {
        public void run() {
            finish();
            overridePendingTransition(0, 0);
            Intent ii = new Intent(SplashScreen.this, LaunchScreen.class);
            ii.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ii);
        }
      }, 3000);
    }

    @Override protected void onDestroy() {
      // Leaving during the splash drops the pending start of LaunchScreen.
      handler.removeCallbacksAndMessages(null);
      super.onDestroy();
    }
    
    private void showPermissionDisclosure() {
        try {
            // Because setCancelable(false) is set below, back or an outside tap cannot close the
            // dialog; only ACCEPT or DENY can.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Location Access");
            alertDialogBuilder.setIcon(R.drawable.icon);
            alertDialogBuilder.setMessage("Welcome to Briretro!\n\n" +
                    "Briretro requires access to your location, background location and notifications to provide essential features and services. \nYour privacy is important to us, and we want to be transparent about why we need these permissions.\n\n" +
                    "Our notification feature is designed to keep you informed about important updates, alerts, and reminders related to your location and tracking activities. \nWe respect your time and privacy, and we will only send you notifications that are relevant to your usage of the app.\n\n" +
                    "We take your privacy seriously and have implemented strict security measures to protect your data. Your data is stored securely on our servers, and we do not sell or misuse your information.\n\n" +
                    "By granting these permissions, you are allowing Briretro to deliver the best possible experience and provide you with the features you expect. If you have any concerns or questions about how we handle your data, please refer to our Privacy Policy or contact our support team.\n\n")
                    .setCancelable(false)
                    .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Store flag in SharedPreferences
                            mSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            // Records in MyPrefs, under flag_disclosure_already_shown, that the
                            // user accepted. apply writes in the background, so starting
                            // LaunchScreen does not wait for it.
                            editor.putBoolean("flag_disclosure_already_shown", true);
                            editor.apply();

                            finish();
                            overridePendingTransition(0, 0);
                            Intent ii = new Intent(SplashScreen.this, LaunchScreen.class);
                            ii.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(ii);
                        }
                    })
                    .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            // finish alone would leave the process running, so System.exit(0) ends
                            // it after the user declines.
                            System.exit(0);
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle("Location Access");
            alertDialog.show();

        } catch (Exception e) { e.printStackTrace(); }
    }
}
