/*
 * Tests IAP against the Amazon purchasing library, calling it as the native engine does.
 * getProducts, purchaseProduct and getPurchases each carry a handle, which comes back in the
 * matching native callback. PurchasingManager.answerNext queues the store's next answer. Requests
 * with no queued answer produce the results seen in the expected lists. idle runs the main looper
 * so that answers are delivered before each check. Resuming the activity asks for the user id, and
 * a new user starts a receipt sync that sends receipts to native without a handle.
 */
package com.eltanix.bf_amazon_iap;

import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Amazon IAP, called as the native engine calls it, GameActivity the main activity. */
public class AmazonIapTest extends AppTestCase {

	/**
	 * The item type and token of these receipts appear in the Purchase text that native receives.
	 */
	private static final Receipt GOLD = new Receipt("gold", Item.ItemType.ENTITLED, "tok-gold");
	private static final Receipt VIP = new Receipt("vip", Item.ItemType.SUBSCRIPTION, "tok-vip");

	@Test
	public void listsSellsRestoresAndSyncsReceiptsOnResume() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		IAP iap = IAP.getInstance();
		idle();
		// Once the activity is set up and the looper idles, the store reports sandbox mode and
		// purchases are allowed.
		assertTrue(iap.isSandbox() && iap.canPurchase());
		NativeCalls.clear();

		// The list repeats "gold". With no queued answer, the result is code 0 and an empty list.
		iap.getProducts(new String[] {"gold", "gems", "gold"}, 1);
		idle();
		// With no queued answer, this purchase ends with code 4 and no purchase, the same as
		// purchase 1 in the next test.
		iap.purchaseProduct("gold", 2);
		idle();
		iap.getPurchases(3);
		idle();
		// Paid only when the test hands the observer a successful purchase.
		PurchasingManager.answerNext(new PurchaseResponse("buy-1", "user-1", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, GOLD));
		iap.purchaseProduct("gold", 4);
		idle();
		assertEquals(lines("IAP.nativeGetProductsFinished(Response(0): , [], 1)",
				"IAP.nativePurchaseFinished(Response(4): , null, 2)",
				"IAP.nativeGetPurchasesFinished(Response(0): , [], 3)",
				"IAP.nativePurchaseFinished(Response(0): , Purchase{m_productId=\"gold\", m_itemType=\"ENTITLED\", m_userId=\"user-1\", m_purchaseToken=\"tok-gold\"}, 4)"),
				NativeCalls.lines());

