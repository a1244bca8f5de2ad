/*
 * An AccountResponse extended with one AccountSubscription record; the field shares its type's
 * name, so the setter assigns it without this.
 */
package com.solvonex.memasik.api.response;

public class Follower extends AccountResponse {

    private AccountSubscription AccountSubscription;

    public Follower() {
    }

    public AccountSubscription getAccountSubscription() {
        return AccountSubscription;
    }

    public void setAccountSubscription(AccountSubscription accountSubscription) {
        AccountSubscription = accountSubscription;
    }

}
