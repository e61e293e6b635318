/*
 * Connects the Amazon in-app purchasing service to the app's store. The constructor registers this
 * object as the purchasing listener. Purchases and purchase-update queries are started from here,
 * and each response is turned into a purchase state that is passed to the store's FinishPurchase.
 * Each purchase request id is mapped to its product id, so a response that carries no receipt can
 * still be matched to a product. Every receipt received is reported as fulfilled before its
 * product is delivered.
 */
package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonStoreProvider implements PurchasingListener, BaseStoreProvider
{
	final static String TAG = "amazon_appstore";
	/**
	 * Filled by BeginPurchase and read by onPurchaseResponse to recover the SKU when a response
	 * has no receipt.
	 */
	final Map<RequestId, String> m_RequestIdToProductIdMap = new HashMap<RequestId, String>();
	
	public AmazonStoreProvider()
	{		
		PurchasingService.registerListener(SBMainActivity.GetInstance().getApplicationContext(), this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
	}
	
	public void destroy()
	{	
	}

	public void BeginPurchase(String productID)
	{
		final RequestId requestId = PurchasingService.purchase(productID);
		m_RequestIdToProductIdMap.put(requestId, productID);
	}
	
	public void RestorePurchases()
	{
		// Passing true asks for all past purchases from the start, so previously bought items are
		// delivered again.
		PurchasingService.getPurchaseUpdates(true);
	}
	
	@Override
	public void onResume()
	{
		// Passing false asks only for purchase updates since the previous query.
		PurchasingService.getPurchaseUpdates(false);
	}
	
	//===================================
	// Amazon API
	//===================================
	
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		SBStore.PurchaseState purchase_state;
		// Only SUCCESSFUL counts as a purchase; ALREADY_PURCHASED, FAILED, NOT_SUPPORTED and any
		// other status are all reported as CANCELED.
		switch(purchaseResponse.getRequestStatus())
		{
			case SUCCESSFUL:
				purchase_state = SBStore.PurchaseState.PURCHASED; break;
				
			case ALREADY_PURCHASED:
			case FAILED:
			case NOT_SUPPORTED:				
				purchase_state = SBStore.PurchaseState.CANCELED; break;
	
			default: purchase_state = SBStore.PurchaseState.CANCELED;
		}
		
		// get item sku
		String sku;
	    final Receipt receipt = purchaseResponse.getReceipt();
	    if (receipt != null) 
	    {
	        sku = receipt.getSku();
	    } 
	    else 
	    {
	        // The SKU is null if the request id was not recorded by BeginPurchase, and in that
	        // case nothing is reported to the store.
	        sku = m_RequestIdToProductIdMap.get(purchaseResponse.getRequestId());
	    }
		
	    if (receipt != null)
	    {
	    	// Fulfillment is acknowledged whenever a receipt is present, whatever the status, and
	    	// before the store delivers the item.
	    	PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
	    }
	    
	    if(sku != null) 
	    {
	    	onPurchaseStateChange(purchase_state, sku);
	    }
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse response) 
	{
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) 
	{		
		if (PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL == purchaseUpdatesResponse.getRequestStatus()) 
		{
			final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();		
			for (Receipt receipt : receipts)
			{
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				
				onPurchaseStateChange(SBStore.PurchaseState.PURCHASED, receipt.getSku());
			}
		}
		else
		{
			SBMainActivity.ShowAlert("Billing system", "Unable to complete your purchase");
		}
		
		// Fetches the next page of updates with false, so the query continues instead of starting
		// over.
		if(purchaseUpdatesResponse.hasMore())
		{
			PurchasingService.getPurchaseUpdates(false);
		}
		
		// Runs after every updates response, whether it succeeded or failed.
		SBMainActivity.HideProgressDialog();
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) 
	{		
		// Once user data arrives, it triggers an incremental purchase-updates query.
		PurchasingService.getPurchaseUpdates(false);
	}
	
	private void onPurchaseStateChange(SBStore.PurchaseState state, String itemSku)
	{
		boolean result = SBMainActivity.GetInstance().GetStore().FinishPurchase(itemSku, state);
		// Only a failed delivery of a PURCHASED item is logged; failed CANCELED results are
		// ignored.
		if(state == SBStore.PurchaseState.PURCHASED && !result)
		{
			Log.e(TAG, "[store] can't deliver product: " + itemSku);
		}
	}
}
