/*
 * Wraps one AccountResponse in a private account field, read and replaced through accessors.
 */
package com.solvonex.memasik.api.response;

public class AccountResponseWrapper {
    private AccountResponse account;

    public AccountResponse getAccount() {
        return account;
    }

    public void setAccount(AccountResponse account) {
        this.account = account;
    }
}
