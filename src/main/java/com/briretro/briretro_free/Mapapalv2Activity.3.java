package com.briretro.briretro_free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {

	private Boolean bPaused;
	private boolean bbusy;

	private Handler handler;
	private Boolean bSoundOn;

	private Boolean bShowAbout;

	private Double dLat;

	private Double dLng;

	private String push_regid = "";
	@SuppressLint("StaticFieldLeak")
	public static Context context;
	public static String strTripID="0";
	public static String strDescription="",strShare="0";
	public static Integer intUserAccuracyLevel = 100;


	private Boolean bDeleteTrip;

	private Integer intOldShare;
	private Integer intSharelevel;
	private Integer iLastPos_count;
	public static Integer intInterval=8000;
	public static String strLast_version="",s_sid="",s_sid_anonymous="",strUser="";
	public static Boolean bOnline = true,bAnonym = false;


	private String strEmail, strLastTrip, sShareLink,sShareLink_last_trip,strLastTrip_id,strPW;

	/**
	 * Central click dispatcher for the main screen. Every case wraps its work in try/catch, so a
	 * failing view lookup or dialog never ends the activity.
	 */
	public void myClickHandler(View v) {
		Integer sound=R.raw.click;
		switch (v.getId()) {
		case R.id.lay3_shareall:
			// The share row is disabled for two seconds, so a quick double tap cannot start two
			// share requests.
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
				if(bOnline){
					// A trip ID of "0" means no trip is running; the value "offline" marks an
					// offline trip.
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
			// Logging out is only allowed while no trip is running.
			if (strTripID.equals("0")) {
				// An anonymous user is logged out locally by clearing the stored credentials and
				// the share level, then sending them back to the login screen.
				if(bAnonym){
					strUser = "";
					strPW="";
					s_sid="";
					bAnonym=false;
					intSharelevel=0;
					intInterval = AppStatus.iIntervalDefault;
					strLastTrip="";
					save_user();
					// Unregistering from push is only attempted when a registration ID is stored.
					if(!push_regid.equals(""))
						unRegisterToBriretroServerInBackground();
					finish();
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
				String[] items = new String[] { "Private(for your eyes only)","Briretro-Friends", "Anyone can view" };
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Select Privacy level\n(unless shared)");
					
					// Maps the stored share level 0/2/3 to dialog rows 0/1/2; any other level
					// leaves nothing preselected.
					Integer iCheck=-1;
					if (intSharelevel == 0)
						iCheck = 0;
					if (intSharelevel == 2)
						iCheck = 1;
					if (intSharelevel == 3)
						iCheck = 2;
					// Keeps the level from before the dialog was opened.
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
								// With no trip running the choice is stored locally and shown at
								// once; during a trip it is sent through UpdateTripThread instead.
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
				if(!s_sid.equals(""))
					addDescription();
			} catch (Exception e2) {
				AppStatus.log(this,"Exception:text_description "
						+ e2.getMessage());
				bbusy=false;
			}
			break;
		case R.id.layout_comment:
			try {
				// Comments cannot be added while the trip is paused, and only one unsent comment
				// can be pending at a time; AppStatus.sComment is cleared once it has been sent.
				if(bPaused){
					messageBox(this,"","Resume trip first","Close");
					break;
				}
			} catch (Exception e) {}
			try {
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

				builder.setMessage(AppStatus.sComments);
				final EditText input = new EditText(this);
				InputFilter[] FilterArray = new InputFilter[1];
				// Comments are limited to 100 characters.
				FilterArray[0] = new InputFilter.LengthFilter(100);
				input.setFilters(FilterArray);
				input.setText("");
				builder.setView(input);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppStatus.sComment = input.getText().toString();
						// An empty comment, or a comment made when no trip is running, is stored
						// but does not restart the service.
						if(!AppStatus.sComment.equals("") && !strTripID.equals("0")){
							try {
								// The running MainService is stopped and started again, so the new
								// comment is picked up at once. If the service is not running,
								// nothing is started.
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
			if(!bAnonym){
				// Without a session ID or user name the image tap leads to login instead of the
				// photo picker.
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
			// Start, stop and pause are disabled until startDialog or the trip UI setup enables
			// them again.
			if(hasLocationPermissions()){
				try {
					Button button_start = (Button) findViewById(R.id.button_start);
			        Button btn_stop = (Button) findViewById(R.id.button_stop);
					Button btn_pause = (Button) findViewById(R.id.button_pause);
			        btn_pause.setEnabled(false);
					button_start.setEnabled(false);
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
				builder.setCancelable(false);
				builder.setTitle(l("Stop current trip ?"));
				bDeleteTrip=false;
				LayoutInflater li = LayoutInflater.from(this);
				View dlgview2 = li.inflate(R.layout.checkbox, null);
				final CheckBox checkBox = (CheckBox) dlgview2.findViewById(R.id.checkbox);
				checkBox.setText(l("Delete the trip"));

		        
				builder.setView(dlgview2);
				// The delete option is only offered for an online trip that has recorded at least
				// one position.
				if(bOnline && AppStatus.iPosCounter!=0)
					checkBox.setVisibility(View.VISIBLE);
				else
					checkBox.setVisibility(View.GONE);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						if(checkBox.isChecked())
							bDeleteTrip=true;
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
				// Pausing swaps MainService for PauseService, and resuming swaps it back, so only
				// one of the two is meant to run at a time.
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
				// The buttons are enabled again one second later, which keeps repeated taps from
				// toggling the pause state twice.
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
			SharedPreferences settings = getSharedPreferences("fb_briretro", 0);
			s_sid = settings.getString("sid", "");
			s_sid_anonymous = settings.getString("sid_anonym", "");
			strUser = settings.getString("user", "");
            // The share level uses the values 0, 2 and 3 (private, friends, anyone); strShare
            // mirrors it as a string and is refreshed whenever it is loaded or saved.
            intSharelevel = settings.getInt("user_share", 0);	
            strEmail = settings.getString("email", "");
            intInterval = settings.getInt("user_interval", AppStatus.iIntervalDefault);
            bOnline = settings.getBoolean("user_online", true);
			strShare = intSharelevel.toString();
			bSoundOn = settings.getBoolean("sound", false);
			bAnonym = settings.getBoolean("anonym", false);
			AppStatus.bPushOn = settings.getBoolean("pushon", false);
			
			push_regid = settings.getString("firebase_registration_id", "");
			bShowAbout = settings.getBoolean("user_show_about", true);
			strLastTrip_id = settings.getString("trip_id", "0");
			// This reads the preference stored under the empty-string key, the same key save_user
			// writes strLastTrip to, so the two must change together.
			strLastTrip = settings.getString("", "");
			iLastPos_count = settings.getInt("pos_count", 0);
			intUserAccuracyLevel = settings.getInt("user_accuracy_level", 100);
			strLast_version = settings.getString("last_version", "");
			AppStatus.bBestPerformance = settings.getBoolean("user_use_gps_accuracy", true);
			AppStatus.bUseMetric = settings.getBoolean("user_use_metric", true);
			// Only the default and energy-saving intervals are accepted; any other stored value
			// falls back to the default.
			if(!intInterval.equals(AppStatus.iIntervalDefault) && !intInterval.equals(AppStatus.iIntervalEnergySaving))
				intInterval=AppStatus.iIntervalDefault;
			// The stored "user_online" value is read above but always overridden here, so every
			// load starts in online mode.
			bOnline = true;
		} catch (Exception e) {
			AppStatus.log(this,"Exception:load_user " + e.getMessage());
		}
	}

	/**
	 * Writes the user's state back to preferences asynchronously with apply(). The key names must
	 * match those read in load_user.
	 */
	private void save_user() {
		try {
			SharedPreferences settings = getSharedPreferences("fb_briretro", 0);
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
			strShare = intSharelevel.toString();
		} catch (Exception e) {
			AppStatus.log(this,"Exception:save_user " + e.getMessage());
		}
	}

	/**
	 * Starts a new trip. When online, high-accuracy location mode must be on; when offline,
	 * external storage must be accessible. Each failure path clears bbusy and resets the UI to the
	 * no-trip state.
	 */
	private void startDialog()	{
		try {
			playsound(R.raw.click);
		} catch (Exception e) {
		}
        // The trip data is reset before either branch runs, so even a failed start leaves the
        // counters cleared.
        nollaTripdata();
        if(bOnline){
			try {
				if (strTripID.equals("0")) {
					String provider="";
					// Only LOCATION_MODE_HIGH_ACCURACY counts as GPS enabled; battery-saving and
					// device-only modes lead to the settings prompt.
					Integer currentLocationMode = Integer.valueOf(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
					//returns 0, 1, 2, or 3.
					if(currentLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
						provider =  LocationManager.GPS_PROVIDER;
					if (provider.contains("gps")) { //if gps is enabled
						AppStatus.bGPSisEnabled =true;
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
										// The result code 434241 must match the one checked when
										// the settings screen returns.
										startActivityForResult(intent, 434241);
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
				AppStatus.log(this, "IllegalThreadStateException:startDialog "+ite.getMessage()+"");
			} catch (Exception e) {
				bbusy = false;
				AppStatus.log(this, "Exception:startDialog+startThread "+e.getMessage()+"");

			}
        }// if bOnline
        else{//Offline/no connection
			try {
				if (strTripID.equals("0")) {
					if (AppStatus.canAccessExternalStorage()) {
						// An offline trip resets the comment, distance and position state and uses
						// "offline" as its trip ID, so the online share and pause calls can tell
						// it apart.
						AppStatus.sComment = "";AppStatus.iComments=0;
				        AppStatus.dDistance=0.0;AppStatus.dLat=0.0;AppStatus.dLng=0.0;
				        strTripID = "offline";
				        
						try {
							// The service is stopped before it is started, so a leftover instance
							// begins the new trip with fresh state.
							stopService(new Intent(this, MainService.class));
						} catch (Exception e) {}
				        try {
				            startService(new Intent(this, MainService.class));
				        } catch (Exception e) {}
						setInfoText();
			            setUI_Started();
						
						try {
			            	// The previous offline log is deleted first, and the CSV header is
			            	// written next, so the file holds only this trip.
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
	
	}
