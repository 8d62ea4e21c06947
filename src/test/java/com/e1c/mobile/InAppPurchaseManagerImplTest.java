/*
 * Runs InAppPurchaseManagerImpl against StoreStandIn bound as the billing service and reads what
 * it tells the engine through EngineLog, opened in setUp and closed in tearDown. start creates the
 * manager with id 7 and waits for setup, while run performs one call and spins the main looper
 * until new engine lines appear, returning only those. Purchases go through buy, which plays the
 * store screen's result back into the activity, so owned state can then be checked through
 * purchaseIsByed, the owned list and consumption.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerImplTest {
	private static final String[] IDS = { "gold", "club", "none" };
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private App app;
	private StoreStandIn store;
	private EngineLog log;
	private InAppPurchaseManagerImpl m;

	@Before
	public void setUp() throws Exception {
		app = Robolectric.buildActivity(App.class).setup().get();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		store = new StoreStandIn(app);
		// Prices are in millionths: 1990000 reaches the engine as 1.99 and 4500000 as 4.50; "none"
		// from IDS is never added.
		store.addProduct("gold", "inapp", "Gold", "A bar", 1990000, "USD");
		store.addProduct("club", "subs", "Club", "Monthly", 4500000, "EUR");
		log = new EngineLog();
	}

	@After
	public void tearDown() {
		log.close();
	}

	/** getInstance, with the store stand-in bound for the billing intent; waits for setup. */
	private List<String> start() {
		// Binds the billing intent, limited to the com.android.vending package, to the store, so
		// the bind made by getInstance reaches it.
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Store"), store);
		return run(() -> m = InAppPurchaseManagerImpl.getInstance(7));
	}

	/** Runs the call, then the main looper until the engine gets lines; those lines. */
	private List<String> run(Runnable call) {
		// Lines already logged are counted first so only lines caused by this call are returned.
		int seen = log.lines().size();
		call.run();
		// Up to 500 rounds of idling plus a 10 ms sleep, about five seconds; it stops as soon as
		// one new line appears, and on timeout the returned list is empty.
		for (int i = 0; i < 500 && log.lines().size() == seen; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		List<String> lines = log.lines();
		return lines.subList(seen, lines.size());
	}

	/** A purchase whose store screen the buyer closes, paid or not; App gets its answer. */
	private String buy(String sku, boolean pay) {
		return run(() -> {
			assertTrue(m.queryPurchaseProcess(sku));
			// The request code of the last IntentSender start is needed to route the result back
			// to the manager.
			ShadowActivity.IntentSenderRequest started = shadowOf(app).getLastIntentSenderRequest();
			Intent screen = shadowOf(app.getApplication()).getNextStartedActivity();
			if (pay)
				store.pay(sku);
			// Paying before the answer makes it carry a completed purchase; without pay the buyer
			// shows up as having cancelled.
			Instrumentation.ActivityResult answer = store.answer(screen);
			shadowOf(app).callOnActivityResult(started.requestCode, answer.getResultCode(), answer.getResultData());
		}).get(0);
	}

	@Test
	public void setupFindsStore() {
		assertEquals(List.of("NativeTaskFinish 7"), start());
		assertTrue(m.purchasesSupported());
	}

	@Test
	public void setupWithoutStoreFailsCleanly() {
		shadowOf(app.getApplication()).declareActionUnbindable(BIND);
		// declareActionUnbindable makes the bind fail, so getInstance returns null and writes
		// nothing to the engine.
		assertNull(InAppPurchaseManagerImpl.getInstance(7));
		assertTrue(log.lines().isEmpty());
	}

	@Test
	public void productsReachEngine() {
		start();
		assertEquals(List.of("NativeTaskFinish 7"), run(() -> m.queryPurchasesList(IDS)));
		// Only the two products the store holds are listed, so the count is 2, and each line
		// carries the title, description, formatted price and currency.
		assertEquals(List.of("NativeQueryPurchases 7 2", "NativeQueryPurchases product gold \"Gold\" \"A bar\" 1.99 USD",
				"NativeQueryPurchases product club \"Club\" \"Monthly\" 4.50 EUR"), run(() -> m.getPurchasesList(false, IDS)));
	}

	@Test
	public void ownedListComesFromStoreAndIsLeftOut() {
		start();
		run(() -> m.queryPurchasesList(IDS));
		buy("club", true);
		// Clearing these preferences makes purchaseIsByed forget club, so it comes back only after
		// queryOwnedPurchasesList asks the store.
		app.getSharedPreferences(app.getPackageName() + "_ownedPurchasesInfo", 0).edit().clear().commit();
		assertFalse(m.purchaseIsByed("club"));
		assertEquals(List.of("NativeTaskFinish 7"), run(() -> m.queryOwnedPurchasesList()));
		assertTrue(m.purchaseIsByed("club"));
		// With true, the owned club is left out and only gold is counted.
		assertEquals("NativeQueryPurchases 7 1", run(() -> m.getPurchasesList(true, IDS)).get(0));
	}

	@Test
	public void purchaseIsUnpaidUntilTestPays() {
		start();
		run(() -> m.queryPurchasesList(IDS));
		assertEquals("NativeFinishPurchase 7 false gold Purchase: User canceled", buy("gold", false));
		assertFalse(m.purchaseIsByed("gold"));
		// A paid answer yields true with the purchase JSON, whose developerPayload is 10 digits or
		// lower-case letters, followed by more non-space text.
		assertTrue(buy("gold", true).matches("NativeFinishPurchase 7 true gold \\{.*\"developerPayload\":\"[0-9a-z]{10}\".*\\}\\S+"));
		assertTrue(m.purchaseIsByed("gold"));
		assertEquals(List.of("NativeFinishPurchase 7 false gold Purchase: Item already owned"),
				run(() -> m.queryPurchaseProcess("gold")));
	}

	@Test
	public void answerOfAnotherPurchaseIsRefused() {
		start();
		run(() -> m.queryPurchasesList(IDS));
		assertTrue(m.queryPurchaseProcess("gold"));
		Intent screen = shadowOf(app.getApplication()).getNextStartedActivity();
		store.pay("gold");
		Intent paid = store.answer(screen).getResultData();
		List<String> lines = run(() -> {
			assertTrue(m.queryPurchaseProcess("club"));
			// The paid gold result arrives under request code 3000 while club is pending; the
			// manager refuses it for club and records neither product as owned.
			shadowOf(app).callOnActivityResult(3000, Activity.RESULT_OK, paid);
		});
		assertTrue(lines.get(0).startsWith("NativeFinishPurchase 7 false club "));
		assertFalse(m.purchaseIsByed("gold") || m.purchaseIsByed("club"));
	}

	@Test
	public void consumedIsNoLongerOwned() {
		start();
		run(() -> m.queryPurchasesList(IDS));
		buy("gold", true);
		// Consumption reports true, and the product stays unowned even after the owned list is
		// fetched again from the store.
		assertEquals(List.of("NativeFinishConsume 7 true"), run(() -> m.queryConsumeProcess("gold")));
		assertFalse(m.purchaseIsByed("gold"));
		run(() -> m.queryOwnedPurchasesList());
		assertFalse(m.purchaseIsByed("gold"));
	}

	@Test
	public void unknownProductIsRefused() {
		start();
		// "none" is not in the store, so the call returns false and reports Unknown SKU without
		// waiting on the looper.
		assertEquals(List.of("NativeFinishPurchase 7 false none Unknown SKU"), run(() -> assertFalse(m.queryPurchaseProcess("none"))));
	}
}
