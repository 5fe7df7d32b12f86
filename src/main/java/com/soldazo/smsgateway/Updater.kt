package com.soldazo.smsgateway

import java.io.File
import java.security.MessageDigest
import kotlin.math.abs

/**
 * Auto-actualización. Lógica pura y testeable en JVM: el manifiesto público
 * (versionCode/versionName/url/sha256), el hash SHA-256 de la descarga y la cadencia.
 */
object Updater {

    /** Entrada del manifiesto ya validada. */
    data class Manifest(val versionCode: Int, val versionName: String, val url: String, val sha256: String)

    /** URL del manifiesto por defecto. */
    const val DEFAULT_MANIFEST = "https://updates.example/download/gateway-version.json"

    /** Nunca dos comprobaciones con < 10 min de separación. */
    const val MIN_GAP_MS = 10 * 60 * 1000L
    /** Periodo de comprobación. */
    const val PERIOD_MS = 6L * 60 * 60 * 1000L

    /**
     * Anchored and lowercase only; sha is lowercased before matching, so uppercase hex in the
     * manifest is accepted.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private const val HEX = "0123456789abcdef"

    /** Parsea un manifiesto JSON público. Formato basura o campos inválidos → null. */
    fun parseManifest(json: String?): Manifest? {
        if (json.isNullOrBlank()) return null
        // Only the first parsed value that is a map is used; no map means no manifest.
        val top = MiniJson.values(json).firstOrNull { it is Map<*, *> }
        @Suppress("UNCHECKED_CAST")
        val o = top as? Map<String, Any?> ?: return null
        val vc = MiniJson.asLong(o["versionCode"]) ?: return null
        // Range check keeps vc inside a positive Int, so toInt() below cannot truncate.
        if (vc <= 0 || vc > Int.MAX_VALUE) return null
        val vn = (o["versionName"] as? String)?.trim() ?: return null
        if (vn.isEmpty() || vn.length > 32) return null
        val url = (o["url"] as? String)?.trim() ?: return null
        if (!url.startsWith("https://", ignoreCase = true) || url.length <= 8) return null
        val sha = (o["sha256"] as? String)?.trim()?.lowercase() ?: return null
        if (!HEX64.matches(sha)) return null
        return Manifest(vc.toInt(), vn, url, sha)
    }

    /** SHA-256 en hexadecimal en minúsculas. */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(65_536)
            // read returns -1 at end of stream; the buffer is 64 KiB, so large files are never
            // loaded whole.
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        val sb = StringBuilder(64)
        for (b in md.digest()) {
            // Masking turns a signed byte into 0..255, e.g. -1 → 255 → "ff"; 32 digest bytes give
            // 64 hex chars.
            val x = b.toInt() and 0xFF
            sb.append(HEX[x ushr 4]).append(HEX[x and 0x0F])
        }
        return sb.toString()
    }

    /** El archivo existe y su SHA-256 coincide (insensible a mayúsculas) con el esperado. */
    fun verify(file: File, sha256: String): Boolean =
        file.isFile && sha256Hex(file) == sha256.trim().lowercase()

    /** ¿Hay versión nueva? (versionCode entero remoto > local). */
    fun isNewer(localVc: Int, remoteVc: Int): Boolean = remoteVc > localVc

    /**
     * Si procede comprobar ahora. Siempre respeta el mínimo de 10 min entre comprobaciones.
     * `lastCheckMs` <= 0 significa "nunca comprobado" → comprobar. Al arranque, o con el último
     * en el futuro, también se comprueba. Si no: solo si lo anunciado (cfg) es más nuevo que lo
     * local, o si han pasado ≥ 6 h.
     */
    fun shouldCheck(
        nowMs: Long,
        lastCheckMs: Long,
        localVc: Int,
        cfgVc: Int,
        startup: Boolean,
    ): Boolean {
        // abs applies the 10-min gap in both directions: a last check 5 min in the future also
        // returns false, even at startup.
        if (lastCheckMs > 0 && abs(nowMs - lastCheckMs) < MIN_GAP_MS) return false
        // A last check at least 10 min in the future means the clock went back, so a check runs.
        if (startup || lastCheckMs <= 0 || lastCheckMs > nowMs) return true
        if (isNewer(localVc, cfgVc)) return true
        // Example: last check exactly 6 h ago → true; 5 h 59 min → false unless cfgVc is newer.
        return (nowMs - lastCheckMs) >= PERIOD_MS
    }

    /** URL efectiva del manifiesto: la de cfg si es https válida; si no, la de por defecto. */
    fun manifestUrl(fromCfg: String): String {
        val u = fromCfg.trim()
        // Same https rule as the manifest url: blank or non-https config falls back to the
        // default.
        return if (u.startsWith("https://", ignoreCase = true) && u.length > 8) u else DEFAULT_MANIFEST
    }
}
