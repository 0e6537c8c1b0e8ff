package responses


/**
 * The outcome of one accepted upload: the stored records it carried (for the retention purge) and
 * the queue tokens (upload queue record ids) the server confirmed.
 */
class UploadResponse(
    private val records: RecordBatch,
    private val uploadedRecords: UploadedRecords
) : RecordBatch by records {

    class UploadedRecords(private val tokens: List<Int>) {
        fun tokens(): List<Int> = tokens
    }

    fun uploadedRecords(): UploadedRecords = uploadedRecords
}
