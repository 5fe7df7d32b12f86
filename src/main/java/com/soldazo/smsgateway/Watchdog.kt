package com.soldazo.smsgateway

import kotlin.math.max

/**
 * Vigilante de polls. Lógica pura (sin Android) — decide si el servicio quedó zombi y si procede
 * reanudarlo según el origen de la petición.
 */
object Watchdog {
    const val INTERVAL_MS = 5L * 60 * 1000
    const val RETRY_MS = 60_000L
    /** Umbral mínimo de poll. */
    const val MIN_THRESHOLD_MS = 180_000L

    data class ProfileOk(val pollSeconds: Int, val lastOkMs: Long)

    /** true = el servicio estaba armado pero zombi → reanudar. */
    fun decide(
        enabled: Boolean, configured: Boolean, nowMs: Long,
        lastOkPollMs: Long, lastLoopBeatMs: Long, serviceAlive: Boolean, pollSeconds: Int,
    ): Boolean {
        if (!enabled || !configured) return false        // el usuario lo pidió parado → nunca arrancar
        /**
         * A dead service restarts whenever enabled and configured, regardless of timestamps.
         */
        if (!serviceAlive) return true
        /**
         * Example: poll 60 s → 120000 ms, raised to 180000; poll 300 s → 600000. Negative polls
         * count as 0.
         */
        val okThreshold = thresholdMs(pollSeconds)
        /**
         * Either a stale successful poll or a stale loop heartbeat triggers a restart.
         */
        return stale(lastOkPollMs, nowMs, okThreshold) || stale(lastLoopBeatMs, nowMs, okThreshold)
    }

    /** Umbral por poll: el doble del poll, con un mínimo de MIN_THRESHOLD_MS. */
    fun thresholdMs(pollSeconds: Int): Long =
        max(MIN_THRESHOLD_MS, pollSeconds.coerceAtLeast(0) * 2000L)

    /** Más reciente de los últimos poll() ok de varios bucles. 0 si ninguno. */
    fun bestOk(lastOkMs: List<Long>): Long = lastOkMs.maxOrNull() ?: 0L

    /**
     * Reanudar si ningún perfil activo tiene un poll reciente dentro de su umbral; si alguno
     * sigue vivo, decide el latido del bucle contra MIN_THRESHOLD_MS.
     */
    fun decideProfiles(
        enabled: Boolean, active: List<ProfileOk>, nowMs: Long,
        lastLoopBeatMs: Long, serviceAlive: Boolean,
    ): Boolean {
        // With no active profile there is nothing to watch, so it never restarts.
        if (!enabled || active.isEmpty()) return false
        if (!serviceAlive) return true
        val anyAlive = active.any { !stale(it.lastOkMs, nowMs, thresholdMs(it.pollSeconds)) }
        // The loop heartbeat is judged against the fixed minimum, not each profile's threshold.
        if (anyAlive) return stale(lastLoopBeatMs, nowMs, MIN_THRESHOLD_MS)
        return true
    }

    /**
     * A timestamp of 0 or less means never seen; one at least limitMs in the future also counts as
     * stale.
     */
    fun stale(tsMs: Long, nowMs: Long, limitMs: Long): Boolean =
        tsMs <= 0L || (nowMs - tsMs) >= limitMs || (tsMs - nowMs) >= limitMs

    /** ¿Se permite reanudar según el origen? Solo el usuario arranca aunque esté desactivado. */
    fun mayRestart(origin: String, enabled: Boolean, configured: Boolean): Boolean {
        // Unconfigured never restarts, even for the user.
        if (!configured) return false
        return when (origin) {
            // Server, sms, watchdog and any unknown origin only restart when enabled.
            ORIGIN_USER -> true
            else -> enabled
        }
    }

    const val ORIGIN_USER = "usuario"
    const val ORIGIN_SERVER = "servidor"
    const val ORIGIN_SMS = "sms"
    const val ORIGIN_WATCHDOG = "vigilante"
}
