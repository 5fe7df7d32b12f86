package com.soldazo.smsgateway

/**
 * Deduplication by srv_id. The local state decides whether to wait, re-ack
 * or resend.
 */
object Dedup {
    /** A SENDING older than 10 min is treated as stale. */
    const val STALE_MS = 10L * 60 * 1000

    fun decide(local: Msg?, nowMs: Long): DedupAction = when {
        local == null -> DedupAction.SEND
        // A stale SENDING becomes FAIL_STALE, not a resend.
        local.status == "SENDING" -> if (isStale(local.ts, nowMs)) DedupAction.FAIL_STALE else DedupAction.WAIT
        local.status == "SENT" -> DedupAction.REACK_SENT
        local.status == "DELIVERED" -> DedupAction.REACK_SENT
        // FAILED and any unknown status both resend.
        local.status == "FAILED" -> DedupAction.RESEND
        else -> DedupAction.RESEND
    }

    /**
     * abs makes a timestamp 10 min in the future stale as well.
     */
    fun isStale(tsMs: Long, nowMs: Long): Boolean = Math.abs(nowMs - tsMs) >= STALE_MS

    const val REASON_NO_RESULT = "sin resultado"
}
