// Stand-in for the uni-app runtime: JS-style number and string helpers, Math and console.
package io.dcloud.uts

private fun isInt(n: Number) = n is Int || n is Short || n is Byte

/** Int op Int stays Int; anything else gives Double. */
operator fun Number.times(other: Number): Number =
    if (isInt(this) && isInt(other)) toInt() * other.toInt() else toDouble() * other.toDouble()

operator fun Number.plus(other: Number): Number =
    if (isInt(this) && isInt(other)) toInt() + other.toInt() else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isInt(this) && isInt(other)) toInt() - other.toInt() else toDouble() - other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS `==` between numbers: 1 and 1.0 are equal. */
fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** The leading decimal integer of the text ("120ms" gives 120), NaN when there is none. */
fun parseInt(text: String): Number =
    Regex("^\\s*[-+]?\\d+").find(text)?.value?.trim()?.toLong()?.toInt() ?: Double.NaN

/** JS `|`: both sides to Int32 first. */
infix fun Number.or(other: Number): Number = toDouble().toLong().toInt() or other.toDouble().toLong().toInt()

fun Number.toString(radix: Number = 10): String =
    if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

fun String.includes(part: String): Boolean = contains(part)

fun String.toLowerCase(): String = lowercase()

fun String.toUpperCase(): String = uppercase()

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().also { it.addAll(split(separator, ignoreCase = false)) }

fun String.indexOf(part: String): Number = indexOf(part, 0, false)

object Math {
    fun random(): Number = java.lang.Math.random()

    /** Half up, as JS rounds: 2.5 gives 3, -2.5 gives -2. */
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)

    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun warn(vararg args: Any?) = System.err.println("WARN " + args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println("ERROR " + args.joinToString(" "))
}
