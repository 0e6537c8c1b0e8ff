package com.renlalio.trident.app.util

import android.content.Context
import android.os.SystemClock
import android.view.View

import androidx.appcompat.app.AlertDialog

/** Formats sensor codes for the error dialogs and the event log. */
object DialogUtils {

    /** A sensor's error data as four upper-case hex digits, e.g. 10 gives "000A". */
    fun formatErrorData(errorData: Int): String = String.format("%04X", errorData)

    /** A reading's data quality flag for the event log, as formatErrorData writes error data. */
    fun getDqString(dqFlag: Int): String = formatErrorData(dqFlag)

    /** Builds an alert dialog with [block] and shows it. */
    fun showDialog(context: Context, block: AlertDialog.Builder.() -> Unit): AlertDialog =
        AlertDialog.Builder(context).apply(block).show()

    /** Sets the switch without running its listener, then puts the listener back. */
    fun setSwitchChecked(switch: android.widget.CompoundButton, checked: Boolean, listener: android.widget.CompoundButton.OnCheckedChangeListener) {
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener(listener)
    }

    /** Runs [action] on a tap of [view], ignoring further taps within a second of the last one run. */
    fun setOnSingleClickListener(view: View, action: (View) -> Unit) {
        var lastClick = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClick >= 1000L) {
                lastClick = now
                action(it)
            }
        }
    }
}

fun showDialog(context: Context, block: AlertDialog.Builder.() -> Unit): AlertDialog =
    DialogUtils.showDialog(context, block)

@JvmName("showDialogFrom")
fun Context.showDialog(block: AlertDialog.Builder.() -> Unit): AlertDialog =
    DialogUtils.showDialog(this, block)
