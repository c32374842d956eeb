package au.com.welvetro.mccsync

import java.util.Locale

object SpokenText {
    /** Rewrites a reply for a speech engine: numbers become English words and words the engine
     *  does not know are split into known pieces. */
    private val ONES = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
        "nineteen")

    private val TENS = arrayOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
        "eighty", "ninety")

    /**
     * Takes n in 0..999 and returns an empty string for 0. For example, 342 gives "three hundred
     * and forty two" and 300 gives "three hundred".
     */
    private fun under1000(n: Int): String {
        val h = n / 100
        val r = n % 100
        val tail = when {
            r == 0 -> ""
            r < 20 -> ONES[r]
            r % 10 == 0 -> TENS[r / 10]
            else -> "${TENS[r / 10]} ${ONES[r % 10]}"
        }
        return if (h == 0) tail
               else if (r == 0) "${ONES[h]} hundred"
               else "${ONES[h]} hundred and $tail"
    }

    /** Whole number to English, in groups up to trillions. */
    fun intWords(n: Long): String {
        if (n < 0) return "minus " + intWords(-n)
        // under1000 gives an empty string for 0, so zero has to be put in here.
        if (n < 1000) return under1000(n.toInt()).ifEmpty { "zero" }
        val out = ArrayList<String>()
        val scale = arrayOf("", " thousand", " million", " billion", " trillion")
        val groups = ArrayList<Pair<Int, String>>()
        var v = n
        var i = 0
        // Splits into three-digit groups from the lowest up. Only five groups (up to trillions)
        // are kept, which covers the 15 digits numberWords allows.
        while (v > 0 && i < scale.size) {
            groups.add(((v % 1000).toInt()) to scale[i])
            v /= 1000; i++
        }
        // A last group under a hundred takes "and": "one thousand and three".
        for (k in groups.indices.reversed()) {
            val (g, s) = groups[k]
            if (g == 0) continue
            out.add(if (k == 0 && g < 100 && out.isNotEmpty()) "and ${under1000(g)}"
                    else "${under1000(g)}$s")
        }
        return out.joinToString(" ")
    }

    /** "1234.5" to "one thousand two hundred and thirty four point five". null when it is not a
     *  plain number or too long; the number then goes over untouched. */

    private val NUMBER = Regex("""(?<![\p{L}\d.])-?\d{1,3}(?:,\d{3})+(?:\.\d+)?(?![\d])|(?<![\p{L}\d.])-?\d+(?:\.\d+)?""")

    /**
     * ".5" has an empty whole part and becomes "zero point five". "1,234" loses its commas before
     * the digit check.
     */
    fun numberWords(s: String): String? {
        val neg = s.startsWith("-")
        val body = s.removePrefix("-").replace(",", "")
        val point = body.indexOf('.')
        val whole = if (point >= 0) body.substring(0, point) else body
        val digits = whole.ifEmpty { "0" }
        if (!digits.all { it.isDigit() }) return null
        // More than 15 digits is left to the engine.
        if (digits.length > 15) return null
        val out = StringBuilder()
        if (neg) out.append("minus ")
        out.append(intWords(digits.toLong()))
        if (point >= 0) {
            val frac = body.substring(point + 1)
            if (frac.isEmpty() || !frac.all { it.isDigit() }) return null
            // Digit by digit: "point three nine" and never "point thirty nine".
            out.append(" point")
            // d - '0' turns each digit character into an index from 0 to 9.
            for (d in frac) out.append(" ").append(ONES[d - '0'])
        }
        return out.toString()
    }

    private val WORD = Regex("""[\p{L}][\p{L}']*""")

    // Words with a fixed spelling for the engine.
    private val RESPELL = emptyMap<String, String>()

    private const val MAX_SPLIT = 40

    /** Splits a word into the cheapest run of pieces: a known piece of two or more letters costs
     *  one, a single letter costs two. Words longer than MAX_SPLIT are spelled out letter by letter. */
    fun pieces(word: String, known: (String) -> Boolean): String {
        val w = word.lowercase(Locale.ROOT)
        val n = w.length
        // The split below calls known() about n²/2 times, so long words skip it.
        if (n > MAX_SPLIT) return w.toCharArray().joinToString(" ")
        val inf = Int.MAX_VALUE
        val best = IntArray(n + 1) { inf }
        val back = IntArray(n + 1)
        best[0] = 0
        for (i in 0 until n) {
            if (best[i] == inf) continue
            // A single letter always fits, so every position is reachable and best[n] ends finite.
            // Because one letter costs 2, a known two-letter piece (cost 1) beats two letters
            // (cost 4).
            if (best[i] + 2 < best[i + 1]) { best[i + 1] = best[i] + 2; back[i + 1] = i }
            for (j in i + 2..n) {
                // The strict < keeps the first split found among equal costs.
                if (best[i] + 1 < best[j] && known(w.substring(i, j))) {
                    best[j] = best[i] + 1; back[j] = i
                }
            }
        }
        // Follows back pointers from the end, so the parts come out last first. An empty word
        // gives an empty string.
        val parts = ArrayList<String>()
        var i = n
        while (i > 0) {
            val j = back[i]
            parts.add(w.substring(j, i))
            i = j
        }
        parts.reverse()
        return parts.joinToString(" ")
    }

    fun forEngine(text: String, known: (String) -> Boolean): String {
        // "3:45" becomes "3 45" before the number step, so each side is read as its own number.
        var s = Regex("""(\d):(\d)""").replace(text, "$1 $2")
        s = s.replace("%", " percent").replace("°", " degrees").replace("&", " and ")

        // Letters joined by a slash or a hyphen are read as separate words.
        s = Regex("""(\p{L})/(\p{L})""").replace(s, "$1 $2")
        s = Regex("""(\p{L})-(\p{L})""").replace(s, "$1 $2")

        // Digits first, then each word on its own.
        s = NUMBER.replace(s) { numberWords(it.value) ?: it.value }

        s = WORD.replace(s) { m ->
            val w = m.value
            val lw = w.lowercase(Locale.ROOT)
            when {
                lw in RESPELL -> RESPELL.getValue(lw)
                known(lw) -> w
                // A possessive stays as written when its base word is known.
                lw.endsWith("'s") && known(lw.dropLast(2)) -> w
                else -> pieces(lw.replace("'", ""), known)
            }
        }

        // The replacements above leave runs of spaces and edge spaces, which are collapsed here.
        return s.replace(Regex("""\s+"""), " ").trim()
    }

    /** Engine samples in -1..1 to 16-bit PCM, 1.0 at full scale (32767); values outside are clamped. */
    fun fullScale(samples: FloatArray): ShortArray =
        ShortArray(samples.size) { (samples[it].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort() }
}
