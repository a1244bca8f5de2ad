/*
 * Shows a bottom sheet of gifts that the user can send to a post, either paid from the account
 * balance or for free after watching a rewarded ad. onViewCreated wires preferences, the request
 * manager and the ad helper, then loads the account balance and the gift list, which the adapter
 * displays in a two-row horizontal grid. Taps come back from the adapter as strings through one
 * listener: a selection click redraws the grid, and the two negative sentinel positions send a
 * gift directly or after an ad. Free gifts are counted by timestamps kept in preferences, and a
 * successful send notifies the public listener and dismisses the sheet.
 */
package com.solvonex.memasik.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.solvonex.memasik.R
import com.solvonex.memasik.activity.BaseMediaActivity
import com.solvonex.memasik.activity.NicknameActivity
import com.solvonex.memasik.activity.SingleFragmentActivity
import com.solvonex.memasik.adapter.BindAdapter
import com.solvonex.memasik.api.LogErrorListener
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.LogResponseListener
import com.solvonex.memasik.api.RequestManager
import com.solvonex.memasik.api.request.SendGift
import com.solvonex.memasik.api.response.GiftN
import com.solvonex.memasik.api.response.WrappedResponse
import com.solvonex.memasik.data.EmbeddedGift
import com.solvonex.memasik.data.GiftsInfo
import com.solvonex.memasik.data.LoginData
import com.solvonex.memasik.viewholder.BuyDonatItemViewHolder

import app.api.mapper.AnalyticsLogger
import app.api.mapper.Dialogs
import app.api.mapper.DisplayUtils
import app.api.mapper.ResponseCallback
import app.api.mapper.RewardedAdHelper

import storage.AppPreferences

