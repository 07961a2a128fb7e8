// Stand-in for the uni-app runtime: JS-style number and string helpers, Math and console.
package io.dcloud.uts

private fun isInt(n: Number) = n is Int || n is Short || n is Byte

/** Int op Int stays Int; anything else gives Double. */
operator fun Number.times(other: Number): Number =
    if (isInt(this) && isInt(other)) toInt() * other.toInt() else toDouble() * other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS `|`: both sides to Int32 first. */
infix fun Number.or(other: Number): Number = toDouble().toLong().toInt() or other.toDouble().toLong().toInt()

fun Number.toString(radix: Number = 10): String =
    if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

fun String.includes(part: String): Boolean = contains(part)

fun String.toLowerCase(): String = lowercase()

fun String.toUpperCase(): String = uppercase()

object Math {
    fun random(): Number = java.lang.Math.random()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun warn(vararg args: Any?) = System.err.println("WARN " + args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println("ERROR " + args.joinToString(" "))
}
