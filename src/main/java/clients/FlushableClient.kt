package clients

/** A client that queues what it records and can be asked to send the queue now. */
interface FlushableClient : AnalyticsClient {
    fun flush()
}
