/*
 * Builds the v3 poll URL from account and phone status, and turns the server's reply into a V3
 * result, a Legacy list or Invalid. parse tries the first object with "v" equal to 3, then the
 * first array made only of arrays. The str and text helpers turn loose JSON values into strings,
 * so bad fields become empty strings instead of failing.
 */
package com.soldazo.smsgateway

import java.net.URLEncoder

/**
 * Pure parse/convert for the v3 poll protocol (platform-independent).
 */
object PollV3 {

    /** Poll URL with every string parameter URL-encoded. */
    fun buildUrl(base: String, idn: String, zone: String, st: PhoneStatus, device: String): String {
        // Booleans go out as 1 or 0 and numbers go out raw. Only string fields are URL-encoded;
        // base is added as given.
        return base + "/server/s_service.php?op=sms_gateway_app" +
            "&identifier=" + enc(idn) +
            "&zone=" + enc(zone) +
            "&format=json&v=3" +
            "&vc=" + st.vc + "&vn=" + enc(st.vn) +
            "&bat=" + st.bat + "&chg=" + (if (st.chg) 1 else 0) +
            "&net=" + enc(st.net) + "&sig=" + st.sig + "&bx=" + (if (st.bx) 1 else 0) + "&pa=" + st.pa +
            "&sim=" + enc(st.sim) + "&oper=" + enc(st.oper) +
            "&device=" + enc(device)
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Parse a tolerant response body; null/garbage → PollResult.Invalid. */
    fun parse(body: String?): PollResult {
        if (body.isNullOrBlank()) return PollResult.Invalid
        val vals = MiniJson.values(body)

        // v3 object
        for (o in vals) {
            val m = o as? Map<String, Any?> ?: continue
            // An object whose "v" is missing or not 3 is skipped, and a later object may still
            // match.
            if (MiniJson.asLong(m["v"]) != 3L) continue
            return v3(m)
        }
        // legacy: first top-level array whose items are all arrays
        for (o in vals) {
            val a = o as? List<Any?> ?: continue
            // all() is true for an empty list, so a bare [] gives an empty Legacy result rather
            // than Invalid.
            if (a.all { it is List<*> }) return legacy(a)
        }
        return PollResult.Invalid
    }

    /** JSON numbers arrive as Long or Double (42 → "42"); whole-valued Doubles keep no ".0". */
    private fun str(v: Any?): String = when (v) {
        null -> ""
        is String -> v
        is Double -> MiniJson.asLong(v)?.toString() ?: v.toString()
        else -> v.toString()
    }

    /** Strings only; anything else becomes "". */
    private fun text(v: Any?): String = (v as? String).orEmpty()

    private fun v3(o: Map<String, Any?>): PollResult.V3 {
        val sms = ArrayList<SrvSms>()
        (o["sms"] as? List<Any?>)?.forEach { e ->
            val it = e as? Map<String, Any?> ?: return@forEach
            val id = MiniJson.asLong(it["id"])
            // A missing, non-numeric, zero or negative id drops the item.
            if (id == null || id <= 0) return@forEach            // skip malformed items
            sms.add(SrvSms(
                id,
                str(it["ref"]),
                str(it["number"]).trim(),
                str(it["message"]),
                str(it["kind"]).ifEmpty { "cmd" },
                text(it["dest_oper"]).trim()))
        }
        val cfg = (o["cfg"] as? Map<String, Any?>)?.let { c ->
            // a numeric key gets its leading zeros back (4 digits)
            val key = (c["key"] as? Long)?.toString()?.padStart(4, '0') ?: str(c["key"])
            // A missing app_vc becomes 0.
            SrvCfg(key, (MiniJson.asLong(c["app_vc"]) ?: 0L).toInt(), str(c["app_vn"]), str(c["url"]))
        }
        return PollResult.V3(sms, cfg, str(o["cmd"]), text(o["warn"]))
    }

    private fun legacy(a: List<Any?>): PollResult.Legacy {
        val out = ArrayList<LegacySms>()
        a.forEach { e ->
            val row = e as? List<Any?> ?: return@forEach
            if (row.size < 3) return@forEach
            // A row with only three fields, or an empty fourth field, gets the service "COMMAND".
            val service = if (row.size > 3) str(row[3]).ifEmpty { "COMMAND" } else "COMMAND"
            out.add(LegacySms(str(row[0]), str(row[1]).trim(), str(row[2]), service))
        }
        return PollResult.Legacy(out)
    }
}
