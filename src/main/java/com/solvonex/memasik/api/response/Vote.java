package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * One like of a post, with the account that gave it.
 */
public class Vote implements Serializable {
    private AccountResponse account;
    private String createdAt;

    public AccountResponse getAccount() { return account; }
    public void setAccount(AccountResponse account) { this.account = account; }
}
