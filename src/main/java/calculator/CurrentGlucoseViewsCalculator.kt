package calculator

/**
 * Counts how often the user viewed current glucose.
 */
interface CurrentGlucoseViewsCalculator
