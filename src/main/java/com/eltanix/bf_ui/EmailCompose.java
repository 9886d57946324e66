/*
 * Gathers a subject, a body, recipients and an optional attachment through setters. send then
 * passes them to the system chooser as an ACTION_SEND intent and reports back through
 * emailComposeDismissed. The intent is built later on the main thread from the fields as they are
 * at that moment, so the setters should run before send. The object registers itself as a
 * lifecycle listener just before it starts the chooser, and it unregisters when its result comes
 * back.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.debug.BFSDebug;

import java.util.ArrayList;

public class EmailCompose extends LifecycleListener
{
	/**
	 * Request code that onActivityResult compares against, so that only this object's result is
	 * handled.
	 */
	static private final int EMAIL_COMPOSE_RESULT = 19283764;

	private boolean					m_isHTML = false;
	private String					m_subject = "";
	private String					m_body = "";
	/**
	 * Stays null until the first addToRecipient call, and while it is null no EXTRA_EMAIL is
	 * added.
	 */
	private ArrayList<String>		m_toRecipients = null;
	private Uri						m_attachmentURI = null;
	private long					m_callbackHandle = -1;
	
	public static native void emailComposeDismissed(boolean canceled, long callbackHandle);
	
	/**
	 * Returns true as soon as the work is posted to the main thread, before the chooser opens.
	 * Returns false, and stores no handle, when there is no main activity.
	 */
	public boolean send(long callbackHandle)
	{
		final Activity activity = ApplicationContext.getMainActivityInstance();
		boolean result = false;
		
		if(activity == null)
		{
			BFSDebug.e("RatingsDialog.show(): activity is NULL.");
		}
		else
		{
			m_callbackHandle = callbackHandle;
			ApplicationContext.runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{					
					Intent i = new Intent(Intent.ACTION_SEND);
					
					if(m_isHTML)
						i.setType("text/html");
					else
						i.setType("text/plain");
					
					if(m_toRecipients != null)
					{
						String[] emails = new String[m_toRecipients.size()];
						m_toRecipients.toArray(emails);
						i.putExtra(Intent.EXTRA_EMAIL, emails);
					}

					i.putExtra(Intent.EXTRA_SUBJECT, m_subject);
					// Only an HTML body goes through Html.fromHtml; a plain body is sent as given.
					i.putExtra(Intent.EXTRA_TEXT, m_isHTML ? Html.fromHtml(m_body) : m_body);
					
					if(m_attachmentURI != null)
						i.putExtra(Intent.EXTRA_STREAM, m_attachmentURI);
												
		            // Registering before startActivityForResult means the listener is already in
		            // place when the result is delivered.
		            ApplicationContext.getLifecycleProvider().addLifecycleListener(EmailCompose.this);
					activity.startActivityForResult(Intent.createChooser(i, ""), EMAIL_COMPOSE_RESULT);

				}
			});
			
			result = true;
		}
		
		return result;
	}
	
	public void setSubject(String subject)
	{
		m_subject = subject;
	}
	
	public void setPlainTextBody(String body)
	{
		m_body = body;
		m_isHTML = false;
	}
	
	public void setHTMLBody(String body)
	{
		m_body = body;
		m_isHTML = true;
	}
	
	public void setAttachmentURI(Uri uri)
	{
		m_attachmentURI = uri;		
	}
	
	public void addToRecipient(String recipientEmail)
	{
		if(m_toRecipients == null)
		{
			m_toRecipients = new ArrayList<String>();
		}
		
		m_toRecipients.add(recipientEmail);
	}
	
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == EMAIL_COMPOSE_RESULT)
    	{
    		// Only RESULT_CANCELED counts as canceled, and any other result code is reported as
    		// not canceled.
    		emailComposeDismissed(resultCode == Activity.RESULT_CANCELED, m_callbackHandle);

            ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
    	}

    	
    }
	
}
