/*
 * Shows the coin shop: a two-column grid of Play Billing coin packs and subscriptions,
 * memecoin-paid server subscriptions and a rewarded-ad tile, with the user's balance. Loading runs
 * from the shared billing client's connected event to SKU details, then into products, then to the
 * server subscription list, and only that server answer lets updateData build the adapter. Each
 * Play purchase is saved in prefs first; verifyPurchase then reports it to the server according to
 * its SKU and acknowledges or consumes it, so an unfinished purchase is retried the next time the
 * grid is built. Rewarded ads ask the server to credit a reward and refresh the reward tile
 * through a LiveData. Account data, cash and the pending purchase all live in AppPreferences, and
 * each server answer updates it before the views refresh.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PremiumsActivity;
import com.solvonex.memasik.adapter.MarketAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.api.response.ReplenishResponse;
import com.solvonex.memasik.api.response.Subscription;
import com.solvonex.memasik.api.response.SubscriptionData;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.Product;
import com.solvonex.memasik.util.BillingClientLifecycle;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.RewardedAdHelper;
import storage.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on inherited helpers for server requests, toasts, progress views and app-wide messages,
 * which it uses throughout.
 */
public class ShopFragment extends ImagePickerFragment {

    public static final String REWARDED = "rewarded";
    /**
     * Request code for PremiumsActivity; onActivityResult reloads purchases only when this code
     * comes back with an OK result.
     */
    public static final int REQUEST_PREMIUM = 2770;
    private final String TAG = "BillingLifecycleShop";
    private TextView signIn;
    private TextView balance;
    private RecyclerView recyclerView;
    private boolean pause;
    private boolean isConsuming;
    /**
     * Coins the caller says are missing, read from the "need" argument; the banner shows for any
     * value other than -1 or 0, and updateBalance fills in its text.
     */
    private int needCoins;
    private BillingClientLifecycle billingClientLifecycle;
    private AppPreferences prefs;
    private RewardedAdHelper rewardedAds;
    private String placementId = "memasik_android_memecoins";
    private String adMobId = "ca-app-pub-0000000000000000/0000000000";
    private MarketAdapter adapter;
    /**
     * SKU details from both the in-app and the subscription queries; products appends to it and
     * getAmount searches it.
     */
    private List<SkuDetails> skus = new ArrayList<>();
    /**
     * Server-sold subscription offers from getAvailableSubs, replaced as a whole on each answer.
     */
    private List<SubscriptionData> subs = new ArrayList<>();
    private boolean isRewardAvailable = true;
    CountDownTimer countDownTimer;
    private SwipeRefreshLayout refresh;
    /**
     * Carries reward answers to the grid's reward tile; updateData re-registers its single
     * observer each time the adapter is rebuilt.
     */
    private MutableLiveData<AvailableReward> rewardData;
    /**
     * Latest available-reward answer; getReward reads its amount for the toast, and updateData
     * passes it to each new adapter.
     */
    private AvailableReward reward;
    private AvailableReward availableReward;

    private boolean firstStart = true;
    private boolean isAlreadyStart = false;
    private boolean timeToUpdate = false;
    /**
     * Limits the automatic ad shown for the show_reward argument to one showing per fragment
     * instance.
     */
    private boolean firstShow = true;
    private boolean registered;
    /**
     * Set from the start_premium argument and cleared after the first subscription SKU batch, so
     * the premium purchase sheet opens at most once.
     */
    private boolean showPremiumBilling;
    private TextView needToBuy;

    public static final String SHOP_ACTIVITY_CLOSED = "shop_activity_closed";
    public static final String SHOP_ACTIVITY_OPENED = "shop_activity_opened";
    public static final String SUBSCRIBE = "subscribe";
    private int requests;
    /**
     * subRequest gates updateData: getAvailablePurchases and getAvailableSubs reset it to 0, and
     * only a server subscriptions answer raises it, so the grid is built only after that answer.
     */
    private int subRequest;

    /**
     * This looks up the SKU in skus and returns the leading digits of its title, the coin count
     * the shop's tile shows. It returns "0" when the SKU is not in the list or skus is null.
     */
    private String getAmount(String sku) {
        if (skus != null) {
            for (SkuDetails skuDetails : skus) {
                if (skuDetails.getSku().equals(sku)) {
                    // getPrice takes the first run of digits anywhere in the title, not only at
                    // its start: a title "Pack of 250 coins" gives "250".
                    return getPrice(skuDetails.getTitle());
                }
            }
        }
        return "0";
    }


