/*
 * Dialog between two accounts, account_1_id and account_2_id, with a separate account_id, an
 * archive timestamp for each side, a privacy flag and a list of UserMessage records. Every field
 * is read-only except the message list, which setPosts replaces.
 */
package com.solvonex.memasik.api.response;

import com.solvonex.memasik.api.request.UserMessage;

import java.util.List;

public class MessagesResponse {
    private long id;
    private long account_1_id;
    private long account_2_id;
    private long account_id;
    private String createdAt;
    private String updatedAt;
    private String archived_2_at;
    private String archived_1_at;
    private boolean is_private;
    private List<UserMessage> messages;

    public long getAccount_1_id() {
        return account_1_id;
    }

    public long getAccount_2_id() {
        return account_2_id;
    }

    public long getAccount_id() {
        return account_id;
    }

    public long getId() {
        return id;
    }

    public String getArchived_1_at() {
        return archived_1_at;
    }

    public String getArchived_2_at() {
        return archived_2_at;
    }

    public boolean isIs_private() {
        return is_private;
    }

    public List<UserMessage> getMessages() {
        return messages;
    }

    /**
     * Despite its name, this stores the list that getMessages returns, keeping the reference it is
     * given rather than a copy.
     */
    public void setPosts(List<UserMessage> postList) {
        this.messages = postList;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
