package com.solvonex.memasik.api.request

/**
 * All fields are val, so a report is fixed once built. description is the text typed for the
 * "other" reason, null for the others.
 */
data class ReportAccount(
    val type: String,
    val bad_account_id: Int,
    val description: String?,
)
