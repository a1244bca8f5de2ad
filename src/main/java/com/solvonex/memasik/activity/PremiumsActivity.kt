/*
 * Shows the premium subscription screen: two auto-scrolling showcase lists, a monthly or yearly
 * choice, a subscribe button and a terms text with two links. Purchases go through the
 * application's shared BillingClientLifecycle, whose LiveData streams are observed in onCreate and
 * routed to the on* handlers. A finished purchase is stored in prefs, sent to the server through
 * requestManager, and acknowledged and cleared only after the server answers; a stored purchase is
 * re-sent whenever prices load again. Loaded SkuDetails accumulate in one list, which the price
 * labels and the purchase launch both look up by sku string.
 */
package com.solvonex.memasik.activity

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.volley.VolleyError
import com.solvonex.memasik.MemasikApplication
import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.HorizontalSpaceItemDecorator
import com.solvonex.memasik.adapter.PremiumContentAdapter
import com.solvonex.memasik.adapter.PremiumFeaturesAdapter
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.response.Subscription
import com.solvonex.memasik.api.response.WrappedResponse
import com.solvonex.memasik.data.Feature
import com.solvonex.memasik.data.Product
import com.solvonex.memasik.util.BillingClientLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.droidsonroids.gif.GifImageView
import app.api.mapper.AnalyticsLogger
import app.api.mapper.AppResources

class PremiumsActivity : BaseActivity() {

    //region properties
    private lateinit var radioGroup: RadioGroup
    private lateinit var rbMonth: RadioButton
    private lateinit var rbYear: RadioButton
    private lateinit var textViewDiscount: TextView
    private lateinit var recView: RecyclerView
    private lateinit var recViewPremContent: RecyclerView
    /**
     * Holds the coroutine of the endless feature-carousel scroll; it runs in lifecycleScope, so it
     * is cancelled when the activity is destroyed.
     */
    private var priceJob: Job? = null
    private lateinit var llSubscribe: LinearLayout
    private lateinit var ivClose: ImageView
    private lateinit var ivCloseActivity: ImageView
    private lateinit var ivPremGif: GifImageView
    private lateinit var thanksTextView: TextView
    private lateinit var terms: TextView

    private lateinit var premFeatureAdapter: PremiumFeaturesAdapter
    private lateinit var premContentAdapter: PremiumContentAdapter

    /**
     * Milliseconds between scroll steps. With the pixel steps below, the carousel moves about 5 px
     * every 25 ms (200 px/s) and the content list about 80 px/s.
     */
    private val scrollDelay = 25L
    private val horizontalScrollStep = 5
    private val verticalScrollStep = 2

