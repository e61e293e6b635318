/*
 * STAND-IN for the OneStore in-app billing service, which no registry serves here and which is not
 * rebuilt. Only the calls OneStoreStoreProvider makes, written from that provider's needs. No store
 * takes payments here, so it answers unpaid: a purchase comes back not bought and a restore finds
 * nothing owned. Only a test sets s_UserPays.
 */
package stubs.onestore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OneStoreBilling
{
	public interface PurchaseListener
	{
		void onPurchaseResult(String productId, boolean purchased);
	}

	public interface OwnedListener
	{
		void onOwned(List<String> productIds);
	}

	/** Whether the user pays for what they buy. */
	public static boolean s_UserPays = false;
	private final Set<String> m_Owned = new LinkedHashSet<String>();

	public synchronized void purchase(String productId, PurchaseListener listener)
	{
		boolean purchased = s_UserPays;
		if (purchased)
		{
			m_Owned.add(productId);
		}
		listener.onPurchaseResult(productId, purchased);
	}

	public synchronized void queryOwned(OwnedListener listener)
	{
		listener.onOwned(new ArrayList<String>(m_Owned));
	}
}
