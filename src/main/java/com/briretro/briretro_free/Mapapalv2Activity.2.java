package com.briretro.briretro_free;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
    private Handler handler;

    public static Context context;

    public static String VERSION = "ver 0.44";
    public static Integer intLanguage = 1;

    public static String strTripID = "0";                 // current Trip_id
    public static String strDescription = "";             // current trip Trip_desc
    private String strOldDescription;
    public static String strShare = "0";
    private Integer intSharelevel;
    private Integer intOldShare;
    public static Integer intInterval = 8000;
    private String strLastTrip_id;

    public static String strLast_version = "";
    public static String s_sid = "";
    public static String s_sid_anonymous = "";
    public static String strUser = "";

    public static String sPhone_android_id = "";

    private String push_regid = "";                //GCM id
    private String sFile = "";
    private Boolean bShowAbout;

    public static Boolean bOnline = true;
    private Double dLat;
    private Double dLng;

    public static Boolean bAnonym = false;
    public static Bitmap mIconFB = null;

    private Runnable rUpdateUI;

    // fusedlocationapi
    FusedLocationProviderClient fusedLocationClient;

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        handler = new Handler();
        super.onCreate(savedInstanceState);

        Mapapalv2Activity.context = getApplicationContext();

        try {
            //Versionnumber
            Mapapalv2Activity.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // ANDROID_ID can be null, so a fixed placeholder keeps later string use from failing.
            if (android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null) {
                sPhone_android_id = "unknown_id";
            } else {
                sPhone_android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            // A 32-bit window format with dithering gives smoother map and image colours.
            getWindow().setFormat(PixelFormat.RGBA_8888);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

            // listen for battery (changes), keep the screen on while charging
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // Full counts as charging, since the device is still plugged in.
                    boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
                    AppStatus.setKeepScreenOn(Mapapalv2Activity.this, isCharging);
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        } catch (Exception e) {
        }

        // animation
        // load and reset the rotation animation
        Animation a = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // The loaded animation is reset so it starts from its first frame when used.
        a.reset();
        
        // Display the savinginstancestate == null
        if (savedInstanceState == null) {
            try {
                setContentView(R.layout.main);
                AppStatus.log(this, "@@@ APP startad! " + VERSION);
                //Linearlayout
                final LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.linearlayout_all);

                //Lock orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // try to initiate the map
                try {
                    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);
                } catch (Exception e) {
                    AppStatus.log(this, "Mapapalv2Activity:onCreate:mapFragment " + e.getMessage());
                }

                // Always cleardata on new start
                nollaTripdata();

                // set default tripdate
                strDescription = "";
                strShare = "0";
                intSharelevel = 0;
                // The interval is in milliseconds and is reset to the app default on every start,
                // overriding the static 8000.
                intInterval = AppStatus.iIntervalDefault; //default interval time in miliseconds
                // The "old" copies start equal to the current values so later comparisons see no
                // change until the user edits share level or description.
                intOldShare = intSharelevel;
                strOldDescription = strDescription;
                strLastTrip_id = "0";

                // set language
                Locale swe = new Locale("sv");
                // Swedish devices get language 2, every other language gets 1; only the language
                // code is compared, so any Swedish region matches.
                Locale deviceLoc = Locale.getDefault();
                if (deviceLoc.getLanguage().equals(swe.getLanguage())) {
                    intLanguage = 2;
                } else {
                    intLanguage = 1;
                }

                // fusedlocationapi
                try {
                    // The last location is read only when fine location is already granted; a null
                    // location leaves dLat and dLng unchanged.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Get last known recent location
                        Task<Location> locationResult = fusedLocationClient.getLastLocation();
                        locationResult.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    // Logic to handle location object
                                    dLat = location.getLatitude();
                                    dLng = location.getLongitude();
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Authenticate
                load_user();
                // Both a session id and a user name must be present; otherwise the app treats the
                // user as logged out and shows the no-trip UI.
                if (!s_sid.equals("") && !strUser.equals("")) {
                    // Registrera push
                    if(bOnline == true) {
                        // Push registration needs Play Services; checkPlayServices may finish the
                        // activity on devices where it can't be fixed.
                        try {
                            if (checkPlayServices()) {
                                registerInBackground();
                            }
                        } catch (Exception e) {
                            AppStatus.log(this, "Exception:push_reg" + e.getMessage());
                        }
                    }

                    if(bOnline == true){
                        try {
                            // Download and restore latest trip - only if we have a trip to restore
                            if (!strLastTrip_id.equals("0")) {
                                new Trip_resume().execute();
                            }
                        } catch (IllegalStateException e) {
                            // Cannot execute task: the task is already running
                            AppStatus.log(this, "IllegalStateException:Trip_get().execute()"+e.getMessage());
                        } catch (Exception e) {
                            AppStatus.log(this, "Exception:Trip_get().execute()"+e.getMessage());
                        }
                    }

                    // UI
                    Bitmap bitmapOrg = null;
                    //GET USERPICTURE
                    //first get filepath to user picture
                    String fname = null;
                    // The stored user picture is read only for named users; a missing or
                    // unreadable file leaves bitmapOrg null and the default icon is used.
                    try {
                        if(bAnonym==false) {
                            fname = Environment.getExternalStorageDirectory() + File.separator + "briretro";
                            fname = fname + File.separator + "mapapaluser" + ".jpg";
                            bitmapOrg = BitmapFactory.decodeFile(fname);
                        }
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:GetUserPicture:offline2"+e.getMessage());
                    }

                    // Display read user picture
                    try {
                        if (bitmapOrg != null) {
                            mIconFB = bitmapOrg;
                        } else { //INGEN LOCALFIL
                            mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon_android_48);
                            AppStatus.log(this, "Anv\u00ef\u00bf\u00bdnd default userimage");
                        }

                        //update UI with mIconFB
                        ImageView iv = (ImageView) findViewById(R.id.image_me);
                        iv.setImageBitmap(mIconFB);
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:GetUserPicture:offline2"+e.getMessage());
                    }

                    // Anonymous users always get the bundled icon; named users get a background
                    // thread that fetches their picture and may replace the one set above.
                    try {
                        if(bAnonym==true) {
                            mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon_android_48);
                            ImageView iv = (ImageView) findViewById(R.id.image_me);
                            iv.setImageBitmap(mIconFB);
                        } else{
                            new GetUserPictureThread().start();
                        }
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:SplashHandler:getuserpicture:" + e.getMessage());
                    }
                    setInfoText();
                } else {
                    // no user, no trip
                    setUI_Notrip();
                    setInfoText();
                    login();
                    if (bShowAbout == true) {
                        about_dialog();
                    }
                }
                // Make sure we set the UI with proper values based on the state
                try {
                    // Slight pause before UI update
                    handler.postDelayed(rUpdateUI, 1500);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                AppStatus.log(this, "Exception:onCreate "+e.getMessage());
            }
            // This runs after the posted update is scheduled, so the no-trip UI shows first and
            // rUpdateUI later replaces it.
            setUI_Notrip();
        }
        else {

            try {
                setContentView(R.layout.main);
                //Linearlayout
                LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.linearlayout_all);
                llLayout2.setVisibility(0);

                //Lock orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


                // try to initiate the map
                try {
                    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);
                } catch (Exception e) {
                    AppStatus.log(this, "Mapapalv2Activity:onCreate:mapFragment " + e.getMessage());
                }

                // Always cleardata on new start
                nollaTripdata();

                // set default tripdate
                strDescription = "";
                strShare = "0";
                intSharelevel = 0;
                intInterval = AppStatus.iIntervalDefault; //default interval time in miliseconds
                intOldShare = intSharelevel;
                strOldDescription = strDescription;
                strLastTrip_id = "0";

                // set language
                Locale swe = new Locale("sv");
                Locale deviceLoc = Locale.getDefault();
                if (deviceLoc.getLanguage().equals(swe.getLanguage())) {
                    intLanguage = 2;
                } else {
                    intLanguage = 1;
                }

                // Authenticate
                load_user();
                if (!s_sid.equals("") && !strUser.equals("")) {
                    // Registrera push
                    if(bOnline == true) {
                        try {
                            if (checkPlayServices()) {
                                registerInBackground();
                            }
                        } catch (Exception e) {
                            AppStatus.log(this, "Exception:push_reg" + e.getMessage());
                        }
                    }

                    if(bOnline == true){
                        try {
                            // Download and restore latest trip - only if we have a trip to restore
                            if (!strLastTrip_id.equals("0")) {
                                new Trip_restore().execute();
                            }
                        } catch (IllegalStateException e) {
                            // Cannot execute task: the task is already running
                            AppStatus.log(this, "IllegalStateException:Trip_get().execute()"+e.getMessage());
                        } catch (Exception e) {
                            AppStatus.log(this, "Exception:Trip_get().execute()"+e.getMessage());
                        }
                    }

                    // UI
                    Bitmap bitmapOrg = null;
                    //GET USERPICTURE
                    //first get filepath to user picture
                    String fname = null;
                    try {
                        if(bAnonym==false) {
                            fname = Environment.getExternalStorageDirectory() + File.separator + "briretro";
                            fname = fname + File.separator + "mapapaluser" + ".jpg";
                            bitmapOrg = BitmapFactory.decodeFile(fname);
                        }
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:GetUserPicture:offline2"+e.getMessage());
                    }

                    // Display read user picture
                    try {
                        if (bitmapOrg != null) {
                            mIconFB = bitmapOrg;
                        } else { //INGEN LOCALFIL
                            mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                            AppStatus.log(this, "Anv\u00ef\u00bf\u00bdnd default userimage");
                        }

                        //update UI with mIconFB
                        ImageView iv = (ImageView) findViewById(R.id.image_me);
                        iv.setImageBitmap(mIconFB);
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:GetUserPicture:offline2"+e.getMessage());
                    }

                    try {
                        if(bAnonym==true) {
                            mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                            ImageView iv = (ImageView) findViewById(R.id.image_me);
                            iv.setImageBitmap(mIconFB);
                        } else{
                            new GetUserPictureThread().start();
                        }
                    } catch (Exception e) {
                        AppStatus.log(this, "Exception:SplashHandler:getuserpicture:" + e.getMessage());
                    }
                    setInfoText();
                } else {
                    // no user, no trip
                    setUI_Notrip();
                    setInfoText();
                }
                // Make sure we set the UI with proper values based on the state
                try {
                    // Slight pause before UI update
                    handler.postDelayed(rUpdateUI, 1500);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                AppStatus.log(this, "Exception:onCreate "+e.getMessage());
            }
            setUI_Notrip();
        }

        // Show about
        if (bShowAbout == true) {
            about_dialog();
        }

        // Background location is requested before fine location; both requests are issued on every
        // start while not granted, with codes 101 and 200.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 101);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 200);
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false whenever Play Services isn't ready; a fixable problem shows the system
        // dialog with request code 9000, an unfixable one closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                Log.i("FACEBOOK CONNECT", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerInBackground() {
        // Make it happen
        new AsyncTask< Void, Void, String >() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // A token is requested when none is stored yet or when the app version differs
                    // from the one saved with the last token, so each upgrade re-registers once.
                    if(push_regid.equals("") || !strLast_version.equals(VERSION)){
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(Mapapalv2Activity.this, new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        String newToken = instanceIdResult.getToken();
                                        Log.e("newToken",newToken);
                                        // The version is recorded together with the token so the
                                        // check above skips registration on the next start of the
                                        // same version.
                                        push_regid = newToken;
                                        strLast_version = VERSION;
                                        sendRegistrationIdToBackend();
                                        save_user();
                                    }
                                });
                        // This message is built before the token arrives, so it usually still
                        // shows the previous or empty registration ID.
                        msg = "Device registered, registration ID=" + push_regid;
                        save_user();
                    }
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void unRegisterToBriretroServerInBackground() {
        // Make it happen
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // An empty session id tells the server to drop this device's token.
                    msg = com.briretro.briretro_free.ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", "", push_regid, AppStatus.bUseMetric);
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // These run on the main thread after the server call, whatever it returned, so
                // local push state is cleared even if unregistering failed.
                AppStatus.bPushOn = false;
                push_regid = "";
                save_user();
                showToastFromBackground("Unreg push:" + msg); //debug
            }
        }.execute(null, null, null);
    }

    /**
     * Throws a RuntimeException if the own package can't be found, which should not happen for the
     * running app.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The argument is ignored; the preferences always come from this activity under its own name.
     */
    private SharedPreferences getGcmPreferences(Context _context) {
        return Mapapalv2Activity.this.getSharedPreferences("Mapapalv2Activity",
                Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        //Trigg RegID to server
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                try {
                    // Anonymous users register with s_sid_anonymous and signed-in users with
                    // s_sid; the server sees only one of the two ids.
                    if (bAnonym==true) {
                        //ANONYMOUS
                        msg = com.briretro.briretro_free.ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", s_sid_anonymous, push_regid, AppStatus.bUseMetric);
                    } else{
                        msg = com.briretro.briretro_free.ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", s_sid, push_regid, AppStatus.bUseMetric);

                    }
                   // Only the exact reply "ok" turns push on; any other reply clears push_regid,
                   // so the next start requests a token again.
                   if (msg.equals("ok")) {
                       AppStatus.bPushOn = true;
                       save_user();
                    } else{
                        // inte ok
                        showToastFromBackground("Reg push:" + msg); //debug
                        push_regid = "";
                        //Update userfile
                        save_user();
                    }
                } catch (Exception e) {}
                // This toast is shown whether or not registration succeeded, so a failure shows
                // two toasts.
                try {
                    showToastFromBackground("Reg push:" + msg); //debug
                } catch (Exception e) {e.printStackTrace();}
            }
        });
        thread.start();
    }

    /**
     * Called after return from attachement
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
            switch (requestCode) {
                // Request 46 returns a camera thumbnail in the "data" extra; a timestamped empty
                // .jpg is then created in the app's pictures folder and announced to the media
                // scanner.
                case 46:
                    if (resultCode == RESULT_OK) {
                        Bundle extras = imageReturnedIntent.getExtras();
                        Bitmap imageBitmap = (Bitmap) extras.get("data");
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The timestamp looks like 20240131_235959, giving names such as
                        // JPEG_20240131_235959_123.jpg, where createTempFile adds the random part.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String imageFileName = "JPEG_" + timeStamp + "_";
                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
                        String currentPhotoPath = image.getAbsolutePath();
                        Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
                        mediaScanIntent.setData(contentUri);
                        this.sendBroadcast(mediaScanIntent);
                    }
                    break;

                // Request 11 returns a picked image; the media store path is preferred and the raw
                // URI path is used when the store has none.
                case 11: {
                    if (resultCode == RESULT_OK) {
                        Bundle extras = imageReturnedIntent.getExtras();
                        Uri selectedImageUri = imageReturnedIntent.getData();

                        String selectedImagePath = null;
                        String filemanagerstring = null;
                        filemanagerstring = selectedImageUri.getPath();
                        selectedImagePath = getPath(selectedImageUri);

                        // debug
                        if (selectedImagePath != null) {
                            System.out.println(selectedImagePath);
                        } else {
                            System.out.println("selectedImagePath is null");
                        }

                        //Debug the file manager
                        if (filemanagerstring != null) {
                            System.out.println(filemanagerstring);
                        } else {
                            System.out.println("filemanagerstring is null");
                        }

                        if (selectedImagePath != null) {
                            sFile = selectedImagePath;
                        } else {
                            sFile = filemanagerstring;
                        }

                        // Only these six extensions are accepted, and the match is case sensitive,
                        // so "PHOTO.JPG" is rejected.
                        if (!sFile.endsWith(".jpeg") && !sFile.endsWith(".jpg") && !sFile.endsWith(".png") && !sFile.endsWith(".gif") && !sFile.endsWith(".bmp") && !sFile.endsWith(".webp")) {
                            showToastFromBackground("Not a valid image");
                        } else {
                            // upload the user image
                            new upload_image().execute();
                            if (selectedImagePath != null) {
                                showToastFromBackground(selectedImagePath + "");
                            } else {
                                Toast.makeText(this, filemanagerstring, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            AppStatus.log(this, "Exception:onActivityResult "+e.getMessage());
        }
    }

    /**
     * Returns the file path from the media store DATA column, or null when the query fails,
     * returns no cursor or the column is absent.
     */
    public String getPath(Uri uri) {
        String result = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if(cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // If the cursor is empty, getString throws and the catch leaves the result null.
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        }catch(Exception ex){
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        try {
            // An anonymous user without an active trip ("0") goes back to the launch screen and
            // drops push registration; every other case leaves through exitApp.
            if(bAnonym==true && strTripID.equals("0")){
                if (!push_regid.equals("")) {
                    unRegisterToBriretroServerInBackground();
                }
                // finish() comes before startActivity so this activity is not left on the back
                // stack under the launch screen.
                finish();
                Intent intent = new Intent(this, LaunchScreen.class);
                startActivity(intent);
                // Zero animations make the switch to the launch screen immediate.
                overridePendingTransition(0, 0);
            } else{
                exitApp();
            }

        } catch (Exception e) {
            AppStatus.log(this, "Exception:onbackpressed "+e.getMessage());
        }
    }

}
