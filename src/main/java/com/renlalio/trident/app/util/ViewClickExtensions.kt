package com.renlalio.trident.app.util

import android.view.View

/** Runs action on each tap of the view. */
fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }

/** Same as setOnClick, for views bound as links. */
fun View.bindClick(action: () -> Unit) = setOnClick(action)

/** Same as setOnClick, for views bound as buttons. */
fun View.bindOnClick(action: () -> Unit) = setOnClick(action)
