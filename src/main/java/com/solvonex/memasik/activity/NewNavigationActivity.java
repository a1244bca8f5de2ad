/*
 * Hosts the main screen: a four-page SwipeViewPager switched by bottom-bar layouts, a drawer menu
 * on the end edge, a banner ad, a reward button and observers for the billing client. onCreate
 * wires the views and picks a startup path from the stored open flags. It then fetches configs,
 * follows, followers and billing state, and routes the launch intent through handleIntent, which
 * onNewIntent reuses. Results from launched screens return through onActivityResult, keyed by
 * request code, and most branches end in sendMessage calls to the pages such as reload or
 * update_ui. AppPreferences (appPrefs) holds the shared state: account, token, stored purchase,
 * banner flags and analytics timing.
 */
package com.solvonex.memasik.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.NavigationAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.request.Ids;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.api.response.Configs;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.api.response.SubsResponse;
import com.solvonex.memasik.api.response.Subscription;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.util.BillingClientLifecycle;
import com.solvonex.memasik.view.SwipeViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import app.api.mapper.LocaleUtils;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.PermissionUtils;
import mapper.PostResponseParser;
import app.api.mapper.RewardedAdHelper;
import app.api.mapper.SwipeGestureListener;
import rating.RatingDialog;
import storage.AppPreferences;

public class NewNavigationActivity extends BaseMediaActivity implements com.google.android.play.core.install.InstallStateUpdatedListener {

