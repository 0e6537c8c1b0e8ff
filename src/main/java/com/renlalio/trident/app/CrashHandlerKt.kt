/*
 * Wraps an existing handler, possibly null, in a CrashHandler.
 */
package com.renlalio.trident.app

import android.content.Context

fun wrap(handler: Thread.UncaughtExceptionHandler?, context: Context) : Thread.UncaughtExceptionHandler = CrashHandler(handler, context)
