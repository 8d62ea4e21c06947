/*
 * Collects the results of a billing query: product descriptions and purchases, each parsed from
 * store JSON and keyed by SKU. Adding an entry whose SKU is already present replaces the earlier
 * one. Callers read purchases as a copied list and product details through the live map.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class IabInventory {
	
    /**
     * Keyed by the productId field of each details JSON.
     */
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, PurchaseInfo> purchaseMap = new HashMap<String, PurchaseInfo>();

    ArrayList<String> getSkusByType(String type) {
        // Collect SKUs of purchases of the given type
        ArrayList<String> result = new ArrayList<String>();
        // A purchase type of null here would throw, because equals is called on each stored type.
        for(PurchaseInfo p: purchaseMap.values()){
            if(p.getPurchaseType().equals(type)){
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails md) {
        skuDetailsMap.put(md.getSku(), md);
    }

    void addPurchase(PurchaseInfo pm) {
        purchaseMap.put(pm.getSku(), pm);
    }

    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    public List<PurchaseInfo> getPurchases() {
        // Returns a new list, so callers can change it without affecting the map.
        return new ArrayList<PurchaseInfo>(purchaseMap.values());
    }

	public static class PurchaseInfo {
		String purchaseType;
		String json;
		String orderId;
		String packageName;
		String sku;
		long purchaseTime;
		int purchaseState;
		String developerPayload;
		String token;
		String signature;

		/**
		 * Missing string fields become empty strings and missing numbers become 0, because opt*
		 * accessors are used. Only malformed JSON throws.
		 */
		public PurchaseInfo(String purchaseType, String json, String signature) throws JSONException {
			this.purchaseType = purchaseType;
			this.json = json;
			
			JSONObject o  = new JSONObject(json);
            this.orderId = o.optString("orderId");
            this.packageName = o.optString("packageName");
            this.sku = o.optString("productId");
            this.purchaseTime = o.optLong("purchaseTime");
            this.purchaseState = o.optInt("purchaseState");
            this.developerPayload = o.optString("developerPayload");
            // Prefers a "token" field and falls back to "purchaseToken", giving an empty string
            // when neither is present.
            this.token = o.optString("token", o.optString("purchaseToken"));
			this.signature = signature;
		}

		public String getSku() { return sku; }
        public String getJson() { return json; }
        public String getPurchaseType() { return purchaseType; }
        public String getDeveloperPayload(){ return developerPayload; }
        public String getToken(){ return token; }
        public String getSignature() { return signature; }

		@Override
		public String toString() {
			return "PurchaseInfo(type:" + purchaseType + "):" + json; 
		}
	}
	
	public static class SkuDetails {
		String billingType;
		String json;
		String title;
		String itemType;
		String sku;
		String description;
		String price;
        double priceAmount;
        String priceCurrencyCode;

		public SkuDetails(String json) throws JSONException {
            // Details built from JSON alone are treated as the "inapp" billing type.
            this("inapp", json);
		}

        public SkuDetails(String billingType, String json) throws JSONException {
            this.billingType = billingType;
            this.json = json;
			// Unlike the other fields, price_amount_micros is required: getDouble throws
			// JSONException when it is missing or not numeric.
			JSONObject o = new JSONObject(this.json);
			this.sku = o.optString("productId");
			this.itemType = o.optString("type");
			this.price = o.optString("price");
			this.title = o.optString("title");
			this.description = o.optString("description");
            // Micros are converted to whole currency units, so 1990000 becomes 1.99.
            this.priceAmount = o.getDouble("price_amount_micros") / 1000000;
            this.priceCurrencyCode = o.optString("price_currency_code");
        }
		
		@Keep
		public double getCurrency() {
			return priceAmount;
		}
				
		@Keep
		public String getCurrencyCode() {
			return priceCurrencyCode;
		}		

		@Keep
		public String getDescription() {
			return description;
		}

		@Keep
		public String getSku() {
			return sku;
		}

		@Keep
		public String getTitle() {
			return title;
		}

		public String getType() {
			return itemType;
		}

        public String getJson() {
            return json;
        }

        public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
            return "SkuDetails:" + json;
		}
	}	
}
