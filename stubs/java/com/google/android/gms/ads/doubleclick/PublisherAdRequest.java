// Stand-in for Google Play services ads' PublisherAdRequest and its Builder: holds the request's
// network extras and child-directed flag; its toString shows them (the ad views log it).
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest
{
	private final List<AdMobExtras> m_extras;
	private final Boolean m_childDirected;

	private PublisherAdRequest( Builder builder )
	{
		m_extras = new ArrayList<AdMobExtras>( builder.m_extras );
		m_childDirected = builder.m_childDirected;
	}

	@Override
	public String toString()
	{
		return "PublisherAdRequest{extras=" + m_extras + ", childDirected=" + m_childDirected + "}";
	}

	public static final class Builder
	{
		private final List<AdMobExtras> m_extras = new ArrayList<AdMobExtras>();
		private Boolean m_childDirected = null;

		public Builder addNetworkExtras( AdMobExtras extras )
		{
			m_extras.add( extras );
			return this;
		}

		public Builder tagForChildDirectedTreatment( boolean childDirected )
		{
			m_childDirected = childDirected;
			return this;
		}

		public PublisherAdRequest build()
		{
			return new PublisherAdRequest( this );
		}
	}
}
