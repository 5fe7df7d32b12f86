/*
 * Receives the radio's sent and delivered broadcasts for outgoing rows and writes the result to
 * Store, queuing the ack for server rows. pending builds the intents that GatewayService attaches
 * to each send. failed is the common failure path, also used for dispatch errors and stale rows.
 */
package com.soldazo.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Resultado de la radio para un SMS saliente: enviado/fallido y entregado. */
class SmsResultReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ID, -1)
        // Intents without a row id are ignored.
        if (id < 0) return
        val number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
        when (intent.action) {
            SENT -> if (resultCode == Activity.RESULT_OK) {
                Store.setResult(ctx, id, "SENT", null, "sent", null)
                Gw.event(ctx, Gw.SENT, ctx.getString(R.string.ev_sent_ok, number))
            } else {
                // The failure class comes from the radio result code and the current SIM state.
                val cls = SendClass.fromResult(resultCode, SimInfo.read(ctx).sim)
                failed(ctx, id, number, "$cls (código $resultCode)", cls)
            }
            // A failed delivery report changes nothing; only a successful one moves the row to
            // DELIVERED.
            DELIVERED -> if (resultCode == Activity.RESULT_OK) {
                Store.setStatus(ctx, id, "DELIVERED")
                Gw.emit(ctx)
            }
        }
    }

    companion object {
        const val SENT = "com.soldazo.smsgateway.SMS_SENT"
        const val DELIVERED = "com.soldazo.smsgateway.SMS_DELIVERED"
        private const val EXTRA_ID = "id"
        private const val EXTRA_NUMBER = "number"

        /**
         * The row id is the request code and the action tells sent from delivered, so each row
         * gets its own pair; FLAG_UPDATE_CURRENT refreshes the extras.
         */
        fun pending(ctx: Context, action: String, id: Long, number: String): PendingIntent =
            PendingIntent.getBroadcast(ctx, id.toInt(),
                Intent(ctx, SmsResultReceiver::class.java).setAction(action)
                    .putExtra(EXTRA_ID, id).putExtra(EXTRA_NUMBER, number),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /** FAILED con su motivo, ack "failed" con la clase, y el evento SEND_ERR. */
        fun failed(ctx: Context, id: Long, number: String, reason: String, cls: String) {
            Store.setResult(ctx, id, "FAILED", reason, "failed", cls)
            Gw.event(ctx, Gw.SEND_ERR, ctx.getString(R.string.ev_sent_fail_reason, number, reason))
        }
    }
}
