/*
 * An immutable pair of a country name and a unit name, read through two getters.
 */
package app.units

class CountryUnit(private val countryName: String,
                  private val unitName: String) {
    
    fun getCountryName(): String {
        return countryName
    }
    
    fun getUnitName(): String {
        return unitName
    }
}
