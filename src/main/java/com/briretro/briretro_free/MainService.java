/*
 * Records a trip in a foreground service: location callbacks are filtered down to at most one fix
 * per position interval, and each kept fix is formatted into a pipe-terminated record. Those
 * records are appended to shared lists in AppStatus, and a handler loop running every three
 * seconds ships them to the server from a background thread. State is exchanged through static
 * fields of AppStatus and Mapapalv2Activity, read at onCreate and written back as fixes arrive.
 * Listeners, the wake lock, the foreground notification and the loop start only when the
 * activity's trip ID is not "0", and onDestroy undoes them. When no fix is kept and no batch is
 * started for several cycles, the loop asks the server whether the trip has ended and stops the
 * service if so.
 */
package com.briretro.briretro_free;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
/**
 * Copied from the activity in onCreate and used for every server call; a trip ID of "offline"
 * keeps positions from being sent and "0" means no trip.
 */
private String s_sid = "0";
private String sTripId = "0";
//Delay between runs of rInterval in milliseconds (1000 = 1 sec)
private Integer iInterval = 3000;
/**
 * Counts rInterval ticks since the last kept fix, send start or alive check; more than 6 triggers
 * a server alive check.
 */
private Integer iRepeats = 0;
/**
 * Counts fixes gathered toward a batch of ten in filter modes 2 and 3.
 */
private Integer iFilterLoops = 0;
private LocationManager lm;
private long lStartGpstime = 0;
private boolean bStopGPSsent = false;
private boolean bGPSstarted = false;
public static boolean busy = false;
private boolean bIntervalStarted = false;
private static final String CHANNEL_ID = "briretro_app";
private static final int NOTIFICATION_ID = 147889;
/**
 * Candidate fix carried between location callbacks; in mode 1 it holds the first fix of a pair
 * until the second arrives.
 */
private Location locTemp = null;
/**
 * Last fix passed to processLatestLocation; filter modes 0 and 3 compare new fixes against it.
 */
private Location locLast = null;
/**
 * True while a SendPositionsThread runs, so rInterval does not start a second sender.
 */
private boolean bBusy = false;
private Handler handler;
/**
 * Last formatted position; if formatting throws, these keep their previous values.
 */
public static String sLat = "0.0";
public static String sLng = "0.0";
public static String sTime = "0";
public static final String PREFS_TRIP = "mapapaltrip";
private boolean bGotFirstSessionPos = false;
/**
 * Wall-clock time of the last kept fix; starting at 0 lets the first qualifying fix pass the
 * interval check.
 */
