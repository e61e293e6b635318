/*
 * Connects the game's store to OneStoreBilling. BeginPurchase and RestorePurchases each hand a
 * listener to m_Billing, and every answer becomes a purchase state that onPurchaseStateChange
 * passes to the activity's SBStore.FinishPurchase. Both listeners end by hiding the progress
 * dialog, and a restore that returns no products also shows the no-records alert. The
 * activity-result and resume hooks do nothing for this provider.
 */
package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

import java.util.List;

import stubs.onestore.OneStoreBilling;

public class OneStoreStoreProvider implements BaseStoreProvider
{
	final static String TAG = "onestore";
	/**
	 * There is one billing object per provider, and the products it records as bought are what
	 * RestorePurchases later delivers.
	 */
	final OneStoreBilling m_Billing = new OneStoreBilling();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
	}
	
	@Override
	public void onResume()
	{
	}
	
	public void destroy()
	{	
	}

	public void BeginPurchase(String productID)
	{
		m_Billing.purchase(productID, new OneStoreBilling.PurchaseListener() {
			@Override
			public void onPurchaseResult(String productId, boolean purchased)
			{
				// A false answer is passed on as CANCELED, so the game sees a refused purchase the
				// same way as a backed-out one.
				onPurchaseStateChange(purchased ? SBStore.PurchaseState.PURCHASED : SBStore.PurchaseState.CANCELED, productId);
				SBMainActivity.HideProgressDialog();
			}
		});
	}
	
	public void RestorePurchases()
	{
		m_Billing.queryOwned(new OneStoreBilling.OwnedListener() {
			@Override
			public void onOwned(List<String> productIds)
			{
				for (String productId : productIds)
				{
					onPurchaseStateChange(SBStore.PurchaseState.PURCHASED, productId);
				}
				// This is checked after the loop, so an empty list delivers nothing and only shows
				// the alert.
				if (productIds.isEmpty())
				{
					SBMainActivity.ShowAlert(SBMainActivity.GetString("iab_alert_title"), SBMainActivity.GetString("iab_err_no_records"));
				}
				SBMainActivity.HideProgressDialog();
			}
		});
	}
	
	private void onPurchaseStateChange(SBStore.PurchaseState state, String itemSku)
	{
		boolean result = SBMainActivity.GetInstance().GetStore().FinishPurchase(itemSku, state);
		// Only a bought item that FinishPurchase fails to deliver is logged; a CANCELED state is
		// never logged, whatever FinishPurchase returns.
		if(state == SBStore.PurchaseState.PURCHASED && !result)
		{
			Log.e(TAG, "[store] can't deliver product: " + itemSku);
		}
	}
}
