/*
 * Schedules local notifications for later delivery, keeps them in a secure data store, and shows
 * them through NotificationUI when they fall due. notifyAt saves a new notification under a random
 * identifier, adds that identifier to a stored set of pending ids, and arms one wake-up alarm at
 * the earliest expiration not yet shown. The alarm starts ServiceImpl, which posts every due
 * notification, merging those of one category into a single system notification. It reports each
 * one to native code, stamps it with the system id and re-arms the alarm for the next one. Shown
 * notifications stay in the store until cancelled by identifier, and each helper that reads or
 * writes pending data opens its own store through getData and closes it before returning.
 */
package com.eltanix.bf_notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources;
import com.eltanix.bf_core.data.BFSSimpleSecureDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

// ================================================================================================
public class LocalNotificationManager {
	
	// Data store keys
	private static final String TAG_APPLICATION_NAME = "application_name";
	private static final String TAG_ACTIVITY_NAME = "activity_name";
	private static final String TAG_ICON_RESOURCE_ID = "icon_resource_id";
	private static final String TAG_LARGE_ICON_RESOURCE_ID = "large_icon_resource_id";
	/**
	 * Key of the stored HashSet of pending identifiers; each notification object itself is stored
	 * under its own identifier as key.
	 */
	private static final String TAG_PENDING = "pending";

