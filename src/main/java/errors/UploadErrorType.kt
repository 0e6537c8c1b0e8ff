package errors

/** Why an upload failed, by the HTTP status code it came back with (-1: no network). */
enum class UploadErrorType(private val code: Int) {
    networkUnreachable(-1),
    unknown(0);

    fun statusCode(): Int = code

    companion object {
        /** The type for a status code; codes without a type of their own give unknown. */
        fun fromStatusCode(statusCode: Int): UploadErrorType =
            values().firstOrNull { it.code == statusCode } ?: unknown
    }
}
