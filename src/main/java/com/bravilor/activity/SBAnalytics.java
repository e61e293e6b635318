/*
 * Sends Google Analytics hits (events, timings, screen views, social actions and purchases)
 * through a Tracker taken from the application object. The constructor decides once whether
 * reporting is on, using SBMainActivity.IsOemBuild(). When reporting is off, the tracker is never
 * fetched and every report method returns before building a hit. Each report method runs in the
 * same order: an optional debug log that prints nulls as "(null)", then the enabled check, then a
 * builder with only the non-null fields set, then send. Construction requires
 * SBMainActivity.GetInstance() to return an activity whose application is an SBApplication.
 */
package com.bravilor.activity;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

class SBAnalytics {

	// On false, no method would do something (i.e. all are no-ops)
	private boolean m_IsEnabled;
	// True if logs reported event values to Android Log. Useful for debug.
	private boolean m_IsLogReport = false;
	
	/**
	 * Stays null when reporting is disabled; every report method checks m_IsEnabled before it
	 * touches this field.
	 */
	private Tracker m_Tracker;
	
    SBAnalytics ()
    {
    	// OEM builds turn reporting off.
    	m_IsEnabled = !SBMainActivity.IsOemBuild();
    	if (!m_IsEnabled)
    	{
    		Log.d("[ANALYTICS]", "Disabled");
    		return;
    	}
    	
    	// The cast throws ClassCastException if the application class is not SBApplication.
    	SBApplication Application = (SBApplication)SBMainActivity.GetInstance().getApplication();
        m_Tracker = Application.GetTracker();

        // m_IsLogReport starts false and nothing here sets it, so this log runs only if that
        // initializer is changed.
        if (m_IsLogReport)
        {
        	Log.d("[ANALYTICS]", "Initialized");
        }
    }
    
	/** Reports an event (e.g. notable occurance in UI) with labels (strings) */
    public void ReportEvent(String _Category, String _Action, String _Label)
	{
    	// Logging comes before the enabled check, so with logging on, calls are logged even when
    	// reporting is off.
    	if (m_IsLogReport)
    	{
    		Log.d("[ANALYTICS]", "ReportEvent(\"" + (_Category == null ? "(null)" : _Category) + 
			   "\", \"" + (_Action == null ? "(null)" : _Action) +
			   "\", \"" + (_Label == null ? "(null)" : _Label) + "\")");
    	}
    	if (!m_IsEnabled)
			return;
		
		HitBuilders.EventBuilder Builder = new HitBuilders.EventBuilder();
	   
		// Null arguments are skipped rather than passed to the builder, so the hit simply lacks
		// that field.
		if (_Category != null)
		{
			Builder.setCategory(_Category);
		}
		if (_Action != null)
		{
			Builder.setAction(_Action);
		}
		if (_Label != null)
		{
			Builder.setLabel(_Label);
		}
		
		m_Tracker.send(Builder.build());
	}
	
	/** Reports an event (e.g. notable occurance in UI) with labels (strings) */
    public void ReportEvent(String _Category, String _Action, String _Label, long _Value)
	{
    	if (m_IsLogReport)
    	{
	    	Log.d("[ANALYTICS]", "ReportEvent(\"" + (_Category == null ? "(null)" : _Category) + 
				   "\", \"" + (_Action == null ? "(null)" : _Action) +
				   "\", \"" + (_Label == null ? "(null)" : _Label) + 
				   "\", " + _Value + ")");
		}
    	if (!m_IsEnabled)
			return;
		
		HitBuilders.EventBuilder Builder = new HitBuilders.EventBuilder();
	   
		if (_Category != null)
		{
			Builder.setCategory(_Category);
		}
		if (_Action != null)
		{
			Builder.setAction(_Action);
		}
		if (_Label != null)
		{
			Builder.setLabel(_Label);
		}
		
		// The value is always set, even when it is 0, unlike the optional string fields.
		Builder.setValue(_Value);
		
		m_Tracker.send(Builder.build());
	}
    
