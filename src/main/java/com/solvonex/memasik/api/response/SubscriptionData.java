package com.solvonex.memasik.api.response;

/**
 * A plan sold for coins: type_name VIP or NO_WATERMARK, subtype names the plan, term in ms.
 */
public class SubscriptionData {
    private String type_name;
    private String subtype;
    private float price;
    private long term;

    public String getType_name() { return type_name; }
    public String getSubtype() { return subtype; }
    public float getPrice() { return price; }
    public long getTerm() { return term; }
}
