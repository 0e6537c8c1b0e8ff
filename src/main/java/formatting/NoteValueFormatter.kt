package formatting

import java.text.DecimalFormat

/** Note values as the form shows them: at most one fraction digit, none when whole. */
object NoteValueFormatter {
    @JvmStatic
    fun format(value: Double): String {
        val format = DecimalFormat()
        format.isGroupingUsed = false
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 1
        return format.format(value)
    }
}
