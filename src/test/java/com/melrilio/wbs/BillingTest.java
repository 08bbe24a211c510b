package com.melrilio.wbs;

import static com.melrilio.wbs.Host.logged;
import static com.melrilio.wbs.Host.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.melrilio.android.iabutil.IabHelper;
import com.melrilio.android.iabutil.IabResult;
import com.melrilio.android.iabutil.Inventory;
import com.melrilio.android.iabutil.Purchase;
import com.melrilio.android.iabutil.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private InAppBillingStandIn store;
	private TrHeroMain main;

	@Before
	public void setUp() throws Exception {
		store = AppStart.installPlayStore();
		// Prices are in micros, so 1990000 is 1.99, which the consume path later logs as
		// price=1.99.
		store.addProduct("gem100", "100 Gems", "$1.99", 1990000, "USD");
		store.addProduct("gem500", "500 Gems", "$8.99", 8990000, "USD");
		main = Host.startMain();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void query() throws Exception {
		// Clearing first keeps a setWait( false ) logged by setup or an earlier step from ending
		// the wait at once.
		ShadowLog.clear();
		TrHeroMain.jniQueryInventory("gem100:gem500");
		runMainUntil(() -> logged("setWait( false )"));
	}

	private ActivityResult buy(String sku) throws Exception {
		ShadowLog.clear();
		TrHeroMain.jniBuyItem(sku, "payload-1");
		idle();
		// This proves a buy intent was launched. Its answer then comes from purchaseScreenResult
		// and is fed back under the request code the billing handler listens for.
		assertNotNull(shadowOf(main).getLastIntentSenderRequest());
		ActivityResult result = store.purchaseScreenResult();
		shadowOf(main).callOnActivityResult(BillingHandler.RC_REQUEST, result.getResultCode(), result.getResultData());
		return result;
	}

	/** A paid purchase from the stand-in, refused by the signature check, as the helper would hand it on. */
	private Purchase paidPurchase(String sku) throws Exception {
		// Without setPaid the screen answers cancelled and carries no purchase data to build from.
		store.setPaid(true);
		Intent data = buy(sku).getResultData();
		return new Purchase(IabHelper.ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"));
	}

	private void handOver(Purchase purchase) {
		ShadowLog.clear();
		// Calls the purchase listener directly with a success result (response 0), so the purchase
		// reaches the game without the signature check that refuses it.
		TrHeroMain.sBillingHandler.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
	}

	@Test
	public void setupSucceedsAgainstPlayStore() {
		assertTrue(logged("Setup successful."));
	}

	@Test
	public void withoutBillingServiceSetupFailsAndQueryAndBuyShowTheError() throws Exception {
		main.finish();
		// With the resolve info gone the bind intent finds no service, so the second start's setup
		// fails with response 3.
		shadowOf(main.getPackageManager()).removeResolveInfosForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				"com.android.vending");
		main = Host.startMain();
		assertTrue(logged("Problem setting up in-app billing: IabResult: Billing service unavailable on device. (response: 3)"));

		TrHeroMain.jniQueryInventory("gem100:gem500");
		idle();
		// After a failed setup, the query is expected to show an error dialog whose message ends
		// with that setup code.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(Error Code:3)"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		TrHeroMain.jniBuyItem("gem100", "");
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(logged("launchPurchaseFlow IllegalStateException"));
	}

	@Test
	public void queryOfTwoSkusSucceedsAndEndsTheWait() throws Exception {
		query();
		assertTrue(logged("Query inventory was successful."));
		assertTrue(logged("setSkuIds() > [gem100, gem500]"));
		assertTrue(logged("finally.. purchase == null"));
	}

	@Test
	public void unpaidAnswerEndsPurchaseAsCancelled() throws Exception {
		query();
		buy("gem100");
		assertTrue(logged("Error purchasing: IabResult: User canceled. (response: -1005)"));
		assertTrue(logged("setWait( false )"));
	}

	@Test
	public void skuOutsideLastQueryIsRefused() throws Exception {
		query();
		ShadowLog.clear();
		// gem900 wasn't in the last query, so the test expects refusal before any buy intent is
		// launched.
		TrHeroMain.jniBuyItem("gem900", "");
		idle();
		assertTrue(logged("Unknown SKU ID"));
		assertNull(shadowOf(main).getLastIntentSenderRequest());
	}

	@Test
	public void paidAnswerIsRefusedAndOwnedSkuShowsPurchaseFail() throws Exception {
		query();
		paidPurchase("gem100");
		assertTrue(logged("Error purchasing: IabResult: Signature verification failed. (response: -1003)"));

		ShadowLog.clear();
		TrHeroMain.jniBuyItem("gem100", "");
		idle();
		assertTrue(logged("(response: 7)"));
		assertEquals(main.getString(R.string.dialog_purchasefail_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The owned purchase's signature fails in the inventory too.
		query();
		assertTrue(logged("Failed to query inventory: IabResult: Error refreshing inventory. (response: -1003)"));
	}

	@Test
	public void verifiedPurchaseGoesToGameAndItsAnswerConsumesIt() throws Exception {
		query();
		Purchase purchase = paidPurchase("gem100");
		handOver(purchase);
		assertTrue(logged("purchase.getPurchaseState()=0"));

		ShadowLog.clear();
		// Answer 0 accepts the purchase. The test then polls until the consumption flow's end line
		// is logged.
		TrHeroMain.jniConsumeItem(purchase.getToken(), 0);
		runMainUntil(() -> logged("End consumption flow."));
		assertTrue(logged("Consumption successful."));
		// &ip=1.99 is the item price in the analytics hit, taken from gem100's 1990000 micros.
		assertTrue(logged("&ip=1.99"));
		assertTrue(logged("trackPurchase product=gem100 currency=USD price=1.99"));
		assertTrue(logged("payment item=gem100 price=1.99 currency=USD count=1"));
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void systemErrorAnswerDropsPurchaseUnconsumed() throws Exception {
		query();
		Purchase purchase = paidPurchase("gem500");
		handOver(purchase);
		ShadowLog.clear();
		TrHeroMain.jniConsumeItem(purchase.getToken(), BillingHandler.PurchaseInfo.ERROR_SYSTEM);
		idle();
		assertTrue(logged("finally.. purchase == null"));
		assertFalse(logged("Consumption"));
		assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	/** Queues an owned purchase as a verified inventory would hand it over. */
	private Purchase queueOwned() throws Exception {
		query();
		Purchase purchase = paidPurchase("gem500");
		Inventory inventory = new Inventory();
		// The SKU details carry price and currency, so the later payment log can read 8.99 USD.
		inventory.addSkuDetails(new SkuDetails("{\"productId\":\"gem500\",\"price_amount_micros\":\"8990000\",\"price_currency_code\":\"USD\"}"));
		inventory.addPurchase(purchase);
		ShadowLog.clear();
		TrHeroMain.sBillingHandler.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "Success"), inventory);
		assertTrue(logged("purchase.getPurchaseState()=0"));
		return purchase;
	}

	@Test
	public void ownedPurchaseFoundByQueryIsQueuedAndConsumed() throws Exception {
		Purchase purchase = queueOwned();
		ShadowLog.clear();
		TrHeroMain.jniConsumeItem(purchase.getToken(), 0);
		runMainUntil(() -> logged("End consumption flow."));
		assertTrue(logged("payment item=gem500 price=8.99 currency=USD count=1"));
	}

	@Test
	public void pendingItemsDrainTheQueueAndUnlockEndsTheBusyState() throws Exception {
		queueOwned();
		ShadowLog.clear();
		TrHeroMain.jniPendingItems();
		idle();
		assertTrue(logged("purchase.getPurchaseState()=0"));

		ShadowLog.clear();
		TrHeroMain.jniQueryInventory("gem100");
		idle();
		// While a purchase is pending, the test expects a query to be ignored until
		// jniUnlockBilling.
		assertFalse(logged("setSkuIds()"));

		TrHeroMain.jniUnlockBilling();
		TrHeroMain.jniQueryInventory("gem100");
		runMainUntil(() -> logged("onQueryInventoryFinished() called."));
		assertTrue(logged("setSkuIds() > [gem100]"));
	}

	@Test
	public void otherRequestCodesAndErrorResponsesOfThePurchaseFlow() throws Exception {
		query();
		ShadowLog.clear();
		// Any other request code is expected to be passed over by the helper.
		shadowOf(main).callOnActivityResult(BillingHandler.RC_REQUEST + 1, Activity.RESULT_OK, new Intent());
		assertTrue(logged("NOT handled by IABUtil."));

		TrHeroMain.jniBuyItem("gem100", "");
		idle();
		shadowOf(main).callOnActivityResult(BillingHandler.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertTrue(logged("Error purchasing: IabResult: Problem purchasing item. (response: 6)"));
	}
}
