/*
 * Defines the operations the activity calls on a store back end: forwarding activity results and
 * resume, starting a purchase, restoring purchases, and cleanup.
 */
package com.bravilor.activity;

import android.content.Intent;

interface BaseStoreProvider
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onResume();
	void BeginPurchase(String productID);
	void RestorePurchases();		
	void destroy();
}
