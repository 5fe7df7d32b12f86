package com.soldazo.smsgateway

/** SMS que el servidor pide enviar (bloque v3). */
data class SrvSms(
    val id: Long,
    val ref: String,
    val number: String,
    val message: String,
    val kind: String,
    val destOper: String,
)
