package calculator

/**
 * The views counted from the stored readings marked viewed.
 */
class DefaultCurrentGlucoseViewsCalculator : CurrentGlucoseViewsCalculator
