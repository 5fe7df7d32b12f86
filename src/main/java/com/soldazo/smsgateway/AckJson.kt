package com.soldazo.smsgateway

/**
 * Parse of the ack POST response and the ack body that the Phone sends.
 *
 * A 'failed' result carries 'e' (text) and 'c' (cause).
 */
object AckJson {
    /**
     * Only a failed ack carries 'e' and 'c'; every other result is sent as id and r alone.
     */
    const val MAX_PER_POST = 100
    const val MAX_ERROR = 255

    /** Builds the ack body for [acks]. */
    fun build(idn: String, zone: String, device: String, acks: List<Ack>): String {
        val sb = StringBuilder()
        sb.append("{\"identifier\":").append(MiniJson.quote(idn))
        sb.append(",\"zone\":").append(MiniJson.quote(zone))
        sb.append(",\"device\":").append(MiniJson.quote(device))
        sb.append(",\"acks\":[")
        acks.forEachIndexed { i, a ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":").append(a.srvId)
                .append(",\"r\":").append(MiniJson.quote(a.result))
            val err = a.error
            if (a.result == "failed") {
                if (!err.isNullOrEmpty()) {
                    // Error text is cut to MAX_ERROR (255) chars; a null or empty error drops 'e',
                    // but 'c' is still sent.
                    sb.append(",\"e\":").append(MiniJson.quote(err.take(MAX_ERROR)))
                }
                sb.append(",\"c\":").append(MiniJson.quote(SendClass.normalize(a.cls)))
            }
            sb.append('}')
        }
        sb.append("]}")
        return sb.toString()
    }

    /** IDs the server marked as processed (stop retrying them). */
    fun parseDone(body: String?): List<Long> {
        // A null or blank body gives no IDs, so every ack stays pending.
        if (body.isNullOrBlank()) return emptyList()
        val root = MiniJson.values(body)
        for (o in root) {
            if (o !is Map<*, *>) continue
            val done = o["done"] as? List<*> ?: continue
            // Only the first object with a 'done' list counts; non-numeric, zero and negative IDs
            // are dropped.
            return done.mapNotNull { (MiniJson.asLong(it) ?: 0L).let { v -> if (v > 0) v else null } }
        }
        return emptyList()
    }
}
