package com.soldazo.smsgateway

/** Estado de la SIM + operador. */
data class SimSnapshot(
    val sim: String,
    val oper: String,
)
