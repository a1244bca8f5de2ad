package com.solvonex.memasik.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A premium feature tile: its picture and an optional caption. */
data class Feature(@DrawableRes val iconResource: Int, @StringRes val stringResource: Int?)
