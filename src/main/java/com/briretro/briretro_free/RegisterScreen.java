/*
 * Collects a username, email and password, checks them locally, and registers the account with the
 * server off the main thread. A click validates the input, shows a spinner and starts
 * RegisterUserThread, which calls ServerTalk.user_register, stores the result in its own fields
 * and signals handler2. handler2 runs on the main thread and either opens Mapapalv2Activity, or
 * clears the stored login and shows the server's message. The tmp fields carry input from the
 * click to the thread, and s_sid and sUser carry the session to save_user, which writes them to
 * the fb_briretro preferences.
 */
package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterScreen extends Activity {
 private static final String PREFS = "fb_briretro";
 /**
  * Keys inside the PREFS file; load_user and save_user read and write values under these names.
  */
 private static final String SID_ANONYM = "sid_anonym";
 private static final String USER = "user";
 private static final String PW = "pw";
 private static final String ANONYM = "anonym";
 private static final String SID = "sid";
 
 private String s_sid = "";
 private String s_sid_anonymous = "";
 private String sUser = "";
 private String sEmail = "";
 private String sPw = "";
 /**
  * Copied from the text fields on each click and read later by RegisterUserThread.
  */
 private String tmpUsername="";
 private String tmpPassword="";
 private String tmpEmail="";
  private Boolean bAnonym = false;  
  /**
   * The spinner shown while registering; every show replaces it, and it is dismissed through
   * showPDFromBackground.
   */
  ProgressDialog pd = null;
	 
 @Override
 public void onCreate(Bundle savedInstanceState) {
	try {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		final EditText eUser = (EditText) findViewById(R.id.editText_username_reg);
 	  final EditText eEmail = (EditText) findViewById(R.id.editText_email_reg);
 	  final EditText ePassword = (EditText) findViewById(R.id.editText_password_reg);
 	  Button btnRegister = (Button) findViewById(R.id.button_confirm_register);
 	  // Multiplying by opaque white leaves every color of the button background unchanged.
 	  btnRegister.getBackground().setColorFilter(0xffffffff,
 	  PorterDuff.Mode.MULTIPLY);
  
 	  btnRegister.setOnClickListener(new View.OnClickListener() {
 		  @Override
 		  public void onClick(View v) {
 			  tmpUsername = eUser.getText().toString();
 			  tmpPassword = ePassword.getText().toString();
 			  tmpEmail = eEmail.getText().toString();
			// Username and password both need at least 5 characters before the email is checked;
			// shorter input only shows a toast.
			if (tmpPassword.length() >= 5 && tmpUsername.length() >= 5) {
				if (isValidEmail(tmpEmail)) {
					try {
						// The spinner is requested before the thread starts, and both the thread
						// and handler2 later ask to dismiss it.
						showPDFromBackground("Working...", true);
 						RegisterUserThread loginThread = new RegisterUserThread();
  						loginThread.start();
 					} catch (Exception e) {
 						AppStatus.log(RegisterScreen.this, "user_register " + e.getMessage()); 	
 					}
				} else {
					showToastFromBackground("Email is not valid"); 
 				}
 			} else {  
 				showToastFromBackground("Username and Password must be 5-30 letters!");
 			}
		}
 	 });
 	  
  	} catch (Exception e2) {  
  	}
 }
 
	 private boolean isValidEmail(String s) {
		 boolean bRet = false;
		try {
			if (s.lastIndexOf(".") > s.indexOf("@") + 1 && s.indexOf("@") > 0) {
				bRet = true;
			}
		} catch (Exception e) { 
		}
		return bRet;
	}

 @Override
 public void onBackPressed() {
	 try {
		 // Finishes this screen and opens LoginScreen with no transition animation.
		 finish();
         overridePendingTransition(0, 0);
         Intent ii = new Intent(RegisterScreen.this, LoginScreen.class);
         startActivity(ii);
	} catch (Exception ee) {
 	}
}

 private void load_user() {
  try {
	   SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	   // Missing keys fall back to empty strings and false.
	   this.s_sid = prefs.getString(SID, "");
	   this.s_sid_anonymous = prefs.getString(SID_ANONYM, "");
	   this.sUser = prefs.getString(USER, "");
	   this.bAnonym = prefs.getBoolean(ANONYM, false);
 } catch (Exception e) { 
	     AppStatus.log(RegisterScreen.this, "Exception:load_user " + e.getMessage() ); 
  }
}
 
 private void save_user() {
 	//save in shared prefs
 	try {
 		SharedPreferences settings = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
 		// Writes the sid, user name and anonymous flag, and commit blocks until they are written.
 		// The anonymous sid is only read, in load_user, and never written here.
 		settings.edit().putString(SID, this.s_sid)
 		.putString(USER, this.sUser)
 		.putBoolean(ANONYM, this.bAnonym)
 		.commit();
 	}
 	catch ( Exception e ) { 
 	 		AppStatus.log( RegisterScreen.this, "Exception:save_user " + e.getMessage()  ); 
 	}
}

 private void about_dialog() {
      try {
    	  this.save_user();
      final Dialog dialogAbout = new Dialog(RegisterScreen.this); 
	  dialogAbout.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  dialogAbout.setContentView(R.layout.about);
	  WindowManager.LayoutParams params = dialogAbout.getWindow().getAttributes();
      params.height = WindowManager.LayoutParams.FILL_PARENT;
      params.width = WindowManager.LayoutParams.FILL_PARENT;
      dialogAbout.getWindow().setAttributes(params);
      // The version shown is the installed package's versionName.
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
   	dialogAbout.setCancelable(true); 
   	TextView tvv = (TextView) dialogAbout
            .findViewById(R.id.textView_version_about);
   	tvv.setText(version);
   	TextView tv = (TextView) dialogAbout.findViewById(R.id.TextView09_link);
   	String htmlString= "\u0095Manage your trips from a browser at <b><font color='blue'>Tripmapper.example</font></b> where you can also browse and view other trips made searchable by their owners.";        
	tv.setText(Html.fromHtml(htmlString));   
   	
   	ImageView iw = (ImageView) dialogAbout.findViewById(R.id.imageview_close);
   	iw.setOnClickListener(new ImageView.OnClickListener() {
         public void onClick(View v) {
                 dialogAbout.dismiss();
               }
         });            

   	tv.setOnClickListener(new  TextView.OnClickListener() {
  		 public void onClick(View v) {
  			try {
  				Intent intent = new Intent(Intent.ACTION_VIEW);
  				intent.setData(Uri.parse("https://www.tripmapper.example/"));
  				startActivity(intent);
  				
  			} catch (Exception eee) { 
  				AppStatus.log( RegisterScreen.this, "Exception:layout_web " + eee.getMessage()  ); 
  			}
  		 }
  	 });

	  dialogAbout.show();	   
     } 
     catch ( Exception ee ) {
    	 AppStatus.log( RegisterScreen.this, "register " + ee.getMessage()  ); 
    	 // Any failure while building the dialog is logged and then ends the whole process.
    	 System.exit(0); 
     }
 }

 
private class RegisterUserThread extends Thread {
     JSONObject json;
     Boolean bRet = false;
     String sRet = "";
     @Override  
     public void run() {
      	try {
  			// If the call throws, json stays null and the else branch below reports a connection
  			// error with AppStatus.sMessage prepended.
  			json = ServerTalk.user_register("https://www.tripmapper.example/com/com.aspx", tmpUsername, tmpPassword, tmpEmail); 
      	} catch (Exception e) {
     		AppStatus.log(RegisterScreen.this, "register " + e.getMessage());
     	}
 		try {
 	     	showPDFromBackground("", false);
 		} catch (Exception e) {
     		AppStatus.log(RegisterScreen.this, "login " + e.getMessage());
     	}
     	if ( json != null ) {
         	JSONObject jsonRet;
 			try {
 				jsonRet = json.getJSONObject("ret");
 	        	String status = jsonRet.getString("status");
 	        	// Only status "ok" counts as success; the returned sid and the typed username are
 	        	// saved right away, from this worker thread.
 	        	if (status.equals("ok")) {
 	        		s_sid = jsonRet.getString("sid");
 	        		sUser = tmpUsername;
 	        		save_user(); 
 	        		bRet = true;
 	        	} else {
 	         		try {
 		        		// Any other status keeps bRet false and uses the server's msg as the text
 		        		// for the dialog.
 		        		sRet = jsonRet.getString("msg");
 		        		bRet = false;
 	         		} catch (Exception e) {
 	         			AppStatus.log(RegisterScreen.this, "login " + e.getMessage());
 	 	         	}
 	        	}
 			} catch (JSONException e) {
 				AppStatus.log(RegisterScreen.this, "login " + e.getMessage());
 				// A malformed reply shows the JSON parser's message instead.
 				sRet = e.getMessage();
 			}
     	} else {
     		sRet = AppStatus.sMessage + "\nConnection error. \nPlease try again.";
     		bRet = false;
     	}
	  	// handler2 was created along with this thread object inside onClick, on the main thread.
	  	// Its Handler() therefore binds to the main looper, and handleMessage runs there, reading
	  	// the bRet and sRet values set above.
	  	handler2.sendEmptyMessage(0);
     } 

        // Handler that receives the result of the thread on the main thread
     private Handler handler2 = new Handler() {
     	@Override
     	public void handleMessage(Message msg) {
	        try {
	        	showPDFromBackground("", false);
	        	if (bRet) {
	 	         	finish();
		            overridePendingTransition(0, 0); 
		        	// Go for the main screen
	        		Intent i = new Intent(RegisterScreen.this,  Mapapalv2Activity.class);
	        		startActivity(i);
	        	} else {
	        		// A failed registration clears any stored sid and user name, then shows sRet
	        		// in a dialog.
	        		sUser = "";
	        		s_sid = "";
	    	    	save_user();
	        		messageBox(RegisterScreen.this, "Information",sRet,"Close");
	        	}
	        } catch (Exception ee2) {
	        	AppStatus.log(RegisterScreen.this, "ValidateUserThread " + ee2.getMessage());
	        }
     	}
     };
}

/**
 * Posts to the UI thread, so any thread may call it. With on, it creates a new spinner in pd and
 * adds the message only when it is non-empty. With off, it dismisses the current pd, and if there
 * is no pd the exception is logged.
 */
public void showPDFromBackground (final String message, final boolean on) {
 	try {
 		runOnUiThread(new Runnable() {
 		    public void run() {
 		    	if (on) {
 	 		    	try {
 	 		    		pd = new ProgressDialog(RegisterScreen.this); 
 			             pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
 			             if (!message.equals("")) {
 			            	 pd.setMessage(message); 
 			             } 
            	     pd.setCancelable(true);  
 			             pd.show();
 	 		    	} catch (Exception pde) { 
 	 		    		AppStatus.log(RegisterScreen.this, "showPdfrom... " + pde.getMessage());  
 	 		    	}
 		    	} else {
 	 		    	try {
 	 		    		pd.dismiss();
 	 		    	} catch (Exception pde) { 
 	 		    		AppStatus.log(RegisterScreen.this, "showPdfrom... " + pde.getMessage());  
 	 		    	}
 		    	}
 		    }
 		});      
	} catch (Exception e) { 
		AppStatus.log(this, "showPDFromBackground "+ e.getMessage()); 
	}
}

 private void messageBox( Context ctxt, String title, String string, String what2do) {
  try {
     AlertDialog.Builder messageBox = new AlertDialog.Builder(ctxt);
     // Prefixing with "" turns a null argument into the text "null" rather than an exception.
     messageBox.setTitle(""+title);
     messageBox.setMessage(""+string);
     messageBox.setPositiveButton(""+what2do,
     new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
             dialog.dismiss();
         }
     });
     messageBox.show();
  } catch (Exception ee) {  }
 }

 public void showToastFromBackground( final String message) {
 	try {
 		// Posting to the UI thread lets worker threads show the toast.
 		runOnUiThread(new Runnable() {
 		    public void run() {
 	 		    Toast.makeText(RegisterScreen.this, message, Toast.LENGTH_LONG).show(); 
 		    }
 		});      
	} catch (Exception e) { 
	    AppStatus.log(RegisterScreen.this, "showToastFromBackground "+ e.getMessage()); 
  }
} 
}
