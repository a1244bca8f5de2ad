/*
 * Event object that carries an action string and an optional Serializable payload. The constants
 * give fixed action names for search, subscription, follower, pack list and search tab updates.
 */
package com.solvonex.memasik.data;

import java.io.Serializable;

public class MessageEvent {

    public static final String UPDATE_SEARCH = "update_search";
    public static final String UPDATE_SUBS = "update_subs";
    public static final String UPDATE_FOLLOWERS = "update_followers";
    public static final String UPDATE_PACK_LIST = "update_pack_list";
    public static final String TAB_SEARCH = "tab_change_search";

    private String action;
    /**
     * Stays null until setData is called, because the constructor sets only the action.
     */
    private Serializable data;

    public MessageEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public Serializable getData() {
        return data;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
