package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

/**
 * Picks one store provider from the package name at construction and forwards all calls to it.
 */
class SBStore
{
	private BaseStoreProvider m_StoreProvider;
	
	enum PurchaseState
	{
	  	PURCHASED,
	  	CANCELED,
	  	REFUNDED;
	}
	
	
    SBStore()
    {
    	String packageName = SBMainActivity.GetInstance().getPackageName();
    	
		// Checks run in order and the first match wins. For example, "x.amzn.oem.full" gets the
		// dummy provider. ".amzn" may appear anywhere in the name.
		if(packageName.endsWith(".oem.full"))
		{
			m_StoreProvider = new SBDummyStoreProvider();
			Log.d("[STORE]", "Disabled; using DummyStoreProvider.");
		}
		else if(packageName.endsWith(".mobowl.onestore"))
		{
			m_StoreProvider = new OneStoreStoreProvider();
			Log.d("[STORE]", "using OneStore StoreProvider.");
		}
		else if(packageName.contains(".amzn"))
		{
			m_StoreProvider = new AmazonStoreProvider();
			Log.d("[STORE]", "using Amazon StoreProvider.");
		}
		else
		{
			m_StoreProvider = new GoogleStoreProvider();
			Log.d("[STORE]", "using Google StoreProvider.");
		}
		
    }

    public void DestroyStore()
    {
    	m_StoreProvider.destroy();
    }

    /** Buy a product */
    public void BeginPurchase(String purchaseID)
    {
    	m_StoreProvider.BeginPurchase(purchaseID);
    }
    
    /** Restore a previous purchase */
	public void RestorePurchases()
	{
		m_StoreProvider.RestorePurchases();
    }
	
	/** Finish the purchase; purchaseID uniquely identifies asset (a trophy, skill, etc) on the game side */
    public boolean FinishPurchase(String purchaseId, PurchaseState ps)
	{
		// The native side receives the ordinal (PURCHASED=0, CANCELED=1, REFUNDED=2). Reordering
		// the enum changes the values C++ sees.
		return StoreEndPurchase(purchaseId, ps.ordinal());
    }
	
    
	/** Method [to be] called by Java when another Activity is called.
	 * Like when we buy a product and play Store Activity appears */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        m_StoreProvider.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onResume() 
    {
    	if(m_StoreProvider != null) m_StoreProvider.onResume();
    }
    
    /* Provided by C++*/
    static native boolean StoreEndPurchase(String purchaseId, int ps);
}
