/*
 * Gets the device position from the GPS and network location providers and reports it through one
 * listener, from a single shared instance per process. getLocation first reports any cached fix,
 * then subscribes both provider listeners. Both listeners feed handleLocationChanged, which
 * updates the stored coordinates and forwards them until stopUsingGPS clears the listener and
 * removes both subscriptions. The enabled flags read by canGetLocation are refreshed only by
 * getLocation and checkEnableGPS. showSettingsAlert offers to open the system location settings
 * when no provider is usable.
 */
package com.peldaro.android.social.fenvato.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;

public class BBGPSTracker{

	/**
	 * lastKnown is true for a cached fix read from getLastKnownLocation and false for a live
	 * update from a provider listener.
	 */
	public interface GPSTrackerListener {
		void locationUpdated(double latitude, double longitude, boolean lastKnown);
	}
	
    private Context mContext;
    private GPSTrackerListener mListener;
    private static BBGPSTracker instance;
    
    // flag for GPS status
    private boolean mGPSEnabled = false;

    // flag for network status
    private boolean mNetworkEnabled = false;

    private Location mLocation; // location
    private double mLatitude; // latitude
    private double mLongitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0;

    private String TAG = "BBGSPTracker";
    
    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Forwards GPS fixes to handleLocationChanged; the provider and status callbacks do nothing,
     * so a provider being switched on or off is only noticed on the next getLocation call.
     */
    private LocationListener mGPSLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			handleLocationChanged(location);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	};

	/**
	 * Same as the GPS listener but for the network provider, kept as a separate object so each
	 * subscription can be removed on its own.
	 */
	private LocationListener mNetworkLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			handleLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	};

    private BBGPSTracker(Context context) {
        this.mContext = context;
    }
    
    /**
     * Creates the instance on first use and then swaps in the caller's context on every call, so
     * dialogs, toasts and system services use the most recent caller's context.
     */
    public static BBGPSTracker getInstance(Context context) {
    	if ( instance == null ) {
    		instance = new BBGPSTracker(context);
    	}
    	
    	instance.setContext(context);
		return instance;
	}
    
    public void setContext(Context context){
    	this.mContext = context;
    }

    /**
     * Replaces any earlier listener, reads both provider flags, reports a cached fix if one
     * exists, and then subscribes to live updates. The return value is the cached fix, or null if
     * neither provider had one.
     */
    public Location getLocation(GPSTrackerListener listener) {
        try {
        	this.mListener = listener;
        	if (locationManager == null) {
                locationManager = (LocationManager) mContext
                        .getSystemService(Context.LOCATION_SERVICE);
        	}

            // getting GPS status
            mGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            mNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is subscribed and mLocation keeps whatever an
            // earlier call or update left in it.
            if (!mGPSEnabled && !mNetworkEnabled) {
                // no provider is enabled
            	RemoteLogger.e(TAG, "GPS provider and Network provider are disabled");
            } else {
                if (mGPSEnabled) {                    
                	RemoteLogger.d(TAG, "GPS provider is enabled");
                	mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                	if (mLocation != null) {
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();
                        // A cached fix is reported only when both coordinates are non-zero, so a
                        // fix at latitude 0.0, longitude 12.5 is stored but not reported.
                        if ( mLatitude != 0 && mLongitude != 0 && this.mListener != null) {
                        	this.mListener.locationUpdated(mLatitude, mLongitude, true);
                        }
                    }                                        
                    // First get location from GPS Provider
                    locationManager.requestLocationUpdates(
                    		LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, mGPSLocationListener);
                }
                // if Network Enabled get lat/long using Network Provider
                if (mNetworkEnabled) {
                	RemoteLogger.d(TAG, "Network provider is enabled");
                	// The network cache is read only when GPS gave no cached fix, so at most one
                	// cached fix is reported per call.
                	if (mLocation == null) {
                		mLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                		if (mLocation != null) {
                            mLatitude = mLocation.getLatitude();
                            mLongitude = mLocation.getLongitude(); 
                            if ( mLatitude != 0 && mLongitude != 0 && this.mListener != null) {
                            	this.mListener.locationUpdated(mLatitude, mLongitude, true);
                            }
                        }
                            
                	}
                    // Live updates are requested even when a cached fix was found; with a time and
                    // distance of zero, every fix the provider produces is delivered.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, mNetworkLocationListener);
                }
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // only printed, and the method still returns mLocation.
            e.printStackTrace();
        }

        return mLocation;
    }
    
    /**
     * Clears the listener first, so no callback can reach the caller after this returns, then
     * detaches both provider listeners.
     */
    public void stopUsingGPS(){
        this.mListener = null;

        if (locationManager != null) {
        	locationManager.removeUpdates(mNetworkLocationListener);
        	locationManager.removeUpdates(mGPSLocationListener);
        }       
    }
    
    /**
     * Refreshes from the last stored fix if there is one; before any fix it returns 0.0.
     */
    public double getLatitude(){
        if(mLocation != null){
            mLatitude = mLocation.getLatitude();
        }

        return mLatitude;
    }
    
    public double getLongitude(){
        if(mLocation != null){
        	mLongitude = mLocation.getLongitude();
        }

        return mLongitude;
    }
    
    /**
     * Reflects the flags as of the last getLocation or checkEnableGPS call, not the live provider
     * state.
     */
    public boolean canGetLocation() {
        return this.mGPSEnabled || this.mNetworkEnabled;
    }
    
    /**
     * Refreshes only the GPS flag, leaving the network flag as it was.
     */
    public boolean checkEnableGPS(){
    	try {
    		if (locationManager == null) {
                locationManager = (LocationManager) mContext
                        .getSystemService(Context.LOCATION_SERVICE);
    		}

            // getting GPS status
            mGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!mGPSEnabled)
            	return false;
        } catch (Exception e) {
            e.printStackTrace();
        } 
    	
    	// Also reached when the check throws, so an exception yields true.
    	return true;
    }
    
    /**
     * Shows a dialog on mContext whose positive button opens the system location-source settings
     * screen.
     */
    public void showSettingsAlert(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
    	alertDialog.setTitle(mContext.getString(R.string.local_service));
    	alertDialog.setMessage(mContext.getString(R.string.request_location));
    	alertDialog.setPositiveButton(mContext.getString(R.string.friends_setting), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	try{
            		mContext.startActivity(intent);
            	}
            	catch( ActivityNotFoundException e){
            		// Shown when no activity on the device handles the settings intent.
            		Toast.makeText(mContext, R.string.bump, Toast.LENGTH_LONG).show();
            	}				
			}
		});
    	alertDialog.show();
    }
    
	/**
	 * The shared path for live fixes from both providers. Unlike the cached-fix path, it does not
	 * skip zero coordinates.
	 */
	private void handleLocationChanged(Location location){
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mLocation = location;
			if (this.mListener != null) {
				this.mListener.locationUpdated(mLatitude, mLongitude, false);
			}
	}
    
}
