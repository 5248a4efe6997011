/*
 * Gathers the data attached to a handwritten signature: the signature image and Base64 forms,
 * biometric and pressure data, the page positions, a device description and the signer's location.
 * Location is filled in one of two ways. updateLocationData2 takes the cached fix of the first
 * enabled provider that has one. updateLocationData asks the best enabled fine-accuracy provider
 * for a fresh fix and blocks the calling thread until its listener reports it. Both hand the fix
 * to saveLocationData, which reverse-geocodes it and rebuilds the text fields. Most text getters
 * return "-" rather than null when nothing is set.
 */
package talvivan.mobile.api.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.artifex.mupdf.viafirma.PagePositions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import talvivan.mobile.R;
import talvivan.mobile.view.CanvasManager;

/**
 * The <code>DigitalizedParams</code> class is a wrapper for client parameters.
 */
public class DigitalizedParams {

	/**
	 * Used for the location service, the waiting dialog and its message string, and the Geocoder.
	 */
	private Context mContext;

	private Bitmap signImage;
	private String signImageBase64;
	private String biometricData;
	/**
	 * Raw Location kept by saveLocationData alongside its text forms.
	 */
	private Location locationDictionary;
	private String locationDictionaryString;
	private String biometricDataBase64;
	private String pressureStylusInfo;
	private String pressureMaxValue;
	private String pressureMinValue;
	private String locationData;
	private String deviceInfo;
	private String locationInfo;


	private String biometricSignatureTitle;

	/** The Constant LOG_TAG. */
	private final static String LOG_TAG = "[DigitalizedParam]";

	private List<PagePositions> positions;

	public DigitalizedParams(Context context) {
		mContext = context;
	}

	public List<PagePositions> getPositions() {
		return positions;
	}
	
	public void setPositions(List<PagePositions> positions) {
		this.positions = positions;
	}

	public String getSignImageBase64() {
		return signImageBase64;
	}

	public void setSignImageBase64(String signImageBase64) {
		this.signImageBase64 = signImageBase64;
	}

