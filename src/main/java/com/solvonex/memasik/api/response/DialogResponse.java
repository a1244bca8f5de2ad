package com.solvonex.memasik.api.response;

/**
 * A dialog in the dialogs list, with both accounts; muted is kept on the device only.
 */
public class DialogResponse extends MessagesResponse {
    private AccountResponse account_1;
    private AccountResponse account_2;
    private transient boolean muted;

    public AccountResponse getAccount_1() { return account_1; }
    public void setAccount_1(AccountResponse account1) { this.account_1 = account1; }
    public AccountResponse getAccount_2() { return account_2; }
    public void setAccount_2(AccountResponse account2) { this.account_2 = account2; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }

    /** True when account_1 is not the account with this id. */
    public boolean isAccount1Another(int myId) {
        return account_1 != null && account_1.getId() != myId;
    }

    /** The account of the dialog that is not the one with this id. */
    public AccountResponse getAnotherPersonAccount(int myId) {
        return isAccount1Another(myId) ? account_1 : account_2;
    }
}
