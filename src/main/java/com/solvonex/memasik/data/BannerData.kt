package com.solvonex.memasik.data

import java.io.Serializable

/** A banner row of the wall: its type picks the action, with a picture and a button text. */
data class BannerData(val type: Int, val imageRes: Int, val text: String?) : Serializable
