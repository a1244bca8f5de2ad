package com.solvonex.memasik.api.request

/**
 * Both fields are val, so a report is fixed once built.
 */
data class ReportAccount(
    val type: String,
    val bad_account_id: Int,
)
