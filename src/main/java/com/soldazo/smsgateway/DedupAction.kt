/*
 * Outcomes that Dedup.decide picks from a message's local status.
 */
package com.soldazo.smsgateway

enum class DedupAction { SEND, RESEND, REACK_SENT, WAIT, FAIL_STALE }
