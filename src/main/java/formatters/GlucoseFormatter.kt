package formatters

import android.content.Context
import java.text.NumberFormat

/** A value as the note lists show it: in the phone's locale, at most one fraction digit. */
object GlucoseFormatter {
    @JvmStatic
    fun format(context: Context, value: Double): String {
        val format = NumberFormat.getNumberInstance(context.resources.configuration.locales[0])
        format.maximumFractionDigits = 1
        return format.format(value)
    }
}
