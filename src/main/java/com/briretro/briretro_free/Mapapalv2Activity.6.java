package com.briretro.briretro_free;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {

    public static Context context = null;

    // Huvuddata
    public static String VERSION = "ver 0.44";
    public static String strTripID = "0";
    public static String strDescription = "";
    public static String strShare = "0";
    public static Integer intInterval = 8000;
    public static String sLat = "0.0";
    public static String sLng = "0.0";
    public static String sTime = "0";
    public static String s_sid = "";
    public static String strUser = "";
    public static String strSelectedFriendsID = "";
    public static String strSelectedFriendsName = "";
    public static Boolean bAnonym = false;
    public static Bitmap mIconFB = null;

    private String sShareLink;
    private Integer intSharelevel;
    private Boolean bStarted;
    private Boolean bSoundOn;
    private Integer intOldShare;
    private String strOldDescription;
    private Long lStartTime;
    private Boolean bPaused;
    private boolean bAlertDialogVisas;
    private String strLastTrip;
    private String strPW;

    private String push_regid = "";

    private void logout() {
        // "0" in strTripID means no trip is active. Logout is refused while a trip runs.
        if (strTripID.equals("0")) {
            strUser = "";
            strPW = "";
            s_sid = "";

            bAnonym = false;                            // logged out

            intSharelevel = 0;                          // logged out
            intInterval = AppStatus.iIntervalDefault;
            strLastTrip = "";                           // logged out

            AppStatus.bPushOn = false;                  // pushing off

            // User fields are cleared before save_user so the stored login is wiped too.
            save_user();

            nollaTripdata();                            // logged out

            strDescription = "";
            strShare = "0";
            // intSharelevel is set to 0 a second time here. strOldDescription copies the empty
            // description, so no change is detected afterwards.
            intSharelevel = 0;
            intOldShare = 0;
            strOldDescription = strDescription;

            // Hämtar defaultpic
            try {
                mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon_android_48);
                ((ImageView) findViewById(R.id.image_me)).setImageBitmap(mIconFB);
            } catch (Exception e) {
                AppStatus.log(this, "GetUserPictureThread:handler2 " + e.getMessage());
            }

            AppStatus.userImageDelete();                     // delete userimage

            // The push id is only unregistered when one is held.
            if (!push_regid.equals("")) {
                // unregistrerar pushid
                unRegisterToBriretroServerInBackground();
            }

            // finish comes first, and NO_HISTORY keeps the launch screen out of the back stack. A
            // zero transition avoids a visible animation.
            finish();
            Intent intent = new Intent(this, LaunchScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }else {
            showToastFromBackground(l("Stop trip first"));
        }
    }

    private void exitApp() {
        try {
            // With no trip, the app shuts down for real. With a trip, the task only goes to the
            // background so tracking keeps running.
            if (strTripID.equals("0")) {
                try {
                    trimCache(this);
                } catch (Exception e) {
                    AppStatus.log(this, "exitApp:trimCache " + e.getMessage());
                }

                nollaTripdata();
                strDescription = "";
                intInterval = AppStatus.iIntervalDefault;
                intSharelevel = 0;

                AppStatus.log(this,"@@@ APP avslutad!");

                try {
                    stopService(new Intent(this, MainService.class));
                } catch (Exception e) {}


                // The service stop is wrapped in a try so that finish is still reached if stopping
                // fails.
                finish();
            }else {
                try {
                    Toast.makeText(getApplicationContext(), l("Briretro is still running"), Toast.LENGTH_LONG).show();
                }catch (Exception e) {
                    AppStatus.log(this,"exitApp " + e.getMessage());
                }

                moveTaskToBack(true);
            }
        } catch (Exception e) {
            AppStatus.log(this,"exitApp " + e.getMessage());
        }
    }

    private boolean hasLocationPermissions() {
        // Notifications first (Android 13+), then fine location, then background location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    getApplicationContext(),
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, the system dialog is shown directly. When the user has
                // already denied once, they are sent to app settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    // Every permission in this class uses request code 101, so a result handler
                    // cannot tell the requests apart by code.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            101);
                }
                else
                {
                    showExplanationPermissionAndOpenSettings(
                            "NOTIFICATION PERMISSION",
                            "BRIRETRO requires NOTIFICATIONS to work properly. \n" +
                                    "Press ACCEPT to open settings dialog. \n" +
                                    "Allow all notifications for BRIRETRO.");
                }
                return false;
            }
        }

        // Background location is only requested after fine location has been granted
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                        AlertDialog.Builder builder5 = new AlertDialog.Builder(this);

                        builder5.setTitle("PERMISSION")
                                .setMessage("BRIRETRO collects location data to enable \n" +
                                        "you to share your exact position\n" +
                                        "even when the app is in the background.")
                                .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        requestPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, 101);
                                    }
                                });
                        AlertDialog dialog5 = builder5.create();
                        dialog5.show();
                    } else {
                        showExplanationPermissionAndOpenSettings(
                                "BACKGROUND LOCATION PERMISSION",
                                "BRIRETRO collects location data to enable \n" +
                                        "you to share your exact position \n" +
                                        "even when the app is in the background.\n" +
                                        "Press ACCEPT to open settings dialog. \n" +
                                        "Allow all LOCATION All the time.");
                    }
                }
            } catch (Exception e) {
                // Any failure here is rethrown unchecked and will crash the activity rather than
                // just reporting that permission is missing.
                throw new RuntimeException(e);
            }
        } else {
            // REQUEST ACCESS_FINE_LOCATION PERMISSION
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder builder5 = new AlertDialog.Builder(this);

                builder5.setTitle("PERMISSION")
                        .setMessage("BRIRETRO collects location data to enable \n" +
                                "you to share your exact position \n" +
                                "even when the app is in the background.")
                        .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The request and the settings dialog are both fired on ACCEPT, so
                                // the settings explanation shows at once, while the system
                                // permission dialog may still be up.
                                ActivityCompat.requestPermissions(Mapapalv2Activity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        101);
                                showExplanationPermissionAndOpenLocationSettings(
                                        "LOCATION PERMISSION",
                                        "BRIRETRO collects location data to enable \n" +
                                                "you to share your exact position\n" +
                                                "even when the app is in the background.\n" +
                                                "Press ACCEPT to open settings dialog. \n" +
                                                "Allow PRECISE LOCATION.");

                            }
                        });
                AlertDialog dialog5 = builder5.create();
                dialog5.show();
            } else {
                showExplanationPermissionAndOpenLocationSettings(
                        "LOCATION PERMISSION",
                        "BRIRETRO collects location data to enable \n" +
                                "you to share your exact position\n" +
                                "even when the app is in the background.\n" +
                                "Press ACCEPT to open settings dialog. \n" +
                                "Allow PRECISE LOCATION.");
            }
        }
        return false;
    }

    private boolean ignoreBatteryOptimization() {
        // Checks is your app already ignoring battery optimization
        final String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // This returns at once when the app is already exempt. Otherwise it always returns false,
        // even after the user accepts, because the settings screen completes asynchronously.
        if (powerManager.isIgnoringBatteryOptimizations(packageName))
            return true;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("INFO")
                    .setMessage("Battery Optimization must be ignored for Briretro to work properly in the background.")
                    .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + packageName));
                            // Uses the static context, which must already be set, and
                            // FLAG_ACTIVITY_NEW_TASK so the start works from a non-Activity
                            // context.
                            context.startActivity(intent);

                            showToastFromBackground("NO ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            AppStatus.log(this, "batteryoptimization " + e.getMessage());
        }
        return false;
    }

    /**
     * getRunningServices is deprecated and returns only the caller's own services on newer
     * Android, which is all this check needs. Any failure is logged and reported as "not running".
     */
    private Boolean findService(String serviceName) {
        Boolean returnvalue = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // 999 is only the upper bound on how many entries are returned.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(999)) {
                if (service.service.getClassName().equals(serviceName)) {
                    returnvalue = true;
                    break;
                }
            }
        } catch (SecurityException e) {
            AppStatus.log(this,"findservice " + e.getMessage());
        } catch (Exception e) {
            AppStatus.log(this,"findservice " + e.getMessage());
        }
        return returnvalue;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Services are stopped only when no trip is active, so a running trip keeps tracking
            // after the activity is destroyed.
            if (strTripID.equals("0")) {
                if (findService("com.briretro.briretro_free.MainService")) {
                    stopService(new Intent(this, MainService.class));
                }
                if (findService("com.briretro.briretro_free.PauseService")) {
                    stopService(new Intent(this, PauseService.class));
                }
            }
        } catch (Exception e) {
            AppStatus.log(this, "Exception:ondestroy:stop_service " + e.getMessage());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putString("strServer", "https://tracker.example/com/com.aspx");
            outState.putString("strTripID",strTripID);
            outState.putString("strDescription",strDescription);
            outState.putString("strShare",strShare);
            outState.putInt("intSharelevel",intSharelevel);
            outState.putInt("intInterval",intInterval);
            outState.putString("sLat", sLat);
            outState.putString("sLng", sLng);
            outState.putString("sPositions", AppStatus.gPositions);
            outState.putString("strSelectedFriendsID", strSelectedFriendsID);
            outState.putString("strSelectedFriendsName", strSelectedFriendsName);
            // putLong and putInt unbox these fields; if a field is still null, the
            // NullPointerException skips every put after it, and only the log entry remains.
            outState.putLong("lStarttime", lStartTime);
            outState.putString("sShareLink", sShareLink);
            outState.putBoolean("bPaused", bPaused);
            outState.putBoolean("bStarted", bStarted);
            outState.putString("sTime",sTime);
        } catch (Exception e) {
            AppStatus.log(this,"Exception:onSaveInstanceState " + e.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Keys must match those written in onSaveInstanceState. A missing string key gives
            // null, and the equals call below then throws into an empty catch, leaving the UI
            // unset.
            strTripID = savedInstanceState.getString("strTripID");
            strDescription = savedInstanceState.getString("strDescription");
            strShare = savedInstanceState.getString("strShare");
            intSharelevel = savedInstanceState.getInt("intSharelevel");
            intInterval = savedInstanceState.getInt("intInterval");
            sLat = savedInstanceState.getString("sLat");
            sLng = savedInstanceState.getString("sLng");
            AppStatus.gPositions = savedInstanceState.getString("sPositions");
            strSelectedFriendsID = savedInstanceState.getString("strSelectedFriendsID");
            strSelectedFriendsName = savedInstanceState.getString("strSelectedFriendsName");
            lStartTime = savedInstanceState.getLong("lStarttime");
            sShareLink = savedInstanceState.getString("sShareLink");
            bPaused = savedInstanceState.getBoolean("bPaused");
            bStarted = savedInstanceState.getBoolean("bStarted");
            sTime = savedInstanceState.getString("sTime");
        } catch (Exception e) {
            AppStatus.log(this,"onRestoreInstanceState:getSavedInstance " + e.getMessage());
            e.printStackTrace();
        }

        try {
            setInfoText();
            if (!strTripID.equals("0")) {
                setUI_Started();
            } else {
                setUI_Notrip();
            }

        } catch (Exception e) {
        }
        AppStatus.log(this, "onRestoreInstanceState()");
    }

    private void setinterval() {
        String[] intervaltypes;
        int nCheckedItem;
        intervaltypes = new String[] {l("Standard"), l("Energysaving")};

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(l("Select GPS usage"));

            // Checked item follows the current interval
            nCheckedItem = intInterval.equals(AppStatus.iIntervalEnergySaving) ? 1 : 0;
            builder.setSingleChoiceItems(intervaltypes, nCheckedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            intInterval = AppStatus.iIntervalDefault;
                            AppStatus.bBestPerformance = true;
                            break;
                        case 1:
                            intInterval = AppStatus.iIntervalEnergySaving;
                            AppStatus.bBestPerformance = false;
                            break;
                    }

                    // Starta om service
                    try {
                        // The service is restarted so it picks up the new interval; this only
                        // happens during a trip and when the service is already running.
                        if (!strTripID.equals("0")) {
                            if (findService("com.briretro.briretro_free.MainService")) {
                                Intent serviceIntent = new Intent(Mapapalv2Activity.this, MainService.class);
                                stopService(serviceIntent);
                                startService(serviceIntent);
                            }
                        }
                    } catch (Exception e) {
                        AppStatus.log(Mapapalv2Activity.this, "Exception:setInterval:startstop_service " + e.getMessage());
                    }

                    setInfoText();
                    dialog.dismiss(); // Close dialog
                }
            });

            // Create the alert dialog and show it
            builder.show();
        } catch (Exception e) {
            AppStatus.log(this,"setinterval " + e.getMessage());
        }
    }

    private void messagebox(String sTitle, String sContent, String sButton, boolean bCancelable) {
        // Only one message box at a time
        if (!bAlertDialogVisas) {
            bAlertDialogVisas = true;
            try {
                final Dialog messagedialog = new Dialog(this);
                messagedialog.setContentView(R.layout.message_box);
                // A transparent window background lets the rounded layout of message_box show
                // without the default dialog frame.
                messagedialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));   // behövs

                messagedialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bAlertDialogVisas = false;
                        messagedialog.dismiss();
                    }
                });

                messagedialog.setCancelable(bCancelable);

                // set the custom dialog components - title
                TextView messagetitle = messagedialog.findViewById(R.id.textView_message_title);
                messagetitle.setText(sTitle);
                TextView text = messagedialog.findViewById(R.id.textView_meddelande);
                text.setText(sContent);
                Button dialogButton = messagedialog.findViewById(R.id.button_message_close);
                dialogButton.setText(sButton);

                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bAlertDialogVisas = false;
                        messagedialog.dismiss();
                    }
                });

                messagedialog.show();
            } catch (Exception e) {
                bAlertDialogVisas = false;
            }
        }
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the width and height into options and returns no bitmap, so
        // the file is parsed twice. inJustDecodeBounds must be set back to false before the second
        // call or it also returns null.
        options.inJustDecodeBounds = true;
        // Checks width and height of image
        BitmapFactory.decodeFile(f.getPath(), options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getPath(), options);
    }

    /**
     * Picks the largest subsampling factor that keeps both sides at or above the requested size,
     * working from bounds already filled in by a decode with inJustDecodeBounds.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A zero reqWidth or reqHeight makes the float division give Infinity or NaN, and
        // Math.round turns these into Integer.MAX_VALUE or 0. The catch never fires for this case.
        // When neither side is too large, 1 is kept and the image loads at full size.
        if (height > reqHeight || width > reqWidth) {
            try {
                // Ratios are rounded, not floored, so the result can undershoot the request: a
                // 3000x2000 image for 1000x1000 gives ratios 2 and 3, and the smaller, 2, is used.
                // BitmapFactory then rounds inSampleSize down to a power of two.
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
                inSampleSize = heightRatio >= widthRatio ?
                        widthRatio :
                        heightRatio;
            } catch (Exception e) {
            }

        }
        return inSampleSize;
    }

    // Function to request permission
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                requestCode);
    }

    public boolean verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // READ_MEDIA_IMAGES
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_MEDIA_IMAGES)) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                101);
                    }
                    else
                    {
                        showExplanationPermissionAndOpenSettings(
                                "READ IMAGE Permission",
                                "BRIRETRO needs READ IMAGE PERMISSIONS, press OK to open Settings and ALLOW PHOTOS.");
                    }
                    return false;
                }else
                {
                    return true;
                }

            } else {
                // READ_EXTERNAL_STORAGE
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                101);
                    }
                    else
                    {
                        showExplanationPermissionAndOpenSettings(
                                "READ IMAGE Permission",
                                "BRIRETRO needs READ IMAGE PERMISSIONS, press OK to open Settings and ALLOW PHOTOS.");
                    }
                    return false;
                }else
                {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void showExplanationPermissionAndOpenSettings(String sTitle, String sContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sTitle)
                .setMessage(sContent)
                .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent2.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent2);

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showExplanationPermissionAndOpenLocationSettings(String sTitle, String sContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sTitle)
                .setMessage(sContent)
                .setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The package data is attached to a general location settings screen,
                        // which is not tied to a single app.
                        intent2.setData(Uri.fromParts("package", getPackageName(), null));

                        startActivity(intent2);

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void messageBox(Context p, String sTitle, String sContent, String sOK) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(p);
            // The "" + prefix turns null arguments into the text "null" instead of failing.
            builder.setTitle("" + sTitle );
            builder.setMessage("" + sContent);
            builder.setPositiveButton("" + sOK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Blocking network upload of one file as multipart/form-data. It must not run on the main
     * thread, or Android throws NetworkOnMainThreadException, which the generic catch turns into
     * the return value.
     */
    public String upload_image(String sServer, String sid, String sFilepath)
    {
        String sResponse;
        // sid is appended without URL encoding, so it must not hold '&', '#', spaces or other
        // reserved characters.
        String upLoadServerUri = sServer + "?f=user_image&sid=" + sid;
        HttpURLConnection connection;
        DataOutputStream dataOutputStream;

        int bytesRead;
        int bytesAvailable;
        int bufferSize;
        int maxBufferSize = 1024 * 1024;

        File sourceFile = new File(sFilepath);

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        AppStatus.log(this,"##### upload_image:before filestream");
        try
        {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            URL url = new URL(upLoadServerUri);

            // Open a HTTP  connection to  the URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);     // Allow Inputs
            connection.setDoOutput(true);    // Allow Outputs
            connection.setUseCaches(false);  // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            dataOutputStream = new DataOutputStream( connection.getOutputStream());

            // This literal must stay equal to twoHyphens + boundary, or the server cannot find the
            // part start the Content-Type header announces.
            dataOutputStream.writeBytes("--*****\r\n");
            // The full local path goes out as the part's filename, and no name= attribute is
            // written. A path holding a double quote or line break would break this header.
            dataOutputStream.writeBytes("Content-Disposition: form-data; filename=\"" + sFilepath + "\"\r\n");
            dataOutputStream.writeBytes("\r\n");

            // create a buffer of  maximum size
            bytesAvailable = fileInputStream.available();

            // Chunks are capped at 1 MiB (1024 * 1024). An empty file gives a 0-byte buffer, the
            // first read returns 0 and nothing is written between the part headers and the closing
            // boundary.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            AppStatus.log(this,"##### upload_image:before bytesRead > 0");
            // The loop ends when available() reports 0, because bufferSize becomes 0 and
            // read(buffer, 0, 0) returns 0. It does not wait for end of file; a stream whose
            // available() is 0 before its end stops early.
            while (bytesRead > 0) {
                // Each pass writes bufferSize bytes rather than bytesRead; when a read returns
                // fewer bytes than asked, the tail of the buffer from the previous pass is sent
                // again. The two values only match when read fills the request.
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            AppStatus.log(this,"##### upload_image:after bytesRead > 0");

            // send  multipart form  data necesssary after file data...
            dataOutputStream.writeBytes(lineEnd);
            // The closing delimiter is the boundary with "--" on both sides, after the CRLF that
            // ends the file data.
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Response message from the server
            sResponse = connection.getResponseMessage();


            // close the streams //
            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (IOException ioe)
        {
            AppStatus.log(this,"Upload_image:IOException:upload_image: " + ioe.getMessage());
            sResponse = ioe.getMessage();
        } catch (Exception e) {
            AppStatus.log(this,"Upload_image:Exception:upload_image: " + e.getMessage());
            sResponse = e.getMessage();
        }
        AppStatus.log(this,"##### upload_image:end");
        return sResponse;

    }

    private void playsound(Integer iResourcesID) {
        // spelar upp ljudfil
        try {
            if (bSoundOn) {
                AudioManager audioManage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // This sets the device-wide music stream volume, not just this sound. Values above
                // the stream maximum are clamped by the system.
                audioManage.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                // MediaPlayer.create returns null on failure, and the empty catch then swallows
                // the NullPointerException. The player is never released after playback.
                MediaPlayer mp = MediaPlayer.create(this, iResourcesID);
                mp.setVolume(0.5f, 0.5f);
                mp.start();
            }
        } catch (Exception e) {
        }
    }
}
