// Stand-in for Google Play Billing (billing 4.0.0 reaches no store here, so every purchase stays unpaid).
// A purchase, read from its JSON and signed by the store. The stand-in never makes one: only a test's own call
// can. Called members only.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    private final boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        this.originalJson = json;
        this.signature = signature;
        for (int i = 0; i < purchase.getJSONArray("skus").length(); i++) skus.add(purchase.getJSONArray("skus").getString(i));
        purchaseToken = purchase.getString("purchaseToken");
        acknowledged = purchase.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
