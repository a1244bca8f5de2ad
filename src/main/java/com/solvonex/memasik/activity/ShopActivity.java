/*
 * Runs the coin shop screen: it lists store products and a rewarded-ad offer, and turns billing
 * events into verified coin purchases. The shared billing view model pushes product details, new
 * and restored purchases, consume results and errors through LiveData observers. Each product
 * batch rebuilds the grid adapter, whose clicks either start a billing flow, show a rewarded ad or
 * open the premium screen. An unacknowledged purchase is stored as the single pending purchase in
 * the account manager, sent to the server for verification, then consumed, and the consume event
 * clears it. A completed ad fetches the account again so the balance and reward offer refresh.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.MarketAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.api.response.ReplenishResponse;
import com.solvonex.memasik.data.Product;

import app.api.mapper.AnalyticsLogger;
import utils.BillingViewModel;
import utils.RewardedAdController;

import storage.AccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopActivity extends BaseActivity {

    /**
     * Holds the account, balance and pending purchase; created in onCreate before any method that
     * reads it runs.
     */
    private AccountManager billingManager;
    private boolean startPremium;
    /**
     * Taken from the "need" extra, -1 when absent; it is shown in the need label and decides
     * whether the need container appears.
     */
    private int needAmount;

    private TextView signInLink;
    private TextView needLabel;
    private TextView balanceView;
    private RecyclerView productList;
    /**
     * Raw list shared with each new MarketAdapter; findSkuAmount casts every entry to SkuDetails,
     * so only SkuDetails objects may be added.
     */
    private List skuDetailsList = new ArrayList<>();
    /**
     * Nothing in this class adds to this list; it is passed to MarketAdapter as it is.
     */
    private List premiumItems = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Its observer forwards values to showReward, which needs marketAdapter, so it is observed
     * only in populateShop after the adapter is built.
     */
    private MutableLiveData rewardEvent;

    /**
     * Stays null until MobileAds initialization completes, so reward clicks before then fall
     * through to the "no rewards" toast.
     */
    private RewardedAdController rewardAd;

    // in-app billing
    private MarketAdapter marketAdapter;
    private boolean rewardsEnabled = true;
    private final String logTag = "BillingLifecycleShop";

    private BillingViewModel billingViewModel;
    private int attempts;
    private boolean checkPending = true;
    private boolean purchaseInProgress = false;
    private boolean billingReady = false;
    /**
     * The reward item last clicked; fetchBalance uses its amount in the toast and populateShop
     * reapplies it to each rebuilt adapter.
     */
    private AvailableReward reward;
    private String productSku = "memasik_android_memecoins";
    /**
     * Returns the number in the title of the first entry whose SKU equals sku. Returns "0" when the list is
     * null or nothing matches.
     */
    private String findSkuAmount(String sku) {
        if (skuDetailsList != null)
            for (Object obj: skuDetailsList) {
                // Any entry that is not SkuDetails throws ClassCastException here.
                com.android.billingclient.api.SkuDetails skuDetails = (com.android.billingclient.api.SkuDetails) obj;
                if (skuDetails.getSku().equals(sku))
                    return extractNumber(skuDetails.getTitle());
            }
        return "0";
    }

    /**
     * Returns the first run of digits as text, e.g. "500 coins (Memasik)" gives "500" and "Coins"
     * gives "0"; nothing is parsed to int, so long digit runs cannot overflow.
     */
    private String extractNumber(String s){
        // Create a Pattern object
        Pattern r = Pattern.compile("(\\d+)");
        // Now create matcher object.
        Matcher m = r.matcher(s);
        String val = "0";
        // if an occurrence is found
        if (m.find( )) {
            // The whole pattern is the one group, so group(0) and group(1) hold the same digits.
            val = m.group(0);
        }
        return val;
    }

    private boolean refreshOnResume = true;

    /**
     * Called after an ad reward is earned; when getRequestManager returns null nothing is
     * requested and no error is shown.
     */
    private void fetchBalance() {
        if (getRequestManager() != null)
            getRequestManager().getReward(billingManager.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {

                @Override
                public void error(VolleyError error, String message) {
                    toast(getString(R.string.reward_error));
                }

                @Override
                public void response(AccountResponse response) {
                    // The account is updated before updateBalance so the delayed balance text
                    // reads the new value.
                    billingManager.updateAccount(response);
                    if (reward != null) {
                        toast(getString(R.string.reward_received) + " " + reward.getAmount() + " " + getString(R.string.coins));

                        updateBalance();
                        syncAccount();
                    }
                    // The reward list is requested again on every successful response, with or
                    // without a clicked reward.
                    getAvailableRewards();
                }
            });
    }

    /**
     * Sign in label
     *
     * @return - sign in label
     */
    private String getSignInLabel() {
        String label;
        // Only ru, tr and it get a fixed label; onCreate underlines the last label-length
        // characters of sign_in_prompt, so each label must exactly match the prompt's ending in
        // that locale.
        switch (billingManager.getLocale().getLanguage()) {
            case "ru": label = "зарегистрируйтесь"; break;
            case "tr": label = "oturum açın"; break;
            case "it": label ="esegui l'accesso"; break;
            default: label = getString(R.string.sign_in);
        }

        return label;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_layout);

        startPremium = getIntent().getBooleanExtra("start_premium", false);
        needAmount = getIntent().getIntExtra("need", -1);

        productList = findViewById(R.id.product_list);
        balanceView = findViewById(R.id.balance_view);
        GridLayoutManager manager = new GridLayoutManager(ShopActivity.this, 2);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadRewardAd();
            }
        });

        rewardEvent = new MutableLiveData<>();

        // Both -1 (no extra) and 0 keep the need container hidden; any other value, negative
        // included, shows it.
        if (this.needAmount != -1 && this.needAmount != 0) {
            findViewById(R.id.memes_list_container).setVisibility(View.VISIBLE);
        }

        needLabel = findViewById(R.id.need_title);

        productList.setLayoutManager(manager);
        signInLink = findViewById(R.id.sign_label);
        refreshLayout = findViewById(R.id.swipe_container);

        // Must come before getAvailableRewards, getSignInLabel and updateBalance, which all read
        // billingManager.
        billingManager = new AccountManager(this);

        getAvailableRewards();

        // the sign in link
        SpannableString string = new SpannableString(getResources().getString(R.string.sign_in_prompt));
        // Example: a 30-character prompt ending in a 7-character label gets the underline and
        // accent color over characters 23 to 30.
        string.setSpan(new UnderlineSpan(), string.length() - getSignInLabel().length(), string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), string.length() - getSignInLabel().length(), string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        signInLink.setText(string);

        updateBalance();

        // setupProgress must run before showProgress so the progress view has a container.
        setupProgress((RelativeLayout) findViewById(R.id.messages_list_container));

        signInLink.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("with_back_button", 1);
            startActivity(intent);
        });

        if (billingManager.getAccount().getFirebase_uid() != null)
            signInLink.setVisibility(View.GONE);

        // The progress stays up until populateShop, onConsumed, onPurchaseUpdate or an errorEvent
        // of false hides it.
        showProgress();

        // in-app billing
        // подключаем App(в getApplication() обязательно импортировать свой класс MemasikApplication)
        billingViewModel = ((MemasikApplication) getApplication()).billingViewModel;
        // подключаем ViewModel как LifecycleObserver
        getLifecycle().addObserver(billingViewModel);

        billingViewModel.billingReadyEvent.observe(this, onBillingReady -> {
            onBillingReady(onBillingReady);
        });

        // лямбда для ф-ции onChanged вызывает ф-цию onSkuDetails
        billingViewModel.skusWithSkuDetails.observe(this, skusWithSkuDetails -> {
            onSkuDetails((Map) skusWithSkuDetails);
        });

        // purchaseUpdateEvent carries purchases from a billing flow, purchases carries restored
        // ones; both end in handlePurchase.
        billingViewModel.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> updatedPurchases) {
                onPurchaseUpdate(updatedPurchases);
            }
        });

        billingViewModel.purchases.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchasesFromOneProduct) {
                onPurchaseRestore(purchasesFromOneProduct);
            }
        });

        billingViewModel.consumeEvent.observe(this, consumePurchaseEvent -> {
            onConsumed(consumePurchaseEvent);
        });

        billingViewModel.errorEvent.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean errorEvent) {
                Log.d(logTag, "onChanged: errorEvent");
                // Only an explicit false hides the progress; true or null leaves it showing.
                if (errorEvent != null && !errorEvent)
                    hideProgress();
            }
        });

        findViewById(R.id.back_arrow).setOnClickListener(v -> {
            onBackPressed();
        });

        // A swipe reconnects billing; the refreshing spinner is cleared in onSkuDetails and
        // populateShop.
        refreshLayout.setOnRefreshListener(this::onSwipeRefresh);

        AnalyticsLogger.logEvent(this, "shop_view");
    }

    /**
     * The event value is ignored; any ready event restarts the refresh.
     */
    private void onBillingReady(Object readyPurchases) {
        Log.d(logTag, "onChanged: billingReadyEvent");
        reconnectBilling();
    }

    private void onConsumed(Object consumePurchaseEvent) {
        Log.d(logTag, "onChanged: consumeEvent");
        // Clearing the pending purchase lets the next product click start a new billing flow.
        billingManager.clearPendingPurchase();
        hideProgress();
    }

    private void onSwipeRefresh() {
        reconnectBilling();
    }

    private void loadRewardAd() {
        rewardAd = new RewardedAdController(this, adUnitId, productSku);
        rewardAd.setListener(new RewardedAdController.RewardAdListener() {
            @Override
            public void onRewarded() {
                // Only a completed reward triggers a balance fetch; load failures and closes do
                // nothing.
                fetchBalance();
            }

            @Override
            public void onRewardVideoFailedLoad() {

            }

            @Override
            public void onRewardCloseAdMob() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the account when leaving the screen, under the conditions checked in syncAccount.
        syncAccount();
    }

    @Override
    public void products(List productList) {
        // Earlier items are cleared first, so each delivered batch replaces the previous one
        // before the adapter is rebuilt.
        if (skuDetailsList != null) {
            skuDetailsList.clear();
            skuDetailsList.addAll(productList);
        }
        populateShop();
    }

    private void showReward(AvailableReward availableReward) {
        // marketAdapter is set in populateShop, so this must not run before the first product
        // batch.
        marketAdapter.setReward(availableReward);
        marketAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(Object selectedItem, int drawableInt) {
        // Clicks are ignored if the billing view model was never attached.
        if (billingViewModel == null)
            return;

        if (selectedItem instanceof AvailableReward) {
            Log.d(logTag, "reward");
            reward = (AvailableReward) selectedItem;
            // An ad is shown only while the reward still has remaining uses, rewards are
            // enabled and the ad controller has been created.
            if (reward.getRemaining() > 0 && rewardsEnabled && rewardAd != null) {
                boolean check_app = false;
                // false is passed through to the ad controller's show call as the check flag.
                rewardAd.show(check_app);
            } else
                toast("Sorry, no rewards available at this time");
            return;
        } else if (selectedItem instanceof Product) {
            Log.d(logTag, "product");
            Product product = (Product) selectedItem;
            // Only one pending purchase is allowed; while one exists a click shows an error and
            // retries its verification instead of buying.
            if (billingManager.getPendingPurchase() == null) {
                com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()

                        .setSkuDetails(product.getSkuDetails())

                        .build();

                // Only "coins" and "no_ads_300" types are handled; other product types do nothing
                // on click.
                if (product.getType().equals("coins")) {
                    int responseCode = billingViewModel.launchBillingFlow(this, flowParams);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The progress shown here is hidden when onPurchaseUpdate receives the
                        // flow's result.
                        showProgress(1);
                    } else
                        toast(getString(R.string.purchase_error));
                } else if (product.getType().equals("no_ads_300")) {
                    if (!restrictDoubleTap()) {
                        AnalyticsLogger.logEvent(this, "shop_premium_click");
                        // Request code 2770 is the one onActivityResult answers by reconnecting
                        // billing.
                        startActivityForResult(new Intent(this, PremiumsActivity.class), 2770);
                        return;
                    }
                }

            } else {
                toast(getString(R.string.purchase_error));
                verifyPurchase();
            }
        }
    }

    private void updateBalance() {
        Log.d(logTag, "updateBalance: " + billingManager.getBalance());
        final Handler handler = new Handler();

        // The text is set 300 ms later on the UI thread so it reflects account updates made just
        // before the call.
        handler.postDelayed(() -> {
            runOnUiThread(() -> {
                balanceView.setText(billingManager.getBalance());
                // needAmount is formatted as is, so -1 appears when no amount was passed.
                needLabel.setText(getString(R.string.need_coins, needAmount));
            });
        }, 300);
    }

    private void syncAccount() {
        // The current account is saved only while it is not signed in and a stored account with a
        // token exists.
        if (!billingManager.getAccount().isSignedIn() && billingManager.getStoredAccount().getToken() != null)
            billingManager.saveAccount(billingManager.getAccount());
    }

    private void populateShop() {
        Log.d(logTag, "updateData: ");
        AnalyticsLogger.logEvent(this, "BILLING SHOW SUCCESS");

        refreshLayout.setRefreshing(false);
        Log.d(logTag, "updateData: ready");
        // The adapter is rebuilt on every product batch and also kept in marketAdapter for
        // showReward.
        productList.setAdapter(marketAdapter = new MarketAdapter(skuDetailsList, premiumItems, billingManager, ShopActivity.this));
        if (reward != null)
            marketAdapter.setReward(reward);

        // Subscribe to reward updates
        rewardEvent.observe(this, new Observer<AvailableReward>() {
            @Override
            public void onChanged(AvailableReward availableReward) {
                ShopActivity.this.showReward(availableReward);
            }
        });

        marketAdapter.setListener((selectedItem, drawableInt) -> {
            onItemClicked(selectedItem, drawableInt);
        });

        hideProgress();
        // Resumes verification of a purchase left pending from an earlier session or failed
        // attempt.
        if (billingManager.getPendingPurchase() != null)
            verifyPurchase();
    }

    private void verifyPurchase() {
        Log.d(logTag, "verifyPurchase: from prefs");
        if (billingManager.getPendingPurchase() != null) {
            // A purchase already verified by the server is only consumed again, so coins are not
            // credited twice.
            if (!billingManager.isPurchaseVerified()) {
                if (getRequestManager() != null)
                    getRequestManager().replenish(billingManager.getAccount().getToken(), billingManager.getPendingPurchase(), new LogResponseListener() {
                        @Override
                        public void response(String jsonString) {
                            Gson g = new Gson();
                            ReplenishResponse replenishResponse = g.fromJson(jsonString, ReplenishResponse.class);
                            // The server's cash value is stored whether or not the purchase was
                            // verified.
                            billingManager.setCash(replenishResponse.getCash());
                            boolean verified = replenishResponse.isVerified();
                            if (verified) {
                                AnalyticsLogger.logEvent(ShopActivity.this, "buy_memecoins");
                                billingManager.setPurchaseVerified(true);
                                // consuming purchase
                                billingViewModel.consumePurchase(billingManager.getPendingPurchase());
                                updateBalance();
                                final Handler handler = new Handler();

                                handler.postDelayed(() -> {
                                    runOnUiThread(() -> updateBalance());
                                }, 300);

                                // The coin count shown comes from the title of the purchase's
                                // first SKU, e.g. a title "500 coins" gives "500", or "0" if that
                                // SKU is not in the list.
                                toast(getString(R.string.purchase_success) + " " + findSkuAmount((String) billingManager.getPendingPurchase().getSkus().get(0)) + " " + getResources().getString(R.string.coins));
                            } else {
                                toast(getString(R.string.purchase_error));
                            }

                            hideProgress();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            // On a network error the pending purchase stays stored, so
                            // populateShop or the next product click verifies it again.
                            toast(getString(R.string.verification_error));
                            hideProgress();
                            error.printStackTrace();
                        }
                    });
            } else {
                billingViewModel.consumePurchase(billingManager.getPendingPurchase());
            }

            final Handler handler = new Handler();

            // A further balance refresh runs 3 seconds later whether verification is still
            // running, succeeded or was skipped.
            handler.postDelayed(() -> {
                runOnUiThread(() -> updateBalance());
            }, 3000);
        }
    }

    private void reconnectBilling() {
        // attempts is reset before each refresh.
        attempts = 0;
        billingViewModel.refresh();
    }

    private void onSkuDetails(Map skus) {
        Log.d(logTag, "onChanged: skusWithSkuDetails");
        Log.i(logTag, "onSkuDetailsResponse: count " + skus.size());
        refreshLayout.setRefreshing(false);

        // The map's values are copied into a new list, replacing the previous products.
        products(new ArrayList<>(skus.values()));
    }

    private void handlePurchase(Purchase purchase) {
        // Acknowledged purchases are ignored. Any other purchase replaces the stored
        // pending purchase and is verified right away.
        if (!purchase.isAcknowledged()) {
            Log.d(logTag, "handlePurchase: ");
            Log.d(logTag, "handlePurchase: from prefs");
            billingManager.setPendingPurchase(purchase);
            verifyPurchase();
        }
    }

    private void onPurchaseRestore(List<Purchase> purchasesFromOneProduct) {
        // A null list of restored purchases is ignored.
        if (purchasesFromOneProduct != null)
            for (int i = 0; i < purchasesFromOneProduct.size(); i++) {
                Purchase purchase = purchasesFromOneProduct.get(i);
                handlePurchase(purchase);
            }
    }

    private void onPurchaseUpdate(List<Purchase> updatedPurchases) {
        Log.d(logTag, "onChanged: purchaseUpdateEvent");

        // Hides the progress shown when the flow was launched, before any purchase in the list is
        // handled.
        hideProgress();

        if (updatedPurchases != null) {
            for (Purchase purchase : updatedPurchases)
                handlePurchase(purchase);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // при возврате на окно магазина
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 2770:
                    reconnectBilling();

                    break;
            }
    }
}
