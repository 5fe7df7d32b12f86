package com.soldazo.smsgateway

/** Callbacks del host para el poll de cada perfil. */
interface PollHost {
    /** Perfiles activos. */
    fun activeProfiles(): List<Profile>

    fun onSupervise()

    fun device(): String

    /**
     * This is asked per profile, because the pending-ack count is kept per profile.
     */
    fun phoneStatus(p: Profile): PhoneStatus

    /** Mensajes en formato legacy. */
    fun onLegacy(p: Profile, list: List<LegacySms>)

    /** Bloque v3 ya parseado. */
    fun onV3(p: Profile, r: PollResult.V3)

    /** Acks pendientes del perfil, como máximo [max]. */
    fun pendingAcks(p: Profile, max: Int): List<Ack>

    /** Acks ya enviados, por id. */
    fun ackDone(p: Profile, ids: List<Long>)

    fun onCmd(p: Profile, cmd: String)

    fun afterPoll(p: Profile)

    fun onState(p: Profile, st: ProfileState)
}
