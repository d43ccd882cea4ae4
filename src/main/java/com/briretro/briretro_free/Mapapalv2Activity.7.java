package com.briretro.briretro_free;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {

    /**
     * These statics are shared by every instance of the activity and survive a recreated activity
     * for as long as the process lives.
     */
    public static String strTripID = "0";
    public static boolean bStoppedFromServer = false;
    public static String sLat ="0.0";
    public static String sLng = "0.0";
    public static String sTime = "0";
    public static String s_sid = "";
    public static String strUser = "";

    private String sShareLink;

    private Boolean bStarted;
    private Boolean bPaused;
    private Double dLat;
    private Double dLng;

    private boolean bAlertDialogVisas = false;

    private String strLastTrip_id;

    /**
     * Runs off the UI thread because it makes network calls. logout runs only if user_inactivate
     * returns without throwing.
     */
    public class BackgroundTaskUserInactivate implements Runnable {
        @Override
        public void run() {
            try {
                ServerTalk.user_inactivate("https://api.tripserver.example/com/com.aspx", s_sid);
                logout();
            }
            catch (Exception ex){
                // The rethrow is not caught anywhere on this thread, so the thread ends with the
                // error.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * bAlertDialogVisas stays true while a dialog is up. Every way the dialog can close, and a
     * failure in show, sets it back to false, otherwise no further alert could ever appear.
     */
    private void showAlert (String sTitle, String sText, String sOKbuttonText, boolean bCancelable) {

        // Only one alert at a time; while one is shown the pending message is dropped
        if (!bAlertDialogVisas) {
            bAlertDialogVisas = true;
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(bCancelable);
                // An empty title or text leaves that part of the dialog unset, so a message-only
                // or title-only alert works.
                if (!sTitle.equals("")){
                    alert.setTitle(sTitle);
                }
                if (!sText.equals("")) {
                    alert.setMessage(sText);
                }

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        bAlertDialogVisas = false;
                    }
                });
                alert.setPositiveButton(sOKbuttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bAlertDialogVisas = false;
                    }
                });
                alert.show();
            }
            catch (Exception ex) {

                bAlertDialogVisas = false;
            }
        }
        else AppStatus.sMessage="";

    }

    /**
     * Confirmation before removing the user. It uses the same single-dialog flag as showAlert.
     */
    private void showUserInactivateAlert () {

        if (!bAlertDialogVisas) {

            bAlertDialogVisas = true;
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(true);
                alert.setTitle("REMOVE USER");
                alert.setMessage("Are you sure you want to remove the user " + strUser + " and all data?");
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        bAlertDialogVisas = false;

                    }
                });
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Network work cannot run on the UI thread, so removal runs on a new
                        // thread. The dialog flag is released right away without waiting for the
                        // result.
                        BackgroundTaskUserInactivate backgroundTask = new BackgroundTaskUserInactivate();
                        Thread thread = new Thread(backgroundTask);
                        thread.start();

                        bAlertDialogVisas = false;
                    }

                });
                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bAlertDialogVisas = false;
                    }
                });
                alert.show();
            }
            catch (Exception ex) {

                bAlertDialogVisas = false;
            }
        }
        else AppStatus.sMessage="";

    }

    /**
     * A missing preference falls back to its default: satellite off, everything else on. Any read
     * failure is only logged, and AppStatus keeps its current values.
     */
    private void load_map_settings() {
        try {
            SharedPreferences savedmapsettings = getSharedPreferences("save_mapsettings", MODE_PRIVATE);
            AppStatus.bSat = savedmapsettings.getBoolean("bSat", false);
            AppStatus.bMapTilt = savedmapsettings.getBoolean("bMapTilt", true);
            AppStatus.bMapShowPath = savedmapsettings.getBoolean("bMapShowPath", true);
            AppStatus.bMapKeepScreenOn = savedmapsettings.getBoolean("bMapKeepScreenOn", true);
            AppStatus.bMapFollow = savedmapsettings.getBoolean("bMapFollow", true);
        }
        catch(Exception ex){
            AppStatus.log(this, "Exception:Mapapalv2ActivityShowMap:load_settings " + ex.getMessage());
        }
    }

    /**
     * Returns all trip state to its idle values, "0" for ids and times and "0.0" for coordinates.
     * The position lists are cleared in place, so any other holder of those lists sees them
     * emptied too.
     */
    private void nollaTripdata() {
        strTripID = "0";
        bStarted = false;
        bPaused = false;
        bStoppedFromServer = false;
        AppStatus.sComment = "";
        AppStatus.sComments = "";
        AppStatus.iComments = 0;
        sShareLink = "";
        sLat = "0.0";
        sLng = "0.0";
        AppStatus.gPositions = "";
        AppStatus.iPosCounter=0;
        AppStatus.bGotFirstPos = false;
        sTime = "0";
        AppStatus.arrPositions.clear();
        AppStatus.arrPositionData.clear();
    }

    /**
     * Reloads a stored trip (strLastTrip_id) from the server in the background and returns the
     * trip's status string, or "" if the trip data could not be read.
     */
    private class Trip_resume extends AsyncTask<String, Void, String> {
        String desc = "";
        String status = "";
        String sharestatus_id = "";
        String trip_id = "0";
        Integer iCountPositions = 0;
        Double dDistance = 0.0;

        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is already showing while
            // the server calls run.
            progressDialog = new ProgressDialog(Mapapalv2Activity.this);
            progressDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(l("Working") + "...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Stays "" unless trip_get answers with status "ok", so callers can tell a failed
            // resume from a real status.
            String sResult = "";
            PositionData oPD = new PositionData();

            {
                // Positions and trip data are read in two separate try blocks, so a failure while
                // reading positions still lets the trip data load.
                try {
                    // Get json positions for this trip
                    JSONObject jObject;
                    JSONObject jObjectPositions = null;
                    JSONArray jArray;
                    int iLengthjArray;
                    boolean bTrySinglePos = false;

                    jObject = ServerTalk.trip_getpositions("https://api.tripserver.example/com/com.aspx", s_sid, strLastTrip_id);

                    if (jObject != null) {
                        jObject = jObject.getJSONObject("ret");
                        String sResultStatus = jObject.getString("status");
                        if (sResultStatus.equals("ok")) {
                            try {
                                jObjectPositions = jObject.getJSONObject("positions");
                                // When the server sends "pos" as a single object instead of an
                                // array, getJSONArray throws and the single-position branch below
                                // handles it.
                                jArray = jObjectPositions.getJSONArray("pos");

                                if (jArray != null) {
                                    iLengthjArray = jArray.length();
                                } else {
                                    iLengthjArray = 0;
                                }
                                for (int i = 0; i < iLengthjArray; i++) {
                                    // Each position needs a fresh object because every one is kept
                                    // in arrPositionData.
                                    oPD = new PositionData();
                                    JSONObject jObjectPos = jArray.getJSONObject(i);
                                    oPD.dLat = Double.valueOf(jObjectPos.getString("lat"));
                                    oPD.dLng = Double.valueOf(jObjectPos.getString("lng"));
                                    oPD.fSpeed = Float.valueOf(jObjectPos.getString("spe"));
                                    // The server sends the literal text "null" for a position
                                    // without a comment.
                                    if (!jObjectPos.getString("c").equals("null")) {
                                        oPD.sComment = jObjectPos.getString("c");
                                        AppStatus.iComments++;
                                        // Builds a numbered list, for example "1. first\n2.
                                        // second\n", carrying on from any count already in
                                        // iComments.
                                        AppStatus.sComments = AppStatus.sComments + AppStatus.iComments + ". " + oPD.sComment + "\n";
                                    } else
                                        oPD.sComment = "";

                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // With strict parsing, out-of-range fields such as month
                                        // 13 throw instead of rolling over into the next year.
                                        sdf.setLenient(false);
                                        oPD.lTime = sdf.parse(jObjectPos.getString("t_added")).getTime();
                                    } catch (Exception ex) {
                                        // A missing or malformed time leaves lTime unset
                                    }

                                    AppStatus.arrPositionData.add(oPD);
                                    iCountPositions++;

                                }
                            }
                            catch (JSONException ex) {
                                bTrySinglePos = true;
                            }
                            catch (Exception ex) {
                                bTrySinglePos = true;
                            }
                            // If "positions" holds no usable array, maybe there is a single pos instead
                            if (bTrySinglePos) {
                                try {
                                    // Looks for the single "pos" inside "positions" if that object
                                    // was read, otherwise directly under "ret".
                                    JSONObject jObjectPos = (jObjectPositions != null ? jObjectPositions : jObject).getJSONObject("pos");
                                    oPD.dLat = Double.valueOf(jObjectPos.getString("lat"));
                                    oPD.dLng = Double.valueOf(jObjectPos.getString("lng"));
                                    oPD.fSpeed = Float.valueOf(jObjectPos.getString("spe"));
                                    if (!jObjectPos.getString("c").equals("null")) {
                                        oPD.sComment = jObjectPos.getString("c");
                                        // Only one position exists in this branch, so its comment
                                        // is always number 1.
                                        AppStatus.iComments = 1;
                                        AppStatus.sComments = AppStatus.sComments + AppStatus.iComments + ". " + oPD.sComment + "\n";
                                    } else
                                        oPD.sComment = "";

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setLenient(false);
                                    // Unlike the array loop, a bad time here throws, and the
                                    // position is not added.
                                    oPD.lTime = sdf.parse(jObjectPos.getString("t_added")).getTime();

                                    AppStatus.arrPositionData.add(oPD);
                                    iCountPositions++;
                                } catch (JSONException ex) {
                                    AppStatus.log(Mapapalv2Activity.this, "JSONException:Trip_resume " + ex.getMessage());
                                } catch (Exception ex) {
                                    AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume " + ex.getMessage());
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex) {
                    AppStatus.log(Mapapalv2Activity.this, "JSONException:Trip_resume " + ex.getMessage());
                } catch (FacebookError ex) {
                    AppStatus.log(Mapapalv2Activity.this, "FacebookError:Trip_resume " + ex.getMessage());
                } catch (Exception ex) {
                    AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume " + ex.getMessage());
                }

                // Trip data
                try {
                    JSONObject jObject = ServerTalk.trip_get("https://api.tripserver.example/com/com.aspx", s_sid, strLastTrip_id, false);
                    String sResultStatus = "";
                    if (jObject != null) {
                        jObject = jObject.getJSONObject("ret");
                        sResultStatus = jObject.getString("status");
                        if (sResultStatus.equals("ok")) {
                            jObject = jObject.getJSONObject("trips");
                            // The "trip" value arrives as a JSON string and has to be parsed a
                            // second time.
                            jObject = Util.parseJson(jObject.getString("trip"));

                            sShareLink = jObject.getString("privatelink");
                            desc = jObject.getString("desc");
                            status = jObject.getString("status");

                            // Accepts a decimal comma, so "12,5" becomes "12.5" and parses as
                            // 12.5.
                            String sDist =jObject.getString("dist_km").replace(",", ".");
                            if (sDist != null) {
                                try {
                                    // On a number format error, dDistance keeps its previous
                                    // value, 0.0 unless it was set before.
                                    dDistance =Double.valueOf(sDist);
                                } catch (final NumberFormatException ex) {
                                    AppStatus.log(Mapapalv2Activity.this, "NumberFormatException:Trip_resume:doinbackgr " + ex.getMessage());
                                }
                            }
                            sharestatus_id = jObject.getString("sharestatus_id");
                            trip_id = jObject.getString("trip_id");

                            // The result is the trip's own status
                            sResult = status;
                        }
                    }
                }
                catch (JSONException ex) {
                    AppStatus.log(Mapapalv2Activity.this, "JSONException:Trip_resume:doinbackgr " + ex.getMessage());
                } catch (FacebookError ex) {
                    AppStatus.log(Mapapalv2Activity.this, "FacebookError:Trip_resume:doinbackgr " + ex.getMessage());
                } catch (Exception ex) {
                    AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume:doinbackgr " + ex.getMessage());
                }
            }
            return sResult;
        }
    }
}
