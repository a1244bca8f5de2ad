/*
 * Shows a timed subscription offer: the first display stores a 15-minute deadline in prefs, later
 * displays count down to that same deadline, and the screen closes when it runs out. Billing data
 * arrives through LiveData observers on the application's shared BillingClientLifecycle. SKU
 * details accumulate in products and drive the price and savings texts. A new purchase is saved to
 * prefs, then verified with the server through requestManager, and stays there until the server
 * accepts it, so each price refresh retries verification. When the stored premium subscription has
 * expired, purchase history is queried and each record is sent to the server.
 */
package com.solvonex.memasik.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.api.mapper.AnalyticsLogger
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.volley.VolleyError
import com.solvonex.memasik.MemasikApplication
import com.solvonex.memasik.R
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.response.Subscription
import com.solvonex.memasik.api.response.WrappedResponse
import com.solvonex.memasik.data.Product
import com.solvonex.memasik.util.BillingClientLifecycle
import java.util.Locale

class LimitedOfferActivity : BaseMediaActivity() {

    /**
     * Taken from the application in onCreate and added as a lifecycle observer, so it follows this
     * activity's lifecycle; its LiveData drives the billing callbacks below.
     */
    private lateinit var billingClientLifecycle: BillingClientLifecycle

    private var subscribeLayout: View? = null
    private lateinit var radioGroup: RadioGroup
    private lateinit var divider: View
    private lateinit var textViewDiscount: TextView
    private lateinit var rbYear: RadioButton
    private lateinit var tvYear: TextView
    private lateinit var tvSave: TextView

    private lateinit var offerTimeLeft: TextView

    /**
     * Picks the layout in onCreate: 0 is limited_offer_activity and 1 is activity_chrismas_banner.
     * Only 0 looks up tv_time_left, so offerTimeLeft is set and the countdown started only for 0.
     */
    private var layoutType: Int = 0

    private var countDownTimer: CountDownTimer? = null
    private val strikethroughSpan = StrikethroughSpan()
    private val logTag = "BillingLifecyclePremium"

    /**
     * 1000 ms × 60 × 15 = 900000 ms, which is 15 minutes.
     */
    private val offerDurationMs = 1000 * 60 * 15L

    /**
     * Collects SKU details from both the subscription and the in-app LiveData and is appended to
     * on every emission; lookups take the first entry whose sku matches.
     */
    private val products: MutableList<SkuDetails> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when (layoutType) {
            0 -> setContentView(R.layout.limited_offer_activity)
            1 -> setContentView(R.layout.activity_chrismas_banner)
        }


        var now = System.currentTimeMillis()

        // A stored expiry of 0 means no deadline yet, so only the first display starts the
        // 15-minute window; later openings keep the same deadline instead of restarting it.
        if (prefs.getLimitOfferExpireTime() == 0L) {
            prefs.setLimitOfferExpireTime((now + offerDurationMs))
        }

        prefs.setLimitedOffer(true)

        subscribeLayout = findViewById(R.id.ll_subscribe)
        radioGroup = findViewById(R.id.radio_group)
        divider = findViewById(R.id.divider)
        textViewDiscount = findViewById(R.id.tv_save)
        rbYear = findViewById(R.id.rb_year_subscription)
        tvYear = findViewById(R.id.tv_year_subscription)
        tvSave = findViewById(R.id.tv_save)
        // offerTimeLeft stays uninitialised for any other layout, which is why startCountDown
        // below sits behind the same check.
        if (layoutType == 0) offerTimeLeft = findViewById(R.id.tv_time_left)

        val closeView: ImageView = findViewById(R.id.iv_close)

        // words and image are used only when the exit button forwards them to ExportActivity.
        val words = intent.getStringExtra("words")
        val image = intent.getStringExtra("image")

        closeView.setOnClickListener { onExitClicked(words, image, it) }

        subscribeLayout?.setOnClickListener { onSubscribeClicked(it) }

        setupProgress()

        showProgress()

        hasExpiredSubscription()

        setupRadioGroupListener()

        if (layoutType == 0) {
            // The timer starts only while the stored deadline is still ahead, running for the
            // remaining time. For example, a deadline 600000 ms ahead gives a 10-minute countdown.
            // Once the deadline has passed, no timer starts and the time text keeps its layout
            // value.
            if (prefs.getLimitOfferExpireTime() > System.currentTimeMillis()) {
                startCountDown(prefs.getLimitOfferExpireTime() - System.currentTimeMillis())
            }
        }