    /** Reports time it took to do something */
    public void ReportTiming(String _Category, long _Interval, String _Name, String _Label)
	{
    	if (m_IsLogReport)
    	{
			Log.d("[ANALYTICS]", "ReportTiming(\"" + (_Category == null ? "(null)" : _Category) + "\", " + _Interval +
			   ", \"" + (_Name == null ? "(null)" : _Name) + 
			   "\", \"" + (_Label == null ? "(null)" : _Label) + "\")");
        }
    	if (!m_IsEnabled)
			return;
		
		HitBuilders.TimingBuilder Builder = new HitBuilders.TimingBuilder();

		if (_Category != null)
		{
			Builder.setCategory(_Category);
		}
		if (_Name != null)
		{
			// The caller's _Name goes into the timing variable field, and _Interval becomes the
			// timing value in whatever unit the caller uses.
			Builder.setVariable(_Name);
		}
		if (_Label != null)
		{
			Builder.setLabel(_Label);
		}
		Builder.setValue(_Interval);
		
		m_Tracker.send(Builder.build());
	}
    
    /** Reports screens through which user navigates */
    public void ReportScreen(String _ScreenName)
	{
    	if (m_IsLogReport)
    	{
			Log.d("[ANALYTICS]", "ReportScreen(\"" + (_ScreenName == null ? "(null)" : _ScreenName) + "\")");
    	}
    	if (!m_IsEnabled)
			return;
		
		// The screen name is set on the tracker itself, so it also applies to later hits sent
		// through this tracker, not only to this screen view.
		m_Tracker.setScreenName(_ScreenName);
		m_Tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
    
    /** Reports social encounters */
    public void ReportSocial(String _Network, String _Action, String _Target)
	{
    	if (m_IsLogReport)
    	{
			Log.d("[ANALYTICS]", "ReportSocial(\"" + (_Network == null ? "(null)" : _Network) + "\", " + 
					(_Action == null ? "(null)" : _Action) + ", \"" + 
					(_Target == null ? "(null)" : _Target) + "\")");
    	}
    	if (!m_IsEnabled)
			return;
		
		HitBuilders.SocialBuilder Builder = new HitBuilders.SocialBuilder();
		
		if (_Network != null)
		{
			Builder.setNetwork(_Network);
		}
		if (_Action != null)
		{
			Builder.setAction(_Action);
		}
		if (_Target != null)
		{
			Builder.setTarget(_Target);
		}
		
		m_Tracker.send(Builder.build());
	}
    
    /** Reports purchase encounters */
    public void ReportTransaction(String transactionId, String productId, float price, String currencyCode)
	{
    	if (m_IsLogReport)
    	{
			Log.d("[ANALYTICS]", "ReportTransaction(\"" + (transactionId == null ? "(null)" : transactionId) + "\", " + 
					(productId == null ? "(null)" : productId) + "\", " + 
					price + ", \"" +
					(currencyCode == null ? "(null)" : currencyCode) + "\")");
    	}
    	if (!m_IsEnabled)
			return;
    	
    	// A purchase is sent as a screen-view hit that carries a ProductAction and one Product,
    	// not as a separate transaction hit.
    	ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
    	
    	if (transactionId != null)
    	{
    		productAction.setTransactionId(transactionId);
    	}
    	
    	if (productId != null)
    	{
    		// productId is recorded as the transaction affiliation; the Product added below is
    		// named after the package.
    		productAction.setTransactionAffiliation(productId);
    	}
    	
    	// Tax and shipping are fixed at 0, so the revenue equals the price; for example, price
    	// 1.99 gives revenue 1.99, tax 0 and shipping 0.
    	productAction.setTransactionRevenue(price);
    	productAction.setTransactionTax(0.0d);
    	productAction.setTransactionShipping(0.0d);
    	
    	// Add the product (named after the package).
		HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
		// Quantity is fixed at 1, so each call reports exactly one unit.
		Product Prod = new Product().setName(SBMainActivity.GetInstance().getPackageName()).setQuantity(1);
		screenViewBuilder.addProduct(Prod);

		// Also adds the product action.
		screenViewBuilder.setProductAction(productAction);
		
		// Set the currency and send the hit.
        m_Tracker.set("&cu", currencyCode);
		// "&cu" is set on the tracker rather than on the builder, so the currency code also stays
		// in place for later hits from this tracker.
		m_Tracker.send(screenViewBuilder.build());
	}
}
