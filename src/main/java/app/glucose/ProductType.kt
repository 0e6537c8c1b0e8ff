/*
 * Product kinds keyed by integer code; unknown codes map to null.
 */
package app.glucose

enum class ProductType(var productType: Int) {
    SENSOR(0x04),
    OTHERS(0x01);

    companion object {
        fun fromProductType(raw: Int): ProductType? = values().find { it.productType == raw }
    }
}
