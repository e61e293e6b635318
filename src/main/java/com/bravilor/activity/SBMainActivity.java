package com.bravilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity: shows the SBView the native game draws into and owns the store and the
 * analytics the game reaches through GetInstance().
 */
public class SBMainActivity extends Activity
{
	private static SBMainActivity m_Instance = null;
	
	private SBView m_View;
	private ProgressDialog m_ProgressDialog = null;
	private SBStore m_Store;
	private SBAnalytics m_Analytics;
	
	public static SBMainActivity GetInstance()
	{
		return m_Instance;
	}
	
	public SBStore GetStore()
	{
		return m_Store;
	}
	
	public SBAnalytics GetAnalytics()
	{
		return m_Analytics;
	}
	
	// OEM builds have ".oem" in the package name
	public static boolean IsOemBuild()
	{
		return m_Instance.getPackageName().contains(".oem");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Instance = this;
		
		// The native game
		System.loadLibrary("game");
		
		m_View = new SBView(this);
		setContentView(m_View);
		m_View.requestFocus();
		
		m_Store = new SBStore();
		m_Analytics = new SBAnalytics();
		
		GooglePlayLicenseV2Checker.CheckLicense();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		m_Store.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_Store.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		GooglePlayLicenseV2Checker.Fini();
		m_Store.DestroyStore();
		super.onDestroy();
	}
	
	/** Shows a message with an OK button; may be called from any thread */
	public static void ShowAlert(final String title, final String message)
	{
		m_Instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				new AlertDialog.Builder(m_Instance)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}
	
	/** Shows a spinning progress dialog; may be called from any thread */
	public static void ShowProgressDialog(final String title)
	{
		m_Instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (m_Instance.m_ProgressDialog == null)
				{
					m_Instance.m_ProgressDialog = ProgressDialog.show(m_Instance, title, null, true);
				}
			}
		});
	}
	
	/** Hides the progress dialog, if one is shown; may be called from any thread */
	public static void HideProgressDialog()
	{
		m_Instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (m_Instance.m_ProgressDialog != null)
				{
					m_Instance.m_ProgressDialog.dismiss();
					m_Instance.m_ProgressDialog = null;
				}
			}
		});
	}
	
	/** A string resource looked up by its name */
	public static String GetString(String name)
	{
		// The application's package holds the resources, whatever package name the flavour reports
		String resourcePackage = m_Instance.getApplicationContext().getPackageName();
		return m_Instance.getString(m_Instance.getResources().getIdentifier(name, "string", resourcePackage));
	}
}
