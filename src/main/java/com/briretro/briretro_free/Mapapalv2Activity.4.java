package com.briretro.briretro_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. strTripID "0" means no trip is running; any other value is the id of the trip being
 * recorded. The static fields are shared with the other screens of the app.
 */
public class Mapapalv2Activity extends Activity implements
		OnMapReadyCallback {
	private GoogleMap googleMap; /* map yta*/
    private ProgressDialog pd;
    private boolean bbusy;
    public static Boolean bOnline = true;
    public static Boolean bAnonym = false;
    private Integer intSharelevel;
    private Marker m_start;
    private String strLastTrip;
	/* paus eller ta man ett nytt varv */
    private Boolean bPaused;
    private Boolean bBusyStopping;
	public static String strTripID = "0";/* indikation om vi korar eller ej */
    public static String strDescription = "";
    public static String s_sid = "";
    public static String strUser = "";
    private String sShareLink;/* den riktiga delninglanken*/
	private String sShareLink_last_trip;

    /*stop the running trip, the saving is done by StopTripAsyncNew*/
    private void stopDialog(){
    	bBusyStopping=true;
    	try{
    		// The marker icon change has its own try, so a failure there cannot keep the stop task
    		// from starting.
    		try{
    			if(m_start!=null){
    				m_start.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_completed_trip));
    			}
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		// An AsyncTask instance can be executed only once. A second execute throws
    		// IllegalStateException, which the first catch handles.
    		new StopTripAsyncNew().execute();
    		// The share link is kept as the last trip only when at least one position was
    		// recorded. An empty trip leaves strLastTrip unchanged.
    		if(AppStatus.iPosCounter>0){
    			strLastTrip=sShareLink;
    		}
    	}
    	catch(IllegalStateException st){
    		bbusy=false;
    		nollaTripdata();
    		strDescription="";
    		bBusyStopping=false;
    		setUI_Notrip();
    		sShareLink="";
    		AppStatus.log(this,"Exception:stopDialog:stopThread "+st.getMessage());
    		// Closes any progress dialog left open. A failure here is ignored because the state is
    		// already reset.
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
     * Rebuilds the main screen from the static session and trip fields. Each block has its own
     * try, so one missing view does not stop the later blocks.
     */
    private void setInfoText(){
    	/*set welcome message*/
        if(s_sid.equals("")||strUser.equals("")){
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
        	// Only one of the start row and the pause/stop row is visible: start when no trip is
        	// running, pause/stop while one is.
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
    	       	// Share levels 0, 2 and 3 have a text and a colour. Any other value leaves the
    	       	// label as it was. A null intSharelevel throws on unboxing and lands in the catch
    	       	// below.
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
        // This runs after the online/offline block and overrides its privacy-row visibility, so
        // anonymous mode always hides the row. Offline but not anonymous shows it again.
        if(bAnonym){
        	LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
        	layout_privacy_level.setVisibility(View.INVISIBLE);
        }
        else{
        	LinearLayout layout_privacy_level = (LinearLayout)findViewById(R.id.layout_privacy_level);
        	layout_privacy_level.setVisibility(View.VISIBLE);
        }
    	try{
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
    		  // setUI_Started decides itself whether to show "Recording" or "Waiting for GPS",
    		  // based on AppStatus.bGotFirstPos.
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
        	   try{
        		   Intent startDesk = new Intent(Mapapalv2Activity.this,Description.class);
        		   startActivity(startDesk);
        		   overridePendingTransition(0, 0);
        	   }
        	   catch(Exception ss){
        		   AppStatus.log(this,"Exception:addDescription "+ss.getMessage());
        	   }
           }

    @Override
	public void onMapReady(GoogleMap mapa) {
		this.googleMap = mapa;
		 final CameraPosition position;
		 googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		 /*finns det permissions*/
		 if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			 return;
		 }
		 // The saved zoom, bearing and tilt flag are loaded before the camera is built from them.
		 load_map_settings();
		 try{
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
		 fusedLocationProviderClient.getLastLocation().addOnSuccessListener(Mapapalv2Activity.this, new OnSuccessListener<Location>(){
			 @Override
			 public void onSuccess(Location location) {
				 // getLastLocation can report null when no fix is known. The camera then stays at
				 // the saved position.
				 if(location != null){
					 double currentLatitude = location.getLatitude();
					 double currentLongitude = location.getLongitude();
					 LatLng center = new LatLng(currentLatitude, currentLongitude);
					 Log.d("FACEBOOK CONNECT","MyLastLocation coordinat :"+center);
					 // Centers on the last known fix at zoom level 14.
					 googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
				 }
			 }
		});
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
     * Deletes the whole app cache directory, including the directory itself.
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
      * Deletes dir recursively and returns whether the deletion worked. Children are removed first
      * because File.delete fails on a non-empty directory. Stops at the first child that cannot be
      * deleted and returns false. For a plain file it just deletes the file.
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

	/**
	 * Puts the screen in the trip-running state: start disabled, pause/stop enabled. The pause
	 * button reads RESUME while paused. Parts that need a GPS fix appear only after
	 * AppStatus.bGotFirstPos.
	 */
	private void setUI_Started(){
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
		         last_map_view. setVisibility(View.INVISIBLE);
			 }
			 catch (Exception k){}
			 /*Showbutton*/
			 try {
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
	        	if(bOnline==true)
				{
				    	lay3.setVisibility(View.VISIBLE);
							// The share link is shown, and copied as the last trip's link, only
							// once the first position has arrived.
							if(AppStatus.bGotFirstPos){
								textView_sharelink.setVisibility(View.VISIBLE);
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
				 if((AppStatus.bGotFirstPos)){
					 try {
						 LinearLayout buildinPolicy = (LinearLayout)findViewById(R.id.layout_status);
						 buildinPolicy.setVisibility(View.VISIBLE);
						 // 128 of 255 makes the status background about half transparent.
						 buildinPolicy.getBackground().setAlpha(128);/*halv draktig*/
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
					 LinearLayout buildinPolicy = (LinearLayout)findViewById(R.id.layout_status);
					 buildinPolicy.setVisibility(View.GONE);
					 buildinPolicy.getBackground().setAlpha(128);/*halv draktig*/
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

	/**
	 * Puts the screen in the no-trip state: start enabled, pause and stop disabled. It also stops
	 * PauseService and hides all the recording indicators.
	 */
	private void setUI_Notrip(){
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
				if(sShareLink_last_trip==""){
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
				// Rotates the hint text a fixed 8 degrees around the point (20, 0). Duration 0
				// with fillAfter keeps the text tilted right away.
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
				LinearLayout buildinPolicy = (LinearLayout)findViewById(R.id.layout_status);
				buildinPolicy.setVisibility(View.INVISIBLE);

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
	 * Sends the current share link through any app that accepts plain text.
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
     * Request code 46 is the code the camera result comes back with. Nothing starts if no app can
     * take a picture.
     */
    private void dispatchTakePictureIntent() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	if (intent.resolveActivity(getPackageManager()) != null) {
    	startActivityForResult(intent, 46);
    	}
    }
    /**
     * Request code 11 identifies the gallery pick in the activity result.
     */
    public void selectGalleryOrCam()
    {
		Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select");
		 startActivityForResult(chooserIntent, 11);
    }
	   /**
	    * imageUri is not used here. The list holds only the gallery intent, so the chooser wraps
	    * that intent and EXTRA_INITIAL_INTENTS is added only when more intents are in the list.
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
		 * Adds one explicit capture intent per installed camera app. Each intent gets read and
		 * write grants and imageUri as its output target.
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
		 * Uploads one batch of positions, given in posmois, for the current session and trip. The
		 * call is timed for the log. AppStatus.gPositions is cleared before the upload, whatever
		 * the result.
		 */
		private void sendit(String posmois)
		{
			try{
				AppStatus.gPositions="";
				long lPostart=System.currentTimeMillis();
				boolean bAdded=ServerTalk.add_positions( "https://www.trip-server.example/com/com.aspx", s_sid,strTripID,posmois );
				AppStatus.log(this,"**"+"Mapapalv2Activity:sendit:addpositions "+(System.currentTimeMillis()-lPostart)+" millisek");
				if (bAdded){
					AppStatus.log(this,"Mapapalv2Activity:sendit Addpositions OK");
				}
				else
				{
					// A failed upload only shows a toast and writes a log line.
					showToastFromBackground("Check your internetconnection");
					AppStatus.log(this,"Mapapalv2Activity:sendit Addpositions FALSE");
				}
			}
			catch(Exception rAddpos){
				AppStatus.log(this,"Exception:"+"Mapapalv2Activity:sendit:rAddpos "+rAddpos.getMessage());
			}
		}/*sendit*/
		/**
		 * Goes through runOnUiThread, so it can be called from a worker thread.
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
		 * b_on true makes a new spinner dialog and stores it in pd, replacing any earlier one.
		 * false dismisses the one in pd. If none exists the error is only logged. An empty message
		 * leaves the dialog without text.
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
}