		// On resume a new user id starts a receipt sync, each receipt going to native at once.
		NativeCalls.clear();
		PurchasingManager.answerNext(updates("sync-1", true, VIP));
		// Pause and resume lead to onActivityResume. The sync's receipts reach native through
		// nativePurchaseResponse. named("IAP.") filters out the other native lines that the
		// lifecycle produces.
		game.pause().resume();
		idle();
		assertEquals(lines("IAP.nativePurchaseResponse(Response(0): , Purchase{m_productId=\"vip\", m_itemType=\"SUBSCRIPTION\", m_userId=\"user-1\", m_purchaseToken=\"tok-vip\"})"),
				NativeCalls.named("IAP."));
	}

	@Test
	public void oneRequestAtATimeAndTheStoreAnswersReachNativeAsCodes() {
		Robolectric.buildActivity(GameActivity.class).setup();
		IAP iap = IAP.getInstance();
		idle();
		NativeCalls.clear();
		// While purchase 1 is pending, the next three requests are refused at once with code 1.
		// That is why their lines come before purchase 1's own result.
		iap.purchaseProduct("gold", 1);
		iap.purchaseProduct("gems", 2);
		iap.getProducts(new String[] {"gems"}, 3);
		iap.getPurchases(4);
		idle();
		// Each store status maps to its own code: ALREADY_ENTITLED gives 3, INVALID_SKU gives 5,
		// and failed item data gives 2.
		PurchasingManager.answerNext(new PurchaseResponse("buy-2", "u", PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null));
		iap.purchaseProduct("gold", 5);
		idle();
		PurchasingManager.answerNext(new PurchaseResponse("buy-3", "u", PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null));
		iap.purchaseProduct("none", 6);
		idle();
		PurchasingManager.answerNext(new ItemDataResponse("items-1", new HashSet<String>(), ItemDataResponse.ItemDataRequestStatus.FAILED, new HashMap<String, Item>()));
		iap.getProducts(new String[] {"gold"}, 7);
		idle();
		// A purchase answered for no request of this app goes to native without a handle.
		PurchasingManager.answerNext(new PurchaseResponse("other", "u", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, GOLD));
		// Calling PurchasingManager directly makes a request IAP did not issue. Its success
		// reaches native as nativePurchaseResponse, with no handle.
		PurchasingManager.initiatePurchaseRequest("gold");
		idle();
		assertEquals(lines("IAP.nativePurchaseFinished(Response(1): , null, 2)",
				"IAP.nativeGetProductsFinished(Response(1): , [], 3)",
				"IAP.nativeGetPurchasesFinished(Response(1): , [], 4)",
				"IAP.nativePurchaseFinished(Response(4): , null, 1)",
				"IAP.nativePurchaseFinished(Response(3): , null, 5)",
				"IAP.nativePurchaseFinished(Response(5): , null, 6)",
				"IAP.nativeGetProductsFinished(Response(2): , [], 7)",
				"IAP.nativePurchaseResponse(Response(0): , Purchase{m_productId=\"gold\", m_itemType=\"ENTITLED\", m_userId=\"u\", m_purchaseToken=\"tok-gold\"})"),
				NativeCalls.lines());

		// A failed user-id request means no billing.
		PurchasingManager.answerNext(new GetUserIdResponse("user-2", GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
		// A failed user-id answer turns canPurchase off.
		iap.onActivityResume();
		idle();
		assertFalse(iap.canPurchase());
	}

	@Test
	public void restoreFollowsTheOffsetAndWaitsForTheUserSync() {
		Robolectric.buildActivity(GameActivity.class).setup();
		IAP iap = IAP.getInstance();
		idle();
		NativeCalls.clear();
		// The first page says more follows, so IAP asks again using its offset. Both receipts
		// arrive in one result. The list order is not fixed, so the tokens are checked with
		// contains.
		PurchasingManager.answerNext(updates("page-1", true, GOLD));
		PurchasingManager.answerNext(updates("page-2", false, VIP));
		iap.getPurchases(1);
		idle();
		assertEquals(1, NativeCalls.lines().size());
		String restored = NativeCalls.lines().get(0);
		assertTrue(restored, restored.startsWith("IAP.nativeGetPurchasesFinished(Response(0): , [Purchase{") && restored.endsWith("}], 1)"));
		assertTrue(restored, restored.contains("m_purchaseToken=\"tok-gold\"") && restored.contains("m_purchaseToken=\"tok-vip\""));

		// While the sync that a new user starts is running, a restore is refused.
		NativeCalls.clear();
		iap.onActivityResume();
		idle();
		PurchasingManager.answerNext(new GetUserIdResponse("user-3", GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "someone-else"));
		PurchasingManager.answerNext(updates("sync-2", true, GOLD));
		iap.onActivityResume();
		// runOneTask runs only one posted task, so the sync started by the new user id is still
		// running when getPurchases is called. The request is refused with code 6, and the sync
		// then completes under idle.
		shadowOf(Looper.getMainLooper()).runOneTask();
		iap.getPurchases(2);
		idle();
		assertEquals(lines("IAP.nativeGetPurchasesFinished(Response(6): , [], 2)",
				"IAP.nativePurchaseResponse(Response(0): , Purchase{m_productId=\"gold\", m_itemType=\"ENTITLED\", m_userId=\"user-1\", m_purchaseToken=\"tok-gold\"})"),
				NativeCalls.lines());
	}

	/**
	 * Builds a successful one-receipt page for user-1 whose offset is named after the request id;
	 * more says whether another page follows.
	 */
	private static PurchaseUpdatesResponse updates(String requestId, boolean more, Receipt receipt) {
		return new PurchaseUpdatesResponse(requestId, "user-1", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new HashSet<Receipt>(Arrays.asList(receipt)), new Offset(requestId), more);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}
}
