/*
 * Local backend stand-in (stubs/backend, test class path only): the JSON reader and writer of the
 * stand-in server. Values are plain JDK types (Map, List, String, Long, Double, Boolean, null), so
 * what the server keeps can be handed between class loaders (Robolectric loads tests in its own).
 */
package com.evdatra.backend

internal object StandInJson {

    fun parse(text: String): Any? {
        val r = Reader(text)
        r.ws()
        val v = r.value()
        r.ws()
        if (r.i != text.length) throw IllegalArgumentException("trailing text at ${r.i}")
        return v
    }

    /** The parsed object, or null when the text is not a JSON object. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?>? =
        runCatching { parse(text) as? Map<String, Any?> }.getOrNull()

    /**
     * The exact source text of the value of [name] in the top-level object [text] (for example the
     * "payload" object as the client serialised it), or null.
     */
    fun rawMember(text: String, name: String): String? = runCatching { rawMemberOrNull(text, name) }.getOrNull()

    private fun rawMemberOrNull(text: String, name: String): String? {
        val r = Reader(text)
        r.ws()
        if (r.peek() != '{') return null
        r.i++
        r.ws()
        if (r.peek() == '}') return null
        while (true) {
            r.ws()
            val key = r.string()
            r.ws(); r.expect(':'); r.ws()
            val start = r.i
            r.value()
            if (key == name) return text.substring(start, r.i)
            r.ws()
            if (r.peek() != ',') return null
            r.i++
        }
    }

    fun write(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                // A whole Double under 1e15 in size is written with no fraction, so 3.0 goes out
                // as 3 and parse reads it back as the Long 3.
                if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append(d.toLong()) else sb.append(d)
            }
            is Number -> sb.append(v.toLong())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                var first = true
                for (x in v) {
                    if (!first) sb.append(',')
                    first = false
                    write(sb, x)
                }
                sb.append(']')
            }
            is Array<*> -> write(sb, v.toList())
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun peek(): Char = if (i < s.length) s[i] else '\u0000'

        fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun expect(c: Char) {
            if (peek() != c) throw IllegalArgumentException("expected '$c' at $i")
            i++
        }

        fun value(): Any? = when (val c = peek()) {
            '{' -> obj()
            '[' -> arr()
            '"' -> string()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c.isDigit()) number() else throw IllegalArgumentException("unexpected '$c' at $i")
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) throw IllegalArgumentException("expected $w at $i")
            i += w.length
            return v
        }

        private fun number(): Any {
            val start = i
            if (peek() == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            // A number that fits a Long is kept as a Long, and any other number is read as a
            // Double, so 42 gives 42L and 4.2e1 gives 42.0.
            return t.toLongOrNull() ?: t.toDouble()
        }

        fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) throw IllegalArgumentException("unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = s[i++]
                        // An escape letter that is not handled below, such as / or one that JSON
                        // does not define, is kept as the bare letter, whereas standard JSON
                        // rejects undefined escapes.
                        when (e) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun obj(): Map<String, Any?> {
            expect('{')
            val m = LinkedHashMap<String, Any?>()
            ws()
            if (peek() == '}') { i++; return m }
            while (true) {
                ws()
                val k = string()
                ws(); expect(':'); ws()
                m[k] = value()
                ws()
                if (peek() == ',') { i++; continue }
                expect('}')
                return m
            }
        }

        private fun arr(): List<Any?> {
            expect('[')
            val l = ArrayList<Any?>()
            ws()
            if (peek() == ']') { i++; return l }
            while (true) {
                ws()
                l.add(value())
                ws()
                if (peek() == ',') { i++; continue }
                expect(']')
                return l
            }
        }
    }
}
