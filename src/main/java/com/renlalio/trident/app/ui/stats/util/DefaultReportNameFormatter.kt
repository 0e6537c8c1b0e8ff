/*
 * Turns a report name and a date header into a file-style name. Spaced " - " and " / " separators
 * in the header lose their spaces, and the two parts are joined with an underscore. Every
 * remaining space and slash then becomes an underscore.
 */
package com.renlalio.trident.app.ui.stats.util

import java.util.regex.Matcher
import java.util.regex.Pattern

class DefaultReportNameFormatter : ReportNameFormatter {
    private val UNDERSCORE = "_"
    private val SPACE = " "
    private val SLASH = "/"
    private val REPORT_FORMAT = "%s_%s"

    private val PATTERN_HYPHEN = Pattern.compile(" - ", Pattern.LITERAL)
    private val PATTERN_SLASH = Pattern.compile(" / ", Pattern.LITERAL)
    private val PATTERN_SPACE_UNDERSCORE = Pattern.compile(SPACE)
    private val PATTERN_SLASH_UNDERSCORE = Pattern.compile(SLASH)

    override fun formatName(reportName: String, dateHeader: String): String {
        val fileFriendlyDateHeader = PATTERN_HYPHEN.matcher(dateHeader).replaceAll(Matcher.quoteReplacement("-"))
        val fileFriendlyDateHeader2 = PATTERN_SLASH.matcher(fileFriendlyDateHeader).replaceAll(Matcher.quoteReplacement("/"))
        val fileName = String.format(REPORT_FORMAT, reportName, fileFriendlyDateHeader2)
        // Spaces are replaced first, then slashes, so "Daily" with "A - B / C" becomes
        // "Daily_A-B/C" and then "Daily_A-B_C".
        return PATTERN_SLASH_UNDERSCORE.matcher(PATTERN_SPACE_UNDERSCORE.matcher(fileName).replaceAll(UNDERSCORE)).replaceAll(UNDERSCORE)
    }
}
