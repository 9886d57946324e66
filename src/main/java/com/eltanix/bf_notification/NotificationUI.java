/*
 * Posts and removes system notifications. notifyNow builds a notification with the given title
 * that opens the named activity when tapped and uses the first message as its text. When there are
 * several messages, up to five of them appear as separate lines. It posts the notification under
 * the caller's id or the next value of a process-wide counter and returns that id, so a caller can
 * post again under it to replace the notification, or cancel it.
 */
package com.eltanix.bf_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

import java.util.List;

// ================================================================================================
public class NotificationUI {
	
    /**
     * Source of new ids when the caller passes a negative one; it starts at 0 in each process and
     * is only advanced inside the synchronized notifyNow.
     */
    private static int s_notificationId = 0;

	// ============================================================================================	
	public static synchronized int notifyNow(Context context, String contentTitle, String activityName, int notificationIconSmall, int notificationIconLarge, List<String> messages, int notificationId) {
		
        // Any failure, such as an activity name that Class.forName cannot resolve, is logged and
        // nothing is posted; if it happens before an id is assigned, the id passed in is returned
        // unchanged.
        try {
        	
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) { 

		    Intent intent = new Intent(context, Class.forName(activityName));

		    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
		    // and delivers the intent to it instead of stacking a new one.
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                                           .setSmallIcon(notificationIconSmall)
                                                           .setContentTitle(contentTitle)
                                                           .setContentText(messages.get(0))
                                                           .setWhen(System.currentTimeMillis())
                                                           .setAutoCancel(true)
                                                           .setContentIntent(pIntent);
			
            // A non-positive resource id means no large icon is set.
            if (notificationIconLarge > 0) {
            	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), notificationIconLarge);
            	builder.setLargeIcon(bmp);
            }

			// Expand layout out pieces for multiple lines
			if (messages.size() > 1) {
				
				NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
				int lineCount = 0;
				// At most five lines are added, and the number shown is the count of lines added:
				// seven messages give five lines and the number 5. With the service's newest-first
				// order, the oldest messages are the ones left out.
				for (int i = 0; (i < messages.size() && i < 5); i++) {
					++lineCount;
					style.addLine(messages.get(i));
				}
				
				builder.setStyle(style);
				builder.setNumber(lineCount);
			
			} else {
				 // With a single message, the big text style lets long text expand instead of
				 // being cut to one line.
				 NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		         style.bigText(messages.get(0));

		         builder.setStyle(style);
			}
			Notification notification = builder.build(); 			

		    // Setup id.  If this notification already exists, it will be replaced.
			if (notificationId < 0) {
				// Counter ids are handed out as 0, 1, 2 and so on, while a non-negative caller id
				// is used as is.
				notificationId = s_notificationId++;
			}

			notificationManager.notify(notificationId, notification);
		}
        } catch (Exception e) {
        	BFSDebug.e("NotificationUI.notifyNow()", e);
        }
		
		return notificationId;
	}
	
	//============================================================================================	
	public static void cancelAll() {
		
		// Removes every notification this application has posted, including ones not created
		// through notifyNow.
		NotificationManager notificationManager = (NotificationManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}
	
	// ============================================================================================
	public static void cancel(int notificationId) {
		
		// Uses the application instance, so no context is needed from the caller, and a missing
		// notification service makes this a no-op.
		NotificationManager notificationManager = (NotificationManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
	}
}
// ================================================================================================
