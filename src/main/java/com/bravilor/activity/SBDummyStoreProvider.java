/*
 * Implements BaseStoreProvider with confirmation dialogs in place of a store. BeginPurchase and
 * RestorePurchases each show an AlertDialog on the UI thread, and the button the user picks is
 * passed to SBStore.FinishPurchase as PURCHASED or CANCELED. A purchase reports the id from the
 * latest BeginPurchase, while a restore reports the package name. The activity-result, resume and
 * destroy hooks do nothing.
 */
package com.bravilor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

class SBDummyStoreProvider implements BaseStoreProvider
{
	/**
	 * Field initializers run at construction, so SBMainActivity.GetInstance() must already return
	 * an activity.
	 */
	String m_ProductId = SBMainActivity.GetInstance().getPackageName();
	/**
	 * Holds the package name until the first BeginPurchase replaces it.
	 */
	String m_PurchaseId = m_ProductId;
	
	/**
     * Buy a product.
     * @param purchaseID: purchase id, to be passed back to StoreEndPurchase
     */
	@Override
    public void BeginPurchase(String purchaseID)
	{
		// The listener reads this field only when a button is pressed, so a second BeginPurchase
		// before the first dialog is answered makes both dialogs report the newer id.
		m_PurchaseId = purchaseID;
		
		ShowDialog("SBDummyStoreProvider", "Begin purchase: " + purchaseID, "Buy", "Cancel", purchaseDialogClickListener);
	}

    /**
     * Restore previous purchase(s)
     */
	@Override
	public void RestorePurchases()
	{
		ShowDialog("SBDummyStoreProvider", "Restore purchase", "Restore", "Cancel", restoreDialogClickListener);
    }
	
	/**
	 * There is no external activity whose result needs forwarding.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Handles both buttons of the purchase dialog. Any other button value reaches no case, and a
	 * dismissal that fires no click reports nothing, leaving the purchase unfinished.
	 */
	private DialogInterface.OnClickListener purchaseDialogClickListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            // User clicked the "Yes" button
            case DialogInterface.BUTTON_POSITIVE:
            	Log.d("[SBDummyStoreProvider]", "FinishPurchase PURCHASED");
				SBMainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.PURCHASED);
                break;
            // User clicked the "No" button
            case DialogInterface.BUTTON_NEGATIVE:
            	Log.d("[SBDummyStoreProvider]", "FinishPurchase CANCELED");
				SBMainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.CANCELED);
                break;
            }
        }
    };

	/**
	 * A restore always reports m_ProductId (the package name), whatever id was last passed to
	 * BeginPurchase.
	 */
	private DialogInterface.OnClickListener restoreDialogClickListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            // User clicked the "Yes" button
            case DialogInterface.BUTTON_POSITIVE:
            	Log.d("[SBDummyStoreProvider]", "FinishRestore PURCHASED");
            	SBMainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.PURCHASED);
                break;
            // User clicked the "No" button
            case DialogInterface.BUTTON_NEGATIVE:
            	Log.d("[SBDummyStoreProvider]", "FinishRestore CANCELED");
            	SBMainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.CANCELED);
                break;
            }
        }
    };
    
	/**
	 * Posts the dialog to the UI thread so that it can be called from any thread; both buttons
	 * share one listener, which tells them apart by the which argument.
	 */
	private void ShowDialog(final String title, final String text, final String yesBtnText, final String noBtnText, 
			final DialogInterface.OnClickListener listener)
	{
		SBMainActivity.GetInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SBMainActivity.GetInstance());
		        alertBuilder.setTitle(title);
		        alertBuilder.setMessage(text);
		        alertBuilder.setPositiveButton(yesBtnText, listener);
		        alertBuilder.setNegativeButton(noBtnText, listener);
		        AlertDialog alert = alertBuilder.create();
		        alert.show();
			}
		});
    }
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public void destroy()
	{
	}
}