        // Observers are attached after every view is found, because their callbacks write to
        // tvYear, tvSave and the progress view.
        billingClientLifecycle = (application as MemasikApplication).billingClientLifecycle
        lifecycle.addObserver(billingClientLifecycle)

        billingClientLifecycle.connected.observe(this) { onBillingReady(it) }

        billingClientLifecycle.subsSkuDetails.observe(
            this,
            { skuDetailsHashMap -> onSkuDetailsLiveData(skuDetailsHashMap) })

        // In-app and subscription maps both end in onSkuDetailsResponse, so products holds both
        // kinds of SKU.
        billingClientLifecycle.inAppSkuDetails.observe(this, { data ->
            @Suppress("UNCHECKED_CAST")
            onSkuDetailsResponse(data as HashMap<String, SkuDetails>)
        })

        billingClientLifecycle.purchases.observe(this, { purchases -> onPurchaseUpdate(purchases as List<Purchase?>) })

        billingClientLifecycle.purchaseHistory.observe(this, { purchases -> onPurchaseHistory(purchases as List<PurchaseHistoryRecord>?) })

        billingClientLifecycle.consumed.observe(this, { data -> onConsumeEvent(data) })

        // onErrorEvent hides progress only when the posted value is false.
        billingClientLifecycle.purchaseStatus.observe(this) { isError -> onErrorEvent(isError as Boolean?) }

