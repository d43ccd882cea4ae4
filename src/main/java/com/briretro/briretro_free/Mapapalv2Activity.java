/*
 * Drives the main trip screen: it restores the signed-in user from preferences, lets the user
 * start, pause and stop a location-recording trip, and shows the trip's state over a Google map.
 * Trip and user state live mostly in public static fields and in AppStatus, so background threads,
 * tasks and the once-a-second rUpdateUI loop all see the same values; strTripID "0" means no trip,
 * "offline" a local CSV trip, and anything else a server trip id. Starting goes through
 * hasLocationPermissions, startDialog and StartTripAsync, stopping through the stop dialog,
 * stopDialog and StopTripAsyncNew, and nollaTripdata resets the shared trip state at each end.
 * Server calls run in AsyncTasks or plain threads and report back through onPostExecute, Handlers
 * or runOnUiThread, while MainService and PauseService are swapped to record or pause. A settings
 * dialog, privacy and description editors, profile picture download and upload, and push
 * registration sit alongside the trip flow.
 */
package com.briretro.briretro_free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import java.util.ArrayList;
import java.util.List;
import android.app.Dialog;
import android.text.Html;
import android.view.Window;
import java.net.URLEncoder;
import android.app.ActivityManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import android.app.ActionBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Message;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import android.view.ViewGroup;
import android.os.Vibrator;
import java.util.Iterator;

/**
 * The trip screen. Most trip and user state is in public static fields, so it belongs to the class
 * rather than to one instance and survives when the activity is recreated in the same process;
 * instance fields such as sShareLink, intSharelevel and bPaused are carried over by
 * onSaveInstanceState.
 */
