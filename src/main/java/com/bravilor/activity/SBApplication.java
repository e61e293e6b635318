/*
 * Keeps one analytics Tracker for the whole application, built on first use from the ga_trackingId
 * string resource.
 */
package com.bravilor.activity;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SBApplication extends Application
{
	private Tracker m_Tracker = null;
	
	/** The analytics tracker, made on the first call and kept */
	synchronized public Tracker GetTracker()
	{
		if (m_Tracker == null)
		{
			// The id is found by resource name at run time, so a package without a ga_trackingId
			// string makes getString throw here.
			String trackingId = getString(getResources().getIdentifier("ga_trackingId", "string", getPackageName()));
			m_Tracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);
		}
		return m_Tracker;
	}
}
