package com.soldazo.smsgateway

/**
 * Estado de salud POR PERFIL (por backend): el último poll y su resultado, y
 * los contadores del perfil.
 */
data class ProfileState(
    val id: String,
    /** Epoch de la última VUELTA del sondeo (éxito o fallo) que tocó este perfil. */
    val lastPollMs: Long = 0,
    /** Epoch del último poll EXITOSO. */
    val lastOkMs: Long = 0,
    /** Resultado del último poll. */
    val ok: Boolean = false,
    /** Error del último poll. "" = ninguno. */
    val error: String = "",
    /** Aviso del último poll. "" = ninguno. */
    val warn: String = "",
    /** Si ESTE backend conoce al dispositivo (tri-estado: null = desconocido). */
    val known: Boolean? = null,
    val errors: Int = 0,
    val polls: Int = 0,
    val failures: Int = 0,
    val sms: Int = 0,
    val acks: Int = 0,
)
