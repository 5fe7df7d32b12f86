/*
 * Turns a raw operator name into a short comparable key in one pass. Each character is mapped
 * through the accent table, and ASCII capitals are lowercased. Runs of letters and digits are
 * joined by single spaces. A trailing country token is then dropped, the alias map is applied, and
 * the result is capped at MAX characters.
 */
package com.soldazo.smsgateway

/**
 * Normaliza el nombre de la operadora: quita acentos, pasa a minúsculas,
 * une los tramos alfanuméricos con un espacio, quita un sufijo de país y
 * aplica los aliases. El resultado se corta a MAX caracteres.
 */
object OperNorm {
    const val MAX = 24

    /**
     * A code here is dropped only when it is the last of at least two tokens, so "de" on its own
     * stays "de".
     */
    private val COUNTRIES = setOf("de", "ve", "us", "es", "co", "br", "mx", "ar", "ee")

    /**
     * Keys must already be in normalized form to match; for example "T-Mobile" becomes "t mobile"
     * and then "tmobile".
     */
    private val ALIASES = mapOf(
        "telekom" to "telekom", "deutsche telekom" to "telekom",
        "telekom deutschland" to "telekom", "t mobile d" to "telekom",
        "vodafone" to "vodafone", "vodafone d2" to "vodafone",
        "o2" to "o2", "telefonica o2" to "o2", "telefonica o2 germany" to "o2",
        "movistar" to "movistar", "movilnet" to "movilnet",
        "digitel" to "digitel", "digitel gsm" to "digitel",
        "at t" to "att", "att" to "att",
        "t mobile" to "tmobile", "tmobile" to "tmobile",
        "beachsim" to "beachsim",
    )

    private val ACCENTS: Map<Char, Char> = buildMap {
        fun put(base: Char, vararg from: Char) { from.forEach { this@buildMap.put(it, base) } }
        put('a', 'á', 'à', 'â', 'ä', 'ã', 'å', 'Á', 'À', 'Â', 'Ä', 'Ã', 'Å')
        put('e', 'é', 'è', 'ê', 'ë', 'É', 'È', 'Ê', 'Ë')
        put('i', 'í', 'ì', 'î', 'ï', 'Í', 'Ì', 'Î', 'Ï')
        put('o', 'ó', 'ò', 'ô', 'ö', 'õ', 'Ó', 'Ò', 'Ô', 'Ö', 'Õ')
        put('u', 'ú', 'ù', 'û', 'ü', 'Ú', 'Ù', 'Û', 'Ü')
        put('n', 'ñ', 'Ñ')
        put('c', 'ç', 'Ç')
        put('y', 'ý', 'ÿ', 'Ý')
    }

    fun normalize(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        val sb = StringBuilder(raw.length)
        var pendingSpace = false
        for (ch0 in raw) {
            val ch = ACCENTS[ch0] ?: ch0
            // Only ASCII A–Z is lowercased; any other character that is not in the accent table,
            // such as 'ß', counts as a separator.
            val lc = if (ch in 'A'..'Z') ch + ('a' - 'A') else ch
            if (lc in 'a'..'z' || lc in '0'..'9') {
                // The isNotEmpty check stops a leading space. Trailing separators only set the
                // flag, so no trailing space is written.
                if (pendingSpace && sb.isNotEmpty()) sb.append(' ')
                sb.append(lc)
                pendingSpace = false
            } else {
                pendingSpace = true
            }
        }
        var s = sb.toString()
        if (s.isEmpty()) return ""
        val toks = s.split(' ')
        // "Vodafone DE" gives "vodafone de", which becomes "vodafone".
        if (toks.size >= 2 && toks.last() in COUNTRIES) {
            s = toks.dropLast(1).joinToString(" ")
        }
        s = ALIASES[s] ?: s
        // The cut at MAX may end on a space, hence trimEnd.
        return s.take(MAX).trimEnd()
    }
}
