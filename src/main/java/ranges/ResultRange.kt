/*
 * Where a glucose result lies against a range: inside it, below it or above it.
 */
package ranges

enum class ResultRange {
    InRange,
    BelowRange,
    AboveRange
}
