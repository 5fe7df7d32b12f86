package com.soldazo.smsgateway

/**
 * Una SIM para elegir.
 */
data class SimChoice(
    val subId: Int,
    val slot: Int,
    val carrier: String,
    val ready: Boolean,
    val defaultSms: Boolean
)
