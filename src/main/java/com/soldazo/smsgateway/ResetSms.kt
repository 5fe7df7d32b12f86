package com.soldazo.smsgateway

import kotlin.math.abs

/**
 * Comando SMS de reinicio: "GWRESET <clave>" con una clave de 4 dígitos.
 *
 * Este archivo es el núcleo puro: parsear + decidir.
 */
object ResetSms {

    const val RESTART = "restart"
    const val WRONG_KEY = "wrong_key"
    const val TOO_SOON = "too_soon"

    /** Intervalo mínimo entre dos reinicios (5 min). */
    const val MIN_GAP_MS = 5L * 60_000L

    private const val WORD = "GWRESET"
    private val KEY_RX = Regex("^\\s+([0-9]{4})$")

    /**
     * La clave ("" = empieza con WORD pero el resto no es espacio(s) + 4
     * dígitos). null = NO es el comando.
     *
     * El cuerpo debe empezar con WORD (case-insensitive) y seguir con al menos
     * un espacio y 4 DÍGITOS al final.
     */
    fun parse(body: String?): String? {
        val t = body?.trim() ?: return null
        if (t.length < WORD.length) return null
        if (!t.regionMatches(0, WORD, 0, WORD.length, ignoreCase = true)) return null
        // Whitespace must follow the word. "gwreset 1234" gives "1234", while "GWRESET12345" and
        // "GWRESETX" give "".
        return KEY_RX.find(t.substring(WORD.length))?.groupValues?.get(1) ?: ""
    }

    /**
     * La clave (4 caracteres) tiene que COINCIDIR exactamente con alguna de
     * las esperadas de 4 caracteres. Después el cooldown contra el último
     * reinicio.
     */
    fun decide(key: String, expected: Collection<String>, nowMs: Long, lastResetMs: Long): String {
        // The key is checked before the cooldown, so a wrong key reports WRONG_KEY even inside the
        // cooldown.
        if (key.length == 4 && expected.any { it.length == 4 && it == key }) {
            // 0 means no earlier reset. abs() also applies the gap when the clock went backwards:
            // a reset 2 min in the future is still TOO_SOON.
            if (lastResetMs > 0 && abs(nowMs - lastResetMs) < MIN_GAP_MS) return TOO_SOON
            return RESTART
        }
        return WRONG_KEY
    }
}
