package com.renlalio.trident.app.ui.startup.adapter

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One page of the welcome pager: its text and picture; 0 leaves that part out. */
data class WelcomePagerItem(@StringRes val textResId: Int, @DrawableRes val imageResId: Int)
