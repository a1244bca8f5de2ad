/*
 * Final class with no fields or methods, so it carries no data.
 */
package com.solvonex.memasik.api.response;

public final class GiveawayResponse {
}
