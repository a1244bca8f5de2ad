package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * A subscription of an account: type 0 no ads, 1 VIP, 2 no watermark, 3 premium.
 */
public class Subscription implements Serializable {
    private int type;
    private long expirity_time_ms;

    public int getType() { return type; }
    public long getExpirity_time_ms() { return expirity_time_ms; }

    public boolean isActive() {
        return expirity_time_ms > System.currentTimeMillis();
    }
}
