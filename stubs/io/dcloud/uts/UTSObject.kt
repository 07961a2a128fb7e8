// Stand-in for the uni-app runtime: UTSObject, UTSError, UTSNumber and @JsonNotNull.
package io.dcloud.uts

open class UTSObject {
    /** A property's value by its name. */
    operator fun get(key: String): Any? =
        javaClass.getMethod("get" + key.replaceFirstChar { it.uppercaseChar() }).invoke(this)
}

/** The names of an object's properties, in declaration order. */
fun resolveUTSKeyIterator(obj: UTSObject): List<String> =
    generateSequence<Class<*>>(obj.javaClass) { it.superclass }.takeWhile { it != UTSObject::class.java }
        .toList().reversed().flatMap { c -> c.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }.map { it.name } }

open class UTSError(message: String) : Exception(message)

object UTSNumber {
    fun from(value: Number): Number = value
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
