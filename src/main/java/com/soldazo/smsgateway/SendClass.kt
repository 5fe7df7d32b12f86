package com.soldazo.smsgateway

/**
 * Clasificación del RESULTADO de sendTextMessage. Cualquier código no
 * mapeado cae a "other".
 */
object SendClass {
    const val NOSVC = "nosvc"   // RESULT_ERROR_NO_SERVICE
    const val RADIO = "radio"   // RESULT_ERROR_RADIO_OFF
    const val NOSIM = "nosim"   // SIM ausente / bloqueada
    const val GENERIC = "generic"
    const val LIMIT = "limit"   // RESULT_ERROR_LIMIT_EXCEEDED
    const val OTHER = "other"

    // Constantes de SmsManager (literales para no atar el núcleo puro a Android)
    const val CODE_GENERIC_FAILURE = 1
    const val CODE_RADIO_OFF = 2
    const val CODE_NO_SERVICE = 4
    const val CODE_LIMIT_EXCEEDED = 5
    /**
     * 0 has no branch in fromResult and falls to OTHER.
     */
    const val CODE_DISPATCH_ERROR = 0

    fun fromResult(resultCode: Int, sim: String): String = when {
        // sin SIM no hay API de envío posible, sea cual sea el código del SO
        sim == SimInfo.ABSENT || sim == SimInfo.LOCKED -> NOSIM
        resultCode == CODE_NO_SERVICE -> NOSVC
        resultCode == CODE_RADIO_OFF -> RADIO
        resultCode == CODE_LIMIT_EXCEEDED -> LIMIT
        resultCode == CODE_GENERIC_FAILURE -> GENERIC
        else -> OTHER
    }

    /**
     * Every class fromResult can return is in this set, so normalize leaves those values
     * unchanged.
     */
    private val ALL = setOf(NOSVC, RADIO, NOSIM, GENERIC, LIMIT, OTHER)

    /** Desconocido o null → "other". */
    fun normalize(c: String?): String = if (c in ALL) c!! else OTHER
}