	public Bitmap getSignImage() {
		return signImage;
	}

	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}

	public String getBiometricData() {
		return biometricData;
	}

	public void setBiometricData(String biometricData) {
		this.biometricData = biometricData;
	}

	public String getBiometricDataBase64() {
		return biometricDataBase64;
	}

	public void setBiometricDataBase64(String biometricDataBase64) {
		this.biometricDataBase64 = biometricDataBase64;
	}

	public String getLocationDictionaryString() {
		return locationDictionaryString;
	}

	public String getLocationData() 
	{
		// "-" until saveLocationData has run at least once.
		return locationData == null ? "-" : locationData;
	}

	public String getLocationInfo() 
	{
		return locationInfo == null ? "-" : locationInfo;
	}
	
	public String getPressureMaxValue() {
		return pressureMaxValue == null ? "-" : pressureMaxValue;
	}
	
	public void setPressureMaxValue(String pressureMaxValue) {
		this.pressureMaxValue = pressureMaxValue;
	}
	
	public String getPressureMinValue() {
		return pressureMinValue == null ? "-" : pressureMinValue;
	}
	
	public void setPressureMinValue(String pressureMinValue) {
		this.pressureMinValue = pressureMinValue;
	}
	
	public String getPressureStylusInfo() 
	{
		// Computed on each call from the CanvasManager singleton, not read from a stored field.
		return CanvasManager.getInstance().isCompatibleWithSPen() ? "Samsung S-Pen" : "Finger";
	}
	
	public String getDeviceInfo() 
	{
		// Example: MODEL "X1" and MANUFACTURER "Acme" give "X1 (Acme) ", with the trailing space.
		return new StringBuilder(String.valueOf(Build.MODEL)).append(" (").append(Build.MANUFACTURER).append(") ").toString();
	}
	
	public String getBiometricSignatureTitle() 
	{
		return biometricSignatureTitle == null ? "-" : biometricSignatureTitle;
	}

	public void setBiometricSignatureTitle(String biometricSignatureTitle) 
	{
		this.biometricSignatureTitle = biometricSignatureTitle;
	}


	/**
	 * Update location data getting information from last known location
	 */
	public void updateLocationData2() 
	{

		Location location = null;
		// Get the location manager
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers; the loop keeps the first one, in the
		// manager's order, that has a cached fix.
		List<String> providers = locationManager.getProviders(true);
		for (String prov: providers) 
		{
			location = locationManager.getLastKnownLocation(prov);
			if (location != null)
			{
				break;
			}
		}

		// No fresh fix is requested here, so with no cached fix the fields stay as they were and
		// only a log line is written.
		if (location != null)
		{
			saveLocationData(location);
		}
		else
		{
			Log.i(LOG_TAG, "Unable to retrieve localizable data. Please, turn on localization settings.");
		}
	}
	
	/**
	 * Update location data with the best enabled fine-accuracy provider
	 */
	public void updateLocationData()
	{
		
		// Launch async location retrieval
		try
		{
			// Get the location manager
			final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// getBestProvider with true considers only enabled providers; a null result means none
			// fits, and the method returns before showing the dialog or waiting.
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String bestProvider = locationManager.getBestProvider(criteria, true);
			if (bestProvider == null)
			{
				Log.i(LOG_TAG, "Unable to retrieve localizable data. Please, turn on localization settings.");
				return;
			}
			final ProgressDialog mDialog = new ProgressDialog(mContext);
	        mDialog.setMessage(mContext.getResources().getString(R.string.msg_waiting_location));
	        // Not cancellable, so the user cannot dismiss it while the fix is awaited.
	        mDialog.setCancelable(false);
	        mDialog.show();

	        // Define a listener that responds to location updates
			LocationListener locationListener = new LocationListener()
			{

				public void onLocationChanged(Location location) 
				{
					// The data is saved before notify so the waiting thread finds the fields
					// already set; removeUpdates stops further callbacks after this first fix.
					saveLocationData(location);
				    mDialog.hide();
					locationManager.removeUpdates(this);
					// notify must hold the same monitor, this DigitalizedParams, that the caller
					// waits on, or it throws IllegalMonitorStateException.
					synchronized (DigitalizedParams.this)
					{
						DigitalizedParams.this.notify();
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) 
				{
				}

				public void onProviderEnabled(String provider) 
				{
				}

				public void onProviderDisabled(String provider) {
				}
			};

			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
			synchronized (this)
			{
				// No timeout: the call returns only after the listener's notify or an interrupt.
				this.wait();
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt is only printed; the location fields keep their earlier values.
			e.printStackTrace();
		}
		
	}



	/**
	 * Saves location data from location object
	 *
	 * @param location
	 * 			Location instance to read location data from.
	 */
	private void saveLocationData(Location location)
	{
		// Update address information.
		updateAddressFromLocation(location);
		
		// Built as key/value pairs each led by "--", e.g.
		// "--Provider:gps--Accuracy:5.0--Altitude:..." through Time.
		String locationDictionary = "";
		locationDictionary += "--Provider:" + location.getProvider();
		locationDictionary += "--Accuracy:" + location.getAccuracy();
		locationDictionary += "--Altitude:" + location.getAltitude();
		locationDictionary += "--Bearing:" + location.getBearing();
		locationDictionary += "--Latitude:" + location.getLatitude();
		locationDictionary += "--Longitude:" + location.getLongitude();
		locationDictionary += "--Speed:" + location.getSpeed();
		locationDictionary += "--Time:" + location.getTime();

		// Retrive location data
		locationData = new StringBuilder("(lat,long): ").append("[ ").append(location.getLatitude()).append(" , ").append(location.getLongitude()).append(" ] ").toString();
		
		// Assign data to fields
		locationDictionaryString = locationDictionary;
		// The field is set only after both text forms are built.
		this.locationDictionary = location;
	}

	/**
	 * Gets addres information from location object
	 *
	 * @param location
	 * 			Location instance to read location data from.
	 */
	private void updateAddressFromLocation(Location location) {
		
		// Check if the location is null
		if (location == null)
		{
			// A null location gives the "-" placeholder, and no geocoding is attempted.
			locationInfo = "-"; 
		}
		// Otherwise read information from geocoder and translate it to address form
		else
		{
			// Retrieve geocoder object
			Geocoder gc = new Geocoder(mContext, Locale.getDefault());
			List<Address> addresses;
			try 
			{
				// Get address list from coordinates
				addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				
				// If list is not emptyy
				if (addresses.size() > 0) 
				{
					// Get first address
					Address address = addresses.get(0);
					// Join the address lines with the country name
					StringBuilder info = new StringBuilder();
					// Inclusive bound; getMaxAddressLineIndex gives -1 when there are no lines,
					// and then only the country name is written. Example: lines "Main St 1" and
					// "City" with country "Spain" give "Main St 1, City, Spain".
					for (int line = 0; line <= address.getMaxAddressLineIndex(); line++)
					{
						info.append(address.getAddressLine(line)).append(", ");
					}
					locationInfo = info.append(address.getCountryName()).toString();
				}
				// Location info cannot be retrieved
				else
				{
					// An empty geocoder result also gives the "-" placeholder.
					locationInfo = "-";
				}
				
			} 
			catch (IOException e) {
				// On failure locationInfo keeps its previous value, which the getter shows as "-"
				// if it was never set.
				Log.e("[DigitalizedParams]", "Unable to retrieve geolocation data.");
				e.printStackTrace();
			}
		}
		
				
	}
	
}
