package com.soldazo.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/**
 * SMS entrante: se guarda como IN, se rutea y se reporta al inbox de su perfil.
 * "GWRESET <clave>" es un comando de reinicio y no se reporta.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Un SMS multiparte llega en varias PDU del mismo remitente: se une en un solo cuerpo.
        val bodies = msgs.groupBy { it.originatingAddress.orEmpty() }
            .mapValues { (_, l) -> l.joinToString("") { it.messageBody.orEmpty() } }
        val app = ctx.applicationContext
        val pr = goAsync()
        thread {
            try { bodies.forEach { (from, body) -> handle(app, from, body) } } finally { pr.finish() }
        }
    }

    companion object {
        /** Uno a la vez: dos GWRESET seguidos no deben pasar ambos el enfriamiento. */
        @Synchronized
        fun handle(ctx: Context, from: String, body: String) {
            val key = ResetSms.parse(body)
            val tag = if (key == null) Inbox.route(ctx, from) else ""
            val id = Store.insert(ctx, Dir.IN, from, body, "RECEIVED", if (key == null) "sms" else "cmd", tag)
            Gw.event(ctx, Gw.RECV, ctx.getString(R.string.ev_recv, from))
            if (key != null) reset(ctx, key)
            else { Inbox.report(ctx, Net, id, from, body, tag); Gw.emit(ctx) }
        }

        /** GWRESET: la clave debe ser una de las que dieron los servidores activos (cfg). */
        private fun reset(ctx: Context, key: String) {
            val keys = ProfileStore.active(ctx).mapNotNull { Prefs.cfg(ctx, it.id)?.key }
            val now = System.currentTimeMillis()
            val r = ResetSms.decide(key, keys, now, Prefs.lastReset(ctx))
            if (r == ResetSms.RESTART && GatewayService.restart(ctx, Watchdog.ORIGIN_SMS)) Prefs.setLastReset(ctx, now)
            else if (r != ResetSms.RESTART) Gw.event(ctx, Gw.INFO, "GWRESET rechazado: $r")
        }
    }
}
