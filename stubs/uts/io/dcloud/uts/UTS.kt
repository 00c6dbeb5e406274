// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves and whose host hands it
// to the plug-in: only the members that the plug-in calls, with JavaScript's meaning in the forms
// that the callers use them. A whole number that fits is returned as an Int, as the callers cast it.
package io.dcloud.uts

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.regex.Pattern
import kotlin.text.indexOf as ktIndexOf
import kotlin.text.split as ktSplit

object UTSAndroid {
    // The running Application, as the host runtime hands it over.
    fun getAppContext(): Context? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}

class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(item: E): Number {
        add(item)
        return size
    }
}

class UTSRegExp(source: String, val flags: String) {
    val pattern: Pattern = Pattern.compile(source, if (flags.contains("i")) Pattern.CASE_INSENSITIVE else 0)
}

object Math {
    fun round(x: Number): Number = toNumber(kotlin.math.floor(x.toDouble() + 0.5))
}

private fun toNumber(d: Double): Number =
    if (d == kotlin.math.floor(d) && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

fun String.charCodeAt(index: Number): Number {
    val i = index.toInt()
    return if (i in 0 until length) this[i].code else Double.NaN
}

fun String.indexOf(searchString: String, position: Number = 0): Number =
    ktIndexOf(searchString, position.toInt().coerceIn(0, length))

fun String.substring(start: Number, end: Number = length): String {
    val a = start.toInt().coerceIn(0, length)
    val b = end.toInt().coerceIn(0, length)
    return subSequence(minOf(a, b), maxOf(a, b)).toString()
}

fun String.split(separator: String): UTSArray<String> {
    val parts = UTSArray<String>()
    if (separator.isEmpty()) {
        for (c in this) parts.push(c.toString())
    } else {
        for (part in ktSplit(separator)) parts.push(part)
    }
    return parts
}

fun String.replace(regExp: UTSRegExp, replacement: String): String {
    val matcher = regExp.pattern.matcher(this)
    return if (regExp.flags.contains("g")) matcher.replaceAll(replacement) else matcher.replaceFirst(replacement)
}

// Leading blanks and a sign are passed over, then the longest run of digits is read; none is NaN.
fun parseInt(string: String, radix: Number = 0): Number {
    var s = string.trimStart()
    val negative = s.startsWith("-")
    if (negative || s.startsWith("+")) s = s.substring(1)
    var r = radix.toInt()
    if ((r == 16 || r == 0) && (s.startsWith("0x") || s.startsWith("0X"))) {
        s = s.substring(2)
        r = 16
    } else if (r == 0) {
        r = 10
    }
    var value = 0.0
    var digits = 0
    while (digits < s.length && Character.digit(s[digits], r) >= 0) {
        value = value * r + Character.digit(s[digits], r)
        digits++
    }
    if (digits == 0) return Double.NaN
    return toNumber(if (negative) -value else value)
}

fun Number.toFixed(digits: Number = 0): String {
    val d = toDouble()
    if (!d.isFinite()) return toString(10)
    return BigDecimal(d).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()
}

fun Number.toString(radix: Number): String {
    val d = toDouble()
    if (d.isFinite() && d == kotlin.math.floor(d)) return BigDecimal(d).toBigInteger().toString(radix.toInt())
    return d.toString()
}
