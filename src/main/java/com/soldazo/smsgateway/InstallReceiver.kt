/*
 * Handles the package installer's status broadcast for the update session: it opens the system
 * confirmation screen when user action is needed, and otherwise logs the status code and message.
 */
package com.soldazo.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Estado de la sesión del instalador: abre la confirmación del usuario o registra el resultado. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // NEW_TASK is required because a receiver context has no activity task to start into.
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else Gw.event(ctx, Gw.INFO, "Actualización: instalador $st " +
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())
    }
}
