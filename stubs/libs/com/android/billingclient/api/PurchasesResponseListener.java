// Stand-in for Google Play Billing (billing 4.0.0 reaches no store here, so every purchase stays unpaid).
// Called members only.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
