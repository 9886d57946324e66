/*
 * Shows a text entry dialog on the main thread and reports the result to native code through
 * nativeTextInputDismissed, with the caller's handle. show returns true once the dialog is posted
 * and false when there is no main activity. Confirming passes the typed text with wasCanceled
 * false. The negative button and cancelling both pass wasCanceled true with null text.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

public class TextInput
{
	public static native void nativeTextInputDismissed(boolean wasCanceled, String enteredText, long callbackHandle);
	
	private EditText m_textField = null;
	private AlertDialog m_dialog = null;
	
	private Activity m_activity = null;
	
	private String m_enteredText = null;
	
	public static boolean show(final String initialText, final String placeholderText, final String positiveButtonText, final String negativeButtonText, final long callbackHandle)
	{
		final Activity activity = ApplicationContext.getMainActivityInstance();
		boolean result = false;
		
		if(activity == null)
		{
			BFSDebug.e("RatingsDialog.show(): activity is NULL.");
		}
		else
		{
			ApplicationContext.runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					final LinearLayout layout = new LinearLayout(activity);
					layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(10, 10, 10, 10);
					
					final EditText textField = new EditText(activity);
					
					textField.setText(initialText);
					textField.setHint(placeholderText);					
					textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Input is limited to 31 characters, and the filter cuts off anything typed or
					// pasted past that.
					textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31) });
					textField.setFocusableInTouchMode(true);
					textField.setFocusable(true);
					
					layout.addView(textField);
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					alertDialogBuilder.setView(layout);
					
				    // setCancelable(true) lets the back key cancel the dialog, and the cancel
				    // listener below handles that case.
				    alertDialogBuilder
				            .setCancelable(true)
				            .setPositiveButton(positiveButtonText,new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,int id) {
				                	// The text is read at the moment of the tap, so it includes
				                	// any edits made after initialText was set.
				                	nativeTextInputDismissed(false, textField.getText().toString(), callbackHandle);
				                	dialog.dismiss();
				                }
				              })
				            .setNegativeButton(negativeButtonText,new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,int id) {
				                	nativeTextInputDismissed(true, null, callbackHandle);
				                	dialog.dismiss();
				                }
				            });

				    Dialog dialog = alertDialogBuilder.create();
				    
				    // The button handlers call dismiss, which does not fire this listener, so each
				    // way of closing reports exactly once.
				    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							nativeTextInputDismissed(true, null, callbackHandle);
						}

					});
	
				    dialog.show();

				}
			});

			result = true;
		}

		return result;
	}
	
}
