package com.soldazo.smsgateway

import android.telephony.TelephonyManager
import java.text.Normalizer

/** Pura, testeable sin Android. */
object SimInfo {
    /**
     * Normalized SIM states returned by map; any unlisted SimState value maps to UNKNOWN.
     */
    const val READY = "ready"
    const val LOCKED = "locked"
    const val ABSENT = "absent"
    const val UNKNOWN = "unknown"

    /**
     * Upper bound on the cleaned name; the final trim can make it shorter, e.g. a 25-char name
     * whose 24th char is a space yields 23.
     */
    const val MAX_OPER = 24

    /** TelephonyManager.SIM_STATE_* → estado normalizado. */
    fun map(simState: Int): String = when (simState) {
        // 10 = SIM_STATE_LOADED (no público en el SDK).
        TelephonyManager.SIM_STATE_READY, 10 -> READY
        // PIN, PUK, network lock, permanent disable and card restriction all collapse to LOCKED.
        TelephonyManager.SIM_STATE_PIN_REQUIRED,
        TelephonyManager.SIM_STATE_PUK_REQUIRED,
        TelephonyManager.SIM_STATE_NETWORK_LOCKED,
        TelephonyManager.SIM_STATE_PERM_DISABLED,
        TelephonyManager.SIM_STATE_CARD_RESTRICTED -> LOCKED
        TelephonyManager.SIM_STATE_ABSENT -> ABSENT
        else -> UNKNOWN
    }

    /** Limpia nombre de operador: sin tildes/ñ, charset seguro, colapsa espacios, ≤24. */
    fun cleanOperator(raw: String?): String {
        // Null and names with no allowed characters both give "".
        if (raw == null) return ""
        // NFD separa los diacríticos (ñ → n + tilde); el filtro siguiente los descarta.
        val d = Normalizer.normalize(raw, Normalizer.Form.NFD)
        // Charset seguro: A-Za-z0-9 espacio y . -
        val filtered = d.filter { c ->
            (c in 'A'..'Z') || (c in 'a'..'z') || (c in '0'..'9') ||
                c == ' ' || c == '.' || c == '-'
        }
        // Colapsar espacios y recortar extremos.
        val collapsed = filtered.replace(Regex(" +"), " ").trim()
        // Recortar a 24 chars y volver a recortar espacios sobrantes.
        return collapsed.take(MAX_OPER).trim()
    }
}
