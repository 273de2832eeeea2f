/*
 * Cordova plugin that maps JavaScript action names, compared case-insensitively, onto native work:
 * recording or clearing a hardware-acceleration choice as marker files in the app's data
 * directory, reporting that choice back as 1 or 0, opening fixed or argument-built URLs with
 * ACTION_VIEW intents, and copying a fixed text to the clipboard. The enable, disable and get
 * actions share state only through the two marker files, so get reflects whichever of enable or
 * disable ran last. An unknown action is reported through the error callback and returns false.
 */
package com.selbetra.hardwareaccel;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HardwareAccel extends CordovaPlugin {
    
    /**
     * Returns true for every recognised action; the marker-file actions only schedule their work
     * on the UI thread, so true comes back before any file is written or any value is sent.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callback) throws JSONException {

    	if (action.equalsIgnoreCase("enable")) {
            Log.d("hardwareaccel", "enable");

        	// Both marker files live under the app's own data directory, which is looked up from
        	// the package manager each time rather than cached.
        	cordova.getActivity().runOnUiThread(new Runnable() {
		    	@Override
			    public void run() {

        			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					// Below Honeycomb nothing is written, so on such devices enable has no effect.
					if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						android.content.pm.PackageManager  manager;
						manager = cordova.getActivity().getPackageManager();
					 
						android.content.pm.PackageInfo info;
						// dataDir starts as the package name, used for the lookup, and is then
						// replaced by the data directory path from the package info.
						java.lang.String dataDir = cordova.getActivity().getPackageName();
					 
				        try {
				            // .. get the current package info
				            info = manager.getPackageInfo(dataDir, 0);
				            dataDir = info.applicationInfo.dataDir;
				            try {
			            		File fileName = new File(dataDir + "/hardware_accelerated_manual");
								// The manual marker records that the user has chosen explicitly;
								// once present it makes get ignore the API-level default.
								if (!fileName.isFile()) {
									fileName.createNewFile();
								}
            				} 
				            catch(IOException e) {
							    Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
							}

				            try {
			            		// createNewFile returns false without error if the file already
			            		// exists, so repeating enable is harmless.
			            		File fileName = new File(dataDir, "hardware_accelerated_on");
								fileName.createNewFile();
								Log.d("hardwareaccel", "ON");
            				} 
				            catch(IOException e) {
							    Log.d("hardwareaccel", "hardware_accelerated_on IOException");
							}

				        } catch (android.content.pm.PackageManager.NameNotFoundException ex) { 
				            // .. error occured. Package not found
				            Log.w("hardwareaccel", "Error Package name not found ", ex);
				        }
				    }
					
			    }
		    });

    	} else
    	if (action.equalsIgnoreCase("disable")) {
            Log.d("hardwareaccel", "disable");

        	cordova.getActivity().runOnUiThread(new Runnable() {
		    	@Override
			    public void run() {

        			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						android.content.pm.PackageManager  manager;
						manager = cordova.getActivity().getPackageManager();
					 
						android.content.pm.PackageInfo info;
						java.lang.String dataDir = cordova.getActivity().getPackageName();
					 
				        try {
				            // .. get the current package info
				            info = manager.getPackageInfo(dataDir, 0);
				            dataDir = info.applicationInfo.dataDir;
				            try {
			            		// Disable also sets the manual marker, so an explicit off
			            		// overrides the automatic default that get would otherwise use.
			            		File fileName = new File(dataDir + "/hardware_accelerated_manual");
								if (!fileName.isFile()) {
									fileName.createNewFile();
								}
            				} 
				            catch(IOException e) {
							    Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
							}

				            // Deleting only when the file exists keeps disable idempotent; the
				            // manual marker stays, which is what makes get report 0 afterwards.
				            File fileName = new File(dataDir, "hardware_accelerated_on");
							if(fileName.isFile()) {
								fileName.delete();
								Log.d("hardwareaccel", "OFF");
							}

				        } catch (android.content.pm.PackageManager.NameNotFoundException ex) { 
				            // .. error occured. Package not found
				            Log.w("hardwareaccel", "Error Package name not found ", ex);
				        }

				    }
			    }
        	});
        	
        	
    	} else
    	if (action.equalsIgnoreCase("get")) {
            Log.d("hardwareaccel", "get");
        	cordova.getActivity().runOnUiThread(new Runnable() {
		    	@Override
			    public void run() {

        			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						android.content.pm.PackageManager  manager;
						manager = cordova.getActivity().getPackageManager();
						 
						android.content.pm.PackageInfo info;
						java.lang.String dataDir = cordova.getActivity().getPackageName();
					 
				        try {
				            // .. get the current package info
				            info = manager.getPackageInfo(dataDir, 0);
				            dataDir = info.applicationInfo.dataDir;
				            
				            // Decision order: manual marker present means the on marker decides;
				            // otherwise Jelly Bean or later yields 1 and older yields 0. Example:
				            // after disable, manual exists and on is absent, so 0; on a fresh
				            // Jelly Bean install with no markers, 1.
				            File fileName = new File(dataDir + "/hardware_accelerated_manual");
				            if(fileName.isFile()) {
			            		fileName = new File(dataDir + "/hardware_accelerated_on");
			            		if(fileName.isFile()) {
									Log.d("hardwareaccel", "getOn");
				           			callback.success(1);
			            		} else {
									Log.d("hardwareaccel", "getOff");
				           			callback.success(0);
			            		}	
				            } else {
				           		// .. no manual settings found
				           		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
									Log.d("hardwareaccel", "getOn auto");
				           			callback.success(1);
				           		} else {
									Log.d("hardwareaccel", "getOff auto");
				           			callback.success(0);
				           		}
				            }	        	
           				} catch (android.content.pm.PackageManager.NameNotFoundException ex) { 
				            // .. error occured. Package not found
				            Log.w("hardwareaccel", "Error Package name not found ", ex);
				            // A failed package lookup still sends a value, so the JavaScript
				            // caller always receives an answer and treats it as off.
				            callback.success(0);
				        }
				    } else {
						// Pre-Honeycomb devices always report 0, matching enable and disable
						// writing nothing there.
						Log.d("hardwareaccel", "getOff. No hardware acceleration");
			   			callback.success(0);
			        }
			    }
    		});

    	} 

    	else if (action.equalsIgnoreCase("gotomotordata")) {
    		// The link actions open the URL in whatever activity handles ACTION_VIEW and send
    		// nothing through the callback.
    		Uri uri = Uri.parse("http://vendor.example/?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source=dtc_dict");
       		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
       		cordova.getActivity().startActivity(browserIntent);
    	} else
    	if (action.equalsIgnoreCase("gotostoreforrating")) {
    		// A market: URI opens the store listing for the given package id.
    		Uri uri = Uri.parse("market://details?id=com.cyderix.hybrid");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			cordova.getActivity().startActivity(browserIntent);
    	} else
    	if (action.equalsIgnoreCase("gotostoreforratingMotordata__OBD")) {
    		Uri uri = Uri.parse("market://details?id=com.cyderix.obd");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			cordova.getActivity().startActivity(browserIntent);
    	} else
    	if (action.equalsIgnoreCase("gotoautodatarucopy")) {
			// getSystemService may return null, so the copy is skipped then rather than throwing.
			ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Service.CLIPBOARD_SERVICE);
			if (null != clipboard) {
				android.content.ClipData clip = android.content.ClipData.newPlainText("simple text", "CP-SWSLW-B0426S4");
				if (null != clip) {
					clipboard.setPrimaryClip(clip);	 
				}
				
			}
    	} else
    	if (action.equalsIgnoreCase("gotoautodataru")) {
    		// Same clipboard copy as the previous action, followed by opening a page.
    		ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Service.CLIPBOARD_SERVICE);
    		if (null != clipboard) {
    			android.content.ClipData clip = android.content.ClipData.newPlainText("simple text", "CP-SWSLW-B0426S4");
    			if (null != clip) {
    				clipboard.setPrimaryClip(clip);	 
    			}
		    }

    		Uri uri = Uri.parse("http://bookstore.example/information/books/?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source=dtc_dict");
		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		    cordova.getActivity().startActivity(browserIntent);
    	} else
    	if (action.equalsIgnoreCase("gotoBookShop")) {
    		Intent browserIntent;
    		// Defaults to 0 when the third argument is absent, which selects the final branch.
    		int isNewVWPage = 0;
    		
    		// an optional third argument selects the target page
    		if(3 == data.length()){
    			// getInt throws JSONException for a non-numeric value, which propagates out of
    			// execute to Cordova.
    			isNewVWPage = data.getInt(2);    				
    		}
    			
    		// Pages 1 and 5 and the default use data[1] as the utm_source value; page 1 and the
    		// default also use data[0] as the path. Example: ["books/x", "app"] has length 2, so
    		// the default branch opens the bookstore host at books/x with utm_source=app.
    		if (1 == isNewVWPage) {
    			Uri uri = Uri.parse("http://vendor.example/"+data.getString(0)+"?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source="+data.getString(1));
				browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    		} else 
    		if (2 == isNewVWPage) {
    			Uri uri = Uri.parse("https://market.yandex.ru/shop/5844/reviews?page=1");
    			browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    		} 
    		else 
    		if (3 == isNewVWPage) {
    			Uri uri = Uri.parse("https://www.google.com/policies/privacy/");
    			browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    		} else 
    		if (4 == isNewVWPage) {
    			// Page 4 takes data[0] as the complete URI, not as a path.
    			Uri uri = Uri.parse(data.getString(0));
    			browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    		} else 
    		if (5 == isNewVWPage) {
    			Uri uri = Uri.parse("http://pro-app.example/motordatapro/?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source="+data.getString(1));
				browserIntent = new Intent(Intent.ACTION_VIEW, uri);

    		} else 
    			{
    		// Values of 0 or anything outside 1 to 5 fall here.
    		Uri uri = Uri.parse("http://bookstore.example/"+data.getString(0)+"?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source="+data.getString(1));
    		browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    			}
    		// Every branch above assigns browserIntent, so exactly one page is opened.
    		cordova.getActivity().startActivity(browserIntent);
    	} else {
    		// Returning false tells Cordova the action was not handled, in addition to the error
    		// message.
    		callback.error("Unknown Action: " + action);  
    		return false;         
    	}

        return true;
    }
}
