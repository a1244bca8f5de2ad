/*
 * Holds two public string keys, for a giveaway id and an update.
 */
package com.solvonex.memasik.viewholder;

public final class GiveawayViewHolderKt {

    public static final String GIVEAWAY_ID = "giveaway_id";
    public static final String UPDATE_GIVEAWAY = "update_giveaway";
}
