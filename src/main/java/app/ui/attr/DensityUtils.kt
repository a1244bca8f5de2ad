package app.ui.attr

import app.api.mapper.DisplayUtils

/** Density-independent pixels to pixels, from Kotlin. */
object DensityUtils {
    @JvmStatic
    fun dp(value: Int): Int = DisplayUtils.dpToPixelsInt(value.toFloat())
}
