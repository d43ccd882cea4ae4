/*
 * Holds app-wide helpers and shared state for a location-tracking app: mutable static fields keep
 * the latest position, map settings and queued positions, next to static utilities for
 * connectivity, files, unit conversion and dialogs. Two kinds of files are written: a timestamped
 * debug log under the external files directory, gated by bTurnOffLog, and a trip CSV in internal
 * storage that can be appended to, renamed to keep it, and deleted. Several helpers take their
 * Context from Mapapalv2Activity.context instead of a parameter, so that field must be set before
 * they are called. Most helpers catch their own exceptions and print the stack trace, then return
 * a default such as false or an empty string instead of throwing.
 */
package com.briretro.briretro_free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance is created eagerly, and its only per-instance state is the connectivity result;
 * everything else is static.
 */
public class AppStatus {
    //--- Constants
    public static final String strServer = "https://www.trackapp.example/com/com.aspx";
    public static final String WEB = "https://www.trackapp.example/";
    public static final String MOBILEWEB = "https://m.trackapp.example/";

    public static final String SAVE_MAPSETTINGS = "save_mapsettings";
    
    
	/**
	 * These divisors drive formatMillisIntoHumanReadable: milliseconds per second, seconds per
	 * minute and minutes per hour.
	 */
	private static final long MILLISECONDS	= 1000;
    private static final long SECONDS = 60;
    private static final long MINUTES = 60;

    /**
     * The fields below are mutable statics, so their values last for the whole process and start
     * from these defaults each time the class is loaded.
     */
    public static boolean bBusySendingPositions = false;
    public static String gPositions = "";
    public static String sComment = "";
    public static String sComments = "";
    public static Integer iComments = 0;
    public static double dDistance = 0;
    public static double dLat = 0;//Save current Lat,Lng
    public static double dLng = 0;
    public static float fBea = 0.00f;//Save current bearing,
    public static float fAcc = 0.00f;//Save current accuracy,
    public static float fSpeed = 0.00f;//Save current speed,
    public static float fZoom = 16.0f;//Save current zoom level
    public static Integer iPosCounter = 0;
    /**
     * Defaults to true, which makes log() return before writing anything.
     */
    public static boolean bTurnOffLog = true;
    public static boolean bBestPerformance = true;
    public static boolean bGotFirstPos = false;
    public static boolean bHasGPS = true;
    public static boolean bGPSisEnabled = true;
    public static boolean bUseMetric = true;
    public static boolean bPushOn = false;
    public static boolean bMapShowPath = false;
    public static boolean bMapTilt = true;
    public static boolean bMapFollow = true;
    public static boolean bMapKeepScreenOn = true;
    public static boolean bSat = false;
    public static Location locTemp=null;
    public static final Integer iIntervalDefault = 10000;
    public static final Integer iIntervalEnergySaving = 20000;
    public static final Integer iMin_accuracy_GPS = 100;
    public static Integer iFilter = 3;
    public static final Integer iPositionInterval = 5000;//In milliseconds
    public static String sMessage = "";
    public static ArrayList<String> arrPositions = new ArrayList<String>();
    public static ArrayList<PositionData> arrPositionData = new ArrayList<PositionData>();




	/**
	 * Created when the class loads; getInstance returns this same object on every call.
	 */
	private static final AppStatus instance = new AppStatus();
	/**
	 * Replaced on every getInstance call, so it holds the Context of the most recent caller.
	 */
	static Context context;
    ConnectivityManager connectivityManager;
    /**
     * Holds the last result of isOnline and is kept across calls.
     */
    boolean connected = false;
    // Base file name of the locally stored user image
    private static final String USERIMAGE = "mapapaluser";

    //--------------------------------------------------------------------------------------
    //-- Methods
    //--------------------------------------------------------------------------------------
    // ** Build
    //--------------------------------------------------------------------------------------
    static public AppStatus getInstance(Context ctx) {
        // The shared Context is overwritten on each call, although the returned instance never
        // changes.
        context = ctx;
        return instance;
    } // getInstance

