/*
 * Signs a user in to the trip server and then opens the map screen, storing the session id,
 * username and anonymous flag in private shared preferences. At start the stored values are read;
 * a non-anonymous user with both a session id and a username skips straight to the map activity,
 * and anyone else gets the login form. Login and password-reset requests run on worker threads,
 * which read the typed values from shared fields and show a spinner through runOnUiThread. Each
 * worker then posts one empty message to a Handler bound to the UI thread, which acts on the
 * result. The listeners check the shared bBusy flag, which the workers hold during a request.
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
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends Activity {

	/**
	 * Keys into the "fb_briretro" preferences file; load_user and save_user must use the same
	 * keys, or a stored session is lost.
	 */
	private static final String PREFS = "fb_briretro";
	private static final String SID = "sid";
	private static final String USER = "user";
	private static final String ANONYM = "anonym";
	private static final String SID_ANONYM = "sid_anonym";
	/**
	 * Session id and username from the last successful login; an empty string means none is
	 * stored.
	 */
	private String s_sid = "";
	private String sUser = "";
	/**
	 * Set while a request is running; each listener checks it and does nothing when it is set.
	 */
	private boolean bBusy = false;
	/**
	 * Written by the UI listeners just before a worker starts, and read by that worker, so the
	 * values belong to the most recent request.
	 */
	private String tmpUsername = "";
	private String tmpPassword = "";
	/**
	 * True marks an anonymous session; it forces the login form even when a session id is stored.
	 */
	private Boolean bAnonym = false;
	/**
	 * The spinner shared between show and hide calls; a hide only dismisses the most recently
	 * created dialog.
	 */
	private ProgressDialog pd = null;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		try {	
			// The stored values must be loaded before the check below decides whether the form is
			// needed.
			load_user();
			
			// Skips the form only when both strings are non-empty and the user is not anonymous;
			// for example, sid "abc" with an empty user still shows the form.
			if (s_sid.equals("") || sUser.equals("") || bAnonym) {
				// OK

			} else {
				//Already logged in... jump straight in
				finish();
				overridePendingTransition(0, 0);
				startActivity(new Intent(this, Mapapalv2Activity.class));
			}
	        
	        // Runs on both paths, because an Activity's onCreate must always call super, even
	        // after finish().
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.login);
	        
			final EditText eUser=(EditText)findViewById(R.id.editText_username);
			final EditText ePassword=(EditText)findViewById(R.id.editText_password);
			
			
			// The keyboard's Done action on the password field starts the same login as the
			// button.
			ePassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											    	
			    	if (actionId == EditorInfo.IME_ACTION_DONE) {
			        	if (!bBusy) {
			        		tmpUsername = eUser.getText().toString();
			        		tmpPassword = ePassword.getText().toString();
			        		// The check is "> 4", so each value needs at least 5 characters:
			        		// "anna" is rejected and "annab" is accepted.
			        		if (tmpUsername.length() > 4 && tmpPassword.length() > 4
			        				) {
			        			bBusy = true;
			        			new ValidateUserThread().start();
			        		} else {
			        			messageBox(LoginScreen.this, "Information", "A Username or Password must be 5-30 letters!...", "Close");
			        		}
			        	}
			        	
			        }
			        // Returns true for every action, so the editor's default handling never runs
			        // for this field.
			        return true;
			    }
			});
			
			
			final Button button_login = (Button)findViewById(R.id.button_login);
			button_login.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
			button_login.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	if (!bBusy) {
		        		tmpUsername = eUser.getText().toString();
		        		tmpPassword = ePassword.getText().toString();
		        		if (tmpUsername.length() > 4 && tmpPassword.length() > 4
		        				) {
							bBusy = true;
							new ValidateUserThread().start();
						} else {
							messageBox(LoginScreen.this, "Information", "A Username or Password must be 5-30 letters!...", "Close");
						}
		        	}
		        }
		    });	
			
			final Button registerbutton = (Button)findViewById(R.id.button_register);
			registerbutton.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
			registerbutton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// This screen is finished before the register screen opens, so Back there does
		        	// not return here.
		        	finish();
					overridePendingTransition(0, 0);
					Intent myIntent = new Intent(LoginScreen.this, RegisterScreen.class);
					LoginScreen.this.startActivity(myIntent);
		        }
		    });	
			
			
			
			final Button button_info = (Button)findViewById(R.id.button_about_login);
			button_info.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{	
					about_dialog();
				}
			});
			
			
			
			final TextView textview_forgotpassword = (TextView)findViewById(R.id.textview_forgotpassword);
			// The click is ignored while a request is running.
			textview_forgotpassword.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{	if (!bBusy) reset_password();
				}
			});
		} catch(Exception e) {}
	}

	
	@Override
    public void onBackPressed() {
		// Back goes to the launch screen instead of whatever activity came before this one.
		finish();
		overridePendingTransition(0, 0);
		startActivity(new Intent(this, LaunchScreen.class));
    }
	
	
	private void load_user() {
		try {
			SharedPreferences bf = getSharedPreferences(LoginScreen.PREFS, Context.MODE_PRIVATE);
			s_sid = bf.getString(LoginScreen.SID, "");
			sUser = bf.getString(LoginScreen.USER, "");
			bAnonym = bf.getBoolean(LoginScreen.ANONYM, false);
		} catch (Exception e) {
			AppStatus.log(LoginScreen.this, "Exception:load_user "+e.getMessage());
		}
	}
	
	
	private void save_user() {
		try {
			// apply() writes in the background, so a read right after this call may still see the
			// old values.
			getSharedPreferences(LoginScreen.PREFS, Context.MODE_PRIVATE).edit().putString(LoginScreen.SID, s_sid)
		    											   		  .putString(LoginScreen.USER, sUser)
		    											   		  .putBoolean(LoginScreen.ANONYM, bAnonym)
		    											   		  .apply();
		} catch (Exception e) {
			AppStatus.log(LoginScreen.this, "Exception:save_user "+e.getMessage());
		}
	}
	
	
	private void about_dialog() {
		try
			{
			// Writes the current fields back to preferences before the dialog is built.
			save_user();
			
			final Dialog dialogAbout = new Dialog(this);
			Window w = dialogAbout.getWindow();
			dialogAbout.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogAbout.setContentView(R.layout.about);
			WindowManager.LayoutParams params = dialogAbout.getWindow().getAttributes();
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			w.setAttributes(params);
			
			// Shows the installed package's versionName in the dialog.
			String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
			dialogAbout.setCancelable(true);

			TextView tv = (TextView)dialogAbout.findViewById(R.id.textView_version_about);
			tv.setText(version);
			TextView tv_link = (TextView)dialogAbout.findViewById(R.id.TextView09_link);
			tv_link.setText(Html.fromHtml("\u0095Manage your trips from a browser at <b><font color='blue'>Tripsite.example</font></b> where you can also browse and view other trips made searchable by their owners."));

			ImageView icon_close = (ImageView)dialogAbout.findViewById(R.id.imageview_close);
			icon_close.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{
					dialogAbout.dismiss();
				}
			});
			
			tv_link.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{
				try
					{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.tripsite.example/"));
					startActivity(intent);
					} catch (Exception e) {AppStatus.log(LoginScreen.this, "Exception:layout_web "+e.getMessage());} 
				}
			});
			
			
			dialogAbout.show();
			} catch(Exception e) {AppStatus.log(LoginScreen.this, "register "+e.getMessage());
			// If building the dialog fails for any reason, the error is logged and the whole
			// process ends.
			System.exit(0);}
	}

	
	
	
	private void reset_password() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(LoginScreen.this);

			alert.setTitle("Forgot your password?");
			alert.setMessage("Enter username or email");

			// Set an EditText view to get user input 
			final EditText input = new EditText(LoginScreen.this);
			// Caps the typed username or email at 100 characters.
			int maxLength = 100;
			input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
			input.setText("");
			alert.setView(input);

			alert.setPositiveButton("Request new password", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!bBusy) {
        			tmpUsername  = input.getText().toString();
        			
        			// Uses the same minimum as login: at least 5 characters. The request runs on
        			// ResetPwThread, which raises bBusy itself once it starts.
        			if (tmpUsername.length() > 4
        					) {
						new ResetPwThread().start();
					} else {
						messageBox(LoginScreen.this, "Information", "Not a valid username or email.\nPlease try again", "Ok");
					}
					
					
				}
			}});
			alert.show();
		} catch(Exception e) {AppStatus.log(LoginScreen.this, "Exception:addComment "+e.getMessage());}
	}
	
	
	
	/**
	 * Builds a one-button alert whose button only dismisses it. Prefixing "" makes a null argument
	 * show as "null" instead of failing.
	 */
	private void messageBox(final Context context, String sTitle, String sText, String sKeyText) {
		try {
			AlertDialog.Builder alert3 = new AlertDialog.Builder(context);
	        alert3.setTitle(""+sTitle);
	        alert3.setMessage(""+sText);
	        alert3.setPositiveButton(""+sKeyText, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
	        });
	        alert3.show();
		} catch(Exception e) {}
	}
	
	
	/**
	 * Safe to call from any thread because the dialog work is posted to the UI thread. A call with
	 * b_on false before any call with b_on true hits a null pd, and that error is caught and
	 * logged.
	 */
	public void showPDFromBackground(final String message, final boolean b_on) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					if (b_on) {
						try {
							pd = new ProgressDialog(LoginScreen.this);
				        	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        	// An empty message leaves the spinner without text.
				        	if (!message.equals("")) pd.setMessage(message);
				        	pd.setCancelable(true);
				        	pd.show();
						}catch(Exception e) {AppStatus.log(LoginScreen.this, "showPdfrom... "+e.getMessage());}
					} else {
						try {
							pd.dismiss();
						}catch(Exception e) {AppStatus.log(LoginScreen.this, "showPdfrom... "+e.getMessage());}
					}
				}
			});
		} catch(Exception e) {AppStatus.log(this, "showPDFromBackground "+e.getMessage());}
	}
	
	
	/**
	 * Lets worker threads show a long toast by posting it to the UI thread.
	 */
	public void showToastFromBackground(final String message) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
						Toast.makeText(LoginScreen.this, message, Toast.LENGTH_LONG).show();
				}
			});
		} catch(Exception e) {AppStatus.log(this, "showToastFromBackground "+e.getMessage());}
	}
	
	
	
	
	/**
	 * The worker authenticates with the server; its results travel to handler2 in the fields bRet
	 * and sRet.
	 */
	private class ValidateUserThread extends Thread {
		Boolean bRet = false;
		String sRet = "";
		
		public void run() {
			
			JSONObject json = null;
			try {
				// bBusy is raised by the click listener before the worker starts, so a second tap
				// cannot start another request.
				bBusy = true;
				showPDFromBackground("Validating user...", true);

				// Blocks this worker until the server answers; a null result or an exception
				// leaves json null, which is then reported as a connection error.
				json = ServerTalk.user_authenticate("https://www.tripsite.example/com/com.aspx", tmpUsername, tmpPassword);
				bBusy = false;
			} catch(Exception e) {
				bBusy = false;
			}
			// Hides the spinner whether or not the request threw.
			try {showPDFromBackground("", false);} catch (Exception e) {}
			
			try {
			if (json != null) {
				try {
					// A reply is expected to look like
					// {"ret":{"status":"ok","sid":...,"username":...}}; any other status takes its
					// text from "msg".
					JSONObject json_user = json.getJSONObject("ret");
					if (json_user.getString("status").equals("ok")) {
						s_sid = json_user.getString("sid");
						sUser = json_user.getString("username");
						// A real login clears the anonymous flag, so the next launch skips the
						// form.
						bAnonym = false;
						save_user();
	
						bRet = true;
					} else {
						try {
							sRet = json_user.getString("msg");
							bRet = false;
						} catch (Exception e) {AppStatus.log(LoginScreen.this, "login "+e.getMessage());}
					}
				} catch (JSONException e) {
					AppStatus.log(LoginScreen.this, "login "+e.getMessage());
					sRet = e.getMessage();
				}
			} else {
				// Prefixes the text held in AppStatus.sMessage to the connection error.
				sRet = AppStatus.sMessage+"\nConnection error.";
				bRet = false;
			}
			} catch (Exception e) {}
			
			
			
			
			// The empty message only wakes handler2; the results are read from bRet and sRet.
			handler2.sendEmptyMessage(0);
		}
		
		
		
		
		/**
		 * Created while the thread object is being built, which happens in a UI listener, so
		 * handleMessage runs on the UI thread and may touch views.
		 */
		private Handler handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	try {
            		showPDFromBackground("Working...", false);
				}catch(Exception e) {AppStatus.log(LoginScreen.this, "login "+e.getMessage());}
            	
				try {
					
					
	            	// On success this screen finishes and the map activity opens.
	            	if (bRet) {
	            		finish();
	        			overridePendingTransition(0, 0);
	        			Intent myIntent = new Intent(LoginScreen.this, Mapapalv2Activity.class);
	        			startActivity(myIntent); 
	            	} else {
	            		// A failed login wipes the stored session and username but leaves the
	            		// anonymous flag as it was.
	            		sUser = "";
	            		s_sid = "";
	            		save_user();
	            		
	            		messageBox(LoginScreen.this, "", sRet+"\nPlease try again", "Close");
	            	}
            	} catch(Exception e) {AppStatus.log(LoginScreen.this, "ValidateUserThread "+e.getMessage());}
            }
        };
		
	}
	
	
	
	
	/**
	 * The worker asks the server to reset the password for the typed username or email, then
	 * reports the server's "msg" text either way.
	 */
	private class ResetPwThread extends Thread {
		Boolean bRet = false;
		String sRet = "";
		
		public void run() {
			
			JSONObject json = null;
			try {
				bBusy = true;
				showPDFromBackground("Working...", true);

				// Sends only tmpUsername, which the reset dialog set just before this thread
				// started.
				json = ServerTalk.user_resetpassword("https://www.tripsite.example/com/com.aspx", tmpUsername);
				bBusy = false;
			} catch(Exception e) {
				bBusy = false;
			}
			
			
			try {showPDFromBackground("Working...", false);
			}catch(Exception e) {AppStatus.log(LoginScreen.this, "login "+e.getMessage());}
			
			// A reply whose status is not "ok" still carries the "msg" shown to the user; a reply
			// missing these keys shows the parse error instead.
			if (json != null) {
				try {
					
					JSONObject json_user = json.getJSONObject("ret");
					
					if (json_user.getString("status").equals("ok")) {
						sRet = json_user.getString("msg");
						bRet = true;
					} else {
						sRet = json_user.getString("msg");
						bRet = false;
					}
				} catch (JSONException e) {
					AppStatus.log(LoginScreen.this, "login "+e.getMessage());
					sRet = e.getMessage();
				}
			} else {
				// Reports a missing reply when json is null, whether the call returned null or
				// threw.
				sRet = "No reply from server";
				bRet = false;
			}
			
			
			// As in the login worker, this empty message signals handler2, which reads bRet and
			// sRet.
			handler2.sendEmptyMessage(0);
		}
		
		
		private Handler handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	try {
            	// Both outcomes show the message; a failure adds a prompt to try again.
            	if (bRet) {
            		messageBox(LoginScreen.this, "", sRet, "Close");
            	} else {
            		
            		messageBox(LoginScreen.this, "", sRet+"\nPlease try again", "Close");
            	}
            	} catch(Exception e) {AppStatus.log(LoginScreen.this, "ValidateUserThread "+e.getMessage());}
            }
        };
		
	}
	
	
	
	
}
