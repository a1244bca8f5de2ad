package com.solvonex.memasik.data

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import com.solvonex.memasik.api.response.Asset

/** One item of NotificationView's queue: its text, type (0, 9, 11, 19) and image or asset. */
data class DisplayNotificationData(
        val text: SpannableStringBuilder,
        val type: Int,
        val imageDrawable: Drawable?,
        val imageURL: String?,
        val asset: Asset?
)
