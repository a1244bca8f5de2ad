/*
 * Shows a subscription paywall with a monthly ("no_ads_300") and a yearly ("premium_year") Play
 * billing product, and registers any purchase with the app's server. onCreate wires the views and
 * subscribes to the LiveData streams of the application-wide BillingClientLifecycle. Sku details
 * flow through handleSkuDetails and addProducts into the products list, and updatePrices then
 * fills the price labels. A purchase is first written to prefs and then sent to the server by
 * verifyPurchaseFromPrefs. That stored purchase is the state the methods share: while it exists,
 * startPurchase re-sends it instead of opening a new flow. Closing the screen opens ExportActivity
 * with the extras this screen was given.
 */
package com.solvonex.memasik.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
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
import app.api.mapper.AnalyticsLogger
import app.api.mapper.AppResources

class PaywallActivity : BaseMediaActivity() {

    private val tag = "BillingLifecyclePremium"
    private var subscribeLayout: View? = null

    /**
     * Holds the sku details from both the in-app and the subs streams. It is only ever appended
     * to, so repeated deliveries add duplicates, and lookups take the first entry whose sku
     * matches.
     */
    private val products: MutableList<SkuDetails> = mutableListOf()
    /**
     * Taken from MemasikApplication in onCreate, so every method that touches billing needs
     * onCreate to have run first.
     */
    private lateinit var billingLifecycle: BillingClientLifecycle

    private lateinit var radioGroup: RadioGroup
    private lateinit var divider: View
    private lateinit var discountView: TextView
    private lateinit var rbMonth: RadioButton
    private lateinit var rbYear: RadioButton
    private lateinit var tvMonth: TextView
    private lateinit var tvYear: TextView
    private lateinit var termsView: TextView

    /**
     * Throws on a null list because of the !!. Prices refresh only when some stored item has type
     * "subs". If only in-app details have arrived, they are kept but the labels stay as the layout
     * set them, until a subs delivery triggers updatePrices.
     */
    fun addProducts(productDetailsList: List<SkuDetails>?) {
        products.addAll(productDetailsList!!)
        var subs = false
        for (skuDetails in products) {
            if (skuDetails.type == "subs") {
                subs = true
            }
        }
        Log.d(tag, "products: subs$subs")
        if (subs) {
            updatePrices()
        }
    }

    /**
     * Sets each label only when its product has been loaded, so a missing sku leaves that label's
     * default text. A purchase still stored in prefs is sent again here, so a registration that
     * failed earlier is retried once prices are available.
     */
    private fun updatePrices() {
        Log.d(tag, "updateData: ")
        AnalyticsLogger.logSimpleEvent(this, "BILLING SHOW SUCCESS")
        hideProgress()
        Log.d(tag, "updateData: ready")
        if (getPrice("no_ads_300") != null) tvMonth.text = getPrice("no_ads_300")
        if (getPrice("premium_year") != null) tvYear.text = getPrice("premium_year")
        if (prefs.getPurchase() != null) verifyPurchaseFromPrefs()
    }

    /**
     * Scans the account's subscriptions and keeps the last one with type 0, because later matches
     * overwrite earlier ones. It is expired when its expiry time is before now; for example, an
     * expiry of 1000 ms with a current time of 2000 ms gives true. No account, no list or no
     * type-0 entry gives false.
     */
    private fun isSubscriptionExpired(): Boolean {
        Log.d(tag, "verifySubscription: ")
        if (prefs.getAccount() != null) {
            if (prefs.getAccount().subsciptions != null) {
                var subscription: Subscription? = null
                for (subscription1 in prefs.getAccount().subsciptions) {
                    if (subscription1.type == 0) {
                        subscription = subscription1
                    }
                }
                if (subscription != null) {
                    if (subscription.expirity_time_ms < System.currentTimeMillis()) {
                        return true
                    }
                }
            }

        }
        return false
    }

