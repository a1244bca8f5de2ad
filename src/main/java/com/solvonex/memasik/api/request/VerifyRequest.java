package com.solvonex.memasik.api.request;

import com.android.billingclient.api.Purchase;

/**
 * A store purchase for the server to verify: the signed purchase data and its signature.
 */
public class VerifyRequest {
    private String data;
    private String sign;

    public VerifyRequest(Purchase purchase) {
        this(purchase.getOriginalJson(), purchase.getSignature());
    }

    public VerifyRequest(String data, String sign) {
        this.data = data;
        this.sign = sign;
    }
}
