// Stand-in for android.support.v4.app.FragmentActivity (support library): an Activity whose
// support fragment manager is the platform's fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
	public FragmentManager getSupportFragmentManager()
	{
		// This builds a new wrapper on every call. The support library returns one manager per
		// activity.
		return new FragmentManager(getFragmentManager());
	}
}
