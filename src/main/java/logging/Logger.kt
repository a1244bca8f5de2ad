package logging

import android.util.Log

/** Debug log of the app, written to logcat under one tag. */
object Logger {
    private const val TAG = "Memasik"

    @JvmStatic
    val instance: Logger
        get() = this

    @JvmStatic
    fun log(message: String?) {
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun d(message: String?) = log(message)

    fun debug(message: String?) = log(message)

    @JvmStatic
    fun error(message: String?) {
        Log.e(TAG, message.toString())
    }
}
