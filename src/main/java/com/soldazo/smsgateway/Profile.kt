package com.soldazo.smsgateway

/**
 * One server account ("profile").
 */
data class Profile(
    val id: String,
    val name: String,
    val url: String,
    val identifier: String,
    val zone: String,
    val active: Boolean,
    val pollSeconds: Int
) {
    /** Same account target regardless of nickname/zone/interval. */
    fun sameTarget(o: Profile): Boolean =
        url.equals(o.url, ignoreCase = true) && identifier == o.identifier

    /** Same target with identical URL spelling, zone and poll interval. */
    fun sameRun(o: Profile): Boolean =
        sameTarget(o) && url == o.url && zone == o.zone && pollSeconds == o.pollSeconds

    companion object {
        const val PRINCIPAL_ID = "p1"
        const val PRINCIPAL_NAME = "Principal"
        const val MIN_POLL = 5
        const val DEFAULT_POLL = 15
        const val MAX_NAME = 40
        const val MAX_ZONE = 6

        // An http(s) scheme and a host are required.
        private val SCHEME = Regex("^https?://[^\\s/;]+.*$", RegexOption.IGNORE_CASE)
        private val IDENT = Regex("[^\\s;]+")

        fun cleanUrl(raw: String): String =
            raw.trim().trimEnd('/').trim()

        fun cleanZone(raw: String): String =
            raw.filter { it in '0'..'9' }.take(MAX_ZONE)

        fun validUrl(url: String): Boolean = SCHEME.matches(url)
        fun validIdentifier(idn: String): Boolean = IDENT.matches(idn)

        /** Host part of [url] for default nicknames; falls back to the whole URL. */
        fun hostOf(url: String): String =
            url.substringAfter("://", url).substringBefore('/').substringBefore(':')
                .substringBefore('?').ifEmpty { url }

        /** Canonical clone of [p] with all fields cleaned, or null when URL or
         *  identifier still fail their rules after cleaning. */
        fun normalize(p: Profile): Profile? {
            val url = cleanUrl(p.url)
            val idn = p.identifier.trim()
            if (!validUrl(url) || !validIdentifier(idn)) return null
            val name = p.name.trim().ifEmpty { hostOf(url) }.take(MAX_NAME).trim()
            return Profile(p.id, name, url, idn, cleanZone(p.zone), p.active,
                p.pollSeconds.coerceAtLeast(MIN_POLL))
        }

        // ── cache encoding ───────────────────────────────────────────────────

        fun listToJson(list: List<Profile>): String =
            list.joinToString(",", "[", "]") { p ->
                "{\"id\":" + MiniJson.quote(p.id) + "," +
                    "\"name\":${MiniJson.quote(p.name)}," +
                    "\"url\":${MiniJson.quote(p.url)}," +
                    "\"identifier\":${MiniJson.quote(p.identifier)}," +
                    "\"zone\":${MiniJson.quote(p.zone)}," +
                    "\"active\":${if (p.active) "true" else "false"}," +
                    "\"poll\":${p.pollSeconds}}"
            }

        /** Parse the cache. A malformed document yields an empty list and never
         *  throws; incomplete entries are skipped. */
        fun listFromJson(json: String?): List<Profile> {
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val v = MiniJson.parseAt(json.trim(), 0)
                if (v.second != json.trim().length) return emptyList()
                val arr = v.first as? List<Any?> ?: return emptyList()
                val out = ArrayList<Profile>()
                for (e in arr) {
                    val o = e as? Map<String, Any?> ?: continue
                    val id = o["id"] as? String ?: continue
                    val url = o["url"] as? String ?: continue
                    val idn = o["identifier"] as? String ?: continue
                    if (id.isEmpty() || url.isEmpty() || idn.isEmpty()) continue
                    out.add(Profile(
                        id, (o["name"] as? String).orEmpty(), url, idn,
                        (o["zone"] as? String).orEmpty(),
                        o["active"] == true,
                        (MiniJson.asLong(o["poll"]) ?: DEFAULT_POLL.toLong()).toInt()))
                }
                out
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}
