/*
 * Shows a modal alert titled "Facebook" with the given message on the current plugin activity as
 * soon as it is constructed.
 */
package com.rennenia.social;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rennenia.app.AndroidPluginActivity;

public class FacebookErrorDialog implements DialogInterface.OnClickListener
{
	private AlertDialog _dialog;
	
	public FacebookErrorDialog(String message)
	{
		_dialog = new AlertDialog.Builder(AndroidPluginActivity.curActivity).create();
		_dialog.setTitle("Facebook");
		_dialog.setMessage(message);
		// The OK button reports to onClick below, which dismisses the dialog.
		_dialog.setButton("OK", this);
		_dialog.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		_dialog.dismiss();
	}

}
