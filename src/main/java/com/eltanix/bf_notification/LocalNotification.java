/*
 * Holds one scheduled local notification as a serializable record: a random identifier, a category
 * used to group shown notifications, the message, optional parameters handed back on delivery, and
 * an absolute expiration time in milliseconds. All fields are fixed at construction except the
 * fired notification id, which starts at -1 and is set once the notification has been shown.
 */
package com.eltanix.bf_notification;

import java.io.Serializable;

// ================================================================================================
public class LocalNotification implements Serializable 
{
	/**
	 * Fixes the serialization identity, so stored instances keep deserializing after compatible
	 * class changes; altering it makes previously stored notifications unreadable.
	 */
	private static final long serialVersionUID = 6310941860069301963L;
	
	private String		m_category 				= "";
	private String  	m_message 				= "";
	private String[]	m_parameters			= null;
	private String		m_identifier			= "";
	private long		m_expiration			= 0;
	/**
	 * -1 means not yet shown; any other value is the system notification id, shared by every
	 * notification of the same category shown together, and is what cancellation uses to remove it
	 * from the tray.
	 */
	private int			m_firedNotificationId	= -1;
	
	//----------------------------------------------------------------------------------------------
	public LocalNotification(String identifier, String category, String message, String[] parameters, long expiration)
	{
		m_message 		= message;
		m_identifier	= identifier;
		m_expiration    = expiration;
		m_category      = category;
		
		// The array is copied so later changes to the caller's array do not alter the stored
		// notification; a null array stays null.
		if (parameters != null) {
			m_parameters = new String[parameters.length];
			System.arraycopy(parameters, 0, m_parameters, 0, parameters.length);
		}
		
		m_firedNotificationId = -1;
	}
	
	//----------------------------------------------------------------------------------------------
	public String getCategory()
	{
		return m_category;
	}

	//----------------------------------------------------------------------------------------------
	public String getMessage()
	{
		return m_message;
	}
	
	//----------------------------------------------------------------------------------------------
	public String getIdentifier()
	{
		return m_identifier;
	}
	
	//----------------------------------------------------------------------------------------------
	public String[] getParameters()
	{
		return m_parameters;
	}
	
	//----------------------------------------------------------------------------------------------
	public long getExpiration()
	{
		return m_expiration;
	}
	
	//----------------------------------------------------------------------------------------------
	public int getFiredNotificationId()
	{
		return m_firedNotificationId;
	}
	
	//----------------------------------------------------------------------------------------------
	public void setFiredNotificationId(int firedNotificationId)
	{
		// Set by the service right after posting, then saved again so the new id survives in the
		// store.
		m_firedNotificationId = firedNotificationId;
	}
}
// ================================================================================================