        AnalyticsLogger.logSimpleEvent(this, "premium_limited_offer")


    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks and onFinish, which would otherwise keep writing to
        // offerTimeLeft and call finish on this activity through the reference the timer holds.
        countDownTimer?.cancel()
    }

    private fun setupRadioGroupListener() {
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            onPlanChecked(
                group,
                checkedId
            )
        }
    }

    private fun startCountDown(millisInFuture: Long) {
        val timer = OfferCountDownTimer(millisInFuture, this)
        timer.start()
        // Kept so onDestroy can cancel it.
        countDownTimer = timer
    }

    private class OfferCountDownTimer(
        millisInFuture: Long,
        private val activity: LimitedOfferActivity
    ) : CountDownTimer(millisInFuture, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Example: 754000 ms left gives minutes 12, hour 0, minute 12 and sec 754000 % 60000 /
            // 1000 = 34, shown as "00:12:34". The hour always gets exactly one leading 0.
            val time_sleep = (60 * 1000).toLong()
            val minutes = millisUntilFinished / time_sleep
            val hour = minutes / 60
            val minute = minutes % 60
            val sec = millisUntilFinished % (time_sleep) / 1000
            var s = "0$hour:"
            if (minute < 10) {
                s += "0"
            }
            s += "$minute:"
            if (sec < 10) {
                s += "0"
            }
            s += "" + sec
            activity.offerTimeLeft.text = s
        }

        override fun onFinish() {
            activity.offerTimeLeft.text = "00:00:00"
            // When the countdown ends, the display is zeroed and the offer screen closes.
            activity.finish()
        }

    }

    /**
     * Runs on each SKU emission once a product of type subs is present. The year row becomes the
     * struck-through premium_year price, a slash, the premium_promo price and the Year_str text,
     * for example "$29.99/$14.99 Year" with "$29.99" struck through.
     */
    private fun refreshPriceUi() {
        Log.d(logTag, "updateData: ")
        AnalyticsLogger.logSimpleEvent(this, "BILLING SHOW SUCCESS")
        hideProgress()
        Log.d(logTag, "updateData: ready")
        getPriceText("premium_promo")?.let {
            val price = getPriceText("premium_year")
            val spanString = SpannableString(price)
            val spannableStringBuilder = SpannableStringBuilder()
            spanString.setSpan(strikethroughSpan, 0, spanString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(spanString)
            spannableStringBuilder.append("/" + getPriceText("premium_promo"))
            // Saved before the year word is appended, and toString drops the span, so prefs keeps
            // plain "$29.99/$14.99".
            prefs.setLimitedSubscriptionPrice(spannableStringBuilder.toString())
            spannableStringBuilder.append(" ")
            spannableStringBuilder.append(getString(R.string.Year_str))
            tvYear.text = spannableStringBuilder

        }

        getSavingsText("premium_year", "premium_promo")?.let {
            // With a USD promo and a saving of 15.00, this shows "SAVE USD", a line break, then
            // "15.00".
            tvSave.text = "SAVE " + getPriceCurrencyCode2("premium_promo") + "\n" + getSavingsText(
                "premium_year",
                "premium_promo"

            )
        }

        // A purchase still in prefs means an earlier server verification did not finish, so each
        // refresh tries it again.
        if (prefs.getPurchase() != null) {
            verifyPremiumFromPrefs()
        }
    }

    private fun verifyPremiumFromPrefs() {
        Log.d(logTag, "verifyPurchase: from prefs")

        if (prefs.getPurchase() != null) {

            // Branches on the first SKU of the stored purchase. no_ads_300 goes to subscribeNoAds
            // and premium_promo goes to subscribePremiumPromo; any other SKU sends nothing and
            // leaves the purchase in prefs.
            if (prefs.getPurchase().skus.size > 0 &&
                prefs.getPurchase().skus[0] == "no_ads_300"
            ) {
                Log.d(logTag, "verifyPurchase: no ads from prefs")

                requestManager?.subscribeNoAds(
                    prefs.getAccount().token,
                    prefs.getPurchase().purchaseToken,
                    object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                        // On failure the purchase stays in prefs, so a later refreshPriceUi
                        // retries it.
                        override fun error(error: VolleyError, errorCode: String) {
                            toast(getString(R.string.please_check_your_internet))
                            hideProgress()
                        }

                        override fun response(result: WrappedResponse) {
                            Log.d(logTag, "verifyPurchase: no ads from prefs response ")
                            prefs.setAccount(result.account)
                            // The stored purchase is read for acknowledgement before clearPurchase
                            // runs; in the reverse order there would be no token left to
                            // acknowledge.
                            prefs.getPurchase()?.let {
                                billingClientLifecycle.acknowledgePurchase(it.purchaseToken)
                            }
                            prefs.clearPurchase()
                            hideProgress()
                            // The screen closes with RESULT_OK only when prefs reports the base
                            // feature as enabled; otherwise it stays open with progress hidden.
                            if (prefs.isBaseFeatureEnabled()) {
                                setResult(RESULT_OK)
                                finish()
                            }
                        }

                    })
            } else {
                if (prefs.getPurchase().skus.size > 0 &&
                    prefs.getPurchase().skus[0] == "premium_promo"
                ) {
                    Log.d(
                        logTag,
                        "verifyPurchase: no ads year from prefs"
                    )
                    requestManager?.subscribePremiumPromo(
                        prefs.getAccount().token,
                        prefs.getPurchase().purchaseToken,
                        object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                            override fun error(error: VolleyError, errorCode: String) {
                                toast(getString(R.string.please_check_your_internet))
                                hideProgress()
                            }

                            // Same sequence as the no_ads_300 branch: store the account,
                            // acknowledge, clear the pending purchase, hide progress, then close
                            // if the base feature is enabled.
                            override fun response(result: WrappedResponse) {
                                Log.d(
                                    logTag,
                                    "verifyPurchase: no ads year from prefs response "
                                )
                                prefs.setAccount(result.account)
                                prefs.getPurchase()?.let {
                                    billingClientLifecycle.acknowledgePurchase(
                                        it.purchaseToken
                                    )
                                }
                                prefs.clearPurchase()
                                hideProgress()
                                if (prefs.isBaseFeatureEnabled()) {
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }

                        })
                }
            }
        }
    }

    /**
     * Sends the history record's token through subscribeNoAds whatever its SKU, then stores the
     * returned account. Errors are dropped, so a failed record is not retried here.
     */
    private fun submitPurchaseRecord(b: PurchaseHistoryRecord) {
        Log.d(logTag, "verifyPurchase: ")
        requestManager.subscribeNoAds(
            prefs.getAccount().token,
            b.purchaseToken,
            object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                override fun error(error: VolleyError, errorCode: String) {
                }

                override fun response(result: WrappedResponse?) {
                    prefs.setAccount(result!!.account)
                    if (b != null) {
                        val type: String =
                            if (b.skus.size > 0 &&
                                b.skus[0] == "no_ads_300"
                            ) "monthly" else "yearly"
                        AnalyticsLogger.logEventWithParams(
                            this@LimitedOfferActivity,
                            "premium_limited_offer_purchased",
                            "type",
                            type
                        )
                    }
                }
            })
    }

    /**
     * Once billing reports a connection, history is queried only if the stored premium
     * subscription has expired; the results arrive in onPurchaseHistory.
     */
    private fun onBillingReady(o: Any?) {
        Log.d(logTag, "onChanged: billingReadyEvent")
        if (hasExpiredSubscription())
            billingClientLifecycle.queryPurchasesHistory()
    }

    /**
     * Scans the account's subscriptions for type 0, and the last such entry in list order wins. No
     * account, no list or no type-0 entry gives false.
     */
    private fun hasExpiredSubscription(): Boolean {
        Log.d(logTag, "verifySubscription: ")
        var premiumSubscription: Subscription? = null
        if (prefs.getAccount() != null) {
            val subscriptions: MutableList<Subscription>? = prefs.getAccount().subsciptions
            if (subscriptions != null) {
                for (s in subscriptions) {
                    if (s.type == 0) {
                        premiumSubscription = s
                    }
                }
                // True only when that entry's expiry is before now. For example, an expiry 1000 ms
                // in the past returns true.
                return premiumSubscription != null && premiumSubscription.expirity_time_ms < System.currentTimeMillis()
            }
        }
        return false
    }

    private fun onSkuDetailsLiveData(skuDetailsHashMap: HashMap<String, SkuDetails>) {
        onSkuDetailsResponse(skuDetailsHashMap)
    }

    /**
     * Called with the full map on every emission, so the same SKU can appear several times in
     * products.
     */
    fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>) {
        products.addAll(skuDetails)

        var isReady = false

        // The price UI waits for at least one product of type subs; in-app details alone do not
        // trigger it.
        for (skuDetail in products) {
            if (skuDetail.type == "subs") {
                isReady = true
            }
        }

        Log.d(logTag, "products: subs" + isReady)

        if (isReady) {
            refreshPriceUi()
        }

    }

    private fun onPurchaseUpdate(data: List<Purchase?>) {
        Log.d(logTag, "onChanged: purchaseUpdateEvent")
        // Progress is hidden first because the billing flow has returned. Each purchase is
        // asserted non-null, so a null entry throws.
        hideProgress()
        for (purchase in data) {
            handlePurchase(purchase!!)
        }
    }


    private fun onSkuDetailsResponse(skuDetailsHashMap: HashMap<String, SkuDetails>) {
        Log.d(logTag, "onChanged: skusWithSkuDetails")
        Log.i(logTag, "onSkuDetailsResponse: count " + skuDetailsHashMap.size)
        onSkuDetailsLoaded(ArrayList(skuDetailsHashMap.values))
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.d(logTag, "handlePurchase: ")
        Log.d(logTag, "handlePurchase: from prefs")
        // Saving before verifying lets verifyPremiumFromPrefs read the purchase, and keeps it for
        // a retry if the server call fails.
        prefs.setPurchase(purchase)

        verifyPremiumFromPrefs()
    }

    private fun onPurchaseHistory(purchases: List<PurchaseHistoryRecord>?) {
        Log.d(logTag, "onChanged: purchasesEvent")
        // A null list throws because of the assertion; an empty list sends nothing.
        for (purchaseHistoryRecord in purchases!!) {
            submitPurchaseRecord(purchaseHistoryRecord)
        }
    }


    private fun onConsumeEvent(data: Any?) {
        Log.d(logTag, "onChanged: consumeEvent")
        // A consumed purchase no longer needs verification, so the pending copy is dropped.
        prefs.clearPurchase()
        hideProgress()
    }

    private fun onErrorEvent(isError: Boolean?) {
        Log.d(logTag, "onChanged: errorEvent")
        // A value of true keeps progress visible, and a null value throws.
        if (!isError!!) hideProgress()
    }

    private fun onExitClicked(words: String?, image: String?, view: View) {

        AnalyticsLogger.logSimpleEvent(this, "premium_limited_offer_exit")

        // A non-zero start_point sends the user on to ExportActivity with the same words and
        // image; a missing or zero value just closes the screen.
        if (intent.getIntExtra("start_point", 0) != 0) {

            var navigation_intent = Intent(this, ExportActivity::class.java)
            navigation_intent.putExtra("words", words)
            navigation_intent.putExtra("image", image)
            startActivity(navigation_intent)
            finish()


        } else {
            finish()
        }

    }

    /**
     * The discount text and divider show only for the yearly plan; any other id leaves them as
     * they are.
     */
    private fun onPlanChecked(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rb_month_subscription -> {
                textViewDiscount.visibility = View.GONE
                divider.visibility = View.GONE
            }
            R.id.rb_year_subscription -> {
                textViewDiscount.visibility = View.VISIBLE
                divider.visibility = View.VISIBLE
            }

        }
    }

    /**
     * restrictDoubleTap returning true ignores the tap. Only a checked yearly button starts a
     * flow, and it uses premium_promo; otherwise the tap does nothing.
     */
    private fun onSubscribeClicked(view: View) {
        // Double-click protection
        if (restrictDoubleTap()) return

        when {
            rbYear.isChecked -> {
                AnalyticsLogger.logEventWithParams(this, "subscribe_now", "type", "yearly")
                launchPurchaseFlow("premium_promo")
            }
        }
    }

    /**
     * Does nothing until SKU details for productId are loaded. A purchase still pending in prefs
     * blocks a new flow: the user gets an error toast and verification is retried instead.
     */
    private fun launchPurchaseFlow(productId: String) {
        var p: Product?
        if (products.size > 0 && findSkuDetails(products, productId) != null) {
            p = Product(findSkuDetails(products, productId)!!, productId)
            if (prefs.getPurchase() == null) {
                // A flow launches only when the Product's type is no_ads_300 or premium_promo. A
                // response code of 0 counts as launched and shows progress; any other code shows
                // an error toast.
                if (p!!.type == "no_ads_300") {
                    val purchaseFlowRequest = BillingFlowParams.newBuilder()
                        .setSkuDetails(p.skuDetails)
                        .build()
                    val responseCode = billingClientLifecycle.launchBillingFlow(this, purchaseFlowRequest)

                    if (responseCode == 0) {
                        showProgress(1)
                    } else {
                        toast(getString(R.string.Problem_uccurred))
                    }

                } else if (p.type == "premium_promo") {
                    val purchaseFlowRequest = BillingFlowParams.newBuilder()
                        .setSkuDetails(p.skuDetails)
                        .build()
                    val responseCode = billingClientLifecycle.launchBillingFlow(this, purchaseFlowRequest)

                    if (responseCode == 0) {
                        showProgress(1)
                    } else {
                        toast(getString(R.string.Problem_uccurred))
                    }
                }
            } else {
                toast(getString(R.string.Problem_uccurred))
                verifyPremiumFromPrefs()
            }
        }
    }

    /**
     * Returns null when products has no entry for skuId; refreshPriceUi gets the code through
     * getSavingsText's null check.
     */
    private fun getPriceCurrencyCode2(skuId: String): String? {
        var p: Product?
        if (products.size > 0 && findSkuDetails(products, skuId) != null) {
            p = Product(findSkuDetails(products, skuId)!!, skuId)
            return p!!.skuDetails.priceCurrencyCode
        }
        return null
    }

    /**
     * Returns null when the SKU is not loaded, and refreshPriceUi uses that to skip the year row.
     */
    private fun getPriceText(skuId: String): String? {
        if (products.size > 0 && findSkuDetails(products, skuId) != null) {
            val p = Product(findSkuDetails(products, skuId)!!, skuId)
            return p.skuDetails.price
        }
        return null
    }

    /**
     * Converts each price from Play Billing micros (1000000 per currency unit), counting a missing
     * SKU as 0. Returns null only when products is empty.
     */
    private fun getSavingsText(skuId: String, trialSkuId: String): String? {
        var regularPriceInCurrency = 0f
        var trialPriceInCurrency = 0f

        if (products.size > 0) {

            if (findSkuDetails(products, skuId) != null) {
                val regularPrice = Product(findSkuDetails(products, skuId)!!, skuId)
                regularPriceInCurrency = (regularPrice!!.skuDetails.priceAmountMicros / 1000000f)
                val currencyCode2 = regularPrice!!.skuDetails.priceCurrencyCode
            }

            if (findSkuDetails(products, trialSkuId) != null) {
                val trialPrice = Product(findSkuDetails(products, trialSkuId)!!, trialSkuId)
                trialPriceInCurrency = (trialPrice!!.skuDetails.priceAmountMicros / 1000000f)

            }


            // The difference is rounded to a whole number, made positive and printed with two
            // decimals in Locale.US. Example: 29.99 - 14.99 = 15.0 gives "15.00"; 29.99 - 15.49 =
            // 14.5 gives 14 under rint's round-half-even rule, so "14.00".
            val saves = Math.abs(Math.rint((regularPriceInCurrency - trialPriceInCurrency).toDouble()).toFloat())
            return String.format(Locale.US, "%.2f", saves)
        }

        return null
    }

    /**
     * Linear scan that returns the first matching entry, or null for an unknown id or an empty
     * list.
     */
    private fun findSkuDetails(skuDetailsList: List<SkuDetails>, skuId: String): SkuDetails? {
        for (skuDetails in skuDetailsList) {
            if (skuDetails.sku == skuId) {
                return skuDetails
            }
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2770 with RESULT_OK passes the success on to this activity's caller and
        // closes; any other result is ignored here.
        if (requestCode == 2770 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

}
