/*
 * Persists app state in the default SharedPreferences through the PreferenceStore base. Objects go
 * in as Gson JSON strings by key and are memoized in a static cache shared by every instance,
 * while flags, counters, sizes and colors are stored as plain primitives read with fixed defaults.
 * Compound updates such as setCash and the favorite-list methods read the current object, change
 * it and write the whole object back, so the cached instance and the stored JSON change together.
 * Several object getters fall back to a new empty object or the device locale when nothing is
 * stored, while others return null. resetAll wipes everything except a few values it carries
 * across the clear.
 */
package storage;

import android.content.Context;
import android.graphics.Color;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Asset;
import com.solvonex.memasik.api.response.Configs;
import com.solvonex.memasik.api.response.DialogsMuted;
import com.solvonex.memasik.api.response.FavouritePosts;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.Sticker;
import com.solvonex.memasik.data.FavoriteAssets;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.data.IntSet;
import com.solvonex.memasik.data.LoginData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.mapper.MemeUtils;

public class AppPreferences extends PreferenceStore {
    /**
     * Returns null when nothing is stored, because the missing key reads as an empty string that
     * Gson parses to null.
     */
    public GiveawayData getGiveawayCache() {
        return (GiveawayData) getObject("save_giveaway_cache", GiveawayData.class);
    }

    public void saveGuestAccount(AccountResponse accountResponse) {
        putObject("account_guest", accountResponse);
    }

    /**
     * Never returns null: a missing guest account comes back as a new AccountResponse, which is
     * not written back.
     */
    public AccountResponse getGuestAccount() {
        AccountResponse accountResponse = (AccountResponse) getObject("account_guest", AccountResponse.class);
        if (accountResponse == null) {
            return new AccountResponse();
        }
        return accountResponse;
    }

    /**
     * Read through the object cache, so a value just set by setLastMessageDate is returned as the
     * same String without reparsing; on disk it is stored JSON-quoted, which getStringValue
     * decodes.
     */
    public String getLastMessageDate() {
        return getStringValue("last_message_date");
    }

    public void setLastMessageDate(String date) {
        putObject("last_message_date", date);
    }

    public void setLastNotificationDate(String date) {
        putObject("last_notification_date", date);
    }

    public String getLastNotificationDate() {
        return getStringValue("last_notification_date");
    }

    public void setLastSeenUpdateTime(long time) {
        putLong("last_seen_update_time", time);
    }

    public void setPreviousLogin(LoginData loginData) {
        putObject("login_previous_data", loginData);
    }

    public LoginData getPreviousLogin() {
        return (LoginData) getObject("login_previous_data", LoginData.class);
    }

    /**
     * An empty or missing entry yields a fresh empty HashSet. Otherwise the stored JSON is parsed
     * into an IntSet and its set field is returned; this happens on every call, because this key
     * bypasses the object cache.
     */
    public Set getFollowers() {
        if (getPreferences().getString("my_followers2", "").equals("")) {
            return new HashSet();
        }
        return new Gson().fromJson(getPreferences().getString("my_followers2", ""), IntSet.class).set;
    }

    public void setPenSize(int size) {
        putInt("pen_size", size);
    }

    /**
     * Same scheme as getFollowers, under its own key.
     */
    public Set getFollowing() {
        if (getPreferences().getString("my_following2", "").equals("")) {
            return new HashSet();
        }
        return new Gson().fromJson(getPreferences().getString("my_following2", ""), IntSet.class).set;
    }

    public void setPickerColor(int color) {
        putInt("picker_color", color);
    }

    public void setSavedPostCache(Post post) {
        putObject("save_post_cache", post);
    }

    public void setPostLocale(Locale locale) {
        putObject("post_locale", locale);
    }

    public Post getSavedPost() {
        return (Post) getObject("save_post_cache", Post.class);
    }

    public void setPurchase(Purchase purchase) {
        putObject("purchase", purchase);
    }

    /**
     * Falls back to the device default locale without storing it, so later changes to the default
     * are still followed until setPostLocale is called.
     */
    public Locale getPostLocale() {
        Locale locale = (Locale) getObject("post_locale", Locale.class);
        return locale == null ? Locale.getDefault() : locale;
    }

    public Purchase getPurchase() {
        return (Purchase) getObject("purchase", Purchase.class);
    }

    public String getSelectedTab() {
        return getStringValue("selected_tab");
    }

    /**
     * When an account is cached, getAccount returns that very instance, so it is updated in place
     * before the whole account is re-serialized. With nothing stored, a new AccountResponse is
     * created, given the cash and saved.
     */
    public void setCash(float cash) {
        AccountResponse account = getAccount();
        account.setCash(cash);
        putObject("account", account);
    }