    private val logTag = "BillingLifecyclePremium"
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    /**
     * Grows with every SkuDetails batch and is never cleared, so the same sku can appear more than
     * once; lookups take the first match.
     */
    private val skuDetails: ArrayList<SkuDetails> = ArrayList()
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premiums)

        radioGroup = findViewById(R.id.radio_group)
        rbMonth = findViewById(R.id.rb_month_subscription)
        rbYear = findViewById(R.id.rb_year_subscription)
        textViewDiscount = findViewById(R.id.tv_discount)
        recView = findViewById(R.id.rv_new_features)
        recViewPremContent = findViewById(R.id.rv_premium)
        llSubscribe = findViewById(R.id.ll_subscribe)
        ivClose = findViewById(R.id.iv_close_back)
        ivCloseActivity = findViewById(R.id.iv_close)
        ivPremGif = findViewById(R.id.iv_like)
        thanksTextView = findViewById(R.id.tv_thanks)
        terms = findViewById(R.id.cancel_sub_desc)

        val application = application as MemasikApplication
        // The billing client belongs to the application, so this screen shares its connection
        // state and LiveData with any other screen using it.
        billingClientLifecycle = (application as MemasikApplication).billingClientLifecycle

        // Lets the billing client follow this activity's lifecycle; the observers below rely on it
        // producing connected, details and purchase events.
        lifecycle.addObserver(billingClientLifecycle)
        ivClose.setOnClickListener { onBackPressed() }
        ivCloseActivity.setOnClickListener { onBackPressed() }

        // Adapters must exist before loadFeatures submits lists into them.
        initAdapters()

        hasExpiredSubscription()
        loadFeatures()
        applyNightTheme()
        onRadioGroupSetup()
        // A user who already has the base feature sees the thanks state instead of the purchase
        // controls.
        if (prefs.isBaseFeatureEnabled) {
            showThanksState()
        }

        // The content list scrolls by itself and ignores touches
        recViewPremContent.setOnTouchListener { view, motionEvent -> true }

        // Taps that restrictDoubleTap reports as repeated are ignored. With no radio button
        // checked nothing is bought.
        llSubscribe.setOnClickListener {
            if (!restrictDoubleTap()) {
                if (rbMonth.isChecked) {
                    AnalyticsLogger.logEvent(this, "subscribe_now", "type", "monthly")
                    purchaseSku("no_ads_300")
                } else if (rbYear.isChecked) {
                    AnalyticsLogger.logEvent(this, "subscribe_now", "type", "yearly")
                    purchaseSku("premium_year")
                }
            }
        }

        // Each observer is bound to this activity, so events only arrive while it is at least
        // started; the casts assume the LiveData carries exactly these types.
        billingClientLifecycle.connected.observe(this, {
            onBillingReady()
        })
        // Both in-app and subscription details go through the same handler, so prices update only
        // once a batch brings at least one SUBS entry.
        billingClientLifecycle.inAppSkuDetails.observe(this, { details ->
            onSkuDetailsLoaded(
                details as HashMap<String, SkuDetails>
            )
        })

        billingClientLifecycle.subsSkuDetails.observe(this, { details ->
            onSkuDetailsLoaded(
                details as HashMap<String, SkuDetails>
            )
        })
        billingClientLifecycle.purchases.observe(this, { purchases ->
            onPurchasesUpdated(
                purchases as List<Purchase>
            )
        })
        billingClientLifecycle.purchaseHistory.observe(this, { purchases ->
            onPurchaseHistory(
                purchases as List<PurchaseHistoryRecord>
            )
        })
        billingClientLifecycle.consumed.observe(this, {
            onConsumed()
        })
        // purchaseStatus is read as a connection flag: false only hides the progress indicator.
        billingClientLifecycle.purchaseStatus.observe(this, {
            onErrorEvent(
                it as Boolean
            )
        })


        AnalyticsLogger.logSimpleEvent(this, "show_premium_screen")

        // Built as: cancel text, newline, agree text, space, terms, space, "and the" text, space,
        // privacy text, period. The span offsets below depend on this exact layout.
        val text = SpannableString(
            "${getString(R.string.If_you_cancel_before)}\n" +
                    "${getString(R.string.by_subscribing_you_agree)} ${getString(R.string.terms_of_use)} ${getString(
                        R.string.and_the
                    )} ${getString(R.string.Privacy_Policy)}."
        )

        val firstPart =
            getString(R.string.If_you_cancel_before) + "\n" + getString(R.string.by_subscribing_you_agree)
        // The +1 skips the space before the terms text. Example: cancel "ab" and agree "cde" give
        // firstPart "ab\ncde" of length 6, so the terms start at index 7.
        val startIndexTerms = firstPart.length + 1
        val endIndexTerms = startIndexTerms + getString(R.string.terms_of_use).length
        text.setSpan(UnderlineSpan(), startIndexTerms, endIndexTerms, 0)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AppResources.openInBrowser(
                    this@PremiumsActivity,
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/PrivacyTerms%2Fterms%2019.05.21.html?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                )
            }
        }, startIndexTerms, endIndexTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val andThe = getString(R.string.and_the)
        // The +2 skips the spaces on both sides of the "and the" text. Continuing the example with
        // terms "xy" (end 9) and "and", the privacy text starts at 9 + 3 + 2 = 14.
        val startIndexPrivacyPolicy = endIndexTerms + andThe.length + 2
        val endIndexPrivacyPolicy = startIndexPrivacyPolicy + getString(R.string.Privacy_Policy).length
        text.setSpan(UnderlineSpan(), startIndexPrivacyPolicy, endIndexPrivacyPolicy, 0)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AppResources.openInBrowser(
                    this@PremiumsActivity,
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy%2019.05.21.html?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                )
            }
        }, startIndexPrivacyPolicy, endIndexPrivacyPolicy,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Without LinkMovementMethod the ClickableSpans would be drawn but taps would not reach
        // them.
        terms.setMovementMethod(LinkMovementMethod.getInstance())
        terms.setText(text)
        terms.setLinkTextColor(resources.getColor(R.color.full_gray))
    }

    /**
     * Only the visibility of the discount label follows the selection; the purchase code reads the
     * radio buttons directly.
     */
    private fun onRadioGroupSetup() {
        radioGroup.setOnCheckedChangeListener { radioGroup, id: Int ->
            when (id) {
                R.id.rb_month_subscription -> textViewDiscount.visibility = View.GONE
                R.id.rb_year_subscription -> textViewDiscount.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Vertical content list; starts the endless scroll as soon as the list is submitted.
     */
    private fun setContentList(list: List<Feature>) {
        recViewPremContent.layoutManager = LinearLayoutManager(
            recViewPremContent.context,
            RecyclerView.VERTICAL, false
        )
        recViewPremContent.adapter = premContentAdapter
        premContentAdapter.submitList(list)
        lifecycleScope.launch {
            autoScrollContent()
        }
    }

    /**
     * Called once from loadFeatures; each call would add another decoration and stack the spacing.
     */
    private fun setFeatureList(list: List<Feature>) {
        val horizontalSpaceItemDecorator =
            HorizontalSpaceItemDecorator(resources.getDimensionPixelSize(R.dimen._16dp))

        recView.layoutManager = LinearLayoutManager(recView.context, RecyclerView.HORIZONTAL, false)
        recView.adapter = premFeatureAdapter
        recView.addItemDecoration(horizontalSpaceItemDecorator)
        premFeatureAdapter.submitList(list)
        // Start in the middle so the feature carousel can scroll for a long time
        recView.scrollToPosition(Int.MAX_VALUE / 2)

        priceJob = lifecycleScope.launch {
            autoScrollFeatures()
        }
    }

    /**
     * Hides the subscribe button, plan choice and discount and shows the thanks gif and text;
     * nothing here makes the hidden controls visible again.
     */
    private fun showThanksState() {
        llSubscribe.visibility = View.GONE
        radioGroup.visibility = View.GONE
        textViewDiscount.visibility = View.GONE

        ivPremGif.visibility = View.VISIBLE
        thanksTextView.visibility = View.VISIBLE
    }

    /**
     * Fixed showcase data: a null text means the item shows only its image. The content list
     * repeats one image twice so the rotation in autoScrollContent has items to move.
     */
    private fun loadFeatures() {
        val premiumFeaturesList = listOf(
            Feature(R.drawable.fonts, R.string.unlock_all_fonts),
            Feature(R.drawable.no_ads, null),
            Feature(R.drawable.i100k_templates, R.string._100k_templates),
            Feature(R.drawable.delete_watermark, null),
            Feature(R.drawable.gif_av, null),
            Feature(R.drawable.no_limit_posts, R.string.no_limit_for_posting),
            Feature(R.drawable.colorful_fonts, R.string.colorful_fonts)
        )
        val premiumContentList = listOf(
            Feature(R.drawable.content_for_premium, null),
            Feature(R.drawable.content_for_premium, null)
        )
        setFeatureList(premiumFeaturesList)
        setContentList(premiumContentList)
    }

    /**
     * Appends the batch, then checks the whole accumulated list, so an in-app batch arriving after
     * a subscription batch still refreshes the prices.
     */
    fun addSkuDetails(skuDetailsList: List<SkuDetails>) {
        skuDetails.addAll(skuDetailsList)

        var subs = false
        skuDetails.forEach { detail ->
            if (detail.type == BillingClient.SkuType.SUBS) {
                subs = true
            }
        }
        Log.d(logTag, "products: subs$subs")
        if (subs) {
            updatePrices()
        }
    }

    /**
     * Only the map values are kept; the sku keys are read back from each SkuDetails.
     */
    private fun onSkuDetailsLoaded(skusWithSkuDetails: HashMap<String, SkuDetails>) {
        Log.d(logTag, "onChanged: skusWithSkuDetails")
        Log.i(logTag, "onSkuDetailsResponse: count ${skusWithSkuDetails.size}")
        addSkuDetails(ArrayList(skusWithSkuDetails.values))
    }

    /**
     * Returns the price of the first stored details whose sku matches, or null when nothing is
     * loaded or the sku is missing; callers then leave the label text as it was.
     */
    private fun getPrice(sku: String): String? {
        if (skuDetails.size > 0) {
            val findSkuDetails = findSkuDetails(skuDetails, sku)
            if (findSkuDetails != null) {
                return Product(
                    findSkuDetails(
                        skuDetails,
                        sku
                    )!!, sku
                ).skuDetails.price
            }
        }
        return null
    }

    /**
     * Stores the purchase before verifying, so a failed server call leaves it in prefs for a later
     * retry from updatePrices or purchaseSku.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.d(logTag, "handlePurchase: ")
        Log.d(logTag, "handlePurchase: from prefs")
        prefs.purchase = purchase
        verifyPurchase()
    }

    private fun initAdapters() {
        premContentAdapter = PremiumContentAdapter()
        premFeatureAdapter = PremiumFeaturesAdapter()
    }

    /**
     * Purchase history is asked for only when the stored account has an expired subscription; the
     * current purchases are queried every time billing connects.
     */
    private fun onBillingReady() {
        Log.d(logTag, "onChanged: billingReadyEvent")
        if (hasExpiredSubscription()) {
            billingClientLifecycle.queryPurchasesHistory()
        }
        queryPurchases()
    }

    /**
     * Each purchase replaces the one stored in prefs before being verified, so in a multi-purchase
     * list each is sent in turn.
     */
    private fun onPurchasesUpdated(purchases: List<Purchase>) {
        Log.d(logTag, "onChanged: purchaseUpdateEvent")
        hideProgress()
        purchases.forEach { purchase ->
            handlePurchase(purchase)
        }
    }

    /**
     * Every history record is sent to the server; the answers only update the account and
     * analytics.
     */
    private fun onPurchaseHistory(purchases: List<PurchaseHistoryRecord>) {
        Log.d(logTag, "onChanged: purchasesEvent")
        purchases.forEach { purchase ->
            verifyHistoryRecord(purchase)
        }
    }

    /**
     * Clearing the stored purchase stops updatePrices and purchaseSku from re-sending it.
     */
    private fun onConsumed() {
        Log.d(logTag, "onChanged: consumeEvent")
        prefs.clearPurchase()
        hideProgress()
    }

    private fun onErrorEvent(connected: Boolean) {
        Log.d(logTag, "onChanged: errorEvent")
        if (!connected) {
            hideProgress()
        }
    }

    /**
     * Runs after subscription details arrive: fills the radio labels, e.g. "price/month text", and
     * re-sends any purchase still waiting in prefs.
     */
    private fun updatePrices() {
        Log.d(logTag, "updateData: ")
        AnalyticsLogger.logSimpleEvent(this, "BILLING SHOW SUCCESS")
        hideProgress()
        Log.d(logTag, "updateData: ready")
        val priceSubscribe = getPrice("no_ads_300")
        if (priceSubscribe != null) rbMonth.text =
            getPrice("no_ads_300") + "/" + getString(R.string.Month_str)
        val priceSubscribeYear = getPrice("premium_year")
        if (priceSubscribeYear != null) rbYear.text =
            getPrice("premium_year") + "/" + getString(R.string.Year_str)
        if (prefs.purchase != null) {
            verifyPurchase()
        }
    }

    /**
     * When the current account is not signed in but a guest token exists, the refreshed account is
     * saved as the guest account.
     */
    private fun refreshAccount() {
        if (!prefs.account.isSignedIn && prefs.guestAccount.token != null) {
            prefs.saveGuestAccount(prefs.account)
        }
    }

    /**
     * Sends the stored purchase token with the account token to the server. Only after a response
     * is the purchase acknowledged and cleared, and the thanks state shown if the new account has
     * the base feature; on an error the user is told to check the connection and the purchase
     * stays stored.
     */
    private fun verifyPurchase() {
        Log.d(logTag, "verifyPurchase: from prefs")
        if (prefs.purchase != null) {
            if (prefs.purchase != null) {
                Log.d(logTag, "verifyPurchase: no ads from prefs")
                val requestManager = requestManager
                if (requestManager != null) {
                    requestManager.subscribeNoAds(
                        prefs.account.token, prefs.purchase.purchaseToken,
                        object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                            override fun error(error: VolleyError, errorCode: String) {
                                toast(getString(R.string.please_check_your_internet))
                                hideProgress()
                            }

                            override fun response(response: WrappedResponse) {
                                Log.d(logTag, "verifyPurchase: no ads from prefs response ")
                                // The server's account replaces the local one first, so
                                // isBaseFeatureEnabled below reflects the new subscription.
                                prefs.account = response.account
                                refreshAccount()
                                if (prefs.purchase != null) billingClientLifecycle.acknowledgePurchase(
                                    prefs.purchase.purchaseToken
                                )
                                prefs.clearPurchase()
                                hideProgress()
                                if (prefs.isBaseFeatureEnabled) {
                                    setResult(RESULT_OK)
                                    showThanksState()
                                }
                            }
                        })
                }
            } else if (prefs.purchase.skus.size > 0 && prefs.purchase.skus[0] == "premium_year") {
                Log.d(logTag, "verifyPurchase: no ads year from prefs")
                if (requestManager != null) {
                    requestManager.subscribePremiumYear(
                        prefs.account.token, prefs.purchase.purchaseToken,
                        object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                            override fun error(error: VolleyError, errorCode: String) {
                                toast(getString(R.string.please_check_your_internet))
                                hideProgress()
                            }

                            override fun response(response: WrappedResponse) {
                                Log.d(logTag, "verifyPurchase: no ads year from prefs response ")
                                prefs.account = response.account
                                refreshAccount()
                                if (prefs.purchase != null) billingClientLifecycle.acknowledgePurchase(
                                    prefs.purchase.purchaseToken
                                )
                                prefs.clearPurchase()
                                hideProgress()
                                setResult(RESULT_OK)
                                if (prefs.isBaseFeatureEnabled) {
                                    setResult(RESULT_OK)
                                    showThanksState()
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Sends a history record's token to the server without showing progress; errors are dropped
     * silently.
     */
    private fun verifyHistoryRecord(record: PurchaseHistoryRecord) {
        Log.d(logTag, "verifyPurchase: ")
        requestManager.subscribeNoAds(
            prefs.account.token, record.purchaseToken,
            object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                override fun error(error: VolleyError, errorCode: String) {}
                override fun response(response: WrappedResponse) {
                    prefs.account = response.account
                    refreshAccount()
                    record?.let {
                        // Records whose first sku is "no_ads_300" are logged as monthly; every
                        // other record, including one with no skus, is logged as yearly.
                        val skuType = if (it.skus.size > 0 && it.skus[0] == "no_ads_300") {
                            "monthly"
                        } else {
                            "yearly"
                        }
                        AnalyticsLogger.logEvent(
                            this@PremiumsActivity,
                            "premium_purchase", "type", skuType
                        )
                    }
                }
            })
    }

    /**
     * Looks at the account's subscriptions, keeps the last one with type 0 and returns true only
     * when its expiry time is already in the past. No account, no list or no such entry gives
     * false.
     */
    private fun hasExpiredSubscription(): Boolean {
        Log.d(logTag, "verifySubscription: ")
        if (prefs.account != null) {
            val subsciptions = prefs.account.subsciptions
            if (subsciptions != null) {
                var subscription: Subscription? = null
                for (s in subsciptions) {
                    if (s.type == 0) {
                        subscription = s
                    }
                }
                if (subscription != null && subscription.expirity_time_ms < System.currentTimeMillis()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Results come back through the purchases LiveData observed in onCreate.
     */
    private fun queryPurchases() {
        billingClientLifecycle.queryPurchasesDetails()
    }

    /**
     * Loops until lifecycleScope cancels it; delay is the suspension point where cancellation
     * takes effect.
     */
    private suspend fun autoScrollContent() {
        while (true) {
            if (recViewPremContent.canScrollVertically(1)) {
                recViewPremContent.smoothScrollBy(0, verticalScrollStep)
            } else {
                // At the bottom: rotate the list so the scrolling can go on
                val layoutManager = recViewPremContent.layoutManager as LinearLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                // -1 means no item is visible, e.g. before layout, so the list is left as it is.
                if (lastVisiblePosition != -1) {
                    val list: List<Feature> = premContentAdapter.currentList
                    val subList1 = list.subList(0, lastVisiblePosition)
                    val subList2 = list.subList(lastVisiblePosition, list.size)
                    // Moves the items from the last visible one onward to the front. Example: [A,
                    // B, C, D] with last visible 2 becomes [C, D, A, B]; with last visible 0 the
                    // list is unchanged.
                    val newList = subList2 + subList1
                    premContentAdapter.submitList(newList)
                }
            }
            delay(scrollDelay)
        }
    }

    /**
     * Scrolls right forever; the carousel was positioned at 1073741823 so there is room to go on.
     */
    private suspend fun autoScrollFeatures() {
        while (true) {
            recView.smoothScrollBy(horizontalScrollStep, 0)
            delay(scrollDelay)
        }
    }

    /**
     * Does nothing until details are loaded; the chosen sku must be among them. A purchase still
     * stored in prefs blocks a new flow: the user gets an error toast and the stored one is
     * verified again.
     */
    private fun purchaseSku(sku: String) {
        if (skuDetails.size > 0) {
            val installSkuDetails = Product(
                findSkuDetails(
                    skuDetails,
                    sku
                )!!, sku
            )
            if (prefs.purchase == null) {
                val noAds = installSkuDetails.type == "no_ads_300"
                if (noAds) {
                    val responseCode = billingClientLifecycle.launchBillingFlow(
                        this,
                        BillingFlowParams.newBuilder()
                            .setSkuDetails(installSkuDetails.skuDetails).build()
                    )
                    // OK means only that the billing screen was launched; the result arrives later
                    // through the purchases observer, which hides the progress.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        showProgress(1)
                    } else {
                        toast(getString(R.string.Problem_uccurred))
                    }
                } else {
                    if (installSkuDetails.type == "premium_year") {
                        val responseCode = billingClientLifecycle.launchBillingFlow(
                            this,
                            BillingFlowParams.newBuilder()
                                .setSkuDetails(installSkuDetails.skuDetails).build()
                        )
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            showProgress(1)
                        } else {
                            toast(getString(R.string.Problem_uccurred))
                        }
                    }
                }
            } else {
                toast(getString(R.string.Problem_uccurred))
                verifyPurchase()
            }
        }
    }

    /**
     * Only night mode changes anything; in day mode the layout's own backgrounds and gif stay.
     */
    private fun applyNightTheme() {
        val currentNightMode = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            rbMonth.background = ContextCompat.getDrawable(this, R.drawable.radio_selector_night)
            rbYear.background = ContextCompat.getDrawable(this, R.drawable.radio_selector_night)
            textViewDiscount.background = ContextCompat.getDrawable(this, R.drawable.discount_label_red_night)
            val gifFromResource = pl.droidsonroids.gif.GifDrawable(resources, R.drawable.like_gif_dark)
            ivPremGif.setImageDrawable(gifFromResource)
        }
    }

    companion object {
        /**
         * Linear search returning the first entry whose sku equals the argument, or null if none
         * does.
         */
        private fun findSkuDetails(list: List<SkuDetails>, sku: String): SkuDetails? {
            for (details in list) {
                if (details.sku == sku) {
                    return details
                }
            }
            return null
        }
    }

}
