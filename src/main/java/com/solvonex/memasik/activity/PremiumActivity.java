/*
 * Premium purchase screen offering two plans, "no_ads_300" (monthly) and "premium_year" (yearly),
 * driven by LiveData events from the application's shared BillingClientLifecycle. Once billing
 * connects, purchases are queried (plus purchase history when the stored subscription has
 * expired). SKU details from both the in-app and subscription feeds are collected into products;
 * updateData fills the prices once a "subs" item is present. Tapping subscribe launches the
 * billing flow. A purchase that comes back is stored in AppPreferences and verifyPurchase sends
 * its token to the server. On success it stores the returned account, acknowledges the purchase,
 * clears it and finishes with RESULT_OK. The purchase stored in prefs links these steps and lets
 * verification be retried.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.VolleyError;
import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Subscription;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.Product;
import com.solvonex.memasik.util.BillingClientLifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;

import storage.AppPreferences;

public class PremiumActivity extends BaseMediaActivity {

    /**
     * Taken from the application in onCreate and registered as an observer of this activity's
     * lifecycle.
     */
    private BillingClientLifecycle billingLifecycle;
    /**
     * Holds SkuDetails appended by setProducts and never cleared here, so a repeated emission adds
     * duplicates; findSkuDetails returns the first match.
     */
    private List products;
    private AppPreferences prefs;

    private View monthLayout, yearLayout, subscribeLayout;
    /**
     * The plan layout currently selected; the click handlers deselect it before selecting another,
     * so it must be set before any click.
     */
    private View selectedPlanView;

    private TextView monthPriceView, yearPriceView, yearMonthView, privacyTextView, trialSubtitleView;
    private ScrollView scrollView;

    private final String logTag = "BillingLifecyclePremium";

    public PremiumActivity() {
        products = new ArrayList();
    }

    /**
     * Picks the last subscription of type 0 in the account's list, since later matches overwrite
     * earlier ones. Returns true only if that subscription's expiry in milliseconds is before now.
     * Returns false when there is no account, the list is null or empty, or no type 0 entry
     * exists.
     */
    private boolean isSubscriptionExpired() {
        Log.d(logTag, "verifySubscription: ");
        if (prefs.getAccount() != null && prefs.getAccount().getSubsciptions() != null && !prefs.getAccount().getSubsciptions().isEmpty()) {
            Subscription active = null;
            for (Subscription subscription : prefs.getAccount().getSubsciptions()) {
                if (subscription.getType() == 0) {
                    active = subscription;
                }
            }
            if (active != null) {
                if (active.getExpirity_time_ms() < System.currentTimeMillis()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing until the requested SKU is loaded. A 0 result from launchBillingFlow is the
     * billing OK code and shows progress; any other result shows an error toast. If a purchase is
     * already stored in prefs, no new flow starts: the stored one is re-verified instead.
     */
    private void purchaseProduct(String prodId) {
        if (products != null && products.size() > 0 && findSkuDetails(products, prodId) != null) {
            Product product = new Product(findSkuDetails(products, prodId), prodId);
            if (prefs.getPurchase() == null) {
                // Only the two plan ids start a flow; any other product type does nothing.
                if (product.getType().equals("no_ads_300")) {
                    if (billingLifecycle.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails()).build()) == 0) {
                        showProgress(1);
                    } else {
                        toast(getString(R.string.Problem_uccurred));
                    }
                } else if (product.getType().equals("premium_year")) {
                    if (billingLifecycle.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails()).build()) == 0) {
                        showProgress(1);
                    } else {
                        toast(getString(R.string.Problem_uccurred));
                    }
                }
            } else {
                toast(getString(R.string.Problem_uccurred));
                verifyPurchase();
            }
        }
    }

    /**
     * Price per month for a yearly SKU: the price in micros divided by 12,000,000. Example:
     * 23,880,000 micros / 12,000,000 = 1.99, giving "1.99USD/" plus the lower-cased month label.
     * Locale.US keeps the dot as the decimal separator.
     */
    private String getPriceText(String id) {

        if (products != null && products.size() > 0 && findSkuDetails(products, id) != null) {
            Product product = new Product(findSkuDetails(products, id), id);
            // price in micros spread over 12 months
            String price = String.format(Locale.US, "%.2f", product.getSkuDetails().getPriceAmountMicros() / 12000000f);
            return price + product.getSkuDetails().getPriceCurrencyCode() + "/" + getString(R.string.Month_str).toLowerCase();

        }
        return null;
    }

    /**
     * Linear scan by getSku(); the first match wins, null if none.
     */
    private SkuDetails findSkuDetails(List<SkuDetails> productDetails, String id) {
        for (SkuDetails skuDetails : productDetails) {
            if (skuDetails.getSku().equals(id)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Both the in-app and the subscription feeds land here, so products collects items from both.
     */
    private void onSkuDetailsMap(HashMap<String, SkuDetails> skusWithSkuDetails) {
        Log.d(logTag, "onChanged: skusWithSkuDetails");
        Log.i(logTag, "onSkuDetailsResponse: count " + skusWithSkuDetails.size());
        setProducts(new ArrayList<>(skusWithSkuDetails.values()));
    }


    /**
     * Returns the store's formatted price string, or null while the SKU is not loaded.
     */
    private String getPrice(String id) {
        if (products != null && products.size() > 0 && findSkuDetails(products, id) != null) {
            Product product = new Product(findSkuDetails(products, id), id);
            return product.getSkuDetails().getPrice();
        } else {
            return null;
        }

    }

    private void handlePurchase(Purchase purchase) {
        Log.d(logTag, "handlePurchase: ");
        Log.d(logTag, "handlePurchase: from prefs");
        // Stored before verifying, so a failed verification can be retried later from updateData
        // or purchaseProduct.
        prefs.setPurchase(purchase);
        verifyPurchase();
    }

    private void onBillingReady(Object event) {
        Log.d(logTag, "onChanged: billingReadyEvent");

        // Purchase history is queried only when the stored subscription has expired; current
        // purchases are queried on every connect.
        if (isSubscriptionExpired()) {
            billingLifecycle.queryPurchasesHistory();
        }

        queryPurchases();
    }

    private void onConsumeEvent(Object event) {
        Log.d(logTag, "onChanged: consumeEvent");
        // A consume event drops the stored purchase, so it is not verified again.
        prefs.clearPurchase();
        hideProgress();
    }

    /**
     * Runs only once a "subs" item is among the products. It reveals the scroll view and fills the
     * monthly price, then the yearly price and its per-month text. It also retries verification of
     * any purchase still stored.
     */
    private void updateData() {
        Log.d(logTag, "updateData: ");
        AnalyticsLogger.logSimpleEvent(PremiumActivity.this, "BILLING SHOW SUCCESS");

        hideProgress();
        Log.d(logTag, "updateData: ready");
        scrollView.setVisibility(View.VISIBLE);
        if (getPrice("no_ads_300") != null) {
            monthPriceView.setText(getPrice("no_ads_300"));
        }

        if (getPrice("premium_year") != null) {
            yearPriceView.setText(getPrice("premium_year"));
            yearMonthView.setText(getPriceText("premium_year"));
        }
        if (prefs.getPurchase() != null) {
            verifyPurchase();
        }
    }

    /**
     * The endpoint is chosen by the first SKU of the stored purchase; other SKUs, an empty SKU
     * list or a null request manager send nothing, and the purchase stays stored.
     */
    private void verifyPurchase() {
        Log.d(logTag, "verifyPurchase: from prefs");
        if (prefs.getPurchase() != null) {

            if (prefs.getPurchase().getSkus().size() > 0 && "no_ads_300".equals(prefs.getPurchase().getSkus().get(0))) {
                Log.d(logTag, "verifyPurchase: no ads from prefs");

                if (getRequestManager() != null) {

                    getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {

                        @Override
                        public void error(VolleyError e, String details) {
                            // The purchase is left in prefs, so a later updateData or subscribe
                            // tap verifies it again.
                            toast(getString(R.string.please_check_your_internet));
                            hideProgress();
                        }

                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(logTag, "verifyPurchase: no ads from prefs response ");
                            prefs.setAccount(response.getAccount());
                            if (prefs.getPurchase() != null) {
                                // Acknowledging reads the token from prefs, so it has to run
                                // before clearPurchase.
                                billingLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            } else if (prefs.getPurchase().getSkus().size() > 0 && "premium_year".equals(prefs.getPurchase().getSkus().get(0))) {
                Log.d(logTag, "verifyPurchase: no ads year from prefs");

                if (getRequestManager() != null) {

                    getRequestManager().subscribePremiumYear(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {

                        @Override
                        public void error(VolleyError e, String details) {
                            toast(getString(R.string.please_check_your_internet));
                            hideProgress();
                        }

                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(logTag, "verifyPurchase: no ads year from prefs response ");
                            prefs.setAccount(response.getAccount());
                            if (prefs.getPurchase() != null) {
                                billingLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends each history record's token to subscribeNoAds whatever its SKU. On success it stores
     * the returned account and logs "monthly" when the first SKU is "no_ads_300", otherwise
     * "yearly". Errors are ignored.
     */
    private void verifyPurchaseRecord(PurchaseHistoryRecord purchaseRecord) {
        Log.d(logTag, "verifyPurchase: ");
        getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), purchaseRecord.getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
            public void response(WrappedResponse response) {
                prefs.setAccount(response.getAccount());
                if (purchaseRecord != null) {
                    purchaseRecord.getSkus();
                    String type;
                    if (purchaseRecord.getSkus().size() > 0 && "no_ads_300".equals(purchaseRecord.getSkus().get(0))) {
                        type = "monthly";
                    } else {
                        type = "yearly";
                    }

                    AnalyticsLogger.logEventWithParams(PremiumActivity.this, "premium_purchase", "type", type);
                }

            }

            @Override
            public void error(VolleyError e, String details) {

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Created before any code that reads the account or the stored purchase.
        prefs = new AppPreferences(this);

        scrollView = findViewById(R.id.scroll_view);
        monthLayout = findViewById(R.id.ll_month);
        yearLayout = findViewById(R.id.ll_year);
        subscribeLayout = findViewById(R.id.ll_subscribe);
        monthPriceView = findViewById(R.id.tv_month_price);
        yearPriceView = findViewById(R.id.tv_year_price);
        trialSubtitleView = findViewById(R.id.premium_start_trial_subtitle);
        yearMonthView = findViewById(R.id.tv_year_month);
        privacyTextView = findViewById(R.id.cancel_sub_desc);
        ImageView closeImageView = findViewById(R.id.iv_close);

        // The trial subtitle is hidden when its text is empty.
        if (trialSubtitleView.getText().toString().isEmpty()) {
            trialSubtitleView.setVisibility(View.GONE);
        }

        closeImageView.setOnClickListener(view -> onBackPressed());

        // Selecting an already selected plan is ignored, so the switch event is logged only on a
        // real change.
        monthLayout.setOnClickListener(view -> {
            if (!view.isSelected()) {
                selectedPlanView.setSelected(false);
                view.setSelected(true);
                selectedPlanView = view;
                AnalyticsLogger.logSimpleEvent(PremiumActivity.this, "switch_to_monthly");
            }
        });

        yearLayout.setOnClickListener(view -> {
            if (!view.isSelected()) {
                selectedPlanView.setSelected(false);
                view.setSelected(true);
                selectedPlanView = view;
                AnalyticsLogger.logSimpleEvent(PremiumActivity.this, "switch_to_yearly");
            }
        });

        subscribeLayout.setOnClickListener(view -> {
            // The purchase starts only when restrictDoubleTap() returns false. The plan follows
            // monthLayout's selection: monthly when it is selected, yearly otherwise.
            if (!restrictDoubleTap()) {
                if (monthLayout.isSelected()) {
                    AnalyticsLogger.logEventWithParams(PremiumActivity.this, "subscribe_now", "type", "monthly");
                    purchaseProduct("no_ads_300");
                } else {
                    AnalyticsLogger.logEventWithParams(PremiumActivity.this, "subscribe_now", "type", "yearly");
                    purchaseProduct("premium_year");
                }
            }
        });

        // Monthly is preselected, which also gives selectedPlanView its first value.
        selectedPlanView = monthLayout;
        selectedPlanView.setSelected(true);

        setupProgress();
        // Progress stays visible until updateData or one of the billing events hides it.
        showProgress();

        isSubscriptionExpired();
        // Get the shared billingLifecycle and register it to observe lifecycle events.
        billingLifecycle = ((MemasikApplication) getApplication()).billingClientLifecycle;
        // Lets the shared billing client follow this activity's lifecycle events.
        getLifecycle().addObserver(billingLifecycle);

        // Subscribe the event indicating BillingClient is ready.
        billingLifecycle.connected.observe(this, new Observer<Object>() {

            @Override
            public void onChanged(Object o) {
                PremiumActivity.this.onBillingReady(o);
            }
        });

        billingLifecycle.inAppSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {

            @Override
            public void onChanged(HashMap<String, SkuDetails> hashMap) {
                PremiumActivity.this.onSkuDetailsMap(hashMap);
            }
        });
        billingLifecycle.subsSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {

            @Override
            public void onChanged(HashMap<String, SkuDetails> hashMap) {
                PremiumActivity.this.onSkuDetailsMap(hashMap);
            }
        });

        // Prefs holds a single purchase, so each handlePurchase replaces the previous one before
        // verifying it; verification reads the token at call time.
        billingLifecycle.purchases.observe(this, new Observer<List<Purchase>>() {

            @Override
            public void onChanged(List<Purchase> list) {
                Log.d(logTag, "onChanged: purchaseUpdateEvent");
                hideProgress();
                if (list != null) {
                    for (Purchase purchase : list) {
                        PremiumActivity.this.handlePurchase(purchase);
                    }
                }
            }
        });

        // Each history record is verified separately, one request per record.
        billingLifecycle.purchaseHistory.observe(this, new Observer<List<PurchaseHistoryRecord>>() {

            @Override
            public void onChanged(List<PurchaseHistoryRecord> list) {
                Log.d(logTag, "onChanged: purchasesEvent");
                if (list != null) {
                    for (PurchaseHistoryRecord p : list) {
                        PremiumActivity.this.verifyPurchaseRecord(p);
                    }
                }
            }
        });

        billingLifecycle.consumed.observe(this, new Observer<Object>() {

            @Override
            public void onChanged(Object o) {
                PremiumActivity.this.onConsumeEvent(o);
            }
        });

        billingLifecycle.purchaseStatus.observe(this, new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean aBoolean) {
                Log.d(logTag, "onChanged: errorEvent");
                // Only an explicit false hides progress; true or null leaves it shown.
                if (aBoolean != null && !aBoolean) {
                    hideProgress();
                }
            }
        });

        AnalyticsLogger.logSimpleEvent(PremiumActivity.this, "show_premium_screen");

        // Assembled as agree text, space, terms, space, "and the" text, space, privacy text and a
        // period; the span offsets below rely on this exact layout.
        String fulltext = getString(R.string.by_subscribing_you_agree) + " " + getString(R.string.terms_of_use) + " " + getString(R.string.and_the) + " " + getString(R.string.Privacy_Policy) + ".";
        SpannableString ss = new SpannableString(fulltext);


        // The +1 skips the space after the agree text. Example: a 30-character agree text puts the
        // terms at 31 up to 31 plus the terms length.
        int termstart = getString(R.string.by_subscribing_you_agree).length() + 1;
        int termend = termstart + getString(R.string.terms_of_use).length();

        UnderlineSpan us = new UnderlineSpan();
        ss.setSpan(us, termstart, termend, 0);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the terms page in a browser.
                AppResources.openInBrowser(PremiumActivity.this, "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/PrivacyTerms%2Fterms.html?alt=media&token=YOUR_STORAGE_TOKEN");
            }
        };

        ss.setSpan(clickableSpan, termstart, termend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The +2 covers the spaces before and after the "and the" text. Example: termend 43 and a
        // 7-character "and the" give privacystart 52.
        int privacystart = termend + getString(R.string.and_the).length() + 2;
        int privacyend = privacystart + getString(R.string.Privacy_Policy).length();

        UnderlineSpan us2 = new UnderlineSpan();
        ss.setSpan(us2, privacystart, privacyend, 0);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the privacy policy page in a browser.
                AppResources.openInBrowser(PremiumActivity.this, "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/privacy%20policy.html?alt=media&token=YOUR_STORAGE_TOKEN");
            }
        };

        ss.setSpan(clickableSpan2, privacystart, privacyend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the clickable spans would not receive taps.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setText(ss);

        privacyTextView.setLinkTextColor(getResources().getColor(R.color.full_gray));
    }

    /**
     * Appends the incoming items. It calls updateData only when any accumulated item has type
     * "subs", so an in-app-only emission keeps the screen hidden. Once a subscription item is
     * present, every later call refreshes the prices again and re-verifies any stored purchase.
     */
    public void setProducts(List products) {
        if (this.products != null) {
            this.products.addAll(products);
            boolean readyToConsume = false;

            for (SkuDetails product : (List<SkuDetails>) this.products) {
                if (product.getType().equals("subs")) {
                    readyToConsume = true;
                }
            }
            Log.d(logTag, "products: subs" + readyToConsume);
            if (readyToConsume) {
                updateData();
            }
        }
    }

    private void queryPurchases() {
        // Delegates to the billing lifecycle; results arrive through the purchases LiveData
        // observed in onCreate.
        billingLifecycle.queryPurchasesDetails();
    }
}
