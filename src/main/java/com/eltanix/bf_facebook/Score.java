/*
 * Holds one friend's id, display name and score as a value object. Each field is set once in the
 * constructor, and the class offers only getters, no setters.
 */
package com.eltanix.bf_facebook;

// ----------------------------------------------------------------------------------------
// class Score
// ----------------------------------------------------------------------------------------
public class Score
{
	private String m_friendId;
	private long m_score;
	private String m_name;
	
	// --------------------------------------------------------------------------------------
	public Score( String a_friendId, String a_name, long a_score )
	{
		m_friendId = a_friendId;
		m_score = a_score;
		m_name = a_name;
	}
	
	// --------------------------------------------------------------------------------------
	public long getScore()
	{
		return( m_score );
	}

	// --------------------------------------------------------------------------------------
	public String getId()
	{
		return( m_friendId );
	}
	
	// --------------------------------------------------------------------------------------
	public String getName()
	{
		return( m_name );
	}
}
