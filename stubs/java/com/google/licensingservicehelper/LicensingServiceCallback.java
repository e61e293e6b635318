/*
 * STAND-IN for the Play licensing helper library, which no registry serves here. Only the members
 * that GooglePlayLicenseV2Checker calls. See LicensingServiceHelper.
 */
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback
{
	void allow(String responseData);
	void dontAllow(PendingIntent paywallIntent);
	void applicationError(String message);
}
