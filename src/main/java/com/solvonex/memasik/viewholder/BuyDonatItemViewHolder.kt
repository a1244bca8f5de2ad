/*
 * Binds one tile of a selectable gift list. The selected position and the session both come from
 * the adapter's shared data, and the session's account token authorizes the image request. A null
 * price means the gift is free. Every tap reports "clicked" with the position; a tap on the tile
 * that is already selected first reports a send code with the gift id.
 */
package com.solvonex.memasik.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.BindAdapter
import com.solvonex.memasik.api.response.GiftN
import app.api.mapper.ItemClickListener
import com.solvonex.memasik.images.ImageLoader
import storage.AppPreferences
import java.util.Locale

class BuyDonatItemViewHolder(itemView: View) : BindAdapter.BindViewHolder<GiftN>(itemView) {
    private val iv_donat: ImageView = itemView.findViewById(R.id.iv_donat)
    private val tv_price: TextView = itemView.findViewById(R.id.tv_price)
    private val tv_name: TextView = itemView.findViewById(R.id.tv_donat_name)
    private val ll_bg: View = itemView.findViewById(R.id.ll_bg)
    private val tv_send: TextView = itemView.findViewById(R.id.tv_send)
    private val iv_memecoins: ImageView = itemView.findViewById(R.id.iv_memecoin)



    override fun bind(gift: GiftN?, position: Int, listener: ItemClickListener<*>?, adapter: BindAdapter) {
        // Any value that matches no position, such as -1, leaves every tile unselected.
        val selectedPosition: Int = adapter.getData(Int::class.javaObjectType)
        val appSession = adapter.getData(AppPreferences::class.java)

            tv_name.text = gift?.name
        // A free gift shows the free label in upper case with Locale.ROOT and hides the coin icon.
        if (gift?.price == null) {
            tv_price.text = getString(R.string.free_).uppercase(Locale.ROOT)
            iv_memecoins.visibility = View.GONE
        } else{
            tv_price.text = gift.price.toString()
            iv_memecoins.visibility = View.VISIBLE
        }


        val url = "https://media.example/api/v4/gifts/" + gift?.id + "/image"
        // The GlideUrl carries the bearer header, so the image loader sends the account token with
        // the gift image request.
        val request = GlideUrl(
            url,
            LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + appSession.getAccount().token)
                .build()
        )

        ImageLoader
            .withView(iv_donat)
            .load(request)
            .centerCrop()
            .dontAnimate()
            .into(iv_donat)

        // Both branches set visibility and background because holders are reused. A selected tile
        // shows the send label in place of the name, on a gradient background.
        if(selectedPosition > -1 && selectedPosition == position){
            tv_send.visibility = View.VISIBLE
            tv_name.visibility = View.GONE
            ll_bg.background = getDrawable(R.drawable.vertical_yellow_gradient)
        }
        else {
            tv_send.visibility = View.GONE
            tv_name.visibility = View.VISIBLE
            ll_bg.background = null
        }
        // selectedPosition is captured at bind time, so the tile must be rebound after the
        // selection changes for the comparison below to be current.
        itemView.setOnClickListener {
            // On the selected tile both calls fire, the send code first and then "clicked".
            if(selectedPosition == position){
                // click on the already selected gift: -28 sends a free gift, -27 a paid one
                if(gift?.price == null){
                    (listener as ItemClickListener<String>).onItemClick(gift?.id, -28)
                }else{
                    (listener as ItemClickListener<String>).onItemClick(gift?.id, -27)
                }
            }
            (listener as ItemClickListener<String>).onItemClick("clicked", position)
        }
    }
}
