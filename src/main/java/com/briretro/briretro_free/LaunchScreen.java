/*
 * Startup screen that loads a saved session and either forwards straight to the map activity or
 * lets the user choose anonymous use or account login. It shows a one-time disclosure dialog and,
 * on agreement, asks for fine location permission. Session fields are read from and written back
 * to the "fb_briretro" preferences by load_user and save_user around every screen change. The
 * separate "MyPrefs" file holds only the flag that the disclosure was accepted. Anonymous mode
 * reuses a stored anonymous session id, or fetches one on a background thread whose result returns
 * to the UI thread through a Handler.
 */
package com.briretro.briretro_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchScreen extends Activity {

	/**
	 * Keys into the "fb_briretro" preferences file; the same key names are used by both load_user
	 * and save_user, so renaming one breaks reading back stored sessions.
	 */
	private static final String PREFS = "fb_briretro";
	private static final String USER = "user";
	private static final String PW = "pw";
	private static final String SID = "sid";
	private static final String SID_ANONYM = "sid_anonym";
	private static final String ANONYM = "anonym";
	private static final Boolean DISCLOSURE_SHOWN = false;	

	// Settings sharedpreferences
    private SharedPreferences mSharedPreferences;
	
	/**
	 * Session id currently in use; an empty string means no session, which is the default
	 * load_user gives on first run.
	 */
	private String s_sid = "";
	private String s_sid_anonymous = "";
	private String sUser = "";
	private Boolean bAnonym = false;
	/**
	 * Guard so showAlert never stacks a second alert while one is open; it is cleared only by the
	 * alert's button, its cancel, or a failed show.
	 */
	private Boolean bAlertDialogVisas = false;
    /**
     * In-memory copy of the disclosure flag; disclosure_dialog sets it to true as soon as the
     * dialog opens, but the stored flag is written only when the user presses agree.
     */
    private boolean bDisclosureHasBeenShown=false;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // This file is distinct from PREFS and holds only the disclosure flag, so clearing session
	    // data does not bring the disclosure back.
	    mSharedPreferences = this.getSharedPreferences("MyPrefs", MODE_PRIVATE);
	    bDisclosureHasBeenShown = mSharedPreferences.getBoolean("flag_disclosure_already_shown2", false);
	    

		// A failure in the rename log is only printed; onCreate returns early only if printing the
		// stack trace itself throws.
		try {
			AppStatus.logRename(this);
		} catch (Exception e1) {
			try {
				e1.printStackTrace();
			} catch (Exception e2) {
				return;
			}
		}
		try {
	    	// Load stored variables
	    	load_user();
	    	
	    	// If disclosure has taken place and user is not anonymous and session/user stored
	        if(bDisclosureHasBeenShown && !s_sid.equals("") && !sUser.equals("") && !bAnonym) {
	            // Forward path: the disclosure was accepted and a named, non-anonymous session is
	            // stored, so the user goes straight to the map screen with no transition
	            // animation.
	            this.finish();
	            overridePendingTransition(0,0);
	            Intent intent = new Intent(this, Mapapalv2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   			
	        	startActivity(intent);                        		    		
	    	}
	    	    	
	    	// Set layout
			super.onCreate(savedInstanceState);
	        // Any exception from here down is swallowed by the outer catch, so a missing view id
	        // silently leaves later buttons without listeners.
	        setContentView(R.layout.launchscreen);

	        // Show disclosure until it has been shown once
			if(bDisclosureHasBeenShown==false)
			{
				// On first launch, and on any launch until agree is pressed, the disclosure dialog
				// covers this layout.
				disclosure_dialog();		
			}
			
	        // animation for info text for anonymous mode
	        TextView tt = (TextView) findViewById(R.id.text_anonym_info);
	        tt.bringToFront();
	        // Tilts the info text from 0 to 8 degrees around an absolute pivot 20 pixels right of
	        // its left edge over one second; fill-after keeps it tilted once the animation ends.
	        RotateAnimation rotate = new RotateAnimation(0, 8, 20, 0);
	        rotate.setRepeatMode(0);
	        rotate.setDuration(1000);
	        rotate.setFillEnabled(true);
	        rotate.setFillAfter(true);
	        rotate.setRepeatCount(0);
	        tt.startAnimation(rotate);             				
	        
	    	// Exit, use without account
			Button button = (Button) findViewById(R.id.button_toanonym);
			// MULTIPLY with white keeps each background pixel's colour, since every channel is
			// multiplied by full intensity.
			button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	// Marks the state as anonymous before any network call, because
	            	// GetAnonymousSID copies the returned sid into s_sid_anonymous only while
	            	// bAnonym is true.
	            	sUser="Anonymous";
	            	bAnonym=true;
	            	// A stored anonymous sid longer than two characters is reused without
	            	// contacting the server; for example a saved "abc" passes, while the empty
	            	// first-run value falls through to the fetch.
	            	if(s_sid_anonymous.length()>2) {
	            		s_sid = s_sid_anonymous;
	            		save_user();

	    	            finish();
	    	            overridePendingTransition(0,0);
	    	            Intent intent = new Intent(LaunchScreen.this, Mapapalv2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   			
	    	        	startActivity(intent);                        		    	            		
	            	}
	            	else {
	            		// Constructing the thread here on the UI thread binds its handler2 to the
	            		// main looper, so its result handling may touch views and start
	            		// activities.
	            		new GetAnonymousSID().start();
	            	}
	            }
	        });	
 
	        // animation for info text for account mode
	        TextView tt2 = (TextView) findViewById(R.id.text_user_info);
	        tt2.bringToFront();
	        RotateAnimation rotate2 = new RotateAnimation(0, 8, 20, 0);
	        rotate2.setRepeatMode(0);
	        rotate2.setDuration(1000);
	        rotate2.setFillEnabled(true);
	        rotate2.setFillAfter(true);
	        rotate2.setRepeatCount(0);
	        tt2.startAnimation(rotate2);             		        
	        
	        
			Button button2 = (Button) findViewById(R.id.button_tologin);
			button2.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
	        button2.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Leaving anonymous mode clears the anonymous user and sid so the login screen
	            	// starts blank; s_sid_anonymous is kept for a later return to anonymous use.
	            	if(bAnonym) {
	            		sUser = "";
	            		s_sid = "";
	            	}
	            	bAnonym=false;
            		// Saved before finishing so the login screen reads the updated values from
            		// preferences.
            		save_user();

		            finish();    
		            overridePendingTransition(0,0);
	            	Intent intent = new Intent(LaunchScreen.this, LoginScreen.class);			            	
	            	startActivity(intent); 
	            }
	        });	 
	        
	        
			// About
			Button buttonaboutlogin = (Button) findViewById(R.id.button_about_login);
			buttonaboutlogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					about_dialog();
				}
			});	
			        
        }
		catch(Exception e) {
		}
	}	// onCreate()
	
  
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    // 111 is the request code passed in hasLocationPermissions, tying this result to that
	    // request.
	    switch (requestCode) {
	        case 111:
	        	try
	        	{
	        		boolean bLocFine = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  ? false : true;
	        	}
	        	catch(Exception e)
	        	{
	      	      AppStatus.log(LaunchScreen.this, "Exception:onRequestPermissionsResult "+e.getMessage());        		
	        	}	            
	    }
	}

	
	
	
	private boolean hasLocationPermissions()
	{		
	    // The request is made only when fine location is not already granted; the result arrives
	    // asynchronously in onRequestPermissionsResult.
	    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
	    {
	        ActivityCompat.requestPermissions(this,
	                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 111);
	    	
	        return false;
	    }
		
		return false;
	}	
	
	
	// read settings
	private void load_user() {
		try {
			// Missing keys default to empty strings and false, which the onCreate checks treat as
			// no stored session.
			SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
			s_sid = prefs.getString(SID, "");
			s_sid_anonymous = prefs.getString(SID_ANONYM, "");
			sUser = prefs.getString(USER, "");
			bAnonym = prefs.getBoolean(ANONYM, false);
		}
		catch(Exception e) {
            AppStatus.log(LaunchScreen.this, "Exception:load_user "+e.getMessage());
		}
	}
	
	
	// save settings
	private void save_user() {
		try {
			// commit writes synchronously, so the values are on disk before the callers finish
			// this activity and start the next one.
			getSharedPreferences(PREFS, MODE_PRIVATE).edit()
			.putString(SID, s_sid)
			.putString(SID_ANONYM, s_sid_anonymous)
			.putString(USER, sUser)
			.putBoolean(ANONYM, bAnonym)
			.commit();			
		}
		catch(Exception e) {
            AppStatus.log(LaunchScreen.this, "Exception:save_user "+e.getMessage());
		}
	}
	

    @Override
    public void onBackPressed() {
    	// Back ends the whole process, not just this activity.
    	System.exit(0);
    }	
    
	
    // Show info about application
	private void about_dialog() {
	   
		try {			
			
			// store current credentials
			save_user();

			final Dialog dialogAbout = new Dialog(this);
			// requestFeature must come before setContentView, or Android throws when the feature
			// is requested after content is added.
			dialogAbout.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogAbout.setContentView(R.layout.about);

			// Window attributes are changed after setContentView so the dialog fills the screen in
			// both directions.
			WindowManager.LayoutParams lp = dialogAbout.getWindow().getAttributes();
			lp.height = LayoutParams.MATCH_PARENT;
			lp.width = LayoutParams.MATCH_PARENT;
			dialogAbout.getWindow().setAttributes(lp);			
			
			// set version
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionName comes from the installed package, so the shown version matches the build
			// that is running.
			String version = pInfo.versionName;
			dialogAbout.setCancelable(true);
			
			TextView v = (TextView) dialogAbout.findViewById(R.id.textView_version_about);
			v.setText(version);
			
			TextView link = (TextView) dialogAbout.findViewById(R.id.TextView09_link);
			// Html.fromHtml renders the bold and font tags, and the leading character acts as the
			// bullet before the sentence.
			link.setText(Html.fromHtml("\u0095"+"Manage your trips from a browser at "+"<b><font color='blue'>Tripmaps.example</font></b> where you can also browse and view other trips made searchable by their owners."));			
					
			// Close
			ImageView imageview_close = (ImageView) dialogAbout.findViewById(R.id.imageview_close);
			imageview_close.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
	            	dialogAbout.dismiss();
				}
			});
			
			// Link to the web site
			link.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
		        	try {
		        		Intent i = new Intent(Intent.ACTION_VIEW);
		        		String sUrl = "https://www.tripmaps.example/";
		        		i.setData(Uri.parse(sUrl));
		        		startActivity(i);
		        	}
		        	catch(Exception e) {
		        		AppStatus.log(LaunchScreen.this, "Exception:layout_web "+e.getMessage());        		
		        	}
				}
			});
						
			dialogAbout.show();
		}
		catch(Exception e) {
			// Any failure building the about dialog, including a missing package entry, logs and
			// then ends the process.
			AppStatus.log(LaunchScreen.this, "register "+e.getMessage());			
			System.exit(0);
		}
	}	
	
	
	@SuppressWarnings("unused")
	private class GetAnonymousSID extends Thread {
		
		/**
		 * Result flags written by run on the worker thread and read later by handler2; sRet keeps
		 * the server's message or the JSON error text.
		 */
		Boolean bRet = false;
		String sRet = "";

		@Override
    	public void run() {
    		JSONObject rootObject=null;

            try {          	  
          	  // Authenticates with the current user name, "Anonymous" when started from the
          	  // anonymous button, and an empty password.
          	  rootObject = ServerTalk.user_authenticate("https://www.tripmaps.example/com/com.aspx", sUser, "");
            }
            catch (Exception e) {
          	  AppStatus.log(LaunchScreen.this, "login "+e.getMessage());
            }

        	// A null root, from a thrown exception or an empty reply, counts as failure and
        	// reaches the handler with bRet false.
        	if(rootObject != null) {	            	
                try { 

                	JSONObject jsonObj;
                	jsonObj = rootObject.getJSONObject("ret");                	
                	
                	String status = jsonObj.getString("status");
                                
                	// Only status "ok" stores the new sid and user; any other status leaves the
                	// stored session unchanged and keeps the server message.
                	if(status.equals("ok")) {	            		
	                	s_sid = jsonObj.getString("sid"); 
	            		sUser = jsonObj.getString("username");
	            		// The sid is copied to the anonymous slot only in anonymous mode, which is
	            		// what lets the handler and later launches reuse it.
	            		if(bAnonym==true) {
	            			s_sid_anonymous = s_sid;
	            		}
	                	
	            		save_user();	                	 	            		
	            		bRet=true;		            		
                	}
                	else {              		                	
                		try { 	            			
	                		sRet = jsonObj.getString("msg");
	                		bRet=false;
                		}
                		catch (Exception e) {
       	                  AppStatus.log(LaunchScreen.this, "login "+e.getMessage());
                		}
                	}
                }
            	catch (JSONException e) {
            		AppStatus.log(LaunchScreen.this, "login "+e.getMessage());            			
            		sRet = e.getMessage();
                }              
        	}
        	else {
        		// The completion message below is sent on every path, so the handler always runs
        		// once per thread.
        		bRet = false;
        	}
        	    	
            // Send empty message to indicate thread complete
            handler2.sendEmptyMessage(0);

    	}
		
		
    	// Handles return data
        private Handler handler2 = new Handler() {
    		// Runs on the main looper: on success it switches to the map screen, on failure it
    		// alerts and clears the user and sid.
    		public void handleMessage(Message msg) {
                try {
                	if(bRet) {
                		
	            		// Success moves on only when the anonymous sid was filled in run; a
	            		// successful reply while not anonymous saves but stays on this screen.
	            		if(s_sid_anonymous.length()>2) {
	            			s_sid=s_sid_anonymous;
		            		
		            		bAnonym=true;
		            		save_user();
		            		
		    	            finish();
		    	            overridePendingTransition(0,0);
		    	            Intent intent = new Intent(LaunchScreen.this, Mapapalv2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   			
		    	        	startActivity(intent);                        		    		                			
	            		}
                	}                	
                	else {	            		
                    	// AppStatus.sMessage is prefixed to the error text, and showAlert clears
                    	// it instead when an alert is already visible.
                    	showAlert("Information", AppStatus.sMessage+"\nConnection error.\nPlease try again.", "OK", true);
	            		sUser = "";
	            		s_sid = "";
	            		save_user();
                	}
                }
                catch (Exception e) {
                    AppStatus.log(LaunchScreen.this, "ValidateUserThread "+e.getMessage());
                }
            }    		
        };			
        
	}
	
	

	private void showAlert(String sTitle, String sMessage, String sButtonText, boolean bCancelable) {   
		
		// First call shows the dialog and sets the guard; a second call while it is open only
		// empties AppStatus.sMessage.
		if(bAlertDialogVisas==false) {        		
			bAlertDialogVisas=true;
		    try {
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(LaunchScreen.this);
		    	dialog.setCancelable(bCancelable);
		    	if(sTitle.equals("")==false) {
		    		dialog.setTitle(sTitle);
		    	}
		    	if(sMessage.equals("")==false) {
		    		dialog.setMessage(sMessage);
		    	}
	    	
		    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		public void onCancel(DialogInterface dialogInterface) {
		    			bAlertDialogVisas=false;
		    		}
		    	});
		    	dialog.setPositiveButton(sButtonText, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialogInterface, int which) {
		    			bAlertDialogVisas=false;
		    		}
		    	});
		    
		    	dialog.show();
		    }
		    catch(Exception e) {
		    	bAlertDialogVisas=false;
		    }
		}
		else {
			// The pending status text is dropped rather than queued, so it does not carry over
			// into a later alert.
			AppStatus.sMessage="";
		}
	}       		
	
	
	private void disclosure_dialog() {
		
		try {			
			// Set before saving so the in-memory state matches the dialog already being shown,
			// even if the user later exits.
			bDisclosureHasBeenShown=true;
			
			// store current credentials
			save_user();

			final Dialog dialogDisclosure = new Dialog(this);
			// Same order rule as the about dialog: the feature is requested before content is set.
			dialogDisclosure.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogDisclosure.setContentView(R.layout.disclosure);

			WindowManager.LayoutParams lp = dialogDisclosure.getWindow().getAttributes();
			lp.height = LayoutParams.MATCH_PARENT;
			lp.width = LayoutParams.MATCH_PARENT;
			dialogDisclosure.getWindow().setAttributes(lp);			
								
			dialogDisclosure.setCancelable(true);
			
			Button button_exit_disclosure = (Button) dialogDisclosure.findViewById(R.id.button_exit_disclosure);
		    button_exit_disclosure.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	dialogDisclosure.dismiss(); 
		            
			        // Declining the disclosure ends the process, so the app cannot be used until
			        // the user agrees.
			        System.exit(0);	      		            
		        }
		    });			
		    
		    Button button_agree_disclosure = (Button) dialogDisclosure.findViewById(R.id.button_agree_disclosure);
		    button_agree_disclosure.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {		        		        	
		        	// Starts the permission request; its result is handled separately and does not
		        	// block closing this dialog.
		        	hasLocationPermissions();
		        	
				    
					// Persisting the flag here means the disclosure is skipped on later launches
					// only after an explicit agree.
					mSharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putBoolean("flag_disclosure_already_shown2", true);
					editor.commit();	
					
		        	dialogDisclosure.dismiss(); 
		        	
		        }
		    });			
							
			dialogDisclosure.show();
		}
		catch(Exception e) {
			AppStatus.log(LaunchScreen.this, "register "+e.getMessage());			
			System.exit(0);
		}
	
	}	
	
	
}