private long lGPSGetLastPosTime = 0;
private NotificationManager mNotificationManager;
private LocationListener locationListenerGPS = null;
private LocationListener locationListenerNetwork = null;
private LocationListener locationListenerPassive = null;
public static final int OUT_OF_SERVICE = 0;
public static final int TEMPORARILY_UNAVAILABLE = 1;
public static final int AVAILABLE = 2;
private PowerManager.WakeLock wl;
private PowerManager pm = null;
private Integer testFilter = 1;
@Override
public IBinder onBind(Intent intent) {
    return null;
}
@Override
public void onCreate() {
    // Created on the service's main thread, so rInterval runs there as well.
    handler = new Handler();
      // Snapshot only; later changes to these activity fields are not seen, although rInterval and
      // setNotification still read strTripID directly.
      sTripId = Mapapalv2Activity.strTripID;
      s_sid = Mapapalv2Activity.s_sid;
      try {
          Intent mServiceIntent = new Intent(getBaseContext(), GpsService.class);
          this.stopService(mServiceIntent);
      } catch (Exception e) {}
      try {
          locTemp = null;
            } catch (Exception e) {}	
	    AppStatus.log(this,"***Mainservice:onCreate");
    // Without a trip, the service is created idle: no listeners, no wake lock, no notification and
    // no loop.
    if (!Mapapalv2Activity.strTripID.equals("0")){
          try {
              lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
              locationListenerGPS = new MyLocationListener();
              locationListenerNetwork = new MyLocationListener();
              locationListenerPassive = new MyLocationListener();
              pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
              // A partial wake lock keeps the CPU running with the screen off, so callbacks and
              // the loop continue; it is released in onDestroy.
              wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myService::partial");
              wl.acquire();

          } catch (Exception e) {
              AppStatus.log(this, "Exception:Mainservice:onCreate:wl + lm " + e.getMessage());
          }    
       try {
	    try {
          // Without fine location permission no updates are requested, but the notification and
          // the loop below still start.
          if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              // Best-performance mode asks GPS for every fix, with no time or distance limit;
              // testFilter is set to 1 just before the check, so only the GPS-only branch runs.
              if (AppStatus.bBestPerformance){
                  testFilter = 1;
                  if (testFilter == 1){
                      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, 0, locationListenerGPS);
                  } else {
                      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, 0, locationListenerGPS);
                      lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 2, locationListenerNetwork);
                      lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,0, 2, locationListenerPassive);
                  }
              } else {
                  // Otherwise three providers each report at most every 3000 ms, and because all
                  // of them share the same filter state, their fixes compete through locTemp.
                  lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,3000, 0, locationListenerGPS);
                  lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,3000, 0, locationListenerNetwork);
                  lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,3000, 0, locationListenerPassive);
              }
              bGPSstarted = true;
              iRepeats = 0;
          }
      } catch (Exception e) {
              AppStatus.log(this,"Exception:Mainservice:oncreate:lm:request " + e.getMessage());
      }
           // Runs even when the location request failed, because that failure is caught by the
           // inner try.
           setNotification(true);
       } catch (Exception e){
           AppStatus.log(this,"Exception:Mainservice:oncreate:handler " + e.getMessage());
       }
      try{
      // Guards against starting a second rInterval chain; the loop reschedules itself after this
      // first post.
      if (!bIntervalStarted){
		bIntervalStarted = true;
        handler.postDelayed(rInterval, 0);
      }
         } catch (Exception e) {}
  }
}
@Override
public void onDestroy() {
    try { 
        AppStatus.log(this,"***Mainservice:onDestroy() ");
    } catch (Exception e) {}
	try { 
		    // Removes the notification and stops the loop before the listeners are unregistered.
		    setNotification(false);
           	handler.removeCallbacks(rInterval);
	} catch (Exception e) {}
	try { 
        	lm.removeUpdates(locationListenerGPS);
        	lm.removeUpdates(locationListenerNetwork);
        	lm.removeUpdates(locationListenerPassive);
        	wl.release();
        	locTemp = null;
    } catch (Exception e) {}
}
@RequiresApi(api = Build.VERSION_CODES.P)
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    AppStatus.log(this,"***Mainservice:onStartCommand");
    // START_STICKY has the system recreate the service after it is killed, which runs onCreate
    // again and rereads the activity's trip ID and session.
    return START_STICKY;
}
/**
 * Shared by all three providers, so every callback reads and writes the same locTemp, locLast and
 * counters of the service.
 */
