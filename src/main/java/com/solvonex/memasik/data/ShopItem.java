/*
 * Package-private interface for items that expose billing SkuDetails.
 */
package com.solvonex.memasik.data;

import com.android.billingclient.api.SkuDetails;

interface ShopItem {
    SkuDetails getSkuDetails();
}
