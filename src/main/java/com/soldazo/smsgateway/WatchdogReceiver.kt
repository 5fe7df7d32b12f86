package com.soldazo.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** Alarma del vigilante ([WatchdogAlarm]): corre [WatchdogCheck.tick] fuera del hilo principal. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        val pr = goAsync()
        thread { try { WatchdogCheck.tick(app) } finally { pr.finish() } }
    }
}