    public void saveFavoriteAssets(FavoriteAssets favoriteAssets) {
        putObject("favourite_assets", favoriteAssets);
    }

    public void saveFavoritePosts(FavouritePosts favouritePosts) {
        putObject("favourite_posts", favouritePosts);
    }

    public void setFreeDonatSent(Deque deque) {
        putObject("free_donat_sent", deque);
    }

    public void setSelectedTab(String tab) {
        putObject("selected_tab", tab);
    }

    /**
     * Duplicates are detected by asset id with a null-safe comparison, and a match returns false
     * without saving. Otherwise the asset is appended to the end of the list and the whole
     * FavoriteAssets object is rewritten.
     */
    public boolean addFavoriteAsset(Asset asset) {
        FavoriteAssets favoriteAssets = getFavoriteAssets();
        Iterator it = favoriteAssets.getFavoriteAssets().iterator();
        while (it.hasNext()) {
            if (Objects.equals(((Asset) it.next()).getId(), asset.getId())) {
                return false;
            }
        }
        favoriteAssets.getFavoriteAssets().add(asset);
        saveFavoriteAssets(favoriteAssets);
        return true;
    }

    /**
     * Returns false if a favorite with the same post id exists. Otherwise it appends a Sticker
     * holding the id, the chosen image link and the video link, then saves.
     */
    public boolean addFavoritePost(Post post) {
        String imageLink = post.getImageLink();
        String videoLink = post.getVideoLink();
        String description = post.getDescription();
        if (post.getDescription() != null && !post.getDescription().isEmpty()) {
            // Use the YouTube thumbnail of a linked video as the image
            for (String link : (ArrayList<String>) MemeUtils.extractLinks(description)) {
                // Each matching YouTube link overwrites imageLink, so the last such link in the
                // description wins.
                if (link.contains("youtube.com") || link.contains("youtu.be")) {
                    Matcher matcher = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*").matcher(link);
                    if (matcher.find()) {
                        imageLink = "https://img.youtube.com/vi/" + matcher.group() + "/0.jpg";
                    }
                }
            }
        }
        FavouritePosts favouritePosts = getFavoritePosts();
        // A stored object whose list is null takes the else branch, which builds a new
        // FavouritePosts with a one-item list.
        if (favouritePosts.getFavouritePosts() != null) {
            Iterator<Sticker> it = favouritePosts.getFavouritePosts().iterator();
            while (it.hasNext()) {
                if (it.next().getId() == post.getId()) {
                    return false;
                }
            }
            favouritePosts.getFavouritePosts().add(new Sticker(post.getId(), imageLink, videoLink));
        } else {
            favouritePosts = new FavouritePosts();
            ArrayList<Sticker> stickers = new ArrayList<>();
            stickers.add(new Sticker(post.getId(), imageLink, videoLink));
            favouritePosts.setFavouritePosts(stickers);
        }
        saveFavoritePosts(favouritePosts);
        return true;
    }

    /**
     * Putting null in the cache makes the next getObject miss and reread the now-removed key, so
     * getPurchase returns null. The verified flag is also reset to false.
     */
    public void clearPurchase() {
        getPreferences().edit().remove("purchase").apply();
        getCache().put("purchase", null);
        setPurchaseVerified(false);
    }

    // True for mutual follows, the own account, and account 2659925 on either side.
    public boolean isFavorite(Integer accountId) {
        // accountId must be non-null, because the id checks below unbox it. Each getFollowing and
        // getFollowers call parses the stored JSON afresh.
        if (getFollowing().contains(accountId) && getFollowers().contains(accountId)) {
            return true;
        }
        if (getAccount().getId() == accountId.intValue() || getAccount().getId() == 2659925 || accountId.intValue() == 2659925) {
            return true;
        }
        return false;
    }

    public AccountResponse getAccount() {
        AccountResponse accountResponse = (AccountResponse) getObject("account", AccountResponse.class);
        if (accountResponse == null) {
            accountResponse = new AccountResponse();
        }
        return accountResponse;
    }

