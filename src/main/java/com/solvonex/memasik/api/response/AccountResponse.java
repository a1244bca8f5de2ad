/*
 * Holds an account as sent by the server, with fields named after the JSON keys. It is
 * Serializable, so the whole object can travel through Java serialization. Besides plain
 * accessors, it derives several values. The bought packs list is created on demand. Sign-in state
 * comes from firebase_uid. Ban state comes from comparing ban_until text with the current UTC
 * time. Subscription expiries come from searching the subsciptions list by type.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An account as the server returns it. The field names are the JSON names.
 */
public class AccountResponse implements Serializable {
    private int id;
    private String token;
    private String nickname;
    private String old_nickname;
    private String firebase_uid;
    private String android_push_token;
    private String profile_image;
    private float cash;
    private int rank;
    private boolean is_vip;
    private boolean is_activated;
    private boolean is_deleted;
    private boolean is_disabled;
    private boolean is_subscribed;
    private boolean is_blocked_by_you;
    private String ban_until;
    private String mute_until;
    private String createdAt;
    private int followers;
    private int following;
    private List<Subscription> subsciptions;
    private List<Integer> bought_packs;
    private SubscribePost subscription_settings;

    public AccountResponse() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getToken() { return token; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getOldNickname() { return old_nickname; }
    public String getFirebase_uid() { return firebase_uid; }
    public String getAndroid_push_token() { return android_push_token; }
    public void setAndroid_push_token(String android_push_token) { this.android_push_token = android_push_token; }
    public String getProfileImage() { return profile_image; }
    public void setProfileImage(String profileImage) { this.profile_image = profileImage; }
    public float getCash() { return cash; }
    public void setCash(float cash) { this.cash = cash; }
    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public boolean isVip() { return is_vip; }
    public void setVip(boolean vip) { this.is_vip = vip; }
    public boolean isActivated() { return is_activated; }
    public boolean isDeleted() { return is_deleted; }
    public boolean isDisabled() { return is_disabled; }
    public boolean isSubscribed() { return is_subscribed; }
    public void setSubscribed(boolean subscribed) { this.is_subscribed = subscribed; }
    public boolean isBlockedByYou() { return is_blocked_by_you; }
    public void setIsBlockedByYou(boolean blockedByYou) { this.is_blocked_by_you = blockedByYou; }
    public String getBanUntil() { return ban_until; }
    public void setBanUntil(String banUntil) { this.ban_until = banUntil; }
    public String getMuteUntil() { return mute_until; }
    public String getCreatedAt() { return createdAt; }
    public int getFollowers() { return followers; }
    public void setFollowers(int followers) { this.followers = followers; }
    public int getFollowing() { return following; }
    public void setFollowing(int following) { this.following = following; }
    public List<Subscription> getSubsciptions() { return subsciptions; }
    public void setSubsciptions(List<Subscription> subsciptions) { this.subsciptions = subsciptions; }
    public SubscribePost getSubscriptionSettings() { return subscription_settings; }
    public void setSubscriptionSettings(SubscribePost subscriptionSettings) { this.subscription_settings = subscriptionSettings; }

    /** The ids of the sticker packs bought; callers add to it after a purchase. */
    public List<Integer> getBoughtPacks() {
        // The list is created on the first call, so callers can add to it even when no
        // bought_packs arrived. Later calls return that same list.
        if (bought_packs == null) bought_packs = new ArrayList<>();
        return bought_packs;
    }

    /** A firebase_uid is given by the server once the account registered with a sign-in. */
    public boolean isSignedIn() {
        // Only the presence of firebase_uid is checked; an empty string still counts as signed in.
        return firebase_uid != null;
    }

    /** True while a ban date lies in the future. */
    public boolean isBanUntilNow() {
        // Plain string comparison works as a time comparison here because isoNow writes a
        // year-first, fixed-width UTC timestamp. ban_until must use the same form for this to
        // hold. A null ban_until means no ban.
        return ban_until != null && ban_until.compareTo(isoNow()) > 0;
    }

    /** The subscription of type 1 (VIP); an inactive one when there is none. */
    public Subscription getVipSubscription() {
        Subscription subscription = find(1);
        // When type 1 is missing, a fresh Subscription is returned on each call. Changes made to
        // that object are not kept in this account.
        return subscription != null ? subscription : new Subscription();
    }

    /** Expiry in ms of the subscription of the given type, 0 when there is none. */
    public long getSubscriptionExpiration(int type) {
        Subscription subscription = find(type);
        // A missing subscription reads as 0 ms, which Math.max in getNewSubscriptionExpiration
        // always loses to the current time.
        return subscription != null ? subscription.getExpirity_time_ms() : 0;
    }

    /** The date that a subscription of this type bought now for term ms would end, as text. */
    public String getNewSubscriptionExpiration(int type, long term) {
        // A new term starts from the later of now and the current expiry. For example, an expiry
        // 10 days ahead plus a 30-day term gives a date 40 days ahead. An expired or missing
        // subscription starts from now. The text is formatted day-month-year in the device locale.
        long from = Math.max(System.currentTimeMillis(), getSubscriptionExpiration(type));
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(from + term));
    }

    private Subscription find(int type) {
        // Returns the first subscription of the given type in list order. It returns null when the
        // list is null or has no match.
        if (subsciptions == null) return null;
        for (Subscription subscription : subsciptions) {
            if (subscription.getType() == type) return subscription;
        }
        return null;
    }

    private static String isoNow() {
        // Locale.US and the UTC zone keep the digits and the time zone fixed whatever the device
        // settings, so the literal 'Z' suffix is correct. A new formatter is made on each call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