class DonatBottomFragment : BottomSheetDialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var requestManager: RequestManager
    private lateinit var closeDialog: ImageView
    /**
     * Told true after a gift is sent successfully, just before the sheet dismisses.
     */
    var listener: ResponseCallback<Any?>? = null
    private lateinit var prefs: AppPreferences
    private var adapter: BindAdapter? = null
    private lateinit var balance: TextView
    /**
     * Stays -1 until the user taps a gift; it is passed to the adapter so it can mark the
     * selection.
     */
    private var lastSelectedPosition: Int = -1
    private var giftsInfo: List<GiftN>? = null
    /**
     * Read from the "postId" argument; gifts are only requested when it is above zero.
     */
    private var postId: Int? = -1
    private lateinit var rewardedAds: RewardedAdHelper
    private val adMobId = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Gift chosen before the rewarded ad is shown, so that onRewarded can send it once the reward
     * arrives.
     */
    private var sendGiftId: String? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Set at construction, so taps within 800 ms of creating the fragment are ignored as well.
     */
    private var mLastClickTime = SystemClock.elapsedRealtime()


    /**
     * Linear search over the list loaded by getGifts; it returns null until that list arrives or
     * when no gift has the id.
     */
    private fun getGiftById(giftId: String): GiftN? {
        giftsInfo?.let {
            for (gift in it) {
                if (gift.id == giftId) {
                    return gift
                }
            }
        }
        return null
    }

    /**
     * Refreshes the stored account from the server and shows the cash balance truncated to an
     * integer, e.g. 12.7 shows as 12.
     */
    private fun getMyAccount() {
        requestManager.getAccount(prefs.account.token, object : LogResponseListener() {
            override fun response(response: String) {
                val wrappedResponse = Gson().fromJson(response, WrappedResponse::class.java)
                prefs.setAccount(wrappedResponse.account)
                balance.text = prefs.cash.toInt().toString()
            }
        }, object : LogErrorListener() {
            override fun onResponse(error: VolleyError) {
                // The error can arrive after the sheet's activity is gone, so the toast is only
                // shown while it is alive.
                if (activity != null && !requireActivity().isFinishing) {
                    Toast.makeText(activity, resources.getString(R.string.No_Internet), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    // Free gifts are limited to four per hour, tracked by their send times
    private fun isFreeDonatAvailable(): Boolean {
        val deque = prefs.freeDonatSent
        // With four stored times the oldest decides: sends at t0 to t3 unlock again once more than
        // 3600 seconds have passed since t0.
        if (deque.size >= 4) {
            val currentTime = System.currentTimeMillis()
            val firstTime = (deque.first as Number).toLong()
            val diffInSeconds = (currentTime - firstTime) / 1000
            return deque.size == 4 && diffInSeconds > 3600
        }
        return true
    }

    /**
     * Returns true to block the tap when it comes within 800 ms of the last accepted one;
     * otherwise it records this tap's time.
     */
    private fun restrictDoubleClick(): Boolean {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800){
            return true
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        return false
    }

    private fun sendGift(giftId: String) {
        // Signed-out users are handed to the activity's sign-in check together with the post and
        // gift, so the action can continue after login.
        if (prefs.account.isSignedIn) {
            sendGift(SendGift(giftId))
        } else {
            val data = LoginData()
            data.postId = postId!!
            data.giftId = giftId
            (activity as BaseMediaActivity).checkSignedIn(prefs, 0, data)
        }
    }

    /**
     * Keeps at most four timestamps: below four it appends, otherwise it drops the oldest before
     * appending, so isFreeDonatAvailable always looks at the last four sends.
     */
    private fun setDonatSent() {
        val deque = prefs.freeDonatSent
        if (deque.size<4) {
            deque.addLast(System.currentTimeMillis())
        } else {
            deque.pollFirst()
            deque.addLast(System.currentTimeMillis())
        }
        // Written back so the window survives the sheet being closed and reopened.
        prefs.freeDonatSent = deque
    }

    private fun setupAdapter() {
        // The adapter is created once and reused if the view is recreated, so its list and
        // selection survive.
        if (adapter == null) {
            adapter = object : BindAdapter() {
                override fun map(list: ArrayList<Binder>?): ArrayList<Binder> {
                    // Maps GiftN items to BuyDonatItemViewHolder with the donat item layout.
                    list?.add(Binder(GiftN::class.java, BuyDonatItemViewHolder::class.java, R.layout.item_donat_layout))
                    return list!!
                }
            }
        }
        recyclerView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bottom_donat, container, false)
        closeDialog = view.findViewById(R.id.iv_back)
        recyclerView = view.findViewById(R.id.rv_gifts)
        balance = view.findViewById(R.id.profile_balance)
        progressBar = view.findViewById(R.id.progress_bar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These must be ready before setupAdapter, setData and the requests below, which all read
        // them.
        requestManager = RequestManager.getInstance(activity)
        prefs = AppPreferences(activity)
        rewardedAds = RewardedAdHelper(activity as BaseMediaActivity, adMobId, "")
        rewardedAds.setRewardListener(object : RewardedAdHelper.RewardListener {
            override fun onRewarded() {
                sendGiftId?.let {
                    setDonatSent()
                    sendGift(it)
                }
            }

            override fun onRewardCloseAdMob() {}

            override fun onRewardVideoFailedLoad() {}

            override fun onRewardVideoReady() {}
        })

        postId = arguments?.getInt("postId", -1)
        balance.text = prefs.cash.toInt().toString()
        setupAdapter()
        getMyAccount()
        val context = requireContext()
        // Span count 2 with horizontal orientation gives two rows that scroll sideways.
        recyclerView.layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false)
        adapter?.setData(lastSelectedPosition, prefs, requestManager)
        getGifts()

        // Adds 10 dp on the right and bottom of every item to space the grid.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val padding: Int = DisplayUtils.dpToPixelsInt(10f)
                outRect.right = padding
                outRect.bottom = padding
            }
        })

        // The adapter reports a string with a position: "clicked" means a gift was selected, while
        // the sentinel positions carry the gift id to send.
        adapter?.setListener<BindAdapter> { obj, position ->
            if (obj is String) {
                val clicked = obj == "clicked"
                if (clicked) {
                    lastSelectedPosition = position
                    adapter?.setData(lastSelectedPosition, prefs, requestManager)
                    adapter?.notifyDataSetChanged()
                } else if (position == SEND_IMAGE_POSITION) {
                    if (!restrictDoubleClick()) sendGift(obj)
                } else if (position == SEND_IMAGE_AD_POSITION) {
                    if (!restrictDoubleClick()) {
                        sendGiftId = obj
                        // The ad is only offered while a free slot is left; the gift itself is
                        // sent in onRewarded.
                        if (isFreeDonatAvailable()) {
                            rewardedAds.showRewardAd(false)
                        } else if (isAdded) {
                            Toast.makeText(activity, getString(R.string.you_reached_free_gift), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        closeDialog.setOnClickListener { dismiss() }

    }

    /**
     * Requires a nickname: without one the user is offered NicknameActivity with request code 5
     * instead of sending.
     */
    private fun sendGift(giftRequest: SendGift) {
        if (postId!! > 0) {
            if (prefs.account.nickname != null) {
                requestManager.sendGift(prefs.account.token, postId!!, giftRequest, object : LogListener<String?>(String::class.java) {
                    override fun response(response: String?) {
                        if (isAdded) {
                            Toast.makeText(activity, getString(R.string.gift_sent), Toast.LENGTH_LONG).show()
                            AnalyticsLogger.logEvent(activity as BaseMediaActivity, "gift_send", "type", getGiftById(giftRequest.giftId)?.name, "state", "success")
                            // Reloads the account so the balance reflects the spent coins.
                            getMyAccount()
                            listener?.onResponse(true)
                            dismiss()
                        }
                    }
                    override fun error(error: VolleyError?, code: String?) {
                        // Only a 402 status is handled here; other failures end without a message.
                        error?.networkResponse?.let {
                            if (it.statusCode == 402 && isAdded) {
                                Toast.makeText(context, getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show()
                                AnalyticsLogger.logEvent(activity as BaseMediaActivity, "gift_send", "type", getGiftById(giftRequest.giftId)?.name, "state", "unsuccess")
                                val item = giftsInfo?.firstOrNull {it.id == giftRequest.giftId }?.price
                                // Works out the missing coins for the shop, e.g. price 50 with
                                // cash 30 gives 20; it is null when the gift is not found.
                                val extra: Int? = if (item != null) { item - prefs.cash.toInt() } else null
                                startActivity(Intent(context, SingleFragmentActivity::class.java)
                                    .putExtra("fragment", "shop")
                                    .putExtra("need", extra))
                            }
                        }
                    }
                })
            } else if (isAdded) {
                Dialogs.showMessageDialog(activity, resources.getString(R.string.In_order_to_do_this_action_please_create_nickname),
                    { startActivityForResult(Intent(activity, NicknameActivity::class.java), 5) }, false).setCancelable(true)
            }
        }
    }


    /**
     * Appends the fetched gifts to the adapter list and keeps them in giftsInfo for name and price
     * lookups.
     */
    private fun getGifts() {
        requestManager.getGifts(prefs.account.token, object : LogListener<GiftsInfo?>(GiftsInfo::class.java) {
            override fun response(response: GiftsInfo?) {
                adapter?.let {
                    // If the adapter is null the response is dropped, so setupAdapter must run
                    // before this request.
                    val gift: EmbeddedGift? = response?.get_embedded()
                    it.list.addAll(gift!!.gifts)
                    giftsInfo = response!!.get_embedded().gifts
                    it.notifyDataSetChanged()
                    // Hidden here on success and in error() on failure.
                    progressBar.visibility = View.GONE
                }
            }
            override fun error(error: VolleyError?, code: String?) {
                if (isAdded) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, getString(R.string.No_Internet), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Applies the app's bottom sheet style to the dialog.
     */
    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialogTheme
    }

    companion object {
        const val TAG = "DonatBottomFragment"
        /**
         * Both are negative so they cannot clash with real adapter positions, which start at zero.
         */
        const val SEND_IMAGE_POSITION = -27
        const val SEND_IMAGE_AD_POSITION = -28
    }
}