    /**
     * Reports true only when an active network exists, is available and is connected; a null
     * active network counts as offline.
     */
    public Boolean isOnline(Context ctx) {
        try {

            connectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {e.printStackTrace();}
            // If the lookup threw, connected still holds whatever the previous call stored, which
            // is false before any successful check.
            return connected;
    }



    /**
     * Appends the raw bytes of text to log.txt in the app's private files area, with no timestamp
     * or newline added; the stream is closed in finally even when the write fails.
     */
    public static void log1(Context context, String text){
        FileOutputStream stream = null;
        try{
            stream = context.openFileOutput("log.txt", Context.MODE_APPEND);
            stream.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }


    //Log text to file, with a timestamp



	public static void log(Context ctx, String text){
        // A null ctx falls back to the activity's static context.
        if (ctx == null){
            ctx = Mapapalv2Activity.context;
        }

        // With the default bTurnOffLog of true this returns here, so nothing is logged unless that
        // flag is cleared.
        if (AppStatus.bTurnOffLog){
            return;
        }

        try {
            CharSequence cs = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date().getTime());
            // dir and file name the same mapav2.log path; the file is created if missing, and a
            // failed creation skips the write through the catch below.
            String dir = ctx.getExternalFilesDir("") + "/" + "mapav2.log";
            File file = new File(ctx.getExternalFilesDir(""), "mapav2.log");
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new IOException("Cant able to create file");
                }
            }
            //created filewriter object with two parameters, first one is file name and second one is true to append the changes
            PrintWriter logFile = new PrintWriter(new FileWriter(dir, true));
            // Each entry is one line: the formatted date and time, a space, then the text.
            logFile.println(cs.toString() + " " + text);
            logFile.flush();
            logFile.close();

        } catch ( Exception ex){
            ex.printStackTrace();
        }
	}

    /**
     * Uses the activity's static context; returns false when the file was absent, could not be
     * deleted, or the lookup threw.
     */
    public static boolean logDelete(){
        Context ctx;
        boolean bOK = false;
        ctx = Mapapalv2Activity.context;
        try {
            File delFile = new File(ctx.getExternalFilesDir(""), "mapav2.log");
            bOK = delFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();//Might not exist
        }
        return bOK;
    }



    /**
     * Moves the current log to old_mapav2.log and returns the rename result, so at most one
     * earlier log is kept.
     */
    public static boolean logRename(Context ctx){
        // Rename log-file, we will keep the last one
        boolean bOK = false;

        try {
            File delFile = new File(ctx.getExternalFilesDir(""), "mapav2.log");
            File oldFile = new File(ctx.getExternalFilesDir(""), "old_mapav2.log");
            // Any earlier old copy is removed first so the rename has a free target name.
            if (oldFile.exists()){oldFile.delete();}
            bOK = delFile.renameTo(oldFile);
        } catch (Exception ex) {
            ex.printStackTrace();//Might not exist
        }

        return bOK;
    }


    /**
     * Appends text plus a line break to mapapalv2_trip.csv in internal storage; FileWriter creates
     * the file if it is absent.
     */
    public static void logTrip(String text){
        Context ctx = Mapapalv2Activity.context;
        try {
            PrintWriter logFile = new PrintWriter(new FileWriter(ctx.getFilesDir() + File.separator + "mapapalv2_trip.csv", true));
            logFile.println(text);
            logFile.flush();
            logFile.close();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Both the .jpg and the .png variant of the stored user image are removed; File.delete just
     * returns false for a variant that is not there.
     */
    public static void userImageDelete(){
        Context ctx = Mapapalv2Activity.context;
        try {
            new File(ctx.getFilesDir(),  USERIMAGE + ".jpg").delete();
            new File(ctx.getFilesDir(),  USERIMAGE + ".png").delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    //Delete trip csv file
    public static void logTripDelete(){
        Context ctx = Mapapalv2Activity.context;
        try {
            new File(ctx.getFilesDir() + File.separator, "mapapalv2_trip.csv").delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Delete file
    public static void saveTripDelete(String filename){
        Context ctx = Mapapalv2Activity.context;
        try {
            // filename is resolved inside the internal files directory, and the delete result is
            // ignored.
            new File(ctx.getFilesDir() + File.separator, filename).delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //Rename mapapalv2_trip.csv to a new name that we can save for later
    public static void logTripRename(String filename){
        Context ctx = Mapapalv2Activity.context;
        try {
            File fSave = new File(ctx.getFilesDir(),  "mapapalv2_trip.csv");
            File fIn = new File(ctx.getFilesDir(), filename);
            // After a successful rename the trip file is gone, so the next logTrip starts a fresh
            // mapapalv2_trip.csv; a failed rename leaves the trip file in place.
            fSave.renameTo(fIn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Wraps isOnline with the activity's static context; the getInstance call also stores that
     * context in the shared field.
     */
    public static boolean HaveNetworkConnection(){
        boolean bIsOnline = false;
        Context ctx = Mapapalv2Activity.context;

        try {
            AppStatus appStatus = AppStatus.getInstance(ctx);
            if (appStatus.isOnline(ctx)){
                bIsOnline = true;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bIsOnline;

    }


    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state leave the
     * result false.
     */
    public static boolean canAccessExternalStorage() {
        boolean bCanAccess = false;


        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                bCanAccess = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            }
        } catch (Exception ex){

        }

        return bCanAccess;
    }

    /**
     * Adds or clears the keep-screen-on window flag for the given activity; a null activity is
     * caught and printed.
     */
    public static void setKeepScreenOn(Activity activity, boolean bKeepOn){
        try {
            if (bKeepOn){
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }


    //Human readable format
    public static String formatMillisIntoHumanReadable(long lMil){
        String sHHMMSS = "";
        int iSeconds;
        int iMinutes;
        int iHours;
        int iDays;

        try {

            // Whole units are peeled off in turn: 93784000 ms becomes 93784 s, giving 4 s and 1563
            // min, then 3 min and 26 h, then 2 h and 1 day, so the returned text is "1d 2h 3m 4s".
            lMil = lMil / MILLISECONDS;
            iSeconds = (int)(lMil % SECONDS);
            lMil /= SECONDS;
            iMinutes = (int)(lMil % MINUTES);
            lMil /= MINUTES;
            iHours = (int)(lMil % 24);
            iDays = (int)(lMil / 24);

            // Under one day the day part is dropped, so 3725000 ms gives "1h 2m 5s"; in both
            // branches the returned text is the last assignment, with units not zero-padded.
            if (iDays == 0) {
                sHHMMSS = String.format("%02d:%02d:%02d", iHours, iMinutes, iSeconds);
                sHHMMSS = iHours + "h " + iMinutes + "m " + iSeconds + "s";
            } else {
                sHHMMSS = String.format("%dd%" + " 02d:%02d:%02d", iDays, iHours, iMinutes, iSeconds);
                sHHMMSS = iDays + "d " + iHours + "h " + iMinutes + "m " + iSeconds + "s";
            }

        } catch (Exception e){e.printStackTrace();}

        return sHHMMSS;
    }



    //Get a translated man made string, language Swede
    public static String l_language(Context ctx, String sIn){
        // Any failure, or no matching entry, returns the input unchanged.
        String sOut = sIn;//In case it fails, or if there are no Swede text
        if (sIn != null){return sIn;}

        try {
            String sLanguage = "";
            Locale currentLanguage = Locale.getDefault();//Take phone language
            sLanguage = currentLanguage.getLanguage();
            // The languages XML resource is searched only when the device language is Swedish.
            if (sLanguage.equals("sv")) {

                XmlResourceParser xpp = ctx.getResources().getXml(R.xml.languages);
                try {
                    xpp.next();
                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_DOCUMENT) {

                        } else if(eventType == XmlPullParser.START_TAG) {
                            // A match is a language element whose id attribute equals sIn,
                            // ignoring case and surrounding spaces; the next event must be an sv
                            // start tag, and the event after that supplies its text.
                            if(xpp.getName().equals("language")){
                                if (xpp.getIdAttribute().toLowerCase().trim().equals(sIn.toLowerCase().trim())){
                                    //This is the correct content
                                    xpp.next();
                                    if (xpp.getName().equals("sv")){
                                        xpp.next();
                                        // Non-empty text ends the search with that translation.
                                        if (xpp.getText().length()>0) {//Got it
                                            sOut = xpp.getText();
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if(eventType == XmlPullParser.END_TAG) {
                        } else if(eventType == XmlPullParser.TEXT) {
                        }
                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } // Language Swede
        } catch (Exception e){
            //No error for that, just continue
            e.printStackTrace();
        }
        return sOut;
    }


    // Convert m/s to km/h or mph, depending on bUseMetric
    public static String meter_per_second_to_unit(float fMPS, boolean bMetric){
        // The decimal separator is always '.', with at most one decimal and trailing zeros
        // dropped: 10 m/s gives "36 km/h", or "22.4 mph" when the static bUseMetric field is
        // false.
        String sOut = "";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df_max_one = new DecimalFormat("#.#", otherSymbols);
        // The unit is picked by the static bUseMetric field.
        if (bUseMetric){
            sOut = df_max_one.format(meter_per_second_to_kmh(fMPS, true)) + " km/h";
        } else {
            sOut = df_max_one.format(meter_per_second_to_kmh(fMPS, false)) + " mph";
        }

        return sOut;
    }


    // Convert m/s to km/h, or to mph when bMetric is false
    public static float meter_per_second_to_kmh(float fMetersPerSecond, boolean bMetric){
        float fKmh = 0;
        double dConv = 3.6;
        if (!bMetric){
            dConv = 2.2369362920544;
        }
        fKmh = (float)(fMetersPerSecond * dConv);//3600 / 1000

        return fKmh;
    }



    /**
     * Returns true when a running service's class name exactly equals serviceName; the list asked
     * for is capped at 999 entries, and a SecurityException or any other failure gives false.
     */
    public static Boolean findService(String serviceName) {
        Boolean bWorking = false;
        Context ctx = Mapapalv2Activity.context;
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(999)) {
                if (service.service.getClassName().equals(serviceName)) {
                    bWorking = true;
                    break;
                }
            }
        } catch (SecurityException se){
            se.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return bWorking;
    }


    /**
     * Shows a titleless box from the message_box layout on a transparent window background, so
     * only the layout's own drawing is visible.
     */
    public static void messageDialog(final Context context, String sMessage) {
        try {
            final Dialog dialog = new Dialog(context);

            dialog.getWindow();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.message_box);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // This later call is the one in effect, so the back key can also close the dialog,
            // besides the close button.
            dialog.setCancelable(true);

            TextView mapHeader = (TextView) dialog.findViewById(R.id.textView_meddelande);
            mapHeader.setText(sMessage);

            Button btnClose = (Button) dialog.findViewById(R.id.button_message_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        dialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();//******* Dialog *********

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    } // Message dialog




}
