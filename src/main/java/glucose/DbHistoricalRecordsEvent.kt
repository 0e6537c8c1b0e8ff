/*
 * A batch of historic readings has been stored: the life count the batch started at (-1 when none
 * was recorded) and how many readings it held.
 */
package glucose

class DbHistoricalRecordsEvent(
    private val initialLifeCount: Int,
    private val totalReadings: Int
) : DatabaseEvent() {

    fun getInitialLifeCount(): Int = initialLifeCount

    fun getTotalReadings(): Int = totalReadings

    override fun toString(): String =
        "DbHistoricalRecordsEvent(initialLifeCount=$initialLifeCount, totalReadings=$totalReadings)"
}
