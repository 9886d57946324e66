/*
 * Drives the IAP singleton the way the native engine calls it and reads each answer from
 * NativeCalls. Every answer line carries an IabResult string and ends with the caller's request
 * id. A BillingStoreStandIn, bound as Play's billing service, serves products, purchases,
 * ownership and consumption. Buy flows come back through GameActivity's onActivityResult under
 * request code 332254. The tests cover setup with and without the service, refusals while a
 * request is in flight, malformed store replies, consumption checks, product lookups of more than
 * 20 ids and paged purchase listings.
 */
package com.eltanix.bf_google_iap;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.android.vending.billing.BillingStoreStandIn;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play billing, called as the native engine calls it, GameActivity the main activity. */
public class GoogleIapTest extends AppTestCase {

	/**
	 * Set by startWithStore, or directly by a test; buyScreen relies on activity and store being
	 * set.
	 */
	private GameActivity activity;
	private BillingStoreStandIn store;
	private IAP iap;

	@Test
	public void setsUpListsSellsConsumesAndRestores() throws Exception {
		startWithStore();
		// startWithStore has idled, so the setup answer is already the last native call.
		assertEquals("IAP.nativeBillingServiceAvailable(IabResult: Setup successful (response: 0:OK))", last());
		assertTrue(iap.isSubscriptionSupported() && iap.canPurchase());

		// The price 1990000 comes back as a localized "$1.99" and a price of 1.99, so the value is
		// a millionth of the unit.
		store.setPrice("gold", 1990000);
		iap.getProducts(new String[] {"gold", "gems"}, new String[] {"vip"}, 1);
		// The product list is answered asynchronously, so the test waits up to 5000 ms for it
		// instead of reading last().
		String products = NativeCalls.await("IAP.nativeGetProductsFinished(", 5000);
		assertTrue(products, products.startsWith("IAP.nativeGetProductsFinished(IabResult: 0:OK, [Product{m_productId=\"gold\", m_itemType=\"inapp\""));
		assertTrue(products, products.contains("m_localized_price=\"$1.99\", m_price=1.99}, Product{m_productId=\"gems\""));
		// "vip" was given no price, so its currency and localized price are empty and its price is
		// 0.0.
		assertTrue(products, products.endsWith("}, Product{m_productId=\"vip\", m_itemType=\"subs\", m_title=\"vip\", m_description=\"Stand-in subs product vip\", m_currency_code=\"\", m_localized_price=\"\", m_price=0.0}], 1)"));

		// Unpaid, the store's buy screen comes back cancelled.
		iap.purchaseProduct("gold", "p1", 2);
		// The purchase has launched the store's buy intent from GameActivity with this request
		// code; buyScreen feeds the result back under the same code.
		assertEquals(332254, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		buyScreen();
		// A cancelled buy screen answers with response 1 and a null purchase, carrying request id
		// 2.
		assertEquals("IAP.nativePurchaseFinished(IabResult: 1:User Canceled, PurchaseInfo(type:null):null, 2)", last());

		store.setPaying(true);
		iap.purchaseSubscription("vip", "p2", 3);
		Intent vip = buyScreen().getResultData();
		// The purchase data string the store returned reaches native verbatim inside PurchaseInfo.
		assertEquals("IAP.nativePurchaseFinished(IabResult: 0:OK, PurchaseInfo(type:subs):" + vip.getStringExtra("INAPP_PURCHASE_DATA") + ", 3)", last());
		iap.purchaseProduct("gold", "p3", 4);
		Intent gold = buyScreen().getResultData();
		assertTrue(last(), last().contains("\"productId\":\"gold\"") && last().contains("\"developerPayload\":\"p3\""));

		iap.getPurchases(5);
		// Owned purchases are listed with inapp items before subscriptions.
		assertEquals("IAP.nativeGetPurchasesFinished(IabResult: 0:OK, [PurchaseInfo(type:inapp):" + gold.getStringExtra("INAPP_PURCHASE_DATA")
				+ ", PurchaseInfo(type:subs):" + vip.getStringExtra("INAPP_PURCHASE_DATA") + "], 5)", last());
		// Consumes using the exact data and signature from the buy result.
		iap.consumePurchase(new Purchase("inapp", gold.getStringExtra("INAPP_PURCHASE_DATA"), gold.getStringExtra("INAPP_DATA_SIGNATURE")), 6);
		assertEquals("IAP.nativeConsumeFinished(IabResult: 0:OK, 6)", last());
		iap.getPurchases(7);
		// After consumption only the subscription is still owned.
		assertTrue(last(), last().startsWith("IAP.nativeGetPurchasesFinished(IabResult: 0:OK, [PurchaseInfo(type:subs):"));
	}

	@Test
	public void withoutAPlayStoreEveryCallAnswersUnavailable() throws Exception {
		// No billing service is registered here, so init finds nothing to bind.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		NativeCalls.clear();
		iap = IAP.getInstance();
		// Called without idling, and the unavailable answer (response 3) is still the first
		// recorded line.
		iap.init();
		iap.purchaseProduct("gold", "", 1);
		iap.purchaseSubscription("vip", "", 2);
		iap.getPurchases(3);
		iap.consumePurchase(purchase("inapp", "{\"purchaseToken\":\"t\"}"), 4);
		// Without the service each call fails in its own way: a purchase gives 12, a subscription
		// gives 9, a purchase listing gives 3 with an empty list, and a consumption gives 12.
		assertEquals(lines(
				"IAP.nativeBillingServiceAvailable(IabResult: Billing service unavailable on device (response: 3:Billing Unavailable))",
				"IAP.nativePurchaseFinished(IabResult: 12:Billing service not available, PurchaseInfo(type:null):null, 1)",
				"IAP.nativePurchaseFinished(IabResult: 9:Subscriptions not supported, PurchaseInfo(type:null):null, 2)",
				"IAP.nativeGetPurchasesFinished(IabResult: 3:Billing Unavailable, [], 3)",
				"IAP.nativeConsumeFinished(IabResult: 12:Billing service not available, 4)"), NativeCalls.lines());
	}

	@Test
	public void oneRequestAtATimeAndTheStoresRefusalsReachNative() throws Exception {
		startWithStore();
		NativeCalls.clear();
		// Purchase 1 stays pending until an activity result arrives, so purchase 2 and product
		// request 3 are refused at once with 11, before 1 is answered.
		iap.purchaseProduct("gold", "", 1);
		iap.purchaseProduct("gems", "", 2);
		iap.getProducts(new String[] {"gold"}, new String[0], 3);
		// A result with no data answers purchase 1 with 17 and frees the slot.
		shadowOf(activity).callOnActivityResult(332254, Activity.RESULT_OK, null);
		// Marks gold as already owned, so purchase 4 is answered with 7.
		store.own(activity.getPackageName(), "gold", "inapp", "");
		iap.purchaseProduct("gold", "", 4);
		iap.purchaseProduct("gems", "", 5);
		// Response 0 but no purchase data answers purchase 5 with 18.
		shadowOf(activity).callOnActivityResult(332254, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		iap.purchaseProduct("gems", "", 6);
		// The data "{" fails JSON parsing, and the answer for 6 carries the parser's message with
		// response 19.
		shadowOf(activity).callOnActivityResult(332254, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{").putExtra("INAPP_DATA_SIGNATURE", "s"));
		// A subs purchase gives 21, a purchase without a token gives 22, and a token the store
		// does not know gives 8.
		iap.consumePurchase(purchase("subs", "{\"purchaseToken\":\"t\"}"), 7);
		iap.consumePurchase(purchase("inapp", "{}"), 8);
		iap.consumePurchase(purchase("inapp", "{\"purchaseToken\":\"spent\"}"), 9);
		assertEquals(lines(
				"IAP.nativePurchaseFinished(IabResult: 11:Request in flight, PurchaseInfo(type:null):null, 2)",
				"IAP.nativeGetProductsFinished(IabResult: 11:Request in flight, [], 3)",
				"IAP.nativePurchaseFinished(IabResult: 17:Bad response, PurchaseInfo(type:null):null, 1)",
				"IAP.nativePurchaseFinished(IabResult: 7:Item Already Owned, PurchaseInfo(type:null):null, 4)",
				"IAP.nativePurchaseFinished(IabResult: 18:Null data from purchase response, PurchaseInfo(type:null):null, 5)",
				"IAP.nativePurchaseFinished(IabResult: End of input at character 1 of { (response: 19:Json exception parsing purchase data), PurchaseInfo(type:null):null, 6)",
				"IAP.nativeConsumeFinished(IabResult: 21:Invalid consumption, 7)",
				"IAP.nativeConsumeFinished(IabResult: 22:Missing purchase token, 8)",
				"IAP.nativeConsumeFinished(IabResult: 8:Item Not Owned, 9)"), NativeCalls.lines());
	}

	@Test
	public void productsAreAskedInBatchesOf20AndPurchasesFollowTheContinuationToken() throws Exception {
		startWithStore();
		// The store refuses more than 20 ids in one call.
		List<String> ids = new ArrayList<String>();
		// 45 ids need three store calls of 20, 20 and 5, since the store refuses more than 20 ids
		// at once.
		for (int i = 0; i < 45; i++) {
			ids.add("item" + i);
		}
		iap.getProducts(ids.toArray(new String[0]), new String[0], 1);
		String products = NativeCalls.await("IAP.nativeGetProductsFinished(", 5000);
		assertTrue(products, products.startsWith("IAP.nativeGetProductsFinished(IabResult: 0:OK, [Product{m_productId=\"item0\""));
		// Splitting on "Product{" gives 46 pieces: the leading text plus 45 products.
		assertTrue(products, products.contains("Product{m_productId=\"item44\"") && products.split("Product\\{").length == 46);

		// A page size of 2 over 5 owned items gives three pages of 2, 2 and 1, which IAP must
		// follow by continuation token.
		store.setPageSize(2);
		for (int i = 0; i < 5; i++) {
			store.own(activity.getPackageName(), "item" + i, "inapp", "");
		}
		iap.getPurchases(2);
		// 6 pieces means all 5 purchases arrived, the leading text plus one piece each.
		assertEquals(6, last().split("PurchaseInfo\\(type:inapp\\)").length);
		assertTrue(last(), last().contains("\"productId\":\"item4\""));
	}

	/** GameActivity is the main activity, the store is bound as Play's billing service, init has answered. */
	private void startWithStore() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		store = new BillingStoreStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = service.getPackageName();
		info.serviceInfo.name = service.getClassName();
		// Lets the bind intent resolve to Play's billing service, which is what the unavailable
		// test lacks.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding the intent then connects to the store as the service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
		iap = IAP.getInstance();
		iap.init();
		// Runs the posted service connection so that init's setup answer is recorded before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user on the store's buy screen that the purchase started; its result comes back to GameActivity. */
	private Instrumentation.ActivityResult buyScreen() {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// Unwraps the intent saved in the PendingIntent that IAP handed to
		// startIntentSenderForResult.
		Intent buyIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Instrumentation.ActivityResult result = store.answerBuyScreen(buyIntent);
		// Returns the store's answer to GameActivity under the same request code, which is how IAP
		// finishes the purchase.
		shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
		return result;
	}

	private static Purchase purchase(String type, String json) throws Exception {
		// An empty signature is enough for these consume calls.
		return new Purchase(type, json, "");
	}

	private static String last() {
		List<String> lines = NativeCalls.lines();
		// Throws if no native call has been recorded yet.
		return lines.get(lines.size() - 1);
	}

	private static List<String> lines(String... lines) {
		return java.util.Arrays.asList(lines);
	}
}
