/*
 * Carries a nickname, a float amount and a message as public fields, all set together by the
 * constructor.
 */
package com.solvonex.memasik.api.request;

public class SendCoinsRequest {

    public SendCoinsRequest(String nickname, float amount, String message) {
        this.nickname = nickname;
        this.amount = amount;
        this.message = message;
    }

    public String nickname;

    public float amount;

    public String message;
}
