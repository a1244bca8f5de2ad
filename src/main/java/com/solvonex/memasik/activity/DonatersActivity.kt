/*
 * Shows the accounts that gave gifts on one post, lets the user follow or unfollow them, and opens
 * a donation sheet. onCreate reads the post id from the intent, builds the adapter and calls
 * getPost. getPost fetches the post, groups its gifts per account with PostResponseParser and
 * replaces the whole adapter list. A completed donation makes the sheet report a Boolean, which
 * triggers getMyAccount to refresh the balance and getPost to reload the list. Follow and unfollow
 * change the account's isSubscribed flag, the stored following set and the clicked row together.
 */
package com.solvonex.memasik.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.BindAdapter
import com.solvonex.memasik.api.LogErrorListener
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.LogResponseListener
import com.solvonex.memasik.api.response.AccountGifts
import com.solvonex.memasik.api.response.AccountResponse
import com.solvonex.memasik.api.response.Gift
import com.solvonex.memasik.api.response.GiftData
import com.solvonex.memasik.api.response.GiftsMap
import com.solvonex.memasik.api.response.PostN
import com.solvonex.memasik.api.response.UserN
import com.solvonex.memasik.api.response.WrappedResponse
import com.solvonex.memasik.fragment.DonatBottomFragment
import com.solvonex.memasik.viewholder.DonaterUserViewHolder

import app.api.mapper.AnalyticsLogger
import app.api.mapper.ResponseCallback
import mapper.PostResponseParser

class DonatersActivity : BaseMediaActivity() {
    /**
     * Assigned only in getPost's success callback, so reading it before a post has loaded throws.
     */
    private lateinit var mapGifts: HashMap<AccountResponse, List<Gift>>
    private var users: List<UserN>? = null
    private var post: PostN? = null
    /**
     * -1 means no id was passed, and getPost then sends no request.
     */
    private var postId: Int = -1
    private var giftMap: GiftsMap? = null
    private lateinit var back: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var donate: TextView
    var adapter: BindAdapter? = null
    private lateinit var balance: TextView

