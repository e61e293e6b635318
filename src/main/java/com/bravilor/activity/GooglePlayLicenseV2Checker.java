/*
 * Runs a Google Play license check on premium builds. A single static instance holds the
 * LicensingServiceHelper. CheckLicense decides from the package name whether to check, replaces
 * any earlier instance through Fini, and starts an asynchronous check. The callback then logs that
 * access is allowed, shows the paywall and finishes the activity, or logs an application error.
 * Because dontAllow reads the static instance, calling Fini before the result arrives means the
 * activity is finished without showing the paywall.
 */
package com.bravilor.activity;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;

class GooglePlayLicenseV2Checker
{
	final static String PUBLIC_KEY = "";
	
	private LicensingServiceHelper m_licensingServiceHelper = null;
	private static GooglePlayLicenseV2Checker m_Instance = null;
	
	private GooglePlayLicenseV2Checker()
	{
	}
		
	// checks the Google Play license on premium builds
	static void CheckLicense()
	{
		if(!IsPremiumBuild())
		{
			return;
		}
		
		// A second call first destroys the earlier helper, so only one helper is alive at a time.
		if(m_Instance != null)
		{
			Log.e("[LVL2]", "GooglePlayLicenseV2Checker.CheckLicense() called more then once.");
			Fini();
		}

		m_Instance = new GooglePlayLicenseV2Checker();
		m_Instance.CheckLicenseInternal();
	}
	
	// destroys the internal google's LicensingServiceHelper
	static void Fini()
	{
		if(m_Instance != null)
		{
			if(m_Instance.m_licensingServiceHelper != null)
			{
				m_Instance.m_licensingServiceHelper.onDestroy();
				// Cleared so that a later Fini or callback sees the helper as already destroyed.
				m_Instance.m_licensingServiceHelper = null;
			}
			
			m_Instance = null;
		}
	}
	
	/**** Private methods ****/
		
	private void CheckLicenseInternal()
	{
		m_licensingServiceHelper = new LicensingServiceHelper(SBMainActivity.GetInstance(), PUBLIC_KEY);
		
		m_licensingServiceHelper.checkLicense(new SBLicensingServiceCallback());
	}
	
	
	private static boolean IsPremiumBuild()
	{
		final String package_name = SBMainActivity.GetInstance().getPackageName();
		
		// Premium means the name ends in ".full" and contains none of the listed markers; for
		// example, "a.b.full" passes but "a.amzn.full" does not.
		boolean result = (package_name.endsWith(".full") &&
			   !package_name.contains(".oem") &&
			   !package_name.contains(".mobowl") &&	
			   !package_name.contains(".onestore") &&
			   !package_name.contains(".amzn"))
			   ;
		
		if(result)
		{
			Log.d("[LVL2]", "Enabled;");
		}
		
		return result;
	}
	
	/**
	 * Custom implementation of the LicensingServiceCallback.
	 */
	private class SBLicensingServiceCallback implements LicensingServiceCallback 
	{
	    @Override
	    public void allow(String responseData) 
	    {
	        Log.d("[LVL2]", "CheckLicense result: allow access!");
	    }

	    @Override
	    public void dontAllow(PendingIntent fullIntent) 
	    {
	        Log.d("[LVL2]", "CheckLicense result: don't allow access!");
	        // The helper is null if Fini ran before this asynchronous result arrived.
	        if(m_Instance != null && m_Instance.m_licensingServiceHelper != null)
	        {
	        	try 
	        	{
					m_Instance.m_licensingServiceHelper.showPaywall(fullIntent);
					// Finishing happens only after showPaywall returns normally; on a
					// SendIntentException the activity stays open.
					SBMainActivity.GetInstance().finish();
				} catch (IntentSender.SendIntentException e) 
				{
					Log.e("[LVL2]", "Error launching paywall", e);
				}
	        }
            else
            {
            	Log.e("[LVL2]", "Error: LicensingServiceHelper is already destroyed.");
            	SBMainActivity.GetInstance().finish();
            }
	    }

	    @Override
	    public void applicationError(String message) 
	    {
	        Log.e("[LVL2]", String.format("Application error: %s", message));
	    }

	}	
}
