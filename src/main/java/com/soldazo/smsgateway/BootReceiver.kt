package com.soldazo.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tras reinicio del teléfono o actualización de la app, vuelve a arrancar el gateway si procede. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (BootDecision.shouldStart(intent.action, Prefs.isConfigured(ctx), Prefs.enabled(ctx))) GatewayService.start(ctx)
    }
}
