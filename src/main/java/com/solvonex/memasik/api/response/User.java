/*
 * Carries one account from a nickname search; its getters expose the raw fields, with
 * profile_image and ban_until renamed to camel case.
 */
package com.solvonex.memasik.api.response;

/**
 * An account found by a nickname search.
 */
public class User {
    private int id;
    private String nickname;
    private String profile_image;
    private String ban_until;

    public int getId() { return id; }
    public String getNickname() { return nickname; }
    public String getProfileImage() { return profile_image; }
    public String getBanUntil() { return ban_until; }
}
