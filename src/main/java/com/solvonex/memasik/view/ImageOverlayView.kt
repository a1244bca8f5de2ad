/*
 * A RelativeLayout that inflates its overlay layout into itself from every constructor and reports
 * taps on the back image to one listener. Taps before setListener is called do nothing.
 */
package com.solvonex.memasik.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.solvonex.memasik.R
import app.api.mapper.ResponseCallback

class ImageOverlayView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    /**
     * Stays null until setListener runs. A later call replaces the earlier listener.
     */
    private var listener: ResponseCallback<Any>? = null

    fun setListener(listener: ResponseCallback<Any>) {
        this.listener = listener
    }

    private fun initViews() {
        // Passing this as the root attaches the inflated children to this layout.
        val view = inflate(context, R.layout.view_image_overlay, this)
        val backButton = view.findViewById<ImageView>(R.id.iv_back)
        backButton.setOnClickListener { onBackClicked(it) }
    }

    private fun onBackClicked(view: View) {
        // Always sends true. The clicked view is ignored.
        listener?.onResponse(true)
    }

}
