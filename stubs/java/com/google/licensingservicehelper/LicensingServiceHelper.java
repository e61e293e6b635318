/*
 * STAND-IN for the Play licensing helper library, which no registry serves here, and for the licence
 * server behind it, which is not rebuilt. It always refuses: checkLicense answers dontAllow with a
 * PendingIntent for the store's page of this app, and showPaywall starts that intent.
 */
package com.google.licensingservicehelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.util.Log;

public class LicensingServiceHelper
{
	private static final String TAG = "LicensingServiceHelper";
	private Activity m_Activity;

	public LicensingServiceHelper(Activity activity, String publicKey)
	{
		m_Activity = activity;
	}

	public void checkLicense(LicensingServiceCallback callback)
	{
		Log.d(TAG, "checkLicense: no licence server here; access refused");
		Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_Activity.getPackageName()));
		callback.dontAllow(PendingIntent.getActivity(m_Activity, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
	}

	public void showPaywall(PendingIntent paywallIntent) throws IntentSender.SendIntentException
	{
		m_Activity.startIntentSender(paywallIntent.getIntentSender(), null, 0, 0, 0);
	}

	public void onDestroy()
	{
		m_Activity = null;
	}
}
