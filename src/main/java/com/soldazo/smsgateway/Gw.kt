package com.soldazo.smsgateway

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * GW: gateway central de eventos. Toda accion pasa por aqui -> actualiza primitivas
 * (contadores/heartbeat), registra en la actividad y notifica a la UI.
 *
 * Tipos de evento:
 *   RECV      - mensaje entrante recibido          -> sube "recibidos"
 *   SENT      - mensaje saliente enviado           -> sube "enviados"
 *   POLL_OK   - llamada al servicio web OK         -> heartbeat
 *   POLL_ERR  - llamada al servicio web fallo
 *   SEND_ERR  - fallo al enviar un saliente        -> sube "errores"
 *   INFO      - aviso generico (sin contador)
 */
object Gw {
    const val ACTION_EVENT = "com.soldazo.smsgateway.EVENT"

    const val RECV = "RECV"; const val SENT = "SENT"
    const val POLL_OK = "POLL_OK"; const val POLL_ERR = "POLL_ERR"
    const val SEND_ERR = "SEND_ERR"; const val INFO = "INFO"

    /**
     * Locale.US keeps the hour digits ASCII whatever the device language is.
     */
    private val TS = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Counters are updated before the log line and the broadcast, so listeners woken by emit read
     * the new values. INFO and unknown kinds touch no counter and get the "•" icon. Synchronized:
     * the poll loops and receivers log from several threads, and each update reads then writes.
     */
    @Synchronized
    fun event(ctx: Context, kind: String, detail: String) {
        when (kind) {
            RECV -> Prefs.incReceived(ctx)
            SENT -> Prefs.incSent(ctx)
            POLL_OK -> Prefs.setLastPoll(ctx, true)
            POLL_ERR -> Prefs.setLastPoll(ctx, false)
            SEND_ERR -> Prefs.incError(ctx)
        }
        val icon = when (kind) {
            RECV -> "↓"; SENT -> "↑"; POLL_OK -> "✓"; POLL_ERR -> "✗"
            SEND_ERR -> "✗"; else -> "•"
        }
        Prefs.addEvent(ctx, "${TS.format(Date())}  $icon  $detail")
        emit(ctx)
    }

    fun emit(ctx: Context) {
        // setPackage keeps the broadcast inside this app. Errors are swallowed so that logging an
        // event never fails the caller.
        try { ctx.sendBroadcast(Intent(ACTION_EVENT).setPackage(ctx.packageName)) } catch (_: Exception) {}
    }
}