    /**
     * Separate "ConfigPrefs" file opened in onCreate; in this class only checkReviewDate reads or
     * writes it, under the key review_date_int.
     */
    private SharedPreferences configPrefs;
    private DrawerLayout drawerLayout;
    private View navigationView;
    private RelativeLayout rootLayout;
    private View rewardButton;
    private View copyLinkView;
    /**
     * Used by the reward button's tap handler to show a rewarded ad.
     */
    private RewardedAdHelper rewardController;
    private TextView rewardAmountText;
    private SwipeViewPager viewPager;
    private NavigationAdapter navigationAdapter;
    private View firstMemeLayout;
    private AppPreferences appPrefs;
    /**
     * Accumulates ids across the recursive pages of loadFollowingPage. It is created lazily with
     * capacity 1000, handed to appPrefs.setFollowing once an empty page arrives, and then cleared.
     */
    private HashSet followingIds;
    /**
     * Same role as followingIds, filled by loadFollowersPage and stored through
     * appPrefs.setFollowers.
     */
    private HashSet followersIds;
    private ImageView wallImage;
    private ImageView profileImage;
    private ImageView marketImage;
    private ImageView notificationsImage;
    private AdView adView;
    private ImageView notificationsBadge;
    private ImageView marketBadge;
    /**
     * Last reward info from loadAvailableRewards; each successful response replaces it.
     */
    AvailableReward availableReward;
    private final String logTag = "BillingLifecycleNav";
    private BillingClientLifecycle billingLifecycle;
    /**
     * processSkuDetails appends to this list and nothing in this class clears it, so it holds the
     * entries of every SKU delivery since the activity was created.
     */
    private List skuDetailsList = new ArrayList<>();
    private final Executor executor = Executors.newSingleThreadExecutor();
    private boolean isReady = false;
    private String productSku = "YOUR_PRODUCT_SKU";
    private com.google.android.play.core.review.ReviewManager reviewManager;
    /**
     * Set only when the request started in initReviewManager succeeds; while it is null,
     * launchReviewFlow returns without doing anything.
     */
    private com.google.android.play.core.review.ReviewInfo reviewInfo;
    /**
     * Created in setupAppUpdates; onResume and onDestroy check it for null because they can run
     * without it being set.
     */
    private com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    private String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Registered at field initialization, because registerForActivityResult must be called before
     * the activity is started. onCreate launches it for POST_NOTIFICATIONS on Android 13 and
     * later.
     */
    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean result) {
                            onPermissionResult(result);
                        }

                        private void onPermissionResult(final Boolean result) {
                        }
                    });

    /**
     * Picks the subscription with type 0 from the stored account and reports true only when its
     * expiry time in milliseconds lies before now. It returns false when there is no account, no
     * subscription list or no type-0 entry. Example: expiry 1000, current time 2000 → true.
     * onBillingReady uses a true result to query purchase history.
     */
    private boolean isSubscriptionExpired() {
        Log.d(logTag, "verifySubscription: ");
        if (appPrefs.getAccount() != null) {
            List<Subscription> subsciptions = appPrefs.getAccount().getSubsciptions();
            if (subsciptions != null) {
                Subscription subscription = null;
                for (Subscription subscription1 : subsciptions) {
                    // The loop keeps overwriting, so when two entries have type 0 the later one in
                    // list order is the one checked.
                    if (subscription1.getType() == 0) {
                        subscription = subscription1;
                    }
                }
                if (subscription == null) return false;
                if (subscription.getExpirity_time_ms() < System.currentTimeMillis()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each block tests its own request code and the codes differ, so one call runs at most one
     * block. Code 2170 then branches further on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17362 is the request code that onAppUpdateInfo passes to startUpdateFlowForResult. Here
        // the update info is requested again, which can start the flow once more.
        if (requestCode == 17362 && resultCode != RESULT_OK && resultCode == 1) {
            requestAppUpdateInfo();
        }
        // 34 returns a chosen Locale extra. It is stored as the post locale, and the activity
        // restarts itself by finishing and launching a fresh instance, so onCreate runs again with
        // the new setting.
        if (requestCode == 34 && resultCode == RESULT_OK) {
            appPrefs.setPostLocale((Locale) data.getSerializableExtra("locale"));
            finish();
            startActivity(new Intent(this, NewNavigationActivity.class));
        }
        if (requestCode == 1050) {
            if (resultCode == RESULT_OK && data != null) {
                data.getBooleanExtra("draw_tutorial", false);
            }
        }
        // After a successful result for 132, the profile and UI refresh, the inherited
        // checkSignedIn runs with the same code, and the copy-link item's visibility is updated.
        if (requestCode == 132) {
            if (resultCode == RESULT_OK) {
                refreshAfterLogin();
                checkSignedIn(appPrefs, 132, false);
                updateProfileTabVisibility();
            }
        }
        // 4 is the code used by the registration deep link in handleIntent; a successful result
        // refreshes the profile, the ad visibility and the copy-link item.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                refreshAfterLogin();
                updateProfileTabVisibility();
            }
        }
        // 5 is the code handleIntent uses for NicknameActivity. When the inherited
        // signInRequestCode equals 4312, a sign_in_ready broadcast goes out restricted to this
        // app's package by setPackage, and checkRank runs.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                refreshAfterLogin();
                updateProfileTabVisibility();
                if (signInRequestCode == 4312) {
                    final Intent intent = new Intent();
                    intent.setPackage("com.solvonex.memasik");
                    intent.setAction("sign_in_ready");
                    sendBroadcast(intent);
                    checkRank();
                }
            }
        }
        // 34234 is the code onCreate uses for DrawActivity on first open. The account refresh is
        // posted to the pager's message queue, so it runs after this result handling. A successful
        // result carries the editor's extras on into PostActivity under 434.
        if (requestCode == 34234 && appPrefs.getAccount().getToken() != null) {
            viewPager.post(this::refreshAllAccountData);
            if (resultCode == RESULT_OK)
                startActivityForResult(new Intent(NewNavigationActivity.this, PostActivity.class).putExtras(data), 434);
        }
        // 3423 comes from openDrawEditor; a successful result is forwarded to PostActivity the
        // same way as 34234, without the account refresh.
        if (requestCode == 3423) {
            if (resultCode == RESULT_OK)
                startActivityForResult(new Intent(NewNavigationActivity.this, PostActivity.class).putExtras(data), 434);
        }
        // Post created, also through the saved memes' screen (3500): jump to the wall, pick the
        // target feed from the returned action, then reload. The promo banner follows the same
        // three-part rule as onCreate and onResume.
        if (requestCode == 434 || requestCode == 3500) {
            if (resultCode == RESULT_OK) {
                viewPager.setCurrentItem(0);
                // A null action takes neither branch, so only the reload below is sent.
                if (data.getAction() != null && data.getAction().equals("post_create"))
                    sendMessage("go_new", null);
                else
                if (data.getAction() != null && data.getAction().equals("giveaway_create"))
                    sendMessage("go_giveaway", null);
                sendMessage("reload", null);
                if (appPrefs.getSavedAdLastTime() > System.currentTimeMillis() && !appPrefs.isLimitOfferBannerShown() && !appPrefs.isBaseFeatureEnabled()) {
                    sendMessage("show_banner");
                }
            }
        }
        // 454 switches to page 3, the profile page according to the bottom-bar listeners, and
        // reloads.
        if (requestCode == 454) {
            if (resultCode == RESULT_OK) {
                viewPager.setCurrentItem(3);
                sendMessage("reload", null);
            }
        }
        // 4323 runs on any result code, including a cancel: the pages are told the shop closed,
        // and refreshUi updates ad visibility and sends update_ui.
        if (requestCode == 4323) {
            sendMessage("shop_activity_closed", null);
            refreshUi();
        }
        // 2015 refreshes after login and opens the profile page; viewPager is checked for null
        // before it is used.
        if (requestCode == 2015) {
            if (resultCode == RESULT_OK) {
                refreshAfterLogin();
                if (viewPager != null)
                    viewPager.setCurrentItem(3);
            }
        }
        if (requestCode == 34324 && resultCode == RESULT_OK)
            sendMessage("reload");
        // 2170 is the settings screen started by openSettings, and its result code picks the
        // action: 1122 logs out, 34 applies a new locale and restarts, 44 restarts without
        // changes, and 5 repeats the sign-in completion steps used for request code 5.
        if (requestCode == 2170) {
            if (resultCode == 1122) {
                logout();
                updateProfileTabVisibility();
            }
            if (resultCode == 34) {
                appPrefs.setPostLocale((Locale) data.getSerializableExtra("locale"));
                finish();
                startActivity(new Intent(this, NewNavigationActivity.class));
            }
            if (resultCode == 44) {
                finish();
                startActivity(new Intent(this, NewNavigationActivity.class));
            }
            if (resultCode == 5) {
                refreshAfterLogin();
                updateProfileTabVisibility();
                if (signInRequestCode == 4312) {
                    final Intent intent = new Intent();
                    intent.setPackage("com.solvonex.memasik");
                    intent.setAction("sign_in_ready");
                    sendBroadcast(intent);
                    checkRank();
                }
            }
        }
    }

    /**
     * For a signed-in account, back first returns to the wall page; on the wall it asks the wall
     * to scroll instead of leaving. Only a guest or a null account reaches the default back
     * behaviour here. navigateBackDefault offers a way out that skips this logic.
     */
    @Override
    public void onBackPressed() {
        if (appPrefs.getAccount() != null && appPrefs.getAccount().isSignedIn()) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else if (viewPager.getCurrentItem() == 0) {
                sendMessage("scroll_wall");
            } else {
                super.onBackPressed();
            }
        } else super.onBackPressed();
    }

    /**
     * Order matters here: appPrefs must exist before the startup path and the tab selection read
     * it, and the pager adapter must be set before selectTab or handleIntent can change the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        configPrefs = getSharedPreferences("ConfigPrefs", MODE_PRIVATE);
        appPrefs = new AppPreferences(getApplicationContext());

        viewPager = findViewById(R.id.navigation_view_pager);
        navigationAdapter = new NavigationAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(navigationAdapter);
        // A limit of 4 keeps up to four pages on each side of the current one loaded. That covers
        // all four bottom-bar pages (0–3), so switching tabs does not recreate their fragments.
        // Page changes come from setCurrentItem calls in this class.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPagingEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        rootLayout = findViewById(R.id.navigation_root);

        final View shopLayout = findViewById(R.id.shop);
        final View subscriptionLayout = findViewById(R.id.subscription);
        final View shareAppLayout = findViewById(R.id.share_app);
        final View savedLayout = findViewById(R.id.saved);
        final View developerLayout = findViewById(R.id.menu_games);
        copyLinkView = findViewById(R.id.copy_link);
        final View settingsLayout = findViewById(R.id.settings);
        final View exitLayout = findViewById(R.id.tv_logout);
        final View youtubeLayout = findViewById(R.id.youtube_layout);
        final View fabDraw = findViewById(R.id.navigation_fab_draw);

        final View wallLayout = findViewById(R.id.navigation_wall_layout);
        final View profileLayout = findViewById(R.id.navigation_profile_layout);
        final View marketLayout = findViewById(R.id.navigation_market_layout);
        final View notificationsLayout = findViewById(R.id.navigation_notifications_layout);

        adView = findViewById(R.id.ad_view);

        wallImage = findViewById(R.id.navigation_wall_image);
        profileImage = findViewById(R.id.navigation_profile_image);
        marketImage = findViewById(R.id.navigation_market_image);
        notificationsImage = findViewById(R.id.navigation_notifications_image);
        notificationsBadge = findViewById(R.id.navigation_notifications_badge);
        marketBadge = findViewById(R.id.navigation_market_badge);

        rewardButton = findViewById(R.id.reward_button);
        rewardAmountText = findViewById(R.id.reward_button_amount);
        firstMemeLayout = findViewById(R.id.ll_first_meme);

        // The reward button uses a gesture listener instead of a click listener. A tap calls
        // performClick and shows a rewarded ad, touch down and touch end toggle the pressed state,
        // and a right swipe slides the button 150 dp to the right, converted to pixels by
        // DisplayUtils.
        rewardButton.setOnTouchListener(new SwipeGestureListener(this) {

            @Override
            public void onTap() {
                rewardButton.performClick();
                rewardController.showRewardAd(false);
            }

            @Override
            public void onTouchDown() {
                rewardButton.setPressed(true);
            }

            @Override
            public void onSwipeRight() {
                rewardButton.animate().translationXBy(DisplayUtils.dpToPixels(150.0F));
            }

            @Override
            public void onTouchEnd() {
                rewardButton.setPressed(false);
            }
        });

        // Startup path by open count. On first open, the post locale is matched from the device
        // locale against the LanguageCodes array, the install time is stored, and the user goes
        // straight to the editor under 34234, whose result refreshes account data. Later opens go
        // through loadAccount instead.
        if (appPrefs.isFirstOpen()) {
            appPrefs.setPostLocale(LocaleUtils.matchLocale(Locale.getDefault(), getResources().getStringArray(R.array.LanguageCodes)));

            appPrefs.markInstallTime();

            // The first-open flag is cleared before the editor launches, so if the activity is
            // created again later it takes the loadAccount path instead of repeating this one.
            appPrefs.markFirstOpenDone();
            startActivityForResult(new Intent(this, DrawActivity.class), 34234);
        } else if (appPrefs.isSecondOpen()) {
            appPrefs.markSecondOpenDone();
            loadAccount();
        } else {
            loadAccount();
        }
        updateProfileTabVisibility();

        final TextView openProfileNickname = findViewById(R.id.open_profile_nickname);
        // Looks up the typed nickname on the server; AccountProfileListener opens the profile
        // screen when the lookup succeeds.
        findViewById(R.id.open_profile_button).setOnClickListener((view) -> openProfileByNickname(openProfileNickname, view));

        // Ads are requested only while the base feature is off. The view is made visible in
        // onAdLoaded, so a load that never succeeds leaves the view's visibility as it was.
        if (!appPrefs.isBaseFeatureEnabled()) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());

        // Seeds the analytics timer before selectTab(0), so the first wall selection logs a plain
        // navigate_memes_wall event rather than a duration for an earlier event.
        appPrefs.setPreviousEvent("navigate_memes_wall");
        appPrefs.setPreviousEventTime(System.currentTimeMillis());
        selectTab(0);

        // The draw button does nothing when the inherited restrictDoubleTap returns true;
        // otherwise it logs DRAW_CLICK and opens the editor under 3423.
        fabDraw.setOnClickListener((v) -> {
            if (restrictDoubleTap()) return;
            AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "DRAW_CLICK");
            openDrawEditor();
        });

        // Page indices differ from the bar's layout order: wall 0, notifications 1, market 2,
        // profile 3. selectTab uses the same indices.
        wallLayout.setOnClickListener((v) -> viewPager.setCurrentItem(0));
        profileLayout.setOnClickListener((v) -> viewPager.setCurrentItem(3));
        marketLayout.setOnClickListener((v) -> viewPager.setCurrentItem(2));
        notificationsLayout.setOnClickListener((v) -> viewPager.setCurrentItem(1));


        // After startup, this listener is the only path that updates the tab icons, so every page
        // change also runs selectTab and its analytics. A setCurrentItem call to the page already
        // shown does not fire onPageSelected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int item) {
                selectTab(item);
            }
        });

        // The drawer opens from the end edge, so the content is translated by the negative of the
        // slid width. Example: a 300 px drawer at offset 0.5 moves the content 150 px left in a
        // left-to-right layout.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Shift the content along with the opening drawer
                float moveFactor = (drawerView.getWidth() * slideOffset);
                rootLayout.setTranslationX(-moveFactor);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        // Each drawer entry that opens a screen also closes the drawer; the subscription entry
        // starts PremiumsActivity for a result under 2770.
        shopLayout.setOnClickListener((v) -> {
            startActivity(new Intent(NewNavigationActivity.this, SingleFragmentActivity.class).putExtra("fragment", "shop"));
            drawerLayout.closeDrawer(GravityCompat.END);
        });

        subscriptionLayout.setOnClickListener((v) -> {
            startActivityForResult(new Intent(NewNavigationActivity.this, PremiumsActivity.class), 2770);
            drawerLayout.closeDrawer(GravityCompat.END);
        });

        shareAppLayout.setOnClickListener((v) -> {
            shareApp();
        });

        settingsLayout.setOnClickListener((v) -> {
            openSettings(v);
        });

        savedLayout.setOnClickListener((v) -> {
            openSavedMemes(v);
        });

        copyLinkView.setOnClickListener((v) -> {
            copyProfileLink(v);
        });

        exitLayout.setOnClickListener((v) -> {
            drawerLayout.closeDrawer(GravityCompat.END);
            confirmLogout();
        });

        youtubeLayout.setOnClickListener(this::openYoutubeChannel);

        developerLayout.setOnClickListener(this::openDeveloperPage);

        // The launch intent is routed only after the views and the pager exist, since handleIntent
        // can switch pages or start other screens.
        handleIntent(getIntent());

        // Remote configs are fetched on each creation; a null response leaves the configs stored
        // earlier unchanged.
        getRequestManager().configs(new LogListener(Configs.class) {
            @Override
            public void response(Object response) {
                applyConfigs((Configs) response);
            }

            @Override
            public void error(VolleyError error, final String errorString) {
            }

            protected void applyConfigs(final Configs response) {
                if (response != null) {
                    appPrefs.setConfigs(response);
                }
            }
        });

        // Visibility is set both ways so that each creation matches the current sign-in state:
        // logout, the navigation view and the draw button appear only for a signed-in account.
        if (appPrefs.getAccount() == null || !appPrefs.getAccount().isSignedIn()) {
            exitLayout.setVisibility(View.GONE);
            navigationView.setVisibility(View.GONE);
            fabDraw.setVisibility(View.GONE);
        } else {
            exitLayout.setVisibility(View.VISIBLE);
            navigationView.setVisibility(View.VISIBLE);
            fabDraw.setVisibility(View.VISIBLE);
        }

        // Market and notifications hide only for an account that exists but is not signed in; with
        // a null account they keep their layout visibility.
        if (appPrefs.getAccount() != null && !appPrefs.getAccount().isSignedIn()) {
            marketLayout.setVisibility(View.GONE);
            notificationsLayout.setVisibility(View.GONE);
        }

        // The banner shows only when the saved ad time lies in the future, the base feature is off
        // and the limit-offer banner has not been shown. Example: saved time now + 60000 ms with
        // both flags false → show_banner.
        if (appPrefs.getSavedAdLastTime() > System.currentTimeMillis() && !appPrefs.isBaseFeatureEnabled() && !appPrefs.isLimitOfferBannerShown()) {
            sendMessage("show_banner");
        }

        isSubscriptionExpired();

        // One billing lifecycle object is held by the application. Adding it as an observer lets
        // it follow this activity's lifecycle, and each LiveData observer below is bound to this
        // activity, so its callbacks stop once the activity is destroyed.
        billingLifecycle = ((MemasikApplication) getApplication()).billingClientLifecycle;

        getLifecycle().addObserver(billingLifecycle);

        // On each connection event, onBillingReady queries purchase history if the subscription
        // has expired, then queries current purchases. The results arrive through the purchases
        // and purchaseHistory observers below.
        billingLifecycle.connected.observe(this, connected -> {
            onBillingReady(connected);
        });
        // In-app and subscription SKU details both feed onSkuDetailsLoaded, which merges them into
        // skuDetailsList.
        billingLifecycle.inAppSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            private void onSkuDetailsLoaded(HashMap<String, SkuDetails> map) {
                NewNavigationActivity.this.onSkuDetailsLoaded(map);
            }

            @Override
            public void onChanged(HashMap<String, SkuDetails> skuDetailsHashMap) {
                onSkuDetailsLoaded(skuDetailsHashMap);
            }
        });
        billingLifecycle.subsSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            private void onSkuDetailsLoaded(HashMap<String, SkuDetails> map) {
                NewNavigationActivity.this.onSkuDetailsLoaded(map);
            }

            @Override
            public void onChanged(HashMap<String, SkuDetails> skuDetailsHashMap) {
                onSkuDetailsLoaded(skuDetailsHashMap);
            }
        });
        // Each delivered purchase is stored and verified with the server through handlePurchase; a
        // null list only hides the progress.
        billingLifecycle.purchases.observe(this, new Observer<List<Purchase>>() {
            private void onPurchasesLoaded(List<Purchase> purchases) {
                Log.d(logTag, "onChanged: purchaseUpdateEvent");
                hideProgress();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }

            @Override
            public void onChanged(List<Purchase> purchases) {
                onPurchasesLoaded(purchases);
            }
        });
        // Every history record's token is sent through subscribeNoAds, whatever SKU the record
        // holds.
        billingLifecycle.purchaseHistory.observe(this, new Observer<List<PurchaseHistoryRecord>>() {
            private void onHistoryRecords(List<PurchaseHistoryRecord> purchases) {
                Log.d(logTag, "onChanged: purchasesEvent");
                if (purchases != null)
                    for (PurchaseHistoryRecord record : purchases) {
                        verifyHistoryRecord(record);
                    }
            }

            @Override
            public void onChanged(List<PurchaseHistoryRecord> purchases) {
                onHistoryRecords(purchases);
            }
        });
        billingLifecycle.consumed.observe(this, result -> {
            onConsumeEvent(result);
        });
        // Only an explicit false hides progress; true or null leaves it showing.
        billingLifecycle.purchaseStatus.observe(this, new Observer<Boolean>() {
            private void onError(Boolean errorEvent) {
                Log.d(logTag, "onChanged: errorEvent");
                if (errorEvent != null) {
                    if (!errorEvent) {
                        hideProgress();
                    }
                }
            }

            @Override
            public void onChanged(Boolean aBoolean) {
                onError(aBoolean);
            }
        });

        checkReviewDate();
        initReviewManager();
        setupAppUpdates();
        initFirstLaunch();

        // A rating of exactly 5 sets the enjoy flag through onRatingChanged; submitted feedback
        // text is logged as an analytics event.
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .setInitialRating(4F)
                .setStarCount(5)
                .setOnRatingChanged((rating, b) -> onRatingChanged(rating, b))
                .setOnFeedback(feedback -> {
                    sendRatingFeedback(feedback);
                })
                .setTitle(getString(R.string.rate_app))
                .setTitleColor(R.color.text)
                .setTextColor(R.color.text)
                .setPositiveText(getString(R.string.postive_rate))
                .setNegativeText(getString(R.string.negative_rate))
                .build();
        // When the enjoy flag is set, an account exists and it has no active VIP subscription, the
        // flag is cleared and the dialog is skipped. In every other case the rating dialog is
        // shown. Example: flag true and a null VIP subscription → skipped.
        if (appPrefs.isShowEnjoyDialog() && appPrefs.getAccount() != null && (appPrefs.getAccount().getVipSubscription() == null || !appPrefs.getAccount().getVipSubscription().isActive())) {
            appPrefs.setShowEnjoyDialog(false);
        } else ratingDialog.show();
        // Both lists are fetched from offset 0 on each creation and written to prefs once their
        // paging reaches an empty page.
        loadFollowing();
        loadFollowers();

        // User properties are sent once: the flag is set right after logging, so later creations
        // skip this block.
        if (appPrefs.getAccount() != null && appPrefs.getAccount().isSignedIn() && appPrefs.getAccount().getNickname() != null && appPrefs.isUserPropertiesSet() == false) {
            AnalyticsLogger.logParams(this,
                    "nickname", appPrefs.getAccount().getNickname(),
                    "account_id", String.valueOf(appPrefs.getAccount().getId()),
                    "createdAt", String.valueOf(appPrefs.getAccount().getCreatedAt()),
                    "premium", String.valueOf(appPrefs.isBaseFeatureEnabled()),
                    "editor_mode", String.valueOf(appPrefs.isEasyMode()),
                    "theme", AppResources.getThemeName(this)
            );
            appPrefs.setUserPropertiesSet(true);
        }

        Locale.getDefault();

        AppResources.getAccounts2(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The network country code from TelephonyManager is uppercased and compared with a fixed
        // value. On a match, this activity starts DrawActivity and finishes itself, after all the
        // setup above has already run.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        String code = countryCodeValue.toUpperCase();

        if ("RU".equals(code)) {
            startActivity(new Intent(this, DrawActivity.class));
            finish();
        }
    }

    /**
     * The body runs once until the flag is reset: after setValueUpdated(true), later calls skip
     * it, so the session count is set to 1 only on that first run.
     */
    private void initFirstLaunch() {
        if (!appPrefs.isValueUpdated()) {
            appPrefs.setValueUpdated(true);
            appPrefs.setSessionCount(1);
        }
    }

    /**
     * This activity is registered as the install-state listener (it implements onStateUpdate(InstallState))
     * and is unregistered in onDestroy.
     */
    private void setupAppUpdates() {
        appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(this);
        requestAppUpdateInfo();
    }

    /**
     * Asynchronous: onAppUpdateInfo runs only when the info request succeeds.
     */
    private void requestAppUpdateInfo() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> onAppUpdateInfo(appUpdateInfo));
    }

    /**
     * The indefinite snackbar is attached to the view with id nain_root, and its restart action
     * calls completeUpdate.
     */
    private void showUpdateSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.nain_root), getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.restart), this::restartForUpdate);
        snackbar.setActionTextColor(getResources().getColor(R.color.background));
        snackbar.show();
    }

    private void restartForUpdate(View v) {
        appUpdateManager.completeUpdate();
    }

    /**
     * On the first call, review_date_int is absent and reads as 0, so the current time is stored
     * and the method returns false. Later calls return true and leave the stored time unchanged.
     */
    private boolean checkReviewDate() {
        final long date = configPrefs.getLong("review_date_int", 0);
        if (date == 0) {
            configPrefs.edit().putLong("review_date_int", System.currentTimeMillis()).apply();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Yes opens the in-app review flow through onRateAccepted; the other choice goes to
     * onRateLaterDismissed.
     */
    private void askRateApp() {
        Dialogs.showYesNoDialog(this, getResources().getString(R.string.do_you_like_app), this::onRateAccepted, NewNavigationActivity::onRateLaterDismissed, Dialogs.IconPosition.TOP, R.drawable.image_rate_app);
    }

    /**
     * Needs a stored account with a token; onResume checks getToken() before calling. The result
     * is kept in availableReward, and refreshRewardState runs only for accounts with a Firebase
     * uid.
     */
    private void loadAvailableRewards() {
        getRequestManager().availableRewards(appPrefs.getAccount().getToken(), new LogListener(AvailableReward.class) {
            @Override
            public void response(Object response) {
                response((AvailableReward) response);
            }

            public void response(AvailableReward response) {
                availableReward = response;
                if (appPrefs.getAccount().getFirebase_uid() != null)
                    refreshRewardState();
            }

            @Override
            public void error(VolleyError error, String errorString) {
                error.printStackTrace();
            }
        });
    }

    /**
     * The update flow starts only when updateAvailability returns 2 and update type 0 is allowed,
     * using request code 17362, which onActivityResult checks. Any other state unregisters the
     * install listener, so no further install-state callbacks arrive.
     */
    private void onAppUpdateInfo(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == 2
                && appUpdateInfo.isUpdateTypeAllowed(0)) {
            // Request the update.
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, NewNavigationActivity.this, 17362);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            if (appUpdateManager != null)
                appUpdateManager.unregisterListener(this);
        }
    }

    /**
     * Status 11 is the same value onAppUpdateState checks on resume; both show the restart
     * snackbar.
     */
    public void onInstallStateChanged(InstallState installState) {
        if (installState.installStatus() == 11) {
            showUpdateSnackbar();
        }
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        onInstallStateChanged(installState);
    }

    /**
     * Requests ReviewInfo ahead of time so that launchReviewFlow can run later; the result lands
     * in onReviewInfoReady.
     */
    private void initReviewManager() {
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);

        Task<com.google.android.play.core.review.ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(this::onReviewInfoReady);
    }

    private void loadFollowers() {
        loadFollowersPage(0);
    }

    private void loadFollowing() {
        loadFollowingPage(0);
    }

    /**
     * Recursive paging: each request asks for up to 100000 entries starting at offset, and the
     * next one starts after the returned count. Example: pages of 120 and then 0 entries →
     * requests at offsets 0 and 120, then the set is stored. An error response ends the chain
     * without storing.
     */
    private void loadFollowingPage(int offset) {
        getRequestManager().getMyFollowing(appPrefs.getAccount().getToken(), 100000, offset, new LogResponseListener() {
            @Override
            public void response(String response) {
                final SubsResponse subsResponse = new Gson().fromJson(response, SubsResponse.class);

                final PostResponseParser mapper = new PostResponseParser(appPrefs.getAccount().getId());
                if (followingIds == null) {
                    followingIds = new HashSet(1000);
                }
                followingIds.addAll(mapper.collectSubscriptionIds(subsResponse));

                // Keep paging until an empty page comes back
                if (subsResponse.get_embedded().getSubscriptions().size() > 0) {
                    loadFollowingPage(offset + subsResponse.get_embedded().getSubscriptions().size());
                } else {
                    // setFollowing receives the accumulated set, and the field is then cleared so
                    // a later load starts empty.
                    appPrefs.setFollowing(followingIds);
                    followingIds.clear();
                }
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
            }
        });
    }


    /**
     * Same paging scheme as loadFollowingPage, filling followersIds and storing it through
     * appPrefs.setFollowers.
     */
    private void loadFollowersPage(int offset) {
        getRequestManager().getMyFollowers(appPrefs.getAccount().getToken(), 100000, offset, new LogResponseListener() {
            @Override
            public void response(String response) {
                final SubsResponse subsResponse = new Gson().fromJson(response, SubsResponse.class);

                final PostResponseParser mapper = new PostResponseParser(appPrefs.getAccount().getId());
                if (followersIds == null) {
                    followersIds = new HashSet(1000);
                }
                followersIds.addAll(mapper.collectSubscriptionIds(subsResponse));

                if (subsResponse.get_embedded().getSubscriptions().size() > 0) {
                    loadFollowersPage(offset + subsResponse.get_embedded().getSubscriptions().size());
                } else {
                    appPrefs.setFollowers(followersIds);
                    followersIds.clear();
                }
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
            }
        });
    }

    /**
     * Unregisters the install-state listener added in setupAppUpdates and destroys the ad view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appUpdateManager != null) appUpdateManager.unregisterListener(this);
        adView.destroy();
    }

    /**
     * New intents to an existing instance go through the same router as the launch intent;
     * setIntent is not called, so getIntent still returns the original one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A failed request leaves reviewInfo null, which turns launchReviewFlow into a no-op.
     */
    private void onReviewInfoReady(Task<com.google.android.play.core.review.ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        }
    }

    /**
     * Only exactly 5 stars set the enjoy flag, which onCreate reads on the next creation to decide
     * whether to show the rating dialog.
     */
    private void onRatingChanged(final float rating, final boolean b) {
        if (rating == 5) {
            appPrefs.setShowEnjoyDialog(true);
        }
    }

    private void onRateAccepted(final Boolean b) {
        launchReviewFlow();
    }

    /**
     * Returns silently when the manager or the info is not ready. Example: a rating/stars deep
     * link in the launch intent is handled in onCreate before initReviewManager runs, so
     * reviewManager is still null there.
     */
    public void launchReviewFlow() {
        if (reviewManager == null || reviewInfo == null) return;

        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> onReviewFlowComplete(task));
    }

    private static void onReviewFlowComplete(Task task) {
    }

    private static void onRateLaterDismissed(Boolean b) {
    }

    /**
     * Does nothing if the drawer layout is not bound yet; it opens on the end edge, matching the
     * closeDrawer(GravityCompat.END) calls.
     */
    public void openDrawer() {
        if (drawerLayout != null)
            drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Routes an intent in priority order. Early returns stop routing after a post-editor exit,
     * login data with an image, a nickname prompt, a text or link notification, a plain link, or a
     * post notification type. Past those, a data URI is matched as a deep link, and share and
     * login-data handling still run afterwards, so one intent can start more than one screen.
     */
    private void handleIntent(Intent intent) {

        // All extras of the incoming intent go on to PostActivity under 434, so the post result is
        // handled like any other new post.
        if (intent.getBooleanExtra("exit_editor_open_post_intent", false)) {
            startActivityForResult(new Intent(this, PostActivity.class).putExtras(intent), 434);
            return;
        }

        // Only login data that carries an image URI returns here; other login data falls through
        // to the second login-data block near the end.
        if (intent.getSerializableExtra("login_data") != null) {
            final LoginData loginData = (LoginData) intent.getSerializableExtra("login_data");
            if (loginData.imageUri != null) {
                startActivityForResult(new Intent(this, PostActivity.class).putExtra("image", loginData.imageUri).putExtra("words", loginData.words), 434);
                return;
            }
        }

        // Check if nickname needs to be requested
        if (intent.getBooleanExtra("show_nickname", false) && appPrefs.getAccount().getNickname() == null) {
            startActivityForResult(new Intent(this, NicknameActivity.class), 5);
            return;
        }

        String text = intent.getStringExtra("text");
        String link = intent.getStringExtra("link");
        // A non-empty text or link always returns from this block. Only an account_id above 0
        // opens a chat: the account details are fetched and MessagesActivity starts under 737 with
        // the account extra.
        if ((text != null && !text.isEmpty()) || (link != null && !link.isEmpty())) {

            if (intent.getStringExtra("account_id") != null) {
                int accountId = Integer.valueOf(intent.getStringExtra("account_id"));
                showProgress();
                if (accountId > 0)
                    if (getRequestManager() != null)
                        getRequestManager().getAccountDetails(accountId, appPrefs.getAccount().getToken(), new LogListener(AccountResponse.class) {
                            @Override
                            public void response(Object response) {
                                response((AccountResponse) response);
                            }

                            public void response(AccountResponse response) {
                                startActivityForResult(new Intent(NewNavigationActivity.this, MessagesActivity.class).putExtra("account", response), 737);
                                hideProgress();
                            }

                            @Override
                            public void error(VolleyError error, String errorString) {
                                NetworkErrorHandler.showErrorToast(NewNavigationActivity.this, error);
                                hideProgress();
                            }
                        });
            }
            return;
        }

        // This point is reached only when neither text nor link is a non-empty string.
        final String url = intent.getStringExtra("link");
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }

        final String type = intent.getStringExtra("type");

        // Post notifications carry post_id as a string, which is parsed to an Integer for
        // PostDetailsActivity.
        if (type != null && (type.equals("post_upvoted") || type.equals("post_commented") || type.equals("mention_in_comment"))) {

            startActivity(new Intent(this, PostDetailsActivity.class).putExtra("post_id", Integer.valueOf(intent.getStringExtra("post_id"))));
            return;
        }

        Uri d = intent.getData();
        if (d != null) {
            final String data = d.toString();

            String code = data;

            // Strip scheme and host so only the deep link path remains
            if (code.startsWith("https://")) {
                code = code.substring("https://".length());
            } else if (code.startsWith("http://")) {
                code = code.substring("http://".length());
            }
            if (code.startsWith("www.")) {
                code = code.substring("www.".length());
            }
            if (code.startsWith("app.example/")) {
                code = code.substring("app.example/".length());
            }
            if (code.startsWith("memasik://"))
                code = code.substring("memasik://".length());

            // premium is matched ignoring case, while the other prefixes are case-sensitive.
            if (code.equalsIgnoreCase("premium")) {
                startActivity(new Intent(this, SingleFragmentActivity.class)
                        .putExtra("fragment", "shop")
                        .putExtra("start_premium", true));
            } else
                // open post
                if (code.startsWith("p/")) {
                    // The id comes from MemeUtils.extractFirstNumber applied to the text after p/,
                    // then Integer.valueOf.
                    startActivity(new Intent(this, PostDetailsActivity.class).putExtra("post_id", Integer.valueOf(MemeUtils.extractFirstNumber(code.substring("p/".length())))));
                } else
                    // open user
                    if (code.startsWith("u/")) {
                        startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("nickname", code.substring("u/".length())));
                    }

            // This check and the ones below are separate ifs, not part of the chain above, so they
            // are tested for every deep link. rating/stars launches the review flow, rating/ask
            // shows the yes/no prompt, and other suffixes do nothing.
            if (code.startsWith("rating")) {
                final String ratingCode = code.substring("rating/".length());

                switch (ratingCode) {
                    case "stars":
                        launchReviewFlow();
                        break;
                    case "ask":
                        askRateApp();
                        break;
                }
            }

            // The library query branch must come before the plain open branch, because both codes
            // start with open. A stickerpack code is passed whole to DrawActivity.
            if (code.startsWith("stickerpack")) {
                startActivity(new Intent(NewNavigationActivity.this, DrawActivity.class).putExtra("deep_link", code));
            } else if (code.startsWith("open/library?query")) {
                // Example: open/library?query=cats loses open/ and then library?query=, leaving
                // cats as the query.
                String query = code.substring("open/".length()).substring("library?query=".length());
                startActivity(new Intent(NewNavigationActivity.this, DrawActivity.class).putExtra("deep_link", "library").putExtra("query", query));
            } else if (code.startsWith("open")) {
                // The action is the text after open/; for example, open/rules/gifts gives
                // rules/gifts.
                String action = code.substring("open/".length());

                switch (action) {
                    case "rules/economy":
                        // Help pages are localized by inserting the device language code, such as
                        // en, into the path.
                        startActivity(new Intent(this, WebActivity.class).putExtra("header_text", getString(R.string.Rules)).putExtra("url", "https://info.app.example/" + Locale.getDefault().getLanguage() + "/help/economy/"));
                        break;
                    case "rules/gifts":
                        startActivity(new Intent(this, WebActivity.class).putExtra("header_text", getString(R.string.Rules)).putExtra("url", "https://info.app.example/" + Locale.getDefault().getLanguage() + "/help/gifts/"));
                        break;
                    case "rules":
                        AnalyticsLogger.logSimpleEvent(this, "open_rules_deep_link");
                        startActivity(new Intent(this, WebActivity.class).putExtra("header_text", getString(R.string.Rules)).putExtra("url", "https://app.example/rules/" + Locale.getDefault().getLanguage() + ".html"));
                        break;
                    case "notifications":
                        AnalyticsLogger.logSimpleEvent(this, "open_notifications_deep_link");
                        // notifications and dialogs switch directly to pages 1 and 2.
                        viewPager.setCurrentItem(1);
                        break;
                    case "dialogs":
                        AnalyticsLogger.logSimpleEvent(this, "open_dialogs_deep_link");
                        viewPager.setCurrentItem(2);
                        break;
                    case "enter_nickname":
                        AnalyticsLogger.logSimpleEvent(this, "open_nickname_deep_link");
                        startActivity(new Intent(this, NicknameActivity.class));
                        break;
                    case "registration":
                        AnalyticsLogger.logSimpleEvent(this, "open_registration_deep_link");
                        // registration opens the sign-in fragment under 4; a successful result
                        // refreshes the profile and the copy-link item.
                        startActivityForResult(new Intent(this, SingleFragmentActivity.class)
                                .putExtra("fragment", "signIn")
                                .putExtra("show_side_menu", true), 4);
                        break;
                    case "library":
                        startActivity(new Intent(NewNavigationActivity.this, DrawActivity.class).putExtra("deep_link", "library"));
                        break;
                    case "editor":
                        AnalyticsLogger.logSimpleEvent(this, "open_editor_deep_link");
                        startActivity(new Intent(NewNavigationActivity.this, DrawActivity.class));
                        break;
                    case "shareapp":
                        AnalyticsLogger.logSimpleEvent(this, "shareapp_deep_link");
                        shareApp();
                        break;
                    case "shop":
                        AnalyticsLogger.logSimpleEvent(this, "open_shop_deep_link");
                        startActivity(new Intent(NewNavigationActivity.this, SingleFragmentActivity.class).putExtra("fragment", "shop"));
                        break;
                    case "reward":
                        startActivity(new Intent(this, SingleFragmentActivity.class)
                                .putExtra("fragment", "shop")
                                .putExtra("show_reward", true));
                        break;
                    // Other actions: a stickerpacks prefix goes to DrawActivity as the deep link,
                    // donate/ opens the post found in the rest of the text with the donate flag
                    // set, and anything else does nothing.
                    default:
                        if (action.startsWith("stickerpacks")) {
                            startActivity(new Intent(this, DrawActivity.class).putExtra("deep_link", action));
                        } else if (action.startsWith("donate")) {
                            String postUrl = action.substring("donate/".length());
                            startActivity(new Intent(NewNavigationActivity.this, PostDetailsActivity.class).putExtra("open_donate", true).putExtra("post_id", Integer.valueOf(MemeUtils.extractFirstNumber(postUrl))));
                        }
                        break;
                }
            }
        }

        // Share handling runs for any intent that got past the early returns, including ones that
        // already matched a deep link. An image ACTION_SEND passes the stream URI as a string to
        // DrawActivity; BACK_SOON is only logged.
        String action = intent.getAction();
        String mimeType = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
            if (mimeType.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    startActivity(new Intent(this, DrawActivity.class).putExtra("image", imageUri.toString()));
                }
            }
        } else if ("BACK_SOON".equals(action)) {
            AnalyticsLogger.logSimpleEvent(this, "back_soon_returned");
        }

        // Second pass over login data, for the cases without an image. The checks run in priority
        // order: comment data, then gallery, profile page, a positive post id with like, comment
        // and gift extras, an account, and finally an export type above -1.
        if (intent.getSerializableExtra("login_data") != null) {
            final LoginData loginData = (LoginData) intent.getSerializableExtra("login_data");
            if (loginData != null) {
                if (loginData.commentData != null) {
                    startActivityForResult(new Intent(this, PostDetailsActivity.class).putExtra("post_id", loginData.postId).putExtra("comment_data", loginData.commentData), 323);
                } else if (loginData.openGallery) {
                    final Intent postIntent = new Intent(this, GalleryActivity.class);
                    startActivityForResult(postIntent, 434);
                } else if (loginData.openProfile) {
                    viewPager.setCurrentItem(3);
                } else if (loginData.postId > 0) {
                    startActivityForResult(new Intent(this, PostDetailsActivity.class)
                            .putExtra("set_like", loginData.like)
                            .putExtra("set_comment", loginData.commentText)
                            .putExtra("set_gift_send", loginData.giftId)
                            .putExtra("post_id", loginData.postId), 323);
                } else if (loginData.account != null) {
                    startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("account", loginData.account));
                } else if (loginData.typeExport > -1) {
                    if (loginData.typeExport == 1) {
                        // reply
                        final Intent intent1 = new Intent(this, PostActivity.class)
                                .putExtra("post_reply", loginData.replyExport)
                                .putExtra("type", loginData.typeExport)
                                .putExtra("post_nicknames", loginData.nicknamesExport)
                                .putExtra("post_id", loginData.postId);
                        startActivity(intent1);
                    } else {
                        // Other export types start a new post under 434, so the result takes the
                        // post-created path in onActivityResult.
                        startActivityForResult(new Intent(this, PostActivity.class).putExtra("type", loginData.typeExport), 434);
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the screen: a rank check, rewards when a token exists, any pending
     * reload, an activation check for unactivated Firebase accounts, the restart-for-update
     * snackbar, and the banner state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkRank();

        if (appPrefs.getAccount().getToken() != null)
            loadAvailableRewards();

        // Either flag triggers a reload; a new promote also jumps to the wall and sends go_top
        // before the reload. Both flags are cleared, so each one set leads to a single reload.
        if (appPrefs.isUpdateFollowers() || appPrefs.isNewPromote()) {
            appPrefs.setUpdateFollowers(false);
            if (appPrefs.isNewPromote()) {
                if (viewPager != null)
                    viewPager.setCurrentItem(0);
                sendMessage("go_top", null);
            }
            appPrefs.setNewPromote(false);
            sendMessage("reload", 0);
        }

        // Asks the server only while the stored account has a Firebase uid and is not activated.
        // On activation the account is replaced, pages reload and a congratulation dialog shows;
        // once the activated account is saved, this check stops.
        if (appPrefs.getAccount().getFirebase_uid() != null && !appPrefs.getAccount().isActivated()) {
            getRequestManager().getAccount(appPrefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    final WrappedResponse wrappedResponse = new Gson().fromJson(response, WrappedResponse.class);

                    if (wrappedResponse.getAccount().isActivated()) {
                        AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "ACCOUNT_ACTIVATED");
                        appPrefs.setAccount(wrappedResponse.getAccount());
                        sendMessage("reload", null);
                        Dialogs.showMessageDialog(NewNavigationActivity.this, getResources().getString(R.string.congratulations_activated), accepted -> {
                        }, false);
                    }
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError e) {
                }
            });
        }

        // Rechecks the install status on each resume, so the restart snackbar can appear without a
        // live install-state callback.
        if (appUpdateManager != null)
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onAppUpdateState);

        // Same banner rule as in onCreate, but here any failing condition sends close_banner.
        if (!appPrefs.isBaseFeatureEnabled() && appPrefs.getSavedAdLastTime() > System.currentTimeMillis() && !appPrefs.isLimitOfferBannerShown()) {
            sendMessage("show_banner");
        } else
            sendMessage("close_banner");
    }

    /**
     * The first-meme hint hides on the first user interaction; later calls find it GONE and do
     * nothing.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (firstMemeLayout != null && firstMemeLayout.getVisibility() == View.VISIBLE) {
            firstMemeLayout.setVisibility(View.GONE);
        }
    }

    private void onAppUpdateState(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == 11) {
            showUpdateSnackbar();
        }
    }

    /**
     * The purchase is saved before verification because verifyStoredPurchase reads it from prefs.
     * With several purchases in one delivery, each call stores and then verifies the purchase it
     * was given.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(logTag, "handlePurchase: ");
        Log.d(logTag, "handlePurchase: from prefs");
        appPrefs.setPurchase(purchase);


        verifyStoredPurchase();
    }


    /**
     * Checks only the first SKU of the stored purchase: no_ads_300 goes to subscribeNoAds,
     * premium_year to subscribePremiumYear, and any other SKU stays stored untouched. On server
     * success the account is replaced, the purchase is acknowledged and cleared, progress hides
     * and RESULT_OK is set. On error the purchase stays stored, so onBillingDataReady can verify
     * it again.
     */
    private void verifyStoredPurchase() {
        Log.d(logTag, "verifyPurchase: from prefs");
        if (appPrefs.getPurchase() == null) {
            return;
        }
        if (appPrefs.getPurchase().getSkus().size() > 0 && ((String) appPrefs.getPurchase().getSkus().get(0)).equals("no_ads_300")) {
            Log.d(logTag, "verifyPurchase: no ads from prefs");
            if ((getRequestManager() != null)) {
                getRequestManager().subscribeNoAds(appPrefs.getAccount().getToken(), appPrefs.getPurchase().getPurchaseToken(), new LogListener(WrappedResponse.class) {
                    @Override
                    public void response(Object response) {
                        response((WrappedResponse) response);
                    }

                    public void response(WrappedResponse response) {
                        Log.d(logTag, "verifyPurchase: no ads from prefs response ");
                        appPrefs.setAccount(response.getAccount());
                        // Checked again because onConsumeEvent or another reply can clear the
                        // stored purchase between request and response.
                        if (appPrefs.getPurchase() != null)
                            billingLifecycle.acknowledgePurchase(appPrefs.getPurchase().getPurchaseToken());
                        appPrefs.clearPurchase();
                        hideProgress();
                        setResult(RESULT_OK);
                    }


                    @Override
                    public void error(VolleyError error, String errorString) {
                        toast(getString(R.string.please_check_your_internet));
                        hideProgress();


                    }
                });
            }

        } else if (appPrefs.getPurchase().getSkus().size() > 0 && ((String) appPrefs.getPurchase().getSkus().get(0)).equals("premium_year")) {
            Log.d(logTag, "verifyPurchase: no ads year from prefs");
            if ((getRequestManager() != null)) {
                getRequestManager().subscribePremiumYear(appPrefs.getAccount().getToken(), appPrefs.getPurchase().getPurchaseToken(), new LogListener(WrappedResponse.class) {
                    @Override
                    public void response(Object response) {
                        response((WrappedResponse) response);
                    }

                    public void response(WrappedResponse response) {
                        Log.d(logTag, "verifyPurchase: no ads year from prefs response ");
                        appPrefs.setAccount(response.getAccount());
                        if (appPrefs.getPurchase() != null)
                            billingLifecycle.acknowledgePurchase(appPrefs.getPurchase().getPurchaseToken());
                        appPrefs.clearPurchase();
                        hideProgress();
                        setResult(RESULT_OK);


                    }

                    @Override
                    public void error(VolleyError error, String errorString) {
                        toast(getString(R.string.please_check_your_internet));
                        hideProgress();


                    }
                });
            }
        }
    }

    /**
     * Sends a history record's purchase token through subscribeNoAds and stores the returned
     * account on success.
     */
    private void verifyHistoryRecord(PurchaseHistoryRecord record) {
        Log.d(logTag, "verifyPurchase: ");
        getRequestManager().subscribeNoAds(appPrefs.getAccount().getToken(), record.getPurchaseToken(), new LogListener(WrappedResponse.class) {
            @Override
            public void response(Object response) {
                response((WrappedResponse) response);
            }

            public void response(WrappedResponse response) {
                appPrefs.setAccount(response.getAccount());


            }

            @Override
            public void error(VolleyError error, String errorString) {

            }
        });
    }

    /**
     * Any consume event, whatever its result, clears the stored purchase and hides progress.
     */
    private void onConsumeEvent(Object result) {
        Log.d(logTag, "onChanged: consumeEvent");
        appPrefs.clearPurchase();
        hideProgress();
    }

    /**
     * History is queried only for an expired type-0 subscription; current purchases are queried on
     * every connection event, whatever value it carries.
     */
    private void onBillingReady(Object connected) {
        Log.d(logTag, "onChanged: billingReadyEvent");

        if (isSubscriptionExpired()) {
            billingLifecycle.queryPurchasesHistory();
        }
        queryPurchases();
    }

    private void queryPurchases() {
        billingLifecycle.queryPurchasesDetails();
    }

    /**
     * Treats the map as SKU-keyed details and passes its values on; the count is logged for
     * tracing.
     */
    private void onSkuDetailsLoaded(HashMap map) {
        Log.d(logTag, "onChanged: skusWithSkuDetails");
        final HashMap<String, SkuDetails> skusWithSkuDetails = map;
        Log.i(logTag, "onSkuDetailsResponse: count " + skusWithSkuDetails.size());
        processSkuDetails(new ArrayList<>(skusWithSkuDetails.values()));
    }

    /**
     * Appends the list, then scans the whole accumulated list for a SUBS type. Once any
     * subscription SKU has arrived, every later delivery calls onBillingDataReady again. Example:
     * an in-app map first (no SUBS) → nothing; the subs map next → ready.
     */
    public void processSkuDetails(List list) {
        if (skuDetailsList != null) {
            skuDetailsList.addAll(list);
            boolean hasSubs = false;
            for (SkuDetails sdetail : (List<SkuDetails>) skuDetailsList) {
                if (sdetail.getType().equals(BillingClient.SkuType.SUBS)) {
                    hasSubs = true;
                }
            }
            Log.d(logTag, "products: subs" + hasSubs);
            if (hasSubs) {
                onBillingDataReady();
            }
        }
    }

    /**
     * Hides progress and verifies a purchase still left in prefs, such as one whose earlier server
     * call failed.
     */
    private void onBillingDataReady() {
        Log.d(logTag, "updateData: ");
        AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "BILLING SHOW SUCCESS");
        hideProgress();

        Log.d(logTag, "updateData: ready");
        if (appPrefs.getPurchase() != null) {
            verifyStoredPurchase();
        }
    }

    /**
     * Runs on the yes answer to confirmLogout, and ends with logout, which restarts the activity.
     */
    private void onLogoutConfirmed(final Boolean response) {
        // markFirstOpenDone runs after resetAll so the next launch does not take the first-open path.
        appPrefs.resetAll();
        appPrefs.markFirstOpenDone();
        AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "logout");
        logout();
        updateProfileTabVisibility();
    }

    private static void onLogoutDismissed(Boolean s) {
    }

    /**
     * Chooses one of three paths from stored state. With no token, it reuses the saved guest
     * account or creates a new one on the server. With a Firebase uid, it registers the push
     * token, loads favorites and refreshes the account. Otherwise it uploads any locally stored
     * packs as favorites.
     */
    private void loadAccount() {

        try {
            // Completes a pending Firebase sign-in if there is one; the catch covers a null
            // pending result so startup continues.
            FirebaseAuth.getInstance().getPendingAuthResult().addOnCompleteListener(NewNavigationActivity.this, task -> onSignInComplete(task));
        } catch (NullPointerException ignore) {
            ignore.printStackTrace();
        }


        if (appPrefs.getAccount().getToken() == null) {
            if (appPrefs.getGuestAccount().getToken() != null) {
                appPrefs.setAccount(appPrefs.getGuestAccount());
                registerPushToken();
                loadFavorites();
            } else
                getRequestManager().createAccount(new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        final AccountResponse accountResponse = new Gson().fromJson(response, AccountResponse.class);

                        appPrefs.setAccount(accountResponse);

                        registerPushToken();
                        loadFavorites();
                        sendMessage("account_created", null);
                        sendMessage("reload", null);
                        loadAvailableRewards();
                    }

                }, LocaleUtils.getLanguage2(), LocaleUtils.getCountry2(), new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        hideProgress();
                    }

                });
        } else if (appPrefs.getAccount().getFirebase_uid() != null) {
            registerPushToken();
            loadFavorites();
            getRequestManager().getAccount(appPrefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    // The account sits under an account key in the JSON body, so only that element
                    // is mapped to AccountResponse.
                    final JsonObject jObj = new JsonParser().parse(response).getAsJsonObject();
                    final JsonElement mElem = jObj.get("account");

                    final AccountResponse wrappedResponse = new Gson().fromJson(mElem, AccountResponse.class);
                    appPrefs.setAccount(wrappedResponse);
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError e) {
                }
            });
        } else {
            loadFavorites();
            registerPushToken();
            // Packs stored under local_packs_v2 are uploaded as favorites by id. On success the
            // server's pack list becomes the favorites and the local key is removed, so the upload
            // happens once; on failure the key stays and the next loadAccount tries again.
            if (appPrefs.getObject("local_packs_v2", PacksResponse.class) != null) {
                showProgress();

                List<Integer> ids = new ArrayList<>();
                for (Pack pack : ((PacksResponse) appPrefs.getObject("local_packs_v2", PacksResponse.class)).getPacks()) {
                    ids.add(pack.getId());
                }

                getRequestManager().addFavorites(appPrefs.getAccount().getToken(), new Ids(ids), new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        final PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                        appPrefs.setFavorites(packsResponse);
                        appPrefs.getPreferences().edit().remove("local_packs_v2").apply();
                        hideProgress();
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError e) {
                        hideProgress();
                    }
                });
            }
        }
    }

    private void onSignInComplete(Task task) {
    }

    /**
     * The profile page logs out only after Google sign-out has finished.
     */
    private void onGoogleSignOutComplete(Task task) {
        navigationAdapter.logoutProfile();
    }

    public void onConfigUpdated() {

    }

    /**
     * Toggles only the copy-link drawer item: visible for a signed-in account, gone otherwise,
     * including when the account is null.
     */
    private void updateProfileTabVisibility() {
        if (appPrefs.getAccount() != null && appPrefs.getAccount().isSignedIn()) {
            copyLinkView.setVisibility(View.VISIBLE);
        } else copyLinkView.setVisibility(View.GONE);
    }

    /**
     * Ads hide when the base feature is enabled and show otherwise, even if no ad has loaded yet.
     */
    private void updateAdVisibility() {
        if (appPrefs.isBaseFeatureEnabled()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshProfile() {
        if (navigationAdapter != null) {
            navigationAdapter.replaceProfile();
        }
    }

    /**
     * Replaces the profile page through the adapter, then refreshUi updates ad visibility and
     * sends update_ui to the pages.
     */
    private void refreshAfterLogin() {
        if (appPrefs.getAccount() != null && appPrefs.getAccount().getFirebase_uid() != null) {
            updateAdVisibility();
        }
        refreshProfile();
        refreshUi();
    }

    public void refreshUi() {
        updateAdVisibility();
        sendMessage("update_ui", null);
    }

    /**
     * The same follow-up steps as a newly created account in loadAccount, used after the
     * first-open editor returns under 34234.
     */
    private void refreshAllAccountData() {
        registerPushToken();
        sendMessage("account_created", null);
        sendMessage("reload", null);
        loadAvailableRewards();
        loadFavorites();
    }

    public void onAccountUpdated() {

    }

    private void refreshRewardState() {
    }

    /**
     * Fetches the current messaging token and updates the server only when it differs from the
     * stored one, for example when the stored token is null or old. The server reply becomes the
     * account, and it is also saved as the guest account if the guest account has no token yet.
     */
    private void registerPushToken() {
        if (appPrefs.getAccount().getToken() != null) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String token) {
                    if (appPrefs.getAccount().getAndroid_push_token() == null || !appPrefs.getAccount().getAndroid_push_token().equals(token)) {
                        final AccountResponse accountResponse = new AccountResponse();
                        accountResponse.setAndroid_push_token(token);

                        getRequestManager().updateAccount(appPrefs.getAccount().getToken(), accountResponse, new LogListener(AccountResponse.class) {
                            @Override
                            public void response(Object response) {
                                response((AccountResponse) response);
                            }

                            public void response(AccountResponse response) {
                                appPrefs.setAccount(response);
                                if (appPrefs.getGuestAccount().getToken() == null)
                                    appPrefs.saveGuestAccount(response);

                            }

                            @Override
                            public void error(VolleyError error, final String errorString) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fetched only while prefs hold no favorites. A parse exception is caught and leaves favorites
     * unset, so the next call tries again.
     */
    public void loadFavorites() {
        if (appPrefs.getFavorites() == null) {
            if (appPrefs.getAccount().getToken() != null)
                getRequestManager().getFavorites(appPrefs.getAccount().getToken(), new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        PacksResponse packsResponse = null;
                        try {
                            packsResponse = new Gson().fromJson(response, PacksResponse.class);
                            appPrefs.setFavorites(packsResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError e) {
                        e.printStackTrace();
                    }
                });
        }
    }

    /**
     * With a Google account, Firebase and Google sign-out run, and the profile page logs out once
     * the Google sign-out completes; otherwise the profile page logs out at once. restart runs
     * right away in both cases, without waiting for sign-out.
     */
    public void logout() {

        if (navigationAdapter != null) {
            if (GoogleSignIn.getLastSignedInAccount(NewNavigationActivity.this) != null) {
                if (mAuth != null)
                    mAuth.signOut();
                mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> onGoogleSignOutComplete(task));
            } else
                navigationAdapter.logoutProfile();
            rewardButton.setVisibility(View.GONE);
        }

        restart();
    }

    /**
     * Index 3 controls the notifications badge and index 2 the market badge; other values do
     * nothing. Visibility is set only when it actually changes.
     */
    public void setBadgeVisible(int tab, boolean visible) {
        if (tab == 3) {
            if (notificationsBadge != null) {
                if (visible) {
                    if (notificationsBadge.getVisibility() != View.VISIBLE)
                        notificationsBadge.setVisibility(View.VISIBLE);
                } else {
                    if (notificationsBadge.getVisibility() != View.GONE)
                        notificationsBadge.setVisibility(View.GONE);
                }
            }
        } else if (tab == 2) {
            if (marketBadge != null) {
                if (visible) {
                    if (marketBadge.getVisibility() != View.VISIBLE)
                        marketBadge.setVisibility(View.VISIBLE);
                } else {
                    if (marketBadge.getVisibility() != View.GONE)
                        marketBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns -1 when the pager is not bound yet.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return -1;
    }

    private void sendRatingFeedback(final String s) {
        AnalyticsLogger.logEventWithParams(NewNavigationActivity.this, "rating_dialog_submit", "text", s);
    }

    /**
     * Resets all icons, then highlights one and times the analytics. When the previous event
     * differs from this tab's event, it logs the previous event with the seconds spent and makes
     * this tab the previous event. Otherwise it logs a plain navigation event. Example:
     * navigate_profile stored at 100000 ms and now 160000 ms → navigate_profile with time_sec 60.
     */
    private void selectTab(int i) {
        resetTabIcons();
        switch (i) {
            case 0:
                wallImage.setImageResource(R.drawable.navigation_tab_home_active);
                if (appPrefs.getPreviousEvent().equals("navigate_memes_wall") || appPrefs.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_memes_wall");
                } else {
                    AnalyticsLogger.logEventWithParams(this, appPrefs.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000 - appPrefs.getPreviousEventTime() / 1000));
                    appPrefs.setPreviousEvent("navigate_memes_wall");
                    appPrefs.setPreviousEventTime(System.currentTimeMillis());
                }
                break;
            case 1:
                // Page 1 counts as the notifications tab only for a signed-in account; otherwise
                // the profile icon is highlighted and timed as navigate_profile.
                if (appPrefs.getAccount() != null && appPrefs.getAccount().isSignedIn()) {
                    notificationsImage.setImageResource(R.drawable.navigation_tab_notification_active);

                    if (appPrefs.getPreviousEvent().equals("navigate_notifications") || appPrefs.getPreviousEvent().isEmpty()) {
                        AnalyticsLogger.logSimpleEvent(this, "navigate_notifications");
                    } else {
                        AnalyticsLogger.logEventWithParams(this, appPrefs.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000 - appPrefs.getPreviousEventTime() / 1000));
                        appPrefs.setPreviousEvent("navigate_notifications");
                        appPrefs.setPreviousEventTime(System.currentTimeMillis());
                    }
                    sendMessage("update_notification_badge");
                } else {
                    profileImage.setImageResource(R.drawable.navigation_tab_profile_active);
                    if (appPrefs.getPreviousEvent().equals("navigate_profile") || appPrefs.getPreviousEvent().isEmpty()) {
                        AnalyticsLogger.logSimpleEvent(this, "navigate_profile");
                    } else {
                        AnalyticsLogger.logEventWithParams(this, appPrefs.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000 - appPrefs.getPreviousEventTime() / 1000));
                        appPrefs.setPreviousEvent("navigate_profile");
                        appPrefs.setPreviousEventTime(System.currentTimeMillis());
                    }
                }
                break;
            case 2:
                marketImage.setImageResource(R.drawable.navigation_tab_message_active);
                if (appPrefs.getPreviousEvent().equals("navigate_message") || appPrefs.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_message");
                } else {
                    AnalyticsLogger.logEventWithParams(this, appPrefs.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000 - appPrefs.getPreviousEventTime() / 1000));
                    appPrefs.setPreviousEvent("navigate_message");
                    appPrefs.setPreviousEventTime(System.currentTimeMillis());
                }
                sendMessage("update_message_badge");
                break;
            case 3:
                profileImage.setImageResource(R.drawable.navigation_tab_profile_active);
                if (appPrefs.getPreviousEvent().equals("navigate_profile") || appPrefs.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_profile");
                } else {
                    AnalyticsLogger.logEventWithParams(this, appPrefs.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000 - appPrefs.getPreviousEventTime() / 1000));
                    appPrefs.setPreviousEvent("navigate_profile");
                    appPrefs.setPreviousEventTime(System.currentTimeMillis());
                }
                break;
        }
    }

    private void resetTabIcons() {
        wallImage.setImageResource(R.drawable.navigation_tab_home);
        profileImage.setImageResource(R.drawable.navigation_tab_profile);
        marketImage.setImageResource(R.drawable.navigation_tab_message);
        notificationsImage.setImageResource(R.drawable.navigation_tab_notification);
    }


    /**
     * Lets other code leave through the default back behaviour, skipping the wall-first logic in
     * onBackPressed.
     */
    public void navigateBackDefault() {
        NewNavigationActivity.super.onBackPressed();
    }

    /**
     * A successful result for 3423 is forwarded to PostActivity by onActivityResult.
     */
    public void openDrawEditor() {
        startActivityForResult(new Intent(this, DrawActivity.class), 3423);
    }

    /**
     * Shares a plain-text invitation through the system chooser, logs share_app and closes the
     * drawer.
     */
    private void shareApp() {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.share_app_text);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "share_app");
        startActivity(Intent.createChooser(sharingIntent, "Share App"));
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    private void openDeveloperPage(final View v) {
        openUrl("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
    }

    /**
     * Tries the YouTube app first by package name; when it is missing, startActivity throws
     * ActivityNotFoundException and the same address opens through openUrl.
     */
    private void openYoutubeChannel(final View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl("https://www.youtube.com/channel/YOUR_CHANNEL_ID");
        }
    }

    private void confirmLogout() {
        Dialogs.showYesDialog(this, getResources().getString(R.string.Are_you_sure_logout), this::onLogoutConfirmed, NewNavigationActivity::onLogoutDismissed);
    }

    private void openProfileByNickname(final TextView nicknameView, final View v) {
        getRequestManager().getAccountNickname(nicknameView.getText().toString(), appPrefs.getAccount().getToken(), new AccountProfileListener(this, AccountResponse.class));
    }

    /**
     * Shows a long toast when no installed app can open the URL.
     */
    private void openUrl(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

    private void openSettings(final View v) {
        startActivityForResult(new Intent(NewNavigationActivity.this, SettingsActivity.class), 2170);
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * The storage permissions depend on the platform level: READ alone when sdk29AndUp is true,
     * READ and WRITE otherwise. The saved-memes screen opens only when requestPermissions returns
     * true, and its result 3500 is handled like a new post.
     */
    private void openSavedMemes(final View v) {
        if (sdk29AndUp()) {
            if (PermissionUtils.requestPermissions(2343, this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startActivityForResult(new Intent(NewNavigationActivity.this, SavedMemeActivity.class), 3500);
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        } else if (PermissionUtils.requestPermissions(2343, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startActivityForResult(new Intent(NewNavigationActivity.this, SavedMemeActivity.class), 3500);
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /**
     * Copies the public profile link built from the stored nickname, then confirms with a toast
     * and closes the drawer.
     */
    private void copyProfileLink(final View v) {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), "https://app.example/u/" + appPrefs.getAccount().getNickname());
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(this, getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
        drawerLayout.closeDrawer(GravityCompat.END);

    }

}
