/*
 * Shows the signed-in user's list of pals and lets them add a pal by username or e-mail, or remove
 * one with a long press, through a server. onCreate sets the localized labels, wires the add
 * button and calls showList. showList opens a loading dialog and starts User_pals_list, which
 * fills the shared values array with names and gives imagePal the same length. Its onPostExecute
 * binds the adapter, enables the context menu and starts User_pals_images, which downloads each
 * picture into imagePal and binds the adapter again. The add and remove tasks call the server and
 * then reload the list through showList, whether or not the server reports success.
 */
package com.briretro.briretro_free;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class friends_listactivity extends ListActivity {
	
    /**
     * Name of the pal picked for removal; the context menu sets it, and it is reset to empty
     * whenever a list load finishes.
     */
    private String 			sRemove = "";
	/**
	 * Pal names from the last load; imagePal is indexed by the same positions, so both arrays are
	 * always created together with equal length.
	 */
	private String[]		values = null;
	private Bitmap[]		imagePal = null;
	
	/**
	 * One shared progress dialog; each new request replaces it, so a task's completion handler
	 * dismisses whichever dialog was shown last.
	 */
	ProgressDialog pd;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);		
		try {
			((TextView)findViewById(R.id.textView_managefriends)).setText(localize("Manage Pals"));
			((TextView)findViewById(R.id.textView_addapal)).setText(localize("Add a Pal"));
			((TextView)findViewById(R.id.textView_mypals)).setText(localize("My Pals"));
			((TextView)findViewById(R.id.textView_longclick)).setText(localize("Longclick to remove pal"));
			((EditText)findViewById(R.id.editText_friend)).setHint(localize("username or e-mail"));
		} catch (Exception e) { }	
				
        // addpal
		try {
	        // Keeps the soft keyboard hidden when the screen opens, even though the screen
	        // contains a text field.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        Button clickButton = (Button) findViewById(R.id.button_addfriend);
	        clickButton.setOnClickListener( new OnClickListener() {
		     @Override
		     public void onClick( View v ){
		    	EditText Text_addFriend = (EditText)findViewById(R.id.editText_friend);
		        // hide keyboard
		        try { 
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(Text_addFriend.getWindowToken(), 0);
		    	} catch (Exception e) { }
		    	// is it a valid email address or username
	    		if (Text_addFriend.length()>3) {
	    	        try {
	    	            pd = new ProgressDialog(friends_listactivity.this);
	    	            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	            pd.setMessage(slang("Wait...", "Vänta..."));
	    	            pd.setCancelable(true);	
	    	            pd.show();
	    	        	// The task's constructor reads the field right away, on the UI thread, so
	    	        	// the text sent is what was typed at the moment of the click.
	    	        	new User_pals_add().execute();
	    	        } catch (IllegalStateException e) {
	    				try { pd.dismiss(); } catch (Exception ee) { }
	    	            AppStatus.log(friends_listactivity.this,"IllegalStateException:onclick:execute "+e.getMessage());
	    	        } catch (Exception e) {
	    				try { pd.dismiss(); } catch (Exception ee) { }
	    	            AppStatus.log(friends_listactivity.this,"Exception:onclick "+e.getMessage());
	    	        }
	    		} else {
	    			try { Toast.makeText(getApplicationContext(), slang("Username must be 5-30 letters.", "Användarnamnet ska vara 5-30 bokstäver."), Toast.LENGTH_SHORT).show();
	    			} catch (Exception ee) { }
	    		}
	        }
	      });
		} catch (Exception e) { AppStatus.log(this,"Exception:onClick:addfriend "+e.getMessage()); }
        
		showList();
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  
	  try {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_pals, menu);
	  } catch (Exception e) { }
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
		  if (item.getItemId() == R.id.removepal) {
		    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		    // The adapter item at the long-pressed position, turned into a string with toString,
		    // is used as the pal's name.
		    String listItemName = getListAdapter().getItem(info.position).toString();
		    
		    sRemove=listItemName;
		    try {
				pd = new ProgressDialog(friends_listactivity.this);
		        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        pd.setMessage(slang("Wait...", "Vänta..."));
		        pd.setCancelable(true);
		        pd.show();
		        new User_pals_remove().execute(sRemove);
		    } catch (IllegalStateException e) {
				try { pd.dismiss(); } catch (Exception ee) { }
		        AppStatus.log(friends_listactivity.this,"IllegalStateException:onclick:execute "+e.getMessage());
		    } catch (Exception e) {
				try { pd.dismiss(); } catch (Exception ee) { }
		        AppStatus.log(friends_listactivity.this,"Exception:onclick "+e.getMessage());
		    }
		    
		  }
		} catch (Exception e) { AppStatus.log(this,"Exception:onContextItemSelected"+e.getMessage()); }
		// Every item, including one that has just started a removal, is also passed on to
		// onOptionsItemSelected.
		return onOptionsItemSelected(item);
	}
	
	// remove pal
    private class User_pals_remove extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json_obj = null;
			// Runs off the UI thread. The name comes as the task's parameter, so a redraw that
			// clears sRemove meanwhile does not change it.
			json_obj = ServerTalk.user_pals_remove("https://www.friendmap.example/com/com.aspx", Mapapalv2Activity.s_sid, params[0]);
			return json_obj;
		}
		 
		@Override
		protected void onPostExecute(JSONObject json_obj) {
            // Closes the dialog opened by onContextItemSelected before the list reload opens its
            // own.
            try { pd.dismiss(); } catch (Exception e) { }
            try {
				// On failure the server's message, or "error", is shown as a toast; in both cases
				// the list is reloaded.
				String sRet = json_ret(json_obj);
				if (sRet.equals("ok")) {
					showList();
				} else {
					Toast.makeText(getApplicationContext(), sRet, Toast.LENGTH_SHORT).show();
					showList();
				}
            } catch (Exception e) { }
		}
	}
	
	
	// show pals
    private class User_pals_list extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			JSONObject json_obj = null;
			try {
				// If the request throws, json_obj stays null, sRet never becomes "ok" and
				// onPostExecute binds no list.
				json_obj = ServerTalk.user_pals_list("https://www.friendmap.example/com/com.aspx", Mapapalv2Activity.s_sid);
			} catch (Exception e) { }
			
			Integer len = 0;
			// Both arrays are reset first, so if the status is "ok" but no pal can be read, the
			// adapter is bound to empty arrays.
			values = new String[0];
			imagePal = new Bitmap[0];
			
			String sRet = "";
			if (json_obj!=null)
			try {
				JSONObject jObject = null;
				sRet = json_ret(json_obj);
				try {
					if (sRet.equals("ok")) {
						jObject = json_obj.getJSONObject("ret").getJSONObject("pals");
						try {
							// With a JSON array, every element's name is copied in order; imagePal
							// gets the same number of null slots for User_pals_images to fill.
							JSONArray jArray = jObject.getJSONArray("pal");
							if (jArray != null) len = jArray.length();
							values = null;
							values = new String[len];
							
							imagePal = null;
							imagePal = new Bitmap[len];
							
							for(int i=0;i<len;i+=1){
								String fname = jArray.getJSONObject(i).getString("name");
								values[i]=fname;
							}
							
						} catch (Exception e) {
							// perhaps only one is returned
							try {
								// When "pal" is a single object rather than an array, getJSONArray
								// throws and this branch builds one-element arrays, e.g.
								// {"pal":{"name":"x"}} gives values = ["x"].
								String fname = jObject.getJSONObject("pal").getString("name");
								len = 1;
								values = null;
								values = new String[len];
								
								imagePal = null;
								imagePal = new Bitmap[len];
								values[0]=fname;
							} catch (JSONException e1) {
								AppStatus.log(friends_listactivity.this,"JSONException:showlist:pals "+e1.getMessage()); 
							} catch (Exception e2) {
								AppStatus.log(friends_listactivity.this,"Exception:showlist:pals "+e2.getMessage());
							}
						}
					}
				} catch (Exception e3) {
					AppStatus.log(friends_listactivity.this,"Exception:showlist:pals "+e3.getMessage());
				}
			} catch (Exception e4) {
				AppStatus.log(friends_listactivity.this,"Exception:showlist:pals "+e4.getMessage());
			}
			
			return sRet;
		}
		 
		@Override
		protected void onPostExecute(String sRet) {
            try {
            	sRemove="";
				// Binding resources Array to ListAdapter
				if (sRet.equals("ok")) {
					try {
						// Names appear first with no pictures; User_pals_images binds the same
						// arrays again once the pictures are loaded.
						setListAdapter(new PalsArrayAdapter(friends_listactivity.this, values, imagePal));
					} catch (Exception e) { AppStatus.log(friends_listactivity.this,"Exception:showlist:adapter "+e.getMessage()); }
					// context menu
					registerForContextMenu(getListView());
					
					new User_pals_images().execute();
					
				} else {
					try { Toast.makeText(getApplicationContext(), sRet, Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
				}
			} catch (Exception e) { AppStatus.log(friends_listactivity.this,"Exception:showlist:"+e.getMessage()); }
			
            // The loading dialog is closed on both outcomes, after the adapter or toast.
            try { pd.dismiss(); } catch (Exception e) { }
			
		}
	}
    
    private class User_pals_images extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean bRet = true;
			try {
				
				Integer i = 0; // position of image
				// Positions line up because the list task created values and imagePal with the
				// same length.
				for(String username:values){
					// get image
					try {
						
						// The name is URL-encoded with the platform default charset, and the
						// address is passed through ServerTalk.url before it is opened.
						URL my_url = new URL(ServerTalk.url("https://www.friendmap.example/com/com.aspx?f=user_image&user="+URLEncoder.encode(username)));
						
					    InputStream INstream = my_url.openConnection().getInputStream();
					    // decodeStream returns null for data it cannot decode, which leaves that
					    // pal's slot empty.
					    Bitmap bmp  = BitmapFactory.decodeStream(INstream);
					    INstream.close();
					    imagePal[i] = bmp;
					    
					} catch (MalformedURLException e) {
						// A failure for one pal is logged and the loop goes on; i still advances,
						// so later pictures keep their positions.
						AppStatus.log(friends_listactivity.this,"GetUserPictureThread:run "+e.getMessage());
					} catch (IOException e) {
						AppStatus.log(friends_listactivity.this,"GetUserPictureThread "+e.getMessage()); 
					} catch (Exception e) { 
						AppStatus.log(friends_listactivity.this,"GetUserPictureThread:run "+e.getMessage());
					}
					
					i+=1;
				}
			} catch (Exception e) {
				AppStatus.log(friends_listactivity.this,"Exception:doInBackground:User_pals_images "+e.getMessage());
			}
			// bRet is never set to false, so onPostExecute binds the adapter again after every
			// run.
			return bRet;
		}
		 
		@Override
		protected void onPostExecute(Boolean bRet) {
            try {
            	if (bRet) setListAdapter(new PalsArrayAdapter(friends_listactivity.this, values, imagePal));
            } catch (Exception e) {
            	AppStatus.log(friends_listactivity.this,"Exception:onPostExecute:User_pals_images "+e.getMessage());
            }
		}
	}

    
    
    private void showList() {
	    try {
            // Shows the loading dialog that User_pals_list dismisses when it finishes, then starts
            // the load.
            pd = new ProgressDialog(friends_listactivity.this, android.R.style.Theme_Panel);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(slang("Loading...", "Laddar..."));
            pd.setCancelable(true);
            pd.show();
            new User_pals_list().execute();
        } catch (IllegalStateException e) {
			try { pd.dismiss(); } catch (Exception ee) { }
            AppStatus.log(friends_listactivity.this,"IllegalStateException:onclick:execute "+e.getMessage());
        } catch (Exception e) {
			try { pd.dismiss(); } catch (Exception ee) { }
            AppStatus.log(friends_listactivity.this,"Exception:onclick "+e.getMessage());
        }
    }
    
    
	private String slang(String s_eng, String s_swe) {
		Integer iRet = 1;
		Integer iDef = 1;
		// Returns s_eng whenever it is not null, as it is at every call in this class; the locale
		// check below runs only for a null s_eng and picks s_swe when the default language is
		// "sv".
		if (s_eng != null) return s_eng;
		try { if (Locale.getDefault().getLanguage().equals("sv")) iDef=2; } catch (Exception e) { }	// default language
		try {
			if (iRet==iDef) return s_eng; else return s_swe;
			
		} catch (Exception e) { AppStatus.log(this,"Exception:slang "+e.getMessage()); return ""; }		
	}
	
	private String localize(String key) {
		try {
			// A null key becomes "-", and an exception from the lookup falls back to the key
			// itself.
			if (key==null) return "-";
			return AppStatus.l_language(getApplicationContext(), key);
		} catch (Exception e) {
			return key;
		}
	}
	
	
	// return status etc for json response
	private String json_ret(JSONObject json_obj) {
		// Gives "ok" only when ret.status is "ok"; any other status gives ret.msg, or "error" if
		// msg is missing; a null object or a missing ret or status gives "error". E.g.
		// {"ret":{"status":"fail","msg":"No such user"}} returns "No such user".
		String sRet = "error";
		if (json_obj!=null) {
			try {
				JSONObject jObject = json_obj.getJSONObject("ret");
				if (jObject != null) {
					try {
						String sStatus = jObject.getString("status");
						sRet = "ok";
						if (!sStatus.equals("ok")) {
							sRet="error";
							try { sRet = jObject.getString("msg"); } catch (Exception e) { }
						}
					} catch (Exception e1) { }
				}
			} catch (Exception e2) { }
		}
		return sRet;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        AppStatus.log(this,"friends_listactivity:onStart()");
        
    }
	

        
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	public void onBackPressed() {
	      try {
	      	// Finishes this screen and opens Mapapalv2Activity instead of going back through the
	      	// back stack, with the transition animation switched off.
	      	this.finish();
	      	startActivity(new Intent(this, Mapapalv2Activity.class)); 
	      	overridePendingTransition(0, 0); // no animation
	      } catch (Exception e) { }
	}
	
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
	}
    
	
	// add pal
    private class User_pals_add extends AsyncTask<String, Void, JSONObject> {
        EditText Text_addFriend;
        String friend;

        public User_pals_add() {
            // Runs where the task is created, on the UI thread in onClick, so the field is read
            // there and not from the background thread.
            Text_addFriend = (EditText)findViewById(R.id.editText_friend);
            friend = Text_addFriend.getEditableText().toString().trim();
        }

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json_obj = null;
			String sPal = friend;
			// The trimmed name captured in the constructor is sent; the execute parameters are
			// ignored.
			json_obj = ServerTalk.user_pals_add("https://www.friendmap.example/com/com.aspx", Mapapalv2Activity.s_sid, sPal);
			return json_obj;
		}
		 
		@Override
		protected void onPostExecute(JSONObject json_obj) {
            try { pd.dismiss(); } catch (Exception e) { }
            try {
				// As with removal, a failure shows a toast and the list is reloaded in both cases.
				String sRet = json_ret(json_obj);
				if (sRet.equals("ok")) {
					showList();
				} else {
					Toast.makeText(getApplicationContext(), sRet, Toast.LENGTH_SHORT).show();
					showList();
				}
            } catch (Exception e) { }
            // clear the input field
            try { Text_addFriend.setText(""); } catch (Exception e) { }
		}
	}
}
