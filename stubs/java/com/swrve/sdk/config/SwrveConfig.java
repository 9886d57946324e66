// Stand-in for the Swrve SDK's configuration: user id, push sender id and auto-download flag.
package com.swrve.sdk.config;

public class SwrveConfig
{
	private String m_userId;
	private String m_senderId;
	private boolean m_autoDownload = true;

	public void setUserId( String userId )
	{
		m_userId = userId;
	}

	public void setSenderId( String senderId )
	{
		m_senderId = senderId;
	}

	public void setAutoDownloadCampaignsAndResources( boolean autoDownload )
	{
		m_autoDownload = autoDownload;
	}

	@Override
	public String toString()
	{
		return "SwrveConfig{userId=" + m_userId + ", senderId=" + m_senderId + ", autoDownload=" + m_autoDownload + "}";
	}
}