private class MyLocationListener implements LocationListener {
      public void onLocationChanged(Location loc) {
          String message = "";
          try {
              AppStatus.bGPSisEnabled = true;
              if (loc != null) {
                  // Fixes whose reported accuracy is worse than iMin_accuracy_GPS are dropped;
                  // fixes with no accuracy at all pass this check.
                  if (loc.hasAccuracy() && (loc.getAccuracy() > AppStatus.iMin_accuracy_GPS)) {
                      AppStatus.log(MainService.this, "bad accuracy or lat=0.0: " + Float.toString(loc.getAccuracy()));
                      return;
                  } else {
						///--FILTER--///
                        AppStatus.iFilter = 1;
                        AppStatus.fSpeed = loc.getSpeed();
                        // iFilter was just set to 1, so the mode-1 branch runs here; the other
                        // branches describe modes 0, 2 and 3.
                        if (AppStatus.iFilter == 0) {
                            // Mode 0 rejects fixes with no accuracy, a zero coordinate or poor
                            // accuracy, and otherwise takes the fix directly as the candidate.
                            if (!loc.hasAccuracy()) {
                                return;
                            }
                            if ((loc.getLatitude() == 0) || (loc.getLongitude() == 0)) {
                                return;
                            }
                            if (loc.getAccuracy() > AppStatus.iMin_accuracy_GPS) {
                                AppStatus.log(MainService.this, "bad accuracy or lat=0.0: " + Float.toString(loc.getAccuracy()));
                                return;
                            }
                            //Not moved and the recent last position is more accurate?
                            if (((loc.getSpeed() == 0) || !loc.hasBearing()) && (locLast != null)
                                    && ((System.currentTimeMillis() - locLast.getTime()) < 120000)
                                    && (locLast.getAccuracy() < loc.getAccuracy())) {
                                // For example, a new fix of 12 m with speed 0 is dropped if a fix
                                // of 6 m was kept 60 s ago.
                                return;
                            }
                            locTemp = loc;
                        } else {
                            if (AppStatus.iFilter == 1) {
                                // Mode 1 works in pairs: the first fix is held and returned, and
                                // the second keeps whichever of the two is more accurate.
                                if (locTemp == null) {
                                    locTemp = loc;
                                    return;
                                } else {
                                    //New position is more accurate than previous
                                    if (locTemp.getAccuracy() > loc.getAccuracy()) {
                                        // For example, a held 8 m fix followed by a 5 m fix leaves
                                        // the 5 m fix as the candidate.
                                        locTemp = loc;
                                    }
                                }
                            } else {
                                if (AppStatus.iFilter == 2) {
                                    if (locTemp == null) {
                                        // Mode 2 keeps the most accurate fix of ten and processes
                                        // it only on the tenth callback.
                                        iFilterLoops++;
                                        locTemp = loc;
                                        return;
                                    } else {
                                        //New position is more accurate than previous
                                        if (locTemp.getAccuracy() > loc.getAccuracy()) {
                                            locTemp = loc;
                                        }
                                    }
                                    iFilterLoops++;
                                    if (iFilterLoops < 10) {
                                        //Time for processing?
                                        return;
                                    }
                                    // Reset after the tenth fix, so the next batch counts from
                                    // zero.
                                    iFilterLoops = 0;
                                } else {
                                    if (locTemp == null) {
                                        iFilterLoops++;
                                        locTemp = loc;
                                        return;
                                    } else {
                                        //New position is more accurate than previous
                                        if (locTemp.getAccuracy() > loc.getAccuracy()) {
                                            locTemp = loc;
                                        }
                                    }
                                    iFilterLoops++;
                                    if (iFilterLoops < 10) {
                                        //Time for processing?
                                        return;
                                    }
                                    iFilterLoops = 0;
                                    // Mode 3 batches like mode 2, but a candidate within 5 m of
                                    // the last kept fix is replaced by that fix's coordinates with
                                    // the new time, so standing still repeats the same point.
                                    if (locLast != null) {
                                        //Not moved?
                                        if (locLast.distanceTo(loc) < 5) {
                                            //set new time in temp position to filter from
                                            locTemp.set(locLast);
                                            locTemp.setTime(loc.getTime());
                                        }
                                    }
                                }
                            }
                        }
                        ///--END FILTER--///
                        if ((System.currentTimeMillis() - lGPSGetLastPosTime) > AppStatus.iPositionInterval) {
                            // The candidate is kept only when more than iPositionInterval ms have
                            // passed since the last kept fix; otherwise it is discarded, not saved
                            // for later.
                            message = processLatestLocation(locTemp);
                            AppStatus.arrPositions.add(message);
                            iRepeats = 0;
                            // Cleared so the next fix starts a new pair or batch.
                            locTemp = null;
                            lGPSGetLastPosTime = System.currentTimeMillis();
                            AppStatus.bGotFirstPos = true;
                            AppStatus.bHasGPS = true;

                        } else {
                            locTemp = null;
                        }
                    }
              } //END IF LOC
              // Reached by every path that did not return early, so a candidate never survives a
              // processed or discarded round.
              locTemp = null;
                } catch (NumberFormatException e) {
              AppStatus.log(MainService.this,"NumberFormatException:Mainservice:onLocationChanged " + e.getMessage());
          } catch (Exception e) {
              AppStatus.log(MainService.this,"Exception:Mainservice:onLocationChanged " + e.getMessage());
          }
      }
    public void onProviderDisabled(String provider) {
      try {
        // Matches any provider whose name contains "gps"; the network and passive providers raise
        // no toast.
        if (provider.contains("gps")) {
            AppStatus.bGPSisEnabled = false;
          Toast.makeText(getApplicationContext(), "Please turn on:" + provider,Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
          AppStatus.log(MainService.this,"Exception:Mainservice:onProviderDisabled " + e.getMessage());
      }
  }
  public void onProviderEnabled(String provider) {
      try {
          if (provider.contains("gps")) {
              AppStatus.bGPSisEnabled = true;
              Toast.makeText(getApplicationContext(), "GPS is turned ON",Toast.LENGTH_LONG).show();
          }
      } catch (Exception e) {
          AppStatus.log(MainService.this,"Exception:Mainservice:onProviderEnabled " + e.getMessage());
      }
  }
  public void onStatusChanged(String provider, int status, Bundle extras) {
	  try {
        provider.contains("gps");
      } catch (Exception e) {
          AppStatus.log(MainService.this,"Exception:Mainservice:onStatusChanged " + e.getMessage());
      }
  }
 }/* End of Class MyLocationListener */
/**
 * Takes one kept fix and updates the trip totals, the shared position state, the trip log and the
 * comment list, then returns its wire record. A null fix returns an empty string and changes
 * nothing.
 */
private String processLatestLocation(Location loc) {
    String sTemp = "";
    if (loc != null){
        PositionData posData;
        posData = new PositionData();
    	AppStatus.bGotFirstPos = true;
		try {
		    // Becomes the reference point for the stationary checks in filter modes 0 and 3.
		    locLast = loc;
            AppStatus.iPosCounter++;
            AppStatus.locTemp = loc;
		} catch (Exception e) {}
		try {
			try {
			        Location mCurrentLocation = new Location(LocationManager.GPS_PROVIDER);
			        // AppStatus.dLat being 0 marks the first position, which adds no distance.
			        if (AppStatus.dLat != 0) {
                        mCurrentLocation.setLatitude(AppStatus.dLat);
                        mCurrentLocation.setLongitude(AppStatus.dLng);
                        // Adds the distance in kilometres from the previous stored position; for
                        // example, 250 m adds 0.25 to dDistance.
                        AppStatus.dDistance = AppStatus.dDistance + ((loc.distanceTo(mCurrentLocation))/1000);
                    }
            } catch (Exception e2) {
                AppStatus.log(MainService.this,"Exception:Mainservice:rAddpos:distance: " + e2.getMessage());
            }
            try {
                AppStatus.dLat = loc.getLatitude();
                AppStatus.dLng = loc.getLongitude();
                AppStatus.fBea = loc.getBearing();
                AppStatus.fAcc = loc.getAccuracy();
            } catch (Exception e2) {}
		    String sTempAcc = "";
		    String sTempAlt = "";
            String sTempBea = "";
            String sTempSpe = "";
            String sTempPro = "";
			try {
		        // Seven decimals with '.' as the separator whatever the device locale; for
		        // example, 59.3293 becomes "59.3293000".
		        DecimalFormat df = new DecimalFormat("0.0000000");
			    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			    otherSymbols.setDecimalSeparator('.');	// attach a dot
			    df.setDecimalFormatSymbols(otherSymbols);
                sLat = df.format(loc.getLatitude());
                sLng = df.format(loc.getLongitude());
                sTempAcc = Float.toString(loc.getAccuracy());
                sTime = Long.toString(loc.getTime());
                sTempAlt = Double.toString(loc.getAltitude());
                sTempBea = Float.toString(loc.getBearing());
                sTempSpe = Float.toString(loc.getSpeed());
                sTempPro = "" + loc.getProvider();
                } catch (Exception e2) {
                    AppStatus.log(this,"Exception:Mainservice:rAddpos:1: " + e2.getMessage());
                }
    		// PositionData takes the raw doubles, not the formatted strings, so it is filled even
    		// when formatting failed.
    		posData.dLat = loc.getLatitude();
	        posData.dLng = loc.getLongitude();
	        posData.lTime = loc.getTime();
	        posData.sComment = AppStatus.sComment;
	        posData.fBea = loc.getBearing();
	        posData.fSpeed = loc.getSpeed();
	        AppStatus.arrPositionData.add(posData);
			iRepeats = 0;
            try {
                Mapapalv2Activity.sLat = sLat;
                Mapapalv2Activity.sTime = sTime;
                Mapapalv2Activity.dSpe = loc.getSpeed();
            } catch (Exception e3) {
                AppStatus.log(this, "Exception:Mainservice:rAddpos:2: " + e3.getMessage());
            }
	   try {
		// The trip log line is comma-separated and carries a fixed 0 in its fifth field.
		AppStatus.logTrip(sLat + "," + sLng + "," + sTempAcc + "," + sTempAlt + ",0," + sTempBea + "," + sTempSpe + "," + sTempPro + "," + sTime + "," + AppStatus.sComment);
	   } catch (Exception e2) {
        AppStatus.log(this, "Exception:Mainservice:rAddpos:logtrip " + e2.getMessage());
	   }
       // Server record: lat;lng;acc;time;alt;bea;spe;pro, then an empty field, then the comment
       // and a closing '|', so concatenated records stay separable.
       sTemp = sLat + ";" + sLng + ";" + sTempAcc + ";" + sTime + ";" + sTempAlt + ";" + sTempBea + ";" + sTempSpe + ";" + sTempPro + ";" + ";" + AppStatus.sComment + "|";
    try {
        // A pending comment is attached to this one position only: it is numbered into sComments
        // and then cleared.
        if (!AppStatus.sComment.equals("")) {
            AppStatus.iComments++;
            try {
                AppStatus.sComments = AppStatus.sComments + AppStatus.iComments.toString() + ". " + AppStatus.sComment + "\n";
            } catch (Exception ex) {}
            AppStatus.log(this,"position med kommentar finns: " + AppStatus.sComment);
            AppStatus.sComment = "";
        }
    } catch (Exception e) {
        AppStatus.log(this,"Exception:Mainservice:rAddpos:4: " + e.getMessage());
    }
    } catch (Exception e) {
		AppStatus.log(this,"Exception:Mainservice:onLocationChanged " + e.getMessage());
	}
    } //END LOC != NULL
    return sTemp;
}
/**
 * Drains AppStatus.arrPositions into batches and posts each batch through sendit, while holding
 * the busy flags that rInterval checks.
 */
private class SendPositionsThread extends Thread{
    @Override
    public void run() {
        String sPosis = "";
        AppStatus.bBusySendingPositions = true;
        bBusy = true;
        int cnt = 0;
        try {
            //Positions of an offline trip are not sent
            if (!sTripId.equals("offline")) {
                //Sendit all positions from AppStatus.arrPositions
                for (String row : new ArrayList<String>(AppStatus.arrPositions)) {
                    // Each row is appended to the batch and its list slot blanked before any send,
                    // so a row is never queued twice; a failed send keeps it in ServerTalk's
                    // resend list. The loop runs over a copy, so rows added meanwhile wait for the
                    // next run.
                    sPosis = sPosis + row;
                    // The loop index cnt is used on the live list, which assumes its first entries
                    // keep their positions while the loop runs.
                    AppStatus.arrPositions.set(cnt, "");
                    String encodedSt = URLEncoder.encode(sPosis);
                    AppStatus.log(MainService.this, "Sendit_mainservice:encoded_length " +  encodedSt.length());
                    // A batch is sent once its URL-encoded form passes 1200 characters, so it can
                    // exceed the limit by one row; for example, at 1150 characters, adding a
                    // 100-character row sends 1250.
                    if (encodedSt.length() > 1200) {
                        sendit(sPosis);
                        sPosis = "";
                    }
                    cnt ++;
                }
                //Clean list
                boolean bClean = true;
                // remove("") deletes one blank entry and returns true, so the loop repeats until
                // every blank entry is gone.
                while (bClean) {
                    bClean = AppStatus.arrPositions.remove("");
                }
                //sendit the rest
                if (!sPosis.equals("")) {
                    // Sends the final batch that stayed under the size limit.
                    sendit(sPosis);
                }
            }
        } catch (Exception e) {
            AppStatus.log(MainService.this, "SendPositionsThread:1 " + e.getMessage());
        } finally {
            // The flags are cleared even when an exception ends the loop, so later ticks can send
            // again.
            busy = false;
            AppStatus.bBusySendingPositions = false;
            bBusy = false;
        }
        AppStatus.bBusySendingPositions = false;
        busy = false;
        bBusy = false;
    }
    /**
     * Posts one batch; a false result is logged and shown as a toast, and it does not stop the
     * remaining batches.
     */
    private void sendit(String sPosis){
        try {
            AppStatus.gPositions = "";
            long benchtime = System.currentTimeMillis();
            boolean ok = ServerTalk.add_positions("https://api.triplog.example/com/com.aspx", s_sid, sTripId, sPosis);
            long benchtimelatency = System.currentTimeMillis() - benchtime;
            AppStatus.log(MainService.this,"**MainService:addpositions " + Long.toString(benchtimelatency) + " millisek");
            if (ok == true) {
                //Position(s) is sent to server and server have added them to the trip
                AppStatus.log(MainService.this, "MainService Addpositions OK");
            } else {
                // Runs on the sender thread, so the toast is posted to the main looper.
                showToastFromBackground("Check your internetconnection");
                AppStatus.log(MainService.this, "MainService Addpositions FALSE");
            }
        } catch (Exception e) {
            AppStatus.log(MainService.this,"Exception:MainService:rAddpos " + e.getMessage());
        }
    }
}
/**
 * True only when AppStatus reports the device online; an exception counts as offline.
 */
private boolean HaveNetworkConnection() {
    try {
        if (AppStatus.getInstance(this).isOnline(this) == true) {
            return true;
        }
    } catch (Exception e) {
        AppStatus.log(this, "Exception:MainService:HaveNetworkConnection " + e.getMessage());
    }
    AppStatus.log(this, "network connection: OFFLINE");
    return false;
}
/**
 * Runs every iInterval ms on the main thread: it starts sending when positions are pending, stops
 * the service when the activity has no trip, and checks liveness after a quiet period.
 */
public Runnable rInterval = new Runnable(){
	public void run() {
        iRepeats++;
		//Is it time for position(s) to be sent to server?
		if (!AppStatus.arrPositions.isEmpty()) {
		    if (HaveNetworkConnection() == true){
                //Send positions to server
                if (!bBusy) {
                    try {
                        new SendPositionsThread().start();
                        iRepeats = 0;
                    } catch (Exception e){}
                }
            }
		}
        // stopSelf does not end this run; the post below still happens, and onDestroy removes it.
        if (Mapapalv2Activity.strTripID.equals("0")) {
            stopSelf();
        }
        // With 3000 ms ticks, seven ticks without a reset take about 21 s; while offline, iRepeats
        // keeps growing and bHasGPS is cleared on every tick.
        if (iRepeats > 6){
            AppStatus.bHasGPS = false;
            if (HaveNetworkConnection() == true){
                try {
                    // IllegalStateException from execute is caught, and the counter is reset
                    // either way.
                    new alive().execute();
                }catch (IllegalStateException e){}
                iRepeats = 0;
            }
        }
        //Schedule next run
		try {
                bIntervalStarted = true;
				handler.postDelayed(rInterval, iInterval);
			} catch (Exception e) {}
	}
};
/**
 * Fetches the trip from the server and returns its status string, or an empty string on any
 * failure; an "ended" status stops the service.
 */
private class alive extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... strings) {
		JSONObject jTemp2;
		String strAlive = "";
		try {
			JSONObject obj = ServerTalk.trip_get("https://api.triplog.example/com/com.aspx", s_sid, sTripId, true);
			if (obj != null){
			// Reads ret.status, and only if it is "ok" reads ret.trips.trip, a JSON string parsed
			// again to reach its status.
			jTemp2 = obj.getJSONObject("ret");
			if (jTemp2.getString("status").equals("ok")){
				jTemp2 = jTemp2.getJSONObject("trips");
				jTemp2 = Util.parseJson(jTemp2.getString("trip"));
				strAlive = jTemp2.getString("status");
			}
		}
        } catch (JSONException e) {
            AppStatus.log(MainService.this,"JSONException:Alive:doinbackgr " + e.getMessage());
		} catch (FacebookError e) {
            AppStatus.log(MainService.this,"FacebookError:Alive:doinbackgr " + e.getMessage());
		} catch (Exception e) {
            AppStatus.log(MainService.this,"Exception:Alive:doinbackgr " + e.getMessage());
		}
        AppStatus.log(MainService.this, "¤¤¤¤¤¤ ALIVE ¤¤¤¤¤¤¤");
		