    /**
     * Does nothing if the products have not loaded or the id is not among them. Only the two known
     * ids open the billing flow; any other id with no stored purchase also does nothing.
     */
    private fun startPurchase(productId: String) {
        val skuDetails = findSkuDetails(products, productId)
        if (products.count() > 0 && skuDetails != null) {
            val product = Product(skuDetails, productId)
            if (prefs.getPurchase() == null) {
                val isNoAds = product.type == "no_ads_300"
                if (isNoAds) {
                    // A return of 0 counts as the flow opening. The spinner then stays up until
                    // the purchases or purchaseStatus observer hides it.
                    if (billingLifecycle.launchBillingFlow(
                            this,
                            BillingFlowParams.newBuilder().setSkuDetails(product.skuDetails).build()
                        ) == 0
                    ) {
                        showProgress(1)
                    } else {
                        toast(getString(R.string.Problem_uccurred))
                    }
                } else if (product.type == "premium_year") {
                    if (billingLifecycle.launchBillingFlow(
                            this,
                            BillingFlowParams.newBuilder().setSkuDetails(product.skuDetails).build()
                        ) == 0
                    ) {
                        showProgress(1)
                    } else {
                        toast(getString(R.string.Problem_uccurred))
                    }
                }
            } else {
                // A purchase is still waiting for the server, so the user sees an error and that
                // stored purchase is sent again instead of a second one being bought.
                toast(getString(R.string.Problem_uccurred))
                verifyPurchaseFromPrefs()
            }
        }
    }

    /**
     * Linear search that returns the first entry whose sku equals productId, or null if none
     * matches.
     */
    private fun findSkuDetails(
        skuDetails: List<SkuDetails>,
        productId: String
    ): SkuDetails? {
        for (skuDetails1 in skuDetails) {
            if (skuDetails1.sku == productId) return skuDetails1
        }
        return null
    }

    /**
     * Every state other than monthly checked, including no button checked at all, buys the yearly
     * product.
     */
    private fun onSubscribeClick(view: View) {
        if (!restrictDoubleTap()) {
            if (rbMonth.isChecked) {
                AnalyticsLogger.logEventWithParams(this, "subscribe_now", "type", "monthly")
                startPurchase("no_ads_300")
            } else {
                AnalyticsLogger.logEventWithParams(this, "subscribe_now", "type", "yearly")
                startPurchase("premium_year")
            }
        }
    }

