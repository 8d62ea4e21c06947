/*
 * startSetup binds the service, and its connection callback publishes the service only when in-app
 * billing is supported. Until then, every query, purchase and consume answers NO_SERVICE.
 * Inventory queries and consumption make blocking service calls on a new thread each time, reading
 * the volatile service field, and post their results to the main looper. A purchase keeps its
 * request code, product, type and listener in fields and marks the helper as the static purchasing
 * one. The static handleActivityResult uses that mark to find the flow when the result arrives.
 * dispose unbinds the service and drops any waiting flow.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3 of its interface): binds it, asks it for
 * billing support, products, purchases, buy intents and consumption, and calls its listeners on the
 * main thread. The purchase screen's answer comes back through App.onActivityResult.
 * Negative response codes are the helper's own.
 */
public class BillingHelper {
	/**
	 * The interface version passed to every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Negative values fall outside the RESPONSES table, so describe prints them as numbers, for
	 * example "Response -1001".
	 */
	private static final int NO_SERVICE = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int SEND_FAILED = -1004;
	private static final int NO_SUBSCRIPTIONS = -1009;
	/**
	 * Indexed by the service's response code from 0 to 8. For example, describe(4) gives "Item
	 * unavailable".
	 */
	private static final String[] RESPONSES = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
		"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

