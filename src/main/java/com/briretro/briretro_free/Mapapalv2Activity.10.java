package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Vibrator;
import com.google.android.gms.maps.OnMapReadyCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
	
	/**
	 * These statics hold the current trip state shared with other classes; "0" in strTripID means
	 * no active trip.
	 */
	public static String strTripID ="0"; 
	public static String strDescription = "";
	public static String strComments ="";
	public static String strShare = "0";
    public static String sLat = "0.0";
    public static String sLng = "0.0";
    public static String sTime ="0";
    public static double dSpe = 0.0;
    public static String s_sid="";
    public static String strSelectedFriendsID = "";
    public static String strSelectedFriendsName = "";
    
    private String push_regid = "";
    private String sShareLink; // private trip länk
    private Long lStartTime; 

    /**
     * Starts a trip on the server: onPreExecute resets the static trip state, doInBackground makes
     * the request, onPostExecute applies the reply and either starts the service or resets the UI.
     */
    private class StartTripAsync extends AsyncTask<String, Void, JSONObject> {  
    	ProgressDialog progd; 
    	
    	Boolean bFel = false;
	    
    	/**
    	 * Resets position and selection state before the request, so a failed start never leaves
    	 * data from an earlier trip behind.
    	 */
    	protected void onPreExecute() 
	    {  
    		// sätt som default, sätts som den ska sen
    		try {  
	    		sLat = "0.0";
	    		sLng = "0.0";  
	      		dSpe = 0.0;
	      		try{
	      			// The clears are wrapped separately so a failure there does not mark the start
	      			// as failed.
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
    			// The spinner cannot be dismissed by Back; the Cancel button is the only way out
    			// while the request runs.
    			progd.setCancelable(false);
    			progd.setButton(l("Cancel"), new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which){
			        	// Cancel repeats the reset from onPreExecute, but clears only
			        	// arrPositions, not arrPositionData.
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
			        	// cancel(true) keeps onPostExecute from running, so the UI is reset here
			        	// instead.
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

	    /**
	     * Runs off the UI thread; every failure, including a network error, is swallowed and
	     * returned as null, which onPostExecute treats as "no trip started".
	     */
	    protected JSONObject doInBackground(String... params) 
	    { 
	      JSONObject ret = null; 
	      try {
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
			    	  // Dismissed first so the spinner never stays on screen whatever path
			    	  // follows.
			    	  progd.dismiss();
		      	}
			    catch(Exception e){  
			    }

	    	// A null result means doInBackground failed; the alert shows AppStatus.sMessage as the
	    	// reason, and returning here skips the started/not-started block below.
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
	 
				// Each getString throws JSONException when the key is absent, which jumps to the
				// outer catch with only a log line; strTripID may already be set by then, and bFel
				// stays false.
				if (jObject.getString("status").equals("ok")) { 
					strTripID = jObject.getString("trip_id");
					
					AppStatus.log(Mapapalv2Activity.this, "##### Trip_start " + strTripID);  
						 
					sShareLink = jObject.getString("privatelink"); 
					
					try{
						// Start time on the elapsed-realtime clock, which keeps counting through
						// sleep and is not moved by wall-clock changes.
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
						// Same start steps as the plain "ok" status, but the server message is
						// shown afterwards and the trip still starts.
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

						final String msg = jObject.getString("msg");
						final String msg_link = jObject.getString("msg_link");
						String msg_link_text = jObject.getString("msg_link_text");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);   
				         builder.setTitle("Information");
				         builder.setMessage(msg);
				         
				         // The server sends the literal text "null" when there is no link; only
				         // then is the link button left out.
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
			  
		      // A trip counts as started only when a non-"0" trip id came back and no branch set
		      // bFel; the "ok_msg_abort" and unknown-status branches set bFel, so they fall
		      // through to the no-trip path even if strTripID was assigned earlier.
		      if (!strTripID.equals("0") && bFel.equals(false)){ 
		    	  // Stoppar servicen
		    		try{
		    			// The service is stopped before it is started so that it always begins
		    			// fresh for the new trip id.
		    			Intent intent2 = new Intent(Mapapalv2Activity.this, MainService.class);  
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
			     	save_user(); 
		      		// Tar bort log-filen.
		      		try{   
		      			// The old trip log is deleted first and then recreated with a header row;
		      			// the header's columns give the field order of each logged position.
		      			AppStatus.logTripDelete();
		  			}catch (Exception e) {
		  				AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
		  			}
		      		// Skapar en ny logfil med rubrikrad.	
		      		try{ 
		      			// The header row has ten columns, from Latitude to Comment; rows written
		      			// later are expected to follow this order.
		      			AppStatus.logTrip("Latitude,Longitude,Accuracy,Altitude,AltAccuracy,Bearing,Speed(m/s),Provider,Time_added_utc,Comment");
		  			}catch (Exception e) {
		  				AppStatus.log(Mapapalv2Activity.this, "Exception:StartThread:" + e.getMessage());
		  			}       		
		      		
		      		// Kollen för batterisparningen.
	        		ignoreBatteryOptimization();
		      		 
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
			        	// Any failed start forces the id back to "0" so the rest of the app sees
			        	// no active trip.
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
	}// StartTripAsyncTask ->
}
