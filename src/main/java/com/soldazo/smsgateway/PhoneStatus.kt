package com.soldazo.smsgateway

/** Estado del teléfono. */
data class PhoneStatus(
    val vc: Int,           // versionCode (int)
    val vn: String,        // versionName
    val bat: Int,          // 0..100; -1 si no se puede leer
    val chg: Boolean,      // cargando
    val net: String,       // wifi|mobile|other|none
    val sig: Int,          // 0..4; -1 si no legible
    val bx: Boolean,       // battery-optimization exempt concedido
    val pa: Int,           // acks pendientes
    val sim: String = SimInfo.UNKNOWN,  // estado de la SIM
    val oper: String = "",        // operador
)
