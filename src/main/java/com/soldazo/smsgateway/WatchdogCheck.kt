package com.soldazo.smsgateway

import android.content.Context

/**
 * Lo que el vigilante hace en cada barrido.
 *
 * No reinicia si el usuario apagó el gateway ni si no hay perfiles activos.
 * Decide por perfil en [Watchdog.decideProfiles]; si hace falta, reinicia
 * todo [GatewayService] vía `restart`.
 */
object WatchdogCheck {

    fun tick(ctx: Context): Boolean {
        // Migrate before reading the active profiles, so they are read in their migrated form.
        ProfileStore.ensureMigrated(ctx)
        val profiles = ProfileStore.active(ctx)
        val enabled = Prefs.enabled(ctx)
        // Returning here skips scheduling, so the next run is not armed while the gateway is off
        // or no profile is active.
        if (!enabled || profiles.isEmpty()) return false
        // armar la próxima corrida antes de evaluar
        WatchdogAlarm.schedule(ctx)
        // sin estado guardado del perfil, cuenta como nunca ok (0)
        val ok = profiles.map {
            val ps = Prefs.profileState(ctx, it.id)
            Watchdog.ProfileOk(it.pollSeconds, ps?.lastOkMs ?: 0L)
        }
        val needRestart = Watchdog.decideProfiles(
            enabled, ok, System.currentTimeMillis(),
            Prefs.loopBeat(ctx), GatewayService.alive
        )
        // Decided by the loop beat, the service's liveness and each profile's last ok against its
        // poll interval.
        if (needRestart) GatewayService.restart(ctx, Watchdog.ORIGIN_WATCHDOG)
        return needRestart
    }

    /** Re-arma la próxima corrida del vigilante de inmediato.
     *  Con el gateway apagado o sin perfiles activos no hay vigilante que armar. */
    fun rearm(ctx: Context): Boolean {
        // Same guard as tick, so both agree on when the watchdog runs.
        if (!Prefs.enabled(ctx) || ProfileStore.active(ctx).isEmpty()) return false
        WatchdogAlarm.schedule(ctx)
        return true
    }
}
