/*
 * Asks the user to rate the app and keeps two values in the application preferences to limit how
 * often the prompt appears. show returns false without showing anything if the user already
 * accepted or the prompt count has reached maxShows. Otherwise it posts the dialog to the main
 * thread and returns true. Accepting opens the given URL. Accepting, declining and cancelling each
 * report to native code with the caller's handle.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

public class RatingsDialog
{
	public static native void nativeRatingsDialogDismissed(boolean accepted, long callbackHandle);
	
	/**
	 * Preference keys: the first holds 1 once the user has accepted, and the second counts how
	 * many prompts have been shown.
	 */
	private static final String RATED_YES = "pref_rated_yes";
	private static final String PROMPT_COUNT = "pref_ratings_prompt_count";
	
	
	public static boolean show(final String title, final String message, final String yesText, final String noText, final int maxShows, final String url, final long callbackHandle)
	{
		SharedPreferences prefs = ApplicationContext.getApplicationPreferences();
		boolean result = false;
		
		// if they already tapped yes, then don't show dialog
		int rated_yes = prefs.getInt(RATED_YES, 0);
		if(rated_yes == 1)
		{
			return false;
		}
		
		// if we've already prompted the maximum number of times
		int prompt_count = prefs.getInt(PROMPT_COUNT, 0);
		// A maxShows of 0 or less stops the dialog every time, because the stored count starts at
		// 0.
		if(prompt_count >= maxShows)
		{
			return false;
		}
		
		// The preference checks run before this point, so an accepted or used-up prompt returns
		// false even when there is no activity.
		final Activity activity = ApplicationContext.getMainActivityInstance();
		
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
					final SharedPreferences.Editor editor = prefs.edit();
					
					// increment prompt count in preferences
					int prompt_count = prefs.getInt(PROMPT_COUNT, 0);
					editor.putInt(PROMPT_COUNT, ++prompt_count);
					// commit writes synchronously, so the new count is saved before the dialog
					// appears.
					editor.commit();
					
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

					Button yesButton = new Button(activity);
					yesButton.setText(yesText);
					yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					yesButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// This reuses the same editor, and storing 1 here makes every later
							// show return false.
							editor.putInt(RATED_YES, 1);
							editor.commit();
							
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(i);
							
							dialog.dismiss();
							
							nativeRatingsDialogDismissed(true, callbackHandle);
						}
					});
					LinearLayout.LayoutParams yesparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.addView(yesButton, yesparams);

					Button noButton = new Button(activity);
					noButton.setText(noText);
					noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					noButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							nativeRatingsDialogDismissed(false, callbackHandle);
						}
					});
					LinearLayout.LayoutParams noparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.addView(noButton, noparams);

					ViewGroup.LayoutParams dialogparams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					dialog.setContentView(layout, dialogparams);

					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Back or another cancel path is reported as declined. The buttons
							// call dismiss, which does not fire this listener, so each way of
							// closing reports exactly once.
							nativeRatingsDialogDismissed(false, callbackHandle);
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
