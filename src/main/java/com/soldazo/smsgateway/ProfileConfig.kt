package com.soldazo.smsgateway

/**
 * Pairing strings → profiles.
 */
object ProfileConfig {

    const val MAX_NAME = Profile.MAX_NAME

    /** Split a multi-profile pairing text and parse each part; parts that
     *  fail to parse or repeat an earlier target are dropped. */
    fun parseMany(text: String?): List<Profile> {
        if (text == null) return emptyList()
        val out = ArrayList<Profile>()
        for (raw in text.split('\n', '\r')) {
            val p = parseOne(raw) ?: continue
            if (out.any { it.sameTarget(p) }) continue
            out.add(p)
        }
        return out
    }

    /** One pairing line → normalized Profile, or null when it is incomplete
     *  or fails validation. */
    fun parseOne(line: String?): Profile? {
        if (line == null) return null
        val parts = line.trim().split(';')
        if (parts.size < 2) return null
        // third field is the zone, everything after it the nickname
        val zone = if (parts.size > 2) parts[2] else ""
        val name = if (parts.size > 3) parts.subList(3, parts.size).joinToString(";") else ""
        return Profile.normalize(
            Profile("", name, parts[0], parts[1], zone, true, Profile.DEFAULT_POLL))
    }

    /** Profile → shareable pairing line. */
    fun toLine(p: Profile): String = "${p.url};${p.identifier};${p.zone};${p.name}"
}
