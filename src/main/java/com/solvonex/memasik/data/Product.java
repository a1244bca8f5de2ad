/*
 * Pairs a product type string with optional Google Play Billing SkuDetails. The constants define
 * product types, product ID strings, coin amounts and further IDs for the ad-free and premium
 * products. The one-argument constructor leaves skuDetails unset, so getSkuDetails returns null
 * for such products until setSkuDetails supplies a value.
 */
package com.solvonex.memasik.data;

import com.android.billingclient.api.SkuDetails;

public class Product {
    public static final String PRODUCT_TYPE_NONE = "none";
    public static final String PRODUCT_TYPE_COINS = "coins";
    public static final String PRODUCT_TYPE_WATERMARK = "watermark";
    public static final String PRODUCT_TYPE_PREMIUM = "premium";

    /**
     * Coin product ID strings, and then coin counts that share the same small, medium and big
     * names, for example 500 for the medium amount.
     */
    public static final String COINS_SMALL = "coins_small_amount";
    public static final String COINS_MEDIUM = "coins_medium_amount";
    public static final String COINS_BIG = "coins_big_amount";

    public static final int COINS_SMALL_AMOUNT = 100;
    public static final int COINS_MEDIUM_AMOUNT = 500;
    public static final int COINS_BIG_AMOUNT = 2000;

    public static final String NO_ADS_300 = "no_ads_300";
    public static final String PREMIUM_PROMO = "premium_promo";
    public static final String PREMIUM_YEAR = "premium_year";

    private SkuDetails skuDetails;
    private String type;

    public Product(SkuDetails skuDetails, String type) {
        this.skuDetails = skuDetails;
        this.type = type;
    }

    /**
     * Sets only the type; skuDetails stays null.
     */
    public Product(String type) {
        this.type = type;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getType() {
        return type;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setType(String type) {
        this.type = type;
    }
}
