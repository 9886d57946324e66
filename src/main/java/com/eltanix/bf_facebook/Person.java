/*
 * Holds a Facebook user's id and name parts and builds Graph picture URLs from the id. Built
 * either from a GraphUser or from id and name strings given directly.
 */
package com.eltanix.bf_facebook;

import com.facebook.model.GraphUser;

public class Person
{
	protected String m_name;
	protected String m_id;
	protected String m_firstName;
	protected String m_lastName;
	
	public Person( GraphUser a_user )
	{
		m_name = a_user.getName();
		m_id = a_user.getId();
		
		// Without a first name, the display name is split on single spaces: "Ana Maria Lopez"
		// gives first "Ana" and last "Maria", and later words are dropped. A name of only spaces
		// splits to an empty array, so both parts become "".
		if( a_user.getFirstName() == null )
		{
			String[] splitName = a_user.getName().split( " " );
			
			if( splitName.length > 0 )
			{
				m_firstName = splitName[ 0 ];
			}
			else
			{
				m_firstName = "";
			}
			
			if( splitName.length > 1 )
			{
				m_lastName = splitName[ 1 ];
			}
			else
			{
				m_lastName = "";
			}
		}
		else
		{				
			m_firstName = a_user.getFirstName();
			m_lastName = a_user.getLastName();
		}
	}

	/**
	 * m_name stays null here, so getName returns null for such a Person.
	 */
	public Person( String a_id, String a_firstName, String a_lastName )
	{
		m_id = a_id;
		m_firstName = a_firstName;
		m_lastName = a_lastName;
	}
	
	public String getId()
	{
		return( m_id );
	}

	public String getName()
	{
		return( m_name );
	}
	
	public String getFirstName()
	{
		return( m_firstName );
	}
	
	public String getLastName()
	{
		return( m_lastName );
	}
	
	public String getPhotoURL( BFSPhotoSize a_size )
	{
		String size = "normal";
		
		switch( a_size )
		{
		case SmallPhoto:
			size = "small";
			break;
			
		case SquarePhoto:
			size = "square";
			break;
			
		case NormalPhoto:
			size = "normal";
			break;
			
		case LargePhoto:
			size = "large";
			break;
		}
		
		return( "https://graph.facebook.com/" + m_id + "/picture" + "?type=" + size );
	}
	
	public String getPhotoURL( int a_width, int a_height )
	{
		// Width and height go into the query unchecked.
		return( "https://graph.facebook.com/" + m_id + "/picture" + "?width=" + a_width + "&height=" + a_height );
	}
	
	public enum BFSPhotoSize
	{
		SmallPhoto,
		SquarePhoto,
		NormalPhoto,
		LargePhoto,
	}
}
