package com.soldazo.smsgateway

/** Resultado de un SMS del servidor, pendiente de confirmar. */
data class Ack(
    val srvId: Long,
    val result: String,
    val error: String?,
    val cls: String?,
)
