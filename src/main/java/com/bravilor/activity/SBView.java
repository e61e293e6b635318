package com.bravilor.activity;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class SBView extends View
{
	
	private boolean m_IsFirstRun = true;
	
	public SBView(Context _Context)
	{
		super(_Context);
		
		setFocusable(true); // Allow our view to receive key/touch events
		setEnabled(true);
		setFocusableInTouchMode(true); // And touch ones too
	}
	
	@Override
    public boolean onCheckIsTextEditor() 
	{
		// Report no text editor on the first call only; from then on report one
		boolean IsTextEditor = false;
		// The flag belongs to this view instance and is never reset, so only the very first call
		// returns false.
		if (m_IsFirstRun)
		{
			m_IsFirstRun = false;
		}
		else
		{
			IsTextEditor = true;
		}
		return IsTextEditor;
	 }
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo _OutAttrs) 
	{
		_OutAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		// No extract UI and no fullscreen, so the IME never covers the view with its own editor.
		_OutAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		// Plain text in the visible-password variation with no suggestions keeps the IME from offering corrections.
		_OutAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		return new SBInputConnection(this, false);
	}
}
