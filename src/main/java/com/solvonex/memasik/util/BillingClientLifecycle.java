package com.solvonex.memasik.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.mapper.SingleLiveEvent;

/**
 * This class provides observable events for connectivity to the Google Play Store, data from Google
 * Play, and purchasing of items via the Google Play Store.
 */

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener, ConsumeResponseListener, PurchaseHistoryResponseListener {

    private final String TAG = "BillingLifecycle";

    /**
     * Shared by every instance. Only the listener passed when the client is first built receives
     * purchase updates, and later constructions reuse that client unchanged.
     */
    private static BillingClient billingClient;

    private static BillingClientLifecycle instance;

    /**
     * The purchases posted by processPurchases.
     */
    public SingleLiveEvent purchases = new SingleLiveEvent();

    /**
     * Listener for connection with Google signals.
     */
    public MutableLiveData connected = new MutableLiveData();

    /**
     * Listener for the event that the purchase was consumed.
     */
    public MutableLiveData consumed = new MutableLiveData();

    /**
     * Listener for purchase status.
     */
    public MutableLiveData purchaseStatus = new MutableLiveData();

    /**
     * Listener for the event of current purchases.
     */
    public MutableLiveData<List<Purchase>> activePurchases = new MutableLiveData<>();

    /**
     * Listener for the event of history purchases.
     */
    public MutableLiveData purchaseHistory = new SingleLiveEvent();

    /**
     * Listener for the event of in app sku details
     */
    public MutableLiveData<HashMap<String, SkuDetails>> inAppSkuDetails = new MutableLiveData<>();

    /**
     * Listener for the event of subscription sku details
     */
    public MutableLiveData<HashMap<String, SkuDetails>> subsSkuDetails = new MutableLiveData<>();

    private Application application;

    public BillingClientLifecycle(Application application) {
        this.application = application;

        getBillingClient(this, application);
    }

    /**
     * Builds the client only once. The application context is used so the static client does not
     * keep an Activity alive.
     */
    private static BillingClient getBillingClient(
            PurchasesUpdatedListener purchaseUpdateListener, Context context) {
        if (billingClient == null) {
            synchronized (BillingClient.class) {
                if (billingClient == null) {
                    billingClient = BillingClient.newBuilder(context.getApplicationContext())
                            .setListener(purchaseUpdateListener)
                            .enablePendingPurchases()
                            .build();
                }
            }
        }
        return billingClient;
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }

        return instance;
    }

    /**
     * When the lifecycle owner is created, a connection to the {@link BillingClient} is
     * started unless the client is already ready.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        if (!billingClient.isReady()) {
            //Start the setup of this BillingClient instance.
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Only logs; the shared connection is kept open.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
        }
    }

    /**
     * Receives the result of {@link #querySkuDetails(String, String...)}.
     * <p>
     * Store the SkuDetails and post them in the {@link #inAppSkuDetails} or {@link #subsSkuDetails}.
     * This allows other parts of the app to use the {@link SkuDetails} to show SKU information and
     * make purchases.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List skuDetailsList) {

        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();

        String debugMessage = billingResult.getDebugMessage();
        // Only code 1 sets purchaseStatus to false. Both error groups set it to true and differ
        // only in log level. A code that is not listed changes nothing.
        switch (responseCode) {
            case -2:
            case 7:
            case 8:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                purchaseStatus.postValue(true);
                break;
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                purchaseStatus.postValue(true);
                break;
            case 1:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                purchaseStatus.postValue(false);
                break;
            case 0:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // With no list nothing is posted, so neither SKU map observer fires for this
                // response.
                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    return;
                }
                HashMap<String, SkuDetails> newSkuDetailsListInApp = new HashMap<>();

                // One "inapp" entry is enough to send the whole map to inAppSkuDetails. Otherwise
                // the map goes to subsSkuDetails, and so does an empty list.
                boolean accept = false;
                for (SkuDetails details : (List<SkuDetails>) skuDetailsList) {
                    if(details.getType().equals("inapp")) {
                        accept = true;
                    }
                    // An entry with the same key overwrites an earlier one, so the logged count
                    // can be lower than the list size.
                    newSkuDetailsListInApp.put(details.getSku(), details);
                }

                Log.i(TAG, "onSkuDetailsResponse: count " + newSkuDetailsListInApp.size());
                if(accept){
                    inAppSkuDetails.postValue(newSkuDetailsListInApp);
                } else {
                    subsSkuDetails.postValue(newSkuDetailsListInApp);
                }
                break;
        }
    }

    /**
     * Callback from the billing library when purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + billingResult.getDebugMessage());
        // Codes other than 0, 1, 5 and 7 are only logged and leave purchaseStatus as it was.
        switch (responseCode) {
            case 0:
                // A null list is still forwarded, so observers of purchases and activePurchases
                // receive null, not an empty list.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case 1:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                purchaseStatus.postValue(false);
                break;
            case 7:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                purchaseStatus.postValue(true);
                break;
            case 5:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                purchaseStatus.postValue(true);
                break;
        }
    }

    /**
     * Receives the result of {@link #queryPurchasesHistory()} and posts it in {@link #purchaseHistory}.
     */
    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List purchasesHistoryList) {
        Log.d(TAG, "onPurchaseHistoryResponse");
        // Posts the list as received, null included, without looking at the result code.
        purchaseHistory.postValue(purchasesHistoryList);
    }

    /**
     * Callback called when the billing setup has finished
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Only success updates connected. A failed setup or a disconnect posts nothing, so
        // observers never see false here.
        if (responseCode == 0) {
            /* It means Store is ready */
            connected.postValue(true);
        }
    }

    /**
     * Callback called when disconnected from Play Store
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Receives the result of {@link #consumePurchase(Purchase)}.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
        Log.d(TAG, "onConsumeResponse");
        // consumed gets true for every response, whatever its code or token.
        consumed.postValue(true);
    }

    /**
     * Logs the result of {@link BillingClientLifecycle#acknowledgePurchase(String)}.
     */
    private void logAcknowledgeResult(BillingResult billingResult) {
        Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    /**
     * Launch the billing flow. This will launch an external Activity for a result, so it requires
     * an Activity reference.
     * @param activity       active activity to launch our billing flow from
     * @param params         the billing flow parameters
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Readiness is only logged. The flow call below runs either way, and its response code is
        // returned to the caller.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + billingResult.getDebugMessage());
        return responseCode;
    }

    /**
     * Query Google Play Billing for existing subscription purchases and process the result.
     */
    public void queryPurchases() {
        // As in launchBillingFlow, the query is sent even when the check fails.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                        List purchasesList) {
                if (purchasesList == null) {
                    Log.i(TAG, "queryPurchases: null purchase result");
                    processPurchases(null);
                } else {
                    processPurchases(purchasesList);
                }
            }
        });
    }

    /**
     * Query the sku details of in app products and subscriptions, then the existing purchases
     */
    public void queryPurchasesDetails() {
        Log.d(TAG, "queryPurchasesDetails");

        String[] inAppSkuList = {
                "coins_small_amount",
                "coins_medium_amount",
                "coins_big_amount"
        };

        String[] subSkuList = {
                "no_ads_300",
                "premium_year",
                "premium_promo"
        };

        // Each SKU query calls back onSkuDetailsResponse() on its own, which picks the target map only by whether
        // any entry reports "inapp". So inAppSkuList must hold only in-app SKUs, and subSkuList
        // none.
        querySkuDetails("inapp", inAppSkuList);
        querySkuDetails("subs", subSkuList);
        queryPurchases();
    }

    /**
     * Query the subscription purchase history
     */
    public void queryPurchasesHistory() {
        Log.d(TAG, "queryPurchasesHistory");
        billingClient.queryPurchaseHistoryAsync("subs", this);
    }

    /**
     * Query Google Play Billing for sku details of the given type
     */
    public void querySkuDetails(String skuType, String... skuList) {
        Log.d(TAG, "querySkuDetails " + skuList);
        // Copied into a new list so the parameters hold their own list rather than a view over the
        // varargs array.
        List skuListParse = new ArrayList<>();
        skuListParse.addAll(Arrays.asList(skuList));

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(skuListParse)
                .build();
        if (params == null) {
            return;
        }

        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Handle a result from querying or updating purchases and post the list to the observers.
     */
    private void processPurchases(List purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        }
        // isPurchaseListUnchanged always returns false, so every result is posted, even a repeat.
        if (isPurchaseListUnchanged(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }

        // Both fields receive the same list object. activePurchases also replays the latest value
        // to observers that subscribe later.
        purchases.postValue(purchasesList);
        activePurchases.postValue(purchasesList);

        if(purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Always reports the purchase list as changed.
     *
     * @return Returns true if there are no changes to the purchases
     */
    private boolean isPurchaseListUnchanged(List purchasesList) {
        return false;
    }

    /**
     * Acknowledge the purchase with the given token.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        // A null token is ignored without any callback. Otherwise the result is only logged and
        // never posted to an observer.
        if (purchaseToken != null) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.acknowledgePurchase(params, billingResult -> {
                logAcknowledgeResult(billingResult);
            });
        }
    }

    /**
     * Consume the given purchase by its token.
     */
    public void consumePurchase(Purchase purchase) {
        Log.d(TAG, "consumePurchase");
        // A null purchase is ignored. Otherwise the response arrives in onConsumeResponse(), which sets consumed.
        if (purchase != null) {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(params, this);
        }
    }

    /**
     * Used for logging the purchases state
     * @param purchasesList
     * the purchases to count as acknowledged or unacknowledged
     */
    private void logAcknowledgementStatus(List purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        // Each purchase counts in exactly one of the two totals, so they add up to the list size.
        for (Purchase purchase : (List<Purchase>) purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }
}
