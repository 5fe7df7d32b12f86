/*
 * Decides when to look for a newer APK, fetches the manifest, downloads and hash-checks the file,
 * then hands it to the system package installer. maybeCheck throttles through Updater.shouldCheck
 * and a stored timestamp, then calls check. check runs manifest, version comparison, download,
 * SHA-256 verification and install in that order, stopping at the first step that fails and
 * logging why. Every outcome becomes an INFO event; the installer's own result arrives later in
 * InstallReceiver.
 */
package com.soldazo.smsgateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Auto-actualización en el dispositivo: cuándo comprobar ([Updater.shouldCheck]), manifiesto,
 * descarga ([ApkDownload]), verificación SHA-256 y entrega al instalador del sistema.
 * Se llama fuera del hilo principal.
 */
object AutoUpdate {

    /** Al arrancar el servicio ([startup]) o cuando una cfg anuncia versión. */
    fun maybeCheck(ctx: Context, cfg: SrvCfg?, startup: Boolean) {
        // Without an announced cfg, the first active profile that has a stored cfg supplies the
        // announced version code and the manifest base URL; with none, version 0 and no base URL
        // go to Updater.
        val c = cfg ?: ProfileStore.active(ctx).firstNotNullOfOrNull { Prefs.cfg(ctx, it.id) }
        val now = System.currentTimeMillis()
        // The test and the timestamp write share one lock, so two concurrent callers cannot both
        // pass; the stamp is written before any network work, so a failed check still counts as a
        // check.
        synchronized(this) {
            if (!Updater.shouldCheck(now, Prefs.lastUpdateCheck(ctx), BuildConfig.VERSION_CODE, c?.appVc ?: 0, startup)) return
            Prefs.setLastUpdateCheck(ctx, now)
        }
        check(ctx, Updater.manifestUrl(c?.url.orEmpty()))
    }

    /** Una comprobación completa; true si el APK se entregó al instalador. */
    fun check(ctx: Context, manifestUrl: String): Boolean {
        val m = Updater.parseManifest(Net.httpGet(manifestUrl))
            ?: return info(ctx, "sin manifiesto válido")
        if (!Updater.isNewer(BuildConfig.VERSION_CODE, m.versionCode)) return info(ctx, "al día (${m.versionName})")
        val f = File(ctx.cacheDir, "update.apk")
        val r = ApkDownload.download(m.url, f, ::open)
        if (r != ApkDownload.Result.OK) return info(ctx, "descarga fallida ($r)")
        if (!Updater.verify(f, m.sha256)) { f.delete(); return info(ctx, "SHA-256 no coincide") }
        install(ctx, f)
        info(ctx, "instalando ${m.versionName}")
        return true
    }

    private fun info(ctx: Context, what: String): Boolean {
        Gw.event(ctx, Gw.INFO, "Actualización: $what")
        return false
    }

    /** Un salto HTTPS sin seguir redirecciones (ApkDownload las sigue). */
    private fun open(url: String): ApkDownload.Conn {
        val c = URL(url).openConnection() as HttpsURLConnection
        c.instanceFollowRedirects = false
        c.connectTimeout = 15000
        c.readTimeout = 30000
        return object : ApkDownload.Conn {
            override val code get() = c.responseCode
            override val location: String? get() = c.getHeaderField("Location")
            override val length get() = c.contentLengthLong
            override fun stream() = c.inputStream
            override fun close() = c.disconnect()
        }
    }

    private fun install(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // The session id doubles as the request code, and FLAG_MUTABLE lets the installer add
            // its status extras to the broadcast.
            val status = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            s.commit(status.intentSender)
        }
    }
}
