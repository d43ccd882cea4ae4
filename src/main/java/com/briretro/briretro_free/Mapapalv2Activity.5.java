package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.net.URLEncoder;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback{
        public  static  String VERSION ="ver 0.44";
        public  static  String strTripID ="0";
        public  static  String strShare ="0";
        public static  Integer intInterval =8000;
        private Boolean bShowAbout;
        public static String s_sid ="";
        public static  String strUser ="";
        private String strPW;
        public static  Boolean bOnline =true;
        public static  Boolean bAnonym =false;
        private Boolean bSoundOn;


        private Integer intSharelevel;
        private Integer intOldShare;
        private String push_regid ="";
          private String strLastTrip;

/**
 * Logs the user out. It clears the stored credentials, share level and push state and saves them
 * before finishing, so the launch screen starts with empty values, then opens without an
 * animation.
 */
private void login() {

    strUser ="";
    strPW ="";
    s_sid="";
    bAnonym =false;
    bOnline =true;
    intSharelevel =0;
    push_regid ="";
    AppStatus.bPushOn =false;
    save_user();
    finish();
    startActivity(new Intent(this,LaunchScreen.class));
    overridePendingTransition(0,0);

}



    /**
     * Shows the about screen full size. bShowAbout is cleared and saved first, so the dialog is
     * not shown on its own again.
     */
    private void about_dialog() {

        try {
            bShowAbout =false;

            save_user();

            final Dialog dialogAbout  = new Dialog(this);
            dialogAbout.getWindow();
            dialogAbout.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogAbout.setContentView(R.layout.about);
            WindowManager.LayoutParams layoutParams = dialogAbout.getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogAbout.getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
            dialogAbout.setCancelable(true);

            // set application version info
            TextView tv_version = (TextView) dialogAbout.findViewById(R.id.textView_version_about);
            tv_version.setText(VERSION);

            TextView tv_link = (TextView) dialogAbout.findViewById(R.id.TextView09_link);
            tv_link.setText(Html.fromHtml("\u00ef\u00bf\u00bdManage your trips from a browser at <b><font color='blue'>Briretro.com</font></b> where you can also browse and view other trips made searchable by their owners."));

                ImageView imageview_close = (ImageView) dialogAbout.findViewById(R.id.imageview_close);

                imageview_close.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View arg0) {
                        dialogAbout.dismiss();
                    }
                });


            tv_link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    try { // open website

                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.briretro.com/"));

                        startActivity(i);
                        overridePendingTransition(0, 0);

                    } catch (Exception ex) {
                        AppStatus.log(Mapapalv2Activity.this, "Exception:layout_web " + ex.getMessage());
                    }
                }

            });

            dialogAbout.show();

        } catch (Exception e) {

            AppStatus.log(this,"register " + e.getMessage());
            // Any failure while building the about dialog ends the process after logging.
            System.exit(0);
        }
    }

    /**
     * Builds the full-screen settings menu. Rows that need an online, non-anonymous account are
     * hidden otherwise, and each change is written through save_user().
     */
    private void menu_dialog(){

        try {
        // As in about_dialog, opening the menu also clears and saves bShowAbout.
        bShowAbout =false;

        save_user();

            final Dialog dialogMenu  = new Dialog(this,android.R.style.Theme_Light_NoTitleBar);
            dialogMenu.getWindow();
            dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogMenu.setContentView(R.layout.new_menu);
            WindowManager.LayoutParams layoutParams = dialogMenu.getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // A layout resource id is passed as the window animation style.
            layoutParams.windowAnimations = R.layout.anim_frombottom;


            dialogMenu.getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
            dialogMenu.setCancelable(true);

        RelativeLayout rl_performance = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_gps_performance);
        final TextView tv_gpsperformance = (TextView) dialogMenu.findViewById(R.id.textview_settings_gpsperformance);

        tv_gpsperformance.setText(l("GPS, WiFi & Passive providers"));
        if (AppStatus.bBestPerformance) {
            tv_gpsperformance.setText(l("GPS only(most accurate)"));
        }

        rl_performance.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {

                    final String[] options = {l("GPS only(most accurate)"),
                            l("GPS, WiFi & Passive providers")};

                    try {
                        // show "select location providers" dialog


                        AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);
                        builder.setTitle(l("Select Location providers"));

                        // The preselected row is the inverse of bBestPerformance: true gives 1 ^ 1
                        // = 0, the first row "GPS only"; false gives 1 ^ 0 = 1, "GPS, WiFi &
                        // Passive providers". The order of the options array must match this
                        // mapping.
                        builder.setSingleChoiceItems(options, 1 ^ (AppStatus.bBestPerformance == true ? 1 : 0), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                switch (item) {

                                    case 0:

                                        intInterval = AppStatus.iIntervalDefault;
                                        AppStatus.bBestPerformance = true;

                                        save_user();

                                        break;

                                    case 1:

                                        intInterval = AppStatus.iIntervalEnergySaving;
                                        AppStatus.bBestPerformance = false;
                                        save_user();

                                        break;

                                    default:

                                        // click on 'Cancel'
                                }

                                // restart a running service so it picks up the new interval
                                try {
                                    // The service is restarted only while a trip is recorded
                                    // (strTripID other than "0") and the service is found running;
                                    // stop then start is what makes it read the new intInterval.
                                    if (!strTripID.equals("0") && findService("com.briretro.briretro_free.MainService")) {

                                        Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
                                        stopService(intent);
                                        startService(intent);

                                    }
                                } catch (Exception e) {

                                    AppStatus.log(Mapapalv2Activity.this, "Exception:setInterval:startstop_service " + e.getMessage());

                                }

                                dialog.dismiss();
                                // This label text differs from the one used at start-up ("GPS,
                                // WiFi & Passive providers"), so the same setting can be shown
                                // with two spellings.
                                tv_gpsperformance.setText(l("GPS, WiFi , Passive providers"));
                                if (AppStatus.bBestPerformance) {
                                    tv_gpsperformance.setText(l("GPS only(most accurate)"));
                                }
                            } // click on item
                        });
                        builder.show();
                    } catch (Exception e) {

                        AppStatus.log(Mapapalv2Activity.this, "setinterval " + e.getMessage());

                    }
                } catch (Exception e) {
                }
            }
        });

        RelativeLayout rl_soundeffects = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_soundeffects);
        final TextView tv_soundeffects = (TextView) dialogMenu.findViewById(R.id.textview_settings_soundeffects);

        tv_soundeffects.setText(l("Off"));
        if (bSoundOn) {
            tv_soundeffects.setText(l("On"));
        }

        rl_soundeffects.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    // Each tap flips sound on or off, and the setting is saved right away.
                    if (bSoundOn) {

                        bSoundOn =false;
                        tv_soundeffects.setText(l("Off"));
                    } else {

                        bSoundOn =true;
                        tv_soundeffects.setText(l("On"));
                    }
                    save_user();


                } catch (Exception e) { }
            }
        });

        RelativeLayout rl_mytrips = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_mytrips);

        // My trips, logout, friends, user image and website need a registered online account, so
        // each of these rows is hidden when offline or anonymous.
        if (bOnline && !bAnonym) {

        rl_mytrips.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

                    // The user name is URL-encoded as UTF-8, while s_sid is appended unchanged.
                    Uri uriUrl = Uri.parse("https://m.briretro.com/?own=1&user=" + URLEncoder.encode(strUser, "UTF-8") + "&sid=" + s_sid);
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(uriUrl);
                         startActivity(i);
                        overridePendingTransition(0, 0);

                } catch (Exception e) { }
            }
        });

        } else {  rl_mytrips.setVisibility(View.GONE); }

        RelativeLayout rl_visibility = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_visibility);
        final TextView tv_privacylevel =  (TextView) dialogMenu.findViewById(R.id.textView_settings_privacylevel);

        if (bAnonym || !bOnline) {  rl_visibility.setVisibility(View.GONE); }
        else {

        final CheckBox cb_friends =  (CheckBox) dialogMenu.findViewById(R.id.cbx_friends);
        final CheckBox cb_all =  (CheckBox) dialogMenu.findViewById(R.id.cbx_all);

        // Only levels 0, 2 and 3 have a case; any other value leaves the boxes and the label as
        // the layout defines them.
        switch (intSharelevel) {

        case 0:                   /// only me

            cb_friends.setChecked(false);
            cb_friends.setEnabled(true);
            cb_friends.setClickable(true);
            cb_all.setChecked(false);
            cb_all.setEnabled(true);
            cb_all.setClickable(true);
            tv_privacylevel.setText("Private(only visible to myself)");
            break;

        case 2:

            cb_friends.setChecked(true);
            cb_friends.setEnabled(true);
            cb_friends.setClickable(true);
            cb_all.setChecked(false);
            cb_all.setEnabled(true);
            cb_all.setClickable(true);
            tv_privacylevel.setText("Briretro-friends");
            break;

        // At level 3 the friends box is disabled because "Anyone" already covers friends; its
        // checked state is left unchanged.
        case 3: // Anyone

            // we disable them and set global anyone shared
            cb_friends.setEnabled(false);
            cb_friends.setClickable(false);
            cb_all.setChecked(true);
            cb_all.setEnabled(true);
            cb_all.setClickable(true);
            tv_privacylevel.setText("Anyone");
            break;
        }


        cb_friends.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                // These views are looked up again from dialogMenu and hide the final fields of the
                // same name; both refer to the same widgets.
                CheckBox cb_friends =  (CheckBox) dialogMenu.findViewById(R.id.cbx_friends);
                CheckBox cb_all =  (CheckBox) dialogMenu.findViewById(R.id.cbx_all);

                try {
                    // The previous level is kept so the update thread can compare it with the new
                    // one. The friends box only moves between 0 (private) and 2 (friends); level 3
                    // is set only from the privacy list dialog.
                    intOldShare = intSharelevel;

                    if (cb_friends.isChecked()) {

                        intSharelevel =2;

                    } else {

                        intSharelevel =0;

                    }

                    try {

                        strShare =intSharelevel.toString();

                    } catch (Exception e) {}

                    // "0" marks that no trip is running. With a trip the level is pushed at once;
                    // otherwise it is only saved so that a trip started later uses it.
                    if (!strTripID.equals("0")) {

                        new UpdateTripThread_from_menu().start();

                        dialogMenu.dismiss();

                    } else {

                        // store anyway in case user starts trip later
                        save_user();

                        switch (intSharelevel) {

                            case 0:

                                cb_friends.setChecked(false);
                                cb_friends.setEnabled(true);
                                cb_friends.setClickable(true);
                                cb_all.setChecked(false);
                                cb_all.setEnabled(true);
                                cb_all.setClickable(true);

                                break;

                            case 2:

                                cb_friends.setChecked(true);
                                cb_friends.setEnabled(true);
                                cb_friends.setClickable(true);
                                cb_all.setChecked(false);
                                cb_all.setEnabled(true);
                                cb_all.setClickable(true);
                                break;

                            case 3: // Anyone

                                // we disable them and set global anyone shared
                                cb_friends.setEnabled(false);
                                cb_friends.setClickable(false);
                                cb_all.setChecked(true);
                                cb_all.setEnabled(true);
                                cb_all.setClickable(true);

                                break;
                        }
                    }// no trip

                } catch (Exception e) {
                }

            }
        }); // checkbox click friends



        rl_visibility.setOnClickListener(new View.OnClickListener() {       /// Privacy level

            public void onClick(View arg0) {

                try {

                    final String[] options ={"Private",
                            "Friends",
                            "Anyone"};

                    try {
                        // show "select privacy level" dialog


                        AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);
                        builder.setTitle("Select Privacy level");

                        // Share levels map to rows as 0 to 0, 2 to 1 and 3 to 2; level 1 is never
                        // produced here. Any other value leaves checked at -1, so the list opens
                        // with no row selected.
                        int checked =-1;

                        if (intSharelevel ==0) {

                            checked =0;

                        }

                        if (intSharelevel ==2) {

                            checked =1;

                        }

                        if (intSharelevel ==3) {

                            checked =2;

                        }

                        // store old value
                        intOldShare=intSharelevel;

                        builder.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                switch (item) {

                                    case 0:

                                        intSharelevel =0;

                                        break;

                                    case 1:

                                        intSharelevel =2;

                                        break;

                                    case 2:

                                        intSharelevel =3;

                                        break;

                                    default:

                                        // click on 'Cancel'
                                }

                                  // The new level is copied here because the no-trip branch below
                                  // reads it to set the label and strShare.
                                  Integer intNewShare =intSharelevel;

                                // update the running trip, if any
                                if (!strTripID.equals("0")) {

                                    new  UpdateTripThread_from_menu().start();

                                    dialogMenu.dismiss();

                                }  else {        // no trip

                                    switch (intNewShare) {

                                        case 0:                   /// only me

                                            tv_privacylevel.setText("Private(The trip is only visible to myself)");

                                            break;

                                        case 2:
                                            // friends
                                            tv_privacylevel.setText("My Briretro-friends");
                                            break;


                                        case 3:
                                            // anyone
                                            tv_privacylevel.setText("Anyone");

                                            break;

                                    }

                                    // strShare keeps the numeric level as text, for example level
                                    // 2 becomes "2".
                                    strShare = intNewShare.toString();

                                    save_user();
                                    setInfoText();
                                }


                                dialog.dismiss();
                            } // click on item
                        });
                        builder.show();
                    } catch (Exception e) {

                        AppStatus.log(Mapapalv2Activity.this, "setprivacylevel " + e.getMessage());

                    }
                } catch (Exception e) {
                }
            }
        });
    }


    RelativeLayout rl_lasttrip =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_lasttrip);
    // The last-trip row works the other way round: it is shown only for anonymous online use,
    // where strLastTrip holds the link to open.
    if (bOnline && bAnonym) {

        rl_lasttrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {

                    // An empty strLastTrip means no trip has been recorded yet; a null value would
                    // throw and be logged by the catch below.
                    if (!strLastTrip.equals("")) {

                        dialogMenu.dismiss();

                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setData(Uri.parse(strLastTrip));
                        startActivity(i);
                        overridePendingTransition(0, 0);

                    } else {

                        showToastFromBackground(l("No trip found"));

                    }

                } catch (Exception ex) {
                    try {
                        AppStatus.log(Mapapalv2Activity.this, "Exception:layout_sharelink " + ex.getMessage());

                    } catch (Exception ex1) {
                        // not even logging is possible
                    }
                }

            }
        });
    } else { rl_lasttrip.setVisibility(View.GONE); }

    RelativeLayout rl_logout =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_logout);
    if (bOnline && !bAnonym) {

        rl_logout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

                    // Logging out is refused while a trip is recorded, so that a trip never runs
                    // without its account.
                    if (strTripID.equals("0")) {

                        showUserInactivateAlert();

                    } else {

                        showAlert("Alert", l("Please stop trip first"), "OK", true);
                    }

                } catch (Exception ex) {
                    showToastFromBackground(ex.getMessage());
                }
            }
        });
    } else { rl_logout.setVisibility(View.GONE); }

    RelativeLayout rl_friends =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_friends);
    if (bOnline && !bAnonym) {


        rl_friends.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

                    // A missing session id or user name sends the user through login(), which
                    // clears all credentials and goes back to the launch screen.
                    if (s_sid.equals("") || strUser.equals("")) {

                        try {
                            login();

                        } catch (Exception ex) {

                            AppStatus.log(Mapapalv2Activity.this, "Exception:menu_friends " + ex.getMessage());
                        }

                    } else {

                        try {
                            Intent i = new Intent(Mapapalv2Activity.this, friends_listactivity.class);

                            startActivity(i);
                            overridePendingTransition(0, 0);

                        } catch (Exception ex) {

                            showToastFromBackground(ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    } else { rl_friends.setVisibility(View.GONE); }

    RelativeLayout rl_userimage =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_userimage);
    if (bOnline && !bAnonym) {


        rl_userimage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

                    if (s_sid.equals("") || strUser.equals("")) {

                        try {
                            login();

                        } catch (Exception ex) {

                            AppStatus.log(Mapapalv2Activity.this, "Exception:image_me" + ex.getMessage());
                        }

                    } else {    // loggedin

                        // The picture can be changed only while no trip is running, and only after
                        // storage permission has been granted.
                        if (strTripID.equals("0")) {

                            try {

                                if (verifyStoragePermissions(Mapapalv2Activity.this)) {

                                    selectGalleryOrCam();
                                }

                            } catch (Exception ex) {
                                showToastFromBackground(ex.getMessage());
                            }

                        } else {
                            showToastFromBackground(l("Stop trip first"));
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    } else { rl_userimage.setVisibility(View.GONE); }

    // rl_performance is reused here for the unit row; the GPS row listener was already attached
    // above, so it is not affected.
    rl_performance = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_unit);
    final TextView tv_unit = (TextView) dialogMenu.findViewById(R.id.textview_settings_unit);

    tv_unit.setText(l("Metric"));
    if (!AppStatus.bUseMetric) {
        tv_unit.setText(l("U.S. Standard "));
    }

    rl_performance.setOnClickListener(new View.OnClickListener() {

        public void onClick(View arg0) {

            try {
                // Each tap switches between metric and U.S. units, and the choice is saved right
                // away.
                if (AppStatus.bUseMetric) {

                    AppStatus.bUseMetric = false;
                    tv_unit.setText(l("U.S. Standard "));

                } else {
                    AppStatus.bUseMetric = true;
                    tv_unit.setText(l("Metric"));

                }
                save_user();
            } catch (Exception e) {
            }
        }
    });

    RelativeLayout rl_status = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_offlinemode);
    final TextView tv_status = (TextView) dialogMenu.findViewById(R.id.textview_settings_offline);

    if (bOnline) {
        tv_status.setText(l("Online"));

        // These lines change layout_privacy_level in the activity's own layout, not in the menu
        // dialog.
        if (bAnonym) {            // We hide privacy in anon mode

            ((LinearLayout) findViewById(R.id.layout_privacy_level)).setVisibility(View.INVISIBLE);
        }
        else
        {
            ((LinearLayout) findViewById(R.id.layout_privacy_level)).setVisibility(View.VISIBLE);
        }

    } else {

        tv_status.setText(l("Offline(beta)"));
        ((LinearLayout) findViewById(R.id.layout_privacy_level)).setVisibility(View.INVISIBLE);
    }

    RelativeLayout layout_www =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_www);
    if (bOnline && !bAnonym) {



        layout_www.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {

                    if (bOnline) {
                        dialogMenu.dismiss();

                        try {

                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://m.briretro.com/"));
                            startActivity(i);
                            overridePendingTransition(0, 0);

                        } catch (Exception ex) {
                            AppStatus.log(Mapapalv2Activity.this, "Exception:layout_web " + ex.getMessage());
                        }
                    } else {
                        Toast.makeText(Mapapalv2Activity.this,"Not available in Offline mode",Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                }
            }
        });
    } else { layout_www.setVisibility(View.GONE); }

    RelativeLayout rl_about =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_about);

            rl_about.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    try {
                        dialogMenu.dismiss();
                        about_dialog();

                    } catch (Exception ex) {
                    }
                }
            });

    ImageView imageview_close =  (ImageView) dialogMenu.findViewById(R.id.imageview_close_settings);
    imageview_close.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            try {
                dialogMenu.dismiss();

            } catch (Exception ex) {
            }
        }
            });

            dialogMenu.show();

    } catch (Exception ex) {

         }

    }


}
