/*
 * Wraps HttpURLConnection for the gateway's GET and POST calls and returns the status code with
 * the body as an HttpResult. Any failure while opening, sending or reading the status gives code
 * -1 with a null body. A response whose body cannot be read keeps its code but has a null body.
 * httpGet and httpPostForm reduce the result to the body for 2xx codes and null otherwise. Each
 * connection is disconnected in finally, whatever the outcome.
 */
package com.soldazo.smsgateway

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Llamadas HTTP del gateway. */
object Net : HttpApi {
    /** GET que conserva el codigo HTTP y el cuerpo (cuerpo null si fallo de red). */
    override fun get(url: String): HttpResult {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Values are in milliseconds, so 15 s to connect and 20 s between reads; a timeout
                // ends in the -1 result.
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("User-Agent", "SoldaZoSmsGateway/2.0")
            }
        } catch (e: Exception) { return HttpResult(-1, null) }
        return try {
            val code = conn.responseCode
            // getInputStream throws for status 400 and above, so such replies come back as, for
            // example, HttpResult(404, null).
            val body = try { readBody(conn) } catch (_: Exception) { null }
            HttpResult(code, body)
        } catch (e: Exception) {
            HttpResult(-1, null)
        } finally {
            conn.disconnect()
        }
    }

    /** GET -> cuerpo solo si 2xx; null si no. */
    fun httpGet(url: String): String? {
        val r = get(url)
        // For example, a 204 returns its body, possibly an empty string, while a 500 or -1 returns
        // null.
        return if (r.code in 200..299) r.body else null
    }

    /** POST application/x-www-form-urlencoded; cuerpo solo si 2xx; null si no. */
    fun httpPostForm(url: String, params: Map<String, String>): String? {
        val r = postForm(url, params)
        return if (r.code in 200..299) r.body else null
    }

    /** POST application/x-www-form-urlencoded que conserva el codigo (-1 sin respuesta). */
    override fun postForm(url: String, params: Map<String, String>): HttpResult {
        val body = try {
            // For example, {"a" to "1 2"} encodes to "a=1+2", and an empty map posts an empty
            // body.
            params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
        } catch (e: Exception) { return HttpResult(-1, null) }
        return post(url, "application/x-www-form-urlencoded", body)
    }

    /** POST application/json que conserva el codigo (-1 sin respuesta). */
    override fun postJson(url: String, json: String): HttpResult = post(url, "application/json", json)

    private fun post(url: String, type: String, body: String): HttpResult {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Content-Type", type)
                setRequestProperty("User-Agent", "SoldaZoSmsGateway/1.0")
            }
        } catch (e: Exception) { return HttpResult(-1, null) }
        return try {
            // The body is written and the stream closed before responseCode is read, because
            // reading responseCode completes the request.
            conn.outputStream.apply { write(body.toByteArray(Charsets.UTF_8)); flush(); close() }
            val code = conn.responseCode
            HttpResult(code, try { readBody(conn) } catch (_: Exception) { null })
        } catch (e: Exception) {
            HttpResult(-1, null)
        } finally {
            conn.disconnect()
        }
    }

    private fun readBody(conn: HttpURLConnection): String {
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { br ->
            val sb = StringBuilder()
            var line: String?
            while (br.readLine().also { line = it } != null) sb.append(line)
            return sb.toString()
        }
    }
}
