package com.soldazo.smsgateway

/** Config que el servidor anuncia: clave de reinicio, versión de la app y URL del manifiesto. */
data class SrvCfg(
    val key: String,
    val appVc: Int,
    val appVn: String,
    val url: String,
)
