// Stand-in for android.support.v4.app.FragmentTransaction (support library): wraps the platform's
// android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction
{
	private final android.app.FragmentTransaction m_transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction)
	{
		m_transaction = transaction;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment)
	{
		m_transaction.replace(containerViewId, fragment);
		return this;
	}

	public int commit()
	{
		return m_transaction.commit();
	}
}
