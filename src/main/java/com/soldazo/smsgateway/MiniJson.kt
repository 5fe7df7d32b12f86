/*
 * Parses and quotes JSON by hand, with recursive descent over a string and an index. parseAt
 * dispatches on the first non-space character to the object, array, string, literal or number
 * reader. Each reader returns the value with the index just past it, and obj and arr call parseAt
 * again for nested values. Malformed input throws, and values catches that to scan mixed text for
 * embedded JSON.
 */
package com.soldazo.smsgateway

/**
 * JSON mínimo y tolerante: objetos → Map, arrays → List, enteros → Long,
 * decimales → Double, true/false → Boolean, null → null.
 */
object MiniJson {

    /** Valores JSON de primer nivel (objeto o array) hallados en [body]; la basura alrededor se salta. */
    fun values(body: String): List<Any?> {
        val out = ArrayList<Any?>()
        var i = 0
        while (i < body.length) {
            val c = body[i]
            if (c == '{' || c == '[') {
                // On a failed parse the scan moves one character on, so an object nested inside a
                // broken one can still be found; e.g. xx{"a":1}yy[2] yields a map a=1 and a list
                // [2].
                val r = try { parseAt(body, i) } catch (_: Exception) { null }
                if (r != null) { out.add(r.first); i = r.second; continue }
            }
            i++
        }
        return out
    }

    /** Parsea un valor en [pos] (salta espacios antes); devuelve el valor y el índice tras él. */
    fun parseAt(s: String, pos: Int): Pair<Any?, Int> {
        val i = ws(s, pos)
        require(i < s.length) { "fin inesperado" }
        return when (s[i]) {
            '{' -> obj(s, i)
            '[' -> arr(s, i)
            '"' -> str(s, i)
            't' -> lit(s, i, "true", true)
            'f' -> lit(s, i, "false", false)
            'n' -> lit(s, i, "null", null)
            else -> num(s, i)
        }
    }

    /** Long de un número entero (Long, Int, Double sin decimales o texto numérico); si no, null. */
    fun asLong(v: Any?): Long? = when (v) {
        is Long -> v
        is Int -> v.toLong()
        is Double -> if (v.isFinite() && v == Math.floor(v)) v.toLong() else null
        is String -> v.trim().toLongOrNull()
        else -> null
    }

    /** Literal JSON de [s], con comillas. */
    fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        return sb.append('"').toString()
    }

    private fun ws(s: String, pos: Int): Int {
        var i = pos
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    private fun obj(s: String, pos: Int): Pair<Any?, Int> {
        val m = LinkedHashMap<String, Any?>()
        var i = ws(s, pos + 1)
        // Handles {} directly; otherwise each member is key, colon, value, then a comma or a
        // closing brace.
        if (s[i] == '}') return m to i + 1
        while (true) {
            i = ws(s, i)
            require(s[i] == '"') { "clave esperada" }
            val k = str(s, i)
            i = ws(s, k.second)
            require(s[i] == ':') { "':' esperado" }
            val v = parseAt(s, i + 1)
            // A repeated key overwrites the earlier value but keeps its first position in the
            // map's order.
            m[k.first as String] = v.first
            i = ws(s, v.second)
            when (s[i]) {
                ',' -> i++
                '}' -> return m to i + 1
                else -> throw IllegalArgumentException("',' o '}' esperado")
            }
        }
    }

    private fun arr(s: String, pos: Int): Pair<Any?, Int> {
        val l = ArrayList<Any?>()
        var i = ws(s, pos + 1)
        if (s[i] == ']') return l to i + 1
        while (true) {
            val v = parseAt(s, i)
            l.add(v.first)
            i = ws(s, v.second)
            when (s[i]) {
                ',' -> i++
                ']' -> return l to i + 1
                else -> throw IllegalArgumentException("',' o ']' esperado")
            }
        }
    }

    private fun str(s: String, pos: Int): Pair<Any?, Int> {
        val sb = StringBuilder()
        var i = pos + 1
        while (true) {
            val c = s[i++]
            when (c) {
                '"' -> return sb.toString() to i
                '\\' -> {
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                }
                else -> sb.append(c)
            }
        }
    }

    private fun lit(s: String, pos: Int, word: String, v: Any?): Pair<Any?, Int> {
        // The whole word must match, so "nul" or "tru" fail.
        require(s.startsWith(word, pos)) { "literal inválido" }
        return v to pos + word.length
    }

    private fun num(s: String, pos: Int): Pair<Any?, Int> {
        var i = pos
        while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
        val t = s.substring(pos, i)
        val v: Any = t.toLongOrNull() ?: t.toDouble()
        return v to i
    }
}
