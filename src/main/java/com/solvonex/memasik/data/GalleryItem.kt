package com.solvonex.memasik.data

/** One image of the device gallery grid. */
data class GalleryItem(val imageLink: String?, var selected: Boolean)
