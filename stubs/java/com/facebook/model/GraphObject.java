// Stand-in for com.facebook.model.GraphObject (Facebook Android SDK 3.x): a JSON object of the Graph,
// made by Factory.create as a typed view (GraphUser) over that object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject
{
	JSONObject getInnerJSONObject();

	final class Factory
	{
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass)
		{
			// This is always a GraphUser view, so any other interface throws ClassCastException
			// here, unlike the SDK.
			return graphObjectClass.cast(new JsonGraphUser(json));
		}

		private static final class JsonGraphUser implements GraphUser
		{
			private final JSONObject m_json;

			JsonGraphUser(JSONObject json)
			{
				m_json = json;
			}

			public JSONObject getInnerJSONObject() { return m_json; }
			public String getId() { return get("id"); }
			public String getName() { return get("name"); }
			public String getFirstName() { return get("first_name"); }
			public String getLastName() { return get("last_name"); }

			// Absent keys read as null.
			private String get(String key)
			{
				return m_json.isNull(key) ? null : m_json.optString(key);
			}
		}
	}
}