    /**
     * Finds the last subscription of type 0 on the stored account and returns true only when its
     * expiry time in milliseconds is before now; with no account, no list or no such entry it
     * returns false. Example: expiry 1000 with the clock at 2000 gives true. The connected
     * observer uses a true result to query purchase history and re-verify the subscription.
     */
    private boolean verifySubscription() {
        Log.d(TAG, "verifySubscription: ");
        if (prefs.getAccount() != null) {
            List<Subscription> subscriptions = prefs.getAccount().getSubsciptions();
            if (subscriptions != null) {
                Subscription noAdsSubs = null;
                for (Subscription subscription : subscriptions) {
                    // A later type-0 entry replaces an earlier one, so the last one in list order
                    // is the one checked.
                    if (subscription.getType() == 0) {
                        noAdsSubs = subscription;
                    }
                }
                if (noAdsSubs != null) {

                    if (noAdsSubs.getExpirity_time_ms() < System.currentTimeMillis()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    public ShopFragment() {
        super();
    }

    /**
     * Returns the host only when it is a NewNavigationActivity, and null when detached or hosted
     * elsewhere, so callers null-check before calling refreshUi.
     */
    public NewNavigationActivity getNavActivity() {
        if (getActivity() != null) {
            if (getActivity() instanceof NewNavigationActivity) {
                return (NewNavigationActivity) getActivity();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PREMIUM) {
                getAvailablePurchases();
            }
        }
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        // Both arguments are read without a null check, so the fragment needs an arguments bundle;
        // a missing "need" key reads as 0, which keeps the banner hidden.
        this.showPremiumBilling = getArguments().getBoolean("start_premium");
        this.needCoins = getArguments().getInt("need");
        View v = inflater.inflate(R.layout.fragment_shop, null);

        recyclerView = v.findViewById(R.id.coin_market_recycler_view);
        balance = v.findViewById(R.id.coin_market_balance);


        //Grid Layout
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        initRewardAd();

        // Must exist before getAvailableRewards is called below, because its answer may be pushed
        // into it.
        rewardData = new MutableLiveData<>();

        // Example: need 30 shows the banner, while -1 or 0 keep it hidden.
        if (this.needCoins != -1 && needCoins != 0) {
            v.findViewById(R.id.ll_you_need_coins).setVisibility(View.VISIBLE);
        }
        // needToBuy is looked up before updateBalance runs, because the delayed update writes into
        // it.
        this.needToBuy = v.findViewById(R.id.tv_need_at_least);

        recyclerView.setLayoutManager(gridLayoutManager);


        signIn = v.findViewById(R.id.please_sign_in);
        refresh = v.findViewById(R.id.shop_refresh);

        // prefs is created here, before getAvailableRewards, getSpannableLoginString and
        // updateBalance, which all read it.
        prefs = new AppPreferences(getActivity());
        getAvailableRewards();


        SpannableString spannableString = new SpannableString(getResources().getString(R.string.If_you_want_to));
        // Underlines and colors the last N characters, where N is the length of the sign-in word
        // for the current language, so the resource text has to end with that word. Example: a
        // 40-character text with a 17-character word gets both spans over characters 23 to 40.
        spannableString.setSpan(new UnderlineSpan(), spannableString.length() - getSpannableLoginString().length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bright_yellow)), spannableString.length() - getSpannableLoginString().length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signIn.setText(spannableString);

        updateBalance();

        setupProgress((RelativeLayout) v.findViewById(R.id.coin_market_progress_layout));

        // Adds LoginFragment to the host's single_fragment_content_frame with a flag asking for a
        // back button; it is added rather than replaced, so the shop stays beneath it.
        signIn.setOnClickListener(view -> {
            if (getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("with_back_button", 1);
                Fragment fragment = new LoginFragment();
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.single_fragment_content_frame, fragment).commit();
            }

        });
        // A Firebase uid on the stored account means the user is signed in, so the prompt is
        // hidden; updateShopUI toggles it again later.
        if (prefs.getAccount().getFirebase_uid() != null) {
            signIn.setVisibility(View.GONE);
        }

        setupProgress(((RelativeLayout) v));

        showProgress();

        verifySubscription();


        v.findViewById(R.id.coin_market_back).setOnClickListener(view -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().onBackPressed();
            }
        });

        // The billing client is shared through the Application and is registered as an observer of
        // this fragment's lifecycle so it receives its lifecycle events.
        if (getActivity() != null) {
            billingClientLifecycle = ((MemasikApplication) getActivity().getApplication()).billingClientLifecycle;
            getLifecycle().addObserver(billingClientLifecycle);
        }

        //////////////////////refresh
        refresh.setOnRefreshListener(this::getAvailablePurchases);

        // Each time billing reports ready, an expired no-ads subscription first triggers a
        // purchase history query, whose records go to verifyPurchase(PurchaseHistoryRecord); SKU
        // details are then always requested, which starts the chain through getSkus and products.
        billingClientLifecycle.connected.observe(this, (param) -> {
            Log.d(TAG, "onChanged: billingReadyEvent");
            if (verifySubscription()) {
                billingClientLifecycle.queryPurchasesHistory();
            }
            getAvailablePurchases();
        });

        // In-app and subscription SKU details arrive on separate LiveData, but both pass through
        // getSkus, so skus collects both sets.
        billingClientLifecycle.inAppSkuDetails.observe(this, this::getSkus);
        billingClientLifecycle.subsSkuDetails.observe(this, skusWithSkuDetails -> {
            getSkus(skusWithSkuDetails);
            // With start_premium set, the first subscription SKU in map order opens the purchase
            // sheet; a response code of 0 is the billing library's OK, and the progress view then
            // stays until a purchase or status event hides it.
            if (this.showPremiumBilling) {
                List<SkuDetails> skuDetailsList = new ArrayList<>(skusWithSkuDetails.values());
                if (skuDetailsList.size() > 0) {
                    int responseCode = billingClientLifecycle.launchBillingFlow(getActivity(),
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build());
                    if (responseCode == 0) {
                        showProgress(1);
                    }
                }
                // Cleared whether or not the sheet opened, so later subscription updates do not
                // open it again.
                this.showPremiumBilling = false;
            }
        });
        // Each new purchase goes to handlePurchase, which stores it in prefs before verifying it
        // with the server; a null value only hides the progress view.
        billingClientLifecycle.purchases.observe(this, (purchases) -> {
            Log.d(TAG, "onChanged: purchaseUpdateEvent");
            hideProgress();
            if (purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    handlePurchase(purchase);

                }
            }

        });
        billingClientLifecycle.purchaseHistory.observe(this, purchasesHistory -> {
            Log.d(TAG, "onChanged: purchasesEvent");
            if (purchasesHistory != null) {
                for (PurchaseHistoryRecord purchaseHistoryRecord : (List<PurchaseHistoryRecord>) purchasesHistory) {
                    verifyPurchase(purchaseHistoryRecord);

                }
            }
        });
        // Consumption ends a coin purchase: the stored purchase is cleared so the shop accepts the
        // next one.
        billingClientLifecycle.consumed.observe(this, (param) -> {
            Log.d(TAG, "onChanged: consumeEvent");
            prefs.clearPurchase();
            hideProgress();
        });
        // Only an explicit false hides the progress view; null or true leave it as it is.
        billingClientLifecycle.purchaseStatus.observe(this, aBoolean -> {
            Log.d(TAG, "onChanged: errorEvent");
            if (aBoolean != null && !(Boolean) aBoolean) {
                hideProgress();
            }
        });


        AnalyticsLogger.logFragmentEvent(this, "shop_view");

        return v;
    }

