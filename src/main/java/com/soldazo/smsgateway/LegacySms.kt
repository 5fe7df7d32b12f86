package com.soldazo.smsgateway

/** Fila del formato legacy: [id, número, mensaje, servicio]. */
data class LegacySms(
    val id: String,
    val number: String,
    val message: String,
    val service: String,
)
