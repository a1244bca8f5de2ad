package com.solvonex.memasik.api.response;

/**
 * The answer to buying a sticker pack for coins, with the balance after it.
 */
public class PurchaseItemResponse {
    private boolean purchased;
    private float cash;

    public boolean isPurchased() { return purchased; }
    public float getCash() { return cash; }
}