    /**
     * Returns the first run of decimal digits in the text, or "0" when there is none. Example:
     * "1,000 coins" gives "1", because the comma ends the run.
     */
    private String getPrice(String price) {
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(price);
        if (m.find()) {
            return m.group(0);
        } else {
            return "0";
        }
    }

    //Reward;
    private void initRewardAd() {
        // Requires a BaseMediaActivity host, since requireActivity() is cast to it.
        rewardedAds = new RewardedAdHelper((BaseMediaActivity) requireActivity(), adMobId, placementId);
        rewardedAds.setRewardListener(new RewardedAdHelper.RewardListener() {
            @Override
            public void onRewardVideoReady() {
                // Shows an ad automatically only when the caller passed show_reward, and only the
                // first time an ad is ready.
                if (getArguments().getBoolean("show_reward", false) && isRewardAvailable && firstShow) {
                    rewardedAds.showRewardAd(false);
                    firstShow = false;
                }

            }

            @Override
            public void onRewardCloseAdMob() {
            }

            @Override
            public void onRewarded() {
                // The user earned the reward, so the server is asked to credit it.
                getReward();
            }

            @Override
            public void onRewardVideoFailedLoad() {
            }
        });
    }


    /**
     * Asks the server to credit a watched ad, stores the returned account and then reloads the
     * available rewards so the tile reflects the new offer.
     */
    private void getReward() {
        if (getRequestManager() != null) {
            getRequestManager().getReward(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void response(AccountResponse response) {

                    // The account is saved before the reward check, so the balance update below
                    // reads the new cash.
                    prefs.setAccount(response);
                    if (reward != null) {
                        // The amount shown comes from the last rewards answer, read before
                        // getAvailableRewards replaces it.
                        toast(getString(R.string.You_received) + " " + reward.getAmount() + " " + getString(R.string.Memecoins_str));
                        updateBalance();
                        updateGuestAccount();
                        if (adapter != null) adapter.rewarded();
                        // The next rewards answer reaches the tile, open or built later.
                        firstStart = true;
                    }
                    getAvailableRewards();
                }

                @Override
                public void error(VolleyError error, String errortype) {
                    toast(getString(R.string.Error_str));
                }
            });
        }
    }

    @Override
    protected void onMessage(String message, Object data) {
        Log.d(TAG, "onMessage: ");
        switch (message) {
            case "account_created":
                Log.d(TAG, "onMessage: created");
                getAvailablePurchases();
                break;
            case "shop_activity_opened":
                Log.d(TAG, "onMessage: opened");
                this.pause = true;
                break;
            case "shop_activity_closed":
                Log.d(TAG, "onMessage: closed");
                this.pause = false;
                break;
            case "update_ui":
                Log.d(TAG, "onMessage: update UI");
                updateShopUI();
                break;
            case "subscribe":
                Log.d(TAG, "onMessage: subs");
                if (this.adapter != null) {
                    // The no-ads SKU comes from the adapter, so this does nothing until updateData
                    // has built one.
                    SkuDetails sku = adapter.getNoAds();
                    if (sku != null) {
                        int responseCode = billingClientLifecycle.launchBillingFlow(getActivity(),
                                BillingFlowParams.newBuilder()
                                        .setSkuDetails(sku)
                                        .build());
                        if (responseCode == 0) {
                            showProgress(1);
                        } else {
                            toast(getString(R.string.Problem_uccurred));
                        }
                    }
                }
                // Purchases are reloaded after the attempt, even when no sheet was opened.
                Log.d(TAG, "onMessage: created");
                getAvailablePurchases();
                break;
        }
    }

    /**
     * Loads the reward offer for the stored token into reward; errors are only printed, so the
     * tile keeps its last offer.
     */
    private void getAvailableRewards() {
        if (getRequestManager() != null) {
            getRequestManager().availableRewards(prefs.getAccount().getToken(), new LogListener<AvailableReward>(AvailableReward.class) {
                @Override
                public void response(AvailableReward response) {
                    reward = response;
                    // The reward is handed to rewardData only on the first response, and on the
                    // next one after a reward. Other responses only replace the reward field,
                    // which the adapter receives when it is rebuilt.
                    if (firstStart) {
                        firstStart = false;
                        rewardData.setValue(reward);
                    }

                }

                @Override
                public void error(VolleyError error, String errortype) {
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Starts a full reload: both counters return to 0, so the grid is not rebuilt before a new
     * subscriptions answer arrives, and then the billing client is asked for details, which come
     * back through the observers set in onCreateView.
     */
    private void getAvailablePurchases() {
        requests = 0;
        subRequest = 0;

        billingClientLifecycle.queryPurchasesDetails();
    }

    /**
     * Fetches the server's subscription offers; an answer raises subRequest and calls updateData,
     * which then builds the grid. A null answer, an error or a missing token only stops the
     * refresh spinner.
     */
    private void getAvailableSubs() {
        subRequest = 0;
        Log.d(TAG, "getAvailableSubs: ");
        if (getRequestManager() != null && prefs.getAccount().getToken() != null) {
            getRequestManager().subscriptions(prefs.getAccount().getToken(), new LogListener<SubscriptionData[]>(SubscriptionData[].class) {
                @Override
                public void error(VolleyError error, String errortype) {
                    if (getActivity() != null) {
                        // The spinner is only touched while the fragment is attached, since the
                        // answer may arrive after it has left.
                        refresh.setRefreshing(false);

                    }
                }

                @Override
                public void response(SubscriptionData[] response) {
                    if (response != null) {
                        Log.d(TAG, "getAvailableSubs: inside");
                        subs = Arrays.asList(response);
                        subRequest++;
                        requests++;
                        updateData();
                    } else {
                        // A null body is handled the same way as a failed request.
                        this.error(null, "");
                    }
                }
            });
        } else {
            refresh.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        updateGuestAccount();
    }

    /**
     * Appends new SKU details to skus and asks the server for subscriptions only once the list
     * holds at least one in-app and one subscription SKU, so both billing answers must have
     * arrived. Example: an in-app batch alone gives inapps true and subs false, so no request is
     * sent. updateData runs either way but builds nothing while subRequest is 0.
     */
    public void products(List<SkuDetails> products) {
        if (skus != null) {
            // Entries are appended to the existing list, not replaced.
            skus.addAll(products);
            boolean subs = false;
            boolean inapps = false;

            for (SkuDetails skuDetails : skus) {
                if (skuDetails.getType().equals("inapp")) {
                    inapps = true;
                } else if (skuDetails.getType().equals("subs")) {
                    subs = true;
                }
            }
            Log.d(TAG, "products: subs" + subs);
            Log.d(TAG, "products: inapp" + inapps);
            if (subs && inapps) {
                getAvailableSubs();
            }
        }
        updateData();
    }

    /**
     * Builds a new MarketAdapter from skus, subs and prefs once subRequest is at least 1 and the
     * fragment is attached, and does nothing before that. Each call replaces the adapter and its
     * tap listener, then retries any purchase still stored in prefs.
     */
    private void updateData() {
        Log.d(TAG, "updateData: ");
        if (subRequest >= 1) {
            AnalyticsLogger.logFragmentEvent(this, "BILLING SHOW SUCCESS");
            refresh.setRefreshing(false);
            Log.d(TAG, "updateData: ready");
            if (isAdded()) {

                this.adapter = new MarketAdapter(skus, subs, prefs, getBaseActivity());
                // Passes the latest reward in directly, because rewardData only emits on the first
                // answer and after a reward.
                if (reward != null) {
                    adapter.setReward(reward);
                }

                // Removing the old observers first keeps one observer per fragment however often
                // the grid is rebuilt; the observer reads the adapter field, so it always updates
                // the current adapter.
                rewardData.removeObservers(this);
                rewardData.observe(this, availableReward -> {
                    adapter.setReward(availableReward);
                    adapter.notifyDataSetChanged();
                });
                recyclerView.setAdapter(adapter);

                // Taps are routed by the type of the tapped item: the reward tile, a Play product
                // or a server subscription. Nothing happens without a billing client.
                adapter.setListener((type, position) -> {
                    if (billingClientLifecycle != null) {
                        if (type instanceof AvailableReward) {
                            Log.d(TAG, "reward");
                            // The ad is offered only while the server reports rewards remaining.
                            if (((AvailableReward) type).getRemaining() > 0 && isRewardAvailable) {
                                rewardedAds.showRewardAd(false);
                            }
                        } else if (type instanceof Product) {
                            Log.d(TAG, "product");
                            Product product = (Product) type;
                            // Only one Play purchase is handled at a time: while one is stored in
                            // prefs, a tap shows an error and retries its verification instead of
                            // starting a new flow.
                            if (prefs.getPurchase() == null) {
                                if (product.getType().equals("coins")) {
                                    int responseCode = billingClientLifecycle.launchBillingFlow(getActivity(),
                                            BillingFlowParams.newBuilder()
                                                    .setSkuDetails(product.getSkuDetails())
                                                    .build());
                                    if (responseCode == 0) {
                                        showProgress(1);
                                    } else {
                                        toast(getString(R.string.Problem_uccurred));
                                    }
                                } else if (product.getType().equals("no_ads_300")) {
                                    // Returns early when restrictDoubleTap reports true, before
                                    // anything is logged or started.
                                    if (restrictDoubleTap()) return;
                                    AnalyticsLogger.logFragmentEvent(this, "shop_premium_click");
                                    Intent premiumIntent = new Intent(getActivity(), PremiumsActivity.class);
                                    // The result returns to onActivityResult with REQUEST_PREMIUM.
                                    startActivityForResult(premiumIntent, REQUEST_PREMIUM);
                                }
                            } else {
                                toast(getString(R.string.Problem_uccurred));
                                verifyPurchase();
                            }
                        } else if (type instanceof SubscriptionData) {
                            Log.d(TAG, "subs");
                            SubscriptionData subscriptionData = (SubscriptionData) type;
                            // VIP and NO_WATERMARK are paid in memecoins through the server, not
                            // through Play Billing; the dialog shows the new expiry computed from
                            // the stored account, and the price.
                            if (subscriptionData.getType_name().equals("VIP")) {
                                if (getActivity() != null) {
                                    Dialogs.showYesDialog(getActivity(),
                                            getString(R.string.Are_you_sure_you_want_vip)
                                                    + " "
                                                    + prefs.getAccount().getNewSubscriptionExpiration(1, subscriptionData.getTerm())
                                                    + " "
                                                    + getString(R.string.for_str)
                                                    + " "
                                                    + subscriptionData.getPrice()
                                                    + " "
                                                    + getString(R.string.Memecoins_str),
                                            (callback) -> {
                                                    // The check uses the stored balance, and the server
                                                    // request is sent only when it covers the price.
                                                    // Example: cash 100 and price 150 shows the
                                                    // not-enough toast.
                                                    if (prefs.getAccount().getCash() >= subscriptionData.getPrice()) {
                                                        if (getRequestManager() != null) {
                                                            getRequestManager().subscribeVip(prefs.getAccount().getToken(), subscriptionData.getSubtype(), new LogListener<WrappedResponse>(WrappedResponse.class) {

                                                                @Override
                                                                public void error(VolleyError error, String errortype) {
                                                                    // A network error leaves cash and subscriptions
                                                                    // unchanged and only shows a toast.
                                                                    if (getActivity() != null) {
                                                                        toast(getString(R.string.please_check_your_internet));
                                                                    }
                                                                }

                                                                @Override
                                                                public void response(WrappedResponse response) {
                                                                    AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_vip");
                                                                    // The returned account replaces the stored one
                                                                    // before the balance and tiles refresh; the
                                                                    // "update_ui" message lets other listeners,
                                                                    // including onMessage here, refresh as well.
                                                                    prefs.setAccount(response.getAccount());
                                                                    adapter.notifyDataSetChanged();
                                                                    updateBalance();
                                                                    updateGuestAccount();
                                                                    toast(getString(R.string.congratulations_you_are_vip));
                                                                    if (getActivity() != null) {
                                                                        getBaseActivity().sendMessage("update_ui", null);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        toast(getString(R.string.not_enough_memecoins));
                                                    }


                                            },
                                            (callback) -> {

                                            });
                                }
                            } else if (subscriptionData.getType_name().equals("NO_WATERMARK")) {
                                if (getActivity() != null) {
                                    Dialogs.showYesDialog(getActivity(),
                                            getString(R.string.Are_you_sure_you_want_no_watermark)
                                                    + " "
                                                    + prefs.getAccount().getNewSubscriptionExpiration(2, subscriptionData.getTerm())
                                                    + " "
                                                    + getString(R.string.for_str)
                                                    + " "
                                                    + subscriptionData.getPrice()
                                                    + " "
                                                    + getString(R.string.Memecoins_str),
                                            (callback) -> {
                                                // Same flow as VIP: a local cash check, then
                                                // subscribeNoWatermark with the offer's subtype.
                                                if (prefs.getAccount().getCash() >= subscriptionData.getPrice()) {
                                                    if (getRequestManager() != null) {
                                                        getRequestManager().subscribeNoWatermark(prefs.getAccount().getToken(), subscriptionData.getSubtype(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                                                            @Override
                                                            public void error(VolleyError error, String errortype) {
                                                                if (getActivity() != null) {
                                                                    toast(getString(R.string.please_check_your_internet));
                                                                }
                                                            }

                                                            @Override
                                                            public void response(WrappedResponse response) {
                                                                AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_no_watermark");
                                                                prefs.setAccount(response.getAccount());
                                                                adapter.notifyDataSetChanged();
                                                                updateBalance();
                                                                updateGuestAccount();
                                                                toast(getString(R.string.congratulations_you_removed_watermark));
                                                                if (getActivity() != null) {
                                                                    getBaseActivity().sendMessage("update_ui", null);
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    toast(getString(R.string.not_enough_memecoins));
                                                }
                                            },
                                            (callback) -> {
                                            }
                                    );
                                }
                            }
                        }
                    }
                });

                // A purchase left in prefs by an earlier run or a failed check is verified again
                // once the grid exists.
                hideProgress();
                if (prefs.getPurchase() != null) {
                    verifyPurchase();

                }
            }
        }
    }

    /**
     * Stops the refresh spinner and hands the map's values to products; the SKU keys are not kept.
     */
    private void getSkus(HashMap<String, SkuDetails> skusWithSkuDetails) {
        Log.d(TAG, "onChanged: skusWithSkuDetails");
        Log.i(TAG, "onSkuDetailsResponse: count " + skusWithSkuDetails.size());
        refresh.setRefreshing(false);
        ShopFragment.this.products(new ArrayList<>(skusWithSkuDetails.values()));
    }

    /**
     * Writes the stored cash text and the need-coins message after 300 ms on the UI thread.
     * Handler() binds to the calling thread's looper, so callers must run on a thread that has
     * one, as the main thread does.
     */
    private void updateBalance() {
        Log.d(TAG, "updateBalance: " + prefs.getCashText());
        Handler h = new Handler();
        h.postDelayed(() -> runOnUiThread(() -> {
            balance.setText(prefs.getCashText());
            needToBuy.setText(getString(R.string.not_enough_coins, needCoins));
        }), 300);
    }

    /**
     * Refreshes the balance and tiles; the sign-in prompt is only toggled once the adapter exists.
     */
    public void updateShopUI() {
        Log.d(TAG, "updateShopUI:");
        updateBalance();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if (prefs.getAccount().getFirebase_uid() != null) {
                signIn.setVisibility(View.GONE);

            } else {
                signIn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the current account into the guest slot only when the user is not signed in and a
     * guest with a token is already saved, so the saved guest keeps its latest balance and
     * subscriptions.
     */
    private void updateGuestAccount() {
        if (!prefs.getAccount().isSignedIn() && prefs.getGuestAccount().getToken() != null) {
            prefs.saveGuestAccount(prefs.getAccount());
        }
    }

    /**
     * Stores the purchase in prefs before verifying it, so if the server never answers, updateData
     * or a product tap finds it later and retries.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: ");
        Log.d(TAG, "handlePurchase: from prefs");
        prefs.setPurchase(purchase);
        verifyPurchase();
    }

    /**
     * Verifies the purchase stored in prefs according to its first SKU: "no_ads_300" and
     * "premium_year" go to their server subscribe calls and are acknowledged, and any other SKU is
     * treated as a coin pack that replenish credits and that is then consumed. With nothing stored
     * it does nothing.
     */
    private void verifyPurchase() {
        Log.d(TAG, "verifyPurchase: from prefs");
        if (prefs.getPurchase() != null) {
            if (prefs.getPurchase().getSkus().size() > 0 && prefs.getPurchase().getSkus().get(0).equals("no_ads_300")) {
                Log.d(TAG, "verifyPurchase: no ads from prefs");
                if (getRequestManager() != null) {
                    getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(TAG, "verifyPurchase: no ads from prefs response ");
                            prefs.setAccount(response.getAccount());
                            if (prefs.getPurchase() != null) {
                                // The token is read before clearPurchase below, which would
                                // otherwise leave nothing to acknowledge.
                                billingClientLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateBalance();
                            if (getNavActivity() != null) {
                                getNavActivity().refreshUi();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String errortype) {
                            if (getActivity() != null) {
                                toast(getString(R.string.please_check_your_internet));
                                hideProgress();
                            }
                        }
                    });
                }
            } else if (prefs.getPurchase().getSkus().size() > 0 && prefs.getPurchase().getSkus().get(0).equals("premium_year")) {
                Log.d(TAG, "verifyPurchase: no ads year from prefs");
                if (getRequestManager() != null) {
                    // Same steps as the no-ads branch, using the premium_year server call.
                    getRequestManager().subscribePremiumYear(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(TAG, "verifyPurchase: no ads year from prefs response ");
                            prefs.setAccount(response.getAccount());
                            if (prefs.getPurchase() != null) {
                                billingClientLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateBalance();
                            if (getNavActivity() != null) {
                                getNavActivity().refreshUi();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String errortype) {
                            if (getActivity() != null) {
                                toast(getString(R.string.please_check_your_internet));
                                hideProgress();
                            }
                        }
                    });
                }
            } else {
                // The verified flag splits the coin path: before the server confirms, replenish
                // credits the purchase; once it is confirmed, only the consume step is repeated,
                // so a purchase whose consume did not finish is not credited twice.
                if (!prefs.isPurchaseVerified()) {
                    if (getRequestManager() != null) {
                        prefs.getAccount().getCash();
                        getRequestManager().replenish(
                                prefs.getAccount().getToken(),
                                prefs.getPurchase(),
                                new LogResponseListener() {
                                    @Override
                                    public void response(String response) {
                                        Gson gson = new Gson();
                                        ReplenishResponse r = gson.fromJson(response, ReplenishResponse.class);
                                        // Cash is stored from the answer whether or not the
                                        // purchase was verified.
                                        prefs.setCash(r.getCash());
                                        if (r.isVerified()) {
                                            AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_memecoins");
                                            prefs.setPurchaseVerified(true);
                                            // Consuming lets the product be bought again; the
                                            // consumed observer then clears the stored purchase.
                                            billingClientLifecycle.consumePurchase(prefs.getPurchase());
                                            updateBalance();
                                            Handler h = new Handler();
                                            // A second balance update is queued 300 ms after the
                                            // first, so the text is written twice, at about 300
                                            // and 600 ms from now.
                                            h.postDelayed(() -> updateBalance(), 300);
                                            // getAmount turns the SKU into the coin count taken
                                            // from its title; a title "500 Memecoins" gives 500.
                                            toast(getString(R.string.You_have_purchased) + " " + getAmount((String) prefs.getPurchase().getSkus().get(0)) + " " + getResources().getString(R.string.Memecoins_str));
                                            if (getNavActivity() != null) {
                                                getNavActivity().refreshUi();
                                            }
                                        } else {
                                            toast(getString(R.string.Problem_uccurred));
                                        }
                                        hideProgress();
                                    }
                                }, new LogErrorListener() {

                                    @Override
                                    protected void onResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            toast(getString(R.string.please_check_your_internet));
                                            hideProgress();
                                            error.printStackTrace();
                                        }
                                    }
                                });
                    }
                } else {
                    billingClientLifecycle.consumePurchase(prefs.getPurchase());
                }

            }

            // On every branch, a balance refresh is also queued 3 seconds later to pick up server
            // answers that arrive after the quicker updates.
            Handler h = new Handler();
            h.postDelayed(() -> {
                updateBalance();
            }, 3000);

        }

    }

    /**
     * Sends a purchase history record's token to the server as a no-ads purchase, whatever its
     * SKU, and stores the returned account; errors are ignored, so a failed record is retried only
     * on a later history query.
     */
    private void verifyPurchase(PurchaseHistoryRecord purchaseHistoryRecord) {
        Log.d(TAG, "verifyPurchase: ");
        getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), purchaseHistoryRecord.getPurchaseToken(), (new LogListener<WrappedResponse>(WrappedResponse.class) {
            @Override
            public void response(WrappedResponse response) {

                prefs.setAccount(response.getAccount());
                updateGuestAccount();
                AnalyticsLogger.logFragmentEvent(ShopFragment.this, "shop_premium_purchase");

            }

            @Override
            public void error(VolleyError error, String errortype) {
                //nothing
            }
        }));
    }

    /**
     * Returns the sign-in wording that ends the If_you_want_to text, so onCreateView can span
     * exactly that tail; Russian, Turkish and Italian use fixed words, and any other language uses
     * the Sign_in resource.
     */
    private String getSpannableLoginString() {

        String lang = prefs.getAppLocale().getLanguage();

        switch (lang) {
            case "ru":
                return "зарегистрируйтесь";
            case "tr":
                return "oturum açın";
            case "it":
                return "esegui l'accesso";
            default:
                return getString(R.string.Sign_in);
        }
    }
}
