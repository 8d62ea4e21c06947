/*
 * Every call works on the same maps under the object's lock: getBuyIntent opens a purchase under a
 * fresh token, pay marks it paid, answer closes it and moves a paid one into owned with its
 * signature, and getPurchases and consumePurchase read and remove owned purchases.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's in-app billing service, which no registry serves: a binder that a test
 * registers for the service's intent. It holds no products and no purchases until the test's own
 * calls add them (addProduct, pay). A purchase opens the store's screen (BUY_INTENT); its answer
 * (answer) is cancelled and leaves nothing owned unless the test paid for it while it was open.
 * Purchase data is signed (SHA1withRSA) with a key the stand-in makes for itself.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
	static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final PrivateKey key;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> signatures = new HashMap<String, String>();
	private final Map<String, JSONObject> open = new HashMap<String, JSONObject>();
	private final Set<String> paid = new HashSet<String>();
	private int orders;

	public StoreStandIn(Context context) throws GeneralSecurityException {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair().getPrivate();
	}

	/** Puts a product on sale; type is "inapp" or "subs". */
	public synchronized void addProduct(String sku, String type, String title, String description, long priceMicros, String currencyCode) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("productId", sku);
		o.put("type", type);
		o.put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1000000.0, currencyCode));
		o.put("price_amount_micros", priceMicros);
		o.put("price_currency_code", currencyCode);
		o.put("title", title);
		o.put("description", description);
		products.put(sku, o);
	}

	/** The buyer pays for the purchase of sku whose screen is open. */
	public synchronized void pay(String sku) {
		for (Map.Entry<String, JSONObject> e : open.entrySet()) {
			if (sku.equals(e.getValue().optString("productId"))) {
				paid.add(e.getKey());
				return;
			}
		}
		throw new IllegalStateException("No purchase of " + sku + " is open");
	}

	/** What the store's screen started from BUY_INTENT answers when it closes. */
	public synchronized Instrumentation.ActivityResult answer(Intent screen) {
		String token = screen.getStringExtra("purchaseToken");
		JSONObject purchase = open.remove(token);
		if (purchase == null)
			throw new IllegalStateException("No purchase screen is open for " + screen);
		Intent data = new Intent();
		if (!paid.remove(token)) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String json = purchase.toString();
		owned.put(purchase.optString("productId"), purchase);
		signatures.put(token, sign(json));
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signatures.get(token));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key);
			s.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean known(int apiVersion, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return known(apiVersion, type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (!known(apiVersion, type) || skus == null) {
			result.putInt("RESPONSE_CODE", 5);
			return result;
		}
		String label = packageName;
		try {
			PackageManager pm = context.getPackageManager();
			label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject product = products.get(sku);
			if (product == null || !type.equals(product.optString("type")))
				continue;
			try {
				JSONObject o = new JSONObject(product.toString());
				o.put("title", product.optString("title") + " (" + label + ")");
				details.add(o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		JSONObject product = products.get(sku);
		if (!known(apiVersion, type) || product == null || !type.equals(product.optString("type"))) {
			result.putInt("RESPONSE_CODE", 4);
			return result;
		}
		if (owned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 7);
			return result;
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA." + (++orders));
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("type", type);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		open.put(token, purchase);
		Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending").putExtra("purchaseToken", token);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// continuationToken is ignored and every owned purchase comes back at once with no
		// INAPP_CONTINUATION_TOKEN, whereas the store's service can split a long list into pages
		// with that token.
		Bundle result = new Bundle();
		if (!known(apiVersion, type)) {
			result.putInt("RESPONSE_CODE", 5);
			return result;
		}
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signed = new ArrayList<String>();
		// packageName is not checked, so owned purchases of every package are listed, unlike the
		// store, which lists only those of the calling app.
		for (JSONObject purchase : owned.values()) {
			if (type.equals(purchase.optString("type"))) {
				skus.add(purchase.optString("productId"));
				data.add(purchase.toString());
				signed.add(signatures.get(purchase.optString("purchaseToken")));
			}
		}
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signed);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject purchase : owned.values()) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				if (!"inapp".equals(purchase.optString("type")))
					return 5;
				owned.remove(purchase.optString("productId"));
				signatures.remove(purchaseToken);
				return 0;
			}
		}
		return 8;
	}
}
