package com.renlalio.trident.app.ui.reminders.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/** Text that counts down to a time each second as prefix + H:MM:SS + suffix, stopping at zero. */
class CountDownTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    private val handler = Handler(Looper.getMainLooper())
    private var prefix = ""
    private var suffix = ""
    private var targetMillis = 0L

    private val tick = object : Runnable {
        override fun run() {
            val remaining = (targetMillis - System.currentTimeMillis()).coerceAtLeast(0L)
            val seconds = remaining / 1000
            text = String.format(Locale.getDefault(), "%s%d:%02d:%02d%s", prefix, seconds / 3600, seconds / 60 % 60, seconds % 60, suffix)
            if (remaining > 0) handler.postDelayed(this, 1000L)
        }
    }

    fun setTextPrefix(value: String) {
        prefix = value
    }

    fun setTextSuffix(value: String) {
        suffix = value
    }

    fun startCountDown(targetTimeMillis: Long) {
        handler.removeCallbacks(tick)
        targetMillis = targetTimeMillis
        tick.run()
    }

    /** Stops the countdown and forgets prefix and suffix. */
    fun reset() {
        handler.removeCallbacks(tick)
        prefix = ""
        suffix = ""
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
