// Stand-in for Google Play Billing (billing 4.0.0 reaches no store here, so every purchase stays unpaid).
// A product's details as the store lists them, read from its JSON (the entries of skus.json beside this file).
// Called members only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final String sku;
    private final String type;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        originalJson = json;
        sku = details.getString("sku");
        type = details.getString("type");
        title = details.getString("title");
        price = details.getString("price");
        priceAmountMicros = details.getLong("priceAmountMicros");
        priceCurrencyCode = details.getString("priceCurrencyCode");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    /** "inapp" or "subs". */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The price as the store shows it, with its currency. */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
