package com.soldazo.smsgateway

import kotlinx.coroutines.delay

/** Producción: reloj real (System.currentTimeMillis + delay reanudable de corrutinas). */
object SystemEngineClock : EngineClock {
    /**
     * Wall-clock time; it can jump if the device clock is changed.
     */
    override fun now(): Long = System.currentTimeMillis()
    /**
     * delay suspends without blocking a thread and ends early on coroutine cancellation.
     */
    override suspend fun sleep(ms: Long) = delay(ms)
}
