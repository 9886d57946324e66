/*
 * Builds two kinds of modal dialog in code on the main thread: a message with one button, and a
 * message with a list of choice buttons. Each public method returns at once. It returns true when
 * the work was posted and false when there is no main activity. The outcome arrives later through
 * a native callback that carries the caller's handle.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

public class PlatformDialog
{
	public static native void nativeDialogDismissed(long callbackHandle);
	public static native void nativeChoiceDialogDismissed(boolean canceled, int buttonIndex, long callbackHandle);
	
	/**
	 * The only event reported is dismissal. The OnDismissListener fires whether the button, the
	 * back key or any other path closes the dialog, so nativeDialogDismissed runs once for each
	 * dialog shown.
	 */
	public static boolean showDialog(final String title, final String message, final String buttonText, final long callbackHandle)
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
					final Dialog dialog = new Dialog(activity);		
					dialog.setTitle(title);
					
					// Wrapping the layout in a ScrollView lets a message taller than the dialog be
					// scrolled to reach the button.
					ScrollView sv = new ScrollView(activity);
					
					LinearLayout layout = new LinearLayout(activity);
					layout.setPadding(20,20,20,20);
					layout.setOrientation(LinearLayout.VERTICAL);

					TextView tv = new TextView(activity);
					tv.setText(message);
					// Sizes are given in scaled pixels, so the text follows the user's font-size
					// setting.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tvparams.setMargins(0, 0, 0, 50);
					layout.addView(tv, tvparams);

					Button yesButton = new Button(activity);
					yesButton.setText(buttonText);
					yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					yesButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// No callback is made here, because dismissing fires the dismiss
							// listener below and that listener reports to native code.
							dialog.dismiss();
						}
					});
					LinearLayout.LayoutParams yesparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.addView(yesButton, yesparams);

					ViewGroup.LayoutParams dialogparams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					sv.addView(layout);
					dialog.setContentView(sv, dialogparams);
		        	
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			        {
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							nativeDialogDismissed(callbackHandle);						
						}
					});
					
					dialog.show();
				}
			});

			result = true;
		}

		return result;
	}	

	/**
	 * Reports either a button index with canceled false, or canceled true with index -1.
	 * button_text_list must not be null, because the loop walks it on the main thread.
	 */
	public static boolean showChoiceDialog(final String title, final String message, final String[] button_text_list, final long handle)
	{
		final Activity activity = ApplicationContext.getMainActivityInstance();
		boolean result = false;

		if(activity == null)
		{
			BFSDebug.e("RatingsDialog.show(): activity is NULL.");
		}
		else
		{
			ApplicationContext.runOnMainThread(new Runnable() {

				@Override
				public void run()
				{
					final Dialog dialog = new Dialog(activity);
					dialog.setTitle(title);

					LinearLayout layout = new LinearLayout(activity);
					layout.setPadding(20,20,20,20);
					layout.setOrientation(LinearLayout.VERTICAL);

					TextView tv = new TextView(activity);
					tv.setText(message);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tvparams.setMargins(0, 0, 0, 50);
					layout.addView(tv, tvparams);

					// counter gives each button its zero-based position in button_text_list. With
					// {"Save","Discard","Back"}, tapping Discard reports index 1.
					int counter = 0;

					for(String text : button_text_list)
					{
						Button button = new Button(activity);
						button.setText(text);
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);


						// A final copy is made for each iteration because the click listener
						// captures it while counter keeps changing.
						final int button_index = counter;

						button.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// A direct dismiss call does not fire the cancel listener, so a
								// tap produces exactly one callback with canceled false.
								dialog.dismiss();

								nativeChoiceDialogDismissed(false, button_index, handle);
							}
						});

						LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layout.addView(button, button_params);

						counter++;
					}

					ViewGroup.LayoutParams dialogparams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					// With an empty button_text_list the dialog holds only the message.
					// Cancelling, for example with the back key, is then the only way to close it,
					// and it reports index -1.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							nativeChoiceDialogDismissed(true, -1, handle);
						}
					});

					dialog.setContentView(layout, dialogparams);

					dialog.show();
				}
			});

			result = true;
		}

		return result;
	}
}
