/*
 * Connects native code to BillingHelper for store purchases. Results of asynchronous work are sent
 * back through the static native methods, each tagged with nativeHandle. getInstance starts setup,
 * and onSetupFinished opens two private preference files. One caches product details JSON and the
 * other caches owned purchase JSON, both keyed by SKU. The methods that read or write these caches
 * need a successful setup first. Queries fill the caches through the listener fields. Purchases
 * are checked against a fresh random nonce, and consumption removes items from the owned cache.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl implements BillingHelper.BillingSetupListener {
	private long nativeHandle;
	static native void NativeTaskFinish(long nativeHandle);
	static native void NativeQueryPurchases(long nativeHandle, IabInventory.SkuDetails[] skuDetails);
	static native void NativeFinishPurchase(long nativeHandle, boolean result, String PostData, String Signature);
	static native void NativeFinishConsume(long nativeHandle, boolean result);

	private BillingHelper billingHelper;

	/**
	 * Random payload for the purchase in progress; each queryPurchaseProcess call replaces it, and
	 * purchaseListener compares it with the payload returned by the store.
	 */
	private String nonce;

	private SharedPreferences purchasesPrefs;
    private SharedPreferences ownedPurchasesPrefs;

	private boolean purchasesSupported = false;

	private final Random random = new SecureRandom();
	private static char[] alphabet;


	public InAppPurchaseManagerImpl(long nativeHandle, BillingHelper billingHelper) {
		this.nativeHandle = nativeHandle;
		this.billingHelper = billingHelper;
	}

	private String trimTitle(String title) {
		// Cuts the title one character before the last "(", which drops a trailing parenthesized
		// suffix and the space before it. "Gold (Shop)" gives "Gold". Titles without "(" are
		// unchanged, as are titles where "(" is at index 0 or 1.
		int pr = title.lastIndexOf("(") - 1;
		if(pr > 0) title = title.substring(0, pr);
		return title;
	}

	// BillingSetupListener

	@Override
	public void onSetupFinished(BillingResult result) {
		if (result.isSuccess() && billingHelper != null) {
			purchasesSupported = true;
			// Both cache files are named from the package name plus a fixed suffix, so they
			// persist across runs of the same app.
			purchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_purchasesInfo", Context.MODE_PRIVATE);
            ownedPurchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
		} else {
			purchasesSupported = false;
		}
		NativeTaskFinish(nativeHandle);
	}

    // InventoryListener callback
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, IabInventory inventory) {
			// New details are added or overwrite existing entries. SKUs already cached stay even
			// if this query did not return them. Native code is notified whether or not the query
			// succeeded.
			if(result.isSuccess() && inventory != null) {
				// Persist to internal storage
				Collection<IabInventory.SkuDetails> skus = inventory.getSkuDetailsMap().values();
				SharedPreferences.Editor editor = purchasesPrefs.edit();
				for(IabInventory.SkuDetails sku: skus) {
					editor.putString(sku.getSku(), sku.getJson());
				}
				editor.commit();
			}
			NativeTaskFinish(nativeHandle);
		}
	};

    BillingHelper.InventoryListener ownedInventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, IabInventory inventory) {
            List<IabInventory.PurchaseInfo> itemList = inventory.getPurchases();
            SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
            // The owned cache is cleared before writing, so it ends up holding exactly the
            // purchases returned by this query.
            editor.clear();
            for(IabInventory.PurchaseInfo pi: itemList) {
                editor.putString(pi.getSku(), pi.getJson());
            }
            editor.commit();
            NativeTaskFinish(nativeHandle);
        }
    };

	boolean payloadMatches(IabInventory.PurchaseInfo info){
		String developerPayload = info.getDeveloperPayload();

		// Only a payload equal to the nonce generated for the current purchase counts as a match.
		if (nonce.equals(developerPayload)){
			return true;
		}
		return false;
	}

    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, String productId, IabInventory.PurchaseInfo info) {
			if (result.isSuccess()) {
				// On a match the purchase is cached as owned, and native code receives the
				// purchase JSON followed directly by its signature. Any failure passes the result
				// message instead.
				if (payloadMatches(info)) {
					// Persist to internal storage
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
					editor.putString(info.getSku(), info.getJson());
					editor.commit();
					NativeFinishPurchase(nativeHandle, true, productId, info.getJson() + info.getSignature());
				}
				else {
					NativeFinishPurchase(nativeHandle, false, productId, result.getMessage());
				}
			} else {
				NativeFinishPurchase(nativeHandle, false, productId, result.getMessage());
			}
		}
	};

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
	    @Override
	    public void onConsumeFinished(List<IabInventory.PurchaseInfo> purchases, List<BillingResult> result) {
            boolean status = false;
            SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
            int i = 0;
            // Results are matched to purchases by position, so both lists must be in the same
            // order. status ends up true if at least one consumption succeeded, and only those
            // purchases leave the owned cache.
            for(BillingResult r: result) {
	            if(r.isSuccess()) {
                    status = true;
                    IabInventory.PurchaseInfo p = purchases.get(i);
                    editor.remove(p.getSku());
	            }
                i++;
            }
            editor.commit();
            NativeFinishConsume(nativeHandle, status);
	    }
    };

	@Keep
	public static InAppPurchaseManagerImpl getInstance(long handle) {
		// Google Play services availability check, 0 means available
		if(com.google.android.gms.common.g.H(App.sActivity) == 0) {
			// Returns null unless setup could be started; the setup outcome arrives later in
			// onSetupFinished.
			BillingHelper billingHelper = new BillingHelper(App.sActivity);
			InAppPurchaseManagerImpl result = new InAppPurchaseManagerImpl(handle, billingHelper);
            if(billingHelper.startSetup(result)) { return result; }
		}
		return null;
	}

    @Keep
    public boolean purchasesSupported() {
		return purchasesSupported;
	}

	@Keep
	public boolean connectedToInternet() {
		ConnectivityManager cm = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only when there is an active network that reports itself connected.
		return (info != null && info.isConnected());
	}

	public String randomString(int length) {
		char[] result = new char[length];
		for(int i = 0; i < result.length; i++) {
			// Each character is drawn by SecureRandom from the 36-character alphabet of digits and
			// lowercase letters.
			result[i] = alphabet[random.nextInt(alphabet.length)];
		}
		return new String(result);
	}

	@Keep
	public void dispose() {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

    @Keep
    public void getPurchasesList(boolean filterOwned, String[] skuList) {
        List<IabInventory.SkuDetails> skuDetails = new ArrayList<IabInventory.SkuDetails>();
        for (String sku: skuList) {
            // A SKU is skipped when its details are not cached. With filterOwned, a SKU is also
            // skipped when it appears in the owned cache.
            String skuJson = purchasesPrefs.getString(sku, "");
            boolean found = filterOwned ? (ownedPurchasesPrefs.getString(sku, "").equals("")) : true;
            try {
                if(!skuJson.equals("") && found){
                    IabInventory.SkuDetails details = new IabInventory.SkuDetails(skuJson);
                    details.setTitle(trimTitle(details.getTitle()));
                    skuDetails.add(details);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        IabInventory.SkuDetails[] skuArray = skuDetails.toArray( new IabInventory.SkuDetails[skuDetails.size()] );
        // Native code always gets an answer, and the array is empty when nothing matched.
        NativeQueryPurchases(nativeHandle, skuArray);
    }

    @Keep
    public void queryPurchasesList(String[] productIds) {
        ArrayList<String> skus = new ArrayList<String>(Arrays.asList(productIds));
        // Results arrive in inventoryListener, which caches the details for getPurchasesList and
        // queryPurchaseProcess.
        billingHelper.queryInventoryAsync(true, skus, skus, inventoryListener);
    }

    @Keep
    public void queryOwnedPurchasesList() {
        // Results arrive in ownedInventoryListener, which rebuilds the owned cache.
        billingHelper.queryInventoryAsync(false, null, null, ownedInventoryListener);
    }

    @Keep
    public boolean purchaseIsByed(String productId) {
        // Answers from the local owned cache only, so it reflects the last owned query, purchase
        // or consume.
        return !ownedPurchasesPrefs.getString(productId, "").equals("");
    }

    @Keep
	public boolean queryPurchaseProcess(String productId) {
		// A 10-character nonce is created before the SKU check, so every attempt gets a new
		// payload.
		nonce = randomString(10);
		String skuJson = purchasesPrefs.getString(productId, "");
		if (!skuJson.equals("")) {
            IabInventory.SkuDetails skuDetails = null;
            try { skuDetails = new IabInventory.SkuDetails(skuJson); }
            catch (JSONException e) { e.printStackTrace(); }
            // The cached type picks the store flow; the method returns true once the SKU is
            // cached, even if the type is neither "inapp" nor "subs".
            if (skuDetails.getType().equals("inapp")){
                billingHelper.launchPurchaseFlow(App.sActivity, productId, "inapp", 3000, purchaseListener, nonce);
            }
            else if (skuDetails.getType().equals("subs")){
                billingHelper.launchPurchaseFlow(App.sActivity, productId, "subs", 3000, purchaseListener, nonce);
            }
            return true;
		}
		else {
			// An uncached SKU is reported as failed right away through the same listener, with
			// code -1000, and info stays null because the failure branch never reads it.
			BillingResult result = new BillingResult(-1000, "Unknown SKU");
			purchaseListener.onPurchaseFinished(result, productId, null);
		}
		return false;
	}

	@Keep
	public boolean queryConsumeProcess(String productId) {
		// Проверка на наличие покупки среди покупок пользователя
		String skuJson = ownedPurchasesPrefs.getString(productId, "");
		// Only SKUs in the owned cache can be consumed. The purchase is rebuilt from its cached
		// JSON with empty type and signature, and the outcome arrives in consumeListener.
		if (!skuJson.equals("")) {
            List<IabInventory.PurchaseInfo> piList = new ArrayList<IabInventory.PurchaseInfo>();
			try {
                piList.add(new IabInventory.PurchaseInfo("",skuJson,""));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			billingHelper.consumeAsync(piList, consumeListener);
			return true;
		}
		return false;
	}

	static {
		// Builds the alphabet used by randomString: digits 0 to 9 followed by letters a to z, 36
		// characters in all.
		StringBuilder alpha = new StringBuilder();

		for (char c = '0'; c <= '9'; c++) {
			alpha.append(c);
		}

		for (char c = 'a'; c <= 'z'; c++) {
			alpha.append(c);
		}

		alphabet = alpha.toString().toCharArray();
	}

}
