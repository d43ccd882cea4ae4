package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {

    public static String strShare = "0";
    public static String strSelectedFriendsID = "";

    private boolean bbusy;
    private ProgressDialog pd;

    /**
     * Stops the active trip. It stops MainService, waits for any running position send, flushes
     * queued positions, ends the trip on the server and then resets the UI and the saved trip
     * state. sTmpTripid captures strTripID when the task is created.
     */
    private class StopTripAsyncNew extends AsyncTask<String, Integer, String> {
        ProgressDialog progd;
        String sTripName = "";
        Integer iTemp = 0;
        Boolean bFel = false;
        String sTmpTripid = strTripID;

        @Override
        protected void onPreExecute() {

            try {
                AppStatus.sMessage = "";
                showPDFromBackground("Working...", true);
            } catch (Exception e) {
                ; // Do nothing
            }
            try {
                Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
                stopService(intent);
            } catch (Exception e) {
                ; // Do nothing
            }

            // This is cleared before the background work starts, so a new first position is
            // expected for the next trip.
            AppStatus.bGotFirstPos = false;
            bPaused = false;
        }

        @Override
        protected String doInBackground(String... arg0) {

            String sEndTripResult = "";

            // Loop while AppStatus.bBusySendingPositions
            try {
                boolean bWaitUntil = AppStatus.bBusySendingPositions;
                long start = System.currentTimeMillis();

                // Make sure Not still sendit background to send positions
                long lWaitTime = 0L;
                if (AppStatus.bBusySendingPositions) {
                    // Busy-waits with no sleep until the sender clears
                    // AppStatus.bBusySendingPositions, so the queued positions below are not sent
                    // twice or mixed with a send already running. After 60000 ms the flag is
                    // forced to false and the loop ends, so a stuck sender cannot block the stop
                    // forever.
                    do {
                        lWaitTime = System.currentTimeMillis() - start;
                        if (lWaitTime < 60000) { // max 60 sek
                            bWaitUntil = AppStatus.bBusySendingPositions;
                        } else {
                            AppStatus.bBusySendingPositions = false;
                            bWaitUntil = false;
                        }
                    } while (bWaitUntil);
                }
                AppStatus.log(Mapapalv2Activity.this, "Loop2 " + String.valueOf(lWaitTime));
            } catch (Exception e) {
                AppStatus.bBusySendingPositions = false;
            }
            try {
                if (!strTripID.equals("0") && bOnline) {
                    //
                    // Save last sendpositions
                    //
                    if (AppStatus.iPosCounter > 0) {
                        try {
                            if (!strTripID.equals("offline")) {
                                String s = "";
                                //
                                int i = 0;
                                // Each position is blanked in place instead of removed, because
                                // removing during iteration would break the iterator. The blanks
                                // are swept out in one pass after the loop.
                                for (Iterator<String> it = AppStatus.arrPositions.iterator(); it.hasNext(); i++) {
                                    s = s + it.next();
                                    AppStatus.arrPositions.set(i, "");

                                    // Limitera till 1200 tecken per sendit
                                    if (s.length() > 1200) {
                                        sendit(s);
                                        s = "";
                                    }
                                }
                                // Remove all empty elements.
                                boolean remove = AppStatus.arrPositions.remove("");
                                while (remove) {
                                    remove = AppStatus.arrPositions.remove("");
                                }
                                //
                                if (!s.equals("")) {
                                    sendit(s);
                                }
                            }
                        } catch (Exception e) {
                            try {
                                AppStatus.log(Mapapalv2Activity.this, "SendPositionsThread:1 " + e.getMessage());
                            } catch (Exception e2) {
                                AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread:add_positions:B: " + e2.getMessage());
                                bFel = true;
                            }
                        }
                        //
                        // Send positionsList to server
                        //
                        if (!ServerTalk.arrPositionsResend.isEmpty() && !ServerTalk.add_positions("https://www.trips.example/com/com.aspx", s_sid, strTripID, "")) {
                            bFel = true;
                        }
                    }
                }

                if (bOnline) {
                    if (!strTripID.equals("0")) {
                        try {
                            JSONObject jsonObj = ServerTalk.trip_end("https://www.trips.example/com/com.aspx", s_sid, strTripID);
                            if (jsonObj != null) {
                                JSONObject json = jsonObj.getJSONObject("ret");
                                String sStatus = json.getString("status");
                                if (sStatus.equals("ok")) { // Briretro contacted
                                    sEndTripResult = "" + ServerTalk.trip_get_basics_as_string("https://www.trips.example/com/com.aspx", s_sid, strTripID);
                                    // If fetching the trip summary returns nothing,
                                    // AppStatus.sMessage is shown instead. onPreExecute clears
                                    // that message, so only text written during this stop can
                                    // appear.
                                    if (sEndTripResult.equals("")) {
                                        sEndTripResult = AppStatus.sMessage;
                                    }
                                } else {
                                    try {
                                        String sMsg = json.getString("msg");
                                        // A server status other than "ok" is treated as a failure
                                        // unless its msg contains "ended". That case counts as
                                        // already ended and leaves sEndTripResult empty.
                                        if (!sMsg.contains("ended")) {
                                            bFel = true;
                                            sEndTripResult = sMsg;
                                        }
                                    } catch (Exception e) {
                                        AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread:json.getString('msg') " + e.getMessage());
                                    }
                                }
                            } else {
                                sEndTripResult = AppStatus.sMessage;
                            }
                        } catch (JSONException e) {
                            AppStatus.log(Mapapalv2Activity.this, "JSONException:StopTripThread:json.getString('status') " + e.getMessage());
                            bFel = true;
                        } catch (Exception e) {
                            AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread:trip_end " + e.getMessage());
                            bFel = true;
                        }
                        // Delete trip
                        if (bDeleteTrip) {
                            ServerTalk.trip_delete("https://www.trips.example/com/com.aspx", s_sid, strTripID);
                        }
                    }
                }
                AppStatus.log(Mapapalv2Activity.this, " ### RESAN AVSLUTAD ID:"+strTripID);
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread:x: " + e.getMessage());
            }

            return sEndTripResult;
        }

        @Override
        protected void onPostExecute(String sEndTripResult) {

            try {
                showPDFromBackground("", false);
                long[] pattern = {0, 100, 100, 100};
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, -1);
            } catch (Exception e3) {
            }

            // Spara tripnamn
            try {
                // sTripName is built here but not read anywhere in this class.
                CharSequence cs = android.text.format.DateFormat.format("yyyyMMdd_kkmmss", new java.util.Date().getTime());
                sTripName = strUser + "_" + cs + ".csv";
            } catch (Exception e3) {
            }

            //
            // Create Alertdialog w result
            //
            String sAlertMsg;
            try {
                sAlertMsg = sEndTripResult;
                if (AppStatus.iPosCounter < 1) {
                    sAlertMsg += "\n" + l("No positions");
                }
                // When offline or after a failure, the local log is renamed to
                // user_yyyyMMdd_kkmmss.csv, for example "anna_20240131_235959.csv", where kk is
                // the hour 1-24. The normal summary is then suppressed by setting sAlertMsg to
                // null.
                if (!bOnline || bFel) {
                    CharSequence cs = android.text.format.DateFormat.format("yyyyMMdd_kkmmss", new java.util.Date().getTime());
                    if (AppStatus.iPosCounter > 0) {
                        String ss = strUser + "_" + cs.toString() + ".csv";
                        AppStatus.logTripRename(ss);
                        AppStatus.logTripDelete();

                        // Offline or failed trip: tell where it was saved
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Mapapalv2Activity.this);

                        if (bOnline) {
                            builder1.setTitle(l("Check your internetconnection"));
                            if (AppStatus.canAccessExternalStorage()) {
                                builder1.setMessage(l("Trip saved as") + " " + ss);
                            } else {
                                builder1.setMessage("Can not access external storage. \nTrip not saved.");
                            }
                        } else {
                            builder1.setTitle(l("Tripinfo"));
                            builder1.setMessage(l("Offlinetrip saved as") + " " + ss);
                        }
                        builder1.setNegativeButton(l("Close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder1.show();
                    } else {
                        strDescription = "";
                        showToastFromBackground(l("No positions"));
                    }
                    sAlertMsg = null;
                }
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread:Alertdialog " + e.getMessage());
                sAlertMsg = null;
            }
            if (sAlertMsg != null) {
                try {
                    // The summary box opens only when the result is longer than 2 characters, so
                    // an empty or near-empty server reply shows nothing.
                    if (sEndTripResult.length() > 2) {
                        messagebox("Trip summary", sAlertMsg, "OK", true);
                    }
                } catch (Exception e) {
                }
            }

            try {
                ((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.GONE);
            } catch (Exception e) {
                ; // Do nothing
            }

            //
            // Switch UI back to no active trip
            //
            try {
                setUI_Notrip();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:stopTrip " + e.getMessage());
            }

            //
            // Save variables
            //
            // Set tripid to not set
            try {
                strTripID = "0";
                nollaTripdata();
                strDescription = "";
                save_user();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread" + e.getMessage());
            }

            // Set text in infobox
            try {
                setInfoText();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:stopTrip " + e.getMessage());
            }

            // Reached on every path because each step above catches its own exceptions. This
            // clears the stopping guard.
            bBusyStopping = false;
        }
    }

    /**
     * Pushes description, share level and selected friends to the server. On a reply other than
     * "ok" the share level rolls back to intOldShare. bbusy is cleared in the UI handler's
     * finally.
     */
    private class UpdateTripThread extends Thread {
        Boolean bRet = false;
        String sMsg = "";

        private final Handler handler2 = new Handler() {
            public void handleMessage(Message msg3) {
                try {
                    try {
                        pd.dismiss();
                    } catch (Exception e3) {
                    }
                    // Alertmsg
                    try {
                        if (bRet) {
                            Toast.makeText(Mapapalv2Activity.this, l("Trip updated OK"), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!AppStatus.sMessage.equals("") && !AppStatus.sMessage.equals("null")) {
                                showAlert("Alert", AppStatus.sMessage, "Close", true);
                                AppStatus.sMessage = "";
                            } else {
                                AppStatus.sMessage = "";
                            }
                        }
                    } catch (Exception e3) {
                    }
                    setInfoText();
                } catch (Exception e) {
                    AppStatus.log(Mapapalv2Activity.this, "Exception:UpdateTripThread  " + e.getMessage());
                } finally {
                    bbusy = false;
                }
            }
        };

        @Override
        public void run() {
            // Update tripinfo
            try {
                // The Integer is turned into a String for the request. If intSharelevel is null,
                // this throws and the outer catch logs it.
                strShare = intSharelevel.toString();
                // Send values to server
                JSONObject jsonObj = ServerTalk.trip_update("https://www.trips.example/com/com.aspx", s_sid, strTripID, strDescription, strShare, strSelectedFriendsID);
                // A null reply leaves bRet false and the share level unchanged. The handler then
                // shows AppStatus.sMessage, if any.
                if (jsonObj != null) { // Briretro contacted
                    JSONObject json = jsonObj.getJSONObject("ret");
                    String sStatus = json.getString("status");
                    if (sStatus.equals("ok")) { // Update OK
                        bRet = true;
                        intOldShare = intSharelevel;
                        sMsg = "ok";
                        bHasNewPrivacy = true;
                    } else {
                        sMsg = json.getString("status");
                        bRet = false;
                        intSharelevel = intOldShare;
                    }
                }
            } catch (JSONException e2) {
                AppStatus.log(Mapapalv2Activity.this, "JSONException:UpdateTripThread " + e2.getMessage());
                bbusy = false;
            } catch (Exception e2) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:UpdateTripThread " + e2.getMessage());
                bbusy = false;
            }
            // The user is saved even when the update failed, so a rolled-back share level is
            // stored too.
            save_user();
            handler2.sendEmptyMessage(0);
        }
    }

    /**
     * Same request as UpdateTripThread, but the result is not saved here. The handler either saves
     * on success or reloads the stored user on failure, then reopens the menu dialog.
     */
    private class UpdateTripThread_from_menu extends Thread {
        Boolean bRet = false;
        String sMsg = "";

        private final Handler handler2 = new Handler() {
            public void handleMessage(Message msg3) {
                try {
                    try {
                        showPDFromBackground("", false);
                    } catch (Exception e3) {
                    }
                    // Alertmsg
                    try {
                        if (bRet) {
                            save_user();
                            Toast.makeText(Mapapalv2Activity.this, l("Trip updated OK"), Toast.LENGTH_SHORT).show();
                        } else {
                            load_user();
                            // Only the fixed part of the text, not AppStatus.sMessage, depends on
                            // l() being able to translate the concatenated string.
                            Toast.makeText(Mapapalv2Activity.this, l("Trip update error. Try again.\n" + AppStatus.sMessage), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e3) {
                    }
                    menu_dialog();
                } catch (Exception e) {
                    AppStatus.log(Mapapalv2Activity.this, "Exception:UpdateTripThread  " + e.getMessage());
                } finally {
                    bbusy = false;
                }
            }
        };

        @Override
        public void run() {
            // Update tripinfo
            try {
                // Called from this worker thread, not the UI thread.
                showPDFromBackground("...", true);
                strShare = intSharelevel.toString();
                // Send values to server
                JSONObject jsonObj = ServerTalk.trip_update("https://www.trips.example/com/com.aspx", s_sid, strTripID, strDescription, strShare, strSelectedFriendsID);
                if (jsonObj != null) { // Briretro contacted
                    JSONObject json = jsonObj.getJSONObject("ret");
                    String sStatus = json.getString("status");
                    if (sStatus.equals("ok")) { // Update OK
                        bRet = true;
                        intOldShare = intSharelevel;
                        sMsg = "ok";
                        bHasNewPrivacy = true;
                    } else {
                        sMsg = json.getString("status");
                        bRet = false;
                        intSharelevel = intOldShare;
                    }
                }
            } catch (JSONException e2) {
                AppStatus.log(Mapapalv2Activity.this, "JSONException:UpdateTripThread " + e2.getMessage());
                bbusy = false;
            } catch (Exception e2) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:UpdateTripThread " + e2.getMessage());
                bbusy = false;
            }
            handler2.sendEmptyMessage(0);
        }
    }

    public static String strUser = "";
    public static boolean bHasNewPrivacy = false;
    private Boolean bPaused, bBusyStopping, bDeleteTrip;

    // Trip values
    public static String strTripID = "0";
    public static String strDescription = "";

    public static String s_sid = "";
    public static Boolean bOnline = true;
    private Integer intSharelevel;
    private Integer intOldShare;

    // Inactivate user on server, then log out
    public class BackgroundTaskUserInactivate implements Runnable {
        @Override
        public void run() {
            try {
                ServerTalk.user_inactivate("https://www.trips.example/com/com.aspx", s_sid);
                logout();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