public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
	/**
	 * Null until onMapReady runs; rUpdateUI's marker code uses it, and an exception from a null
	 * map there is caught and logged while the next pass retries.
	 */
	private GoogleMap googleMap;

	// Refreshes trip, status and privacy views once a second
	private final Runnable rUpdateUI = new Runnable() {
		// Runs on the main thread through handler; each pass reads the static flags and AppStatus
		// counters and redraws the matching views, so code on other threads only has to set a
		// flag.
		public void run() {
				// One try around the whole pass plus a finally, so any exception is logged and the
				// next pass is still scheduled.
				try {

					// While signed out nothing is redrawn, but the loop keeps rescheduling itself.
					if(!s_sid.equals("")) { // only while a session id is set

						// Consumed here: the flag is cleared before the trip state is wiped, so
						// the alert shows once per stop event; nollaTripdata clears it too.
						if(bStoppedFromServer) {
							bStoppedFromServer = false;
							// Clears trip id, counters and positions; the description is cleared
							// on the next line because nollaTripdata leaves it, and save_user then
							// stores trip id "0" so the next launch does not offer to resume.
							nollaTripdata();
							strDescription = "";
							save_user();
							setUI_Notrip();
							setInfoText();
							// bReachedDestination only picks the message; it is reset here so a
							// later stop gets the generic text.
							if (bReachedDestination) {
								bReachedDestination = false;
								// showAlert drops the message if another gated dialog of this
								// class is already on screen.
								showAlert(l("Trip automatically ended"), l("Destination reached"), "OK", true);
							} else {
								showAlert(l("Trip was stopped"), l("It was stopped from elsewhere"), "OK", true);
							}
						}

						// Try to show new data (photo, change of desc or privacy)
						if (bHasNewImage) {
							// mIconFB is the static bitmap filled by onCreate and
							// GetUserPictureThread; the flag is cleared first so one change is
							// drawn once.
							bHasNewImage = false;
							try {
								ImageView user_picture = (ImageView) findViewById(R.id.image_me);
								user_picture.setImageBitmap(mIconFB);
							} catch (Exception x) {
								AppStatus.log(Mapapalv2Activity.this, "Exception:rUpdateUI:user_picture " + x.getMessage());
							}
						}

						// Quoted when non-empty, e.g. Lunch walk shows as "Lunch walk" followed by
						// a space; an empty description shows the localized word in square
						// brackets.
						if (bHasNewDesc) {
							bHasNewDesc = false;
							try {
								if (strDescription.length() > 0) {
									((TextView) findViewById(R.id.text_description)).setText("\"" + strDescription + "\" ");
								} else {
									((TextView) findViewById(R.id.text_description)).setText("[" + l("description") + "] ");
								}
							} catch (Exception e) { }
						}

						if (bHasNewPrivacy) {
							bHasNewPrivacy = false;
							try {
								// Levels 0, 2 and 3 match the three choices of the privacy dialogs
								// in this class; each maps to a label and a colour.
								TextView tv_privacy = (TextView) findViewById(R.id.textView_privacy_level);

								switch (intSharelevel) {
									case 0: // priv
										tv_privacy.setText("Private");
										tv_privacy.setTextColor(Color.parseColor("#008000")); // g
										break;

									// None of this class's selectors produces level 1; a stored 1
									// leaves the label and colour as they were.
									case 1:
										break;

									case 2: // priv+briretro_friends
										tv_privacy.setText("Briretro-friends");
										tv_privacy.setTextColor(Color.parseColor("#FFA500")); // orange
										break;

									case 3: // public
										tv_privacy.setText("Anyone");
										tv_privacy.setTextColor(Color.parseColor("#DC381F")); // red
										break;
								}

							} catch (Exception e) { }
						}

						// Trip part; "offline" also counts as a trip here, since only "0" means
						// none.
						try {
							if(!strTripID.equals("0")) { // trip id set
								try {
									((TextView) findViewById(R.id.textView_positions)).setText(AppStatus.iPosCounter.toString());

									// Recording is only claimed when a first fix has arrived and
									// GPS both exists and is enabled; otherwise one of the waiting
									// states below is shown.
									if(AppStatus.bGotFirstPos && AppStatus.bHasGPS && AppStatus.bGPSisEnabled) {
										if(!bPaused) {
											TextView tv = (TextView) findViewById(R.id.textView_recording);
											tv.setText(l("Recording"));
											// bBlinka flips on every pass, so the label alternates
											// red and black once a second; the same flag drives
											// the other blinking states below.
											if (bBlinka) {
												tv.setTextColor(Color.RED);
												bBlinka = false;
											} else {
												tv.setTextColor(Color.BLACK);
												bBlinka = true;
											}
										}
									} else {
										TextView tv = (TextView) findViewById(R.id.textView_recording);
										// bBusyStopping is set by stopDialog and cleared at the
										// end of StopTripAsyncNew, so Stopping shows for the whole
										// stop sequence.
										if (bBusyStopping) {
											tv.setText(l("Stopping"));
											tv.setTextColor(Color.GRAY);
										} else {
											if (!bPaused) {
												// Disabled GPS blinks red and yellow, enabled GPS
												// without a fix blinks white and black, and a paused
												// trip stays yellow.
												if (!AppStatus.bGPSisEnabled) {
													tv.setText(l("!! GPS IS DISABLED !!"));

													if (bBlinka) {
														tv.setTextColor(Color.RED);
														bBlinka = false;
													} else {
														tv.setTextColor(Color.YELLOW);
														bBlinka = true;
													}
												} else {

													tv.setText(l("Waiting for GPS"));

													if (bBlinka) {
														tv.setTextColor(Color.WHITE);
														bBlinka = false;
													} else {
														tv.setTextColor(Color.BLACK);
														bBlinka = true;
													}
												}
											} else {
												tv.setText(l("Paused"));
												tv.setTextColor(Color.YELLOW);
											}
										}
									}
								} catch (Exception a) { }


								// Once a fix exists the "Start" marker is created on the first
								// pass and moved on later ones, and the camera recentres on it
								// every second.
								if(AppStatus.bGotFirstPos) {
									LatLng p = new LatLng(AppStatus.dLat, AppStatus.dLng);
									if (m_start == null) {
										m_start = googleMap.addMarker(new MarkerOptions()
												.position(p).title("Start")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_running_trip)));
										googleMap.moveCamera(CameraUpdateFactory.newLatLng(p));
									} else {
										m_start.setPosition(p);
										m_start.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_running_trip));
										googleMap.moveCamera(CameraUpdateFactory.newLatLng(p));
									}
								} else {
									// Before the first fix lStartTime is reset on every pass, so
									// it ends up at the elapsedRealtime of the last pass without a
									// fix.
									lStartTime = SystemClock.elapsedRealtime();
								}


								try {
									((TextView) findViewById(R.id.textView_comment)).setText(AppStatus.iComments.toString());

								} catch (Exception a) {
								}


								// Runs once per trip: bStarted is cleared by nollaTripdata and set
								// here, so the found-position sound plays only on the first pass
								// where sTime and sLat differ from their reset values "0" and
								// "0.0".
								if (!sTime.equals("0") && !sLat.equals("0.0") && !strTripID.equals("0")) {
									if (!bStarted) {
										try {
											bStarted = true;
											playsound(R.raw.pos_found);
											((TextView) findViewById(R.id.textView_recording)).setText(l("Recording"));
											// Online shows status, comment and share link; offline
											// hides status and link but leaves the comment layout
											// as it was.
											if (bOnline) {
												((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.VISIBLE);
												((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.VISIBLE);
												((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.VISIBLE);
											} else {
												((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.INVISIBLE);
												((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.INVISIBLE);
											}
										} catch (Exception e) { }
									}
								}

							} else {
								try {
									((TextView) findViewById(R.id.textView_recording)).setText(l(""));
								} catch (Exception e) { }
							}
						} catch (Exception e) {
							AppStatus.log(Mapapalv2Activity.this, "Exception:rUpdateUI  " + e.getMessage());
						}

						// After a first fix an online trip shows the map button, and the current
						// link is copied to sShareLink_last_trip so the view-last button still has
						// a target after nollaTripdata clears sShareLink.
						if (AppStatus.bGotFirstPos) {
							if (bOnline) {
								try {
									((ImageButton) findViewById(R.id.button_to_map)).setVisibility(View.VISIBLE);
									sShareLink_last_trip = sShareLink;
								} catch (Exception a) {
								}
							}
						} else {

							// Before any fix the status, comment and link views are hidden on
							// every pass.
							try {
									((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.GONE);
									((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.GONE);
									((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.GONE);

							} catch (Exception a) { }

						}

					}


				} catch (Exception e) {
					AppStatus.log(Mapapalv2Activity.this, "Exception:rUpdateUI  " + e.getMessage());
				}
				finally {
					// Reposted in finally every 1000 ms, so an exception in any step cannot end
					// the loop; the loop has no stop condition of its own.
					handler.postDelayed(this, 1000);
				}

		}
	};

	/**
	 * Location clients; fusedLocationClient is set in onCreate only when fine location is already
	 * granted and serves a single last-location query.
	 */
	private FusedLocationProviderClient mFusedLocationClient;
	FusedLocationProviderClient fusedLocationClient;

	/**
	 * Main-thread handler created first in onCreate; it runs rUpdateUI and the delayed button and
	 * background restores.
	 */
	private Handler handler;
	/**
	 * Kept so onDestroy can unregister the battery receiver registered in onCreate.
	 */
	private BroadcastReceiver batteryReceiver;
	/**
	 * Shared progress dialog: showPDFromBackground with true replaces it and the false call or
	 * UpdateTripThread's handler dismisses it, so only the most recently created dialog can be
	 * dismissed through this field.
	 */
	private ProgressDialog pd;
	private PowerManager.WakeLock wakel;
	private static final String HOMEDIR = "briretro";
	/**
	 * Firebase instance id token; empty means not registered. An empty value or a changed app
	 * version makes registerInBackground fetch one, and a failed backend registration or an
	 * unregistration clears it.
	 */
	private String push_regid = "";
	/**
	 * Path of the image chosen in onActivityResult; the upload task replaces it with the path of
	 * its resized copy, or keeps it when resizing fails.
	 */
	private String sFile = "";
	/**
	 * bAlertDialogVisas lets showAlert, messagebox and showUserInactivateAlert keep only one of
	 * their dialogs open at a time; each dialog clears it on close or cancel.
	 */
	private boolean bbusy = false, bAlertDialogVisas;
	/**
	 * sShareLink is the current trip's private link from the server; sShareLink_last_trip keeps a
	 * copy that survives the stop, for the view-last button.
	 */
	private String strOldDescription = "", sShareLink = "", sShareLink_last_trip = "";
	/**
	 * intSharelevel takes 0 private, 2 friends or 3 anyone. intOldShare holds the level from
	 * before a change so a failed server update can put it back. iLastPos_count mirrors pos_count
	 * from preferences.
	 */
	private Integer intSharelevel = 0, intOldShare, iLastPos_count = 0;
	/**
	 * Trip clock reference; StartTripAsync, rUpdateUI and the resume tasks set it from
	 * SystemClock.elapsedRealtime, and onSaveInstanceState carries it.
	 */
	private Long lStartTime = System.currentTimeMillis();
	/**
	 * Last known location read in onCreate; filled asynchronously, so it stays 0.0 until that
	 * query succeeds.
	 */
	private Double dLat = 0.0, dLng = 0.0;
	/**
	 * Marker for the recording position; created by rUpdateUI at the first fix and switched to the
	 * completed icon by stopDialog.
	 */
	private Marker m_start = null;
	private static final String PREFS_BRIRETRO = "prefs_briretro";
	/**
	 * Request codes onActivityResult switches on: REQUEST_IMAGE_CAPTURE for the camera thumbnail,
	 * CAPTURE_IMAGE_ACTIVITY for the gallery pick.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 46;
	private static final int CAPTURE_IMAGE_ACTIVITY = 11;

	private static final int REQUEST_EXTERNAL_STORAGE = 166;
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final int EXTERNAL_STORAGE_PERMISSION_CODE = 23;
	/**
	 * Shared by notification, location and storage permission requests, so a permission result
	 * cannot be told apart by code alone.
	 */
	public static final int REQUEST_CODE_PERMISSIONS = 101;

	/**
	 * strLastTrip_id is the trip id stored at the last save_user; a value other than "0" at start
	 * triggers a resume or restore. strLastTrip holds the last trip link offered in the settings
	 * menu.
	 */
	private String strPW="", strEmail="", strLastTrip_id = "0", strLastTrip = "";
	/**
	 * bStarted marks that the first-fix sound and views were shown for this trip; bDeleteTrip
	 * carries the stop dialog's checkbox to StopTripAsyncNew; bBusyStopping spans the stop
	 * sequence.
	 */
	private Boolean bSoundOn = false, bShowAbout = true, bDeleteTrip = false, bStarted = false, bPaused = false, bBusyStopping = false;
	/**
	 * Language codes; onCreate writes the literal values 2 and 1 into intLanguage, which equal
	 * SWEDISH and ENGLISH.
	 */
	private static final int SWEDISH = 2;
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Blink phase for the recording label, flipped on each rUpdateUI pass.
	 */
	private boolean bBlinka = true;
	private static final String LASTTRIP_ID = "trip_id", LASTTRIP_LINK = "";
	public static final String PREFS_TRIP = "mapapaltrip";
	public static final String PREFS_FB = "fb_briretro";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String TAG = "FACEBOOK CONNECT";

	/**
	 * Request code for opening location settings from startDialog; onActivityResult has no case
	 * for it, so returning from settings does nothing further.
	 */
	private static final int REQUEST_CODE = 434241;

	/**
	 * Preference keys; load_user and save_user spell their keys as string literals with the same
	 * text rather than using these constants, so renaming one here must be mirrored there.
	 */
	public static final String SID = "sid";
	public static final String LAST_VERSION = "last_version";
	public static final String EMAIL = "email";
	public static final String DESCRIPTION = "descr";
	private static final String POS_COUNT = "pos_count";
	public static final String USER = "user";
	public static final String SID_ANONYM = "sid_anonym";
	private static final String ANONYM = "anonym";
	public static final String PREFS_PING = "mapapalping";
	private static final String PW = "pw";
	public static final String USER_INTERVAL = "user_interval";
	public static final String USER_ACCURACY_LEVEL = "user_accuracy_level";
	public static final String USER_USE_METRIC = "user_use_metric";
	public static final String USER_USE_GPS_ACCURACY = "user_use_gps_accuracy";
	private static final String USER_SELECTED_FRIENDS = "user_friends";
	public static final String USER_SHOW_ABOUT = "user_show_about";
	private static final String SOUND = "sound";
	public static final String USER_SHARE = "user_share";
	public static final String USER_ONLINE = "user_online";
	private static final String PUSHON = "pushon";
	public static final String FIREBASE_PUSH_REG_ID = "firebase_registration_id";

	private static final int ENGLISH = 1;

	/**
	 * Application context stored in onCreate; startDialog and ignoreBatteryOptimization use it.
	 */
	public static Context context;
	public static String sAccess_token;

	/**
	 * Replaced in onCreate with the package's versionName; compared with strLast_version to decide
	 * on push re-registration.
	 */
	public static String VERSION = "ver 0.44";
	/**
	 * The values "0.0" and "0" mean no position or time yet; s_sid and strUser empty mean signed
	 * out.
	 */
	public static String sLat = "0.0", sLng = "0.0", sTime = "0", s_sid="", s_sid_anonymous = "", strLast_version = "",
			strUser = "",  sPhone_android_id = "", strFB_ID = "-1000";

	/**
	 * intInterval is in milliseconds; 8 * 1000 is 8000 ms, but onCreate and load_user replace it
	 * with AppStatus.iIntervalDefault or iIntervalEnergySaving.
	 */
	public static Integer intLanguage = ENGLISH, intUserAccuracyLevel = 100, intInterval = 8 * 1000;
	/**
	 * bOnline is read from preferences, but load_user sets it to true at its end.
	 */
	public static Boolean bOnline = true, bAnonym = false;
	/**
	 * strTripID is "0" for no trip, "offline" for a local trip, otherwise the server's trip id.
	 * strShare is intSharelevel as text, kept in step by save_user and the update threads.
	 */
	public static String strTripID = "0", strComments = "", strShare = "0", strDescription = "";
	/**
	 * Flags consumed by rUpdateUI: a stop reported from outside this screen, and whether it was
	 * because the destination was reached.
	 */
	public static boolean bStoppedFromServer = false, bReachedDestination = false;
	public static double dSpe = 0;
	public static String strSelectedFriendsID = "", strSelectedFriendsName = "";
	/**
	 * Profile picture shown in image_me; replaced by the default icon, a local file or a
	 * downloaded image.
	 */
	public static Bitmap mIconFB = null;
	/**
	 * Set to ask rUpdateUI to redraw the picture, description or privacy label on its next pass.
	 */
	public static boolean bHasNewImage = false, bHasNewDesc = false, bHasNewPrivacy = false;

    /**
     * Builds the screen in one of two near-identical branches. A fresh start runs Trip_resume,
     * which asks before resuming, and sends a signed-out user to login; a recreation with saved
     * state runs Trip_restore, which resumes without asking. Both end by scheduling rUpdateUI and
     * asking for location permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState ) {
        // Created before anything posts to it; onCreate runs on the main thread, so its callbacks
        // run there too.
        handler = new Handler();
        super.onCreate(savedInstanceState);

        // Application context rather than the activity, so the static field does not hold on to
        // the activity.
        Mapapalv2Activity.context = getApplicationContext();

        try {
            //Versionnumber
            Mapapalv2Activity.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // ANDROID_ID can be null; "unknown_id" stands in for it then.
            if (android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null) {
                sPhone_android_id = "unknown_id";
            } else {
                sPhone_android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            getWindow().setFormat(PixelFormat.RGBA_8888);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

            // listen for battery (changes), keep the screen on while charging
            registerReceiver(batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs once right
                    // after registration with the current state, and then on each change.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // Full counts as charging, so the screen stays on while a full battery is
                    // still plugged in.
                    boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
                    AppStatus.setKeepScreenOn(Mapapalv2Activity.this, isCharging);
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        } catch (Exception e) {
        }

        // animation
        // load and reset the rotation animation
        Animation a = AnimationUtils.loadAnimation(this, R.anim.rotate);
        a.reset();
        
        // Display the savinginstancestate == null
        if (savedInstanceState == null) {
            try {
                // The layout must be set before any findViewById below.
                setContentView(R.layout.main);
                AppStatus.log(this, "@@@ APP startad! " + VERSION);
                //Linearlayout
                final LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.linearlayout_all);

                //Lock orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // try to initiate the map
                try {
                    // getMapAsync returns at once; onMapReady runs later, so googleMap is still
                    // null for the rest of onCreate.
                    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);
                } catch (Exception e) {
                    AppStatus.log(this, "Mapapalv2Activity:onCreate:mapFragment " + e.getMessage());
                }

                // Always cleardata on new start
                nollaTripdata();

                // set default tripdate
                strDescription = "";
                // Trip defaults; intOldShare and strOldDescription snapshot them as the values to
                // fall back to.
                strShare = "0";
                intSharelevel = 0;
                intInterval = AppStatus.iIntervalDefault; //default interval time in miliseconds
                intOldShare = intSharelevel;
                strOldDescription = strDescription;
                // Cleared here, but load_user reads the stored trip id right after, so the resume
                // check below uses the persisted value.
                strLastTrip_id = "0";

                // set language
                Locale swe = new Locale("sv");
                Locale deviceLoc = Locale.getDefault();
                // A device language of sv, as in a Swedish locale, gives 2; any other language
                // gives 1.
                if (deviceLoc.getLanguage().equals(swe.getLanguage())) {
                    intLanguage = 2;
                } else {
                    intLanguage = 1;
                }

                // fusedlocationapi
                try {
                    // Only queried when fine location is already granted; the listener fills dLat
                    // and dLng later, and a null location leaves them at 0.0.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Get last known recent location
                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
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
                // Signed in means both a session id and a user name are stored; otherwise the
                // screen goes to the no-user state and login.
                if (!s_sid.equals("") && !strUser.equals("")) {
                    // Registrera push
                    if(bOnline == true) {
                        try {
                            // checkPlayServices returns false when Play services are not ready,
                            // and may show a fix dialog or finish the activity.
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
                                // Trip_resume fetches the stored trip and, if no tracking service
                                // is running, asks the user whether to resume it.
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
                    try {
                        if(bAnonym==false) {
                            // Local picture path on external storage; decodeFile returns null when
                            // the file is missing, which falls through to the default icon.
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

                    try {
                        // Anonymous users always get the default icon; signed-in users get
                        // GetUserPictureThread, which downloads or reads the picture and redraws
                        // it through its handler.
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
                    // Shows the signed-in layout before rUpdateUI starts.
                    setInfoText();
                } else {
                    // no user, no trip
                    setUI_Notrip();
                    setInfoText();
                    // login clears the stored user, finishes this activity and opens LaunchScreen;
                    // the about dialog below is still shown if it was never shown before.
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
            // Runs after the branch above; the resume task's onPostExecute runs later on the main
            // thread and switches the buttons back to the started state if a trip is resumed.
            setUI_Notrip();
        }
        else {

            try {
                setContentView(R.layout.main);
                //Linearlayout
                LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.linearlayout_all);
                // Only this branch makes the root layout visible explicitly.
                llLayout2.setVisibility(View.VISIBLE);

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
                                // Trip_restore resumes the stored trip directly, without asking,
                                // when the server reports it running or paused.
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
                            // This branch uses R.drawable.icon as the default picture, while the
                            // fresh-start branch uses icon_android_48.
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
                    // Unlike the fresh branch, a signed-out recreation does not call login.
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

        // Fine location is asked for first, with code 200; background location only once fine
        // location is granted, with REQUEST_CODE_PERMISSIONS, so one request is pending at a
        // time.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQUEST_CODE_PERMISSIONS);
        }

        // Fine location uses request code 200; the background request above only runs once this
        // one has been granted, on a later onCreate.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 200);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; onCreate calls it before push registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false whenever Play Services isn't ready; a fixable problem shows the system
        // dialog with PLAY_SERVICES_RESOLUTION_REQUEST, an unfixable one closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // Logged under the same tag text as TAG; the activity then finishes.
                Log.i("FACEBOOK CONNECT", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Starts an AsyncTask whose background step only asks Firebase for the token; the token
     * arrives later in a success listener on the main thread, which stores it, records the
     * version, registers it with the backend and saves.
     */
    private void registerInBackground() {
        // Make it happen
        new AsyncTask< Void, Void, String >() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Registers when there is no token or when the app's versionName differs from
                    // the one stored at the last registration, so an app update triggers a fresh
                    // registration.
                    if(push_regid.equals("") || !strLast_version.equals(VERSION)){
                        // The listener is tied to this activity, so the Tasks API drops it if the
                        // activity stops before the token arrives.
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(Mapapalv2Activity.this, new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        String newToken = instanceIdResult.getToken();
                                        Log.e("newToken",newToken);
                                        push_regid = newToken;
                                        strLast_version = VERSION;
                                        sendRegistrationIdToBackend();
                                        save_user();
                                    }
                                });
                        // Built before the token arrives, so it carries the old push_regid.
                        msg = "Device registered, registration ID=" + push_regid;
                        // Saves the current state now; the listener saves again once the token is
                        // set.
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

    /**
     * Tells the backend to unregister by sending an empty session id with the current token;
     * onPostExecute then turns push off and clears the token whatever the server replied.
     */
    private void unRegisterToBriretroServerInBackground() {
        // Make it happen
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    msg = ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", "", push_regid, AppStatus.bUseMetric);
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after the request, so the cleared token is saved even
                // when the call failed.
                AppStatus.bPushOn = false;
                push_regid = "";
                save_user();
                showToastFromBackground("Unreg push:" + msg); //debug
            }
        }.execute(null, null, null);
    }

    /**
     * Returns versionCode; a missing package is turned into a RuntimeException.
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
     * Always returns the activity's private preferences named "Mapapalv2Activity", regardless of
     * the argument.
     */
    private SharedPreferences getGcmPreferences(Context _context) {
        return Mapapalv2Activity.this.getSharedPreferences("Mapapalv2Activity",
                Context.MODE_PRIVATE);
    }

    /**
     * Registers push_regid with the backend on a new thread, under the anonymous session id for
     * anonymous users and the normal one otherwise.
     */
    private void sendRegistrationIdToBackend() {
        //Trigg RegID to server
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                try {
                    if (bAnonym==true) {
                        //ANONYMOUS
                        msg = ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", s_sid_anonymous, push_regid, AppStatus.bUseMetric);
                    } else{
                        msg = ServerTalk.pushreg("https://www.tripserver.example/com/com.aspx", s_sid, push_regid, AppStatus.bUseMetric);

                    }
                   // Only the exact reply "ok" turns push on; anything else clears the token, so
                   // the next signed-in start tries registration again.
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
                try {
                    // Shown in both cases, so a failure gives two toasts.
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
        // Each case reads its result only when resultCode is RESULT_OK, so cancelled captures and
        // picks do nothing; any exception, such as from a null intent or path, is logged by the
        // catch at the end.
        try {
            switch (requestCode) {
                // This request returns a camera thumbnail in the "data" extra; it is written to a
                // timestamped .jpg in the app's pictures folder and announced to the media
                // scanner.
                case REQUEST_IMAGE_CAPTURE:
                    if (resultCode == RESULT_OK) {
                        // With no output file passed, the camera app returns only a small bitmap
                        // in the "data" extra.
                        Bundle extras = imageReturnedIntent.getExtras();
                        Bitmap imageBitmap = (Bitmap) extras.get("data");
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String imageFileName = "JPEG_" + timeStamp + "_";
                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // createTempFile inserts a unique number between prefix and suffix, so two
                        // captures in the same second still get separate files.
                        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
                        FileOutputStream fos = new FileOutputStream(image);
                        // JPEG at quality 100; the stream is closed before the path is announced.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        String currentPhotoPath = image.getAbsolutePath();
                        Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
                        mediaScanIntent.setData(contentUri);
                        this.sendBroadcast(mediaScanIntent);
                    }
                    // The camera branch only saves the photo; an upload starts only from the
                    // gallery branch below.
                    break;

                // The gallery pick returns an image; the media store path is preferred and the raw
                // URI path is used when the store has none.
                case CAPTURE_IMAGE_ACTIVITY: {
                    if (resultCode == RESULT_OK) {
                        Bundle extras = imageReturnedIntent.getExtras();
                        Uri selectedImageUri = imageReturnedIntent.getData();

                        String selectedImagePath = null;
                        String filemanagerstring = null;
                        filemanagerstring = selectedImageUri.getPath();
                        // getPath asks the media store for the file path; filemanagerstring is the
                        // URI's own path, used when getPath returns null.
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

                        // The extension check is case-sensitive, so photo.JPG is rejected as not
                        // an image; a null sFile throws and is logged by the outer catch.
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
     * Reads the DATA column of the first row for the URI; returns null when the query gives no
     * cursor, the row is missing, or anything throws.
     */
    public String getPath(Uri uri) {
        String result = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if(cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        }catch(Exception ex){
        }
        return result;
    }

    /**
     * Anonymous with no trip: unregisters push if registered and goes back to LaunchScreen. Any
     * other case goes to exitApp, which keeps a running trip alive.
     */
    @Override
    public void onBackPressed() {
        try {
            if(bAnonym==true && strTripID.equals("0")){
                if (!push_regid.equals("")) {
                    unRegisterToBriretroServerInBackground();
                }
                finish();
                Intent intent = new Intent(this, LaunchScreen.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else{
                exitApp();
            }

        } catch (Exception e) {
            AppStatus.log(this, "Exception:onbackpressed "+e.getMessage());
        }
    }

	/**
	 * Single onClick entry for the main layout's views, dispatched on view id. Trip buttons are
	 * disabled at once and re-enabled by setUI_Started or setUI_Notrip when their flow ends.
	 */
	public void myClickHandler(View v) {
		// Click sound used by stop and pause; playsound plays it only when sound is on.
		Integer sound=R.raw.click;
		switch (v.getId()) {
		case R.id.lay3_shareall:
			try {
			((LinearLayout) findViewById(R.id.lay3_shareall)).setEnabled(false);
			handler.postDelayed(new Runnable() {
				public void run() {
					((LinearLayout) findViewById(R.id.lay3_shareall))
							.setEnabled(true);
				}
			}, 2000);
			} catch (Exception de) {
			}
			try {	
				// Sharing needs an online, running trip; otherwise a toast explains why.
				if(bOnline){
					if(!strTripID.equals("0"))
						shareTrip();
					else
						showToastFromBackground(l("No trip started"));
				}
				else{
					showToastFromBackground(l("The trip is offline"));
				}
			} catch (Exception e) {}

			break;
		case R.id.button_to_map:
			try {
				// The map screen gets description, trip id and user name as extras, the same as a
				// tap on the map.
				Intent i =  new Intent(this,ShowMap_apiv2.class);
				i.putExtra("description",strDescription);
			    i.putExtra("tripid", strTripID);
			    i.putExtra("username", strUser);
			    startActivity(i);
			    overridePendingTransition(0,0);
			} catch (Exception e) {
				messageBox(this,"error",e.getMessage()+"","ok");
			}
			break;		
		case R.id.button_main_login:
			try {
			// Login or logout only without a running trip. Anonymous mode is cleared here by hand
			// and LoginScreen opened; a signed-in user goes through logout.
			if (strTripID.equals("0")) {
				if(bAnonym){
					strUser = "";
					strPW="";
					s_sid="";
					bAnonym=false;
					intSharelevel=0;
					intInterval = AppStatus.iIntervalDefault;
					strLastTrip="";
					// Saved before leaving, so the next start sees no user.
					save_user();
					if(!push_regid.equals(""))
						unRegisterToBriretroServerInBackground();
					finish();
	            	// CLEAR_TOP closes any screens above an existing LoginScreen in the task.
	            	Intent intent = new Intent(this, LoginScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(intent);
			        overridePendingTransition( 0, 0);
				}
				else
					logout();
			} else
				showAlert("Alert", l("Please stop trip first"), "OK", true);
			} catch (Exception e) {
			}
			break;
		case R.id.button_main_about:
			try {
				about_dialog();
				
			} catch (Exception e) {
				AppStatus.log(this,"Exception:button_main_about "+e.getMessage()+"");
			}
			break;			
		case R.id.image_settings:
			menu_dialog();
			break;
		case R.id.button_view_last:
			try {
				// Opens the last trip's link in a browser; setUI_Notrip hides this button while
				// that link is empty.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sShareLink_last_trip));
				startActivity(browserIntent);
				overridePendingTransition(0,0);
			} catch (Exception e) {
				AppStatus.log(this,"Exception:button_view_last "+e.getMessage()+"");
			}
			break;
		case R.id.textView_sharelink:
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sShareLink));
					startActivity(browserIntent);
					overridePendingTransition(0,0);
				} catch (Exception e) {
					AppStatus.log(this,"Exception:layout_sharelink "+e.getMessage()+"");
				}	
			break;

		case R.id.layout_privacy_level:
			try {
				// Dialog index to level: 0 → 0, 1 → 2, 2 → 3. iCheck inverts it, e.g. level 2
				// pre-selects index 1; any other level leaves nothing selected.
				String[] items = new String[] { "Private(for your eyes only)","Briretro-Friends", "Anyone can view" };
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Select Privacy level\n(unless shared)");
					
					Integer iCheck=-1;
					if (intSharelevel == 0)
						iCheck = 0;
					if (intSharelevel == 2)
						iCheck = 1;
					if (intSharelevel == 3)
						iCheck = 2;
					// Old level kept so UpdateTripThread can restore it when the server rejects
					// the change.
					intOldShare=intSharelevel;
					builder.setSingleChoiceItems(items, iCheck, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0: //Priv
									intSharelevel = 0;

									break;
								case 1: //BriretroFriends
									intSharelevel = 2;
									break;							
								case 2: //Publik
									intSharelevel = 3;
									break;	
								}
								// No trip: the choice is only stored locally and shown. During a
								// trip it goes to the server through UpdateTripThread, whose
								// handler refreshes the view.
								if(strTripID.equals("0")){
									TextView tv = (TextView) findViewById(R.id.textView_privacy_level);
									if(intSharelevel==0)
									    tv.setText("Private");
									else if(intSharelevel==2)
										tv.setText("Briretro-friends");			
									else if(intSharelevel==3){
										tv.setText("Anyone");
										
									}		
									strShare=intSharelevel.toString();
									save_user();
									setInfoText();
								}
								else
									new UpdateTripThread().start();
								dialog.dismiss();
							}
						});
					builder.show();

				} catch (Exception e2) {
					AppStatus.log(this,"setprivacylevel " + e2.getMessage());
				}
			} catch (Exception e) {}
			break;

		case R.id.layout_description:
			try {
				// Only signed-in users can edit the description.
				if(!s_sid.equals(""))
					addDescription();
			} catch (Exception e2) {
				AppStatus.log(this,"Exception:text_description "
						+ e2.getMessage());
				// bbusy is reset if opening the editor fails.
				bbusy=false;
			}
			break;
		case R.id.layout_comment:
			try {
				// break leaves the switch, so a paused trip opens no comment dialog.
				if(bPaused){
					messageBox(this,"","Resume trip first","Close");
					break;
				}
			} catch (Exception e) {}
			try {
				// A non-empty AppStatus.sComment is a comment still waiting to be sent, so only
				// one can be pending.
				if (!AppStatus.sComment.equals("")){
					messageBox(this,"","Last comment has not been sent yet","Close");
					break;
				}
			} catch (Exception e) {}
			try {
				((LinearLayout) findViewById(R.id.layout_comment)).setBackgroundResource(R.drawable.back_speed_dim);
				handler.postDelayed(new Runnable() {public void run() {
					((LinearLayout) findViewById(R.id.layout_comment)).setBackgroundDrawable(null);}
				}, 2000);
			} catch (Exception e) {}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(l("Comment your position"));

				// The dialog lists the trip's earlier comments, such as the numbered lines the
				// resume tasks build.
				builder.setMessage(AppStatus.sComments);
				final EditText input = new EditText(this);
				InputFilter[] FilterArray = new InputFilter[1];
				// Comment length is capped at 100 characters.
				FilterArray[0] = new InputFilter.LengthFilter(100);
				input.setFilters(FilterArray);
				input.setText("");
				builder.setView(input);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty text leaves nothing pending. A non-empty one during a trip is
						// stored in AppStatus.sComment, and MainService, if running, is stopped
						// and started again.
						AppStatus.sComment = input.getText().toString();
						if(!AppStatus.sComment.equals("") && !strTripID.equals("0")){
							try {
								if(findService("com.briretro.briretro_free.MainService")){
									Intent mainService = new Intent(Mapapalv2Activity.this, MainService.class);
									stopService(mainService);
									startService(mainService);
								}
							} catch (Exception xe) {
								try {
									AppStatus.log(Mapapalv2Activity.this,"Exception:addComent:startstop_service "+ xe.getMessage());
								} catch (Exception we) {
									AppStatus.log(Mapapalv2Activity.this,"Exception:addComent: "+ we.getMessage());
								}
							}
						}
					}
				});
				builder.setNegativeButton(l("Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelled.
								bbusy = false;
							}
						});
				builder.show();
			} catch (Exception e) {
				AppStatus.log(this,"Exception:addComment " + e.getMessage());
			}
			break;
		case R.id.image_me:
			// Anonymous users cannot change the picture. Signed out goes to login; signed in needs
			// storage permission first, and verifyStoragePermissions returns false while asking,
			// so the user taps again once it is granted.
			if(!bAnonym){
				if(s_sid.equals("") || strUser.equals("")){
					try {
						login();
					} catch (Exception e) {
						AppStatus.log(this,"Exception:image_me"+e.getMessage());
					}
				}
				else if(verifyStoragePermissions(this)){
					selectGalleryOrCam();
				}
			}
			break;
		case R.id.button_start:
			// Nothing happens until every permission hasLocationPermissions checks is granted;
			// that call itself asks for the first missing one.
			if(hasLocationPermissions()){
				try {
					Button button_start = (Button) findViewById(R.id.button_start);
			        Button btn_stop = (Button) findViewById(R.id.button_stop);
					Button btn_pause = (Button) findViewById(R.id.button_pause);
			        btn_pause.setEnabled(false);
					button_start.setEnabled(false);
					// All trip buttons are disabled while starting; startDialog's outcomes
					// re-enable them through setUI_Started or setUI_Notrip.
					btn_stop.setEnabled(false);
			    } catch (Exception e) {
			    }
	            startDialog();
				}
			break;
		case R.id.button_stop:
			try {
				Button button_start = (Button) findViewById(R.id.button_start);
		        Button btn_stop = (Button) findViewById(R.id.button_stop);
				Button btn_pause = (Button) findViewById(R.id.button_pause);
		        btn_pause.setEnabled(false);
				btn_stop.setEnabled(false);
				button_start.setEnabled(false);
				playsound(sound);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so the buttons come back only through OK or Cancel.
				builder.setCancelable(false);
				builder.setTitle(l("Stop current trip ?"));
				bDeleteTrip=false;
				LayoutInflater li = LayoutInflater.from(this);
				View dlgview2 = li.inflate(R.layout.checkbox, null);
				final CheckBox checkBox = (CheckBox) dlgview2.findViewById(R.id.checkbox);
				checkBox.setText(l("Delete the trip"));

		        
				builder.setView(dlgview2);
				// Deleting is offered only for an online trip that has recorded positions.
				if(bOnline && AppStatus.iPosCounter!=0)
					checkBox.setVisibility(View.VISIBLE);
				else
					checkBox.setVisibility(View.GONE);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						// Read later by StopTripAsyncNew on its background thread.
						if(checkBox.isChecked())
							bDeleteTrip=true;
						// The UI switches to no trip before stopDialog runs the stop task.
						setUI_Notrip();
						stopDialog();
					}
				});
				builder.setNegativeButton(l("Cancel"),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton){
								// Cancelled.
								setUI_Started();
							}
						});

				builder.show();
			} catch (Exception e) {
			}
			break;
		case R.id.button_pause:
			try {
				Button button_start = (Button) findViewById(R.id.button_start);
		        Button btn_stop = (Button) findViewById(R.id.button_stop);
				Button btn_pause = (Button) findViewById(R.id.button_pause);
		        btn_pause.setEnabled(false);
				btn_stop.setEnabled(false);
				button_start.setEnabled(false);
				playsound(sound);				
				// Resume swaps PauseService for MainService; pause swaps them back and, when
				// online, tells the server on a new thread because the call is blocking network
				// work.
				if(bPaused){
					bPaused=false;
					stopService(new Intent(this, PauseService.class));
		        	startService(new Intent(this, MainService.class));
					TextView tvRecording = (TextView) findViewById(R.id.textView_recording);
			        if(AppStatus.bGotFirstPos){
			        	tvRecording.setText(l("Recording"));
			        	tvRecording.setTextColor(Color.RED);
			        }
			        else{
			        	tvRecording.setText(l("Waiting for GPS"));
						tvRecording.setTextColor(Color.WHITE);
			        }
				}
				else{
					bPaused=true;
					stopService(new Intent(this, MainService.class));
					startService(new Intent(this,PauseService.class));
					if(bOnline)
						new Thread(new Runnable() {
				            public void run() {
				            	ServerTalk.trip_pause("https://www.trip-server.example/com/com.aspx", s_sid, strTripID);
				            	
				        	}
				        }).start();
					TextView tvRecording = (TextView) findViewById(R.id.textView_recording);
					tvRecording.setText(l("Paused"));
					tvRecording.setTextColor(Color.YELLOW);		        	
				}
				save_user();
				// Buttons come back after 1000 ms through setUI_Started, which labels pause as
				// PAUSE or RESUME from the new bPaused.
				handler.postDelayed(new Runnable() { public void run() {
					setUI_Started();
				}
				}, 1000);
			} catch (Exception e3) {
			}
			break;
		}
	}

	/**
	 * Loads the user's settings from the "fb_briretro" preferences into the static and instance
	 * fields. Any exception is logged and leaves the remaining fields unchanged.
	 */
	private void load_user() {
		try {
			SharedPreferences settings = getSharedPreferences("fb_briretro", Context.MODE_PRIVATE);
			s_sid = settings.getString("sid", "");
			s_sid_anonymous = settings.getString("sid_anonym", "");
			strUser = settings.getString("user", "");
            intSharelevel = settings.getInt("user_share", 0);	
            strEmail = settings.getString("email", "");
            intInterval = settings.getInt("user_interval", AppStatus.iIntervalDefault);
            bOnline = settings.getBoolean("user_online", true);
			// strShare is derived from the loaded level, so the two always match after loading.
			strShare = intSharelevel.toString();
			bSoundOn = settings.getBoolean("sound", false);
			bAnonym = settings.getBoolean("anonym", false);
			AppStatus.bPushOn = settings.getBoolean("pushon", false);
			
			push_regid = settings.getString("firebase_registration_id", "");
			bShowAbout = settings.getBoolean("user_show_about", true);
			strLastTrip_id = settings.getString("trip_id", "0");
			strLastTrip = settings.getString("", "");
			iLastPos_count = settings.getInt("pos_count", 0);
			intUserAccuracyLevel = settings.getInt("user_accuracy_level", 100);
			strLast_version = settings.getString("last_version", "");
			AppStatus.bBestPerformance = settings.getBoolean("user_use_gps_accuracy", true);
			AppStatus.bUseMetric = settings.getBoolean("user_use_metric", true);
			// Any stored interval that equals neither the default nor the energy-saving value
			// falls back to the default.
			if(!intInterval.equals(AppStatus.iIntervalDefault) && !intInterval.equals(AppStatus.iIntervalEnergySaving))
				intInterval=AppStatus.iIntervalDefault;
			// Overrides the stored user_online value read above, so every load that completes ends
			// online.
			bOnline = true;
		} catch (Exception e) {
			AppStatus.log(this,"Exception:load_user " + e.getMessage());
		}
	}

	/**
	 * Writes user, session, settings and the current trip id to the preferences load_user reads.
	 * The trip id written is strTripID, so a save during a trip makes the next launch offer to
	 * resume it and a save after nollaTripdata stores "0"; apply writes asynchronously.
	 */
	private void save_user() {
		try {
			SharedPreferences settings = getSharedPreferences("fb_briretro", Context.MODE_PRIVATE);
			settings.edit()
			        .putInt("user_share", intSharelevel)
			        .putString("email", strEmail)
			        .putInt("user_interval", intInterval)
					.putInt("user_accuracy_level",intUserAccuracyLevel)
					.putString("sid", s_sid)
					.putString("sid_anonym", s_sid_anonymous)
			        .putBoolean("user_online", bOnline)
					.putString("user", strUser)
			        .putString("firebase_registration_id", push_regid)
			        .putBoolean("sound", bSoundOn)
					.putBoolean("anonym", bAnonym)
			        .putString("trip_id", strTripID)
			        .putString("", strLastTrip)
					.putBoolean("user_show_about",bShowAbout)
					.putBoolean("user_use_gps_accuracy",AppStatus.bBestPerformance)
					.putBoolean("user_use_metric",AppStatus.bUseMetric)
					.putBoolean("pushon",AppStatus.bPushOn)
			        .putString("last_version", strLast_version)
					.putInt("pos_count",AppStatus.iPosCounter)
			        .apply();
			// Keeps strShare matching the saved level.
			strShare = intSharelevel.toString();
		} catch (Exception e) {
			AppStatus.log(this,"Exception:save_user " + e.getMessage());
		}
	}

	/**
	 * Starts a trip: online it checks the location mode and runs StartTripAsync, offline it starts
	 * a local CSV trip at once. Both paths act only when no trip is running, and a failure returns
	 * the UI to the no-trip state.
	 */
	private void startDialog()	{
		try {
			playsound(R.raw.click);
		} catch (Exception e) {
		}
        // Clears old trip data first, which also sets strTripID to "0", so the checks below pass
        // for a new trip.
        nollaTripdata();
        if(bOnline){
			try {
				if (strTripID.equals("0")) {
					String provider="";
					// LOCATION_MODE is 0 off, 1 sensors only, 2 battery saving or 3 high accuracy;
					// only 3 sets provider to gps, so every other mode shows the settings dialog.
					// A missing setting throws and lands in the catch below.
					Integer currentLocationMode = Integer.valueOf(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
					//returns 0, 1, 2, or 3.
					if(currentLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
						provider =  LocationManager.GPS_PROVIDER;
					if (provider.contains("gps")) { //if gps is enabled
						AppStatus.bGPSisEnabled =true;
						// The GPS flag is set before the task, so rUpdateUI shows waiting rather
						// than disabled.
						new StartTripAsync().execute();
					}
					else {
						AppStatus.bGPSisEnabled =false;
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("GPS");
						builder.setMessage(l("GPS must be activated in settings"));
						builder.setPositiveButton(l("Open Settings"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton)
									{
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										// Settings open for result with REQUEST_CODE, which
										// onActivityResult does not handle; the user presses start
										// again afterwards.
										startActivityForResult(intent, REQUEST_CODE);
										overridePendingTransition( 0, 0);
										bbusy = false;
										setUI_Notrip();
									}
								});
						builder.setNegativeButton(
								l("Cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										bbusy = false;
										setUI_Notrip();
									}
								});
						builder.show();
					}
				}
			} catch (java.lang.IllegalThreadStateException ite) {
				bbusy = false;
				setUI_Notrip();
				AppStatus.log(this, "IllegalThreadStateException:startDialog "+ite.getMessage()+"");
			} catch (Exception e) {
				bbusy = false;
				setUI_Notrip();
				AppStatus.log(this, "Exception:startDialog+startThread "+e.getMessage()+"");

			}
        }// if bOnline
        else{//Offline/no connection
			try {
				if (strTripID.equals("0")) {
					// Offline trips need external storage for the CSV file.
					if (AppStatus.canAccessExternalStorage()) {
						AppStatus.sComment = "";AppStatus.iComments=0;
				        AppStatus.dDistance=0.0;AppStatus.dLat=0.0;AppStatus.dLng=0.0;
				        // "offline" marks a local trip; StopTripAsyncNew's position flush skips
				        // it.
				        strTripID = "offline";
				        
						try {
							// Stopped first so the service starts fresh for this trip.
							stopService(new Intent(this, MainService.class));
						} catch (Exception e) {}
				        try {
				            startService(new Intent(this, MainService.class));
				        } catch (Exception e) {}
						setInfoText();
			            setUI_Started();
						
						try {
			            	// The old CSV log is removed, then a new one begun with its header
			            	// line.
			            	AppStatus.logTripDelete();
						} catch (Exception e) {
							AppStatus.log(this,"Exception:Startoffline:"+ e.getMessage());
						}						
						try {
			            	AppStatus.logTrip("Latitude,Longitude,Accuracy,Altitude,AltAccuracy,Bearing,Speed(m/s),Provider,Time_added_utc,Comment");
						} catch (Exception e) {
							 AppStatus.log(this,"Exception:offline:"+e.getMessage());
						}
						AppStatus.log(this, "### RESA STARTAD ID: "+strTripID);
					}
					else {
						new AlertDialog.Builder(this)				            
					    .setIcon(R.drawable.icon)
					    .setCancelable(false)
					    .setTitle(l("External storage not available"))					    
					    .setMessage(l("Permission is required for offline-trips"))
					        .setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									bbusy = false;
									setUI_Notrip();
								}
							})
							.show();
					}
				}
			} catch (Exception e1) {
			}
        }	            
	}

    /*stop the running trip, the saving is done by StopTripAsyncNew*/
    private void stopDialog(){
    	// Set first so rUpdateUI shows Stopping until StopTripAsyncNew's onPostExecute clears it.
    	bBusyStopping=true;
    	try{
    		try{
    			if(m_start!=null){
    				// The marker switches to the completed icon right away.
    				m_start.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_completed_trip));
    			}
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		new StopTripAsyncNew().execute();
    		// The link is still set here because the task's onPostExecute, which clears it, runs
    		// later on this thread.
    		if(AppStatus.iPosCounter>0){
    			strLastTrip=sShareLink;
    		}
    	}
    	catch(IllegalStateException st){
    		// Fallback when the task cannot run: the trip data is wiped and the UI reset here
    		// instead.
    		bbusy=false;
    		nollaTripdata();
    		strDescription="";
    		bBusyStopping=false;
    		setUI_Notrip();
    		sShareLink="";
    		AppStatus.log(this,"Exception:stopDialog:stopThread "+st.getMessage());
    		try{
    			showPDFromBackground("",false);
    		}
    		catch(Exception pe){}
    	}
    	catch(Exception tr){
    		bbusy=false;
    		nollaTripdata();
    		strDescription="";
    		bBusyStopping=false;
    		setUI_Notrip();
    		AppStatus.log(this,"Exception:stopDialog:stopThread "+tr.getMessage());
    		try{
    			showPDFromBackground("",false);
    		}
    		catch(Exception pe){}
    	}
    }

    /**
     * Sets the header, layouts, privacy label and description from the sign-in state, trip id,
     * online flag and anonymous flag. Signed out shows a login prompt and returns early; otherwise
     * each part sits in its own try so one missing view does not stop the rest.
     */
    private void setInfoText(){
    	/*set welcome message*/
        if(s_sid.equals("")||strUser.equals("")){
        	// Signed out: picture cleared, trip controls hidden, login labels shown.
        	try{
        		try{
	    			ImageView image_me = (ImageView)findViewById(R.id.image_me);
	           		image_me.setImageDrawable(null);

    			}
        		catch(Exception sf){
    				AppStatus.log(this,"Exception:setInfoText:"+sf.getMessage());
    			}
        		try {
            		setUI_Notrip();/*turn off recording impressionen*/
            	}
            	catch(Exception we){}
            	LinearLayout linearLayout_start = (LinearLayout)findViewById(R.id.LinearLayout_start);
            	linearLayout_start.setVisibility(View.INVISIBLE);

            	LinearLayout linearLayout_pause_stop = (LinearLayout)findViewById(R.id.LinearLayout_pause_stop);
            	linearLayout_pause_stop.setVisibility(View.INVISIBLE);

            	LinearLayout linearLayout_trip = (LinearLayout)findViewById(R.id.linearLayout_trip);
            	linearLayout_trip.setVisibility(View.INVISIBLE);

            	TextView text_welcome = (TextView)findViewById(R.id.text_welcome);
        		TextView text_description = (TextView)findViewById(R.id.text_description);
        		text_welcome.setText(l("Login"));
				Button button_main_login;
    			button_main_login = (Button)findViewById(R.id.button_main_login);
    			button_main_login.setText("Login");
        		text_description.setTextColor(Color.LTGRAY);
        		text_description.setText("");
            	setUI_Notrip();
        	}
        	catch(Exception we){
    			AppStatus.log(this,"Exception:setInfoText:"+we.getMessage());
    		}
        	return;
        }
        try{
        	// Start layout without a trip, pause/stop layout during one; the other is removed from
        	// the layout with GONE.
        	if(strTripID.equals("0")){
            	LinearLayout linearLayout_start = (LinearLayout)findViewById(R.id.LinearLayout_start);
            	linearLayout_start.setVisibility(View.VISIBLE);
            	LinearLayout linearLayout_pause_stop = (LinearLayout)findViewById(R.id.LinearLayout_pause_stop);
            	linearLayout_pause_stop.setVisibility(View.GONE);

        	}
        	else
        	{
            	LinearLayout linearLayout_pause_stop = (LinearLayout)findViewById(R.id.LinearLayout_pause_stop);
            	linearLayout_pause_stop.setVisibility(View.VISIBLE);
            	LinearLayout linearLayout_start = (LinearLayout)findViewById(R.id.LinearLayout_start);
            	linearLayout_start.setVisibility(View.GONE);
        	}
        	TextView text_welcome = (TextView)findViewById(R.id.text_welcome);
        	Button button_main_login = (Button)findViewById(R.id.button_main_login);
        	// Anonymous users see a mode label and a Login button, signed-in users their name and
        	// Logout.
        	if(bAnonym)
        	{
            	text_welcome.setText(l("Anonymous mode"));
            	button_main_login.setText("Login");
        	}
        	else{
            	text_welcome.setText(strUser);
            	button_main_login.setText("Logout");
        	}
        	LinearLayout l_trip = (LinearLayout)findViewById(R.id.linearLayout_trip);
        	l_trip.setVisibility(View.VISIBLE);
        }
        catch(Exception we){
    		AppStatus.log(this,"Exception:setInfoText:"+we.getMessage());
    	}
        try{
            TextView textviewOffline = (TextView)findViewById(R.id.textview_offline);
            textviewOffline.setText("");
            /*privacylevel*/
            LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
    	       	// Online shows the privacy level in the same colours as rUpdateUI, though level 3
    	       	// reads Anyone can see here; offline shows the beta offline note and hides the
    	       	// privacy row.
    	       	if(bOnline)
            	{
    	       		textviewOffline.setVisibility(View.VISIBLE);
               		TextView text_privacy_level = (TextView)findViewById(R.id.textView_privacy_level);
               		layout_privacy_level.setVisibility(View.VISIBLE);
               		switch(intSharelevel){
	               		case 0:
	               			text_privacy_level.setText("Private");
	               			text_privacy_level.setTextColor(Color.parseColor("#008000"));
	               		break;
	               		case 2:
	               			text_privacy_level.setText("Briretro-friends");
	               			text_privacy_level.setTextColor(Color.parseColor("#FFA500"));/*orange*/
	               		break;
	               		case 3:
	               			text_privacy_level.setText("Anyone can see");
	               			text_privacy_level.setTextColor(Color.parseColor("#DC381F"));/*rod*/
	               		break;
               		}
            	}
    	       	else
            	{
    	       		textviewOffline.setVisibility(View.VISIBLE);

    	       		textviewOffline.setText(l("Offline")+"(beta)");/*OBS ingen service*/
    	       		layout_privacy_level.setVisibility(View.INVISIBLE);
            	}
        }
        catch(Exception we){
    		AppStatus.log(this,"Exception:setInfoText:"+we.getMessage());
    	}
        // Anonymous hides the privacy row whatever was set above; this part sits outside any try,
        // so a missing view throws to the caller.
        if(bAnonym){
        	LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
        	layout_privacy_level.setVisibility(View.INVISIBLE);
        }
        else{
        	LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
        	layout_privacy_level.setVisibility(View.VISIBLE);
        }
    	try{
    		// Button state follows the trip id, and the description shows in quotes or as a
    		// prompt; the two prompts differ by a trailing space.
    		if(strTripID.equals("0")){
    			setUI_Notrip();
    			TextView text_description = (TextView)findViewById(R.id.text_description);
    		    if(strDescription.equals("")){
    		       	 text_description.setText("Describe this trip");
    		    }
    		    else{
    		       	 text_description.setText("\""+strDescription+"\" ");
    		    }

    		}
    	   else/*KÖR MAN*/
 		   {
    		  setUI_Started();/*alla knappar mm fär i kommande läge, visa dock ej recording förrän vi fatt första posen*/
    		  TextView text_description = (TextView)findViewById(R.id.text_description);
    	      if(strDescription.equals("")){
    	       		 text_description.setText("Describe this trip ");
    	        }
    	        else{
    	       		 text_description.setText("\""+strDescription+"\" ");
    	        }
 		   }
    	}
    	catch (Exception be){
    		AppStatus.log(this,"Exception:setInfoText:strTrip_id "+be.getMessage());
    	}
    }/*slutat setinfotext*/

    /********Catch the add description button**********/
           private void addDescription(){
        	   // Opens the Description screen; this method reads nothing back.
        	   try{
        		   Intent startDesk = new Intent(Mapapalv2Activity.this,Description.class);
        		   startActivity(startDesk);
        		   overridePendingTransition(0, 0);
        	   }
        	   catch(Exception ss){
        		   AppStatus.log(this,"Exception:addDescription "+ss.getMessage());
        	   }
           }

    /**
     * Called once the fragment's map exists. Without fine or coarse location permission it returns
     * after setting the map type, so no camera setup or click listener is installed.
     */
    @Override
	public void onMapReady(GoogleMap mapa) {
		this.googleMap = mapa;
		 final CameraPosition position;
		 googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		 /*finns det permissions*/
		 if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			 return;
		 }
		 // Fills the AppStatus map flags from the save_mapsettings preferences before they are
		 // read below.
		 load_map_settings();
		 try{
			 // Tilt is four times the zoom, e.g. zoom 15 gives 60 degrees; without tilt it is 0.
			 // Zoom and bearing come from AppStatus.
			 if(AppStatus.bMapTilt==true){
				 position = new CameraPosition.Builder()
					    .zoom(AppStatus.fZoom)  // set the camera zoom level
					    .bearing(AppStatus.fBea) // set the camera bearing
					    .tilt(AppStatus.fZoom*4)  // tilt grows with the zoom level
					    .build();

				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
			 }
			 else{
				 position = new CameraPosition.Builder()
				 		.zoom(AppStatus.fZoom)  // set the camera zoom level
				 		.bearing(AppStatus.fBea) // set the camera bearing
				 		.tilt(0)  // no tilt
				 		.build();
				 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
			 }
		 }
		 catch (Exception ezx){
			 ezx.printStackTrace();
		 }
		 FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		 /*check the permissions again*/
		 if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Mapapalv2Activity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			 return;
		 }
		 // The last known location recentres the camera at zoom 14 once it arrives, after the
		 // animation above; a null location leaves the camera as it is.
		 fusedLocationProviderClient.getLastLocation().addOnSuccessListener(Mapapalv2Activity.this, new OnSuccessListener<Location>(){
			 @Override
			 public void onSuccess(Location location) {
				 if(location != null){
					 double currentLatitude = location.getLatitude();
					 double currentLongitude = location.getLongitude();
					 LatLng center = new LatLng(currentLatitude, currentLongitude);
					 Log.d("FACEBOOK CONNECT","MyLastLocation coordinat :"+center);
					 googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
				 }
			 }
		});
		 // Any tap on the map opens the full map screen with the same extras as the map button.
		 googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				try {
					Intent startBriretro = new Intent(Mapapalv2Activity.this, ShowMap_apiv2.class);
					startBriretro.putExtra("description", strDescription);
					startBriretro.putExtra("tripid",strTripID);
					startBriretro.putExtra("username",strUser);
					startActivity(startBriretro);
					overridePendingTransition(0, 0);
					}
				catch(Exception e){
					messageBox(Mapapalv2Activity.this, "error", ""+e.getMessage(), "ok");
				}
				}
		 });
	}
    /**
     * Deletes the app's cache directory and everything in it, the directory included.
     */
    public void trimCache(Context context) {
        try {
           File dir = context.getCacheDir();
           if (dir != null && dir.isDirectory()) {
              deleteDir(dir);
           }
        } catch (Exception e) {
        	AppStatus.log(this,"Exception:trimCache "+e.getMessage());
        }
     }

     /**
      * Deletes depth first: every child is deleted before its directory, and the first child that
      * fails stops the walk with false. A plain file skips the loop and is deleted directly.
      */
     public boolean deleteDir(File dir) {
    	 try{
	        if (dir != null && dir.isDirectory()) {
	           String[] children = dir.list();
	           for (int i = 0; i < children.length; i++) {
	              boolean success = deleteDir(new File(dir, children[i]));
	              if (!success) {
	                 return false;
	              }
	           }
	        }
    	 }
    	 catch(Exception e){
    		 AppStatus.log(this,"Exception:deleteDir "+e.getMessage());

    	 }
        return dir.delete();
     }

	private void setUI_Started(){
			 // Buttons for a running trip: start off, pause and stop on, pause labelled RESUME
			 // while paused.
			 try {
				 Button button_start, button_stop,button_pause;
				 button_stop = (Button)findViewById(R.id.button_stop);
		         button_start=(Button)findViewById(R.id.button_start);
		         button_pause=(Button)findViewById(R.id.button_pause);
		         button_pause.setEnabled(true);
		         button_start.setEnabled(false);
		         button_stop.setEnabled(true);
		         LinearLayout lstart = (LinearLayout)findViewById(R.id.LinearLayout_start);
		         lstart.setEnabled(false);
		         LinearLayout lstop = (LinearLayout)findViewById(R.id.LinearLayout_pause_stop);
		         lstop.setEnabled(true);
		         if(bPaused){
		        	 button_pause.setText("RESUME");
		         }
		         else
		         {
		        	 button_pause.setText("PAUSE");
		         }
		         Button last_map_view=(Button)findViewById(R.id.button_view_last);
		         // The view-last button is hidden while a trip runs.
		         last_map_view. setVisibility(View.INVISIBLE);
			 }
			 catch (Exception k){}
			 /*Showbutton*/
			 try {
				 // The map button appears only once a fix exists; rUpdateUI shows it too.
				 if(AppStatus.bGotFirstPos){
						ImageButton button_tomap = (ImageButton)findViewById(R.id.button_to_map);
						button_tomap.setVisibility(View.VISIBLE);
				 }
			 }
			 catch (Exception k){}

			 try {/*show the small positioncounter*/
		         TextView textPos = (TextView)findViewById(R.id.textView_positions);
		         textPos.setVisibility(View.VISIBLE);

			 }
			 catch (Exception tt){}
			 /*hide the startuserinfo when we are recording*/
			 try {
				// Start hint hidden and its tilt animation removed; the recording panel shown.
				TextView text = (TextView)findViewById(R.id.textView_startuser_info);
				text.setAnimation(null);
				text.setVisibility(View.GONE);/*"press start"*/
				RelativeLayout relative_recording = (RelativeLayout)findViewById(R.id.relative_recording);
				relative_recording.setVisibility(View.VISIBLE);
			 }
	         catch (Exception ze){}

	        try {
	        	LinearLayout lay3 = (LinearLayout)findViewById(R.id.lay3_shareall);
	        	TextView textView_sharelink = (TextView)findViewById(R.id.textView_sharelink);
	        	// Online shows the share controls, the link only after a fix, and the privacy row
	        	// unless anonymous; offline hides all three.
	        	if(bOnline==true)
				{
				    	lay3.setVisibility(View.VISIBLE);
							if(AppStatus.bGotFirstPos){
								textView_sharelink.setVisibility(View.VISIBLE);
								// Copy kept for the view-last button after the stop.
								sShareLink_last_trip=sShareLink;
							}
							else{
								textView_sharelink.setAnimation(null);
								textView_sharelink.setVisibility(View.INVISIBLE);
							}
							if(bAnonym){
								LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
								layout_privacy_level.setVisibility(View.INVISIBLE);
							}
							else{
								LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
								layout_privacy_level.setVisibility(View.VISIBLE);
							}
				}
				else
				{
			    	lay3.setVisibility(View.INVISIBLE);
					textView_sharelink.setAnimation(null);
					textView_sharelink.setVisibility(View.INVISIBLE);
					LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
					layout_privacy_level.setVisibility(View.INVISIBLE);
				}

	        }
	        catch (Exception vf){
	        }

			 try {
				 // After a fix the status panel shows at alpha 128 of 255, about half transparent,
				 // and the label reads Paused or Recording; before a fix the panel is gone and the
				 // label reads Waiting for GPS.
				 if((AppStatus.bGotFirstPos)){
					 try {
						 LinearLayout layout_status = (LinearLayout)findViewById(R.id.layout_status);
						 layout_status.setVisibility(View.VISIBLE);
						 layout_status.getBackground().setAlpha(128);/*halv draktig*/
					 }catch (Exception e){}
							TextView text_status = (TextView)findViewById(R.id.textView_recording);
							if(bPaused){
								text_status.setText(l("Paused"));
								text_status.setTextColor(Color.YELLOW);
							}
							else{
								text_status.setText(l("Recording"));
			 					text_status.setTextColor(Color.RED);
							}
			}
			else{
				 try {
					 LinearLayout layout_status = (LinearLayout)findViewById(R.id.layout_status);
					 layout_status.setVisibility(View.GONE);
					 layout_status.getBackground().setAlpha(128);/*halv draktig*/
				 }catch (Exception e){}
				 TextView text_status = (TextView)findViewById(R.id.textView_recording);
				 text_status.setText(l("Waiting for GPS"));
				 text_status.setTextColor(Color.WHITE);
		}
		}
		catch(Exception be){}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){
			super.onWindowFocusChanged(hasFocus);
	}

	private void setUI_Notrip(){
			// Buttons for no trip: start on, pause and stop off, comment row hidden, view-last
			// shown only when a last link exists.
			try {
				Button button_stop = (Button)findViewById(R.id.button_stop);
				Button button_start=(Button)findViewById(R.id.button_start);
				Button button_pause=(Button)findViewById(R.id.button_pause);
				button_pause.setEnabled(false);
				button_start.setEnabled(true);
				button_stop.setEnabled(false);
				LinearLayout lstart = (LinearLayout)findViewById(R.id.LinearLayout_start);
				lstart.setEnabled(true);
				LinearLayout lstop = (LinearLayout)findViewById(R.id.LinearLayout_pause_stop);
				lstop.setEnabled(false);
				LinearLayout lComment = (LinearLayout)findViewById(R.id.layout_comment);
				lComment.setVisibility(View.INVISIBLE);
				Button last_map_view=(Button)findViewById(R.id.button_view_last);
				if(sShareLink_last_trip.equals("")){
					last_map_view. setVisibility(View.INVISIBLE);
				}
				else{
					last_map_view. setVisibility(View.VISIBLE);
				}
			}
			catch (Exception k){}

			try {
				RelativeLayout relative_recording = (RelativeLayout)findViewById(R.id.relative_recording);
				relative_recording.setVisibility(View.INVISIBLE);/*vi kör ju ej*/
				TextView text = (TextView)findViewById(R.id.textView_startuser_info);
				text.setVisibility(View.VISIBLE);/*"press start"*/
				// The hint tells online users to share the link and offline users that a CSV file
				// is written; the privacy row is hidden offline and for anonymous users.
				if(bOnline){
					text.setText("Press start and wait for the GPS to lock.\n\nShare your location by sending the URL.");
					if(bAnonym){
						LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
						layout_privacy_level.setVisibility(View.INVISIBLE);
					}
					else
					{
						LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
						layout_privacy_level.setVisibility(View.VISIBLE);

					}

				}
				else
				{
					text.setText("Press start and wait for the GPS to lock.\n\nYour trip will be saved as a csv-file.");
					LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
					layout_privacy_level.setVisibility(View.INVISIBLE);

				}
				// From and to angles are both 8 degrees about pivot (20, 0) pixels, with zero
				// duration and fill after, so the hint simply stays tilted by 8 degrees.
				RotateAnimation anim = new RotateAnimation(
				   8.0F, 8.0F,
				   20.0f, 0.0f);

				anim.setRepeatMode(0);
				anim.setDuration(0);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				anim.setRepeatCount(0);
				text.startAnimation(anim);
			}
			catch(Exception e){}
			// PauseService is stopped, so a paused trip's service does not stay up in the no-trip
			// state.
			try{
                stopService(new Intent(this, PauseService.class));       //Stoppa utÖkatlÄge
			}
			catch (Exception e){}
		try {
				RotateAnimation anim = new RotateAnimation(
				   0, 0,
				   0,0);
				anim.setRepeatMode(0);
				anim.setDuration(0);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				anim.setRepeatCount(0);
				// Status panel and share link hidden.
				LinearLayout layout_status = (LinearLayout)findViewById(R.id.layout_status);
				layout_status.setVisibility(View.INVISIBLE);

				TextView textView_sharelink = (TextView)findViewById(R.id.textView_sharelink);
				textView_sharelink.setVisibility(View.INVISIBLE);
				/*stäng av info när vi ej kör*/
			}
			catch(Exception e){}

			try {/*stäng av small info when we don't drive*/
		         TextView textPos = (TextView)findViewById(R.id.textView_positions);
		         textPos.setVisibility(View.INVISIBLE);
			}
			catch (Exception tt){}
		}
	/**
	 * Sends the localized heading and the current share link as plain text through the system
	 * chooser.
	 */
	private void shareTrip(){
		try{
		Intent sendhem = new Intent(Intent.ACTION_SEND);
		sendhem.putExtra(Intent.EXTRA_TEXT,l("View my trip") +" \n"+ sShareLink);
		sendhem.setType("text/plain");
		startActivity(Intent.createChooser(sendhem, l("Choose Client")));
		overridePendingTransition(0, 0);
		}
		catch(Exception es){
			AppStatus.log(this,"Exception:shareTrip"+es.getMessage());
		}
	}
    /**
     * REQUEST_IMAGE_CAPTURE is the request code the camera result comes back with. Nothing starts
     * if no app can take a picture.
     */
    private void dispatchTakePictureIntent() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	if (intent.resolveActivity(getPackageManager()) != null) {
    	startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    	}
    }
    /**
     * CAPTURE_IMAGE_ACTIVITY identifies the gallery pick in the activity result.
     */
    public void selectGalleryOrCam()
    {
		// Only the gallery pick is offered, wrapped in a chooser titled Select; the result comes
		// back with CAPTURE_IMAGE_ACTIVITY.
		Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select");
		 startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY);
    }
	   /**
	    * Builds a chooser around the gallery pick. The list starts with one entry, which becomes
	    * the chooser's target, so the list is empty afterwards and no initial intents are added.
	    */
	   private Intent getPickIntent(Uri imageUri) {
		    final List<Intent> cameraIntents = new ArrayList<Intent>();
		    final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    cameraIntents.add(galleryIntent);
		    if (cameraIntents.isEmpty()) {
		        return null;
		    } else {
		        final Intent chooserIntent = Intent.createChooser(
		                cameraIntents.remove(0), null);
		        if (!cameraIntents.isEmpty()) {
		            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
		                    cameraIntents.toArray(new Parcelable[] {}));
		        }
		        return chooserIntent;
		    }
		}
		/**
		 * Adds one explicit capture intent per camera activity found, each writing to imageUri
		 * with read and write URI grants and return-data set.
		 */
		private void setCameraIntents(final List<Intent> cameraIntents,
		        Uri imageUri) {
		    final Intent captureIntent = new Intent(
		            MediaStore.ACTION_IMAGE_CAPTURE);
		    final PackageManager packageManager = getPackageManager();
		    final List<ResolveInfo> listCam = packageManager
		            .queryIntentActivities(captureIntent, 0);
		    for (ResolveInfo res : listCam) {
		        final String packageName = res.activityInfo.packageName;
		        final Intent intent = new Intent(captureIntent);
		        intent.setComponent(new ComponentName(res.activityInfo.packageName,
		                res.activityInfo.name));
		        intent.setPackage(packageName);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        intent.putExtra("return-data", true);
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		        cameraIntents.add(intent);
		    }
		}
		/*translate a text to the user's language*/
		private String l(String localizeText){
		// null becomes "-"; if translation throws, the input is returned unchanged.
		try{
		if (localizeText==null) localizeText="-";
		else
				localizeText=AppStatus.l_language(this.getApplicationContext(), localizeText);
			}
		catch (Exception es){

		}
		return localizeText;
		}
		/**
		 * Uploads one batch of positions, given in sPositions, for the current session and trip. The
		 * call is timed for the log. AppStatus.gPositions is cleared before the upload, whatever
		 * the result.
		 */
		private void sendit(String sPositions)
		{
			try{
				AppStatus.gPositions="";
				long lPostart=System.currentTimeMillis();
				// Blocking network call, so sendit must run off the main thread, as in
				// StopTripAsyncNew's background step; its toast is posted to the UI thread.
				boolean bAdded=ServerTalk.add_positions( "https://www.trip-server.example/com/com.aspx", s_sid,strTripID,sPositions );
				AppStatus.log(this,"**"+"Mapapalv2Activity:sendit:addpositions "+(System.currentTimeMillis()-lPostart)+" millisek");
				if (bAdded){
					AppStatus.log(this,"Mapapalv2Activity:sendit Addpositions OK");
				}
				else
				{
					showToastFromBackground("Check your internetconnection");
					AppStatus.log(this,"Mapapalv2Activity:sendit Addpositions FALSE");
				}
			}
			catch(Exception rAddpos){
				AppStatus.log(this,"Exception:"+"Mapapalv2Activity:sendit:rAddpos "+rAddpos.getMessage());
			}
		}/*sendit*/
		/**
		 * Posts the toast to the UI thread, so any thread may call it; every message uses a long
		 * toast.
		 */
		public void showToastFromBackground(final String message) {
		   try{
			   runOnUiThread(new Runnable() {
		        public void run() {
		            Toast toast = Toast.makeText(Mapapalv2Activity.this, message, Toast.LENGTH_LONG);
		            toast.show();
		        }
		  });
		   }
		   catch(Exception se){
			   AppStatus.log(this,"showToastFromBackground "+se.getMessage());
		   }
		}
		/**
		 * Shows or dismisses the shared spinner pd on the UI thread. true creates a new cancelable
		 * dialog, with a message only if one is given; false dismisses whatever pd holds then, and
		 * an exception there is logged.
		 */
		public void showPDFromBackground(final String message, final boolean b_on) {
		   try{
			   runOnUiThread(new Runnable() {
		        public void run() {
		        	if ( b_on)
		        	{
		        		try{
		        			pd = new ProgressDialog(Mapapalv2Activity.this);
		        			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        			if (!message.equals("")) pd.setMessage(message);
		        			pd.setCancelable(true);
		        			pd.show();
		        		}
		        		catch (Exception ed)
		        		{
		 		    	   AppStatus.log(Mapapalv2Activity.this,"showPdfrom... "+ed.getMessage());
		 	        	}
		        	}
		        	else /* vi skall stänga*/
		        	{
		        		try{
		        			pd.dismiss();
		        		}
		        		catch(Exception ed1){
		        			 AppStatus.log(Mapapalv2Activity.this,"showPdfrom... "+ed1.getMessage());
		        		}
		        	}
		        }
		  });
		   }
		   catch(Exception se){
			   AppStatus.log(this,"showPDFromBackground "+se.getMessage());
		   }
		}

