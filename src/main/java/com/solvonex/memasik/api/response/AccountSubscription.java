/*
 * Links two accounts by id, a subscriber id and a subscription id, and keeps created and updated
 * timestamps as plain strings. The snake_case fields are reached through camelCase getters and
 * setters. Both ids are int and read zero until set.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;

public class AccountSubscription implements Serializable {
    private String createdAt;
    private int subscriber_account_id;
    private int subscription_account_id;
    private String updatedAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public int getSubscriberAccountId() {
        return subscriber_account_id;
    }

    public int getSubscriptionAccountId() {
        return subscription_account_id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setSubscriberAccountId(int subscriber_account_id) {
        this.subscriber_account_id = subscriber_account_id;
    }

    public void setSubscriptionAccountId(int subscription_account_id) {
        this.subscription_account_id = subscription_account_id;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