    /**
     * Returns RESULT_OK every time, whether or not anything changed on this screen.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donaters)

        back = findViewById(R.id.donators_back)
        recyclerView = findViewById(R.id.recycler_view)
        donate = findViewById(R.id.tv_donate)
        balance = findViewById(R.id.tv_balance)

        // toInt drops any fractional part, so a cash value of 12.7 shows as 12.
        balance.text = prefs.getCash().toInt().toString()

        postId = intent.getIntExtra("postId", -1)

        // Must run before setData and setListener, because those use safe calls and would silently
        // do nothing on a null adapter.
        setupAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter?.setData(prefs, this)
        // String items are ignored; an AccountGifts item toggles follow state based on its current
        // isSubscribed flag.
        adapter?.setListener<BindAdapter> { o: Any?, pos: Int ->
            if (o is String) {

            } else if (o is AccountGifts) {
                if (o.accountResponse.isSubscribed) {
                    unFollow(o, pos)
                } else {
                    follow(o, pos)
                }
            }
        }

        donate.setOnClickListener {
            var donat = DonatBottomFragment()
            var bundle = Bundle()
            bundle.putInt("postId", postId)
            donat.arguments = bundle

            // Only a Boolean result triggers the refresh; any other value the sheet reports is
            // ignored.
            donat.listener = ResponseCallback {
                if (it is Boolean) {
                    getMyAccount()
                    getPost()
                }
            }

            // Analytics logger
            AnalyticsLogger.logEventWithParams(
                this@DonatersActivity,
                "gifts_donate",
                "screen",
                "supporters"
            )

            donat.show(supportFragmentManager, "DonatBottomFragment")
        }

        back.setOnClickListener {
            onBackPressed()
        }

        // Analytics logger
        AnalyticsLogger.logSimpleEvent(this, "gift_list")

        getPost()
    }

    fun setupAdapter() {
        // The adapter is created once, but the RecyclerView is rebound to it on every call.
        if (adapter == null)
            adapter = object : BindAdapter() {
                // Registers AccountGifts items to DonaterUserViewHolder with its layout; a null
                // binder list makes the final binder!! throw.
                override fun map(binder: java.util.ArrayList<Binder>?): java.util.ArrayList<Binder> {
                    binder?.add(
                        Binder(
                            AccountGifts::class.java,
                            DonaterUserViewHolder::class.java,
                            R.layout.item_donater_user
                        )
                    )
                    return binder!!
                }
            }

        recyclerView.adapter = adapter
    }

    private fun follow(pair: AccountGifts, position: Int) {
        // Follow runs only if checkSignedIn passes, while unFollow has no such check.
        if (checkSignedIn(prefs, 0)) {
            // Requests for the user's own account are skipped.
            if (pair.accountResponse.id != prefs.getAccount().id) {
                requestManager.followUser(
                    prefs.getAccount().token, pair.accountResponse.id,
                    object : LogListener<String>(String::class.java) {
                        override fun response(response: String) {
                            // Analytics logger
                            AnalyticsLogger.logEventWithParams(
                                this@DonatersActivity,
                                "follow", "type", "profile", "screen", "supporters"
                            )

                            val account = pair.accountResponse
                            // The flag is set on the shared account object itself; the data-class
                            // copy below is shallow and keeps that same reference.
                            account.isSubscribed = true

                            // The stored set is copied into a new HashSet, changed, and saved
                            // back, so the value read from prefs is never edited in place.
                            val followers = HashSet(prefs.getFollowing())
                            followers.add(pair.accountResponse.id)
                            prefs.setFollowing(followers)

                            // The position comes from the click and is not rechecked, so a list
                            // reloaded between click and response can receive the row at a
                            // different index.
                            adapter!!.list[position] = pair.copy(accountResponse = account)

                            adapter?.notifyDataSetChanged()
                        }

                        override fun error(error: VolleyError?, message: String?) {}
                    })
            }
        }
    }

    private fun unFollow(gifts: AccountGifts, i: Int) {
        // As in follow, the user's own account is skipped.
        if (gifts.accountResponse.id != prefs.getAccount().id) {
            requestManager.unfollowUser(
                prefs.getAccount().token, gifts.accountResponse.id,
                object : LogListener<String>(String::class.java) {
                    override fun response(response: String) {
                        val account = gifts.accountResponse
                        account.isSubscribed = false

                        // Mirrors follow: copies the stored set, removes the id, and saves it
                        // back.
                        val followers = HashSet(prefs.getFollowing())
                        followers.remove(gifts.accountResponse.id)
                        prefs.setFollowing(followers)

                        adapter!!.list[i] = gifts.copy(accountResponse = account)

                        adapter?.notifyDataSetChanged()
                    }

                    override fun error(error: VolleyError?, message: String?) {}
                })
        }
    }

    private fun getPost() {
        // With no post id there is no request and no progress indicator.
        if (postId != -1) {
            showProgress()
            requestManager.postDetails(
                prefs.getAccount().token, postId,
                object : LogListener<PostN>(PostN::class.java) {
                    override fun response(response: PostN) {
                        hideProgress()

                        val responseParser =
                            PostResponseParser(prefs.getAccount().id)

                        // Embedded users may be null; orEmpty below passes an empty list instead.
                        users = response._embedded?.users

                        mapGifts = responseParser.groupGiftsByAccount(users.orEmpty(), response.gifts, response._embedded?.gifts)

                        // Clearing before addAll makes each load replace the list instead of
                        // appending to it.
                        adapter!!.list.clear()
                        adapter!!.list.addAll(PostResponseParser.grouper.toAccountGifts(mapGifts))
                        adapter?.notifyDataSetChanged()
                    }

                    // On failure the progress indicator is hidden and the current list is left
                    // unchanged.
                    override fun error(error: VolleyError?, message: String?) {
                        hideProgress()
                    }
                })
        }
    }

    private fun getMyAccount() {
        requestManager.getAccount(prefs.getAccount().token,
            object : LogResponseListener() {
                override fun response(response: String) {
                    // The response is parsed as a WrappedResponse and its account saved, so the
                    // balance below reads the refreshed cash value from prefs.
                    val accountResponse = Gson().fromJson(response, WrappedResponse::class.java)
                    prefs.setAccount(accountResponse.account)

                    balance.text = (prefs.getCash().toInt().toString())
                }
            },
            object : LogErrorListener() {
                // Every request error shows the same no-internet message, whatever its cause.
                override fun onResponse(error: VolleyError) {
                    Toast.makeText(
                        this@DonatersActivity,
                        resources.getString(R.string.No_Internet),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Turns giftMap into (account, gifts) pairs ordered by score; it throws if giftMap or the
     * converted result is null.
     */
    fun getGiftsMapN(): List<Pair<AccountResponse, List<GiftData>>> {
        val responseParser = PostResponseParser(prefs.getAccount().id)
        val gfts = responseParser.toGiftsMapN(giftMap!!)

        val list = ArrayList<Pair<AccountResponse, List<GiftData>>>()
        gfts!!.gifts.entries.forEach { entry ->
            list.add(Pair(entry.key, entry.value))
        }

        // Highest score first
        list.sortWith(object : Comparator<Pair<AccountResponse, List<GiftData>>> {
            override fun compare(a: Pair<AccountResponse, List<GiftData>>, b: Pair<AccountResponse, List<GiftData>>): Int {
                // Negating both scores reverses the usual ascending order: for scores 5 and 2,
                // compareValues(-5, -2) is negative, so the score-5 account comes first.
                return compareValues(
                    -GiftData.getScore(a.second),
                    -GiftData.getScore(b.second)
                )
            }
        })

        return list
    }
}
