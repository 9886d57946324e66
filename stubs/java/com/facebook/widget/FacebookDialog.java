// Stand-in for com.facebook.widget.FacebookDialog (Facebook Android SDK 3.x): the share dialog of
// the Facebook app. It can be presented only when that app (package com.facebook.katana) is
// installed, which it is not on this device; presenting sends the link to that app for a result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog
{
	public enum ShareDialogFeature
	{
		SHARE_DIALOG,
	}

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	/**
	 * The features are ignored: any installed Facebook app counts, while the SDK also checks that
	 * the app supports them.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
	{
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static class ShareDialogBuilder
	{
		private final Activity m_activity;
		private String m_link;
		private int m_requestCode;

		public ShareDialogBuilder(Activity activity)
		{
			m_activity = activity;
		}

		public ShareDialogBuilder setLink(String link)
		{
			m_link = link;
			return this;
		}

		public ShareDialogBuilder setRequestCode(int requestCode)
		{
			m_requestCode = requestCode;
			return this;
		}

		public boolean canPresent()
		{
			return canPresentShareDialog(m_activity, ShareDialogFeature.SHARE_DIALOG);
		}

		public FacebookDialog build()
		{
			return new FacebookDialog(this);
		}
	}

	private final ShareDialogBuilder m_builder;

	private FacebookDialog(ShareDialogBuilder builder)
	{
		m_builder = builder;
	}

	public void present()
	{
		Intent share = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP_PACKAGE).setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, m_builder.m_link);
		m_builder.m_activity.startActivityForResult(share, m_builder.m_requestCode);
	}
}
