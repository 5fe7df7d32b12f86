/*
 * Downloads a URL into a file over HTTPS only, following redirects by hand and checking the scheme
 * at every hop. download wraps fetch, turns any thrown exception into IO, and deletes the
 * destination whenever the result is not OK. fetch loops over hops: it opens one Conn through the
 * injected open function, then either resolves the next target, rejects the status, or streams the
 * body in blocks under a byte cap and a time cap taken from the injected clock.
 */
package com.soldazo.smsgateway

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException

/**
 * Download of the service APK.
 *
 *  - HTTPS only, also for every redirect target.
 *  - Streams to a file with a size cap (bounded memory).
 *  - It deletes a partial file on any failure.
 *
 * Network is behind a small interface ([Conn]).
 */
object ApkDownload {

    enum class Result { OK, TOO_BIG, TIMEOUT, BAD_SCHEME, HTTP, IO }

    private const val BLOCK = 64 * 1024
    const val MAX_BYTES = 50L * 1024 * 1024
    const val MAX_REDIRECTS = 5
    const val TOTAL_MS = 300_000L             // overall download time cap

    interface Conn {
        @get:Throws(IOException::class)
        val code: Int
        val location: String?      // redirect target
        val length: Long
        @Throws(IOException::class)
        fun stream(): InputStream
        fun close()
    }

    fun isHttps(url: String) = url.trim().startsWith("https://", ignoreCase = true) &&
            url.trim().length > "https://".length

    /** Downloads [url] to [dest]. `open` opens one HTTP attempt,
     *  without following redirects — we handle them ourselves. `clock` provides the timeout. */
    fun download(
        url: String,
        dest: File,
        open: (String) -> Conn,
        maxBytes: Long = MAX_BYTES,
        totalMs: Long = TOTAL_MS,
        clock: () -> Long = { System.currentTimeMillis() },
    ): Result {
        // Taken once here, so the time cap spans all redirect hops, not just the body read.
        val start = clock()
        val res = try {
            fetch(url, dest, open, maxBytes, totalMs, clock, start)
        } catch (e: Exception) {
            // Failures from open, the status read, the stream or URI parsing all end as IO.
            Result.IO
        }
        // On any failure remove the partial file.
        if (res != Result.OK) dest.delete()
        return res
    }

    @Throws(IOException::class, URISyntaxException::class)
    private fun fetch(
        url: String,
        dest: File,
        open: (String) -> Conn,
        maxBytes: Long,
        totalMs: Long,
        clock: () -> Long,
        start: Long,
    ): Result {
        var hops = 0
        var target = url.trim()
        while (true) {
            // Checked on every iteration, so a redirect to an http target ends as BAD_SCHEME.
            if (!isHttps(target)) return Result.BAD_SCHEME
            val c = open(target)
            try {
                val code = c.code
                when {
                    isRedirect(code) -> {
                        hops++
                        if (hops > MAX_REDIRECTS) return Result.HTTP
                        val loc = c.location?.trim()
                        if (loc.isNullOrEmpty()) return Result.HTTP
                        target = URI(target).resolve(loc).toString()
                    }
                    code !in 200..299 -> return Result.HTTP
                    // A declared length within the cap, or a negative one, passes, and the
                    // streaming check below still applies.
                    c.length > maxBytes -> return Result.TOO_BIG
                    else -> {
                        dest.parentFile?.mkdirs()
                        dest.delete()
                        c.stream().use { inp ->
                            dest.outputStream().use { out ->
                                val buf = ByteArray(BLOCK)
                                var total = 0L
                                while (true) {
                                    // Checked before each read, so one read that blocks is not cut
                                    // short by this cap.
                                    if (clock() - start > totalMs) return Result.TIMEOUT
                                    val n = inp.read(buf)
                                    if (n < 0) break
                                    total += n
                                    // The block that crosses the cap is never written, and
                                    // download then deletes the partial file.
                                    if (total > maxBytes) return Result.TOO_BIG
                                    out.write(buf, 0, n)
                                }
                            }
                        }
                        return Result.OK
                    }
                }
            } finally {
                // Close errors are swallowed so they cannot replace the result already returned.
                try { c.close() } catch (e: Exception) { }
            }
        }
    }

    private fun isRedirect(code: Int) = code == 301 || code == 302 || code == 303 || code == 307 || code == 308
}
