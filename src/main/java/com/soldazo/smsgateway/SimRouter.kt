package com.soldazo.smsgateway

/**
 * Selector de SIM por SMS — pura, testeable sin Android.
 * Degrada al comportamiento previo si no hay evidencia fuerte.
 */
object SimRouter {

    /**
     * Elige el SimChoice con el que enviar un SMS a un número con operador [destOper].
     * Solo coincidencia exacta de operador limpio.
     *
     * - Normaliza destOper con [OperNorm].
     * - Sin destOper, o menos de dos SIM READY, o ninguna READY con ese operador → la de
     *   [preferredSubId] si existe en la lista; si no, default-SMS.
     * - Varias READY con el mismo operador → la que coincide con [preferredSubId]; si ninguna
     *   coincide → la de ranura menor.
     */
    fun choose(destOper: String?, sims: List<SimChoice>, preferredSubId: Int): SimChoice? {
        val dest = OperNorm.normalize(destOper)
        // Only READY SIMs are operator candidates; previous() can still return a non-ready SIM.
        val ready = sims.filter { it.ready }

        // Sin dest operador, o sin >1 SIM READY: comportamiento previo.
        if (dest.isEmpty() || ready.size < 2) return previous(sims, preferredSubId)

        // Both sides go through OperNorm, so this is exact equality of normalized names.
        val matching = ready.filter { OperNorm.normalize(it.carrier) == dest }
        if (matching.isEmpty()) return previous(sims, preferredSubId)

        // matching is non-empty here, so minByOrNull returns a SIM; the preferred subId wins ties,
        // otherwise the lowest slot does.
        return matching.firstOrNull { it.subId == preferredSubId }
            ?: matching.minByOrNull { it.slot }
    }

    /** Comportamiento previo: preferida (subId >= 0) si existe en la lista; si no, default-SMS. */
    private fun previous(sims: List<SimChoice>, preferredSubId: Int): SimChoice? =
        (if (preferredSubId >= 0) sims.find { it.subId == preferredSubId } else null)
            ?: sims.firstOrNull { it.defaultSms }

    /** subId de envío: el de la SIM elegida o, sin elección, el preferido. */
    fun sendSubId(choice: SimChoice?, preferredSubId: Int): Int =
        choice?.subId ?: preferredSubId
}
