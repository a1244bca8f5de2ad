/*
 * Binds one supporter row: avatar, nickname, a follow button and a horizontal inner list of the
 * gifts that account gave. The session and the host activity come from the adapter's shared data.
 * The follow state is read from the session's following set, and the button is hidden on the
 * user's own row. Follow taps go to the listener, while taps on the nickname or photo log an
 * analytics event and open that profile.
 */
package com.solvonex.memasik.viewholder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.solvonex.memasik.R
import com.solvonex.memasik.activity.BaseMediaActivity
import com.solvonex.memasik.activity.ProfileFragmentActivity
import com.solvonex.memasik.adapter.BindAdapter
import com.solvonex.memasik.adapter.DonatersAdapter
import com.solvonex.memasik.api.response.AccountGifts
import com.solvonex.memasik.api.response.AccountResponse
import com.solvonex.memasik.api.response.Gift
import app.api.mapper.AnalyticsLogger
import app.api.mapper.ItemClickListener
import com.solvonex.memasik.images.ImageLoader
import storage.AppPreferences

class DonaterUserViewHolder(itemView: View) : BindAdapter.BindViewHolder<AccountGifts>(itemView){
    private val profilePhoto: ImageView = itemView.findViewById(R.id.iv_profile_photo)
    private val follow: View = itemView.findViewById(R.id.ll_follow)
    private val followText: TextView = itemView.findViewById(R.id.tv_follow)
    private val innerRecycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val nickname: TextView = itemView.findViewById(R.id.tv_nickname)

    /**
     * Replaced on every bind by setupRecycler.
     */
    private var innerAdapter: DonatersAdapter? = null

    /**
     * putExtra only accepts the account because AccountResponse is Parcelable or Serializable.
     */
    fun openProfile(account: AccountResponse) {
        val intent = Intent(context, ProfileFragmentActivity::class.java)
            .putExtra("account", account)
        context.startActivity(intent)
    }

    /**
     * Each call builds a new adapter and a new horizontal LinearLayoutManager, hands the token to
     * the adapter and submits the gifts through its differ list.
     */
    fun setupRecycler(activity: BaseMediaActivity, items: List<Gift>, token: String){
        innerAdapter = DonatersAdapter(token)
        innerRecycler.setAdapter(innerAdapter)
        innerRecycler.setLayoutManager(
            LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        innerAdapter?.getDifferList()?.submitList(items)
    }

    override fun bind(data: AccountGifts, position: Int, listener: ItemClickListener<*>?, adapter: BindAdapter) {
        val appSession = adapter.getData(AppPreferences::class.java)
        val activity = adapter.getData(BaseMediaActivity::class.java)

        // Both branches set text, colour and background because holders are reused and must not
        // keep the previous row's look.
        if (appSession.following.contains(data.accountResponse.id)) {
            followText.text = getString(R.string.Unfollow)
            followText.setTextColor(ContextCompat.getColor(activity, R.color.text))
            follow.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_stroke_40)
        } else {
            followText.setText(R.string.Follow)
            followText.setTextColor(ContextCompat.getColor(activity, R.color.button_text))
            follow.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_40)
        }

        // The user's own row has no follow button.
        if (appSession.account.id == data.accountResponse.id) {
            follow.visibility = View.GONE
        } else follow.visibility = View.VISIBLE

        nickname.text = data.accountResponse.nickname

        ImageLoader
            .withContext(context)
            .load(data.accountResponse.profileImage)
            .centerCrop()
            .apply(RequestOptions.circleCropTransform())
            .into(profilePhoto)
        // The non-null assertion requires the adapter to hold a BaseMediaActivity.
        setupRecycler(
            activity!!,
            data.gifts,
            appSession.account.token
        )

        // The listener decides whether to follow or unfollow; this holder does not change the
        // button state itself.
        follow.setOnClickListener {
            (listener as ItemClickListener<AccountGifts>).onItemClick(data, position)
        }
        // The nickname and the photo run the same analytics event and open the same profile.
        nickname.setOnClickListener {
            AnalyticsLogger.logEventWithParams(activity, "donated_profile_view", "screen", "supporters")
            openProfile(data.accountResponse)
        }
        profilePhoto.setOnClickListener {
            AnalyticsLogger.logEventWithParams(activity, "donated_profile_view", "screen", "supporters")
            openProfile(data.accountResponse)
        }
    }


}
