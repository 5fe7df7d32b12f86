package com.soldazo.smsgateway

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Stable random ID of this Phone.
 *
 * Invariant: it is generated ONCE and persists. It survives a normal update. It
 * IS lost if the user clears the data or uninstalls. Kept in noBackupFilesDir so
 * it is not restored by Auto Backup onto another device.
 */
object DeviceId {
    const val FILE = "device_id"
    /**
     * Exactly 16 lowercase hex chars; an uppercase or wrong-length file is ignored and a new ID is
     * made.
     */
    private val FORMAT = Regex("^[0-9a-f]{16}$")
    private const val HEX = "0123456789abcdef"

    @Volatile private var cached: String? = null

    fun isValid(s: String?) = s != null && FORMAT.matches(s)

    /** Generate a 16 lowercase hex ID (8 random bytes). Injectable RNG for tests. */
    fun generate(rnd: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(8)
        rnd.nextBytes(bytes)
        val sb = StringBuilder(16)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // High nibble first: byte 0xA7 becomes "a7".
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /** Return the Phone's ID; create it on first use and persist it. Memoized. */
    fun get(ctx: Context): String {
        // This unlocked read relies on @Volatile; the second check under the lock stops two
        // threads creating different IDs.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val file = File(ctx.applicationContext.noBackupFilesDir, FILE)
            val existing = try { if (file.isFile) file.readText().trim() else null } catch (e: Exception) { null }
            val id = if (existing != null && isValid(existing)) existing else generate().also {
                // If the write fails, the ID lives only in memory and a new one is made in the
                // next process.
                try { file.writeText(it) } catch (e: Exception) { }
            }
            cached = id
            return id
        }
    }

    /** Tests only: clear the memoization so it reads the file again. */
    @androidx.annotation.VisibleForTesting
    fun resetCacheForTests() { synchronized(this) { cached = null } }
}
