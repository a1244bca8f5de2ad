// Stand-in for Google Play Billing (billing 4.0.0 reaches no store here, so every purchase stays unpaid).
// A past purchase, read from its JSON. The stand-in has none to answer. Called members only.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;

    public PurchaseHistoryRecord(String json) throws JSONException {
        JSONObject record = new JSONObject(json);
        for (int i = 0; i < record.getJSONArray("skus").length(); i++) skus.add(record.getJSONArray("skus").getString(i));
        purchaseToken = record.getString("purchaseToken");
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
