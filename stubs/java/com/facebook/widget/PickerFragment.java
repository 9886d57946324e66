// Stand-in for com.facebook.widget.PickerFragment (Facebook Android SDK 3.x): the listeners and the
// title shared by the pickers (FriendPickerFragment is the only one used).
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

public abstract class PickerFragment<T extends GraphObject> extends Fragment
{
	public interface OnErrorListener
	{
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener
	{
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	OnErrorListener m_errorListener;
	OnDoneButtonClickedListener m_doneListener;
	String m_titleText = "";

	public void setOnErrorListener(OnErrorListener listener)
	{
		m_errorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener)
	{
		m_doneListener = listener;
	}

	public void setTitleText(String titleText)
	{
		m_titleText = titleText;
	}

	public abstract void loadData(boolean forceReload);
}
