/*
 * Serializable holder for one AccountResponse, kept in a package-private field with a getter and
 * setter.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;

public class AccountPromoteResponse implements Serializable {
    AccountResponse account;

    public AccountResponse getAccount() {
        return account;
    }

    public void setAccount(AccountResponse account) {
        this.account = account;
    }
}
