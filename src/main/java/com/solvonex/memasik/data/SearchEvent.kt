package com.solvonex.memasik.data

import java.io.Serializable

/** A search query typed in SearchActivity, with the tab it is for. */
data class SearchEvent(val query: String?, val position: Int) : Serializable
