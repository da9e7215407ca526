/*
 * Runs InAppPurchasing against a MarketBillingService registered for the billing bind intent and
 * records every request it receives. The Market's answers arrive as broadcasts, and the main
 * looper is idled so the receivers run before any state is read. The static purchase data is reset
 * before each test, so results don't depend on test order.
 */
package com.rennenia.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.rennenia.app.AndroidPluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * These match CatalogEntry.StateEnum indices, the numbers GetPurchaseState returns to the
	 * game.
	 */
	private static final int NOT_OWNED = 1, OWNED = 2, VERIFYING = 3, UPDATING = 4, NETWORK_ERROR = 5, USER_CANCELLED = 6;

	private Application app;
	private final List<Bundle> requests = new ArrayList<>();
	private MarketBillingService market;
	private InAppPurchasing purchasing;

	@Before
	public void connectToTheMarket() {
		// Licensing and PurchaseDatabase keep their state in static fields; resetting them stops a
		// connection, entry or pending request left by an earlier test from reaching this one.
		ReflectionHelpers.setStaticField(Licensing.class, "_service", null);
		ReflectionHelpers.setStaticField(PurchaseDatabase.class, "_entries", new ArrayList<CatalogEntry>());
		ReflectionHelpers.setStaticField(PurchaseDatabase.class, "_requests", new ArrayList<PendingRequest>());
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		// The subclass records each request Bundle and still returns the Market's own answer.
		market = new MarketBillingService(app) {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				requests.add(request);
				return super.sendBillingRequest(request);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		purchasing = new InAppPurchasing();
		// The bind connects only after the main looper runs, so billing reads as unsupported until
		// then.
		assertFalse(purchasing.IsBillingSupported());
		idle(0);
		assertTrue(purchasing.IsBillingSupported());
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void respond(long requestId, int responseCode) {
		// Sends the Market's response broadcast; idling afterwards lets the registered receiver
		// handle it before the test reads any state.
		app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
		idle(0);
	}

	private CatalogEntry buy(String name, boolean paid) {
		// The paid flag is set before PurchaseItem, so the Market's answer to this purchase
		// follows it.
		market.setPurchasesPaid(paid);
		purchasing.AddCatalogEntry(name, "com.rennenia." + name, true);
		assertTrue(purchasing.PurchaseItem(name));
		return PurchaseDatabase.GetCatalogEntryByName(name);
	}

	@Test
	public void purchaseFollowsTheMarketsAnswers() {
		CatalogEntry unpaid = buy("sword", false);
		// An unpaid purchase leaves the entry NOT_OWNED while GetPurchaseState reports
		// USER_CANCELLED, and a second attempt gives the same.
		assertEquals(NOT_OWNED, unpaid.State.index());
		assertEquals(USER_CANCELLED, purchasing.GetPurchaseState("sword"));
		assertTrue(purchasing.PurchaseItem("sword"));
		assertEquals(USER_CANCELLED, purchasing.GetPurchaseState("sword"));

		CatalogEntry shield = buy("shield", true);
		// Until the Market answers, the entry is VERIFYING but the game is told UPDATING, and the
		// Market's purchase activity has been started.
		assertEquals(CatalogEntry.StateEnum.VERIFYING, shield.State);
		assertEquals(UPDATING, purchasing.GetPurchaseState("shield"));
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(app).getNextStartedActivity().getAction());
		// RESULT_OK is passed by its ordinal, which is the number the Market sends.
		respond(shield.RequestID, Consts.ResponseCode.RESULT_OK.ordinal());
		assertEquals(OWNED, purchasing.GetPurchaseState("shield"));

		CatalogEntry potion = buy("potion", true);
		respond(potion.RequestID, Consts.ResponseCode.RESULT_USER_CANCELED.ordinal());
		assertEquals(USER_CANCELLED, purchasing.GetPurchaseState("potion"));

		// A code the Market does not define counts as an error.
		CatalogEntry scroll = buy("scroll", true);
		// 99 is past the seven response codes, so ResponseCode.valueOf gives RESULT_ERROR, which
		// the game sees as NETWORK_ERROR.
		respond(scroll.RequestID, 99);
		assertEquals(NETWORK_ERROR, purchasing.GetPurchaseState("scroll"));

		// A name never added to the catalog can't be bought.
		assertFalse(purchasing.PurchaseItem("unknown"));
	}

	@Test
	public void pendingRequestIsTheNewestOfTheProductByItsText() {
		PurchaseDatabase.AddPendingRequest("com.rennenia.gem", "1");
		PurchaseDatabase.AddPendingRequest("com.rennenia.gem", "2");
		// new String gives equal text in a different object, so the lookup must compare by
		// content; of two requests for one product, the later one is returned.
		assertEquals("2", PurchaseDatabase.GetPendingRequest(new String("com.rennenia.gem")).RequestId);
	}

	@Test
	public void restoreTransactionsVerifiesUntilTheMarketAnswers() {
		purchasing.RestoreTransactions();
		assertEquals(VERIFYING, purchasing.GetRestoreTransactionsState());
		// After 2500 ms with no answer the state is still VERIFYING, so no timeout fires within
		// that time.
		idle(2500);
		assertEquals(VERIFYING, purchasing.GetRestoreTransactionsState());
		// The restore request is stored as a pending request named RestoreTransactions, with its
		// id as text; answering it with code 0, RESULT_OK, makes the state OWNED.
		respond(Long.parseLong(PurchaseDatabase.GetPendingRequest("RestoreTransactions").RequestId), 0);
		assertEquals(OWNED, purchasing.GetRestoreTransactionsState());
	}

	@Test
	public void inAppNotifyConfirmsAndAsksForThePurchaseInformation() {
		// An IN_APP_NOTIFY broadcast leads to two requests: CONFIRM_NOTIFICATION, carrying the
		// notification id in NOTIFY_IDS, and GET_PURCHASE_INFORMATION.
		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n-17"));
		idle(0);
		List<String> methods = new ArrayList<>();
		for (Bundle request : requests) {
			methods.add(request.getString("BILLING_REQUEST"));
		}
		assertTrue(methods.containsAll(List.of("CONFIRM_NOTIFICATION", "GET_PURCHASE_INFORMATION")));
		Bundle confirm = requests.get(methods.indexOf("CONFIRM_NOTIFICATION"));
		assertArrayEquals(new String[] { "n-17" }, confirm.getStringArray("NOTIFY_IDS"));
		// The stored pending request holds the notification id as its ProductId, and -1 as the
		// time stamp takes it in.
		assertEquals("n-17", PurchaseDatabase.GetPendingRequestAfterTimeStamp(-1).get(0).ProductId);
	}

	@Test
	public void purchaseSignedByNoKeyOfTheGameIsNotOwned() throws Exception {
		CatalogEntry sword = buy("sword", false);
		// The nonce comes from Licensing.generateNonce, so only the signature decides the outcome.
		String data = "{\"nonce\":" + Licensing.generateNonce()
				+ ",\"orders\":[{\"productId\":\"com.rennenia.sword\",\"purchaseState\":0}]}";
		// The signing key is made here and is not the game's, so verifyPurchase returns no order
		// and the purchase is not applied.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(data.getBytes("UTF-8"));
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
		idle(0);
		// The entry stays as the unpaid purchase left it.
		assertEquals(CatalogEntry.StateEnum.NOT_OWNED, sword.State);
		assertEquals(USER_CANCELLED, purchasing.GetPurchaseState("sword"));
	}
}