/**
 * Clears the stored user, session, sharing and push state, saves it, finishes this screen and
 * opens LaunchScreen. Unlike logout it does not unregister the push token on the server or delete
 * the picture.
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
     * Shows the full-screen about dialog with the version and a link to the website. bShowAbout is
     * set false and saved before building it, so it appears on its own only once; if building
     * fails the process exits through System.exit(0).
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
            // Width and height set to MATCH_PARENT so the dialog fills the screen.
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogAbout.getWindow().setAttributes(layoutParams);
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


            // Tapping the link text opens the website in a browser; failures are logged.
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
            System.exit(0);
        }
    }

    /**
     * Builds the full-screen settings dialog. Trips, privacy, logout, friends, picture and website
     * rows need online and signed in, the last-trip row needs online and anonymous, and other rows
     * are hidden with GONE; provider, sound, units, about and close are always wired. Changes are
     * saved at once with save_user.
     */
    private void menu_dialog(){

        try {
        bShowAbout =false;

        save_user();

            final Dialog dialogMenu  = new Dialog(this,android.R.style.Theme_Light_NoTitleBar);
            dialogMenu.getWindow();
            dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogMenu.setContentView(R.layout.new_menu);
            WindowManager.LayoutParams layoutParams = dialogMenu.getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.windowAnimations = R.layout.anim_frombottom;


            dialogMenu.getWindow().setAttributes(layoutParams);
            dialogMenu.setCancelable(true);

        RelativeLayout rl_performance = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_gps_performance);
        final TextView tv_gpsperformance = (TextView) dialogMenu.findViewById(R.id.textview_settings_gpsperformance);

        // The label shows the current provider choice.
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

                        // The selected index is 1 XOR the performance flag: best performance true
                        // gives 0, false gives 1.
                        builder.setSingleChoiceItems(options, 1 ^ (AppStatus.bBestPerformance == true ? 1 : 0), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                switch (item) {

                                    case 0:

                                        // GPS only uses the default interval, the other choice the
                                        // energy-saving one.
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
                                    // During a trip a running MainService is stopped and started
                                    // again; outside a trip nothing is restarted.
                                    if (!strTripID.equals("0") && findService("com.briretro.briretro_free.MainService")) {

                                        Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
                                        stopService(intent);
                                        startService(intent);

                                    }
                                } catch (Exception e) {

                                    AppStatus.log(Mapapalv2Activity.this, "Exception:setInterval:startstop_service " + e.getMessage());

                                }

                                dialog.dismiss();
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

        // Sound toggles on each tap and is saved at once; playsound checks bSoundOn.
        tv_soundeffects.setText(l("Off"));
        if (bSoundOn) {
            tv_soundeffects.setText(l("On"));
        }

        rl_soundeffects.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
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

        if (bOnline && !bAnonym) {

        rl_mytrips.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

                    // Opens the user's trips page with the user name URL-encoded and the session
                    // id as query parameters.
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

        // The privacy row is hidden for anonymous or offline use.
        if (bAnonym || !bOnline) {  rl_visibility.setVisibility(View.GONE); }
        else {

        final CheckBox cb_friends =  (CheckBox) dialogMenu.findViewById(R.id.cbx_friends);
        final CheckBox cb_all =  (CheckBox) dialogMenu.findViewById(R.id.cbx_all);

        // Checkboxes mirror the level: 0 none checked, 2 friends checked, 3 all checked with
        // friends disabled.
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


        // The friends box toggles between 0 and 2 only. During a trip the server is updated and
        // the menu closes, to be reopened by the update's handler; without a trip the level is
        // saved and rUpdateUI relabels the main screen.
        cb_friends.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                CheckBox cb_friends =  (CheckBox) dialogMenu.findViewById(R.id.cbx_friends);
                CheckBox cb_all =  (CheckBox) dialogMenu.findViewById(R.id.cbx_all);

                try {
                    // Kept for rollback if the server rejects the change.
                    intOldShare = intSharelevel;

                    if (cb_friends.isChecked()) {

                        intSharelevel =2;

                    } else {

                        intSharelevel =0;

                    }

                    try {

                        strShare =intSharelevel.toString();

                    } catch (Exception e) {}

                    if (!strTripID.equals("0")) {

                        new UpdateTripThread_from_menu().start();

                        dialogMenu.dismiss();

                    } else {

                        // store anyway in case user starts trip later
                        save_user();
                        bHasNewPrivacy = true;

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



        // Same index-to-level mapping as the main screen's privacy dialog: 0 → 0, 1 → 2, 2 → 3.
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

                                  // Captured after the switch, so the no-trip labels below use the
                                  // new level.
                                  Integer intNewShare =intSharelevel;

                                // update the running trip, if any
                                if (!strTripID.equals("0")) {

                                    // During a trip the server decides; UpdateTripThread_from_menu
                                    // restores the old level on failure and reopens the menu.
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

                                    strShare = intNewShare.toString();

                                    // No trip: saved locally and the main screen refreshed.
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


    // The last-trip row is only for online anonymous use; it opens strLastTrip or says no trip was
    // found.
    RelativeLayout rl_lasttrip =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_lasttrip);
    if (bOnline && bAnonym) {

        rl_lasttrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {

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

    // The logout row asks to remove the user from the server, and only without a running trip.
    RelativeLayout rl_logout =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_logout);
    if (bOnline && !bAnonym) {

        rl_logout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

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

    // The friends row opens the friends list, or login if the session is gone.
    RelativeLayout rl_friends =  (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_friends);
    if (bOnline && !bAnonym) {


        rl_friends.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                try {
                    dialogMenu.dismiss();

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

    // The picture row follows the same checks as tapping the picture, plus no running trip.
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

    // rl_performance is reused for the units row; the listener set earlier stays on the provider
    // row.
    rl_performance = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_unit);
    final TextView tv_unit = (TextView) dialogMenu.findViewById(R.id.textview_settings_unit);

    tv_unit.setText(l("Metric"));
    if (!AppStatus.bUseMetric) {
        tv_unit.setText(l("U.S. Standard "));
    }

    // Units toggle between metric and U.S. standard and are saved at once.
    rl_performance.setOnClickListener(new View.OnClickListener() {

        public void onClick(View arg0) {

            try {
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

    // The status row only shows online or offline and sets the main screen's privacy row; it has
    // no click listener.
    RelativeLayout rl_status = (RelativeLayout) dialogMenu.findViewById(R.id.layout_settings_offlinemode);
    final TextView tv_status = (TextView) dialogMenu.findViewById(R.id.textview_settings_offline);

    if (bOnline) {
        tv_status.setText(l("Online"));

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

    // Website row for online signed-in users; the inner bOnline check repeats the row's condition.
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

            // Shown after every row is wired.
            dialogMenu.show();

    } catch (Exception ex) {
        AppStatus.log(this, "Exception:menu_dialog " + ex.getMessage());
         }

    }

    /**
     * Signs out only when no trip runs: clears credentials and sharing, saves, wipes trip data,
     * restores the default picture, deletes the stored picture, unregisters push if a token exists
     * and opens LaunchScreen without history. During a trip it only shows a toast.
     */
    private void logout() {
        if (strTripID.equals("0")) {
            strUser = "";
            strPW = "";
            s_sid = "";

            bAnonym = false;                            // logged out

            intSharelevel = 0;                          // logged out
            intInterval = AppStatus.iIntervalDefault;
            strLastTrip = "";                           // logged out

            AppStatus.bPushOn = false;                  // pushing off

            // Saved while push_regid still holds the token; the unregister task clears and saves
            // it afterwards.
            save_user();

            nollaTripdata();                            // logged out

            strDescription = "";
            strShare = "0";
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

            if (!push_regid.equals("")) {
                // unregistrerar pushid
                unRegisterToBriretroServerInBackground();
            }

            finish();
            Intent intent = new Intent(this, LaunchScreen.class);
            // NO_HISTORY keeps LaunchScreen out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }else {
            showToastFromBackground(l("Stop trip first"));
        }
    }

    /**
     * Without a trip it clears the cache, resets the trip state, stops MainService and finishes.
     * With a trip it only shows a toast and moves the task to the back, so recording continues.
     */
    private void exitApp() {
        try {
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

    /**
     * Returns true only when notifications (Android 13 and later), fine location and background
     * location are all granted. Otherwise it starts one request or explanation for the first
     * missing one and returns false, so the user presses start again after answering.
     */
    private boolean hasLocationPermissions() {
        // Notifications first (Android 13+), then fine location, then background location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    getApplicationContext(),
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false before the first ask, so the
                // permission is requested directly; after a denial it is true and the app settings
                // are offered instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    // Every permission here uses REQUEST_CODE_PERMISSIONS, so a result handler
                    // cannot tell the requests apart by code.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_CODE_PERMISSIONS);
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
                    // With the rationale flag an explanation leads to a new request on ACCEPT;
                    // without it the user is sent to app settings.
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
                                        requestPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, REQUEST_CODE_PERMISSIONS);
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
                // Any failure here is rethrown unchecked, so it ends the click handling with an
                // exception.
                throw new RuntimeException(e);
            }
        } else {
            // REQUEST ACCESS_FINE_LOCATION PERMISSION
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Fine location without the rationale flag: ACCEPT both requests the permission
                // and opens a second dialog offering location settings; with the flag only that
                // settings dialog is shown.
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
                                ActivityCompat.requestPermissions(Mapapalv2Activity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_PERMISSIONS);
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

    /**
     * Returns true when the app is already exempt from battery optimization. Otherwise it shows an
     * explanation whose ACCEPT opens the system exemption request for this package, and returns
     * false at once.
     */
    private boolean ignoreBatteryOptimization() {
        // Checks is your app already ignoring battery optimization
        final String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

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
                            // NEW_TASK because the intent is started from the application context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + packageName));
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
     * Scans up to 999 running services for an exact class-name match; any exception, security ones
     * included, gives false. On newer Android versions getRunningServices reports only the
     * caller's own services, which covers the services checked here.
     */
    private Boolean findService(String serviceName) {
        Boolean returnvalue = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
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

    /**
     * Unregisters the battery receiver; services are stopped only when no trip is running, so a
     * trip keeps recording after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        try {
            if (strTripID.equals("0")) {
                // Each service is stopped only if findService sees it running.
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

    /**
     * Stores the trip fields so a recreated activity can put them back; most are static and
     * survive within the process anyway, so the bundle matters after the process is killed.
     * onRestoreInstanceState reads back every key except strServer.
     */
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
            outState.putLong("lStarttime", lStartTime);
            outState.putString("sShareLink", sShareLink);
            outState.putBoolean("bPaused", bPaused);
            outState.putBoolean("bStarted", bStarted);
            outState.putString("sTime",sTime);
        } catch (Exception e) {
            AppStatus.log(this,"Exception:onSaveInstanceState " + e.getMessage());
        }
    }

    /**
     * Runs after onStart, so after onCreate's saved-state branch has reset the trip with
     * nollaTripdata; it puts the saved trip values back and redraws. A missing key gives null
     * strings, which make later equals checks throw into their catches.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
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
            // setInfoText first, then the button state matching the restored trip id.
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

    /**
     * Offers Standard or Energysaving GPS use; the selection starts at 1 only when the
     * energy-saving interval is active. A change restarts a running MainService during a trip and
     * refreshes the info text.
     */
    private void setinterval() {
        String[] intervaltypes;
        int nCheckedItem;
        intervaltypes = new String[] {l("Standard"), l("Energysaving")};

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(l("Select GPS usage"));

            // Checked item follows the current interval
            nCheckedItem = intInterval.equals(AppStatus.iIntervalEnergySaving) ? 1 : 0;
            // Item 0 sets the default interval with best performance, item 1 the energy-saving
            // interval without it.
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

    /**
     * Custom-layout message dialog, gated by bAlertDialogVisas like showAlert; a call while
     * another gated dialog is open is ignored.
     */
    private void messagebox(String sTitle, String sContent, String sButton, boolean bCancelable) {
        // Only one message box at a time
        if (!bAlertDialogVisas) {
            bAlertDialogVisas = true;
            try {
                final Dialog messagedialog = new Dialog(this);
                messagedialog.setContentView(R.layout.message_box);
                // Transparent window background so only the layout's own shape shows.
                messagedialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));   // behövs

                messagedialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bAlertDialogVisas = false;
                        messagedialog.dismiss();
                    }
                });

                // bCancelable decides whether back or an outside tap closes the box; the cancel
                // listener then clears the gate.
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
                        // The close button clears the gate as well.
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
     * Two-pass decode: the first pass reads only the bounds, the second decodes at the sample size
     * from calculateInSampleSize. A missing file gives null.
     */
    public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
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
     * Returns 1 unless the image exceeds the requested size, else the smaller of the rounded
     * height and width ratios. E.g. 4000×3000 for 320×320: 3000/320 = 9.375 rounds to 9, 4000/320
     * = 12.5 rounds to 13, so 9 is used.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images within both limits keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            try {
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

    /**
     * Returns true only when image-reading permission is granted: READ_MEDIA_IMAGES on Android 13
     * and later, READ_EXTERNAL_STORAGE before. Otherwise it asks directly or offers app settings
     * and returns false; any exception is rethrown unchecked.
     */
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
                                REQUEST_CODE_PERMISSIONS);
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
                                REQUEST_CODE_PERMISSIONS);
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

    /**
     * ACCEPT opens this app's details page in system settings; DENY only closes the dialog.
     */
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

    /**
     * Same dialog as above, but ACCEPT opens the location settings screen.
     */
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
                        // The general location settings screen takes no package data.
                        Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivity(intent2);

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Plain alert with one button that only closes it. The "" + prefix turns a null argument into
     * the text null instead of throwing.
     */
    private void messageBox(Context p, String sTitle, String sContent, String sOK) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(p);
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
     * Posts the file as one multipart/form-data part with boundary ***** to the server's
     * user_image function for the session, and returns the HTTP reason phrase from
     * getResponseMessage, or the exception message on failure. The caller compares it with ok
     * ignoring case, so a 200 reply with the phrase OK counts as success.
     */
    public String upload_image(String sServer, String sid, String sFilepath)
    {
        String sResponse;
        String upLoadServerUri = sServer + "?f=user_image&sid=" + sid;
        HttpURLConnection connection;
        DataOutputStream dataOutputStream;

        int bytesRead;
        int bytesAvailable;
        int bufferSize;
        // Chunk size is at most 1024 × 1024 = 1,048,576 bytes per read.
        int maxBufferSize = 1024 * 1024;

        File sourceFile = new File(sFilepath);

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        AppStatus.log(this,"##### upload_image:before filestream");
        try
        {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            // The address goes through ServerTalk.url before connecting.
            URL url = new URL(ServerTalk.url(upLoadServerUri));

            // Open a HTTP  connection to  the URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);     // Allow Inputs
            connection.setDoOutput(true);    // Allow Outputs
            connection.setUseCaches(false);  // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            dataOutputStream = new DataOutputStream( connection.getOutputStream());

            dataOutputStream.writeBytes("--*****\r\n");
            dataOutputStream.writeBytes("Content-Disposition: form-data; filename=\"" + sFilepath + "\"\r\n");
            dataOutputStream.writeBytes("\r\n");

            // create a buffer of  maximum size
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            AppStatus.log(this,"##### upload_image:before bytesRead > 0");
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            AppStatus.log(this,"##### upload_image:after bytesRead > 0");

            // send  multipart form  data necesssary after file data...
            dataOutputStream.writeBytes(lineEnd);
            // The closing delimiter is two hyphens, the boundary, two hyphens and CRLF, which ends
            // the multipart body.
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

    /**
     * Plays a raw sound only when sound is on, after setting the music stream to volume index 20
     * and the player to half volume.
     */
    private void playsound(Integer iResourcesID) {
        // spelar upp ljudfil
        try {
            if (bSoundOn) {
                AudioManager audioManage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManage.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                MediaPlayer mp = MediaPlayer.create(this, iResourcesID);
                mp.setVolume(0.5f, 0.5f);
                mp.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs off the UI thread because it makes network calls. logout runs only if user_inactivate
     * gets an answer; otherwise the reason is shown.
     */
    public class BackgroundTaskUserInactivate implements Runnable {
        @Override
        public void run() {
            try {
                // A non-null reply counts as success; on null, AppStatus.sMessage gives the
                // reason.
                if (ServerTalk.user_inactivate("https://api.tripserver.example/com/com.aspx", s_sid) != null) {
                    logout();
                } else {
                    showToastFromBackground(AppStatus.sMessage);
                }
            }
            catch (Exception ex){
                // Nothing on this thread would catch a rethrow, so the error is only logged.
                AppStatus.log(Mapapalv2Activity.this, "Exception:BackgroundTaskUserInactivate " + ex.getMessage());
            }
        }
    }

    /**
     * Standard alert with an optional title and message, each left off when empty. While another
     * gated dialog is open the call clears AppStatus.sMessage and shows nothing.
     */
    private void showAlert (String sTitle, String sText, String sOKbuttonText, boolean bCancelable) {

        // Only one alert at a time; while one is shown the pending message is dropped
        if (!bAlertDialogVisas) {
            bAlertDialogVisas = true;
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(bCancelable);
                // An empty title or message is left off the dialog.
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
     * Confirms removal of the user; YES runs BackgroundTaskUserInactivate on a new thread. Gated
     * and clearing AppStatus.sMessage the same way as showAlert.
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

                        // The server call runs on its own thread because it is network work
                        // started from a click.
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
     * Reads the map flags from save_mapsettings into AppStatus; satellite defaults off, while
     * tilt, path, keep-screen-on and follow default on.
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
     * Resets all per-trip state, here and in AppStatus, to no trip: id "0", no positions or
     * comments, empty link, not started or paused. strDescription is left as it is, so callers
     * clear it themselves.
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
     * Fetches the stored trip's positions and details in the background and returns the trip's
     * status. If the trip is running or paused and no tracking service is up, the user is asked
     * whether to resume; if a service is already up, the trip is adopted at once. Resuming sets
     * id, counters, clock and description, starts MainService or PauseService and runs
     * UpdateTripThread.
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
            // Spinner shown on the main thread until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(Mapapalv2Activity.this);
            progressDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(l("Working") + "...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            String sResult = "";
            PositionData oPD = new PositionData();

            {
                try {
                    // Get json positions for this trip
                    JSONObject jObject;
                    JSONObject jObjectPositions = null;
                    JSONArray jArray;
                    int iLengthjArray;
                    boolean bTrySinglePos = false;

                    // Positions come first; failures are logged and the details request below
                    // still runs.
                    jObject = ServerTalk.trip_getpositions("https://api.tripserver.example/com/com.aspx", s_sid, strLastTrip_id);

                    if (jObject != null) {
                        jObject = jObject.getJSONObject("ret");
                        String sResultStatus = jObject.getString("status");
                        if (sResultStatus.equals("ok")) {
                            try {
                                jObjectPositions = jObject.getJSONObject("positions");
                                // The list sits under ret.positions.pos; if that is not an array,
                                // the single-position form below is tried.
                                jArray = jObjectPositions.getJSONArray("pos");

                                if (jArray != null) {
                                    iLengthjArray = jArray.length();
                                } else {
                                    iLengthjArray = 0;
                                }
                                for (int i = 0; i < iLengthjArray; i++) {
                                    oPD = new PositionData();
                                    JSONObject jObjectPos = jArray.getJSONObject(i);
                                    oPD.dLat = Double.valueOf(jObjectPos.getString("lat"));
                                    oPD.dLng = Double.valueOf(jObjectPos.getString("lng"));
                                    oPD.fSpeed = Float.valueOf(jObjectPos.getString("spe"));
                                    // The text null marks a position without a comment. Comments
                                    // are numbered as they come, e.g. two give "1. first" and "2.
                                    // second" on separate lines.
                                    if (!jObjectPos.getString("c").equals("null")) {
                                        oPD.sComment = jObjectPos.getString("c");
                                        AppStatus.iComments++;
                                        AppStatus.sComments = AppStatus.sComments + AppStatus.iComments + ". " + oPD.sComment + "\n";
                                    } else
                                        oPD.sComment = "";

                                    try {
                                        // Strict parsing, so an impossible field such as month 13
                                        // is rejected instead of rolled over.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
                                    // Looks for pos in the positions object, or in ret if
                                    // positions was missing.
                                    JSONObject jObjectPos = (jObjectPositions != null ? jObjectPositions : jObject).getJSONObject("pos");
                                    oPD.dLat = Double.valueOf(jObjectPos.getString("lat"));
                                    oPD.dLng = Double.valueOf(jObjectPos.getString("lng"));
                                    oPD.fSpeed = Float.valueOf(jObjectPos.getString("spe"));
                                    if (!jObjectPos.getString("c").equals("null")) {
                                        oPD.sComment = jObjectPos.getString("c");
                                        // A single position holds at most one comment, so the
                                        // count is set to 1.
                                        AppStatus.iComments = 1;
                                        AppStatus.sComments = AppStatus.sComments + AppStatus.iComments + ". " + oPD.sComment + "\n";
                                    } else
                                        oPD.sComment = "";

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setLenient(false);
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
                            // The trip arrives as a JSON string inside trips.trip and is parsed
                            // again.
                            jObject = Util.parseJson(jObject.getString("trip"));

                            sShareLink = jObject.getString("privatelink");
                            desc = jObject.getString("desc");
                            status = jObject.getString("status");

                            // A decimal comma becomes a point, e.g. 12,5 becomes 12.5 km.
                            String sDist =jObject.getString("dist_km").replace(",", ".");
                            if (sDist != null) {
                                try {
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

		@Override
		protected void onPostExecute(String result) { 
			try {
				progressDialog.dismiss();
			} 
			catch (Exception e) {}
			try {
				// Only running or paused trips are resumed; an empty result from a failed request
				// does nothing.
				if (result.equals("running") || result.equals("paused")) {
					bPaused = result.equals("paused");
					//Kontrollera om ngn service redan kör
					if (!findService("com.briretro.briretro_free.MainService")	&& !findService("com.briretro.briretro_free.PauseService")) {
						// fråga om vi vill forsätta.
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);
						// Not cancelable, so the user must choose Ok or Cancel.
						builder.setCancelable(false);
						builder.setTitle("Resume");
						builder.setMessage(l("Resume trip") + " " + trip_id + "?");
						builder.setPositiveButton(l("Ok"), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								//användaren vill fortsätta logga
								strTripID = trip_id;
								// strShare is taken from the server, but UpdateTripThread below
								// rewrites it from intSharelevel before sending.
								strShare = sharestatus_id;
								AppStatus.iPosCounter = iCountPositions;
								// With stored positions the trip counts as having a fix, so
								// rUpdateUI shows recording and the marker.
								if (AppStatus.iPosCounter > 0) {
									AppStatus.bGotFirstPos = true;
									bStarted = true;
									try {
										((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.VISIBLE);
										((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.VISIBLE);
									}
									catch (Exception e) {}
								}
								else {
									try {
										((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.GONE);
										((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.GONE);
										((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.GONE);
									}
									catch (Exception e) {}
								}
								
								// The description is taken unless the server sent the text null.
								if (!desc.equals("null"))
									strDescription = desc;
								try {
									// The clock is set back by the span of the stored positions:
									// e.g. first and last times 1,800,000 ms apart put lStartTime
									// 30 minutes before now.
									Long lTime = AppStatus.arrPositionData.get(AppStatus.arrPositionData.size() - 1).lTime;
									lStartTime = SystemClock.elapsedRealtime() - (lTime - AppStatus.arrPositionData.get(0).lTime);
									AppStatus.dDistance = dDistance;
									dSpe = 0;
								}
								catch (Exception e) {}
								//kill of eventuel aktiv service
								try {
									// Any MainService is stopped before the service matching
									// bPaused starts.
									Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
									stopService(intent);
								} catch (Exception e) {}
								//Starta tracking
								try {
									if (!bPaused) {
										Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
										startService(intent);
									}
									else {
										Intent intent = new Intent(Mapapalv2Activity.this, PauseService.class);
										startService(intent);
									}
								} catch (Exception e) {}
									
								// Pushes the current description and the local privacy level to
								// the server.
								UpdateTripThread updTripThread = new UpdateTripThread();
								updTripThread.start();
								
								setUI_Started();
								save_user();
							}
						});
						builder.setNegativeButton(l("Cancel"),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								//starta om heller
								setUI_Notrip();
								// Cancel: the stored trip id is dropped and saved as "0", so the
								// next launch does not ask again.
								strLastTrip_id = "0";
								nollaTripdata();
								bPaused = false;
								save_user();
							}
						});
						builder.show();
					}
					else {
						//Gps-logg redan igång
						strTripID = trip_id;
						// A tracking service is already running: the trip is adopted the same way,
						// without asking.
						strShare = sharestatus_id;
						AppStatus.iPosCounter = iCountPositions;
						if (AppStatus.iPosCounter > 0) {
							AppStatus.bGotFirstPos = true;
							bStarted = true;
							try {
								((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.VISIBLE);
							}
							catch (Exception e) {}
						}
						else {
							try {
								((LinearLayout) findViewById(R.id.layout_status)).setVisibility(View.GONE);
								((LinearLayout) findViewById(R.id.layout_comment)).setVisibility(View.GONE);
								((TextView) findViewById(R.id.textView_sharelink)).setVisibility(View.GONE);
							}
							catch (Exception e) {}
						}
						
						if (!desc.equals("null"))
							strDescription = desc;
						try {
							Long lTime = AppStatus.arrPositionData.get(AppStatus.arrPositionData.size() - 1).lTime;
							lStartTime = SystemClock.elapsedRealtime() - (lTime - AppStatus.arrPositionData.get(0).lTime);
							AppStatus.dDistance = dDistance;
							dSpe = 0;
						}
						catch (Exception e) {}
						//kill of eventuel aktiv service
						try {
							Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
							stopService(intent);
						} catch (Exception e) {}
						//Starta tracking
						try {
							if (!bPaused) {
								Intent intent = new Intent(Mapapalv2Activity.this, MainService.class);
								startService(intent);
							}
							else {
								Intent intent = new Intent(Mapapalv2Activity.this, PauseService.class);
								startService(intent);
							}
						} catch (Exception e) {}
						UpdateTripThread updTripThread = new UpdateTripThread();
						updTripThread.start();
						setUI_Started();
						save_user();
					}
				}
			} 
			catch (Exception e) {
				AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume:onpostexecute " + e.getMessage());
			}
		} //onPostExecute
    } //Trip_resume


	
	/**
	 * Online, downloads the user's picture into mIconFB and writes it as JPEG to mapapaluser.jpg
	 * in internal storage; offline, reads the external copy or falls back to the default icon.
	 * Either way it ends by messaging its handler, which shows mIconFB.
	 */
	private class GetUserPictureThread extends Thread {
        boolean bFel = false;

        public void run() {
            // The network path needs bOnline and a live connection according to AppStatus.
            if (bOnline && AppStatus.HaveNetworkConnection()) {
                try {
                	img_value = new URL(ServerTalk.url("https://www.tripshare.example/com/com.aspx?f=user_image&user=" 
                    		+ URLEncoder.encode(strUser, "UTF-8")));
                    // A failed download leaves mIconFB as it was, and that bitmap is what gets
                    // written below.
                    mIconFB = BitmapFactory.decodeStream(img_value.openConnection()
                            .getInputStream());
                } 
            	catch (final MalformedURLException e) {
        			AppStatus.log(Mapapalv2Activity.this, "MalformedURLException:GetUserPictureThread:run " + e.getMessage());
        			bFel = true;
        		}
        		catch (final IOException e) {
        			AppStatus.log(Mapapalv2Activity.this, "IOException:GetUserPictureThread:run " + e.getMessage());
        			bFel = true;
        		}
        		catch (final Exception e) {
        			AppStatus.log(Mapapalv2Activity.this, "Exception:GetUserPictureThread:run " + e.getMessage());
        			bFel = true;
        		}
                try {
        			ByteArrayOutputStream stream = new ByteArrayOutputStream();
        			// Re-encoded at JPEG quality 100 before writing; a null bitmap throws and is
        			// logged.
        			mIconFB.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        			byte[] byteArray = stream.toByteArray();
        			// The downloaded picture is saved to internal storage, but the offline branch
        			// reads from external storage under "briretro", so these are two different
        			// files.
        			File file = new File(getFilesDir() + File.separator + "mapapaluser.jpg");
        			// createNewFile does nothing when the file exists; the stream then overwrites
        			// it.
        			file.createNewFile();
        			FileOutputStream outstream = new FileOutputStream(file);
        			outstream.write(byteArray);
        		} 
                catch (final IOException e) {
        			AppStatus.log(Mapapalv2Activity.this, "IOException:GetUserPictureThread:spara " + e.getMessage());
        		} 
                catch (final SecurityException e) {
        			AppStatus.log(Mapapalv2Activity.this, "SecurityException:GetUserPictureThread:spara " + e.getMessage());
        		} 
                catch (final Exception e) {
        			AppStatus.log(Mapapalv2Activity.this, "Exception:GetUserPicture:spara" + e.getMessage());
        		}
            }
            else {
            	//Vi är förmodligen offline, försök hämta lokalt inlagrad bild
            	bFel = true;
            	// Offline: reads the copy on external storage, falling back to the default icon.
            	Bitmap bm = null;
  				try {
  					//kolla om det finns lagrad användarbild
  				    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator
  	    					+ "briretro" + File.separator + "mapapaluser.jpg");
  				} 
  				catch (final Exception e) {
  					AppStatus.log(Mapapalv2Activity.this, "Exception:GetUserPicture:offline2" + e.getMessage());
  				}
  				try {
  					if (bm != null) {
  						mIconFB = bm;
  					}
  					else
  					{
  						mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	    				AppStatus.log(Mapapalv2Activity.this, "Anv\u00ef\u00bf\u00bdnd default userimage");
                	}
  				}
  				catch (final Exception e) {
  					AppStatus.log(Mapapalv2Activity.this, "Exception:GetUserPicture:offline2" + e.getMessage());
  				}
            }
            // The handler is the last step, so the view shows whatever mIconFB holds after either
            // branch.
            handlerGetUserPicture.sendEmptyMessage(0);
        }

        URL img_value = null;

        /**
         * The no-argument Handler binds to the looper of the thread that builds this object, the
         * main thread for every caller here, so handleMessage runs on the UI thread.
         */
        private final Handler handlerGetUserPicture = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                //Addera userimage
                try {
                    ((ImageView) findViewById(R.id.image_me)).setImageBitmap(mIconFB);
        		}
        		catch (final Exception e) {
        			AppStatus.log(Mapapalv2Activity.this, "GetUserPictureThread:handler2 " + e.getMessage());
        		}
            }
        };
    }

	/**
	 * Makes the same two requests as Trip_resume, but applies the result without asking whenever
	 * the trip is running or paused. It also leaves AppStatus.dLat and dLng at the last position
	 * received, and reads the distance in km or mph by the unit setting.
	 */
	private class Trip_restore extends AsyncTask<String, Void, String> {
		ProgressDialog progd;
		String desc = "";
		String status = "";
		String sharestatus_id = "";
		String trip_id = "0";
		Integer iCountPositions = 0;
		Double dDistance = 0.0;

		@Override
		protected void onPreExecute() {
			this.progd = new ProgressDialog(Mapapalv2Activity.this);
			this.progd.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			this.progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progd.setMessage(l("Restoring") + "...");
			this.progd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			JSONObject json_all, json_data, positions_all, positions_data;
			JSONArray jarr;

			PositionData tmpPositionData = new PositionData();

			try {

				// Positions come first; any failure is logged and the details request still runs.
				json_all = ServerTalk.trip_getpositions(
						"https://tracker.example/com/com.aspx",
						s_sid, strLastTrip_id);
				if (json_all != null) {
					json_data = json_all.getJSONObject("ret");
					if (json_data.getString("status").equals("ok")) {
						// the single-position fallback reads "pos" from here
						positions_all = json_data;
						boolean bSinglePosition = false;
						try {
							positions_all = positions_all.getJSONObject("positions");
							jarr = positions_all.getJSONArray("pos");
							int iPositions = 0;
							if (jarr != null)
								iPositions = jarr.length();

							for (int i = 0; i < iPositions; i++) {
								tmpPositionData = new PositionData();

								positions_data = jarr.getJSONObject(i);

								tmpPositionData.dLat = Double
										.valueOf(positions_data
												.getString("lat"));
								tmpPositionData.dLng = Double
										.valueOf(positions_data
												.getString("lng"));
								tmpPositionData.fSpeed = Float
										.valueOf(positions_data
												.getString("spe"));

								// Overwritten for each position, so the last one in the list wins.
								AppStatus.dLat = tmpPositionData.dLat;
								AppStatus.dLng = tmpPositionData.dLng;

								// The text null marks no comment; others are numbered in order
								// into AppStatus.sComments.
								if (positions_data.getString("c")
										.equals("null"))
									tmpPositionData.sComment = "";
								else {
									tmpPositionData.sComment = positions_data
											.getString("c");
									AppStatus.iComments++;
									AppStatus.sComments += AppStatus.iComments
											+ ". "
											+ tmpPositionData.sComment
											+ "\n";
								}

								try {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									// Strict parsing; a bad time leaves lTime unset and the
									// position is still added.
									sdf.setLenient(false);
									java.util.Date dt = sdf
											.parse(positions_data
													.getString("t_added"));
									tmpPositionData.lTime = dt.getTime();
								} catch (Exception e) {

								}

								AppStatus.arrPositionData
										.add(tmpPositionData);
								iCountPositions++;
							}
						} catch (Exception ex) {
							bSinglePosition = true;
						}

						if (bSinglePosition) {
							// we didn't get a usable list of positions,
							// so we try to fetch the old-style single position

							try {

								// positions_all is ret.positions if that was found, otherwise ret
								// itself.
								positions_data = positions_all
										.getJSONObject("pos");

								tmpPositionData.dLat = Double
										.valueOf(positions_data
												.getString("lat"));
								tmpPositionData.dLng = Double
										.valueOf(positions_data
												.getString("lng"));

								AppStatus.dLat = tmpPositionData.dLat;
								AppStatus.dLng = tmpPositionData.dLng;
								tmpPositionData.fSpeed = Float
										.valueOf(positions_data
												.getString("spe"));

								if (positions_data.getString("c")
										.equals("null"))
									tmpPositionData.sComment = "";
								else {
									tmpPositionData.sComment = positions_data
											.getString("c");
									// One position holds at most one comment.
									AppStatus.iComments = 1;
									AppStatus.sComments = AppStatus.sComments
											+ AppStatus.iComments + ". "
											+ tmpPositionData.sComment + "\n";

								}

								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								sdf.setLenient(false);
								java.util.Date dt = sdf
										.parse(positions_data
												.getString("t_added"));
								tmpPositionData.lTime = dt.getTime();

								AppStatus.arrPositionData.add(tmpPositionData);
								iCountPositions++;

							} catch (JSONException ex) {
								AppStatus.log(Mapapalv2Activity.this,
										"JSONException:Trip_resume:en pos: " + ex.getMessage());
							} catch (Exception ex) {

								AppStatus.log(Mapapalv2Activity.this,
										"Exception:Trip_resume:en pos: " + ex.getMessage());
							}
						}
					}
				}

			} catch (JSONException e) {
				AppStatus.log(Mapapalv2Activity.this,
						"JSONException:Trip_resume " + e.getMessage());
			} catch (FacebookError e) {
				AppStatus.log(Mapapalv2Activity.this,
						"FacebookError:Trip_resume " + e.getMessage());
			} catch (Exception e) {

				AppStatus.log(Mapapalv2Activity.this, "Exception:Trip_resume "
						+ e.getMessage());

			}

			try {

				// also, we'll fetch some further info for the UI:
				// status, share status, description, distance

				json_all = ServerTalk.trip_get(
						"https://tracker.example/com/com.aspx",
						s_sid, strLastTrip_id, false);
				if (json_all != null) {
					json_data = json_all.getJSONObject("ret");
					if (json_data.getString("status").equals("ok")) {
						json_data = json_data.getJSONObject("trips");
						json_data = Util.parseJson(json_data
								.getString("trip"));

						sShareLink = json_data.getString("privatelink");

						desc = json_data.getString("desc");
						status = json_data.getString("status");

						String dst = "0";

						// Distance follows the unit setting: dist_km when metric, dist_mph
						// otherwise.
						if (AppStatus.bUseMetric)
							dst = json_data.getString("dist_km");
						else
							dst = json_data.getString("dist_mph");

						// Decimal comma to point, e.g. 3,2 becomes 3.2.
						dst = dst.replace(",", ".");

						try {

							dDistance = Double.valueOf(dst);
						} catch (NumberFormatException e) {
							AppStatus
									.log(Mapapalv2Activity.this,
											"NumberFormatException:Trip_resume:doinbackgr "
													+ e.getMessage());
						}

						sharestatus_id = json_data
								.getString("sharestatus_id");
						trip_id = json_data.getString("trip_id");
						// Returns the trip's status, such as running or paused, for onPostExecute.
						return status;

					} else
						return "";
				}

			} catch (JSONException e) {
				AppStatus.log(Mapapalv2Activity.this,
						"JSONException:Trip_resume:doinbackgr "
								+ e.getMessage());
			} catch (FacebookError e) {
				AppStatus.log(Mapapalv2Activity.this,
						"FacebookError:Trip_resume:doinbackgr " + e.getMessage());
			} catch (Exception e) {

				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Trip_resume:doinbackgr " + e.getMessage());

			}

			return "";
		}

		@Override
		protected void onPostExecute(final String status) {
			try {
				try {
					this.progd.dismiss();

				} catch (Exception ex) {

				}
				// Only running or paused trips are restored; anything else leaves the no-trip UI.
				if (status.equals("running") || status.equals("paused")) {
					bPaused = status.equals("paused");

					strTripID = trip_id;
					strShare = sharestatus_id;
					AppStatus.iPosCounter = iCountPositions;
					if (AppStatus.iPosCounter > 0) { // trip_getting is
														// successfull, we set
														// the first position
														// infos correspondently
						AppStatus.bGotFirstPos = true;
						bStarted = true;

						try {
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_status);
							ll.setVisibility(LinearLayout.VISIBLE);
							ll = (LinearLayout) findViewById(R.id.layout_comment);
							ll.setVisibility(LinearLayout.VISIBLE);
							TextView tv = (TextView) findViewById(R.id.textView_sharelink);
							tv.setVisibility(TextView.VISIBLE);

						} catch (Exception e) {

						}

					} else {
						try {
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_status);
							ll.setVisibility(LinearLayout.GONE);
							ll = (LinearLayout) findViewById(R.id.layout_comment);
							ll.setVisibility(LinearLayout.GONE);
							TextView tv = (TextView) findViewById(R.id.textView_sharelink);
							tv.setVisibility(TextView.GONE);
						} catch (Exception e) {
						}

					}

					if (!desc.equals("null"))
						strDescription = desc;

					try {

						long lastTime = AppStatus.arrPositionData.get(
								AppStatus.arrPositionData.size() - 1).lTime;
						long firstTime = AppStatus.arrPositionData.get(0).lTime;
						// Span of the stored positions, e.g. 600,000 ms for ten minutes of
						// positions, taken off the current elapsedRealtime.
						final long tripTime = lastTime - firstTime;
						lStartTime = SystemClock.elapsedRealtime() - tripTime;
						AppStatus.dDistance = dDistance;
						dSpe = 0;
					} catch (Exception e) {
					}

					try {

						Intent intent = new Intent(Mapapalv2Activity.this,
								MainService.class);
						// Any MainService is stopped before starting the service that matches
						// bPaused.
						stopService(intent);

					} catch (Exception e) {

					}

					try {

						if (!bPaused) {
							Intent intent = new Intent(
									Mapapalv2Activity.this,
									MainService.class);

							startService(intent);
						} else {
							Intent intent = new Intent(
									Mapapalv2Activity.this,
									PauseService.class);

							startService(intent);

						}

					} catch (Exception e) {

					}

					// Sends description and privacy to the server; its handler refreshes the info
					// text.
					new UpdateTripThread().start();

					setUI_Started();

					save_user();
				}

			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Trip_resume:onpostexecute " + ex.getMessage());

			}

		}
	}

	/**
	 * Shrinks the chosen image, uploads it in the background and, on a reply of ok in any letter
	 * case, downloads the picture again through GetUserPictureThread.
	 */
	private class upload_image extends AsyncTask<String, Void, String> {
		ProgressDialog progd;

		@Override
		protected void onPreExecute() {
			try {

				this.progd = new ProgressDialog(Mapapalv2Activity.this);
				this.progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progd.setMessage(l("Working...")); //$NON-NLS-1$
				this.progd.setCancelable(true);

				this.progd.show();
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:onPreExecute");

			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:onPreExecute "
								+ ex.getMessage());

			}

		}

		@Override
		protected String doInBackground(String... arg0) {

			// The original path is kept to fall back on if resizing fails.
			String sNewFilename = sFile;
			AppStatus.log(Mapapalv2Activity.this,
					"##### upload_image:doInBackground:start");
			try {
				File myFile = new File(sFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bm = BitmapFactory.decodeFile(myFile.getAbsolutePath(),
						options);
				// Scaled to exactly 320×320 without keeping the aspect ratio; an image that cannot
				// be decoded throws and the original file is uploaded instead.
				Bitmap resized = Bitmap.createScaledBitmap(bm, 320, 320, true);
				File targetDir = Mapapalv2Activity.this.getFilesDir(); // return
																		// app
																		// directory
				File tempFile = new File(targetDir, "tempo_mapo_ups.jpg");
				FileOutputStream out = new FileOutputStream(tempFile);

				// Written as PNG despite the .jpg name; PNG is lossless, so the quality value 90
				// has no effect.
				resized.compress(Bitmap.CompressFormat.PNG, 90, out);

				out.flush();
				out.close();

				// sFile now names the resized copy; the catch below restores the original path.
				sFile = tempFile.getAbsolutePath();

			} catch (Exception ex) {
				sFile = sNewFilename;
			}

			String fileResult = "";
			try {
				fileResult = upload_image("https://tracker.example/com/com.aspx",
						s_sid, sFile);
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:doInBackground:efter upload");

				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:doInBackground:end");
			} catch (Exception ex) {
				fileResult = ex.getMessage();
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:doinBack "
								+ ex.getMessage());
			}
			return fileResult;
		}

		@Override
		protected void onPostExecute(String filename) {
			try {

				this.progd.dismiss();

				// equalsIgnoreCase, so OK and ok both count as success.
				if (filename.equalsIgnoreCase("ok")) {

					Toast.makeText(getApplicationContext(),
							l("Image Successfully uploaded!"),
							Toast.LENGTH_LONG).show();
					// The picture is fetched again so the view shows the server's copy.
					new GetUserPictureThread().start();

				} else {
					// Any other reply, including an exception message, is shown after the error
					// text.
					Toast.makeText(getApplicationContext(),
							l("Error uploading image") + " " + filename,
							Toast.LENGTH_LONG).show();
				}
				AppStatus.log(Mapapalv2Activity.this,
						"##### upload_image:onPostExecute");
			} catch (Exception ex) {
				AppStatus.log(Mapapalv2Activity.this,
						"Exception:Upload_image:upload_image:onpost "
								+ ex.getMessage());
			}
		}

	} 

    /**
     * Asks the server to start a trip with the current description, share level and push token.
     * The reply status picks the outcome: ok starts it, ok_msg_continue starts it and shows a
     * message, ok_msg_abort and anything else show a message without starting. A started trip
     * restarts MainService, saves, begins a new CSV log and switches the UI.
     */
    private class StartTripAsync extends AsyncTask<String, Void, JSONObject> {  
    	ProgressDialog progd; 
    	
    	/**
    	 * Set by any failure or non-starting reply; the trip only starts while it stays false.
    	 */
    	Boolean bFel = false;
	    
    	protected void onPreExecute() 
	    {  
    		// sätt som default, sätts som den ska sen
    		try {  
	    		// Position, speed and friend selections are reset before the request.
	    		sLat = "0.0";
	    		sLng = "0.0";  
	      		dSpe = 0.0;
	      		try{
	      			AppStatus.arrPositions.clear();
	      			AppStatus.arrPositionData.clear();
	      		}
	      		catch (Exception e) {
	      		}
	      		sTime ="0";
	      		strSelectedFriendsID = "";
	      		strSelectedFriendsName = "";
	      		strComments ="";
	      	}
	      	catch (Exception e) {
	      		bFel = true;
	      	}
    		
    		try{
    			progd = new ProgressDialog(Mapapalv2Activity.this); 
    			progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			progd.setMessage(l("Starting") + "...");
    			progd.setCancelable(false);
    			// Cancel resets the same fields and cancels the task; a cancelled AsyncTask does
    			// not run onPostExecute.
    			progd.setButton(l("Cancel"), new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which){
			        	sLat = "0.0"; 
			        	sLng = "0.0"; 
			        	dSpe = 0.0;
			        	try{
			        		AppStatus.arrPositions.clear();  
			        	}
			        	catch (Exception e) {
						}
			        	sTime = "0";
			        	strSelectedFriendsID = "";
			      		strSelectedFriendsName = "";
			      		strComments ="";
			      		setUI_Notrip();
			        	StartTripAsync.this.cancel(true);
			        	AppStatus.log(Mapapalv2Activity.this, "###start avbruten av anv\u00ef\u00bf\u00bdndaren.");
			        }    
			    });
    			progd.show();
    		}
    		catch (Exception e) {
	      		bFel = true;
	      	}
	    }

	    protected JSONObject doInBackground(String... params) 
	    { 
	      JSONObject ret = null; 
	      try {
	    	  // Exceptions leave ret null, which onPostExecute treats as a failure with
	    	  // AppStatus.sMessage as its text.
	    	  ret = ServerTalk.trip_start("https://www.briretro.com/com/com.aspx", s_sid, strDescription, strShare, push_regid); 	 
	      }
	      catch (Exception e) {
	      }
	      return ret;
	    }	 

	    protected void onPostExecute(JSONObject json) 
	    {  	
		      try {
			      try{
			    	  // The spinner is dismissed first; errors there are ignored.
			    	  progd.dismiss();
		      	}
			    catch(Exception e){  
			    }

	    	// No reply: no trip, and the reason from AppStatus.sMessage is shown.
	    	if (json==null){   
	    		strTripID = "0";
	    		 
	    		try {
	    			setUI_Notrip();
			    	showAlert("Information", "" + AppStatus.sMessage, "Ok", true); 
			    }
			    catch(Exception e){ 
			    } 	 
	    		return;
	    	}

	      	JSONObject jObject;
			try {    
				jObject = json.getJSONObject("ret"); 
	 
				// Trip id and private link come from the reply; a short 80 ms vibration confirms
				// the start.
				if (jObject.getString("status").equals("ok")) { 
					strTripID = jObject.getString("trip_id");
					
					AppStatus.log(Mapapalv2Activity.this, "##### Trip_start " + strTripID);  
						 
					sShareLink = jObject.getString("privatelink"); 
					
					try{
						lStartTime = SystemClock.elapsedRealtime(); 
						final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrerar i 80 millisekunder
						v.vibrate(80);
					}
					catch (Exception e) {
					}
				} 
				else if (jObject.getString("status").equals("ok_msg_continue")){
					// gå vidare efter meddelandet.
					
					try{
						strTripID = jObject.getString("trip_id"); 
						
						AppStatus.log(Mapapalv2Activity.this, "##### Trip_start " + strTripID);  
							 
						sShareLink = jObject.getString("privatelink");
						
						try{
							lStartTime = SystemClock.elapsedRealtime(); 
							final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// Vibrerar i 80 millisekunder
							v.vibrate(80);
						}
						catch (Exception e) {
						}

						// Message, link and link text come from the reply; a missing key throws
						// and the dialog is skipped.
						final String msg = jObject.getString("msg");
						final String msg_link = jObject.getString("msg_link");
						String msg_link_text = jObject.getString("msg_link_text");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);   
				         builder.setTitle("Information");
				         builder.setMessage(msg);
				         
				         // The text null means no link button; otherwise a button opens msg_link
				         // in a browser.
				         if (!msg_link_text.equals("null"))
				         {
				        	 builder.setPositiveButton(l(msg_link_text), new DialogInterface.OnClickListener() 
	 			         		{  
	 			           		 	@Override  
	 			           		 	public void onClick(DialogInterface dialog, int which) 
	 			           		 	{  
	 			           		 		try{
 					           		 		Intent intent = new Intent(Intent.ACTION_VIEW);   
 					           		 		intent.setData(Uri.parse(msg_link));  
 					           		 	    startActivity(intent); 
 					           		 	    overridePendingTransition(0, 0); 
 				           		 		}
 			           		 			catch(Exception e)	{ 
 			           		 				AppStatus.log(Mapapalv2Activity.this, "Exception:layout_web " + "" + e.getMessage());
 			           		 			}  
	 			           		 	}  
	 			          	}); 
				         }
				         
				         builder.setNegativeButton(l("Close"), new DialogInterface.OnClickListener() 
				         {  
				           @Override  
				           public void onClick(DialogInterface dialog, int which) 
				           {  
	 				   	        } 
				         }); 
				         builder.show();  
					}
					catch(Exception e){ 
					}
				} 
				else if (jObject.getString("status").equals("ok_msg_abort")){
					// The server refused: no trip id is taken, and the description is cleared.
					bFel = true;
					strDescription = "";
					
					try{
						final String msg = jObject.getString("msg");
						final String msg_link = jObject.getString("msg_link");
						String msg_link_text = jObject.getString("msg_link_text");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);   
				         builder.setTitle("Information");
				         builder.setMessage(msg);
				         
				         if (!msg_link_text.equals("null"))
				         {
				        	 builder.setPositiveButton(l(msg_link_text), new DialogInterface.OnClickListener() 
	 			         		{  
	 			           		 	@Override  
	 			           		 	public void onClick(DialogInterface dialog, int which) 
	 			           		 	{  
	 			           		 		try{
					           		 		Intent intent = new Intent(Intent.ACTION_VIEW);   
					           		 		intent.setData(Uri.parse(msg_link));  
					           		 	    startActivity(intent); 
					           		 	    overridePendingTransition(0, 0); 
				           		 		}
			           		 			catch(Exception e)	{ 
			           		 				AppStatus.log(Mapapalv2Activity.this, "Exception:layout_web " + "" + e.getMessage());
			           		 			}  
	 			           		 	}  
	 			          	}); 
				         }
				         
				         builder.setNegativeButton(l("Close"), new DialogInterface.OnClickListener() 
				         {  
				           @Override  
				           public void onClick(DialogInterface dialog, int which) 
				           {  
	 				   	        } 
				         }); 
				         builder.show();  
					}
					catch(Exception e){ 
					}
				}
				else { 
					bFel = true;
					
					try{
						final String msg = jObject.getString("msg");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);   
				         builder.setTitle("Information");
				         builder.setMessage(msg);
				         builder.setNegativeButton(l("Close"), new DialogInterface.OnClickListener() 
				         {  
				           @Override  
				           public void onClick(DialogInterface dialog, int which) 
				           {  
	 				   	        } 
				         }); 
				         builder.show();  
					}
					catch(Exception e){ 
					}
				} 

	      	} catch (JSONException e) {  
	        		AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:json  " + e.getMessage());
	      	}
		      }catch(Exception e) {
		    	  bFel = true; 
		      }
			  
		      // Only a real trip id with no failure starts recording; otherwise the id is forced
		      // back to "0".
		      if (!strTripID.equals("0") && bFel.equals(false)){ 
		    	  // Stoppar servicen
		    		try{
		    			Intent intent2 = new Intent(Mapapalv2Activity.this, MainService.class);  
		    			// Stopped and started so the service begins fresh for the new trip.
		    			stopService(intent2);  
					}
		    		catch (Exception e) {
					}
					// Startar servicen
					try{
						Intent intent2 = new Intent(Mapapalv2Activity.this, MainService.class);
						startService(intent2);  
					}
			  		catch (Exception e) {
			  		}
			     	// Saves the new trip id, so a restart offers to resume it.
			     	save_user(); 
		      		// Tar bort log-filen.
		      		try{   
		      			AppStatus.logTripDelete();
		  			}catch (Exception e) {
		  				AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
		  			}
		      		// Skapar en ny logfil med rubrikrad.	
		      		try{ 
		      			// CSV header; the columns name the position fields of each later line.
		      			AppStatus.logTrip("Latitude,Longitude,Accuracy,Altitude,AltAccuracy,Bearing,Speed(m/s),Provider,Time_added_utc,Comment");
		  			}catch (Exception e) {
		  				AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
		  			}       		
		      		
		      		// Kollen för batterisparningen.
	        		ignoreBatteryOptimization();
		      		 
		      		// ignoreBatteryOptimization just above returns at once, and the start goes
		      		// ahead whatever it returns; the info text is then redrawn for the started
		      		// trip.
		      		setInfoText();
		      		
	      			AppStatus.log(Mapapalv2Activity.this, "### RESA STARTAD ID: " + strTripID);
	        		
	        		try{
	        			setUI_Started();
	        		}
	        		catch(Exception e){
	        			AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
	        		} 
			  }
			  else {  
			        	strTripID = "0"; 
			        	try{ 
			        		setInfoText();
			        	}
			        	catch(Exception e){
			        		AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
			        	}
			        	// Sätter knapp etc.
			        	try{
			        		setUI_Notrip();
			        	}
			        	catch(Exception e){
			        		AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
			        	}
			  }
	    }
	}

    /**
     * Ends the current trip: stops MainService, waits for any position sending to finish, flushes
     * queued positions in chunks, ends and optionally deletes the trip on the server, then reports
     * the result and resets to no trip. Offline or failed trips with positions have their CSV log
     * renamed and the user is told where it was saved.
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
                // MainService is stopped before the flush begins.
                stopService(intent);
            } catch (Exception e) {
                ; // Do nothing
            }

            // Cleared now so rUpdateUI stops showing recording while the stop runs.
            AppStatus.bGotFirstPos = false;
            bPaused = false;
        }

        @Override
        protected String doInBackground(String... arg0) {

            String sEndTripResult = "";

            // Loop while AppStatus.bBusySendingPositions
            try {
                // Waits while AppStatus.bBusySendingPositions is true, for at most 60000 ms; after
                // that the flag is forced false and the flush goes ahead.
                boolean bWaitUntil = AppStatus.bBusySendingPositions;
                long start = System.currentTimeMillis();

                // Make sure Not still sendit background to send positions
                long lWaitTime = 0L;
                if (AppStatus.bBusySendingPositions) {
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
                                // Queued strings are joined and each slot blanked; whenever the
                                // joined text passes 1200 characters it is sent and started again.
                                // E.g. entries of 500 characters are sent after every third one,
                                // at 1500.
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
                                    // The remainder of 1200 characters or fewer is sent last.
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
                            // After ok the trip summary text becomes the result, or
                            // AppStatus.sMessage if the summary is empty. A non-ok reply whose msg
                            // contains ended is not treated as an error.
                            JSONObject jsonObj = ServerTalk.trip_end("https://www.trips.example/com/com.aspx", s_sid, strTripID);
                            if (jsonObj != null) {
                                JSONObject json = jsonObj.getJSONObject("ret");
                                String sStatus = json.getString("status");
                                if (sStatus.equals("ok")) { // Briretro contacted
                                    sEndTripResult = "" + ServerTalk.trip_get_basics_as_string("https://www.trips.example/com/com.aspx", s_sid, strTripID);
                                    if (sEndTripResult.equals("")) {
                                        sEndTripResult = AppStatus.sMessage;
                                    }
                                } else {
                                    try {
                                        String sMsg = json.getString("msg");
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
                // Pattern: no delay, 100 ms on, 100 ms off, 100 ms on; -1 means no repeat.
                long[] pattern = {0, 100, 100, 100};
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, -1);
            } catch (Exception e3) {
            }

            // Spara tripnamn
            try {
                // Name of the form user_yyyyMMdd_kkmmss.csv, where kk is the hour from 1 to 24.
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
                // With no positions the summary gets a No positions line.
                if (AppStatus.iPosCounter < 1) {
                    sAlertMsg += "\n" + l("No positions");
                }
                // Offline or failed with positions: the CSV log is renamed to a
                // user_yyyyMMdd_kkmmss.csv name and a dialog says where; without positions only a
                // toast. sAlertMsg becomes null so the summary box is skipped.
                if (!bOnline || bFel) {
                    CharSequence cs = android.text.format.DateFormat.format("yyyyMMdd_kkmmss", new java.util.Date().getTime());
                    if (AppStatus.iPosCounter > 0) {
                        String ss = strUser + "_" + cs.toString() + ".csv";
                        AppStatus.logTripRename(ss);
                        AppStatus.logTripDelete();

                        // Offline or failed trip: tell where it was saved
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Mapapalv2Activity.this);

                        if (bOnline) {
                            // Online failure: the title asks to check the connection, and the
                            // message depends on external storage being reachable.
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
                    // Summaries of two characters or fewer are not shown.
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
                // The UI goes back to no trip before the state is reset.
                setUI_Notrip();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:stopTrip " + e.getMessage());
            }

            //
            // Save variables
            //
            // Set tripid to not set
            try {
                // Trip reset and saved as "0" so no resume is offered at the next start.
                strTripID = "0";
                nollaTripdata();
                strDescription = "";
                save_user();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:StopTripThread" + e.getMessage());
            }

            // Set text in infobox
            try {
                // Info text redrawn for the no-trip state.
                setInfoText();
            } catch (Exception e) {
                AppStatus.log(Mapapalv2Activity.this, "Exception:stopTrip " + e.getMessage());
            }

            // Cleared last, after the UI is back to no trip.
            bBusyStopping = false;
        }
    }

    /**
     * Sends description, privacy level and selected friends to the server on its own thread. On ok
     * the new level becomes the fallback and rUpdateUI is asked to relabel; otherwise the old
     * level is restored. It then saves and signals its handler, which shows a toast or an alert
     * and refreshes the info text.
     */
    private class UpdateTripThread extends Thread {
        Boolean bRet = false;
        String sMsg = "";

        /**
         * Built with the thread object on the main thread, so handleMessage runs there.
         */
        private final Handler handler2 = new Handler() {
            public void handleMessage(Message msg3) {
                try {
                    try {
                        pd.dismiss();
                    } catch (Exception e3) {
                    }
                    // Alertmsg
                    try {
                        // Success shows a short toast; failure shows AppStatus.sMessage in an
                        // alert when there is one.
                        if (bRet) {
                            Toast.makeText(Mapapalv2Activity.this, l("Trip updated OK"), Toast.LENGTH_SHORT).show();
                        } else {
                            // The text null counts as no message.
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
                    // bbusy is cleared whatever the outcome.
                    bbusy = false;
                }
            }
        };

        @Override
        public void run() {
            // Update tripinfo
            try {
                // strShare is re-derived from intSharelevel, overriding any value taken from the
                // server.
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
            // Saved whatever the reply, so a rolled-back level is stored as well.
            save_user();
            handler2.sendEmptyMessage(0);
        }
    }

    /**
     * Same server update as UpdateTripThread, with a spinner while it runs. Its handler saves on
     * success, reloads the stored settings with load_user on failure, and reopens the settings
     * menu.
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
                            // On success the new level is saved; on failure load_user brings back
                            // the stored values.
                            save_user();
                            Toast.makeText(Mapapalv2Activity.this, l("Trip updated OK"), Toast.LENGTH_SHORT).show();
                        } else {
                            load_user();
                            Toast.makeText(Mapapalv2Activity.this, l("Trip update error. Try again.\n" + AppStatus.sMessage), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e3) {
                    }
                    // The menu is reopened so it reflects the result.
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
                // showPDFromBackground posts to the UI thread, so it can be called from this
                // worker thread.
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
            // Unlike UpdateTripThread there is no save here; the handler decides whether to save
            // or reload.
            handler2.sendEmptyMessage(0);
        }
    }
}
