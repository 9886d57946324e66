// Stand-in for android.support.v4.app.NotificationCompat (Android support library v4):
// Builder, InboxStyle and BigTextStyle as NotificationUI uses them, over android.app.Notification.Builder
// and its InboxStyle / BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder platform;

		public Builder(Context context) {
			platform = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			platform.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			platform.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			platform.setContentText(text);
			return this;
		}

		public Builder setWhen(long when) {
			platform.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			platform.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			platform.setContentIntent(intent);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			platform.setLargeIcon(icon);
			return this;
		}

		public Builder setNumber(int number) {
			platform.setNumber(number);
			return this;
		}

		public Builder setStyle(Style style) {
			// In this stub a null style throws a NullPointerException through platformStyle(),
			// unlike the support library's setStyle, which accepts null and leaves the builder
			// with no style.
			platform.setStyle(style.platformStyle());
			return this;
		}

		public Notification build() {
			return platform.build();
		}
	}

	public abstract static class Style {
		abstract Notification.Style platformStyle();
	}

	public static class InboxStyle extends Style {
		private final Notification.InboxStyle platform = new Notification.InboxStyle();

		public InboxStyle addLine(CharSequence line) {
			platform.addLine(line);
			return this;
		}

		@Override
		Notification.Style platformStyle() {
			return platform;
		}
	}

	public static class BigTextStyle extends Style {
		private final Notification.BigTextStyle platform = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			platform.bigText(text);
			return this;
		}

		@Override
		Notification.Style platformStyle() {
			return platform;
		}
	}
}