    private fun setupRadioListener() {
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            onSubscriptionChecked(group, checkedId)
        }
    }

    /**
     * The discount label and the divider appear only for the yearly choice. Any other id leaves
     * their visibility unchanged.
     */
    private fun onSubscriptionChecked(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rb_month_subscription -> {
                discountView.visibility = View.GONE
                divider.visibility = View.GONE
            }
            R.id.rb_year_subscription -> {
                discountView.visibility = View.VISIBLE
                divider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Finishing here means Back from ExportActivity does not come back to the paywall.
     */
    private fun openExport(words: String?, assetsId: Array<String>?, image: String?, view: View) {
        AnalyticsLogger.logSimpleEvent(this, "premium_paywall_exit")
        startActivity(
            Intent(this@PaywallActivity, ExportActivity::class.java)
                .putExtra("words", words)
                .putExtra("assets_id", assetsId)
                .putExtra("image", image)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)
        // Recorded before any billing work, so the paywall counts as shown even if loading never
        // finishes.
        prefs.setPaywallShown(true)

        subscribeLayout = findViewById(R.id.ll_subscribe)
        radioGroup = findViewById(R.id.radio_group)
        divider = findViewById(R.id.divider)
        discountView = findViewById(R.id.tv_save)
        rbMonth = findViewById(R.id.rb_month_subscription)
        rbYear = findViewById(R.id.rb_year_subscription)
        tvMonth = findViewById(R.id.tv_month_subscription)
        tvYear = findViewById(R.id.tv_year_subscription)
        termsView = findViewById(R.id.cancel_sub_desc)
        // The extras are read once here and captured by the close listener, which forwards them
        // unchanged to ExportActivity.
        val keyboardText = intent.getStringExtra("words")
        val image = intent.getStringExtra("image")
        val assetsId = intent.getStringArrayExtra("assets_id")
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            openExport(
                keyboardText,
                assetsId,
                image,
                it
            )
        }
        subscribeLayout?.setOnClickListener { onSubscribeClick(it) }
        setupProgress()
        showProgress()
        isSubscriptionExpired()
        setupRadioListener()
        val application = application as MemasikApplication
        billingLifecycle = application.billingClientLifecycle
        // Registering the billing object as a lifecycle observer lets it receive this activity's
        // lifecycle callbacks.
        lifecycle.addObserver(billingLifecycle)
        // All of the observers are bound to this activity, so LiveData delivers to them only while
        // the activity is started and drops them on destroy. The casts inside them throw if a
        // stream ever emits another type.
        billingLifecycle.connected.observe(this) {
            onBillingReady(it)
        }
        // The in-app and subs detail maps take the same path into handleSkuDetails.
        billingLifecycle.inAppSkuDetails.observe(this) { p0 ->
            onSkuDetailsMap(p0 as HashMap<String, SkuDetails>)
        }
        billingLifecycle.subsSkuDetails.observe(this) { p0 ->
            onSkuDetailsEvent(p0)
        }
        billingLifecycle.purchases.observe(this, Observer<Any?> { list ->
            @Suppress("UNCHECKED_CAST")
            onPurchasesUpdated(list as List<Purchase>)
        })

        billingLifecycle.purchaseHistory.observe(this, Observer<Any?> { list ->
            @Suppress("UNCHECKED_CAST")
            onPurchaseHistory(list as List<PurchaseHistoryRecord>)
        })
        billingLifecycle.consumed.observe(this, Observer<Any?> { event ->
            onConsumeChanged(event)
        })
        // A false status means loading has ended, so the spinner is hidden. A true status changes
        // nothing.
        billingLifecycle.purchaseStatus.observe(this) { p0 ->
            onErrorChanged(p0 as Boolean)
        }
        AnalyticsLogger.logSimpleEvent(this, "premium_paywall")

        // The four strings are joined with single spaces, so every span offset below comes from
        // the string lengths and must change if the joining changes.
        val termsText =
            getString(R.string.by_subscribing_you_agree) + " " + getString(R.string.terms_of_use) + " " + getString(
                R.string.and_the
            ) + " " + getString(R.string.Privacy_Policy) + "."
        val forSpan = SpannableString(termsText)
        // Offsets skip the single spaces placed between the joined strings
        val termsStart = getString(R.string.by_subscribing_you_agree).length + 1
        val termsEnd = termsStart + getString(R.string.terms_of_use).length

        forSpan.setSpan(
            UnderlineSpan(),
            termsStart, termsEnd, 0
        )
        forSpan.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                AppResources.openInBrowser(
                    this@PaywallActivity,
                    "https://legal.paywall.example/terms.html"
                )
            }
        }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The two extra characters are the spaces on both sides of and_the. For example, if the
        // first string has length 20, termsStart is 21. A terms length of 12 gives termsEnd 33,
        // and an and_the length of 7 gives privacyStart 33 + 7 + 2 = 42.
        val privacyStart = termsEnd + getString(R.string.and_the).length + 2
        val privacyEnd = privacyStart + getString(R.string.Privacy_Policy).length
        forSpan.setSpan(
            UnderlineSpan(),
            privacyStart, privacyEnd, 0
        )
        forSpan.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                AppResources.openInBrowser(
                    this@PaywallActivity,
                    "https://legal.paywall.example/privacy-policy.html"
                )
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, and
        // the two links would do nothing.
        termsView.movementMethod = LinkMovementMethod.getInstance()
        termsView.text = forSpan
        termsView.setLinkTextColor(resources.getColor(R.color.full_gray))
    }

    /**
     * The values of a HashMap come out in no fixed order, so products has no defined ordering.
     */
    private fun handleSkuDetails(result: HashMap<String, SkuDetails >) {
        Log.d(tag, "onChanged: skusWithSkuDetails")

        Log.i(tag, "onSkuDetailsResponse: count ${result.size}")
        addProducts(ArrayList(result.values))
    }

    /**
     * Returns the formatted price string from the matching SkuDetails, or null if that product has
     * not been loaded yet.
     */
    private fun getPrice(productId: String): String? {
        val skuDetails = findSkuDetails(products, productId)
        return if (products.count() > 0 && skuDetails != null) {
            Product(skuDetails, productId).skuDetails.price
        } else null
    }

    /**
     * The purchase is stored before the server call. If the request fails, it stays in prefs and
     * is retried by updatePrices or startPurchase.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.d(tag, "handlePurchase: ")
        Log.d(tag, "handlePurchase: from prefs")
        prefs.setPurchase(purchase)
        verifyPurchaseFromPrefs()
    }

    /**
     * Chooses the server call by the purchase's first sku. An empty sku list or any other sku
     * sends nothing, and so does a null requestManager. After a successful call the account is
     * replaced, the purchase is acknowledged with billing and then cleared, and the screen closes
     * with RESULT_OK if prefs reports the base feature as enabled. After an error a toast is shown
     * and the purchase stays stored.
     */
    private fun verifyPurchaseFromPrefs() {
        Log.d(tag, "verifyPurchase: from prefs")
        if (prefs.getPurchase() != null) {
            if (prefs.getPurchase().skus.size > 0 && prefs.getPurchase().skus[0] == "no_ads_300") {
                Log.d(tag, "verifyPurchase: no ads from prefs")
                if (requestManager != null)
                    requestManager.subscribeNoAds(
                        prefs.getAccount().token,
                        prefs.getPurchase().purchaseToken,
                        object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                            override fun response(obj: WrappedResponse) {
                                Log.d(tag, "verifyPurchase: ${"no ads from prefs response "}")
                                prefs.setAccount(obj.account)
                                if (prefs.getPurchase() != null) {
                                    // The purchase is acknowledged only after the server has
                                    // accepted it. It is then cleared, so later calls cannot send
                                    // it again.
                                    billingLifecycle.acknowledgePurchase(prefs.getPurchase().purchaseToken)
                                }
                                prefs.clearPurchase()
                                hideProgress()
                                if (prefs.isBaseFeatureEnabled()) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            }

                            override fun error(error: VolleyError, errorCode: String) {
                                toast(getString(R.string.please_check_your_internet))
                                hideProgress()
                            }
                        })
            } else if (prefs.getPurchase().skus.size > 0 && prefs.getPurchase().skus[0] == "premium_year") {
                Log.d(tag, "verifyPurchase: no ads year from prefs")
                if (requestManager != null)
                    requestManager.subscribePremiumYear(
                        prefs.getAccount().token,
                        prefs.getPurchase().purchaseToken,
                        object :
                            LogListener<WrappedResponse>(WrappedResponse::class.java) {
                            override fun response(obj: WrappedResponse) {
                                Log.d(tag, "verifyPurchase: ${"no ads year from prefs response "}")
                                prefs.setAccount(obj.account)
                                if (prefs.getPurchase() != null) {
                                    billingLifecycle.acknowledgePurchase(prefs.getPurchase().purchaseToken)
                                }
                                prefs.clearPurchase()
                                hideProgress()
                                if (prefs.isBaseFeatureEnabled()) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            }

                            override fun error(error: VolleyError, errorCode: String) {
                                toast(getString(R.string.please_check_your_internet))
                                hideProgress()
                            }
                        })
            }
        }
    }

    /**
     * Every history record is sent through subscribeNoAds whatever its sku; the sku only chooses
     * the analytics label, "monthly" for no_ads_300 and "yearly" otherwise. Errors are ignored,
     * and a null record throws at the !!.
     */
    private fun verifyPurchaseRecord(b: PurchaseHistoryRecord?) {
        Log.d(tag, "verifyPurchase: ")
        requestManager.subscribeNoAds(
            prefs.getAccount().token,
            b!!.purchaseToken,
            object : LogListener<WrappedResponse>(WrappedResponse::class.java) {
                override fun response(obj: WrappedResponse) {
                    prefs.setAccount(obj.account)
                    val type : String  = if(b.skus.count() > 0 && b.skus[0] == "no_ads_300") "monthly" else "yearly"
                    if (b == null) return
                    AnalyticsLogger.logEventWithParams(this@PaywallActivity, "premium_paywall_purchased","type", type)
                }

                override fun error(error: VolleyError, errorCode: String) {}
            })
    }

    /**
     * The connection value is ignored. History is queried only when the account's type-0
     * subscription has expired, and the resulting records then arrive in onPurchaseHistory.
     */
    private fun onBillingReady(aBoolean: Any?) {
        Log.d(tag, "onChanged: billingReadyEvent")
        if (isSubscriptionExpired()) billingLifecycle.queryPurchasesHistory()
    }

    private fun onSkuDetailsMap(skuDetails: HashMap<String, SkuDetails>) {
        handleSkuDetails(skuDetails)
    }

    private fun onSkuDetailsEvent(details: Any?) {
        val skuDetails = details as HashMap<String, SkuDetails>
        handleSkuDetails(skuDetails)
    }

    private fun onErrorChanged(isLoading: Boolean) {
        Log.d(tag, "onChanged: errorEvent")
        if (!isLoading) hideProgress()
    }

    /**
     * Any consume event, whatever it carries, drops the stored purchase and hides the spinner.
     */
    private fun onConsumeChanged(event: Any?) {
        Log.d(tag, "onChanged: consumeEvent")
        prefs.clearPurchase()
        hideProgress()
    }

    /**
     * Sends one server request per history record, with no de-duplication.
     */
    private fun onPurchaseHistory(purchases: List<PurchaseHistoryRecord>) {
        Log.d(tag, "onChanged: purchasesEvent")
        for (b in purchases) {
            verifyPurchaseRecord(b)
        }
    }

    /**
     * The spinner is hidden first. Each purchase is then stored and verified one after another, so
     * the last purchase in the list is the one left in prefs.
     */
    private fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        Log.d(tag, "onChanged: purchaseUpdateEvent")
        hideProgress()
        for (p: Purchase in purchaseList) handlePurchase(p)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the activity started with request code 2770 returns OK, that result is passed up
        // and this screen closes.
        if (requestCode == 2770 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
