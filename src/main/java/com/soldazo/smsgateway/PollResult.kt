package com.soldazo.smsgateway

/** Resultado de un poll. */
sealed class PollResult {
    /** Bloque SMS en formato legacy. */
    data class Legacy(val list: List<LegacySms>) : PollResult()

    /** Bloque v3: sms, cfg opcional, comando y aviso. */
    data class V3(
        val sms: List<SrvSms>,
        val cfg: SrvCfg?,
        val cmd: String,
        val warn: String = "",
    ) : PollResult()

    /** Respuesta con bloque inválido. */
    object Invalid : PollResult()
}
