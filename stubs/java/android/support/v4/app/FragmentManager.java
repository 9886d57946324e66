// Stand-in for android.support.v4.app.FragmentManager (support library): wraps the platform's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager
{
	private final android.app.FragmentManager m_manager;

	FragmentManager(android.app.FragmentManager manager)
	{
		m_manager = manager;
	}

	public FragmentTransaction beginTransaction()
	{
		return new FragmentTransaction(m_manager.beginTransaction());
	}
}