	public interface BillingSetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, IabInventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, String productId, IabInventory.PurchaseInfo info);
	}

	public interface ConsumeListener {
		void onConsumeFinished(List<IabInventory.PurchaseInfo> purchases, List<BillingResult> result);
	}

	/** The helper whose purchase flow is running. */
	private static BillingHelper sPurchasing;

	private final Context context;
	/**
	 * Bound to the main looper, so every listener runs on the main thread whichever thread
	 * finished the work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ServiceConnection connection;
	/**
	 * Volatile because worker threads read it while the connection callbacks and dispose write it.
	 */
	private volatile IInAppBillingService service;
	private volatile boolean subscriptionsSupported;

	/**
	 * These four fields are set only once a buy intent has been started. handleActivityResult
	 * reads them through sPurchasing.
	 */
	private int purchaseRequestCode;
	private String purchaseSku;
	private String purchaseType;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context) {
		// The application context keeps the service binding from holding on to an activity.
		this.context = context.getApplicationContext();
	}

	private static String describe(int response) {
		return response >= 0 && response < RESPONSES.length ? RESPONSES[response] : "Response " + response;
	}

	/**
	 * A null bundle gives BAD_RESPONSE, and a bundle without RESPONSE_CODE counts as success (0).
	 * Any Number, Integer or Long, is narrowed with intValue, and any other type gives
	 * BAD_RESPONSE.
	 */
	private static int responseCode(Bundle bundle) {
		if (bundle == null)
			return BAD_RESPONSE;
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null)
			return 0;
		return code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
	}

	private static BillingResult unreachable(RemoteException e) {
		return new BillingResult(NO_SERVICE, "Billing service unreachable: " + e);
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	/** Binds the billing service; true when the connection was started (the listener is told once). */
	public boolean startSetup(final BillingSetupListener listener) {
		// Stored before bindService so that dispose, or the failure path below, can unbind it.
		connection = new ServiceConnection() {
			// onServiceConnected can run again after the service reconnects. This flag lets the
			// listener hear only the first outcome.
			private boolean told;

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
				BillingResult result = new BillingResult(NO_SERVICE, "Billing service unavailable");
				if (s != null) {
					try {
						// Subscriptions are checked only when in-app billing is supported.
						// Otherwise subscriptionsSupported keeps its earlier value.
						int response = s.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
						if (response == 0)
							subscriptionsSupported = s.isBillingSupported(API_VERSION, context.getPackageName(), "subs") == 0;
						result = new BillingResult(response, "Billing: " + describe(response));
						// A service that does not support in-app billing is never published, so
						// later calls fail with NO_SERVICE.
						service = response == 0 ? s : null;
					} catch (RemoteException e) {
						result = unreachable(e);
					}
				}
				if (!told) {
					told = true;
					listener.onSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls answer NO_SERVICE until onServiceConnected publishes
				// the service again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			// On a false result the connection is still unbound. On false or on an exception the
			// method returns false and the listener is never called.
			if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
				return true;
			context.unbindService(connection);
		} catch (RuntimeException e) {
			Utils.S("BillingHelper.startSetup: " + e);
		}
		connection = null;
		return false;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
			final InventoryListener listener) {
		// Steps stop at the first failure, so the result is either the first failing step or the
		// last success. The inventory handed on may be partly filled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabInventory inventory = new IabInventory();
				BillingResult result = queryPurchases(inventory, "inapp");
				if (result.isSuccess() && querySkuDetails)
					result = querySkuDetails(inventory, "inapp", moreItemSkus);
				// Without subscription support, the inventory holds in-app items only, and
				// moreSubsSkus is ignored.
				if (result.isSuccess() && subscriptionsSupported) {
					result = queryPurchases(inventory, "subs");
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inventory, "subs", moreSubsSkus);
				}
				final BillingResult r = result;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, inventory);
					}
				});
			}
		}, "BillingHelper.queryInventory").start();
	}

	private BillingResult queryPurchases(IabInventory inventory, String itemType) {
		// Reads the volatile field once, so a dispose during the loop does not change the service
		// used across pages.
		IInAppBillingService s = service;
		if (s == null)
			return new BillingResult(NO_SERVICE, "Billing service unavailable");
		String continuationToken = null;
		try {
			// Each page may return a continuation token. A null or empty token ends the loop.
			do {
				Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
				int response = responseCode(owned);
				if (response != 0)
					return new BillingResult(response, "Owned items: " + describe(response));
				ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The product list is only checked for presence. Purchase data and signatures are
				// paired by index, so their sizes must match.
				if (skus == null || data == null || signatures == null || data.size() != signatures.size())
					return new BillingResult(BAD_RESPONSE, "Owned items: lists missing");
				for (int i = 0; i < data.size(); i++)
					inventory.addPurchase(new IabInventory.PurchaseInfo(itemType, data.get(i), signatures.get(i)));
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && !continuationToken.isEmpty());
		} catch (RemoteException e) {
			return unreachable(e);
		} catch (JSONException e) {
			return new BillingResult(BAD_RESPONSE, "Owned items: " + e.getMessage());
		}
		return new BillingResult(0, describe(0));
	}

	private BillingResult querySkuDetails(IabInventory inventory, String itemType, List<String> moreSkus) {
		IInAppBillingService s = service;
		if (s == null)
			return new BillingResult(NO_SERVICE, "Billing service unavailable");
		// Starts from the products already owned of this type. Extra products are appended only
		// when not already listed, so duplicates are sent once.
		ArrayList<String> skus = inventory.getSkusByType(itemType);
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		try {
			// the service answers at most 20 products a request
			for (int i = 0; i < skus.size(); i += 20) {
				Bundle query = new Bundle();
				// subList is a view of the list, so it is copied into the ArrayList the Bundle
				// needs.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
				Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
				int response = responseCode(details);
				if (response != 0)
					return new BillingResult(response, "Products: " + describe(response));
				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
				if (list == null)
					return new BillingResult(BAD_RESPONSE, "Products: list missing");
				for (String json : list)
					inventory.addSkuDetails(new IabInventory.SkuDetails(itemType, json));
			}
		} catch (RemoteException e) {
			return unreachable(e);
		} catch (JSONException e) {
			return new BillingResult(BAD_RESPONSE, "Products: " + e.getMessage());
		}
		return new BillingResult(0, describe(0));
	}

	/** Opens the store's purchase screen; its answer reaches the listener through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, PurchaseListener listener,
			String developerPayload) {
		IInAppBillingService s = service;
		BillingResult result = new BillingResult(NO_SERVICE, "Billing service unavailable");
		// A subscription purchase without subscription support is rejected before any service
		// call.
		if (s != null && "subs".equals(itemType) && !subscriptionsSupported) {
			result = new BillingResult(NO_SUBSCRIPTIONS, "Subscriptions are not available");
		} else if (s != null) {
			try {
				Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
				int response = responseCode(buy);
				// The buy intent is read only on success. A success without BUY_INTENT is reported
				// as BAD_RESPONSE below.
				PendingIntent intent = response == 0 ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
				if (intent != null) {
					// The state is stored before the screen starts, because handleActivityResult
					// matches its result against these fields.
					purchaseRequestCode = requestCode;
					purchaseSku = sku;
					purchaseType = itemType;
					purchaseListener = listener;
					sPurchasing = this;
					activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new BillingResult(response == 0 ? BAD_RESPONSE : response, "Purchase: " + describe(response));
			} catch (RemoteException e) {
				result = unreachable(e);
			} catch (IntentSender.SendIntentException e) {
				// The screen did not start, so no result will come back to clear the mark.
				sPurchasing = null;
				result = new BillingResult(SEND_FAILED, "Purchase screen not started: " + e.getMessage());
			}
		}
		// Every path that does not open the screen reports through the listener, posted to the
		// main thread.
		finishPurchase(listener, sku, result, null);
	}

	private void finishPurchase(final PurchaseListener listener, final String sku, final BillingResult result,
			final IabInventory.PurchaseInfo info) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result, sku, info);
			}
		});
	}

	/** Turns the purchase screen's answer into onPurchaseFinished of the flow that waits for requestCode. */
	static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		BillingHelper helper = sPurchasing;
		// App forwards every activity result here. Results with another request code, or with no
		// flow waiting, are ignored and the mark stays.
		if (helper == null || helper.purchaseRequestCode != requestCode)
			return;
		sPurchasing = null;
		// For example, a closed screen gives RESULT_CANCELED. If its extras carry no
		// RESPONSE_CODE, responseCode gives 0, which is then rewritten to 1, "User canceled".
		int response = data == null ? BAD_RESPONSE : responseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK && response == 0)
			response = 1;
		BillingResult result = new BillingResult(response, "Purchase: " + describe(response));
		IabInventory.PurchaseInfo info = null;
		// Success also requires purchase data that parses. Otherwise the listener gets
		// BAD_RESPONSE with a null info.
		if (response == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				if (json != null)
					info = new IabInventory.PurchaseInfo(helper.purchaseType, json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException e) {
				Utils.S("BillingHelper.handleActivityResult: " + e);
			}
			if (info == null)
				result = new BillingResult(BAD_RESPONSE, "Purchase: no purchase data");
		}
		helper.finishPurchase(helper.purchaseListener, helper.purchaseSku, result, info);
	}

	public void consumeAsync(final List<IabInventory.PurchaseInfo> purchases, final ConsumeListener listener) {
		// Purchases are consumed one after another, so results.get(i) belongs to purchases.get(i).
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<BillingResult> results = new ArrayList<BillingResult>();
				for (IabInventory.PurchaseInfo purchase : purchases)
					results.add(consume(purchase));
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchases, results);
					}
				});
			}
		}, "BillingHelper.consume").start();
	}

	private BillingResult consume(IabInventory.PurchaseInfo purchase) {
		IInAppBillingService s = service;
		if (s == null)
			return new BillingResult(NO_SERVICE, "Billing service unavailable");
		String token = purchase.getToken();
		// A purchase with no token fails without calling the service.
		if (token == null || token.isEmpty())
			return new BillingResult(BAD_RESPONSE, "Consume " + purchase.getSku() + ": no purchase token");
		try {
			int response = s.consumePurchase(API_VERSION, context.getPackageName(), token);
			return new BillingResult(response, "Consume " + purchase.getSku() + ": " + describe(response));
		} catch (RemoteException e) {
			return unreachable(e);
		}
	}

	public void dispose() {
		// Dropping the mark means a later purchase result is ignored, and that flow's listener is
		// never called.
		if (sPurchasing == this)
			sPurchasing = null;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}
}
