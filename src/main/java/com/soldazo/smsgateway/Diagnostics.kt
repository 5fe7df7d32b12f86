/*
 * Builds a fixed list of six checks (configuration, SMS permissions, network, SIM, battery
 * exemption and server reachability), each with a pass flag, a label, a detail string and the
 * remedy to show.
 */
package com.soldazo.smsgateway

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Diagnóstico guiado: cada parte de la que depende el gateway, con la acción si falla. */
object Diagnostics {

    data class Diag(val ok: Boolean, val label: String, val detail: String, val action: String?)

    /** Hace red (servidor): llamar fuera del hilo principal. */
    fun run(activity: Activity): List<Diag> {
        val ctx = activity.applicationContext
        val base = Prefs.baseUrl(ctx)
        val configured = Prefs.isConfigured(ctx)
        /**
         * Keeps only the permissions not yet granted; the detail later shows their short names,
         * e.g. SEND_SMS.
         */
        val perms = listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
            .filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        /**
         * Network is judged failed only when the reader reports exactly "none".
         */
        val net = PhoneStatusReader.network(ctx)
        val sim = SimInfo.read(ctx)
        val exempt = BatteryOpt.isExempt(ctx)
        // Misma regla que el onboarding: cualquier respuesta 200..499 es un servidor vivo.
        val code = if (configured) Net.get("$base/mobile-tools/").code else -1
        /**
         * An unconfigured gateway skips the request and keeps -1, so the server entry fails and
         * shows no response instead of an HTTP code.
         */
        return listOf(
            Diag(configured, "Configuración", if (configured) "$base · ${Prefs.identifier(ctx)}" else "falta servidor o identificador",
                "Config: servidor e identificador"),
            Diag(perms.isEmpty(), "Permisos SMS", if (perms.isEmpty()) "concedidos" else perms.joinToString { it.substringAfterLast('.') },
                "Config: Permisos"),
            Diag(net != "none", "Red", net, "Activar datos móviles o Wi-Fi"),
            Diag(sim.sim == SimInfo.READY, "SIM", "${sim.sim} ${sim.oper}".trim(), "Insertar o desbloquear la SIM"),
            Diag(exempt, "Batería", if (exempt) "sin restricciones" else "optimizada", "Config: Batería"),
            Diag(code in 200..499, "Servidor", if (code < 0) "sin respuesta" else "HTTP $code", "Revisar la URL del servidor"),
        )
    }
}
