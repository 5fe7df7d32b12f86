package com.soldazo.smsgateway

/** Injectable clock and waiting. */
interface EngineClock {
    fun now(): Long
    /**
     * Suspends rather than blocks, so a test fake can return at once.
     */
    suspend fun sleep(ms: Long)
}
