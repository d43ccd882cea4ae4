package com.briretro.briretro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Mapapalv2Activity extends Activity implements OnMapReadyCallback {
	public static String strTripID = "0";
	public static String strDescription = "";
	public static String strShare = "0"; 
	public static double dSpe = 0;
	public static String strUser = "";
	private Boolean bStarted, bPaused;
	private Long lStartTime;
	private String strLastTrip_id;
	public static Boolean bOnline = true;
	public static Bitmap mIconFB = null;
	
	/**
	 * Resume trip
	 */
	private class Trip_resume extends AsyncTask <String, Void, String>
	{
		ProgressDialog progd;
		String desc = "";
		String sharestatus_id = "";
		String trip_id = "0";
		Integer iCountPositions = 0;
		Double dDistance = 0D;
		@Override
		protected void onPostExecute(String result) { 
			try {
				progd.dismiss();
			} 
			catch (Exception e) {}
			try {
				// Only "running" or "paused" leads to a resume; any other result leaves the
				// current state alone. A null result throws and is logged by the outer catch.
				if (result.equals("running") || result.equals("paused")) {
					// Which service gets started below depends on this flag, so it is set before
					// the dialog or the already-running branch reads it.
					bPaused = result.equals("paused");
					//Kontrollera om ngn service redan kör
					if (!findService("com.briretro.briretro_free.MainService")	&& !findService("com.briretro.briretro_free.PauseService")) {
						// fråga om vi vill forsätta.
						AlertDialog.Builder builder = new AlertDialog.Builder(Mapapalv2Activity.this);
						// The user must choose to resume or discard, so the dialog cannot be
						// dismissed without a choice.
						builder.setCancelable(false);
						builder.setTitle("Resume");
						builder.setMessage(l("Resume trip") + " " + trip_id + "?");
						builder.setPositiveButton(l("Ok"), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								//användaren vill fortsätta logga
								strTripID = trip_id;
								strShare = sharestatus_id;
								AppStatus.iPosCounter = iCountPositions;
								// Status, comment and share link are shown only when the trip
								// already holds positions; otherwise they stay hidden until the
								// first position arrives.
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
								
								// The server can send the literal text "null" for a missing
								// description, which must not overwrite the current one.
								if (!desc.equals("null"))
									strDescription = desc;
								try {
									Long lTime = AppStatus.arrPositionData.get(AppStatus.arrPositionData.size() - 1).lTime;
									// Rebase the start time so the elapsed clock continues from
									// the recorded span; with first position at 1000 ms and last
									// at 61000 ms, lStartTime lands 60000 ms before now. Empty
									// position data throws here and the start time and distance
									// are left unchanged.
									lStartTime = SystemClock.elapsedRealtime() - (lTime - AppStatus.arrPositionData.get(0).lTime);
									AppStatus.dDistance = dDistance;
									dSpe = 0;
								}
								catch (Exception e) {}
								//kill of eventuel aktiv service
								try {
									// Stop MainService first so that only one tracking service
									// runs; in the pause case PauseService is started instead, not
									// both.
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
									
								// A fresh update thread is started on every resume, in both
								// branches.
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
								// Declining drops the unfinished trip for good: the last trip id
								// goes back to "0" and the trip data is cleared before the user is
								// saved.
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
	 * Loads the user's picture into mIconFB, from the server when online or from local storage
	 * otherwise, then updates image_me on the UI thread.
	 */
	private class GetUserPictureThread extends Thread {
        boolean bFel = false;

        public void run() {
            // Without a network, or when offline mode is set, the picture is read from local
            // storage and no download is tried.
            if (bOnline && AppStatus.HaveNetworkConnection()) {
                try {
                	img_value = new URL("https://www.tripshare.example/com/com.aspx?f=user_image&user=" 
                    		+ URLEncoder.encode(strUser, "UTF-8"));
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
        			// If the download failed, mIconFB can still be null or hold an earlier
        			// picture; a null throws here and is only logged.
        			mIconFB.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        			byte[] byteArray = stream.toByteArray();
        			// The downloaded picture is saved to internal storage, but the offline branch
        			// reads from external storage under "briretro", so these are two different
        			// files.
        			File file = new File(getFilesDir() + File.separator + "mapapaluser.jpg");
        			// createNewFile leaves an existing file in place; the FileOutputStream then
        			// truncates it before writing.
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
  						// Falls back to the app icon so the view always gets a bitmap when no
  						// stored picture exists.
  						mIconFB = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	    				AppStatus.log(Mapapalv2Activity.this, "Anv\u00ef\u00bf\u00bdnd default userimage");
                	}
  				}
  				catch (final Exception e) {
  					AppStatus.log(Mapapalv2Activity.this, "Exception:GetUserPicture:offline2" + e.getMessage());
  				}
            }
            // Sent on every path, including failures, so the image view is always refreshed with
            // whatever mIconFB holds.
            handlerGetUserPicture.sendEmptyMessage(0);
        }

        URL img_value = null;

        /**
         * Created with the no-argument constructor, so the handler binds to the looper of the
         * thread that creates the GetUserPictureThread; this must be the UI thread, because
         * handleMessage touches views.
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
    }  // GetUserPictureThread



}
