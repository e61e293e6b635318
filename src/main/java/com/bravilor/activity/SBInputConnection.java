package com.bravilor.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

//The actual interface between Android IME and Thoria
public class SBInputConnection extends BaseInputConnection 
{
	// We must always return some non-empty text from getTextBeforeCursor(),
	// at least one character which we will be deleting insted of the non-existent word
	// For simplicity, lets return a long enough whitespace text
	
	// Event to simulate DEL key
	private final KeyEvent m_DelKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
	private final KeyEvent m_DelKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

	// ctor
	public SBInputConnection(View _TargetView, boolean _IsFullEditor) 
	{
		super(_TargetView, _IsFullEditor);
	}
	
	// Capture DEL key sent by IME
	@Override
	public boolean deleteSurroundingText(int _BeforeLength, int _AfterLength)
	{
		// will get called with _BeforeLength == 1 on DEL press (each char)
		// and with _BeforeLength == ~word length and some _AfterLength on DEL longpress
		if (_BeforeLength == 1 && _AfterLength == 0)
		{
			// A single-character backspace is also sent as a DEL press and release so the view's
			// key handling sees it. Longer deletions go only to the base class.
			super.sendKeyEvent(m_DelKeyDownEvent);
			super.sendKeyEvent(m_DelKeyUpEvent);
		}
		// The base implementation runs in every case, and its result is returned.
		return super.deleteSurroundingText(_BeforeLength, _AfterLength);
	}
	
	/**
	 * Ignores _Length and always returns 1024 spaces. new char[1024] is zero-filled, and replace
	 * turns each '\0' into a space.
	 */
	@Override
	public CharSequence getTextBeforeCursor(int _Length, int _Flags) 
	{
		// Return 1024 whitespaces for auto complete to work
		return new String(new char[1024]).replace("\0", " ");
	}
	
	/**
	 * Always a single space, whatever _Length asks for.
	 */
	@Override
	public CharSequence getTextAfterCursor(int _Length, int _Flags)
	{
		// We never have any text after cursor
		return " ";
	}
	
	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
	{
		// Return empty info - let Thoria handle it
		return new ExtractedText();
	}
}