		return strAlive;
	}
	@Override
	protected void onPostExecute(String result) {
		try {
			// The flag tells the activity that the server ended the trip; stopSelf then leads to
			// onDestroy.
			if (result.equals("ended")){
			  Mapapalv2Activity.bStoppedFromServer = true;
              stopSelf();
			}
		} catch (Exception e) {}
	}
	@Override
	protected void onPreExecute() {}
}
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public void showToastFromBackground(final String text) {
    try {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    } catch (Exception e) {
        AppStatus.log(this,"showToastFromBackground " + e.getMessage());
    }
}
private void setNotification(boolean start){
    // Does nothing without a trip. For "offline" the ID is 10101; otherwise the ID is the
    // activity's current trip ID, so a non-numeric ID throws and is logged.
    if (!sTripId.equals("0")) {
    	try { 
            int notId = 10101;
            if (!sTripId.equals("offline")) {
                // The ID is recomputed from strTripID on each call, so cancel matches the shown
                // notification only while that ID is unchanged.
                notId = Integer.parseInt(Mapapalv2Activity.strTripID);
            }
            Context context = getApplicationContext();
            Intent intent = new Intent(context, Mapapalv2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification opens Mapapalv2Activity in a new task.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "BRIRETRO",
                        NotificationManager.IMPORTANCE_HIGH);

                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.notify_trip);
            builder.setContentTitle("Briretro:")
                    .setContentText("Trip running")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pIntent);
            builder.setChannelId(CHANNEL_ID);
            if (start){
                // The location foreground type keeps location access while the app is in the
                // background.
                startForeground(notId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                // On stop the notification is only cancelled; it is not shown again.
                notificationManager.cancel(notId);
            }
    	} catch (Exception e) {
                AppStatus.log(this,"Exception:Mainservice:setNotification " + e.getMessage());
        }
    }
}
}