    /**
     * The preserved values must be read before clear(), because afterwards their getters would
     * return only defaults.
     */
    public void resetAll() {
        AccountResponse guestAccount = getGuestAccount();
        boolean isShowMakePostTutorial = isShowMakePostTutorial();
        boolean isShowEditorSizeTutorial = isShowEditorSizeTutorial();
        boolean isMessageSeen = isMessageSeen();
        String sessionUuid = getSessionUuid();
        getPreferences().edit().clear().apply();
        // The static cache is replaced too, otherwise getObject would keep returning objects
        // cached before the clear.
        PreferenceStore.cache = new HashMap();
        // When no guest account had been stored, getGuestAccount returned a new AccountResponse,
        // so one is written here anyway.
        saveGuestAccount(guestAccount);
        setSessionUuid(sessionUuid);
        setShowMakePostTutorial(isShowMakePostTutorial);
        setShowEditorSizeTutorial(isShowEditorSizeTutorial);
        setMessageSeen(isMessageSeen);
    }

    public Locale getAppLocale() {
        Locale locale = (Locale) getObject("app_locale", Locale.class);
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Returns false when no asset has the id. The search calls equals on each stored id in turn,
     * so stored ids before the match must be non-null. Only the first match is removed before the
     * list is saved.
     */
    public boolean removeFavoriteAsset(String id) {
        int foundIndex;
        FavoriteAssets favoriteAssets = getFavoriteAssets();
        int index = 0;
        while (true) {
            if (index >= favoriteAssets.getFavoriteAssets().size()) {
                foundIndex = -1;
                break;
            }
            if (favoriteAssets.getFavoriteAssets().get(index).getId().equals(id)) {
                foundIndex = index;
                break;
            }
            index++;
        }
        if (foundIndex <= -1) {
            return false;
        }
        favoriteAssets.getFavoriteAssets().remove(foundIndex);
        saveFavoriteAssets(favoriteAssets);
        return true;
    }

    /**
     * A null list or no matching id returns false without writing. Otherwise the first Sticker
     * with that id is removed and the favorites are saved.
     */
    public boolean removeFavoritePost(int postId) {
        int foundIndex;
        FavouritePosts favoritePosts = getFavoritePosts();
        if (favoritePosts.getFavouritePosts() == null) {
            return false;
        }
        int index = 0;
        while (true) {
            if (index >= favoritePosts.getFavouritePosts().size()) {
                foundIndex = -1;
                break;
            } else if (favoritePosts.getFavouritePosts().get(index).getId() == postId) {
                foundIndex = index;
                break;
            } else {
                index++;
            }
        }
        if (foundIndex <= -1) {
            return false;
        }
        favoritePosts.getFavouritePosts().remove(foundIndex);
        saveFavoritePosts(favoritePosts);
        return true;
    }

    public String getUserCountry() {
        return getStringValue("user_country");
    }

    public void setAccount(AccountResponse accountResponse) {
        putObject("account", accountResponse);
    }

    /**
     * Truncates the cash toward zero, so 12.9 gives "12".
     */
    public String getCashText() {
        if (getAccount() == null) {
            return "0";
        }
        return String.valueOf((int) getAccount().getCash());
    }

    public PacksResponse getFavorites() {
        return (PacksResponse) getObject("favorites", PacksResponse.class);
    }

    public void setAppLocale(Locale locale) {
        putObject("app_locale", locale);
    }

    /**
     * Returns a new empty object, unsaved, when nothing is stored. A stored one is the cached
     * instance, so changes to it persist only through saveFavoriteAssets.
     */
    public FavoriteAssets getFavoriteAssets() {
        FavoriteAssets favoriteAssets = (FavoriteAssets) getObject("favourite_assets", FavoriteAssets.class);
        return favoriteAssets == null ? new FavoriteAssets() : favoriteAssets;
    }

    public void setConfigs(Configs configs) {
        putObject("configs", configs);
    }

    /**
     * Same fallback as getFavoriteAssets. The list inside a stored object may still be null, which
     * addFavoritePost and removeFavoritePost both handle.
     */
    public FavouritePosts getFavoritePosts() {
        FavouritePosts favouritePosts = (FavouritePosts) getObject("favourite_posts", FavouritePosts.class);
        return favouritePosts == null ? new FavouritePosts() : favouritePosts;
    }

    public void setFavorites(PacksResponse packsResponse) {
        putObject("favorites", packsResponse);
    }

    public void setFont(int font) {
        putInt("font", font);
    }

    public void setFontColor(int color) {
        putInt("font_color", color);
    }

    /**
     * Falls back to a new empty ArrayDeque, which is not stored until setFreeDonatSent is called.
     */
    public Deque getFreeDonatSent() {
        Deque deque = (Deque) getObject("free_donat_sent", Deque.class);
        return deque == null ? new ArrayDeque() : deque;
    }

    public void setGiveawayCache(GiveawayData giveawayData) {
        putObject("save_giveaway_cache", giveawayData);
    }

    public AppPreferences(Context context) {
        super(context);
    }

    /**
     * Records wall-clock time in milliseconds since the epoch.
     */
    public void markInstallTime() {
        getPreferences().edit().putLong("install_time", System.currentTimeMillis()).apply();
    }

    /**
     * Defaults to false. resetAll carries this flag across a clear.
     */
    public boolean isMessageSeen() {
        return getPreferences().getBoolean("is_message_seen", false);
    }

    public int getPickerColor() {
        return getPreferences().getInt("picker_color", Color.BLACK);
    }

    public long getLimitOfferExpireTime() {
        return getPreferences().getLong("limit_offer_expire_time", 0);
    }

    public void setMessageSeen(boolean seen) {
        getPreferences().edit().putBoolean("is_message_seen", seen).apply();
    }

    public void setFollowers(Set followers) {
        getPreferences().edit().putString("my_followers2", new Gson().toJson(new IntSet(followers))).apply();
    }

    /**
     * With no stored value, the empty string parses to null, so callers get null rather than an
     * empty DialogsMuted.
     */
    public DialogsMuted getMutedDialogs() {
        return new Gson().fromJson(getPreferences().getString("muted_dialogs", ""), DialogsMuted.class);
    }

    public void setFollowing(Set following) {
        getPreferences().edit().putString("my_following2", new Gson().toJson(new IntSet(following))).apply();
    }

    public String getLimitedSubscriptionPrice() {
        return getPreferences().getString("limited_subscription_price", "");
    }

    public int getPenSize() {
        return getPreferences().getInt("pen_size", 25);
    }

    /**
     * Defaults to true until markSecondOpenDone stores false.
     */
    public boolean isSecondOpen() {
        return getPreferences().getBoolean("second_open", true);
    }

    public String getPreviousEvent() {
        return getPreferences().getString("previous_event", "");
    }

    public void markSecondOpenDone() {
        getPreferences().edit().putBoolean("second_open", false).apply();
    }

    public long getPreviousEventTime() {
        return getPreferences().getLong("previous_event_time", 0);
    }

    /**
     * Starts at 1 when never set. setSessionCount overwrites the value; nothing here increments
     * it.
     */
    public int getSessionCount() {
        return getPreferences().getInt("session_count", 1);
    }

    public void setCanvasEmpty(boolean empty) {
        getPreferences().edit().putBoolean("canvas_empty", empty).apply();
    }

    /**
     * Empty string when never set. resetAll carries it across a clear.
     */
    public String getSessionUuid() {
        return getPreferences().getString("session_uuid", "");
    }

    /**
     * Defaults to true when never stored.
     */
    public boolean isUnmuteDialogShown() {
        return getPreferences().getBoolean("unmute_dialog_shown", true);
    }

    public void setGiveawayDialogShown(boolean shown) {
        getPreferences().edit().putBoolean("set_giveaway_dialog_shown", shown).apply();
    }

    /**
     * Reads the counter, with 0 when absent, and stores it plus one, so the first call stores 1.
     */
    public void incrementMessageOpenCount() {
        getPreferences().edit().putInt("message_open_count", getPreferences().getInt("message_open_count", 0) + 1).apply();
    }

    public void setMutedDialogs(DialogsMuted dialogsMuted) {
        getPreferences().edit().putString("muted_dialogs", new Gson().toJson(dialogsMuted)).apply();
    }

    /**
     * Reports an empty canvas until setCanvasEmpty(false) is stored.
     */
    public boolean isCanvasEmpty() {
        return getPreferences().getBoolean("canvas_empty", true);
    }

    public void setNewPromote(boolean newPromote) {
        getPreferences().edit().putBoolean("new_promote", newPromote).apply();
    }

    public boolean isEasyMode() {
        return getPreferences().getBoolean("easy_mode", false);
    }

    public void setLimitedSubscriptionPrice(String str) {
        getPreferences().edit().putString("limited_subscription_price", str).apply();
    }

    public boolean isGiveawayDialogShown() {
        return getPreferences().getBoolean("set_giveaway_dialog_shown", false);
    }

    public void setPreviousEvent(String event) {
        getPreferences().edit().putString("previous_event", event).apply();
    }

    public boolean isLimitOfferBannerShown() {
        return getPreferences().getBoolean("limit_offer_banner_show", false);
    }

    public void setPreviousEventTime(long time) {
        getPreferences().edit().putLong("previous_event_time", time).apply();
    }

    public boolean isLimitedOffer() {
        return getPreferences().getBoolean("limited_offer", false);
    }

    public void setPromotePlace(int place) {
        getPreferences().edit().putInt("promote_place", place).apply();
    }

    public boolean isNewPromote() {
        return getPreferences().getBoolean("new_promote", false);
    }

    public void setPurchaseVerified(boolean z) {
        getPreferences().edit().putBoolean("purchase_verified", z).apply();
    }

    public boolean isPaywallShown() {
        return getPreferences().getBoolean("paywall_show", false);
    }

    /**
     * Delegates to isFeatureEnabled with index 0, as isExtendedFeatureEnabled does with index 1.
     */
    public boolean isBaseFeatureEnabled() {
        return isFeatureEnabled(0);
    }

    public void setSessionCount(int count) {
        getPreferences().edit().putInt("session_count", count).apply();
    }

    public boolean isPurchaseVerified() {
        return getPreferences().getBoolean("purchase_verified", false);
    }

    public void setSessionUuid(String uuid) {
        getPreferences().edit().putString("session_uuid", uuid).apply();
    }

    public boolean isUserPropertiesSet() {
        return getPreferences().getBoolean("set_user_properties", false);
    }

    public void setShowEnjoyDialog(boolean show) {
        getPreferences().edit().putBoolean("show_enjoy_dialog", show).apply();
    }

    // Every feature is always enabled.
    public boolean isFeatureEnabled(int i) {
        return true;
    }

    public void setShowEditorSizeTutorial(boolean show) {
        getPreferences().edit().putBoolean("show_tutorial_editor_size", show).apply();
    }

    public boolean isUpdateFollowers() {
        return getPreferences().getBoolean("update_followers", false);
    }

    public void setShowMakePostTutorial(boolean show) {
        getPreferences().edit().putBoolean("show_tutorial_make_post", show).apply();
    }

    public boolean isValueUpdated() {
        return getPreferences().getBoolean("value_updated", false);
    }

    public void setUnmuteDialogShown(boolean shown) {
        getPreferences().edit().putBoolean("unmute_dialog_shown", shown).apply();
    }

    public boolean isExtendedFeatureEnabled() {
        return isFeatureEnabled(1);
    }

    public void setUpdateFollowers(boolean update) {
        getPreferences().edit().putBoolean("update_followers", update).apply();
    }

    /**
     * Defaults to true until markFirstOpenDone stores false.
     */
    public boolean isFirstOpen() {
        return getPreferences().getBoolean("first_open", true);
    }

    public void setLimitOfferBannerShown(boolean z) {
        getPreferences().edit().putBoolean("limit_offer_banner_show", z).apply();
    }

    public void setUserPropertiesSet(boolean set) {
        getPreferences().edit().putBoolean("set_user_properties", set).apply();
    }

    public void markFirstOpenDone() {
        getPreferences().edit().putBoolean("first_open", false).apply();
    }

    public void setLimitOfferExpireTime(long j) {
        getPreferences().edit().putLong("limit_offer_expire_time", j).apply();
    }

    public boolean isShowEnjoyDialog() {
        return getPreferences().getBoolean("show_enjoy_dialog", false);
    }

    public void setLimitedOffer(boolean z) {
        getPreferences().edit().putBoolean("limited_offer", z).apply();
    }

    /**
     * Defaults to true, as does the make-post tutorial flag. resetAll preserves both flags.
     */
    public boolean isShowEditorSizeTutorial() {
        return getPreferences().getBoolean("show_tutorial_editor_size", true);
    }

    public boolean isShowMakePostTutorial() {
        return getPreferences().getBoolean("show_tutorial_make_post", true);
    }

    /**
     * Boxes the stored long, which is 0 when never set.
     */
    public Long getSavedAdLastTime() {
        return Long.valueOf(getPreferences().getLong("saved_ad_last_time", 0));
    }

    public void setPaywallShown(boolean z) {
        getPreferences().edit().putBoolean("paywall_show", z).apply();
    }

    public void setValueUpdated(boolean updated) {
        getPreferences().edit().putBoolean("value_updated", updated).apply();
    }

    /**
     * Reads through getAccount, so without a stored account it returns the cash of a new
     * AccountResponse.
     */
    public float getCash() {
        return getAccount().getCash();
    }

    public void setSavedAdLastTime(Long time) {
        // time must be non-null, since it is unboxed before storing.
        getPreferences().edit().putLong("saved_ad_last_time", time.longValue()).apply();
    }

    /**
     * Defaults to font 1 when never set.
     */
    public int getFont() {
        return getPreferences().getInt("font", 1);
    }

    /**
     * Defaults to white, while getPickerColor defaults to black.
     */
    public int getFontColor() {
        return getPreferences().getInt("font_color", Color.WHITE);
    }
}
