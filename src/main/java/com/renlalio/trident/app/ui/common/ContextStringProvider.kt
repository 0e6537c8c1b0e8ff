/*
 * Resolves string resource ids to text through the wrapped Android Context.
 */
package com.renlalio.trident.app.ui.common

import android.content.Context

class ContextStringProvider(private val context: Context) : ResourceProvider {
    override fun getString(id: Int): String = context.getString(id)
}
