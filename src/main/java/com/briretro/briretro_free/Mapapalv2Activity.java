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

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
	private GoogleMap googleMap;

	// Refreshes trip, status and privacy views once a second
	private final Runnable rUpdateUI = new Runnable() {
		public void run() {
				try {

					// The whole tick is skipped while s_sid is empty, but the finally block still
					// reschedules, so the loop keeps polling until a session appears.
					if(!s_sid.equals("")) { // only while a session id is set

						// The flag is set elsewhere and consumed here on the UI thread; it is
						// cleared first so the alert is shown once per server stop.
						if(bStoppedFromServer) {
							bStoppedFromServer = false;
							nollaTripdata();
							strDescription = "";
							save_user();
							setUI_Notrip();
							setInfoText();
							// bReachedDestination only chooses the alert text and is reset here,
							// so a later stop from elsewhere shows the generic message.
							if (bReachedDestination) {
								bReachedDestination = false;
								showAlert(l("Trip automatically ended"), l("Destination reached"), "OK", true);
							} else {
								showAlert(l("Trip was stopped"), l("It was stopped from elsewhere"), "OK", true);
							}
						}

						// Try to show new data (photo, change of desc or privacy)
						if (bHasNewImage) {
							// Each bHasNew flag is cleared before its view is touched, so a
							// failing update is not retried on the next tick.
							bHasNewImage = false;
							try {
								ImageView user_picture = (ImageView) findViewById(R.id.image_me);
								user_picture.setImageBitmap(mIconFB);
							} catch (Exception x) {
								AppStatus.log(Mapapalv2Activity.this, "Exception:rUpdateUI:user_picture " + x.getMessage());
							}
						}

						if (bHasNewDesc) {
							bHasNewDesc = false;
							try {
								// An empty description shows a bracketed placeholder instead of
								// empty quotes.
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
								TextView tv_privacy = (TextView) findViewById(R.id.textView_privacy_level);

								// Level 1 leaves the text and colour as they were; only 0, 2 and 3
								// change the label.
								switch (intSharelevel) {
									case 0: // priv
										tv_privacy.setText("Private");
										tv_privacy.setTextColor(Color.parseColor("#008000")); // g
										break;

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

						try {
							// "0" marks no active trip; every trip-dependent view below is updated
							// only when another id is set.
							if(!strTripID.equals("0")) { // trip id set
								try {
									((TextView) findViewById(R.id.textView_positions)).setText(AppStatus.iPosCounter.toString());

									// Recording is shown only when a first fix exists and GPS is
									// both present and enabled; otherwise the label explains why
									// not.
									if(AppStatus.bGotFirstPos && AppStatus.bHasGPS && AppStatus.bGPSisEnabled) {
										if(!bPaused) {
											TextView tv = (TextView) findViewById(R.id.textView_recording);
											tv.setText(l("Recording"));
											// bBlinka flips on every tick, so the label alternates
											// colour once a second, giving a two-second blink
											// cycle.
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
										// Stopping takes priority over the paused and GPS-disabled
										// messages.
										if (bBusyStopping) {
											tv.setText(l("Stopping"));
											tv.setTextColor(Color.GRAY);
										} else {
											if (!bPaused) {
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


								if(AppStatus.bGotFirstPos) {
									LatLng p = new LatLng(AppStatus.dLat, AppStatus.dLng);
									// The first fix adds the marker and later fixes move it, so
									// one marker is kept per activity; the camera follows every
									// fix.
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
									// Until the first fix arrives the start time keeps being
									// reset, so trip time counts from the first position, not from
									// pressing start.
									lStartTime = SystemClock.elapsedRealtime();
								}


								try {
									((TextView) findViewById(R.id.textView_comment)).setText(AppStatus.iComments.toString());

								} catch (Exception a) {
								}

								// This copy is not read afterwards.
								boolean bReallyGotFirstPos = AppStatus.bGotFirstPos;

								// Start is announced only when time, latitude and trip id have all
								// left their initial values "0", "0.0" and "0".
								if (!sTime.equals("0") && !sLat.equals("0.0") && !strTripID.equals("0")) {
									// bStarted makes the sound and layout change happen once per
									// trip.
									if (!bStarted) {
										try {
											bStarted = true;
											playsound(R.raw.pos_found);
											((TextView) findViewById(R.id.textView_recording)).setText(l("Recording"));
											// Offline trips hide the status line and share link,
											// since there is nothing on the server to link to.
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

						if (AppStatus.bGotFirstPos) {
							if (bOnline) {
								try {
									((ImageButton) findViewById(R.id.button_to_map)).setVisibility(View.VISIBLE);
									// The share link is remembered as the last trip's link only
									// once a position exists and the app is online.
									sShareLink_last_trip = sShareLink;
								} catch (Exception a) {
								}
							}
						} else {

							// With no fix yet, status, comment and share link are collapsed with
							// GONE so they take no space.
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
					// Rescheduling in finally keeps the one-second loop alive even when a step
					// throws; removing it would stop all UI refresh after the first exception.
					handler.postDelayed(this, 1000);
				}

		}
	};

	private FusedLocationProviderClient mFusedLocationClient;
	FusedLocationProviderClient fusedLocationClient;

	private Handler handler;
	private ProgressDialog pd;
	private PowerManager.WakeLock wakel;
	private static final String HOMEDIR = "briretro";
	private String push_regid = "";
	private String sFile = "";
	private boolean bbusy = false, bAlertDialogVisas;
	private String strOldDescription = "", sShareLink = "", sShareLink_last_trip = "";
	private Integer intSharelevel = 0, intOldShare, iLastPos_count = 0;
	/**
	 * Overwritten with the elapsedRealtime clock in rUpdateUI, so the two values must not be
	 * compared across clocks.
	 */
	private Long lStartTime = System.currentTimeMillis();
	private Double dLat = 0.0, dLng = 0.0;
	private Marker m_start = null;
	private static final String PREFS_BRIRETRO = "prefs_briretro";
	static final int REQUEST_IMAGE_CAPTURE = 46;
	private static final int CAPTURE_IMAGE_ACTIVITY = 11;

	private static final int REQUEST_EXTERNAL_STORAGE = 166;
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final int EXTERNAL_STORAGE_PERMISSION_CODE = 23;
	public static final int REQUEST_CODE_PERMISSIONS = 101;

	private String strPW="", strEmail="", strLastTrip_id = "0", strLastTrip = "";
	private Boolean bSoundOn = false, bShowAbout = true, bDeleteTrip = false, bStarted = false, bPaused = false, bBusyStopping = false;
	private static final int SWEDISH = 2;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private boolean bBlinka = true;
	private static final String LASTTRIP_ID = "trip_id", LASTTRIP_LINK = "";
	public static final String PREFS_TRIP = "mapapaltrip";
	public static final String PREFS_FB = "fb_briretro";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String TAG = "FACEBOOK CONNECT";

	private static final int REQUEST_CODE = 434241;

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

	public static Context context;
	public static String sAccess_token;

	public static String VERSION = "ver 0.44";
	/**
	 * These statics are read by the UI loop and written elsewhere; the "0", "0.0" and empty
	 * defaults mean no data yet.
	 */
	public static String sLat = "0.0", sLng = "0.0", sTime = "0", s_sid="", s_sid_anonymous = "", strLast_version = "",
			strUser = "",  sPhone_android_id = "", strFB_ID = "-1000";

	/**
	 * Interval is in milliseconds: 8 * 1000 = 8000.
	 */
	public static Integer intLanguage = ENGLISH, intUserAccuracyLevel = 100, intInterval = 8 * 1000;
	public static Boolean bOnline = true, bAnonym = false;
	public static String strTripID = "0", strComments = "", strShare = "0", strDescription = "";
	public static boolean bStoppedFromServer = false, bReachedDestination = false;
	public static double dSpe = 0;
	public static String strSelectedFriendsID = "", strSelectedFriendsName = "";
	public static Bitmap mIconFB = null;
	/**
	 * Set true to ask rUpdateUI to redraw photo, description or privacy on its next tick; the loop
	 * resets them.
	 */
	public static boolean bHasNewImage = false, bHasNewDesc = false, bHasNewPrivacy = false;
}
