/*
 * Collects location fixes for the app while no trip is active (strTripID "0"). In onCreate it
 * registers one listener each on the GPS, network and passive providers, but only if fine-location
 * permission is already granted. Each fix that passes a latitude and accuracy check is written to
 * the shared AppStatus.locTemp. Whichever provider reports last wins. The listeners are removed in
 * onDestroy, and provider switches update AppStatus.bGPSisEnabled.
 */
package com.briretro.briretro_free;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class GpsService extends Service{

	private LocationManager lm;
	public static final int OUT_OF_SERVICE = 0;
	public static final int TEMPORARILY_UNAVAILABLE = 1;
	public static final int AVAILABLE = 2;
	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 347289;
	private long lGPSGetLastPosTime=0;

	@Override
	public void onCreate() {
		AppStatus.log(this, "***Mainservice:onCreate" );

		// With another trip id nothing is registered, lm stays null, and
		// removeAllLocationlisteners skips every listener because each is null.
		if(Mapapalv2Activity.strTripID.equals("0"))
		{
			try{
				if (ContextCompat.checkSelfPermission(getApplicationContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
				{
					lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// Acceptance threshold in metres, compared with Location.getAccuracy() in
					// onLocationChanged.
					AppStatus.fAcc = 2500;
					locationListenerGPS = new MyLocationListener();locationListenerNetwork = new MyLocationListener();locationListenerPassive = new MyLocationListener();
					// A minimum time and distance of 0 deliver every update that each provider
					// produces.
					lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);lm.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER, 0, 0, locationListenerPassive);
				}
			}catch(Exception e){AppStatus.log(this, "Exception:Mainservice:onCreate:wl + lm "+e.getMessage());}
		}
	}//oncreate

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; the service runs only when started.
		return null;
	}

	@Override
	public void onDestroy() {
		try{AppStatus.log(this, "***Mainservice:onDestroy() " );}catch(Exception e){}
		try{removeAllLocationlisteners();}catch(Exception e){}
	}//ondestroy
	private LocationListener locationListenerGPS=null;
	private LocationListener locationListenerNetwork=null;
	private LocationListener locationListenerPassive=null;

	private void removeAllLocationlisteners(){
		try{if (locationListenerGPS!=null)lm.removeUpdates(locationListenerGPS);
		if (locationListenerNetwork!=null)lm.removeUpdates(locationListenerNetwork);
		if (locationListenerPassive!=null)lm.removeUpdates(locationListenerPassive);
		}catch (Exception e) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppStatus.log(this, "***Mainservice:onStartCommand" );
		// START_STICKY makes the system recreate the service after it is killed, and onCreate then
		// checks the trip id and permission again.
		return Service.START_STICKY;
	}

	private class MyLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location location) 
		{	
			try
			{
				if (location!=null){
					// A latitude of exactly 0 is treated as no fix. A fix is kept if its accuracy
					// is within fAcc or below iMin_accuracy_GPS; with fAcc 2500, a 30 m fix is
					// stored and a 3000 m fix passes only through the second test.
					if (location.getLatitude()!=0){if (location.getAccuracy() <= AppStatus.fAcc || location.getAccuracy() < AppStatus.iMin_accuracy_GPS)
					{AppStatus.locTemp = location;}}
				}
			}catch(NumberFormatException f){
				AppStatus.log(GpsService.this, "NumberFormatException:Mainservice:onLocationChanged "+f.getMessage());
			}      
			catch(Exception e){AppStatus.log(GpsService.this, "Exception:Mainservice:onLocationChanged "+e.getMessage());}
		}//onloc change

		@Override
		public void onProviderDisabled(String provider) 
		{
			// Only the GPS provider changes the enabled flag or shows a toast; the other providers
			// are ignored.
			try{if (provider.contains(LocationManager.GPS_PROVIDER)){AppStatus.bGPSisEnabled =false;
			Toast.makeText( getApplicationContext(),"Please turn on:"+provider, Toast.LENGTH_LONG).show();
			}}catch(Exception e){AppStatus.log(GpsService.this, "Exception:Mainservice:onProviderDisabled "+e.getMessage());}
		}//ondis

		@Override
		public void onProviderEnabled(String provider) 
		{
			try{if (provider.contains(LocationManager.GPS_PROVIDER)){AppStatus.bGPSisEnabled =true;
			Toast.makeText( getApplicationContext(),"GPS is turned ON", Toast.LENGTH_LONG).show();}
			}catch(Exception e){AppStatus.log(GpsService.this, "Exception:Mainservice:onProviderEnabled "+e.getMessage());}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			try{
				if (provider.contains(LocationManager.GPS_PROVIDER))
				{
					// status changes are not handled
				}
			} catch(Exception e){AppStatus.log(GpsService.this, "Exception:Mainservice:onStatusChanged "+e.getMessage());}
		}//onstatus

	}//mylocationlistener
}//mainservice
