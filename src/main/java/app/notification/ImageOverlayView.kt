/*
 * Overlay view that inflates its layout into itself on construction. A tap on its back image calls
 * the registered callback with true.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvonex.memasik.R;

import app.api.mapper.ResponseCallback;

@SuppressLint("ViewConstructor")
class ImageOverlayView @JvmOverloads constructor(
    context: Context,
) : RelativeLayout(context) {

    /**
     * Stays null until setListener runs, so taps before then do nothing.
     */
    private var listener: ResponseCallback<Any?>? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        View.inflate(context, R.layout.view_image_overlay, this)
            .findViewById<ImageView>(R.id.iv_back).setOnClickListener { listener?.onResponse(true) }
    }

    fun setListener(listener: ResponseCallback<Any?>) {
        this.listener = listener
    }
}