	// ============================================================================================
	private static void writeNotificationResourcesToSecureData(BFSSimpleSecureDataStore data) {
		
		Application   application 	= ApplicationContext.getMainApplicationInstance();
		BFSApplicationResources	resources = ApplicationContext.getApplicationResources();		
		// If either the application or its resource table is unavailable nothing is written, and
		// getData retries on its next call because the keys are still missing.
		if (resources != null && application != null) {
			
			data.writeString(TAG_APPLICATION_NAME, 			  application.getString(resources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_ApplicationName)));
		    data.writeInt(TAG_ICON_RESOURCE_ID,        		  resources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_NotificationIconSmall));
			data.writeInt(TAG_LARGE_ICON_RESOURCE_ID,		  resources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_NotificationIconLarge));
			data.writeString(TAG_ACTIVITY_NAME, 			  resources.getClass(BFSApplicationResources.ClassType.ClassType_MainActivity).getName());
			data.flush();
		}
	}
	
	// ============================================================================================
	public static void cacheNotificationResources() {
		// Rewrites the cache whenever resources are available, unlike getData which only fills it
		// when a key is missing, so calling this picks up changed resource values.
		BFSSimpleSecureDataStore data = new BFSSimpleSecureDataStore(ApplicationContext.getMainApplicationInstance(), LocalNotificationManager.class.getName());
		writeNotificationResourcesToSecureData(data);
		data.close();
	}
	
	// ============================================================================================
	public static boolean notifyIn(String category, String message, String[] parameters, long timeout) {
		// timeout is relative in milliseconds: a timeout of 60000 at current time T gives an
		// expiration of T + 60000.
		return notifyAt(category, message, parameters, System.currentTimeMillis() + timeout);
	}
	
	// ============================================================================================
	public static boolean notifyAt(String category, String message, String[] parameters, long expiration) {
		
		Application application = ApplicationContext.getMainApplicationInstance();				
		// The identifier is a fresh random UUID that is not returned here; callers find it again
		// through getScheduledLocalNotifications.
		LocalNotification localNotification = new LocalNotification(UUID.randomUUID().toString(), category, message, parameters, expiration);	
		// Saving must come before setAlarm, because setAlarm reads the store to pick the earliest
		// unfired expiration and the new notification has to be there to be considered.
		commitPendingNotification(application, localNotification);
		setAlarm(application);		
		return true;		
	}
	
	// ============================================================================================
	public static String[] getScheduledLocalNotifications() {
		
		String retVal[] = null;
		Application application = ApplicationContext.getMainApplicationInstance();		
		// The list also holds notifications that have already been shown, since they stay in the
		// pending set until cancelled; identifiers come out in HashSet iteration order, not
		// ordered by time.
		ArrayList<LocalNotification> pending = getPendingNotifications(application);
		if (pending != null) {
			
			retVal = new String[pending.size()];
			int i = 0;
			for (LocalNotification localNotification : pending) {
				retVal[i++] = localNotification.getIdentifier();
			}	
		}
		
		return retVal;
	}
	
	// ============================================================================================	
	public static LocalNotification getScheduledLocalNotification(String identifier) {

		Application application = ApplicationContext.getMainApplicationInstance();
		return getPendingNotification(application, identifier);
	}
	
	// ============================================================================================	
	public static void cancelScheduledLocalNotification(String identifier) {
		
		Application application = ApplicationContext.getMainApplicationInstance();
	
		LocalNotification localNotification = getPendingNotification(application, identifier);
		if (localNotification != null) {
			// A shown notification also clears its system notification; because every notification
			// of a category shown together carries the same id, this removes the combined entry
			// for all of them.
			if (localNotification.getFiredNotificationId() != -1) {
				
				NotificationUI.cancel(localNotification.getFiredNotificationId());
			}
			
			// Removing the id from the pending set is what hides it from setAlarm, the listings
			// and the service.
			removePendingNotification(application, localNotification);
		}
	}
	
	//============================================================================================	
	private static void setAlarm(Context context) {
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {			
			
		    LocalNotification localNotification = getNextPendingNotification(context);
		    // When no unfired notification remains, nothing is scheduled here.
		    if (localNotification != null) {
		    			      		    
		        Intent intent = new Intent(context, ServiceImpl.class);
		        // Request code 0 with the same service intent gives a matching PendingIntent on
		        // every call, so each set replaces the previously armed alarm instead of adding
		        // another.
		        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		        // RTC_WAKEUP uses wall-clock time and wakes the device; an expiration already in
		        // the past makes the alarm fire right away.
		        alarmManager.set(AlarmManager.RTC_WAKEUP, localNotification.getExpiration(), pendingIntent);
		    }	    
		}
	}
	
	//============================================================================================		
	private synchronized static void commitPendingNotification(Context context, LocalNotification localNotification) {
		
		BFSSimpleSecureDataStore data = getData(context);
		
		HashSet<String> pending;		
		Object pendingRead = data.readObject(TAG_PENDING);
		// A missing set means nothing was stored yet, so an empty one is started.
		if (pendingRead == null) {
			pending = new HashSet<String>();
		} else {
			pending = (HashSet<String>)pendingRead;
		}
		
		// A stamped notification whose id has left the set was cancelled meanwhile, so it is not
		// added back.
		if (localNotification.getFiredNotificationId() != -1 && !pending.contains(localNotification.getIdentifier())) {
			data.close();
			return;
		}

		// An identifier already present, such as one being restamped by the service, is left as
		// is, so the set holds each id once.
		if (!(pending.contains(localNotification.getIdentifier()))) {
			pending.add(localNotification.getIdentifier());
		}
		
		// The id set and the object are written one after the other; each write stores the
		// store's hash.
		data.writeObject(TAG_PENDING, pending);
		// The object is rewritten even when its id was already present, which is how the service
		// persists a new fired id.
		data.writeObject(localNotification.getIdentifier(), localNotification);
		
		data.flush();
		data.close();
	}
	
	//============================================================================================		
	private synchronized static void removePendingNotification(Context context, LocalNotification localNotification) {
		
		BFSSimpleSecureDataStore data = getData(context);
		
		Object pendingRead = data.readObject(TAG_PENDING);
		if (pendingRead != null) {
			
			HashSet<String> pending = (HashSet<String>)pendingRead;
			// Nothing is written when the identifier is absent, so cancelling an unknown or
			// already cancelled id only opens and closes the store.
			if (pending.contains(localNotification.getIdentifier())) {
			
				pending.remove(localNotification.getIdentifier());
				
				data.writeObject(TAG_PENDING, pending);
				// Overwriting the entry with null clears the object, so getPendingNotification
				// returns null for this id afterwards.
				data.writeObject(localNotification.getIdentifier(), null);
				
				data.flush();
			}
		}

		data.close();		
	}
	
	//============================================================================================		
	private synchronized static LocalNotification getNextPendingNotification(Context context) {

		LocalNotification localNotification = null;		
		BFSSimpleSecureDataStore data = getData(context);		
		
		Object pendingRead = data.readObject(TAG_PENDING);
		if (pendingRead != null) {
			
			HashSet<String> pending = (HashSet<String>)pendingRead;
					
			for (String identifier : pending) {
				
				LocalNotification thisNotification = (LocalNotification)data.readObject(identifier);
			    // Only notifications not yet shown compete, and the smallest expiration wins:
			    // unfired expirations 500 and 300 plus a fired one at 100 give 300.
			    if (thisNotification.getFiredNotificationId() == -1) {
			        if (localNotification == null || thisNotification.getExpiration() < localNotification.getExpiration()) {
					   localNotification = thisNotification;
				    }
			    }
			}		
		}
				
		data.close();
		return localNotification;		
	}

	//============================================================================================	
	private synchronized static LocalNotification getPendingNotification(Context context, String identifier) {
		
		BFSSimpleSecureDataStore data = getData(context);
		LocalNotification localNotification = (LocalNotification)data.readObject(identifier);
		data.close();
		
		return localNotification;
	}
	
	//============================================================================================
	private synchronized static ArrayList<LocalNotification> getPendingNotifications(Context context) {
		
		ArrayList<LocalNotification> retVal = new ArrayList<LocalNotification>();
	    BFSSimpleSecureDataStore data = getData(context);
		
	    Object pendingRead = data.readObject(TAG_PENDING);
	    if (pendingRead != null) {
	    	
	    	HashSet<String> pending = (HashSet<String>)pendingRead;			
			
	        for (String identifier : pending) {
					
	        	LocalNotification localNotification = (LocalNotification)data.readObject(identifier);
			    // Identifiers whose object reads back as null are skipped, so the list can be
			    // shorter than the set.
			    if (localNotification != null) {
				    retVal.add(localNotification);				
			    }
		    }		
	    }
				
		data.close();
		
		return retVal;
	}
	
	//============================================================================================
	private static BFSSimpleSecureDataStore getData(Context context) {
	    
		// The store is named after this class, so every helper and cacheNotificationResources work
		// on the same store.
		BFSSimpleSecureDataStore data = new BFSSimpleSecureDataStore(context, LocalNotificationManager.class.getName());
		
		// Verify that the resource cache is good.  If not, rewrite it.
		String applicationName = data.readString(TAG_APPLICATION_NAME);
		String activityName = data.readString(TAG_ACTIVITY_NAME);
		Integer smallIconId = data.readInt(TAG_ICON_RESOURCE_ID);
		Integer largeIconId = data.readInt(TAG_LARGE_ICON_RESOURCE_ID);
		// If any of the four cached values is missing, all four are rewritten and flushed, so
		// later readers such as the service find them without a separate call to
		// cacheNotificationResources.
		if (applicationName==null || activityName==null || smallIconId==null || largeIconId==null) {
			writeNotificationResourcesToSecureData(data);
		}
		
		// The caller owns the returned store and must close it.
		return data;
	}
	
    // ============================================================================================
	private static native void onLocalNotificationTriggered(String category, String message, String[] parameters);
	
	// ============================================================================================
	public static class ReceiverImpl extends BroadcastReceiver {
		
		// ========================================================================================
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Any broadcast delivered here recomputes the earliest unfired expiration from the
	    	// store and re-arms the alarm.
	    	setAlarm(context);
	    }
	}
	
	// ============================================================================================
	public static class ServiceImpl extends IntentService {
				
		/**
		 * Pairs a message with its expiration so the merged messages of one category can be
		 * ordered by time.
		 */
		private class NotificationTimeMessagePair implements Comparable<NotificationTimeMessagePair>
	    {
	    	public long   m_expiration;
	    	public String m_message;

	    	@Override
	    	public int compareTo(NotificationTimeMessagePair o) {
	    		
	    		// Orders by descending expiration, so the latest message sorts first: expirations
	    		// 100, 300, 200 sort as 300, 200, 100, and the message due at 300 becomes the
	    		// first line and content text.
	    		return (m_expiration > o.m_expiration ? -1 : (m_expiration == o.m_expiration ? 0 : 1));
	    	}
	    }	
		
		// ========================================================================================
		public ServiceImpl() {
			// IntentService uses this name for its worker thread, and intents are handled one at a
			// time on that thread.
			super("LocalNotificationManager$ServiceImpl");
		}
		
		// ========================================================================================
		@Override
		protected void onHandleIntent(Intent intent) {
			
			// The list is read once and the loop updates the fired id on these same objects, so a
			// notification stamped as part of an earlier group is skipped when it later comes up
			// as focus.
			List<LocalNotification> allLocalNotifications = getPendingNotifications(this);
			long currentTimeMillis = System.currentTimeMillis();
			// This store is only used to read the cached title, activity and icon ids, which
			// getData fills first if they are missing.
			BFSSimpleSecureDataStore data = getData(this);

			// Go through all local notifications
			for (int focus = 0; focus < allLocalNotifications.size(); focus++) {				
				
				LocalNotification focusNotification = allLocalNotifications.get(focus);
				// A notification starts a group only when it is due and not yet shown.
				if (focusNotification.getExpiration() <= currentTimeMillis && focusNotification.getFiredNotificationId() == -1) {
					
					// Build list of messages for this category sorted by time
					ArrayList<NotificationTimeMessagePair> pairs = new ArrayList<NotificationTimeMessagePair>();
					NotificationTimeMessagePair pair = new NotificationTimeMessagePair();
					pair.m_message = focusNotification.getMessage();
					pair.m_expiration = focusNotification.getExpiration();
					pairs.add(pair);
					
					// Collect other notifications of the same category that were already fired or have expired
					int notificationId = -1;
					List<LocalNotification> pendingNotifications = new ArrayList<LocalNotification>();
					// An empty category turns off grouping, so the notification is shown alone
					// under a fresh id.
					if (!focusNotification.getCategory().isEmpty()) {
						
						for (int i=0; i<allLocalNotifications.size(); i++) {
							
							LocalNotification thisNotification = allLocalNotifications.get(i);
							// Same-category members join if already shown or now due, so one
							// system notification lists earlier shown messages together with new
							// ones; members not yet due wait for a later alarm.
							if (thisNotification.getCategory().equals(focusNotification.getCategory()) && ((thisNotification.getFiredNotificationId() != -1) || thisNotification.getExpiration() <= currentTimeMillis)) {
								if (thisNotification != focusNotification) {
									pair = new NotificationTimeMessagePair();
									pair.m_message = thisNotification.getMessage();
									pair.m_expiration = thisNotification.getExpiration();
									pairs.add(pair);
									pendingNotifications.add(thisNotification);
									
									// Use the original notification ID if we have one.
									if (thisNotification.getFiredNotificationId() != -1) {
										// When several members carry a fired id, the last one
										// found is used; reusing an existing id makes the system
										// replace that notification instead of adding a second.
										notificationId = thisNotification.getFiredNotificationId();
									}
								}
							}
						}						
					}
					
					// Order the messages and flatten them into a list.
					Collections.sort(pairs);
					List<String> messages = new ArrayList<String>();
			        for (int i = 0; i < pairs.size(); i++) {						
					    messages.add(pairs.get(i).m_message);						    
				    }
					
			        // Notify the OS
					notificationId = NotificationUI.notifyNow(this, 
												              data.readString(TAG_APPLICATION_NAME),
												              data.readString(TAG_ACTIVITY_NAME), 
												              data.readInt(TAG_ICON_RESOURCE_ID),
												              data.readInt(TAG_LARGE_ICON_RESOURCE_ID),
												              messages,
												              notificationId);
					
					// Stamp the category notifications with the calculated ID					
					for (int i = 0; i < pendingNotifications.size(); i++)  {
						
						LocalNotification thisNotification = pendingNotifications.get(i);
						// Members already shown were reported before, so only newly due ones go to
						// native code; every member is then restamped with the id and saved again.
						if (thisNotification.getFiredNotificationId() == -1) {
							onLocalNotificationTriggered(thisNotification.getCategory(), thisNotification.getMessage(), thisNotification.getParameters());
						}
						thisNotification.setFiredNotificationId(notificationId);
						commitPendingNotification(this, thisNotification);
					}
					
					onLocalNotificationTriggered(focusNotification.getCategory(), focusNotification.getMessage(), focusNotification.getParameters());
					// Stamp the focus notification with the calculated ID
					focusNotification.setFiredNotificationId(notificationId);
					commitPendingNotification(this, focusNotification);
				}
			}
			
			data.close();

			// The stamping above drops the shown notifications from setAlarm's candidates, so the
			// alarm moves on to the next unshown expiration.
			LocalNotificationManager.setAlarm(this);
		}
	}
}
// ================================================================================================
